package SoldaLin;

import static SoldaLin.Career.*;
import static SoldaLin.ModeKit.cells;
import static SoldaLin.ModeKit.copy;
import static SoldaLin.ModeKit.count;
import static SoldaLin.ModeKit.moveTo;
import static SoldaLin.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/** Career mode through the real MIDlet, each test from the main menu of a freshly booted phone. */
public class CareerTest {
    /** Nine mines down the last column: with one more, a 10x10 Beginner board has its 10. */
    static int[][] lastColumnAnd(int x, int y) {
        int[][] at = new int[10][];
        for (int k = 0; k < 9; k++) {
            at[k] = new int[] {9, k};
        }
        at[9] = new int[] {x, y};
        return at;
    }

    @Test
    public void newCareerRevealsSafelyAndTheMetalDetectorFindsAMine() throws Exception {
        toShop();
        // the career intro is the shop with the starting coins: they buy a metal detector
        assertEquals(60, i(game("coins")));
        key(FIRE);
        assertEquals(0, i(game("coins")));
        shopToBoard();
        assertEquals(0, i(game("world")));
        assertEquals(10, i(game("boardCols")));
        assertEquals(10, i(game("mineCount")));
        mines(lastColumnAnd(3, 3));
        moveTo(3, 3);
        act(FIRE);
        // the mine under the first reveal moved elsewhere; the cell opened and the game goes on
        assertEquals(OPENED, cell(3, 3) & (OPENED | MINE));
        assertEquals(10, count(MINE));
        assertEquals(4, i(game("actionType")));
        // the character walked from beside the board to the cell and dug it, and the timer runs
        int ox = i(game("boardOffsetX")), oy = i(game("boardOffsetY"));
        assertArrayEquals(new int[] {ox + 3, oy + 3}, ((int[][]) game("playerCells"))[0]);
        assertEquals(0, i(game("timerState")));
        // an empty cell opens its neighbours in waves
        if (i(game("revealedCount")) == 1) {
            int[] z = emptyCell();
            moveTo(z[0], z[1]);
            key(FIRE);
            waitFor("the waves", new Condition() {
                public boolean holds() throws Exception {
                    return !((Vector) game("revealQueue")).isEmpty();
                }
            }, 10000);
            waitForBoard();
        }
        assertTrue(i(game("revealedCount")) > 1);
        byte[][] c = cells();
        byte[][] tiles = ((byte[][][]) game("cellTiles"))[0];
        int opened = 8 + ((int[]) game("frameStarts"))[i(game("tileIndex"))];
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                if ((c[x][y] & OPENED) != 0) {
                    assertEquals(around(x, y), c[x][y] & 15);
                    assertEquals(opened, tiles[x + ox][y + oy]);
                    if (around(x, y) == 0) {
                        assertEquals(9, openedAround(x, y) + outside(x, y));
                    }
                }
            }
        }
        // '*' opens the tool bar on the detector, 5 uses it: the cursor goes to a mine and it is flagged
        assertEquals(1, ((byte[]) game("bonusCounts"))[0]);
        key(STAR);
        assertEquals(2, i(game("toolMode")));
        act(FIRE);
        int[] at = (int[]) game("cursor");
        assertEquals(MINE | FLAG, cell(at[0] - ox, at[1] - oy));
        assertEquals(1, ((int[]) game("flagCounts"))[0]);
        assertEquals(0, ((byte[]) game("bonusCounts"))[0]);
        assertEquals(0, i(game("toolMode")));
    }

    @Test
    public void leftSoftKeyFlagsMarksAndClearsAndPoundChordsAroundAFlaggedNumber() throws Exception {
        toBoard();
        mines(lastColumnAnd(1, 0));
        act(FIRE);
        assertEquals(OPENED | 1, cell(0, 0));
        // with no flag around the 1 the chord opens nothing
        act(POUND);
        assertEquals(1, i(game("revealedCount")));
        moveTo(1, 0);
        act(LEFT_SOFT);
        assertEquals(MINE | FLAG, cell(1, 0));
        assertEquals(1, ((int[]) game("flagCounts"))[0]);
        // the character plants the flag from the cell above
        int ox = i(game("boardOffsetX")), oy = i(game("boardOffsetY"));
        assertArrayEquals(new int[] {ox + 1, oy - 1}, ((int[][]) game("playerCells"))[0]);
        // a flagged cell does not open; the flag turns into '?', then the cell is covered again
        act(FIRE);
        assertEquals(MINE | FLAG, cell(1, 0));
        act(LEFT_SOFT);
        assertEquals(MINE | MARK, cell(1, 0));
        assertEquals(0, ((int[]) game("flagCounts"))[0]);
        act(LEFT_SOFT);
        assertEquals(MINE, cell(1, 0));
        assertEquals(11 + ((int[]) game("frameStarts"))[i(game("tileIndex"))], ((byte[][][]) game("cellTiles"))[0][ox + 1][oy]);
        act(LEFT_SOFT);
        moveTo(0, 0);
        act(POUND);
        assertEquals(OPENED | 1, cell(0, 1));
        assertEquals(OPENED | 1, cell(1, 1));
        assertEquals(MINE | FLAG, cell(1, 0));
        assertEquals(3, i(game("revealedCount")));
    }

    /** A new career's first board won (mines in the last column, all flagged), up to the result's two choices; returns what the level pays. */
    static int winFirstWorld() throws Exception {
        toBoard();
        // one world unlocked, as at the start of a phone's first career, whichever test won before
        setGame("unlockedWorlds", Byte.valueOf((byte) 1));
        mines(lastColumnAnd(9, 9));
        act(FIRE);
        assertEquals(90, i(game("revealedCount")));
        for (int y = 0; y < 10; y++) {
            moveTo(9, y);
            act(LEFT_SOFT);
        }
        steady("the result", new Condition() {
            public boolean holds() throws Exception {
                return i(game("resultsShown")) == 1 && i(game("resultStage")) >= 2;
            }
        });
        int earned = i(game("shownCoins"));
        assertTrue(earned > 0);
        return earned;
    }

    @Test
    public void winningLeadsThroughTheResultToTheShopAndTheNextWorld() throws Exception {
        int earned = winFirstWorld();
        // the second choice goes to the shop
        key(DOWN);
        key(FIRE);
        waitForShop();
        assertEquals(60 + earned, i(game("coins")));
        // buy a shield, take it back, buy it again
        key(RIGHT);
        key(FIRE);
        assertEquals(60 + earned - 80, i(game("coins")));
        key(LEFT_SOFT);
        assertEquals(60 + earned, i(game("coins")));
        assertEquals(0, ((byte[]) game("bonusCounts"))[1]);
        key(FIRE);
        assertEquals(1, ((byte[]) game("bonusCounts"))[1]);
        // leaving goes to the second world, now unlocked
        shopToBoard();
        assertEquals(1, i(game("world")));
        assertEquals(15, i(game("boardRows")));
        assertEquals(17, i(game("mineCount")));
        assertEquals(2, i(game("unlockedWorlds")));
        assertEquals("1,2,", new String(record("MS_Unlocked")).substring(0, 4));
        assertEquals(1, record("MS_Career")[9]);
        assertEquals(60 + earned - 80, i(game("coins")));
    }

    @Test
    public void saveAndQuitAfterAWinContinuesAtTheShopOfTheNextWorld() throws Exception {
        int earned = winFirstWorld();
        int seconds = i(game("cachedTime"));
        // the first choice saves and quits
        key(FIRE);
        waitForMainMenu();
        byte[] saved = record("MS_Career");
        assertEquals(1, saved[43]);
        assertEquals(1, saved[9]);
        // the level's time is in the total once
        assertEquals(seconds, (saved[35] & 0xff) | (saved[36] & 0xff) << 8 | (saved[37] & 0xff) << 16 | saved[38] << 24);
        assertEquals("1,2,", new String(record("MS_Unlocked")).substring(0, 4));
        // Play > Career > Continue: the second world's shop, the level paid once
        menuKey(FIRE, 3);
        menuKey(FIRE, 4);
        key(FIRE);
        waitForShop();
        assertEquals(60 + earned, i(game("coins")));
        shopToBoard();
        assertEquals(1, i(game("world")));
        assertEquals(15, i(game("boardRows")));
        assertEquals(60 + earned, i(game("coins")));
    }

    @Test
    public void theShieldTakesTheFirstMineAndTheSecondLoses() throws Exception {
        toShop();
        // a shield costs 80 and a new career has 60: coins that a won level would bring
        setGame("coins", Integer.valueOf(80));
        int atEntry = i(game("savedCoins"));
        key(RIGHT);
        key(FIRE);
        assertEquals(1, ((byte[]) game("bonusCounts"))[1]);
        shopToBoard();
        mines(lastColumnAnd(9, 9));
        act(FIRE);
        moveTo(9, 0);
        act(FIRE);
        assertEquals(MINE | FLAG, cell(9, 0));
        assertEquals(0, ((byte[]) game("bonusCounts"))[1]);
        assertEquals(4, i(game("actionType")));
        moveTo(9, 1);
        key(FIRE);
        waitFor("game over", new Condition() {
            public boolean holds() throws Exception {
                return i(game("gameOverShown")) == 1;
            }
        }, 30000);
        assertEquals(3, i(game("actionType")));
        assertEquals(0, cell(9, 1) & OPENED);
        // the career is saved as a lost level
        assertEquals(1, record("MS_Career")[43]);
        // retry: back to the shop as it was entered, and the same world again
        key(LEFT_SOFT);
        waitForShop();
        assertEquals(atEntry, i(game("coins")));
        assertEquals(0, ((byte[]) game("bonusCounts"))[1]);
        shopToBoard();
        assertEquals(0, i(game("world")));
        assertEquals(0, i(game("revealedCount")));
    }

    @Test
    public void quitSavesTheCareerAndContinueBringsTheBoardBack() throws Exception {
        toBoard();
        act(FIRE);
        byte[][] before = copy(cells());
        pauseMenuChoice(3, 6);
        select(1);
        key(FIRE);
        waitForMainMenu();
        byte[] saved = record("MS_Career");
        assertEquals(44 + 100, saved.length);
        assertEquals(0, saved[43]);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                assertEquals(before[x][y], saved[44 + x * 10 + y]);
            }
        }
        // a phone restart, then Play > Career > Continue
        toMainMenu();
        menuKey(FIRE, 3);
        menuKey(FIRE, 4);
        assertEquals(0, i(menu("selectedIndex")));
        key(FIRE);
        waitForBoard();
        for (int x = 0; x < 10; x++) {
            assertArrayEquals(before[x], cells()[x]);
        }
        assertEquals(60, i(game("coins")));
    }

    @Test
    public void pauseMenuOptionsHelpRestartAndQuit() throws Exception {
        toBoard();
        act(FIRE);
        pauseMenuChoice(0, 2);
        assertEquals(2, i(game("timerState")));
        menuKey(RIGHT_SOFT, 1);
        select(1);
        key(FIRE);
        waitFor("the help", new Condition() {
            public boolean holds() throws Exception {
                return menu("popup") != null;
            }
        }, 10000);
        key(RIGHT_SOFT);
        waitFor("the pause menu", new Condition() {
            public boolean holds() throws Exception {
                return menu("popup") == null && i(menu("screenId")) == 1;
            }
        }, 10000);
        // restart: a career level starts again from its shop
        select(2);
        menuKey(FIRE, 8);
        select(1);
        key(FIRE);
        waitForShop();
        assertEquals(1, i(game("stayInWorld")));
        shopToBoard();
        assertEquals(0, i(game("revealedCount")));
        assertEquals(0, i(game("world")));
        pauseMenuChoice(3, 6);
        select(1);
        key(FIRE);
        waitForMainMenu();
    }

    /** Right soft key on the board, then the pause menu's item (Options, Help, Restart, Quit) leading to a screen. */
    static void pauseMenuChoice(int item, int screen) throws Exception {
        menuKey(RIGHT_SOFT, 1);
        select(item);
        menuKey(FIRE, screen);
    }

    static void select(int item) throws Exception {
        while (i(menu("selectedIndex")) != item) {
            key(DOWN);
        }
    }

    static int[] emptyCell() throws Exception {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                if ((cell(x, y) & (OPENED | MINE)) == 0 && around(x, y) == 0) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no empty cell");
    }

    static int around(int x, int y) throws Exception {
        return near(x, y, MINE);
    }

    static int openedAround(int x, int y) throws Exception {
        return near(x, y, OPENED);
    }

    static int near(int x, int y, int bit) throws Exception {
        int n = 0;
        for (int a = x - 1; a <= x + 1; a++) {
            for (int b = y - 1; b <= y + 1; b++) {
                if (a >= 0 && a < 10 && b >= 0 && b < 10 && (cell(a, b) & bit) != 0) {
                    n++;
                }
            }
        }
        return n;
    }

    static int outside(int x, int y) {
        int n = 0;
        for (int a = x - 1; a <= x + 1; a++) {
            for (int b = y - 1; b <= y + 1; b++) {
                n += a < 0 || a >= 10 || b < 0 || b >= 10 ? 1 : 0;
            }
        }
        return n;
    }
}
