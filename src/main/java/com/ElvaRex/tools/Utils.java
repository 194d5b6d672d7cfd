package com.ElvaRex.tools;

import SoldaLin.JAgamecanvas;
import SoldaLin.JAmain;

import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class Utils {

    public static boolean noRMS = false;

    /** Главный клас*/
    public static Class theClass = null;

    /** Размер файла*/
    static int fsize = 0;

    /** Массив для хранения звуков*/
    static byte[] soundpak = null;

    /** Канва*/
    public static JAgamecanvas canvas = null;

    /** Путь*/
    public static String PAK_PATH = "";

    /**セットクラス<br>
     * @param Class t
     */
    public static void setClass(Class t) {
        theClass = t;
    }

    /** Удаление записи<br>
     * @param storeName - название
     */
    public static void RemoveSG(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    /** Открытие записи<br>
     * @param storeName - название
     */
    public static void OpenSG(String storeName) {
        Utils.storeName = storeName;
        try {
            // Creates the store if missing; any failure sets noRMS, after which save and load
            // calls do nothing until an open succeeds.
            recordStore = RecordStore.openRecordStore(storeName, true);
            Utils.noRMS = false;
        } catch (Throwable t) {
            Utils.noRMS = true;
        }
    }

    /** Закрытие записи */
    public static void CloseSG() {
        // Calling this without an open store also ends here and sets noRMS.
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Throwable t) {
            Utils.noRMS = true;
        }
    }

    /** Сохранение записи<br>
     * @param byte[] data - массив данных
     */
    public static void saveByteData(byte[] data) {
        // if rms not enabled - silent return
        if (noRMS) {
            return;
        }

        try {
            // The last issued record id is taken as the one to overwrite, so repeated saves keep a
            // single record; only a store that never had a record gets a new one.
            int id = recordStore.getNextRecordID() - 1;
            if (id > 0) {
                recordStore.setRecord(id, data, 0, data.length);
            } else {
                id = recordStore.addRecord(data, 0, data.length);
            }
            id = recordStore.getNumRecords();
        } catch (Throwable t) {
        }
    }

    /** Сохранение данных(дублирует предыдущий метод)<br>
     * @param String data - массив данных
     */
    public static void savedata(String data) {
        // if rms not enabled - silent return
        if (noRMS) {
            return;
        }

        saveByteData(data.getBytes());
    }

    /** Загрузка последней записи в виде массива байт*/
    public static byte[] loadByteData() {
        // if rms not enabled - silent return
        if (noRMS) {
            return null;
        }

        byte[] data = null;

        try {
            int id = recordStore.getNextRecordID();
            // Returns null when nothing was ever added or any store call fails.
            if (id - 1 > 0) {
                data = recordStore.getRecord(id - 1);
            }
        } catch (Throwable t) {
        }

        return data;
    }

    /** Загрузка последней записи в виде строки*/
    public static String loaddata() {
        // if rms not enabled - silent return
        if (noRMS) {
            return null;
        }

        byte[] data = loadByteData();
        if (data != null) {
            return new String(data);
        }
        return null;
    }

    /** Радикал<br>
     * @return int - возвращяет целое число
     */
    public static int sqrt(int v) {
        int r = 0;
        // Floor integer square root, one result bit per step from 0x8000 down, so any non-negative
        // int fits. sqrt(10): bit 2 takes 4 (r=2, v=6), bit 1 takes 5 (r=3, v=1), result 3. Zero
        // or negative input returns 0.
        for (int b = 0x8000; b > 0 && v > 0; b >>= 1) {
            int t = ((r << 1) + b) * b;
            if (t <= v) {
                r += b;
                v -= t;
            }
        }
        return r;
    }

    /** Создание картинки<br>
     * @param String resource - название
     * @return картинку или null
     */
    public static final Image createImage(String resource) {
        try {
            return Image.createImage(resource);
        } catch (java.io.IOException e) {
        }

        return null;
    }
    private static final Vector strings = new Vector();
    public static int sss = 0;

    /** Загрузка языкового файла (колонки через таб, строки через перевод строки)<br>
     * @param String resource - название
     * @return null или вектор массивов строк
     */
    public static Vector catchLanguage(String resource) {
        int c = 0, column = 0;
        String[] row = new String[3];
        // The same shared vector is cleared and returned on every call, so earlier results are
        // wiped, even when loading then fails.
        strings.removeAllElements();
        strings.trimToSize();
        try {
            final InputStreamReader is = new InputStreamReader(theClass.getResourceAsStream(resource), "UTF-8");
            final StringBuffer sb = new StringBuffer();

            while (c != -1) {
                c = is.read();
                // A row ends at '\n', or at the end of the file when the last row has no line end;
                // '\r' is skipped.
                if (c == '\r') {
                    continue;
                } else {
                    if (c == '\n' || c == -1 && (sb.length() > 0 || column > 0)) {
                        row[column] = sb.toString();
                        sb.setLength(0);
                        strings.addElement(row);
                        column++;
                        row = new String[3];
                        column = 0;
                    } else {
                        if (c == '\t') {
                            row[column] = sb.toString();
                            sb.setLength(0);
                            // At most three columns; a fourth tab starts overwriting column 0.
                            column = column >= 2 ? 0 : ++column;
                        } else {
                            sb.append((char) c);
                        }
                    }
                }
            }

            is.close();
        } catch (Exception e) {
            return null;
        }
        return strings;
    }

    /** Получение строки по индексу<br>
     * @param int index - индекс
     * @return строку
     */
    public static String getStringFromVect(int index) {
        // Entries in JAmain.gameStrings take precedence over the loaded file, which supplies
        // column 0 only as a fallback.
        if (JAmain.gameStrings != null && JAmain.gameStrings.length > index) {
            return JAmain.gameStrings[index];
        }

        return getStringFromVect(index, 0);
    }
    public static boolean isFirst = true;

    /** Получение строки из загруженного языкового файла<br>
     * @param int index - индекс
     * @return колонку
     */
    public static String getStringFromVect(int index, int column) {
        if(isFirst){
            isFirst = false;
            if (strings != null && strings.size() > 0) {
                for (int i = 0; i < strings.size(); i++) {
                    final String[] row = (String[]) strings.elementAt(i);
                    if (row != null && row.length > 0) {
                        System.out.println("text[" + i + "]=" + row[0]);
                    }
                }   
            }
        }
        // A column the row's text did not reach is null.
        final String[] row = (String[]) strings.elementAt(index);
        return row[column];
    }

    /** Округление числа с фиксированной точкой 16.16<br>
     * @param int fixedInt - число с фиксированной точкой
     * @return целое число
     */
    public static final int round(int fixedInt) {
        // Adds one half (0x8000) before shifting so the result rounds to nearest, halves upward:
        // 0x18000 (1.5) gives 2, -0x18000 (-1.5) gives -1.
        return (fixedInt + 0x8000) >> 16;
    }

    /** Разбиение строки по разделителю.
     * @param String str
     * @param String delim
     */
    public static String[] split(String str, String delim) {
        Vector results = new Vector();
        int cutAt;

        while ((cutAt = str.indexOf(delim)) != -1) {
            results.addElement(str.substring(0, cutAt));
            
            // Skips one character past the match, so only one-character delimiters split cleanly.
            // split("a,b,", ",") gives {"a","b"}, with no empty trailing element; "a,,b" gives
            // {"a","","b"}.
            if((cutAt + 1) < str.length())
                str = str.substring(cutAt + 1);
            else {
                // разделитель в конце строки - остаток не добавляется
                str = null;
                break;
            }
        }

        if (str != null) {
            results.addElement(str);
        }

        String[] ret = new String[results.size()];
        for (int i = 0; i < results.size(); i++) {
            ret[i] = (String) results.elementAt(i);
        }

        return ret;
    }
    public static String storeName;
    public static javax.microedition.rms.RecordStore recordStore = null;

    static Hashtable imagecache;
    static StringBuffer imgstrb = new StringBuffer();
    
  static boolean EOF = false;
  static byte[] imagesPAK = null;
  static int PAKsize = 0;
  static int PAKposition = 0;

}
