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

    @Test
    public void theComputerMovesOnItsTurnTheGameContinuesAndAMineLosesIt() throws Exception {
        ModeKit.freshPhone();
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(1, 5);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});
        ModeKit.setup(3);
        ModeKit.waitBoard();
        assertEquals(3, ModeKit.i("difficulty"));
        assertNotNull(Phone.game("solver"));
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
        assertEquals(3, ModeKit.i("difficulty"));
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
}
