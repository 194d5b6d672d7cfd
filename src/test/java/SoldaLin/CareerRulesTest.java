package SoldaLin;

import static SoldaLin.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules career play rests on, on the game's own classes once the phone is at the main menu. */
public class CareerRulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        toMainMenu();
    }

    static Object solver(byte[][] cells) throws Exception {
        return cls("SoldaLin.solver.BoardSolver").getConstructor(new Class[] {byte[][].class, int.class, int.class})
            .newInstance(new Object[] {cells, Integer.valueOf(cells.length), Integer.valueOf(cells[0].length)});
    }

    static Object run(Object solver, String name, Object arg) throws Exception {
        Method[] ms = solver.getClass().getMethods();
        for (int k = 0; k < ms.length; k++) {
            if (ms[k].getName().equals(name)) {
                return arg == null ? ms[k].invoke(solver, new Object[0]) : ms[k].invoke(solver, new Object[] {arg});
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int[] hint(Object solver) throws Exception {
        return new int[] {((Integer) get(solver, "hintRow")).intValue(), ((Integer) get(solver, "hintCol")).intValue()};
    }

    @Test
    public void solverFlagsTheForcedMineThenOpensTheCellItFrees() throws Exception {
        // one row: an opened 1, a mine, an opened 1, a free cell
        byte[][] cells = {{(byte) 0x81, 0, (byte) 0x81, 0}};
        Object s = solver(cells);
        // the first 1 has one covered neighbour: a mine, to flag (true)
        assertEquals(Boolean.TRUE, run(s, "step", Integer.valueOf(1)));
        assertArrayEquals(new int[] {0, 1}, hint(s));
        assertArrayEquals(new byte[] {0, 4, 0, 0}, (byte[]) run(s, "exportState", null));
        // once the game has flagged it for the computer, the second 1 is satisfied: its other cell is opened
        cells[0][1] |= 0x40;
        assertEquals(Boolean.FALSE, run(s, "step", Integer.valueOf(1)));
        assertArrayEquals(new int[] {0, 3}, hint(s));
    }

    @Test
    public void solverStateExportsAndImportsEachMark() throws Exception {
        byte[][] cells = {{0, 0, 0, 0}};
        Object s = solver(cells);
        byte[] marks = {1, 2, 3, 4};
        run(s, "importState", marks);
        assertArrayEquals(marks, (byte[]) run(s, "exportState", null));
        // import adds to the marks already there: a cell marked twice exports as the first in order
        run(s, "importState", new byte[] {4, 0, 0, 0});
        assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) run(s, "exportState", null));
        Object fresh = solver(cells);
        run(fresh, "importState", new byte[] {4, 3, 9, 0});
        assertArrayEquals(new byte[] {4, 3, 0, 0}, (byte[]) run(fresh, "exportState", null));
    }

    @Test
    public void cellBitsOfAnOpenedFlaggedCellKeepTheirMeaning() throws Exception {
        Class fc = cls("SoldaLin.FontCache");
        // an opened cell is a negative byte: its neighbour count still reads 0..8
        byte opened = (byte) (0x80 | 0x20 | 3);
        assertEquals(Integer.valueOf(3), call(fc, null, "getLowNibble", new Object[] {Byte.valueOf(opened)}));
        assertEquals(Boolean.TRUE, call(fc, null, "hasFlag", new Object[] {Byte.valueOf(opened), Integer.valueOf(0x80)}));
        assertEquals(Boolean.FALSE, call(fc, null, "hasFlag", new Object[] {Byte.valueOf(opened), Integer.valueOf(0x10)}));
        // setting the count keeps the opened, flag and mine bits
        assertEquals(Byte.valueOf((byte) 0xB2), call(fc, null, "withLowNibble", new Object[] {Byte.valueOf((byte) 0xB5), Integer.valueOf(2)}));
    }

    static int timer(int mode) throws Exception {
        return ((Integer) call("updateTimer", new Object[] {Integer.valueOf(mode)})).intValue();
    }

    @Test
    public void timerIsArmedStartedPausedAndResumed() throws Exception {
        setGame("clockStarted", Boolean.TRUE);
        setGame("savedSeconds", Integer.valueOf(0));
        // reset: armed; until the first key starts it, it shows the time kept (a continued career's)
        assertEquals(0, timer(1));
        assertEquals(Byte.valueOf((byte) 1), game("timerState"));
        setGame("cachedTime", Integer.valueOf(7));
        assertEquals(7, timer(3));
        timer(0);
        assertEquals(Byte.valueOf((byte) 0), game("timerState"));
        setGame("startTime", Long.valueOf(System.currentTimeMillis() - 65432));
        assertEquals(65, timer(3));
        // a continued career adds the time it had when saved
        setGame("savedSeconds", Integer.valueOf(4));
        assertEquals(69, timer(3));
        // paused for five seconds (both clock readings moved five seconds back): they are not counted
        timer(2);
        assertEquals(Byte.valueOf((byte) 2), game("timerState"));
        setGame("pauseTime", Long.valueOf(((Long) game("pauseTime")).longValue() - 5000));
        setGame("startTime", Long.valueOf(((Long) game("startTime")).longValue() - 5000));
        assertEquals(69, timer(3));
        assertEquals(69, timer(2));
        assertEquals(Byte.valueOf((byte) 0), game("timerState"));
        // the tutorial's timer reads 0
        setGame("tutorialActive", Byte.valueOf((byte) 1));
        assertEquals(0, timer(3));
        setGame("tutorialActive", Byte.valueOf((byte) 0));
    }

    @Test
    public void coinsForAClearedFieldFallFromDoubleToSingleAtTheTargetTime() throws Exception {
        // a cleared Beginner field of the first world: target time 200 s (3:20)
        setGame("gameMode", Byte.valueOf((byte) 0));
        setGame("world", Byte.valueOf((byte) 0));
        setGame("timeBase", Integer.valueOf(200));
        setGame("timerState", Byte.valueOf((byte) 2));
        setGame("revealedCount", Integer.valueOf(((Integer) game("boardCols")).intValue() * ((Integer) game("boardRows")).intValue()));
        int[] seconds = {0, 100, 200};
        int[] coins = {200, 150, 100};
        for (int k = 0; k < seconds.length; k++) {
            setGame("cachedTime", Integer.valueOf(seconds[k]));
            setGame("endTicks", Integer.valueOf(49));
            call("checkGameState", new Object[0]);
            assertEquals(Byte.valueOf((byte) 1), game("resultsShown"));
            assertEquals(coins[k], ((Integer) game("shownCoins")).intValue());
            setGame("resultsShown", Byte.valueOf((byte) 0));
        }
        setGame("gameMode", Byte.valueOf((byte) -1));
    }
}
