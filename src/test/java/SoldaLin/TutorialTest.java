package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/**
 * The tutorials /t0.dat (career) and /t1.dat (free play): each step shows its text, then waits for
 * its keys. The waits follow the notes of the scripts' author (a key pressed while a panel is
 * open or the character walks is dropped).
 */
public class TutorialTest {
    static final int U = Phone.UP, D = Phone.DOWN, L = Phone.LEFT, R = Phone.RIGHT, F = Phone.FIRE, S = Phone.LEFT_SOFT;
    /** The keys each step expects after its text, per script. */
    static final int[][] T1 = {{}, {U, D, L, R}, {F}, {}, {S}, {Phone.POUND}, {}, {}, {}};
    static final int[][] T0 = {{}, {U, D, L, R}, {F}, {}, {S}, {Phone.POUND}, {}, {F}, {R, F}, {S}, {F}, {Phone.ZERO},
        {Phone.STAR, F}, {}, {}};

    static void waitStep(final int k) throws Exception {
        Phone.waitFor("tutorial step " + k, new Phone.Condition() {
            public boolean holds() throws Exception {
                return ModeKit.i("tutorialActive") == 1 && ModeKit.i("tutorialStep") == k && ModeKit.i("stepPhase") == 1;
            }
        }, 30000);
    }

    /** Waits for a new text panel and closes it with 5. */
    static void closeText() throws Exception {
        Phone.waitFor("a text panel", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.game("dialog") != null;
            }
        }, 30000);
        Thread.sleep(300);
        final Object panel = Phone.game("dialog");
        Phone.key(Phone.FIRE);
        Phone.waitFor("the panel to close", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.game("dialog") != panel;
            }
        }, 10000);
    }

    static void press(int code) throws Exception {
        Phone.waitFor("the tutorial board to be still", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.game("dialog") == null && ModeKit.i("movingUnit") == 0 && ModeKit.i("actionType") == 4
                    && ((Vector) Phone.game("revealQueue")).size() == 0 && ModeKit.i("loadingLevel") == 0 && !Phone.fading();
            }
        }, 30000);
        Phone.key(code);
    }

    static void waitEnd() throws Exception {
        Phone.waitFor("the end of the tutorial", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ModeKit.i("tutorialActive") == 0;
            }
        }, 30000);
    }

    static byte[] hints() throws Exception {
        return (byte[]) Phone.game("tutorialFlags");
    }

    @Test
    public void theFreePlayTutorialRunsFromTheFirstGamePromptToTheGameSetup() throws Exception {
        ModeKit.freshPhone();
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(1, 5);
        Phone.key(Phone.FIRE);
        assertEquals(1, ModeKit.m("showingConfirm"));
        Phone.key(Phone.LEFT_SOFT);
        waitStep(0);
        assertEquals(1, ModeKit.i("gameMode"));
        closeText();
        // a wrong key (5 while the step wants the four directions) shows the step's text again
        waitStep(1);
        closeText();
        press(Phone.FIRE);
        closeText();
        assertEquals(4, ((Vector) Phone.game("allowedKeys")).size());
        for (int j = 0; j < T1[1].length; j++) {
            press(T1[1][j]);
        }
        // the fixed tutorial field: 5 on (0,0) opens 24 cells, the flag goes on the mine (0,3)
        for (int k = 2; k < T1.length; k++) {
            waitStep(k);
            closeText();
            for (int j = 0; j < T1[k].length; j++) {
                press(T1[k][j]);
            }
            if (k == 2) {
                ModeKit.waitIdle();
                assertEquals(24, ModeKit.i("revealedCount"));
            }
        }
        waitEnd();
        assertEquals(0x30, ModeKit.cells()[0][3] & 0x30);
        // the end code -3 opens the free-play setup, and the prompt is not asked again
        ModeKit.waitSetup();
        assertEquals(1, ModeKit.i("gameMode"));
        assertEquals(0, hints()[1]);
    }

    @Test
    public void theCareerTutorialRunsFromTheTutorialsMenuAndARepeatIsSkippedToTheMenu() throws Exception {
        ModeKit.freshPhone();
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(3, 11);
        Phone.key(Phone.FIRE);
        waitStep(0);
        assertEquals(0, ModeKit.i("gameMode"));
        for (int k = 0; k < T0.length; k++) {
            waitStep(k);
            closeText();
            for (int j = 0; j < T0[k].length; j++) {
                press(T0[k][j]);
            }
            if (k == 8) {
                // the shop: a Metal Detector and a Shield bought with the 200 coins given
                assertEquals(60, ModeKit.i("coins"));
                assertArrayEquals(new byte[] {1, 1, 0, 0}, (byte[]) Phone.game("bonusCounts"));
            } else if (k == 10) {
                // the Shield is spent on the mine (4,1) the player opened, and flags it
                ModeKit.waitIdle();
                assertEquals(0, ((byte[]) Phone.game("bonusCounts"))[1]);
                assertEquals(0x20, ModeKit.cells()[4][1] & 0x20);
            } else if (k == 12) {
                assertEquals(0, ((byte[]) Phone.game("bonusCounts"))[0]);
            }
        }
        waitEnd();
        // on a phone that never saw it, the end code -3 opens the career setup
        ModeKit.waitSetup();
        assertEquals(0, ModeKit.i("gameMode"));
        assertEquals(0, hints()[0]);
        // back to Play > Tutorials > Career: seen now, so Skip (right soft, Yes) ends at the main menu
        ModeKit.menuKey(Phone.RIGHT_SOFT, 4);
        ModeKit.menuKey(Phone.RIGHT_SOFT, 3);
        ModeKit.pick(3, 11);
        Phone.key(Phone.FIRE);
        waitStep(0);
        closeText();
        waitStep(1);
        closeText();
        press(Phone.RIGHT_SOFT);
        assertEquals(1, ModeKit.i("skipQuestionShown"));
        Phone.key(Phone.LEFT_SOFT);
        waitStep(T0.length - 1);
        closeText();
        waitEnd();
        ModeKit.waitMenu(0);
        assertEquals(0, hints()[0]);
        assertTrue(Phone.onMainMenu());
    }
}
