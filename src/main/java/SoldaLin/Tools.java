/*
 * Loads text lines from a resource bundled with a MIDlet. loadText skips a header line, then fills
 * an array by calling readLine, which gathers one line's bytes and passes them to convertFromUTF8
 * for decoding.
 */
package SoldaLin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class Tools {

    /**
     * Always returns an array of count slots. If reading fails midway, the error is printed and
     * the unfilled slots stay null.
     */
    public static String[] loadText(MIDlet midlet, String file, int count) {
        String[] text = new String[count];
        InputStream is = null;
        try {
            is = midlet.getClass().getResourceAsStream(file);
            //ignore the first
            readLine(is);
            for (int i = 0; i < count; i++) {
                text[i] = readLine(is);
                System.out.println("Index[" + i + "]:" + text[i]);
            }
        } catch (Exception e) {
            System.out.println("there is a error when loadtext:" + e.toString());
        }

        return text;
    }

    /**
     * Dropping '\r' makes CRLF lines read the same as LF lines. Any exception while reading
     * returns "x".
     */
    public static String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream res = null;
        try {
            res = new ByteArrayOutputStream();
            int b = 0;
            while ((b = is.read()) != -1 && b != '\n') {
                if (b != '\r') {
                    res.write(b);
                }
            }
            res.close();
            byte[] bytes = res.toByteArray();
            if (bytes.length > 0) {
                return convertFromUTF8(bytes);
            } else if (b != -1) {
                return "";
            } else {
                return null;
            }
        } catch (Exception e) {
            return "x";
        } finally {
            res = null;
        }
    }

    public static String convertFromUTF8(byte[] utf8) {
        if (utf8 == null)
        {
            return null;
        }

        try {
            // prefix the bytes with their length so readUTF can decode them
            int len = utf8.length;
            byte[] b = new byte[len + 2];
            // The length is written big-endian, so 300 bytes give 0x01 then 0x2C.
            b[0] = (byte) (len >>> 8);
            b[1] = (byte) (len);
            System.arraycopy(utf8, 0, b, 2, len);
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bis);
            return dis.readUTF();
        } catch (Exception e) {
            return null;
        }
    }
}
