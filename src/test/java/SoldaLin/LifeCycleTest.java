package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifeCycleTest {
    @Test
    public void pauseAppInAGameShowsThePauseMenuAndStartAppGoesOnWithTheSameCanvas() throws Exception {
        Phone.toMainMenu();
        PlayerSteps.startFreePlayGame();
        Object canvas = Phone.canvas();

        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(1, PlayerSteps.gameByte("screenState"));
        assertEquals(1, PlayerSteps.screenId()); // the pause menu
        assertTrue(((Boolean) Phone.game("paused")).booleanValue());
        Thread.sleep(3000); // the phone keeps the game paused a while, its loop waiting meanwhile

        MIDletBridge.getMIDletAccess().startApp();
        assertSame(canvas, Phone.current());
        final int frame = ((Integer) Phone.game("frameNumber")).intValue();
        Phone.waitFor("the game loop to draw again", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Phone.game("frameNumber")).intValue() > frame + 5;
            }
        }, 5000);
        PlayerSteps.waitForScreen(1);
        Phone.key(Phone.RIGHT_SOFT); // Resume
        PlayerSteps.waitForTurn();
        int[] at = PlayerSteps.cursor();
        PlayerSteps.step(Phone.RIGHT);
        assertEquals(at[0] + 1, PlayerSteps.cursor()[0]);
    }

    @Test
    public void aKeyOnTheAdvertHandsThePhoneToTheGame() throws Exception {
        Phone.boot("JAMine.jad");
        final MIDlet midlet = Phone.midlet();
        Phone.key(Phone.FIRE);
        waitForTheGamesFirstScreen();
        // the game's opening canvas is kept as the screen to come back to, once the display has shown it
        Phone.waitFor("the origin screen", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.get(midlet, "originCanvas") != null;
            }
        }, 10000);
        assertEquals("SoldaLin.FontCache", Phone.get(midlet, "originCanvas").getClass().getName());
        Phone.waitForSoundQuestion();
        assertSame(midlet, Phone.midlet());
    }

    @Test
    public void aPauseWhileTheOpeningCanvasRunsLetsTheGameComeUp() throws Exception {
        Phone.boot("JAMine.jad");
        Phone.key(Phone.FIRE);
        waitForTheGamesFirstScreen();
        // a call comes in before the game has been started: there is no game to pause yet
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitForSoundQuestion();
    }

    @Test
    public void theRightSoftKeyOnTheAdvertQuits() throws Exception {
        Phone.boot("JAMine.jad");
        MIDlet midlet = Phone.midlet();
        Phone.key(Phone.RIGHT_SOFT);
        MainMenuTest.waitForEnd(midlet);
        assertEquals(0, starts(midlet));
    }

    /** Waits for the game's first screen, the opening canvas, after a key on the advert. */
    private static void waitForTheGamesFirstScreen() throws Exception {
        Phone.waitFor("the game's first screen", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.canvas() != null;
            }
        }, 10000);
    }

    /** How often the game has been started (the first start builds its opening canvas). */
    private static int starts(MIDlet midlet) throws Exception {
        return ((Integer) Phone.get(midlet.getClass().getClassLoader().loadClass("SoldaLin.JAmain"), "startCount"))
            .intValue();
    }
}
