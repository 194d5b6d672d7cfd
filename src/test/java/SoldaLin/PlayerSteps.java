package SoldaLin;

/** Steps the issue 8 tests share: menu moves, a free-play game, the record stores. */
final class PlayerSteps {
    private PlayerSteps() {
    }

    static int screenId() throws Exception {
        return ((Byte) Phone.menu("screenId")).byteValue();
    }

    static int selected() throws Exception {
        return ((Byte) Phone.menu("selectedIndex")).byteValue();
    }

    static int gameByte(String field) throws Exception {
        return ((Byte) Phone.game(field)).byteValue();
    }

    static int menuByte(String field) throws Exception {
        return ((Byte) Phone.menu(field)).byteValue();
    }

    /** Waits until the menu shows the screen and takes keys. */
    static void waitForScreen(final int screen) throws Exception {
        Phone.waitFor("menu screen " + screen, new Phone.Condition() {
            public boolean holds() throws Exception {
                return gameByte("screenState") == 1 && screenId() == screen && !Phone.fading();
            }
        }, 10000);
    }

    /** Moves the menu bar down to the item and presses 5. */
    static void choose(int item) throws Exception {
        while (selected() != item) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    /** The label ids of a menu screen's items as the menu table holds them now. */
    static int[] labels(int screen) throws Exception {
        return ((int[][][]) Phone.get(Phone.cls("app.font.MenuScreen"), "screenLayouts"))[screen][0];
    }

    static String text(int id) throws Exception {
        return ((String[]) Phone.get(Phone.cls("SoldaLin.JAmain"), "texts"))[id];
    }

    /** The newest record of a store, as the game's StorageUtil reads it. */
    static String record(String store) throws Exception {
        Class su = Phone.cls("app.storage.StorageUtil");
        Phone.call(su, null, "openStore", new Object[] {store});
        try {
            return (String) Phone.call(su, null, "readString", new Object[0]);
        } finally {
            Phone.call(su, null, "closeStore", new Object[0]);
        }
    }

    /** Play > Free Play > Single Player, no tutorial, the first character, place and level. */
    static void startFreePlayGame() throws Exception {
        choose(0);
        choose(1);
        choose(0);
        Phone.waitFor("the tutorial question or the setup", new Phone.Condition() {
            public boolean holds() throws Exception {
                return menuByte("showingConfirm") >= 0 || gameByte("screenState") == 2;
            }
        }, 10000);
        if (menuByte("showingConfirm") >= 0) {
            Phone.key(Phone.RIGHT_SOFT);
        }
        for (int i = 0; i < 20 && gameByte("screenState") != 0; i++) {
            Phone.key(Phone.FIRE);
            Thread.sleep(300);
        }
        Phone.waitFor("the end of the count-down", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Phone.game("countdown")).intValue() == -1 && !Phone.fading();
            }
        }, 30000);
        waitForTurn();
    }

    /** Waits until the board takes the player's next key (its first frame done, stage 4, no walk pending, no fade). */
    static void waitForTurn() throws Exception {
        Phone.waitFor("the player's turn on the board", new Phone.Condition() {
            public boolean holds() throws Exception {
                return gameByte("screenState") == 0 && gameByte("started") == 1 && gameByte("actionType") == 4
                    && !((Boolean) Phone.game("cellActionPending")).booleanValue() && !Phone.fading();
            }
        }, 30000);
    }

    /** A key on the board, then the wait until the character has done it. */
    static void step(int key) throws Exception {
        Phone.key(key);
        waitForTurn();
    }

    static int[] cursor() throws Exception {
        return ((int[]) Phone.game("cursor")).clone();
    }
}
