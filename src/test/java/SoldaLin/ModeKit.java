package SoldaLin;

import java.io.File;
import java.util.Vector;

/** Helpers of the issue 7 tests (free play, two players, versus, classic, tutorials): menu walks and game waits. */
final class ModeKit {
    /** Boots a phone whose record stores are wiped first, so earlier tests of the class leave nothing behind. */
    static void freshPhone() throws Exception {
        Phone.shutdown();
        wipe(new File(System.getProperty("user.home"), ".microemulator"));
        Phone.toMainMenu();
    }

    private static void wipe(File f) {
        File[] in = f.listFiles();
        for (int k = 0; in != null && k < in.length; k++) {
            wipe(in[k]);
        }
        f.delete();
    }

    /** Holds a key down for a while, as a player keeps a slider key pressed. */
    static void hold(int code, long ms) throws Exception {
        Phone.display().keyPressed(code);
        Thread.sleep(ms);
        Phone.display().keyReleased(code);
        Thread.sleep(250);
    }

    static int i(String field) throws Exception {
        return ((Number) Phone.game(field)).intValue();
    }

    static int m(String field) throws Exception {
        return ((Number) Phone.menu(field)).intValue();
    }

    static byte[][] cells() throws Exception {
        return (byte[][]) Phone.game("cellFlags");
    }

    /** Presses a key on a menu and waits until menu screen id has come up and settled. */
    static void menuKey(int code, int screen) throws Exception {
        Phone.key(code);
        waitMenu(screen);
    }

    /** Waits until menu screen id is up and has settled (a game hands over to the menu, then fades it in). */
    static void waitMenu(final int screen) throws Exception {
        Phone.Condition up = new Phone.Condition() {
            public boolean holds() throws Exception {
                return i("screenState") == 1 && m("screenId") == screen && !Phone.fading();
            }
        };
        Phone.waitFor("menu screen " + screen, up, 20000);
        Thread.sleep(300);
        Phone.waitFor("menu screen " + screen, up, 20000);
    }

    /** Moves down n rows on a menu and takes the entry. */
    static void pick(int downs, int screen) throws Exception {
        for (int k = 0; k < downs; k++) {
            Phone.key(Phone.DOWN);
        }
        menuKey(Phone.FIRE, screen);
    }

    /** Waits for the setup screen (character, place, difficulty) to take a key. */
    static void waitSetup() throws Exception {
        Phone.waitFor("the setup screen", new Phone.Condition() {
            public boolean holds() throws Exception {
                return i("screenState") == 2 && i("actionReady") == 1 && !Phone.fading();
            }
        }, 20000);
    }

    /** Takes the preselected entries of the setup screen (character(s), place, difficulty): one FIRE each. */
    static void setup(int picks) throws Exception {
        for (int step = 0; step < picks; step++) {
            waitSetup();
            Phone.key(Phone.FIRE);
            Thread.sleep(200);
        }
    }

    /** Waits until a board is up, loaded, faded in and past its countdown. */
    static void waitBoard() throws Exception {
        Phone.waitFor("the board", new Phone.Condition() {
            public boolean holds() throws Exception {
                Object t = Phone.game("actionThread");
                return i("screenState") == 0 && i("loadingLevel") == 0 && (t == null || Phone.get(t, "finished").equals(Boolean.TRUE))
                    && Phone.game("cellFlags") != null && i("countdown") == -1 && !Phone.fading();
            }
        }, 40000);
        Thread.sleep(300);
    }

    /** Waits until the character stands still and no opening is animating. */
    static void waitIdle() throws Exception {
        Phone.waitFor("the board to settle", new Phone.Condition() {
            public boolean holds() throws Exception {
                return i("actionType") == 4 && i("movingUnit") == 0 && ((Vector) Phone.game("revealQueue")).size() == 0
                    && !Phone.fading();
            }
        }, 30000);
    }

    static int[] cursor() throws Exception {
        return (int[]) Phone.game("cursor");
    }

    /** Walks the cursor to board cell (x, y) with the direction keys. */
    static void moveTo(int x, int y) throws Exception {
        for (int n = 0; n < 200; n++) {
            int[] c = cursor();
            int cx = c[0] - i("boardOffsetX"), cy = c[1] - i("boardOffsetY");
            if (cx == x && cy == y) {
                return;
            }
            Phone.key(cx < x ? Phone.RIGHT : cx > x ? Phone.LEFT : cy < y ? Phone.DOWN : Phone.UP);
        }
        throw new AssertionError("cursor did not reach " + x + "," + y);
    }

    /** How many cells of the board have any of the given bits. */
    static int count(int bits) throws Exception {
        byte[][] cf = cells();
        int n = 0;
        for (int x = 0; x < cf.length; x++) {
            for (int y = 0; y < cf[0].length; y++) {
                n += (cf[x][y] & bits) != 0 ? 1 : 0;
            }
        }
        return n;
    }

    static byte[][] copy(byte[][] cf) {
        byte[][] c = new byte[cf.length][];
        for (int x = 0; x < cf.length; x++) {
            c[x] = (byte[]) cf[x].clone();
        }
        return c;
    }

    /** Pause menu (right soft) > Quit > Yes: the game is kept for Continue and the main menu comes back. */
    static void quit() throws Exception {
        menuKey(Phone.RIGHT_SOFT, 1);
        pick(3, 6);
        Phone.keys(new int[] {Phone.DOWN, Phone.FIRE});
        waitMenu(0);
    }

    /** Main menu > Play > Free Play > Continue (preselected when a game is saved), up to the board with its saved cells. */
    static void continueGame() throws Exception {
        menuKey(Phone.FIRE, 3);
        pick(1, 5);
        if (m("selectedIndex") != 3) {
            throw new AssertionError("Continue is not offered");
        }
        Phone.key(Phone.FIRE);
        waitBoard();
        Phone.waitFor("the saved cells", new Phone.Condition() {
            public boolean holds() throws Exception {
                return i("reloadFlag") == 0;
            }
        }, 5000);
    }

    /** The first mine without a flag, column by column, as {x, y}. */
    static int[] firstMine() throws Exception {
        byte[][] cf = cells();
        for (int x = 0; x < cf.length; x++) {
            for (int y = 0; y < cf[0].length; y++) {
                if ((cf[x][y] & 0x70) == 0x10) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /**
     * Moves the mines of a new board into its last column (as many as the board has rows), so one
     * opening clears the rest and a game is won with a column of flags instead of a long search.
     */
    static byte[][] minesInLastColumn() throws Exception {
        byte[][] cf = cells();
        for (int x = 0; x < cf.length; x++) {
            for (int y = 0; y < cf[0].length; y++) {
                cf[x][y] = (byte) (x == cf.length - 1 ? 0x10 : 0);
            }
        }
        return cf;
    }

    static void waitMessage(final String text) throws Exception {
        Phone.waitFor("the message " + text, new Phone.Condition() {
            public boolean holds() throws Exception {
                return text.equals(Phone.game("message"));
            }
        }, 20000);
    }

    /** Waits for "Game over|Try again?" after a mine, then quits to the main menu with the right soft key. */
    static void gameOverToMenu() throws Exception {
        Phone.waitFor("Game over", new Phone.Condition() {
            public boolean holds() throws Exception {
                return i("gameOverShown") == 1;
            }
        }, 20000);
        Phone.key(Phone.RIGHT_SOFT);
        waitMenu(0);
    }
}
