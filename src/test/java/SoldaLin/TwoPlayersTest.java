package SoldaLin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Two players on one phone (mode 2): Play > Two Players, turns pass after every move. */
public class TwoPlayersTest {
    static void newGame() throws Exception {
        ModeKit.menuKey(Phone.FIRE, 3);
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE});
        // a character for each player, then place and difficulty
        ModeKit.setup(4);
        ModeKit.waitBoard();
        assertEquals(2, ModeKit.i("gameMode"));
        assertEquals(0, ModeKit.i("activeIndex"));
    }

    /** Waits until the turn has passed to the given player (0 or 1) and the board is still. */
    static void waitTurn(final int player) throws Exception {
        Phone.waitFor("the turn of player " + (player + 1), new Phone.Condition() {
            public boolean holds() throws Exception {
                return ModeKit.i("activeIndex") == player && ("Player " + (player + 1) + ", your turn!").equals(Phone.game("message"));
            }
        }, 20000);
        ModeKit.waitIdle();
    }

    static void act(int key, int x, int y) throws Exception {
        ModeKit.moveTo(x, y);
        ModeKit.waitIdle();
        Phone.key(key);
    }

    /** The player on turn flags (x, y); waits for the flag and checks its bits. */
    static void flag(int x, int y, int bits) throws Exception {
        act(Phone.LEFT_SOFT, x, y);
        final byte[] column = ModeKit.cells()[x];
        final int row = y;
        Phone.waitFor("a flag", new Phone.Condition() {
            public boolean holds() {
                return (column[row] & 0x60) != 0;
            }
        }, 10000);
        assertEquals(bits, column[row]);
    }

    @Test
    public void turnsPassWithEachPlayersOwnFlagsAndAnEvenSplitIsADraw() throws Exception {
        ModeKit.freshPhone();
        newGame();
        // the test places the 10 mines in the last column (see ModeKit): the game ends after 10 flags
        byte[][] cf = ModeKit.minesInLastColumn();
        ModeKit.waitIdle();
        act(Phone.FIRE, 0, 0);
        waitTurn(1);
        flag(9, 0, 0x50);
        waitTurn(0);
        // player 1 cannot take player 2's flag away, and keeps the turn
        Phone.key(Phone.LEFT_SOFT);
        Thread.sleep(1000);
        ModeKit.waitIdle();
        assertEquals(0x50, cf[9][0]);
        assertEquals(0, ModeKit.i("activeIndex"));
        flag(9, 1, 0x30);
        waitTurn(1);
        // player 2 takes their own flag back and keeps the turn, then sets it again
        act(Phone.LEFT_SOFT, 9, 0);
        final byte[] column = cf[9];
        Phone.waitFor("the flag to go", new Phone.Condition() {
            public boolean holds() {
                return column[0] == 0x10;
            }
        }, 10000);
        Thread.sleep(1000);
        ModeKit.waitIdle();
        assertEquals(1, ModeKit.i("activeIndex"));
        flag(9, 0, 0x50);
        waitTurn(0);
        // then player 1 flags rows 2, 4, 6, 8 and player 2 rows 3, 5, 7, 9
        for (int y = 2; y < 10; y++) {
            flag(9, y, y % 2 == 0 ? 0x30 : 0x50);
            if (y < 9) {
                waitTurn(y % 2 == 0 ? 1 : 0);
            }
        }
        assertEquals(5, ((int[]) Phone.game("flagCounts"))[0]);
        assertEquals(5, ((int[]) Phone.game("flagCounts"))[1]);
        ModeKit.waitMessage("It's a draw!");
        ModeKit.waitMenu(0);
    }

    @Test
    public void aPlayerWhoOpensAMineHandsTheWinToTheOther() throws Exception {
        ModeKit.freshPhone();
        newGame();
        ModeKit.waitIdle();
        act(Phone.FIRE, 0, 0);
        waitTurn(1);
        int[] mine = ModeKit.firstMine();
        act(Phone.FIRE, mine[0], mine[1]);
        ModeKit.waitMessage("Player 1 wins!");
        ModeKit.gameOverToMenu();
    }
}
