package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MainMenuTest {
    private static final int HELP = 2, CREDITS = 3, MORE_GAMES = 4;

    @Test
    public void helpAndCreditsOpenAsPopupsPageAndCloseWithBack() throws Exception {
        Phone.toMainMenu();
        PlayerSteps.choose(HELP);
        Object help = Phone.menu("popup");
        assertNotNull(help);
        assertEquals(PlayerSteps.text(52), Phone.menu("popupTitle"));
        waitForOpen(help);
        Phone.key(Phone.DOWN);
        assertEquals(1, ((Integer) Phone.get(help, "scrollRange")).intValue()); // the whole help fits
        Phone.key(Phone.RIGHT_SOFT);
        waitForNoPopup();
        assertEquals(HELP, PlayerSteps.selected());

        PlayerSteps.choose(CREDITS);
        assertEquals(PlayerSteps.text(162).split("\\|")[0], ((Vector) Phone.get(Phone.menu("popup"), "lines")).get(0));
        Phone.key(Phone.RIGHT_SOFT);
        waitForNoPopup();
        assertTrue(Phone.onMainMenu());

        // A help text longer than the panel (none is, at 240 x 320) scrolls while 8 or 2 is held.
        StringBuffer longer = new StringBuffer();
        for (int i = 1; i <= 24; i++) {
            longer.append("line ").append(i).append('|');
        }
        ((String[]) Phone.get(Phone.cls("SoldaLin.JAmain"), "texts"))[74] = longer.toString();
        PlayerSteps.choose(HELP);
        help = Phone.menu("popup");
        waitForOpen(help);
        int last = ((Integer) Phone.get(help, "scrollRange")).intValue() - 1;
        assertTrue(last > 1);
        for (int i = 0; i < last; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(last, ((Integer) Phone.get(help, "scrollIndex")).intValue()); // stops at the end
        Phone.key(Phone.UP);
        assertTrue(((Integer) Phone.get(help, "scrollIndex")).intValue() < last);
        Phone.key(Phone.FIRE); // 5 does not close it
        assertEquals(help, Phone.menu("popup"));
        Phone.key(Phone.RIGHT_SOFT);
        waitForNoPopup();
    }

    @Test
    public void aWordWiderThanTheHelpPanelIsCutIntoChunksThatKeepItsLastCharacterAndItsBreak() throws Exception {
        Phone.toMainMenu();
        // n letters measure just over the panel's width less 25, where a chunk ends; a word of
        // 2n letters and a '|', or of 2n + 1 letters, ends its second chunk at its last step
        Font font = (Font) Phone.game("systemFont"); // what the game's BitmapFont measures with
        StringBuffer word = new StringBuffer();
        while (font.stringWidth(word.toString()) <= Phone.current().getWidth() - 25) {
            word.append((char) ('a' + word.length() % 26));
        }
        String first = word.toString() + word, second = first + "z";
        ((String[]) Phone.get(Phone.cls("SoldaLin.JAmain"), "texts"))[74] = first + "||" + second;
        PlayerSteps.choose(HELP);
        Vector lines = (Vector) Phone.get(Phone.menu("popup"), "lines");
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            shown.append(lines.get(i));
        }
        assertEquals(first + second, shown.toString());
        assertEquals("", lines.get(2)); // the empty line of "||", below the first word's two chunks
        Phone.key(Phone.RIGHT_SOFT);
        waitForNoPopup();
    }

    @Test
    public void moreGamesAsksThePhoneToOpenGmgUrlAndFollowsItsAnswer() throws Exception {
        final List messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        Phone.toMainMenu();
        // the headless phone takes the address itself and tells the MIDlet nothing more
        PlayerSteps.choose(MORE_GAMES);
        Phone.waitFor("the phone to take the address", new Phone.Condition() {
            public boolean holds() {
                return messages.contains("MIDlet requests that the device handle the following URL: "
                    + "http://localhost/games");
            }
        }, 5000);
        assertFalse(shown("showingLink"));
        assertFalse(shown("showingUrlError"));
        assertTrue(Phone.onMainMenu());

        MicroEmulator headless = MIDletBridge.getMicroEmulator();
        try {
            // a phone that opens the address only once the MIDlet has quit: the quit prompt
            MIDletBridge.setMicroEmulator(new Answering(headless, Boolean.TRUE));
            Phone.key(Phone.FIRE);
            assertTrue(shown("showingLink"));
            Phone.key(Phone.RIGHT_SOFT); // No
            assertFalse(shown("showingLink"));
            assertTrue(Phone.onMainMenu());

            // a phone that cannot open it: the address is shown, Back takes it away
            MIDletBridge.setMicroEmulator(new Answering(headless, null));
            Phone.key(Phone.FIRE);
            assertTrue(shown("showingUrlError"));
            assertEquals("http://localhost/games", Phone.menu("urlText"));
            Phone.key(Phone.RIGHT_SOFT);
            assertFalse(shown("showingUrlError"));
            assertNull(Phone.menu("urlText"));

            // Yes on the quit prompt ends the MIDlet
            MIDletBridge.setMicroEmulator(new Answering(headless, Boolean.TRUE));
            MIDlet game = Phone.midlet();
            Phone.key(Phone.FIRE);
            Phone.key(Phone.LEFT_SOFT);
            waitForEnd(game);
        } finally {
            MIDletBridge.setMicroEmulator(headless);
        }
    }

    @Test
    public void withoutGmgUrlMoreGamesIsLeftOutOfTheMainMenu() throws Exception {
        Phone.toMainMenu("src/test/resources/NoMoreGames.jad");
        assertEquals(1, ((byte[]) Phone.menu("optionLocked"))[MORE_GAMES]);
        Phone.key(Phone.UP); // from the first item round to the last one shown
        assertEquals(CREDITS, PlayerSteps.selected());
        Phone.key(Phone.DOWN);
        assertEquals(0, PlayerSteps.selected());
    }

    @Test
    public void exitAsksFirstNoGoesBackYesEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(6, PlayerSteps.screenId());
        assertEquals(PlayerSteps.text(71), Phone.menu("lastTitle"));
        PlayerSteps.choose(0); // No
        assertTrue(Phone.onMainMenu());

        MIDlet game = Phone.midlet();
        Phone.key(Phone.RIGHT_SOFT);
        PlayerSteps.choose(1); // Yes
        waitForEnd(game);
    }

    /** Whether the menu shows that overlay (1; 0 and -1 are both not shown). */
    private static boolean shown(String overlay) throws Exception {
        return PlayerSteps.menuByte(overlay) == 1;
    }

    /** Waits for the popup to have grown to its full height. */
    private static void waitForOpen(final Object popup) throws Exception {
        Phone.waitFor("the popup to open", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.get(popup, "height").equals(Phone.get(popup, "fullHeight"));
            }
        }, 5000);
    }

    private static void waitForNoPopup() throws Exception {
        Phone.waitFor("the popup to close", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.menu("popup") == null;
            }
        }, 5000);
    }

    /** The MIDlet has called notifyDestroyed, and the phone shows its MIDlet list. */
    static void waitForEnd(final MIDlet game) throws Exception {
        final Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() throws Exception {
                return destroyed.getBoolean(game) && Phone.midlet() instanceof Launcher;
            }
        }, 10000);
    }

    /**
     * The phone, answering the MIDlet's platformRequest its own way: true (the MIDlet must quit
     * first) or, for null, ConnectionNotFoundException (it cannot open the address).
     */
    private static final class Answering implements MicroEmulator {
        private final MicroEmulator phone;
        private final Boolean answer;

        Answering(MicroEmulator phone, Boolean answer) {
            this.phone = phone;
            this.answer = answer;
        }

        public boolean platformRequest(String url) {
            if (answer == null) {
                Answering.<RuntimeException>raise(new ConnectionNotFoundException(url));
            }
            return answer.booleanValue();
        }

        /** Throws a checked exception from a method the interface declares without it. */
        private static <T extends Throwable> void raise(Throwable t) throws T {
            throw (T) t;
        }

        public RecordStoreManager getRecordStoreManager() {
            return phone.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return phone.getLauncher();
        }

        public String getAppProperty(String key) {
            return phone.getAppProperty(key);
        }

        public InputStream getResourceAsStream(String name) {
            return phone.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext context) {
            phone.notifyDestroyed(context);
        }

        public void destroyMIDletContext(MIDletContext context) {
            phone.destroyMIDletContext(context);
        }

        public int checkPermission(String permission) {
            return phone.checkPermission(permission);
        }
    }
}
