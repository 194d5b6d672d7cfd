/*
 * Drives the options screen through the emulator and checks three things after each key: the label
 * codes it shows, the music player's flags, and the vibrator's calls. It then checks that the
 * settings written on leaving are read back when the main menu comes up again. For the vibration
 * steps the emulator's device is swapped for a proxy that records vibrate calls and forwards every
 * call. The real device is restored in a finally block.
 */
package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class OptionsTest {
    private static final int SOUND = 0, ANIMATIONS = 1, VIBRATION = 2, CONTROLS = 3;

    @Test
    public void optionsChangeAsChosenAndAreReadBackOnTheNextStart() throws Exception {
        Phone.toMainMenu(); // the sound question is answered Yes
        PlayerSteps.choose(1);
        assertEquals(2, PlayerSteps.screenId());
        assertArrayEquals(new int[] {35, 41, 16, 152}, PlayerSteps.labels(2));

        // the sound cycle: music only, effects only, off, on again
        int[][] cycle = {{37, 1, 0}, {38, 0, 1}, {36, 0, 0}, {35, 1, 1}};
        Class music = Phone.cls("app.audio.MusicPlayer");
        // Each row of cycle holds the sound label expected after one FIRE, then whether
        // midiEnabled and soundEnabled are set. The fourth press brings back label 35, the
        // starting state.
        for (int i = 0; i < cycle.length; i++) {
            Phone.key(Phone.FIRE);
            assertEquals(cycle[i][0], PlayerSteps.labels(2)[SOUND]);
            assertEquals(cycle[i][1] == 1, Phone.get(music, "midiEnabled"));
            assertEquals(cycle[i][2] == 1, Phone.get(music, "soundEnabled"));
        }

        PlayerSteps.choose(ANIMATIONS);
        assertEquals(40, PlayerSteps.labels(2)[ANIMATIONS]);

        // vibration off, on (the phone vibrates), off
        List vibrations = new ArrayList();
        Device phone = DeviceFactory.getDevice();
        // The proxy goes in before the vibration entry is chosen, so the vibrate that comes with
        // turning vibration on is recorded. The finally block puts the real device back even when
        // an assertion fails.
        DeviceFactory.setDevice(vibrating(phone, vibrations));
        try {
            PlayerSteps.choose(VIBRATION);
            assertEquals(22, PlayerSteps.labels(2)[VIBRATION]);
            Phone.key(Phone.FIRE);
            assertEquals(16, PlayerSteps.labels(2)[VIBRATION]);
            Phone.key(Phone.FIRE);
        } finally {
            DeviceFactory.setDevice(phone);
        }
        // Only one call of 300 is expected: of the three changes, only the switch from off (22) to
        // on (16) vibrates.
        assertEquals("[300]", vibrations.toString());
        assertEquals(22, PlayerSteps.labels(2)[VIBRATION]);

        PlayerSteps.choose(CONTROLS);
        assertEquals(16, PlayerSteps.screenId());
        Phone.key(Phone.FIRE);
        assertEquals(153, PlayerSteps.labels(16)[0]);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(153, PlayerSteps.labels(2)[CONTROLS]);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, PlayerSteps.screenId());
        // animations off, vibration off, language 0, the four tutorial flags, diagonal controls
        assertEquals("10011001", PlayerSteps.record("MS_Settings"));

        // Coming back to the main menu reloads the saved settings. The game's flags and the option
        // labels should therefore match the choices above, with sound back at label 35.
        Phone.toMainMenu();
        assertEquals(1, PlayerSteps.gameByte("animationsOff"));
        assertEquals(0, PlayerSteps.gameByte("vibrationOn"));
        assertEquals(1, PlayerSteps.gameByte("diagonalControls"));
        PlayerSteps.choose(1);
        assertArrayEquals(new int[] {35, 40, 22, 153}, PlayerSteps.labels(2));
    }

    /** The phone, with its vibrator's calls written down. */
    private static Device vibrating(final Device phone, final List calls) {
        return (Device) Proxy.newProxyInstance(OptionsTest.class.getClassLoader(), new Class[] {Device.class},
            new InvocationHandler() {
                // Forwards every method to the wrapped device. An InvocationTargetException is
                // unwrapped, so callers get the device's own exception.
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    if (m.getName().equals("vibrate")) {
                        calls.add(args[0]);
                    }
                    try {
                        return m.invoke(phone, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            });
    }
}
