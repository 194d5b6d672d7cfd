package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free play (mode 1): Play > Free Play > Single Player on the isometric board, and Continue. */
public class FreePlayTest {
    /** Main menu to a new single-player board: declines the tutorial, takes the first character, place and difficulty. */
    static void newGame() throws Exception {
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(1, 5);
        Phone.key(Phone.FIRE);
        assertEquals(1, ModeKit.m("showingConfirm"));
        Phone.key(Phone.RIGHT_SOFT);
        ModeKit.setup(3);
        ModeKit.waitBoard();
        assertEquals(1, ModeKit.i("difficulty"));
        assertEquals(1, ModeKit.i("isometric"));
    }

    static byte[][] copy(byte[][] cf) {
        byte[][] c = new byte[cf.length][];
        for (int x = 0; x < cf.length; x++) {
            c[x] = (byte[]) cf[x].clone();
        }
        return c;
    }

    @Test
    public void aFreePlayGameIsWonAndItsTimeGoesToTheHighScoreCheck() throws Exception {
        ModeKit.freshPhone();
        newGame();
        assertEquals(10, ModeKit.cells().length);
        assertEquals(10, ModeKit.cells()[0].length);
        assertEquals(10, ModeKit.i("mineCount"));
        // the test places the 10 mines in the last column (see ModeKit)
        byte[][] cf = ModeKit.minesInLastColumn();
        ModeKit.waitIdle();
        Phone.key(Phone.FIRE);
        ModeKit.waitIdle();
        assertEquals(90, ModeKit.i("markCount"));
        for (int y = 0; y < 10; y++) {
            ModeKit.moveTo(9, y);
            ModeKit.waitIdle();
            Phone.key(Phone.LEFT_SOFT);
            Thread.sleep(300);
            ModeKit.waitIdle();
            assertTrue((cf[9][y] & 0x20) != 0);
        }
        ModeKit.waitMessage("Field cleared!");
        ModeKit.waitMenu(0);
        // the time beats row 0 of the Meadow-Beginner table (47 s): the initials are asked for
        assertEquals(1, ((Integer) Phone.menu("nameEditing")).intValue());
        assertEquals(0, ((Integer) Phone.menu("levelIndex")).intValue());
        assertEquals(0, ((Integer) Phone.menu("highlightedRow")).intValue());
        Phone.keys(new int[] {Phone.FIRE, Phone.FIRE, Phone.FIRE});
        // a finished game leaves nothing to continue
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(1, 5);
        assertEquals(1, ((byte[]) Phone.menu("optionLocked"))[3]);
    }

    @Test
    public void continueBringsBackTheSavedGameAfterARestartAndAMineEndsIt() throws Exception {
        ModeKit.freshPhone();
        newGame();
        ModeKit.waitIdle();
        Phone.key(Phone.FIRE);
        ModeKit.waitIdle();
        byte[][] before = copy(ModeKit.cells());
        int opened = ModeKit.i("markCount");
        int place = ModeKit.i("bonusType");
        // pause menu > Quit > Yes, then the phone is switched off and on
        ModeKit.menuKey(Phone.RIGHT_SOFT, 1);
        ModeKit.pick(3, 6);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        ModeKit.waitMenu(0);
        Phone.toMainMenu();
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(1, 5);
        assertEquals(3, ModeKit.m("selectedIndex"));
        Phone.key(Phone.FIRE);
        ModeKit.waitBoard();
        assertEquals("Game resumed", Phone.game("message"));
        Phone.waitFor("the saved cells", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ModeKit.i("reloadFlag") == 0;
            }
        }, 5000);
        for (int x = 0; x < before.length; x++) {
            assertArrayEquals(before[x], ModeKit.cells()[x]);
        }
        assertEquals(opened, ModeKit.i("markCount"));
        assertEquals(place, ModeKit.i("bonusType"));
        assertEquals(1, ModeKit.i("difficulty"));
        // step on a mine: Boom, then Game over; Quit drops the save
        int[] mine = ModeKit.firstMine();
        ModeKit.moveTo(mine[0], mine[1]);
        ModeKit.waitIdle();
        Phone.key(Phone.FIRE);
        ModeKit.waitMessage("Boom!|You stepped on a mine!");
        ModeKit.gameOverToMenu();
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(1, 5);
        assertEquals(1, ((byte[]) Phone.menu("optionLocked"))[3]);
    }
}
