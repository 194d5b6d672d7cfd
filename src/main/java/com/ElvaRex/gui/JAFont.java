/*
 * Measures and draws text for three font sizes: index 0 big, 1 medium, 2 small. The constructor
 * loads the font's glyph sheet and lays the glyphs out row by row from their widths. It takes the
 * line height from the number of rows. It then sorts a copy of the character set, keeping each
 * character's first position, so getOffset can binary search a character to its glyph index.
 * FONT_WIDTHS, FONT_CHARSETS and the coordinate arrays are matched by position. The shown drawing
 * goes through the small monospace system font, and measuring goes through JAgamecanvas.font.
 */
package com.ElvaRex.gui;

import SoldaLin.JAgamecanvas;

import com.ElvaRex.tools.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JAFont
{
	/**
	 * Column positions within each FONT_DATA row, read by getBaselinePosition, getSpacing,
	 * getKerning and stringWidth.
	 */
	private static final short FONT_INDEX_BASELINE = 0;
	private static final short FONT_INDEX_SPACE_WIDTH = 1;
	private static final short FONT_INDEX_DEFAULT_CHAR = 2;
	private static final short FONT_INDEX_DEFAULT_KERNING = 3;
	private static final short FONT_INDEX_FONT_RESOURCE_SIZE = 4;
	private static final short FONT_INDEX_BORDER_RESOURCE_SIZE = 5;
	
	////////////////////////////////////////////////////////////////////////
	// GAME CONSTANTS:                                                  //
	//////////////////////////////////////////////////////////////////////
	  
	/** Multi-level kerning support (no tables defined) */
	private static final byte[][][] FONT_KERNINGS = new byte[3][][];

	/**
	 * One row per font index, giving each glyph's pixel width in the order the glyphs sit on the
	 * sheet. The constructor sums these widths to place each glyph.
	 */
	private static final byte[][] FONT_WIDTHS =
	{
		// [ 0] Big font:
		{
			8,8,8,8,8,6,9,8,5,5,9,5,12,9,8,8,8,8,8,6,8,9,13,8,9,9,10,9,9,10,8,8,10,9,4,8,11,9,13,10,10,9,12,10,10,10,10,10,16,10,10,11,8,8,8,5,8,8,9,7,9,9,10,9,9,9,9,9,4,4,4,4,4,8,7,12,9,9,6,6,9,4,10,9,8,11,6,6,15,6,6,10,10,10,10,10,8,8,8,9,8,8,8,8,6,6,10,10,10,10,8,8,8,10,10,8,8,8,8,8,6,6,6,6,10,10,8,10,9,13,14,13,12,10,9,10,8,10,8,12,4,8
		}
		// [ 1] Medium font:
	   ,{
			7,8,7,8,8,6,8,8,5,5,8,5,10,8,8,8,8,6,6,6,8,7,11,9,4,9,7,9,8,8,9,7,7,9,9,4,7,9,8,11,9,9,8,11,9,7,8,9,9,13,9,10,9,7,8,8,5,8,8,8,6,7,8,8,7,8,8,8,8,4,4,4,4,4,6,5,10,9,7,5,5,7,3,7,5,7,6,14,9,12,8,9,9,9,9,7,7,7,8,7,7,7,8,4,5,9,9,9,9,8,8,8,9,9,8,8,7,7,6,8,5,6,5,6,9,9,8,10,9,11,12,11,12,9,8,9,7,9,8,10
		}
		// [ 2] Small font:
	   ,{
			5,6,5,6,5,4,6,6,4,4,6,4,7,5,6,6,6,5,6,4,6,7,10,7,7,6,7,6,5,7,7,6,6,7,6,3,5,6,6,7,6,7,6,8,7,6,7,6,7,9,7,7,7,5,5,5,4,6,6,6,4,5,5,6,5,6,6,6,6,3,3,3,3,3,5,5,7,7,7,4,4,5,3,5,5,5,5,5,3,5,9,8,7,7,7,7,7,5,5,6,7,5,6,6,5,4,4,7,7,7,7,6,6,6,6,6,6,6,6,6,5,5,5,5,5,6,6,6,7,7,10,10,8,8,6,6,7,5,7,6,7
		}
	};

	/**
	 * The character at position i of each string is drawn by glyph i, so each string's order must
	 * follow the same font's FONT_WIDTHS row.
	 */
	private static final String[] FONT_CHARSETS =
	{
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ\u00e0\u00e8\u00e9\u00ec\u00f2\u00f90123456789.,:;!?\"%&/()='+-*\\<>@[]$\u00c0\u00c1\u00c2\u00c3\u00e1\u00e2\u00e3\u00c7\u00e7\u00c9\u00ca\u00ea\u00cd\u00ed\u00d2\u00d3\u00d4\u00d5\u00f3\u00f4\u00f5\u00da\u00dc\u00fa\u00fc\u00c8\u00cb\u00eb\u00ce\u00cf\u00ee\u00ef\u00db\u00d9\u00fb\u0178\u00ff\u00c6\u0152\u00e6\u0153\u00d1\u00f1\u00c4\u00e4\u00d6\u00f6\u00df\u00a1\u00bf",
			"abcdefghijklmnopqrstuvwx\u00a1yzABCDEFGHIJKLMNOPQRSTUVWXYZ\u00e0\u00e8\u00e9\u00ec\u00f2\u00f90123456789.,:;!?\"%&/()='+-*\\\u00a9@#$\u00c0\u00c1\u00c2\u00c3\u00e1\u00e2\u00e3\u00c7\u00e7\u00c9\u00ca\u00ea\u00cd\u00ed\u00d2\u00d3\u00d4\u00d5\u00f3\u00f4\u00f5\u00da\u00dc\u00fa\u00fc\u00c8\u00cb\u00bf\u00eb\u00ce\u00cf\u00ee\u00ef\u00db\u00d9\u00fb\u0178\u00ff\u00c6\u0152\u00e6\u0153\u00d1\u00f1\u00c4\u00e4\u00d6\u00f6\u00df",
			"abcdefghijklmnopqrstuvwxyzAB\u00bfCDEFGHIJKLMNOPQRSTUVWXYZ\u00e0\u00e8\u00e9\u00ec\u00f2\u00f90123456789.,:;!?\"%&/()='+-*\\<\u00a1>@#$\u00c0\u00c1\u00c2\u00c3\u00e1\u00e2\u00e3\u00c7\u00e7\u00c8\u00ca\u00ea\u00cd\u00ed\u00d2\u00d3\u00d4\u00d5\u00f3\u00f4\u00f5\u00da\u00dc\u00fa\u00fc\u00c9\u00cb\u00eb\u00ce\u00cf\u00ee\u00ef\u00db\u00d9\u00fb\u0178\u00ff\u00c6\u0152\u00e6\u0153\u00d1\u00f1\u00c4\u00e4\u00d6\u00f6\u00df"
	};
	
	//data: baseline, spaceWidth, defaultChar,defaultKerning,resourceSize,borederSize
	public static short[][] FONT_DATA =
	{
			{17,8,'I',0,-1,-1,1,1,1,1}, //big
			{14,6,'I',0,-1,-1,1,1,1,1}, //medium
			{8,3,'I',-1,-1,-1,1,1,1,1}//small
	};
	
	// core font image at even indices
	private static final String[] FONT_RESOURCES =
	{
			"fontBIG_border.png",
			null,
			"font_border.png",
			null,
			"fontsmall_border.png",
			null
	};

	/**
	 * Joined directly in front of the sheet's file name, so it must hold the folder before any
	 * JAFont is constructed.
	 */
	public static String FONT_PATH = null;
	
	//////////////////////////////////////////////////////////////////////

	private static int getResourceSize(String fileName)
  {
    int size = 0;
    // Counts the resource's bytes by reading them one at a time, giving -1 when the resource is
    // missing or a read fails.
    InputStream is = Thread.currentThread().getClass().getResourceAsStream(fileName);
    if(is == null)
    {
      return -1;
    }
    try
    {
      while(is.read() >= 0)
      {
        size++;
      }
      is.close();
    }
    catch(IOException e)
    {
      size = -1;
    }
    return size;
  }
	
	private char[] charset;             // character set
	private short[] offsets;            // position of character in the charset
	private short[][] coreFontOffsets;  // corefont character position
	private short[][] borderFontOffsets;// borderfont character position
	private Image coreFont = null;  // corefont image
	private long lastCoreColor;      // last corefont color
	private short fontIndex;         // font index
	private short fontHeight;        // font height

	
	// swaps two charset entries together with their offsets
	private void swap(int x, int y)
	{
		// Moves the offset together with its character, so each sorted character still points at
		// its glyph index.
		if (x == y) { return; }
		short otmp = offsets[x];
		char ctmp = charset[x];
		offsets[x] = offsets[y];
		charset[x] = charset[y];
		offsets[y] = otmp;
		charset[y] = ctmp;
	}

	// sorts the charset so getOffset can binary search it
	private void quickSort(int first, int last)
	{
		// Sorts charset in place between first and last inclusive, partitioning around the middle
		// element and then recursing on both sides.
		if (first >= last) { return; }
		int i = first;
		int j = last;
		char pivot = charset[(first + last) / 2];
		while (i <= j)
		{
			while (charset[i] < pivot) {i++;}
			while (charset[j] > pivot) {j--;}
			if (i>j) {break;}
			swap(i++, j--);
		}
		quickSort(first, j);
		quickSort(i, last);
	}

	private int getKerning(short first, short second)
	{
		// Starts from the font's default kerning, FONT_DATA column 3, which is returned unchanged
		// when the font has no kerning table.
		int defKerning = FONT_DATA[fontIndex][FONT_INDEX_DEFAULT_KERNING];
		byte[] kernings = null;
		byte[][] fontKernings = FONT_KERNINGS[fontIndex];
		int rowLength, col;
		int n = (fontKernings == null) ? 0 : fontKernings.length;
		int i;
		// Each group opens with a row whose element 0 is a level and whose other elements are
		// second-glyph indexes, followed by (default - level) rows. The step skips the whole group
		// when second is not listed.
		for (i = 0; i < n; i += (defKerning - kernings[0]) + 1)
		{
			rowLength = (kernings = fontKernings[i]).length;
			for (col = 1; (col < rowLength) && (kernings[col] != second); col++) {}
			if (col < rowLength) {break;}
		}
		if (i < n)
		{
			for (int k = kernings[0]; k < defKerning; k++)
			{
				kernings = fontKernings[++i];
				if (kernings != null)
				{
					rowLength = kernings.length;
					for (col = 0; col < rowLength; col++)
					{
						int rangeStart = kernings[col];
						int rangeEnd = rangeStart;
						// A negative entry -s-1 starts a range from s to the next entry. For
						// example, -4 followed by 9 covers first-glyph indexes 3 through 9.
						if (rangeStart < 0) {rangeStart = -rangeStart - 1; rangeEnd = kernings[++col];}
						// The first row level that contains first becomes the result. Raising
						// defKerning to k also stops the outer loop.
						if ((first >= rangeStart) && (first <= rangeEnd)) {defKerning = k; break;}
					}
				}
			}
			return defKerning;
		}
		else
		{
			return defKerning;
		}
	}

	private int getOffset(char c)
	{
		int low = 0;
		int high = charset.length;
		while (low < high)
		{
			// A lower-bound search over the sorted charset, giving the first position not below c,
			// or -1 when c is absent.
			int mid = (low + high) / 2;
			if (charset[mid] < c) {low = mid + 1;}
			else {high = mid;}
		}
		if (low >= charset.length || charset[low] != c) {low = -1;}
		return low;
	}
	//////////////////////////////////////////////////////////////////////
	// Public methods:                                                  //
	//////////////////////////////////////////////////////////////////////
	public JAFont(int indexp) throws IOException
	{
		fontIndex = (short)indexp;
		//get font informations
		byte[] widths = FONT_WIDTHS[indexp];
		//load font
			coreFont= Utils.createImage(FONT_PATH+FONT_RESOURCES[fontIndex*2]);
		//read positions
			int w = coreFont.getWidth();
			int h = coreFont.getHeight();
			coreFontOffsets = new short[2][];
			coreFontOffsets[0] = new short[widths.length];
			coreFontOffsets[1] = new short[widths.length];

			int i = 0;
			short x = 0;
			short row = 0;
			
			for (i = 0; i < widths.length; i++)
			{
				// Wraps to a new row when the next glyph would pass the sheet's right edge. For
				// example, with the big font on a 100-pixel-wide sheet, the first thirteen widths
				// sum to 99, so the fourteenth glyph (width 9) would reach 108 and starts row 1 at
				// x 0.
				if (x + widths[i] > w) {x = 0; row++;}
				coreFontOffsets[0][i] = x; coreFontOffsets[1][i] = row;
				x += widths[i];
			}
			// Turns the last row index into a row count, so the sheet height is split evenly. For
			// example, a sheet 90 pixels high with 5 rows gives a height of 18.
			row++;
			h = h / row;
			fontHeight = (short)h;
			for (i = 0; i < widths.length; i++)
			{
				// Converts each glyph's row number into its top y coordinate on the sheet.
				coreFontOffsets[1][i] *= h;
			}
			
		//make character set for fast access
			w = FONT_CHARSETS[indexp].length();
			charset = new char[w];
			offsets = new short[w];
			
			// Stores each character's original position before sorting, because that position is
			// its index into FONT_WIDTHS and coreFontOffsets.
			for (i = 0; i < w; i++) {charset[i] = FONT_CHARSETS[indexp].charAt(i); offsets[i] = (short)i;}
			quickSort(0, w - 1);
	}

	//////////////////////////////////////////////////////////////////////

	public int getBaselinePosition() {return FONT_DATA[fontIndex][FONT_INDEX_BASELINE];}

	/**
	 * The reported height is one pixel less than the system small font's height, not the
	 * glyph-sheet height.
	 */
	public int getHeight() {return smallfont.getHeight()-1;}
	public static Font smallfont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public int stringWidth(String s)
	{
		// The width comes from JAgamecanvas.font, which is set here to the small monospace system
		// font when it is still null.
		if (JAgamecanvas.font == null) JAgamecanvas.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL); //Class Font
		if (JAgamecanvas.font != null) return JAgamecanvas.font.stringWidth(s); //Class Font
		int length = s.length();
		short prev = -1;
    int w = 0;
		for (int j = 0; j < length; j++)
		{
						char c = s.charAt(j);
						// Spaces take FONT_DATA's space width and leave prev unchanged, so no
						// kerning is added across a space.
						if (c == ' ') {w += FONT_DATA[fontIndex][FONT_INDEX_SPACE_WIDTH];}
						else
						{
			        int t = getOffset(c);
			        short k;
														// Characters missing from the charset are measured
														// as FONT_DATA column 2's character value, used
														// directly as a glyph index.
														if (t < 0) {k = FONT_DATA[fontIndex][FONT_INDEX_DEFAULT_CHAR];}
								else {k = offsets[t];}
							if (prev >= 0) {w += getKerning(prev, k);}
							w += FONT_WIDTHS[fontIndex][k]; prev = k;
						}
		}
					return w;
	}

	public int getSpacing() {return FONT_DATA[fontIndex][FONT_INDEX_SPACE_WIDTH];}

	public void drawString(Graphics g, String str, int x, int y)
	{
	      // Text is always drawn in white with the small system font. It is moved down 2 pixels,
	      // and an anchor of 0 is treated by MIDP as top-left.
	      g.setFont(smallfont);
	      g.setColor(0x00FFFFFF);//RGBImage
		    g.drawString(str,x,y+2,0);
	}
	
}
