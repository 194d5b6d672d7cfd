package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free play (mode 1): Play > Free Play > Single Player on the isometric board, and Continue. */
public class FreePlayTest {
    /**
     * Main menu to a new single-player board: declines the tutorial, takes the first character and
     * place, and the mine level (0 Beginner, 1 Intermediate, 2 Expert).
     */
    static void newGame(int level) throws Exception {
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(1, 5);
        Phone.key(Phone.FIRE);
        assertEquals(1, ModeKit.m("showingConfirm"));
        Phone.key(Phone.RIGHT_SOFT);
        ModeKit.setup(2);
        ModeKit.waitSetup();
        for (int k = 0; k < level; k++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        ModeKit.waitBoard();
        assertEquals(1, ModeKit.i("gameMode"));
        assertEquals(1, ModeKit.i("isometric"));
    }

    @Test
    public void aFreePlayGameIsWonAndItsTimeGoesToTheHighScoreCheck() throws Exception {
        ModeKit.freshPhone();
        newGame(0);
        assertEquals(10, ModeKit.cells().length);
        assertEquals(10, ModeKit.cells()[0].length);
        assertEquals(10, ModeKit.i("mineCount"));
        // the test places the 10 mines in the last column (see ModeKit)
        byte[][] cf = ModeKit.minesInLastColumn();
        ModeKit.waitIdle();
        Phone.key(Phone.FIRE);
        ModeKit.waitIdle();
        assertEquals(90, ModeKit.i("revealedCount"));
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
        // the Meadow at Expert has 17 mines
        newGame(2);
        assertEquals(17, ModeKit.i("mineCount"));
        ModeKit.waitIdle();
        Phone.key(Phone.FIRE);
        ModeKit.waitIdle();
        byte[][] before = ModeKit.copy(ModeKit.cells());
        int opened = ModeKit.i("revealedCount");
        int place = ModeKit.i("world");
        // pause menu > Quit > Yes, then the phone is switched off and on
        ModeKit.quit();
        Phone.toMainMenu();
        ModeKit.continueGame();
        assertEquals("Game resumed", Phone.game("message"));
        for (int x = 0; x < before.length; x++) {
            assertArrayEquals(before[x], ModeKit.cells()[x]);
        }
        assertEquals(opened, ModeKit.i("revealedCount"));
        assertEquals(place, ModeKit.i("world"));
        assertEquals(1, ModeKit.i("gameMode"));
        assertEquals(17, ModeKit.i("mineCount"));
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
