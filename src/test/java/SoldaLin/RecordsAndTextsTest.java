/*
 * Exercises the game's storage helper, high-score tables and text table by calling their methods
 * through reflection on the classes the phone loaded, after a single boot to the main menu that
 * every test shares. StorageUtil is used through static methods and a static record store field
 * rs, so each test opens, writes and closes in that order. Tests that write the high-score record
 * delete it before finishing, so no test depends on a record another one left behind.
 */
package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menus: StorageUtil's records, the high-score record, the text table. */
public class RecordsAndTextsTest {
    /**
     * Both are classes of the phone's class loader, looked up once in boot and valid only for that
     * boot's MIDlet.
     */
    private static Class storage, menu;

    /**
     * Runs once for the class: one boot, with its advert, logos and sound question, serves every
     * test.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu();
        storage = Phone.cls("app.storage.StorageUtil");
        menu = Phone.cls("app.font.MenuScreen");
    }

    /**
     * StorageUtil's methods are static, so the target is null; Phone.call takes the first declared
     * method matching name and argument count, so same-arity overloads cannot be chosen between.
     */
    private static Object store(String method, Object[] args) throws Exception {
        return Phone.call(storage, null, method, args);
    }

    private static Object store(String method) throws Exception {
        return store(method, new Object[0]);
    }

    @Test
    public void aStoreKeepsOneRecordThatEachWriteOverwritesAndAFailedCloseStopsAllRecordAccess() throws Exception {
        store("deleteStore", new Object[] {"T8"}); // a store that is not there: nothing happens
        store("openStore", new Object[] {"T8"});
        assertNull(store("readRecord"));
        assertNull(store("readString"));
        store("writeString", new Object[] {"first"});
        // Two writes and then one record counted shows that writeString replaces the store's
        // record rather than adding a second one.
        store("writeString", new Object[] {"second"});
        assertEquals("second", store("readString"));
        assertEquals(1, ((RecordStore) Phone.get(storage, "rs")).getNumRecords());
        store("closeStore");
        assertEquals("second", PlayerSteps.record("T8"));
        store("deleteStore", new Object[] {"T8"});
        assertNull(PlayerSteps.record("T8"));

        // Closing with nothing open sets the static error flag; while it is set, the write is
        // expected to be dropped and the read to return null. The finally resets the flag because
        // every later test shares the same StorageUtil.
        try {
            store("closeStore"); // nothing open
            assertEquals(Boolean.TRUE, Phone.get(storage, "error"));
            store("openStore", new Object[] {"T8"});
            store("writeString", new Object[] {"lost"});
            assertNull(store("readString"));
            assertEquals(0, ((RecordStore) Phone.get(storage, "rs")).getNumRecords());
            store("closeStore");
        } finally {
            Phone.set(storage, "error", Boolean.FALSE);
        }
    }

    @Test
    public void theHighScoreRecordIsReadAsNameAndSecondsPairsAndAShortOneLeavesTheOtherRows() throws Exception {
        String[][][] table = (String[][][]) Phone.get(menu, "scoreTable");
        // loadScores fills the table arrays in place, so row 2 is cloned to be compared after the
        // load.
        String[] third = table[0][2].clone();
        try {
            // Two name,seconds pairs only: rows 0 and 1 of table 0 take them and row 2 must keep
            // its value.
            writeRecord("Elvarex_HS", "AAA,1,BBB,2,");
            Phone.call(menu, null, "loadScores", new Object[0]);
            assertArrayEquals(new String[] {"AAA", "1"}, table[0][0]);
            assertArrayEquals(new String[] {"BBB", "2"}, table[0][1]);
            assertArrayEquals(third, table[0][2]);

            Phone.call(menu, null, "saveScores", new Object[0]);
            String saved = PlayerSteps.record("Elvarex_HS");
            assertTrue(saved.startsWith("AAA,1,BBB,2," + third[0] + "," + third[1] + ","));
            // 18 tables of 10 rows with a name and a time each give 360 values; split drops the
            // empty piece after the final comma.
            assertEquals(18 * 10 * 2, saved.split(",").length);
            assertTrue(saved.endsWith(table[17][9][1] + ","));
        } finally {
            store("deleteStore", new Object[] {"Elvarex_HS"});
        }
    }

