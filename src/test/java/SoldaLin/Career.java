package SoldaLin;

import static SoldaLin.ModeKit.cells;
import static SoldaLin.Phone.*;

/** Career play for the tests: the menus to the shop and the board, waits, the cells, record stores. */
final class Career {
    static final int MINE = 0x10, OPENED = 0x80, FLAG = 0x20, MARK = 0x40;

    /** Boots the phone with no saved career and plays Play > Career > New Career > Beginner > first character. */
    static void toShop() throws Exception {
        toMainMenu();
        store("deleteStore", "MS_Career");
        menuKey(FIRE, 3);
        menuKey(FIRE, 4);
        menuKey(FIRE, 12);
        key(FIRE);
        // the tutorial question comes only until it has once been answered
        waitFor("the tutorial question or the characters", new Condition() {
            public boolean holds() throws Exception {
                return i(menu("showingConfirm")) == 0 || chooser();
            }
        }, 20000);
        if (i(menu("showingConfirm")) == 0) {
            key(RIGHT_SOFT);
        }
        waitFor("the characters", new Condition() {
            public boolean holds() throws Exception {
                return chooser();
            }
        }, 20000);
        key(FIRE);
        waitForShop();
    }

    static boolean chooser() throws Exception {
        return i(game("screenState")) == 2 && i(game("actionReady")) == 1 && i(game("focusedButton")) == 19
            && !fading();
    }

    static void waitForShop() throws Exception {
        steady("the shop", new Condition() {
            public boolean holds() throws Exception {
                return i(game("screenState")) == 3 && i(game("loadingLevel")) == 0 && !fading();
            }
        });
    }

    /** Waits until the condition has held for half a second (fades start a frame or two late). */
    static void steady(String what, final Condition c) throws Exception {
        final long[] since = {-1};
        waitFor(what, new Condition() {
            public boolean holds() throws Exception {
                if (!c.holds()) {
                    since[0] = -1;
                } else if (since[0] == -1) {
                    since[0] = System.currentTimeMillis();
                }
                return since[0] != -1 && System.currentTimeMillis() - since[0] >= 500;
            }
        }, 30000);
    }

    /** A menu key, then waits for the menu screen it leads to. */
    static void menuKey(int code, final int screen) throws Exception {
        key(code);
        waitFor("menu screen " + screen, new Condition() {
            public boolean holds() throws Exception {
                return i(menu("screenId")) == screen && ((Long) menu("transitionStart")).longValue() == -1 && !fading();
            }
        }, 20000);
    }

    /** From the shop: Done, then FIRE on the level intro once it has loaded, then waits for the board. */
    static void shopToBoard() throws Exception {
        key(RIGHT_SOFT);
        waitFor("the level intro", new Condition() {
            public boolean holds() throws Exception {
                Object t = game("actionThread");
                return i(game("screenState")) == 2 && t != null && ((Boolean) get(t, "finished")).booleanValue()
                    && System.currentTimeMillis() - ((Long) game("lastStepTime")).longValue() >= 3000 && !fading();
            }
        }, 30000);
        while (i(game("screenState")) == 2) {
            key(FIRE);
            Thread.sleep(1000);
        }
        waitForBoard();
    }

    static void toBoard() throws Exception {
        toShop();
        shopToBoard();
    }

    /** The board takes keys: no fade or countdown, the character idle, no action pending, no wave running. */
    static void waitForBoard() throws Exception {
        waitFor("the board at rest", new Condition() {
            public boolean holds() throws Exception {
                return i(game("screenState")) == 0 && i(game("actionType")) == 4 && !fading()
                    && i(game("countdown")) == -1 && !((Boolean) game("cellActionPending")).booleanValue()
                    && i(game("movingUnit")) == 0 && ((java.util.Vector) game("revealQueue")).isEmpty()
                    && i(game("loadingLevel")) == 0;
            }
        }, 30000);
        Thread.sleep(200);
    }

    /** A key on the board, then waits for the character and the board to come to rest. */
    static void act(int code) throws Exception {
        key(code);
        waitForBoard();
    }

    static int cell(int x, int y) throws Exception {
        return cells()[x][y] & 0xff;
    }

    /** Places the mines of the new board at the given cells (the player cannot choose them). */
    static void mines(int[][] at) throws Exception {
        byte[][] c = cells();
        for (int x = 0; x < c.length; x++) {
            for (int y = 0; y < c[x].length; y++) {
                c[x][y] = 0;
            }
        }
        for (int k = 0; k < at.length; k++) {
            c[at[k][0]][at[k][1]] = MINE;
        }
    }

    /** The newest record of a record store, read through the game's StorageUtil. */
    static byte[] record(String name) throws Exception {
        store("openStore", name);
        byte[] r = (byte[]) call(cls("app.storage.StorageUtil"), null, "readRecord", new Object[0]);
        call(cls("app.storage.StorageUtil"), null, "closeStore", new Object[0]);
        return r;
    }

    static void store(String method, String name) throws Exception {
        call(cls("app.storage.StorageUtil"), null, method, new Object[] {name});
    }

    static int i(Object o) {
        return o instanceof Boolean ? (((Boolean) o).booleanValue() ? 1 : 0) : ((Number) o).intValue();
    }

}
