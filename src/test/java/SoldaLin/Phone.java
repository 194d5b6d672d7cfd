package SoldaLin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless 240x320 device inside the test
 * JVM and plays it through key presses. Each boot loads the MIDlet's classes afresh (the phone's
 * own class loader), so the game's static state starts clean and a second boot is a restart of
 * the phone; record stores are files in a folder of this JVM's own under target/, so they outlive a restart.
 * The game's classes are reached by name through that loader.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54,
        STAR = 42, POUND = 35, ZERO = 48;

    static {
        try {
            File home = File.createTempFile("phone", "", new File("target"));
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts ExtendTorpedoMidlet with the given JAD and waits for the advert; a running one is ended first. */
    public static void boot(String jad) throws Exception {
        shutdown();
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        final String[] args = {"--rms", "file", "--resizableDevice", "240", "320", "--propertiesjad", jad,
            "ExtendTorpedoMidlet"};
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }.start();
        waitFor("the advert", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != before && current() != null
                    && current().getClass().getName().equals("AdvertTorpedoLi");
            }
        }, 30000);
    }

    /**
     * Ends the running MIDlet as the phone does (destroyApp), and stops its game loop, which
     * would otherwise go on in this JVM after the phone has let go of it.
     */
    public static void shutdown() throws Exception {
        if (midlet() == null || MIDletBridge.getMIDletAccess() == null) {
            return;
        }
        Class fc = cls("SoldaLin.FontCache");
        Thread loop = canvas() == null ? null : (Thread) field(fc, "gameThread").get(canvas());
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            // already destroyed
        }
        field(fc, "active").set(null, Boolean.FALSE);
        // the loop ends with notifyDestroyed, which would take down the next boot's MIDlet
        if (loop != null) {
            loop.join(10000);
        }
    }

    /** Boots, passes the advert with a key, answers the sound question and waits for the main menu. */
    public static void toMainMenu() throws Exception {
        toMainMenu("JAMine.jad");
    }

    public static void toMainMenu(String jad) throws Exception {
        boot(jad);
        key(FIRE);
        waitForSoundQuestion();
        // the question takes its answer once the screen has faded in
        while (((Byte) menu("showingSoundQuestion")).byteValue() == 1) {
            key(LEFT_SOFT);
        }
        waitForMainMenu();
    }

    public static void waitForSoundQuestion() throws Exception {
        waitFor("the sound question", new Condition() {
            public boolean holds() throws Exception {
                return menu() != null && ((Byte) menu("showingSoundQuestion")).byteValue() == 1;
            }
        }, 30000);
    }

    public static void waitForMainMenu() throws Exception {
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                return onMainMenu();
            }
        }, 40000);
    }

    public static boolean onMainMenu() throws Exception {
        return menu() != null && ((Byte) menu("showingSoundQuestion")).byteValue() == 0
            && ((Long) menu("transitionStart")).longValue() == -1 && ((Byte) menu("screenId")).byteValue() == 0
            && !fading();
    }

    public static boolean fading() throws Exception {
        return ((Byte) game("fadeState")).byteValue() != 0;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** A class of the game, as the phone loaded it. */
    public static Class cls(String name) throws Exception {
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    /** The game canvas (the current screen once the game runs). */
    public static Object canvas() throws Exception {
        Displayable d = current();
        return d != null && d.getClass().getName().equals("SoldaLin.FontCache") ? d : null;
    }

    /** A field of the game canvas, static or not. */
    public static Object game(String name) throws Exception {
        Field f = field(cls("SoldaLin.FontCache"), name);
        return f.get(canvas());
    }

    public static void setGame(String name, Object value) throws Exception {
        field(cls("SoldaLin.FontCache"), name).set(canvas(), value);
    }

    public static Object menu() throws Exception {
        return canvas() == null ? null : game("menuOverlay");
    }

    /** A field of the menu screen, static or not. */
    public static Object menu(String name) throws Exception {
        return field(cls("app.font.MenuScreen"), name).get(menu());
    }

    /** Calls a method of the canvas (or a static one of the class when the canvas is absent) by name and argument count. */
    public static Object call(String name, Object[] args) throws Exception {
        return call(cls("SoldaLin.FontCache"), canvas(), name, args);
    }

    public static Object call(Class c, Object target, String name, Object[] args) throws Exception {
        Method[] ms = c.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                return ms[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A press and a release, each seen by at least one game frame. */
    public static void key(int code) throws Exception {
        // the release goes to the same screen even if the press ended the MIDlet
        DisplayAccess d = display();
        d.keyPressed(code);
        Thread.sleep(150);
        d.keyReleased(code);
        Thread.sleep(250);
    }

    public static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    public static void waitFor(String what, Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Reads a field of an object, or a static field when target is a Class. */
    public static Object get(Object target, String name) throws Exception {
        return field(target instanceof Class ? (Class) target : target.getClass(), name)
            .get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target instanceof Class ? (Class) target : target.getClass(), name)
            .set(target instanceof Class ? null : target, value);
    }

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
