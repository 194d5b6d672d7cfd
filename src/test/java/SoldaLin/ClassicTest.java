package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Classic mode (Play > Free Play > Classic): the flat board in three sizes and a custom one. */
public class ClassicTest {
    /** Main menu to Free Play (screen 5) with its entry 2, Classic, selected. */
    static void toClassicEntry() throws Exception {
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.menuKey(Phone.DOWN, 3);
        ModeKit.menuKey(Phone.FIRE, 5);
        while (ModeKit.m("selectedIndex") != 2) {
            Phone.key(Phone.UP);
        }
    }

    /** Main menu to the classic sizes (screen 14); a saved game first asks to be overwritten. */
    static void toClassic() throws Exception {
        toClassicEntry();
        Phone.key(Phone.FIRE);
        if (ModeKit.m("screenId") == 10) {
            ModeKit.pick(1, 14);
        }
        ModeKit.waitMenu(14);
    }

    @Test
    public void eachClassicSizeStartsWithItsMineCountAndContinues() throws Exception {
        ModeKit.freshPhone();
        // locked until a career is finished: the entry reads "Classic (locked)" and does nothing
        toClassicEntry();
        assertEquals(180, ((int[]) Phone.menu("optionLabels"))[2]);
        ModeKit.menuKey(Phone.FIRE, 5);
        ModeKit.menuKey(Phone.RIGHT_SOFT, 3);
        ModeKit.menuKey(Phone.RIGHT_SOFT, 0);
        // the test stands in for a finished career (classicUnlocked, kept in MS_Unlocked)
        Phone.setGame("classicUnlocked", Byte.valueOf((byte) 1));
        int[][] sizes = {{9, 9, 10}, {16, 16, 40}, {16, 30, 99}};
        for (int k = 0; k < sizes.length; k++) {
            toClassic();
            for (int d = 0; d < k; d++) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.FIRE);
            ModeKit.waitBoard();
            assertEquals(0, ModeKit.i("isometric"));
            assertEquals(sizes[k][0], ModeKit.cells().length);
            assertEquals(sizes[k][1], ModeKit.cells()[0].length);
            assertEquals(sizes[k][2], ModeKit.i("mineCount"));
            assertEquals(sizes[k][2], ModeKit.count(0x10));
            if (k == 0) {
                // pause menu > Quit > Yes keeps a flat-board game too: Free Play > Continue brings it back
                Phone.key(Phone.FIRE);
                byte[][] before = ModeKit.copy(ModeKit.cells());
                ModeKit.quit();
                ModeKit.continueGame();
                assertEquals(0, ModeKit.i("isometric"));
                for (int x = 0; x < before.length; x++) {
                    assertArrayEquals(before[x], ModeKit.cells()[x]);
                }
            }
            // the kept game makes the next Classic start ask to overwrite it
            ModeKit.quit();
        }
    }

    @Test
    public void customSlidersKeepTheirLimitsAndASmallFieldIsWon() throws Exception {
        ModeKit.freshPhone();
        Phone.setGame("classicUnlocked", Byte.valueOf((byte) 1));
        toClassic();
        ModeKit.pick(3, 15);
        int[] v = (int[]) Phone.menu("sliderValues");
        ModeKit.hold(Phone.RIGHT, 4000);
        assertEquals(40, v[0]);
        ModeKit.hold(Phone.LEFT, 4000);
        assertEquals(2, v[0]);
        Phone.key(Phone.DOWN);
        ModeKit.hold(Phone.LEFT, 4000);
        assertEquals(2, v[1]);
        // at most width x height - 1 mines, at least one
        assertEquals(3, v[2]);
        Phone.key(Phone.DOWN);
        ModeKit.hold(Phone.RIGHT, 1000);
        assertEquals(3, v[2]);
        ModeKit.hold(Phone.LEFT, 1000);
        assertEquals(1, v[2]);
        Phone.key(Phone.FIRE);
        ModeKit.waitBoard();
        assertEquals(2, ModeKit.cells().length);
        assertEquals(2, ModeKit.cells()[0].length);
        assertEquals(1, ModeKit.count(0x10));
        // the first cell opened is never a mine; then open the other free cells and flag the mine
        Phone.key(Phone.FIRE);
        byte[][] cf = ModeKit.cells();
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                ModeKit.moveTo(x, y);
                Phone.key((cf[x][y] & 0x10) != 0 ? Phone.LEFT_SOFT : Phone.FIRE);
            }
        }
        Phone.waitFor("the win", new Phone.Condition() {
            public boolean holds() throws Exception {
                return "Field cleared!".equals(Phone.game("message"));
            }
        }, 5000);
        ModeKit.waitMenu(0);
        // no high-score table for the flat board, and the finished game is not offered to Continue
        assertEquals(0, ((Integer) Phone.menu("nameEditing")).intValue());
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(1, 5);
        assertEquals(1, ((byte[]) Phone.menu("optionLocked"))[3]);
    }
}
