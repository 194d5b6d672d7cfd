package SoldaLin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void advertSplashLogosAndSoundQuestionLeadToTheMainMenu() throws Exception {
        FontCache game = Phone.toMainMenu();
        assertTrue(Phone.onMainMenu());
        // the splash has run whole: the program's own check holds
        assertTrue(!FontCache.checkSum15Mismatch() && !FontCache.checkSum11Mismatch() && !FontCache.checkSum13Mismatch());
        assertTrue(game.isShown());
    }
}
