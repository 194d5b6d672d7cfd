package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoreTest {
    /** The built-in table of Free Play, Meadow, Beginner (table 0), fastest first. */
    private static final int[] BUILT_IN = {47, 52, 53, 55, 72, 75, 109, 118, 121, 132};

    @Test
    public void aWinningTimeAsksForANameThatTheTableKeepsAfterARestartAndTheTablesPage() throws Exception {
        Phone.toMainMenu();
        PlayerSteps.startFreePlayGame(); // Meadow, Beginner: 10 x 10, 10 mines
        // The player cannot choose where the mines lie: they are put on the top row, so that ten
        // flags along it and one opening in the far corner clear the field.
        byte[][] cells = (byte[][]) Phone.game("cellFlags");
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                cells[x][y] = (byte) (y == 0 ? 0x10 : 0);
            }
        }
        PlayerSteps.step(Phone.LEFT_SOFT);
        for (int x = 1; x < 10; x++) {
            PlayerSteps.step(Phone.RIGHT);
            PlayerSteps.step(Phone.LEFT_SOFT);
        }
        for (int y = 1; y < 10; y++) {
            PlayerSteps.step(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);

        Phone.waitFor("the name entry", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Phone.menu("nameEditing")).intValue() == 1;
            }
        }, 30000);
        PlayerSteps.waitForScreen(0);
        String[][][] table = (String[][][]) Phone.menu("scoreTable");
        int seconds = Integer.parseInt(table[0][((Integer) Phone.menu("highlightedRow")).intValue()][1]);
        int row = 0;
        while (BUILT_IN[row] < seconds) {
            row++;
        }
        assertEquals(row, ((Integer) Phone.menu("highlightedRow")).intValue());
        // 8 steps the letter back from A round to Z, 5 takes it; A; 2 steps up to B
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE});
        assertEquals(0, ((Integer) Phone.menu("nameEditing")).intValue());
        assertEquals("ZAB", table[0][row][0]);
        assertEquals("XA" + (char) ('A' + row), table[0][row + 1][0]); // the rest moved down, the tenth dropped out
        assertEquals("" + BUILT_IN[8], table[0][9][1]);
        assertTrue(PlayerSteps.record("Elvarex_HS").indexOf("ZAB," + seconds + ",") >= 0);

        Phone.toMainMenu();
        PlayerSteps.choose(0);
        PlayerSteps.choose(4); // High Scores, table 0 first
        assertEquals(1, PlayerSteps.menuByte("showingList"));
        table = (String[][][]) Phone.menu("scoreTable");
        assertEquals("ZAB", table[0][row][0]);
        assertEquals("" + seconds, table[0][row][1]);
        Phone.key(Phone.RIGHT);
        assertEquals(1, ((Integer) Phone.menu("levelIndex")).intValue());
        assertEquals("Free Play-Meadow Intermediate", Phone.menu("lastTitle"));
        Phone.keys(new int[] {Phone.LEFT, Phone.LEFT});
        assertEquals(17, ((Integer) Phone.menu("levelIndex")).intValue());
        assertEquals("Career Expert", Phone.menu("lastTitle"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, PlayerSteps.menuByte("showingList"));
        assertEquals(3, PlayerSteps.screenId());
    }
}
