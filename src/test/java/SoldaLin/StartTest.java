/*
 * Boots to the main menu and checks it is reached cleanly, then calls the canvas's three checksum
 * methods, each expected to report no mismatch after the splash has run completely.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void advertSplashLogosAndSoundQuestionLeadToTheMainMenu() throws Exception {
        Phone.toMainMenu();
        assertTrue(Phone.onMainMenu());
        // the splash ran whole: the program's own check holds
        Object[] none = new Object[0];
        assertEquals(Boolean.FALSE, Phone.call("checkSum15Mismatch", none));
        assertEquals(Boolean.FALSE, Phone.call("checkSum11Mismatch", none));
        assertEquals(Boolean.FALSE, Phone.call("checkSum13Mismatch", none));
    }
}
