/*
 * Lays out a string as wrapped lines and draws them as a scrollable text box on a Graphics, using
 * the given BitmapFont or, when it is null, the small monospace system font. The constructor reads
 * the style flags and then calls layoutText once. After that the caller calls draw every frame and
 * passes key bits to handleAction, which moves scrollIndex within the scrollRange worked out by
 * the latest draw. Closing starts through requestClose or a confirm key on the last page, and draw
 * returns true once the closing sequence has finished. release frees the line storage.
 */
package app.font;

import SoldaLin.FontCache;
import SoldaLin.JAmain;
import app.storage.StorageUtil;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    private int paddingLeft;
    private int paddingBottom;
    public int paddingTop;
    /**
     * Height and width of the paging arrows; arrowHeight also sets how much room the framed panel
     * leaves for arrows when it is full.
     */
    private int arrowHeight;
    private int arrowWidth;
    /**
     * Width of the scroll bar and size of its end boxes; it plus 2 px is also taken off the wrap
     * width of panels with neither border nor paging.
     */
    private int scrollBarWidth;
    /**
     * Target height for the expanding animation; the scroll thumb is drawn only while height
     * equals this value.
     */
    private int fullHeight;
    /**
     * Resting top edge, used to keep the box centred vertically while its height changes.
     */
    private int baseY;
    private int width;
    /**
     * Resting left edge that the opening slide stops at.
     */
    private int baseX;
    private boolean hasBorder;
    private boolean animated;
    private boolean pagingMode;
    private boolean expanding;
    private boolean centered;
    /**
     * Recomputed on every draw from the current height.
     */
    private int visibleLines;
    /**
     * Number of distinct scroll positions; it is 1 until the first draw and never drops below 1
     * after it.
     */
    private int scrollRange;
    /**
     * Index in lines of the first line shown; handleAction keeps it in 0..scrollRange-1.
     */
    private int scrollIndex;
    private boolean finished;
    /**
     * Time of the last blink toggle, as read from FontCache.getTime.
     */
    private long blinkTime;
    public boolean closing;
    private boolean blinkOn;
    /**
     * Current height; it changes during the expanding animation and is replaced by the fitted
     * height when the animated flag is set.
     */
    public int height;
    /**
     * Current top-left drawing position, moved by the expanding animation.
     */
    public int originY;
    public int originX;
    public int lineCount;
    /**
     * Wrapped output lines; words is a scratch list that is emptied once layout ends.
     */
    private Vector lines;
    private Vector words;
    private static int backgroundColor;
    private BitmapFont textMeasurer;
    private Font font;

    public TextPanel(
            String text,
            int x,
            int y,
            int width,
            int height,
            int padLeft,
            int padTop,
            int padBottom,
            int flags,
            BitmapFont textMeasurer) {
        scrollBarWidth = 6;
        arrowWidth = 10;
        arrowHeight = 5;
        scrollIndex = 0;
        scrollRange = 1;
        lines = new Vector(1, 1);
        words = new Vector();
        blinkOn = true;
        closing = false;
        this.textMeasurer = null;
        this.textMeasurer = textMeasurer;
        font = Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL);
        expanding = false;
        pagingMode = false;
        hasBorder = false;
        // Each style bit is tested on its own, so any mix of flags can be set.
        if ((flags & 0x100) > 0) {
            hasBorder = true;
        }
        if ((flags & 0x80) > 0) {
            centered = true;
        }
        if ((flags & 0x200) > 0) {
            pagingMode = true;
        }
        if ((flags & 0x800) > 0) {
            expanding = true;
        }
        if ((flags & 0x400) > 0) {
            animated = true;
        }
        if (expanding) {
            // starts off-screen with zero height and grows into place while drawn
            originY = (height - y) / 2 + y;
            baseY = y;
            this.width = width;
            // draw first slides originX from -width toward baseX and only then grows height toward
            // fullHeight.
            originX = -this.width;
            baseX = x;
            this.height = 0;
            fullHeight = height;
        } else {
            originY = y;
            baseY = y;
            this.width = width;
            originX = x;
            baseX = x;
            this.height = height;
            fullHeight = height;
        }
        // A fixed 3 px is added to each padding; paddingTop is public, so callers see the padded
        // value.
        paddingLeft = padLeft + 3;
        paddingTop = padTop + 3;
        paddingBottom = padBottom + 3;
        scrollIndex = 0;
        // layoutText reads width, paddingLeft, hasBorder and pagingMode, so it has to run after
        // they are set.
        layoutText(text);
        finished = false;
    }

    /**
     * Removes every '|' and '[' so break markers are never drawn or measured, e.g. "end|" becomes
     * "end".
     */
    private static String stripMarkers(String str) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != '|' && str.charAt(i) != '[') {
                buffer.append(str.charAt(i));
            }
        }
        return buffer.toString();
    }

    /**
     * Frees both vectors and sets them to null; draw reads lines, so call this only when the panel
     * will not be drawn again.
     */
    public final void release() {
        if (lines != null) {
            lines.removeAllElements();
            lines.trimToSize();
            lines = null;
        }
        if (words != null) {
            words.removeAllElements();
            words.trimToSize();
            words = null;
        }
        JAmain.collectGarbage();
    }

    // Splits the text into words and wraps them into lines; '|' and '[' force a line break.
    private void layoutText(String input) {
        // Both lists are reset, so layout does not depend on earlier contents.
        lines.removeAllElements();
        lines.setSize(0);
        words.removeAllElements();
        words.setSize(0);
        int pos = 0;
        // Each word keeps its trailing space, e.g. "ab cd" gives "ab " and then "cd"; the last
        // word has no space, and pos == -1 ends the loop.
        for (int idx = 0; pos != -1; ) {
            String word;
            if ((pos = input.indexOf(" ", idx)) != -1) {
                word = input.substring(idx, pos + 1);
            } else {
                word = input.substring(idx);
            }
            int sub = 0;
            // Splits a word at markers, and each piece keeps its marker as its last char so the
            // wrap pass can see it, e.g. "Hi|there " gives "Hi|" and "there ".
            for (int subStart = 0; sub != -1; ) {
                if ((sub = word.indexOf("|", subStart)) != -1) {
                    String segment = word.substring(subStart, sub + 1);
                    // A piece wider than the panel is cut into chunks: a chunk grows one char at a
                    // time until it measures more than width - 25, and the char that crossed stays
                    // in that chunk; the rest becomes the last chunk. Nothing is cut without a
                    // measurer.
                    if (textMeasurer != null && textMeasurer.stringWidth(segment) > width) {
                        int segLen = segment.length();
                        int prev = 0;
                        for (int k = 1; k <= segLen; k++) {
                            if (textMeasurer.stringWidth(segment.substring(prev, k))
                                    > width - 25) {
                                words.addElement(segment.substring(prev, k));
                                prev = k;
                            } else if (k == segLen) {
                                words.addElement(segment.substring(prev));
                            }
                        }
                    } else {
                        words.addElement(segment);
                    }
                } else if ((sub = word.indexOf("[", subStart)) != -1) {
                    words.addElement(word.substring(subStart, sub + 1));
                } else {
                    // When a marker ends the word, the tail is an empty string and is still added
                    // as a word.
                    String tail = word.substring(subStart);
                    if (textMeasurer != null && textMeasurer.stringWidth(tail) > width) {
                        int tailLen = tail.length();
                        int prev = 0;
                        for (int k = 1; k <= tailLen; k++) {
                            if (textMeasurer.stringWidth(tail.substring(prev, k))
                                    > width - 25) {
                                words.addElement(tail.substring(prev, k));
                                prev = k;
                            } else if (k == tailLen) {
                                words.addElement(tail.substring(prev));
                            }
                        }
                    } else {
                        words.addElement(tail);
                    }
                }
                // After the tail branch sub is -1, which ends the loop.
                subStart = sub + 1;
            }
            idx = pos + 1;
        }
        words.size();
        StringBuffer lineBuilder = new StringBuffer();
        // Wrap limit: e.g. width 120 with padLeft 0 gives paddingLeft 3 and a limit of 117 - 8 =
        // 109; since paddingLeft is added again in the test below, a line breaks once line plus
        // word widths reach 106.
        int flushWidth = width - paddingLeft;
        if (!hasBorder && !pagingMode && !hasBorder) {
            flushWidth = flushWidth - (scrollBarWidth + 2);
        }
        for (int i = 0; i < words.size(); i++) {
            String original = (String) words.elementAt(i);
            String stripped = stripMarkers(original);
            // The buffered line is flushed before a word that would reach the limit, so the word
            // starts the next line; if the buffer is empty, an empty line is flushed. With no
            // measurer, lines break only at markers.
            if (textMeasurer != null
                    && textMeasurer.stringWidth(lineBuilder.toString())
                            + textMeasurer.stringWidth(stripped)
                            + paddingLeft
                    >= flushWidth) {
                lines.addElement(lineBuilder.toString());
                lineBuilder.setLength(0);
            }
            lineBuilder.append(stripped);
            // A word holding a marker ends its line after it is appended.
            if (original.indexOf("|", 0) != -1 || original.indexOf("[") != -1) {
                lines.addElement(lineBuilder.toString());
                lineBuilder.setLength(0);
            }
        }
        // Stores the last, unfinished line.
        if (lineBuilder.length() > 0) {
            lines.addElement(lineBuilder.toString());
            lineBuilder.setLength(0);
        }
        lineCount = lines.size();
        words.removeAllElements();
        words.trimToSize();
    }

    public final boolean draw(Graphics g) {
        // Returns true only on calls after the one that set finished; the frame that finishes
        // still returns false.
        if (finished) {
            return true;
        }
        if (textMeasurer != null) {
            // Whole lines that fit between the paddings, e.g. height 60, paddings 3 and 3, 12 px
            // font gives 54 / 12 = 4.
            visibleLines = (height - (paddingTop + paddingBottom)) / BitmapFont.getFontHeight();
        } else {
            visibleLines = (height - (paddingTop + paddingBottom)) / font.getHeight();
        }
        // A non-expanding panel shows at least one line; an expanding panel at height 0 gets 0 and
        // draws no text.
        if (!expanding && visibleLines == 0) {
            visibleLines = visibleLines + 1;
        }
        // Centred panels show every line at once and never scroll.
        if (centered) {
            visibleLines = lineCount;
        }
        scrollRange = lineCount + 1 - visibleLines;
        if (scrollRange <= 0 || centered) {
            scrollRange = 1;
        }
        int drawLines = lineCount;
        if (drawLines > visibleLines) {
            drawLines = visibleLines;
        }
        int panelWidth = width;
        int panelHeight = height;
        int mainColor = 12276992;
        int shadowColor = 5579264;
        int outlineColor = 14858388;
        int accentColor = 16742144;
        // Fits the panel to its text when there are fewer lines than room, e.g. 2 lines at 12 px
        // with paddings 3 and 3 gives 30.
        if (textMeasurer != null && drawLines < visibleLines) {
            panelHeight = drawLines * BitmapFont.getFontHeight() + paddingBottom + paddingTop;
        } else if (textMeasurer == null && drawLines < visibleLines) {
            panelHeight = drawLines * font.getHeight() + paddingBottom + paddingTop;
        }
        // The fitted height replaces height for good, so later draws compute visibleLines from it.
        if (animated) {
            height = panelHeight;
        }
        if (expanding) {
            g.setColor(backgroundColor);
            g.fillRect(originX, originY, width, height);
        } else if (!expanding && !hasBorder && !animated) {
            if (textMeasurer != null) {
                panelHeight += BitmapFont.getFontHeight();
            } else {
                panelHeight += font.getHeight();
            }
            if (drawLines >= visibleLines) {
                panelHeight += 2 * arrowHeight + 6;
            }
            g.setColor(11292160);
            g.fillRoundRect(originX + panelWidth - 6, originY - 3, 9, 6, 4, 4);
            g.setColor(shadowColor);
            g.fillRoundRect(originX - 3, originY, panelWidth + 6, panelHeight + 3, 4, 4);
            g.drawLine(originX + panelWidth - 1, originY, originX + panelWidth + 2, originY);
            g.setColor(outlineColor);
            g.fillRoundRect(originX - 3, originY - 3, panelWidth + 3, panelHeight + 3, 4, 4);
            g.drawLine(originX + panelWidth - 1, originY - 3, originX + panelWidth - 1, originY - 1);
            g.setColor(accentColor);
            g.fillRect(originX - 3, originY, 2, panelHeight);
            g.setColor(mainColor);
            g.fillRoundRect(originX, originY, panelWidth, panelHeight, 2, 2);
        }
        // blink: off for 500 ms, on for 1000 ms
        long now = FontCache.getTime();
        if (!blinkOn && now - blinkTime >= 500L) {
            blinkOn = true;
            blinkTime = now;
        } else if (blinkOn && now - blinkTime >= 1000L) {
            blinkOn = false;
            blinkTime = now;
        }
        int lineH;
        if (textMeasurer != null) {
            lineH = BitmapFont.getFontHeight();
        } else {
            lineH = font.getHeight();
        }
        // Lines start at scrollIndex, and the loop also stops at the end of lines.
        int lineStart = scrollIndex;
        int totalLines = lines.size();
        int drawY = originY + paddingTop;
        // A full paging panel leaves room above the text for the up arrow.
        if (pagingMode && drawLines >= visibleLines) {
            drawY += 3 + arrowHeight;
        }
        String line = null;
        for (int i = 0; i < drawLines && lineStart + i < totalLines; i++) {
            line = (String) lines.elementAt(lineStart + i);
            // Lines with either of these prefixes are always drawn left-aligned through
            // BitmapFont's static drawString, even when the panel uses the system font.
            if (line.startsWith("www") || line.startsWith("Mobilesu")) {
                BitmapFont.drawString(
                        g, line, originX + paddingLeft, drawY + lineH * i);
                continue;
            }
            if (textMeasurer != null) {
                if (centered) {
                    BitmapFont.drawString(
                            g,
                            line,
                            originX + (width - textMeasurer.stringWidth(line)) / 2,
                            drawY + lineH * i);
                } else {
                    BitmapFont.drawString(
                            g, line, originX + paddingLeft, drawY + lineH * i);
                }
            } else {
                // The system font path draws white text with underscores shown as spaces; centred
                // lines start at (width - lineWidth) / 2.
                g.setFont(font);
                g.setColor(-1);
                String displayLine = line.replace('_', ' ');
                if (centered) {
                    g.drawString(
                            displayLine,
                            originX + (width - font.stringWidth(displayLine)) / 2,
                            drawY + lineH * i,
                            0);
                } else {
                    g.drawString(displayLine, originX + paddingLeft, drawY + lineH * i, 0);
                }
            }
        }
        // The scroll bar is drawn only when there is something to scroll and the panel is not in
        // paging mode.
        if (scrollRange > 1 && !pagingMode) {
            int barX = originX + width - scrollBarWidth - 2;
            int barY = originY + paddingTop + scrollBarWidth;
            int barH = height - paddingTop - paddingBottom - (scrollBarWidth << 1);
            g.setColor(0);
            g.drawRect(barX, barY, scrollBarWidth, barH);
            g.setColor(153);
            g.fillRect(barX + 1, barY + 1, scrollBarWidth, barH);
            // The thumb and end arrows are skipped while an expanding panel is below full height.
            if (height == fullHeight) {
                // thumb size in 22.10 fixed point
                int thumbSize = (((barH - 2) << 10) / scrollRange);
                g.setColor(6645093);
                g.drawRect(
                        barX + 1,
                        barY + ((scrollIndex * thumbSize) >> 10) + 1,
                        scrollBarWidth - 1,
                        (thumbSize >> 10) + 1);
                g.setColor(16777215);
                g.fillRect(
                        barX + 1,
                        barY + ((scrollIndex * thumbSize) >> 10) + 1,
                        scrollBarWidth - 1,
                        (thumbSize >> 10) + 1);
                // Boxes just below and above the track hold the arrow glyphs.
                g.setColor(0);
                g.drawRect(barX, barY + barH - 1, scrollBarWidth, scrollBarWidth);
                g.drawRect(barX, barY - scrollBarWidth - 1, scrollBarWidth, scrollBarWidth);
                g.setColor(17561);
                g.drawRect(barX, barY + barH - 1, scrollBarWidth - 1, scrollBarWidth - 1);
                g.drawRect(barX, barY - scrollBarWidth - 1, scrollBarWidth - 1, scrollBarWidth - 1);
                g.setColor(153);
                g.fillRect(barX + 1, barY + barH, scrollBarWidth - 1, scrollBarWidth - 1);
                g.fillRect(barX + 1, barY - scrollBarWidth, scrollBarWidth - 1, scrollBarWidth - 1);
                // The down glyph blinks white only while more lines lie below; otherwise it is
                // drawn black.
                if (blinkOn && scrollIndex < scrollRange - 1) {
                    g.setColor(16777215);
                } else {
                    g.setColor(0);
                }
                g.drawLine(barX + 1, barY + barH, barX + scrollBarWidth - 1, barY + barH);
                g.drawLine(
                        barX + 2,
                        barY + barH + 1,
                        barX + scrollBarWidth - 2,
                        barY + barH + 1);
                g.drawLine(
                        barX + 2,
                        barY + barH + 2,
                        barX + scrollBarWidth - 2,
                        barY + barH + 2);
                g.drawLine(barX + 3, barY + barH + 3, barX + 3, barY + barH + 3);
                // The up glyph blinks white only when scrolled past the first line.
                if (blinkOn && scrollIndex > 0) {
                    g.setColor(16777215);
                } else {
                    g.setColor(0);
                }
                g.drawLine(barX + 1, barY - 2, barX + scrollBarWidth - 1, barY - 2);
                g.drawLine(
                        barX + 2,
                        barY - 3,
                        barX + scrollBarWidth - 2,
                        barY - 3);
                g.drawLine(
                        barX + 2,
                        barY - 4,
                        barX + scrollBarWidth - 2,
                        barY - 4);
                g.drawLine(barX + 3, barY - 5, barX + 3, barY - 5);
            }
        }
        // Paging footer: a two-tone separator above the bottom line slot, with text 29 blinking in
        // the centre only on the last page.
        if (pagingMode && !animated) {
            int sepX = originX + 3;
            int sepY = originY + panelHeight - lineH - 4;
            g.setColor(3085568);
            g.drawLine(sepX, sepY, sepX + panelWidth - 6, sepY);
            g.setColor(14923925);
            g.drawLine(sepX + 1, sepY + 2, sepX + panelWidth - 8, sepY + 2);
            if (blinkOn && scrollIndex >= scrollRange - 1) {
                if (textMeasurer != null) {
                    BitmapFont.drawString(
                            g,
                            StorageUtil.getText(29),
                            originX
                                    + (panelWidth
                                                    - textMeasurer.stringWidth(
                                                            StorageUtil.getText(29)))
                                            / 2,
                            originY + panelHeight - BitmapFont.getFontHeight() - 2);
                } else {
                    g.setFont(font);
                    g.setColor(-1);
                    g.drawString(
                            StorageUtil.getText(29),
                            originX
                                    + (panelWidth - font.stringWidth(StorageUtil.getText(29))) / 2,
                            originY + panelHeight - font.getHeight() - 2,
                            0);
                }
            }
            g.setColor(16777215);
            // Shift binds looser than + and -, so this is (panelWidth - arrowWidth + 2) >> 1; the
            // up triangle appears only when scrollIndex > 0.
            int centerX = originX + (panelWidth - arrowWidth + 2 >> 1);
            int topY = originY + 3;
            if (scrollIndex > 0 && blinkOn) {
                g.fillTriangle(
                        centerX,
                        topY + arrowHeight + 1,
                        centerX + arrowWidth + 2,
                        topY + arrowHeight + 1,
                        centerX + (arrowWidth + 2 >> 1),
                        topY);
            }
            int botX = originX + (panelWidth - arrowWidth >> 1);
            // The down triangle sits below the text block and appears only while more pages
            // follow.
            int botY = topY + arrowHeight + paddingTop + drawLines * lineH + paddingBottom;
            if (scrollIndex < scrollRange - 1 && scrollRange > 1 && blinkOn) {
                g.fillTriangle(
                        botX,
                        botY,
                        botX + arrowWidth,
                        botY,
                        botX + (arrowWidth >> 1),
                        botY + arrowHeight);
            }
        }
        // Each animation step covers half the remaining distance plus 1, e.g. an opening slide
        // with width 100 and baseX 10 goes -100, -44, -16, -2, 5, 8, 10.
        if (expanding) {
            if (closing) {
                // Closing first shrinks height, e.g. 80, 39, 19, 9, 4, 1, 0, keeping it centred on
                // baseY + fullHeight / 2; it then slides right until originX reaches width and
                // sets finished.
                if (height > 0) {
                    height -= height / 2 + 1;
                    if (height <= 0) {
                        height = 0;
                    }
                    originY = baseY + (fullHeight - height) / 2;
                } else if (originX < width + 20) {
                    originX += (width - originX) / 2 + 1;
                    if (originX >= width) {
                        finished = true;
                    }
                }
            } else if (originX < baseX) {
                originX += (baseX - originX) / 2 + 1;
                if (originX >= baseX) {
                    originX = baseX;
                }
            } else if (height < fullHeight) {
                height += (fullHeight - height) / 2 + 1;
                if (height >= fullHeight) {
                    height = fullHeight;
                }
                originY = baseY + (fullHeight - height) / 2;
            }
        } else if (closing) {
            finished = true;
        }
        return false;
    }

    public final void handleAction(int action) {
        // Input is ignored while FontCache reports busy. scrollRange used below is the value from
        // the most recent draw, or 1 before the first draw.
        if (FontCache.checkSum13Mismatch()) {
            return;
        }
        // Confirm closes the panel only in paging mode on the last page. FontCache.clearKeys() is
        // called either way.
        if ((action & 0x100) != 0) {
            if (pagingMode && scrollIndex >= scrollRange - 1) {
                closing = true;
            }
            FontCache.clearKeys();
        }
        // Up returns early, so it wins over down in the same action, while a confirm bit was
        // already handled above.
        if ((action & 2) != 0) {
            scrollIndex--;
            if (scrollIndex <= 0) {
                scrollIndex = 0;
            }
            return;
        }
        // At the last position, down is clamped and the blink is forced on with its timer
        // restarted, so the end prompt and arrows show at once for a full 1000 ms.
        if ((action & 0x40) != 0) {
            scrollIndex++;
            if (scrollIndex >= scrollRange) {
                scrollIndex = scrollRange - 1;
                blinkOn = true;
                blinkTime = FontCache.getTime();
            }
        }
    }

    /**
     * Expanding panels then run the shrink-and-slide sequence; other panels finish on the next
     * draw.
     */
    public final void requestClose() {
        closing = true;
    }

    static {
        // Shared by all panels and used only as the fill of expanding panels.
        backgroundColor = -16759655;
    }
}
