package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Versus the computer (mode 3): Play > Free Play > Vs Computer; BoardSolver plays player 2. */
public class VersusTest {
    static void waitYourTurn() throws Exception {
        Phone.waitFor("your turn", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ModeKit.i("activeIndex") == 0 && "Your turn!".equals(Phone.game("message"));
            }
        }, 30000);
        ModeKit.waitIdle();
    }

    /** A fresh phone, then Play > Free Play > Vs Computer with the preselected character, place and difficulty. */
    static void newGame() throws Exception {
        ModeKit.freshPhone();
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(1, 5);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});
        ModeKit.setup(3);
        ModeKit.waitBoard();
        assertEquals(3, ModeKit.i("gameMode"));
        assertNotNull(Phone.game("solver"));
    }

    @Test
    public void theComputerMovesOnItsTurnTheGameContinuesAndAMineLosesIt() throws Exception {
        newGame();
        // who starts is drawn at random: the player opens a cell first if it is the player, on a board
        // whose mines the test puts in the last column (see ModeKit), so the computer's next move is
        // worked out rather than a guess that may step on a mine (the computer's first opening is safe)
        int opened = 0;
        if (ModeKit.i("activeIndex") == 0) {
            ModeKit.minesInLastColumn();
            ModeKit.waitIdle();
            Phone.key(Phone.FIRE);
            ModeKit.waitMessage("Computer's turn");
            opened = ModeKit.count(0x80);
        }
        // on the computer's turn (while its character is busy) the player's flag key does nothing
        if (ModeKit.i("activeIndex") == 1 && ModeKit.i("actionType") != 4) {
            Phone.key(Phone.LEFT_SOFT);
        }
        waitYourTurn();
        // the computer has opened cells or set a flag of its own; the player has no flag
        assertTrue(ModeKit.count(0x80) > opened || ModeKit.count(0x40) > 0);
        assertEquals(0, ModeKit.count(0x20));
        byte[][] before = ModeKit.copy(ModeKit.cells());
        // pause menu > Quit > Yes, then Free Play > Continue brings back the game against the computer
        ModeKit.quit();
        ModeKit.continueGame();
        assertEquals(3, ModeKit.i("gameMode"));
        assertEquals(0, ModeKit.i("activeIndex"));
        assertNotNull(Phone.game("solver"));
        for (int x = 0; x < before.length; x++) {
            assertArrayEquals(before[x], ModeKit.cells()[x]);
        }
        // the player steps on a mine: the computer wins
        int[] mine = ModeKit.firstMine();
        ModeKit.moveTo(mine[0], mine[1]);
        Phone.key(Phone.FIRE);
        ModeKit.waitMessage("You lose!");
        ModeKit.gameOverToMenu();
    }

    @Test
    public void withNoSureMoveTheComputerOpensTheCellTheNumbersMakeLeastLikelyAMine() throws Exception {
        newGame();
        // if the computer starts, its first opening is undone by the board below
        if (ModeKit.i("activeIndex") == 1) {
            waitYourTurn();
        }
        ModeKit.waitIdle();
        // columns 0-7 open, mines in column 8 at rows 0, 2, 4, 6 and 8: column 7 reads 1 2 1 2 1 2 1 2 1 1,
        // and no number settles a cell; the player opens (0, 0) to hand over the turn
        final byte[][] cf = ModeKit.cells();
        assertEquals(10, cf.length);
        assertEquals(10, cf[0].length);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                cf[x][y] = (byte) (x == 8 && y % 2 == 0 ? 0x10 : x < 8 && x + y > 0 ? 0x80 : 0);
            }
        }
        for (int y = 0; y < 10; y++) {
            for (int n = Math.max(y - 1, 0); n <= Math.min(y + 1, 9); n++) {
                cf[7][y] += cf[8][n] >> 4;
            }
        }
        ModeKit.moveTo(0, 0);
        Phone.key(Phone.FIRE);
        ModeKit.waitMessage("Computer's turn");
        final int opened = ModeKit.count(0x80);
        Phone.waitFor("the computer's move", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ModeKit.count(0x80) > opened || Boolean.TRUE.equals(Phone.game("mineHit"));
            }
        }, 30000);
        // (8, 9) is next to a 1 among two covered cells and a 1 among three, the least of column 8;
        // (8, 0), a mine, is next to a 1 among two and a 2 among three
        assertEquals(0x10, cf[8][0]);
        assertEquals((byte) 0x81, cf[8][9]);
    }
}