    @Test
    public void aTimeGoesAboveTheFirstEqualOrSlowerOneAndATimeSlowerThanTheTenthAsksNoName() throws Exception {
        store("deleteStore", new Object[] {"Elvarex_HS"}); // so that the table in memory is the one used
        String[][] before = copy(((String[][][]) Phone.get(menu, "scoreTable"))[1]);
        Object screen = Phone.menu();
        // With a time equal to row 1's, the new entry goes in at row 1, rows 1 to 8 move down one
        // and the old row 9 drops off.
        int equal = Integer.parseInt(before[1][1]);
        // The arguments hold an image name, null, 0, then the table number and the time in
        // seconds.
        Phone.call(menu, screen, "selectLevel", new Object[] {"int.png", null, 0, 1, equal}); // table 1
        String[][] after = ((String[][][]) Phone.get(menu, "scoreTable"))[1];
        assertEquals(1, ((Integer) Phone.menu("highlightedRow")).intValue());
        assertEquals(1, ((Integer) Phone.menu("nameEditing")).intValue());
        assertEquals("" + equal, after[1][1]);
        for (int row = 2; row < 10; row++) {
            assertArrayEquals(before[row - 1], after[row]);
        }

        String[][] kept = copy(after);
        // For example, a tenth-row time of 300 gives 301, which fits no row: no highlight, no name
        // entry, table unchanged.
        int slower = Integer.parseInt(kept[9][1]) + 1;
        Phone.call(menu, screen, "selectLevel", new Object[] {"int.png", null, 0, 1, slower});
        assertEquals(-1, ((Integer) Phone.menu("highlightedRow")).intValue());
        assertEquals(0, ((Integer) Phone.menu("nameEditing")).intValue());
        assertArrayEquals(kept, ((String[][][]) Phone.get(menu, "scoreTable"))[1]);
    }

    @Test
    public void theTextTableHoldsTheFileLineForEachIdAndTheMarkersTheMenusSplitOn() throws Exception {
        List lines = Files.readAllLines(new File("src/main/resources/text.txt").toPath(), StandardCharsets.UTF_8);
        String[] texts = (String[]) Phone.get(Phone.cls("SoldaLin.JAmain"), "texts");
        assertEquals(185, texts.length);
        assertEquals(186, lines.size()); // the skipped first line, then ids 0..184
        for (int id = 0; id < texts.length; id++) {
            assertEquals(lines.get(id + 1), texts[id]); // id k on line k + 2
        }
        assertEquals("Français", texts[59]); // UTF-8 read as such
        // The first, a middle and the last id read the same through getText as in the texts array.
        for (int id : new int[] {0, 44, 184}) {
            assertEquals(texts[id], store("getText", new Object[] {id}));
        }

        assertEquals(6, ((String[]) store("splitString", new Object[] {texts[69], "|"})).length); // name entry help
        assertTrue(texts[145].indexOf('|') > 0 && !texts[145].endsWith("|")); // the more-games prompt
        assertEquals(1, texts[160].length()); // minutes unit of the score table
        for (int id : new int[] {88, 128, 157, 158}) {
            assertTrue("text " + id, texts[id].indexOf('|') > 0);
        }
        for (int id : new int[] {92, 130, 131, 132}) {
            assertTrue("text " + id, texts[id].indexOf('#') >= 0);
        }
    }

    @Test
    public void aMissingTextFileReadsAsXAndAMissingLanguageTableLeavesOnlyTheTextFile() throws Exception {
        // A resource that is not there still yields the requested count of 185 lines, each set to
        // "x".
        String[] missing = (String[]) Phone.call(Phone.cls("SoldaLin.TextLoader"), null, "loadLines",
            new Object[] {Phone.midlet(), "/missing.txt", 185});
        assertEquals(185, missing.length);
        for (int id = 0; id < missing.length; id++) {
            assertEquals("x", missing[id]);
        }

        // The null table leaves getText on the lines of text.txt, so id 44 still reads the English
        // text.
        assertNull(store("loadTable", new Object[] {"/n95/JAMine/gfx/240/fre.lng"})); // a language not shipped
        assertEquals("Play", store("getText", new Object[] {44}));
        // Id 185 is one past the last entry; the ArrayIndexOutOfBoundsException arrives wrapped in
        // InvocationTargetException by the reflective call.
        try {
            store("getText", new Object[] {185});
            fail("text 185 has no line");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof ArrayIndexOutOfBoundsException);
        }
    }

    private static void writeRecord(String name, String data) throws Exception {
        store("openStore", new Object[] {name});
        store("writeString", new Object[] {data});
        store("closeStore");
    }

    /**
     * Copies only one level deep, which is enough because the strings within cannot change.
     */
    private static String[][] copy(String[][] rows) {
        String[][] c = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            c[i] = rows[i].clone();
        }
        return c;
    }
}
