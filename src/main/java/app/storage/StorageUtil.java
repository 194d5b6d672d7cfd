/*
 * Static helpers shared across the game: a single record store handle, loading images and
 * tab-separated text tables from resources, text lookup, and small integer math. openStore must
 * come before reads and writes, and setResourceClass must come before loadTable. A failed open or
 * close sets a flag that turns every later read and write into a no-op.
 */
package app.storage;

import SoldaLin.JAmain;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class StorageUtil
{
    private static RecordStore rs;
    /**
     * Nothing here clears it once it is set.
     */
    private static boolean error = false;

    private static Class resourceClass = null;

    public static void setResourceClass(
        Class type)
    {
        resourceClass = type;
    }

    public static void deleteStore(
        String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception e)
        {
        }
    }

    public static void openStore(
        String name)
    {
        try
        {
            rs = RecordStore.openRecordStore(name, true);
        }
        catch(Throwable t)
        {
            error = true;
        }
    }

    public static void closeStore()
    {
        try
        {
            rs.closeRecordStore();
            rs = null;
        }
        catch(Throwable t)
        {
            error = true;
        }
    }

    public static void writeRecord(
        byte[] data)
    {
        if(error)
        {
            return;
        }
        try
        {
            // Overwrites the newest record. In an empty store the next ID is 1, so id is 0 and the
            // data is added as record 1. After that the next ID is 2, id is 1, and record 1 is
            // overwritten. Failures are swallowed.
            int id = rs.getNextRecordID() - 1;
            if(id > 0)
            {
                rs.setRecord(id, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
        }
        catch(Throwable t)
        {
        }
    }

    public static void writeString(
        String str)
    {
        if(error)
        {
            return;
        }
        // Uses the platform default encoding, as readString does.
        writeRecord(str.getBytes());
    }

    public static byte[] readRecord()
    {
        if(error)
        {
            return null;
        }
        byte[] record = null;
        try
        {
            int id = rs.getNextRecordID();
            // Returns null when the store has no records.
            if((id - 1) > 0)
            {
                record = rs.getRecord(id - 1);
            }
        }
        catch(Throwable t)
        {
        }
        return record;
    }

    public static String readString()
    {
        if(error)
        {
            return null;
        }
        byte[] record = readRecord();
        if(record != null)
        {
            return new String(record);
        }
        return null;
    }

    /**
     * Floor square root found bit by bit: each bit from 0x8000 down is kept when the remainder
     * allows, so results fit in 0..0xFFFF. Example for 10: bit 2 subtracts 4 leaving 6, bit 1
     * subtracts 5 leaving 1, result 3. Zero or negative input returns 0.
     */
    public static int isqrt(
        int n)
    {
        int result = 0;
        int test = 0x8000;

        while (test > 0 && n > 0)
        {
            int t = ((result << 1) + test) * test;
            if (t <= n)
            {
                n -= t;
                result |= test;
            }
            test >>= 1;
        }

        return result;
    }

    public static final Image loadImage(
        String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch(IOException e)
        {
            // A missing or unreadable image yields null rather than an exception.
            return null;
        }
    }

    /**
     * Reused by every loadTable call and read by getText. Each load empties it, so a Vector
     * returned earlier changes as well.
     */
    private static final Vector table = new Vector();

    // Reads rows of up to three tab-separated columns; a carriage return ends a row.
    public static Vector loadTable(
        String name)
    {
        int c = 0;
        int currentcolumn = 0;
        String[] data = new String[3];
        table.removeAllElements();
        table.trimToSize();
        try
        {
            InputStream in = resourceClass.getResourceAsStream(name);
            StringBuffer cell = new StringBuffer();
            while(c != -1)
            {
                c = in.read();
                // Only a carriage return ends a row, so a final line without a trailing \r is not
                // added; line feeds are dropped.
                if(c == '\n')
                {
                    continue;
                }
                else if(c == '\r')
                {
                    data[currentcolumn] = cell.toString();
                    cell.setLength(0);
                    table.addElement(data);
                    data = new String[3];
                    currentcolumn = 0;
                }
                else if(c == '\t')
                {
                    data[currentcolumn] = cell.toString();
                    cell.setLength(0);
                    // A tab after the third column wraps to column 0, and later cells overwrite
                    // it. Example: "a\tb\r\n" gives the row {"a", "b", null}.
                    currentcolumn = (currentcolumn >= 2) ? 0 : (currentcolumn + 1);
                }
                else
                {
                    cell.append((char) c);
                }
            }
            in.close();
            in = null;
        }
        catch(Exception e)
        {
            // Any read failure returns null and leaves the table emptied.
            return null;
        }
        return table;
    }

    private static boolean firstFallback = true;
    
    public static String getText(
        int i)
    {
    	// Loaded texts take priority when they cover index i; otherwise the first column of table
    	// row i is used.
    	if(JAmain.texts != null && JAmain.texts.length > i)
    		return JAmain.texts[i];
    	
        // The first fallback prints every row's first column, once.
        if(firstFallback)
        {
        	firstFallback = false;
        	if(table != null && table.size() > 0)
	        	for(int index = 0; index < table.size(); index++)
	        	{
	        		String[] row = (String[]) table.elementAt(index);
	        		if(row != null && row.length > 0)
	        			System.out.println("text[" + index  + "]=" + row[0]);
	        		
	        	}
        }
        
        return ((String[]) table.elementAt(i))[0];
    }

    /**
     * Rounds a 16.16 fixed-point value to the nearest integer, with halves going upward: 0x18000
     * (1.5) gives 2, and -0x18000 gives -1.
     */
    public static final int roundFixed(
        int a)
    {
        return ((a + 0x8000) >> 16);
    }
    
    /**
     * Splits on every occurrence of delimiter: "a,,b" gives {"a", "", "b"}. A trailing delimiter
     * adds no empty piece, so "a," gives {"a"}, and "" gives {""}.
     */
    public static String[] splitString(String s, String delimiter) {
        Vector results = new Vector();
        int pos = s.indexOf(delimiter);
        while (pos != -1) {
            String item = s.substring(0, pos);
            results.addElement(item);
            if (pos + delimiter.length() < s.length()) {
                s = s.substring(pos + delimiter.length());
            } else { 
                s = null;
                break;
            }
        pos = s.indexOf(delimiter);
        }
        if (s != null) {
            results.addElement(s);
        }
        String[] parts = new String[results.size()];
        for (int i = 0; i < results.size(); i++) {
            parts[i] = (String) results.elementAt(i);
        }
        return parts;
    }
}
