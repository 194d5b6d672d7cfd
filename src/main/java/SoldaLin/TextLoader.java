package SoldaLin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class TextLoader {
	/**
	 * Always returns len entries after the skipped first line. Entries after the end of the
	 * resource or a failure stay null. A missing resource makes readLine return "x" for every
	 * entry.
	 */
	public static String[] loadLines(MIDlet midlet,
			String resourcePath, int len) {
		// read the lines of the text resource
		String lines[] = new String[len];
		InputStream stream = null;
		try {
			stream = midlet.getClass().getResourceAsStream(resourcePath);
			// the first line is skipped
			readLine(stream);
			for (int i = 0; i < len; i++) {
				lines[i] = readLine(stream);
				System.out.println("Index[" + i + "]:" + lines[i]);

			}
		} catch (Exception e) {
			System.out.println("there is a error when loadtext:" + e.toString());
		}
		try {
			stream.close();
		} catch (Exception e) {
		}
		return lines;
	}

	/**
	 * Load a string from the stream up to the next line feed; carriage
	 * returns are dropped.
	 * 
	 * @param stream
	 *            The stream to read from
	 * 
	 * @return The string, "" for an empty line, null to indicate the end of
	 *         the stream, or "x" if reading failed.
	 */
	private static String readLine(InputStream stream) {
		try {
			ByteArrayOutputStream sDataOut = new ByteArrayOutputStream();
			int c;
			// get all bytes until the delimiter
			while (((c = stream.read()) != -1) && (c != '\n')) {
				if ( c != 0x0d )
				{
					sDataOut.write(c);
				}
			}
			sDataOut.close();
			// Get the resulting string
			byte dataBuffer[] = sDataOut.toByteArray();

			// A last line without a line feed is still returned; null comes only when the end is
			// reached with nothing read.
			if (dataBuffer.length > 0) {
				return decodeUtf(dataBuffer);
			} else if (c != -1) {
				return "";
			}
		} catch (Exception e) {
			return "x";
		}

		return null;
	}

	private static String decodeUtf(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			// Prepends the two-byte big-endian length that readUTF expects, so 5 bytes get 0x00
			// 0x05. Malformed input gives null.
			byte[] utf = new byte[bytes.length + 2];
			utf[0] = (byte) (bytes.length >>> 8);
			utf[1] = (byte) (bytes.length);
			System.arraycopy(bytes, 0, utf, 2, bytes.length);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(utf);
			DataInputStream dataIn = new DataInputStream(byteIn);
			return dataIn.readUTF();
		} catch (Exception e) {
		}
		return null;
	}
}
