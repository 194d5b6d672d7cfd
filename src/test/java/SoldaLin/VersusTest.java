package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Versus the computer (mode 3): Play > Free Play > Vs Computer; BoardSolver plays player 2. */
public class VersusTest {
    static int count(int bits) throws Exception {
        byte[][] cf = ModeKit.cells();
        int n = 0;
        for (int x = 0; x < cf.length; x++) {
            for (int y = 0; y < cf[0].length; y++) {
                n += (cf[x][y] & bits) != 0 ? 1 : 0;
            }
        }
        return n;
    }

    static void waitYourTurn() throws Exception {
        Phone.waitFor("your turn", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ModeKit.i("activeIndex") == 0 && "Your turn!".equals(Phone.game("message"));
            }
        }, 30000);
        ModeKit.waitIdle();
    }

    @Test
    public void theComputerMovesOnItsTurnAndTheGameContinuesWithIt() throws Exception {
        ModeKit.freshPhone();
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(1, 5);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});
        ModeKit.setup(3);
        ModeKit.waitBoard();
        assertEquals(3, ModeKit.i("difficulty"));
        assertNotNull(Phone.game("solver"));
        // who starts is drawn at random: the player opens a cell first if it is the player
        int opened = 0;
        if (ModeKit.i("activeIndex") == 0) {
            ModeKit.waitIdle();
            Phone.key(Phone.FIRE);
            ModeKit.waitMessage("Computer's turn");
            opened = count(0x80);
        }
        waitYourTurn();
        // the computer has opened cells or set a flag of its own; the player has no flag
        assertTrue(count(0x80) > opened || count(0x40) > 0);
        assertEquals(0, count(0x20));
        byte[][] before = FreePlayTest.copy(ModeKit.cells());
        // pause menu > Quit > Yes, then Free Play > Continue brings back the game against the computer
        ModeKit.menuKey(Phone.RIGHT_SOFT, 1);
        ModeKit.pick(3, 6);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});
        ModeKit.waitMenu(0);
        ModeKit.menuKey(Phone.FIRE, 3);
        ModeKit.pick(1, 5);
        assertEquals(3, ModeKit.m("selectedIndex"));
        Phone.key(Phone.FIRE);
        ModeKit.waitBoard();
        Phone.waitFor("the saved cells", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ModeKit.i("reloadFlag") == 0;
            }
        }, 5000);
        assertEquals(3, ModeKit.i("difficulty"));
        assertEquals(0, ModeKit.i("activeIndex"));
        assertNotNull(Phone.game("solver"));
        for (int x = 0; x < before.length; x++) {
            assertArrayEquals(before[x], ModeKit.cells()[x]);
        }
    }
}
