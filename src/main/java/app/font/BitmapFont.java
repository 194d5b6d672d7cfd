/*
 * Loads a glyph strip image for one of three font sizes, works out each glyph's x,y position in
 * the strip from a width table, and builds a sorted character table so a character maps back to
 * its glyph index by binary search. stringWidth can measure text from glyph widths, space widths
 * and kerning-derived letter spacing, but it first returns the width from the shared system font
 * held in FontCache. The static drawString and getFontHeight use a small monospace system font
 * instead of the bitmap. The static basePath must be set before any instance is built, because it
 * prefixes the image file name.
 */
package app.font;

import SoldaLin.FontCache;
import app.storage.StorageUtil;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

  /**
   * Image names come in pairs per font index; the constructor reads only the even slot, 2 *
   * fontIndex.
   */
  private static final String images[] = {"fontBIG_border.png", null,
                                          "font_border.png", null,
                                          "fontsmall_border.png", null};

  /**
   * One string per font index; a character's position in its string is its glyph index into
   * glyphWidths and positions.
   */
  private static final String charSets[] = {
    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ\u813f\u732b\u8305\u77db\u8c8c\u97090123456789.,:;!?\"%&/()='+-*\\<>@[]$\u810c\u8115\u8117\u8119\u8c29\u8292\u832b\u811f\u83bd\u8121\u8122\u951a\u8125\u94c6\u812a\u812b\u812d\u812e\u8d38\u4e48\u73ab\u8137\u813a\u7164\u7709\u8120\u8123\u6bdb\u8126\u8127\u536f\u8302\u8139\u8135\u6ca1\u9e25\u6bcf\u811d\u8257\u5fd9\u8259\u8129\u5e3d\u811b\u76f2\u8130\u679a\u813d\u9686\u9a74",
    "abcdefghijklmnopqrstuvwx\u9686yzABCDEFGHIJKLMNOPQRSTUVWXYZ\u813f\u732b\u8305\u77db\u8c8c\u97090123456789.,:;!?\"%&/()='+-*\\\u6f0f@#$\u810c\u8115\u8117\u8119\u8c29\u8292\u832b\u811f\u83bd\u8121\u8122\u951a\u8125\u94c6\u812a\u812b\u812d\u812e\u8d38\u4e48\u73ab\u8137\u813a\u7164\u7709\u8120\u8123\u9a74\u6bdb\u8126\u8127\u536f\u8302\u8139\u8135\u6ca1\u9e25\u6bcf\u811d\u8257\u5fd9\u8259\u8129\u5e3d\u811b\u76f2\u8130\u679a\u813d",
    "abcdefghijklmnopqrstuvwxyzAB\u9a74CDEFGHIJKLMNOPQRSTUVWXYZ\u813f\u732b\u8305\u77db\u8c8c\u97090123456789.,:;!?\"%&/()='+-*\\<\u9686>@#$\u810c\u8115\u8117\u8119\u8c29\u8292\u832b\u811f\u83bd\u8120\u8122\u951a\u8125\u94c6\u812a\u812b\u812d\u812e\u8d38\u4e48\u73ab\u8137\u813a\u7164\u7709\u8121\u8123\u6bdb\u8126\u8127\u536f\u8302\u8139\u8135\u6ca1\u9e25\u6bcf\u811d\u8257\u5fd9\u8259\u8129\u5e3d\u811b\u76f2\u8130\u679a\u813d"
  };

  /**
   * Pixel width of each glyph per font index, in glyph-index order; the constructor also uses
   * these widths to lay the glyphs out across the image.
   */
  private static final byte glyphWidths[][] = {
    {8,8,8,8,8,6,9,8,5,5,9,5,12,9,8,8,8,8,8,6,8,9,13,8,9,9,10,9,9,10,8,8,10,9,4,8,11,9,13,10,10,9,12,10,10,10,10,10,16,10,10,11,8,8,8,5,8,8,9,7,9,9,10,9,9,9,9,9,4,4,4,4,4,8,7,12,9,9,6,6,9,4,10,9,8,11,6,6,15,6,6,10,10,10,10,10,8,8,8,9,8,8,8,8,6,6,10,10,10,10,8,8,8,10,10,8,8,8,8,8,6,6,6,6,10,10,8,10,9,13,14,13,12,10,9,10,8,10,8,12,4,8},
    {7,8,7,8,8,6,8,8,5,5,8,5,10,8,8,8,8,6,6,6,8,7,11,9,4,9,7,9,8,8,9,7,7,9,9,4,7,9,8,11,9,9,8,11,9,7,8,9,9,13,9,10,9,7,8,8,5,8,8,8,6,7,8,8,7,8,8,8,8,4,4,4,4,4,6,5,10,9,7,5,5,7,3,7,5,7,6,14,9,12,8,9,9,9,9,7,7,7,8,7,7,7,8,4,5,9,9,9,9,8,8,8,9,9,8,8,7,7,6,8,5,6,5,6,9,9,8,10,9,11,12,11,12,9,8,9,7,9,8,10},
    {5,6,5,6,5,4,6,6,4,4,6,4,7,5,6,6,6,5,6,4,6,7,10,7,7,6,7,6,5,7,7,6,6,7,6,3,5,6,6,7,6,7,6,8,7,6,7,6,7,9,7,7,7,5,5,5,4,6,6,6,4,5,5,6,5,6,6,6,6,3,3,3,3,3,5,5,7,7,7,4,4,5,3,5,5,5,5,5,3,5,9,8,7,7,7,7,7,5,5,6,7,5,6,6,5,4,4,7,7,7,7,6,6,6,6,6,6,6,6,6,5,5,5,5,5,6,6,6,7,7,10,10,8,8,6,6,7,5,7,6,7}
  };
  /**
   * Per-font kerning groups read by getLetterSpace; a null entry means no groups, so the default
   * letter spacing from metrics applies.
   */
  private static final byte[][][] kerning = {null,null,null};

  /**
   * Columns read here: index 1 is the width added for a space, index 2 the glyph index used for
   * characters outside the set, index 3 the default letter spacing.
   */
  public static short[][] metrics = {
    {17,8,73,0,-1,-1,1,1,1,1},
    {14,6,73,0,-1,-1,1,1,1,1},
    {8,3,73,-1,-1,-1,1,1,1,1}
  };

  private static Font font = Font.getFont(Font.FACE_MONOSPACE,
                                                            Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * After construction chars is sorted ascending and charOrder[k] holds the original glyph index
   * of chars[k], so the two arrays must always be permuted together.
   */
  private char[] chars;
  private short[] charOrder;
  private short[][] positions; // x,y
  private Image image = null;
  public static String basePath = null;
  private short fontIndex;

  /**
   * Quicksort of chars[left..right] that swaps charOrder in step, keeping each character tied to
   * its glyph index; equal characters may be swapped among themselves.
   */
  private void sort(int left, int right) {
    if (left >= right) return;
    int i = left;
    int j = right;
    char pivot = chars[(i+j)/2];

    while (i <= j) {
      while (chars[i] < pivot) {
        i++;
      }
      while (chars[j] > pivot) {
        j--;
      }
      // Once the scans cross, the range splits into left..j and i..right.
      if (i > j) break;

      if (i != j) {
        short tempOrder = charOrder[i];
        char tempChar = chars[i];
        charOrder[i] = charOrder[j];
        chars[i] = chars[j];
        charOrder[j] = tempOrder;
        chars[j] = tempChar;

      }
      i++;
      j--;
    }
    sort(left, j);
    sort(i, right);
  }

  public BitmapFont(int fontIndex) {
    this.fontIndex = (short) fontIndex;
    byte[] widths = glyphWidths[fontIndex];
    image = StorageUtil.loadImage(basePath + images[2 * this.fontIndex]);
    int w = image.getWidth();
    int h = image.getHeight();

    positions = new short[2][];
    positions[0] = new short[widths.length];
    positions[1] = new short[widths.length];
    short cx = 0;
    short cy = 0;
    // Glyphs are packed left to right and wrap to a new row when the next width would pass the
    // image width; with a 100 pixel image and 8 pixel glyphs, twelve fit (96 pixels) and the
    // thirteenth starts row 1 at x 0.
    for (int i = 0; i < widths.length; i++) {
      if (cx + widths[i] > w)  {
        cx = 0;
        cy++;
      }
      positions[0][i] = cx;
      positions[1][i] = cy;
      cx += widths[i];
    }
    // Rows are taken as equal height, so image height is divided by the row count and row numbers
    // become pixel offsets.
    int rowHeight = h / (cy + 1);
    for (int i = 0; i < widths.length; i++) {
      positions[1][i] *= rowHeight;
    }

    int l = charSets[fontIndex].length();
    chars = new char[l];
    charOrder = new short[l];
    for (int i = 0; i < l; i++) {
      chars[i] = charSets[fontIndex].charAt(i);
      charOrder[i] = (short) i;
    }

    // findIndex does a binary search on chars, so sorting must come first.
    sort(0, l-1);

  }

  public static int getFontHeight() {
    return font.getHeight() - 1;
  }

  public final int stringWidth(String str) {
    if (FontCache.systemFont == null) {
      FontCache.systemFont = Font.getFont(Font.FACE_MONOSPACE,
                                    Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    // The glyph-width loop below runs only if FontCache.systemFont is still null here.
    if (FontCache.systemFont != null) {
      return FontCache.systemFont.stringWidth(str);
    }
    int l = str.length();
    short lastIndex = -1;
    int w = 0;
    // A space adds the space width but keeps lastIndex, so letter spacing still applies between
    // the glyphs on either side of it.
    for (int i = 0; i < l; i++) {
      char c = str.charAt(i);
      if (c == ' ') {
        w += metrics[fontIndex][1];
      } else {
        int j = findIndex(c);
        if (j < 0) {
          j = metrics[fontIndex][2];
        } else {
          // findIndex returns a sorted position, which charOrder turns into a glyph index.
          j = charOrder[j];
        }
        if (lastIndex >= 0) {
          w += getLetterSpace(lastIndex, (short) j);
        }
        w += glyphWidths[fontIndex][j];
        lastIndex = (short) j;
      }
    }
    return w;
  }

  /**
   * Lower-bound search: l ends at the first sorted position whose character is not less than c,
   * returned only if it equals c.
   */
  private int findIndex(char c) {
    int l = 0;
    int h = chars.length;
    while (l < h) {
      int m = (l + h) / 2;
      if (chars[m] < c) {
        l = m + 1;
      } else {
        h = m;
      }
    }
    if (chars[l] == c) return l;
    return -1;
  }


  // Each kerning group starts with a row whose first byte is the group's base spacing,
  // followed by one row of left-glyph ranges per spacing value up to the default.
  private int getLetterSpace(short index1, short index2) {
    int space = BitmapFont.metrics[fontIndex][3];
    byte[][] kernings = kerning[fontIndex];
    byte[] kerning = null;
    int l = (kernings == null)? 0 : kernings.length;
    int i = 0;
    // Each step skips a group's header row plus one row per spacing value from the header's base
    // up to below the default; base 2 with default 4 gives a group of three rows.
    for ( ; i < l; i += space - kerning[0] + 1) {
      kerning = kernings[i];
      int j = 1;
      int kl = kerning.length;
      while (j < kl && kerning[j] != index2) j++;
      if (j < kl) break;
    }
    if (i < l) {
      /* found the group holding the second glyph */
      for (int j = kerning[0]; j < space; j++) {
        if ((kerning = kernings[++i]) != null) {
          int kl = kerning.length;
          int k = 0;
          while (k < kl) {
            int left = kerning[k++];
            int right = left;
            // A negative entry opens a range: -left-1 is its first glyph and the next byte its
            // last, so -3 then 7 covers glyphs 2 to 7; a non-negative entry is one glyph.
            if (left < 0) {
              left = -left - 1;
              right = kerning[k++];
            }
            if (index1 >= left && index1 <= right) {
              space = j;
              // break leaves only the range scan, so a later row that also matches the left glyph
              // overrides this spacing.
              break;
            }
          }
        }
      }
    }
    return space;
  }

  /**
   * Draws in white with the system font and anchor 0, not with the bitmap glyphs.
   */
  public static void drawString(Graphics g, String str, int x, int y) {
    g.setFont(font);
    g.setColor(0xffffff);
    g.drawString(str, x, y, 0);
  }
}
