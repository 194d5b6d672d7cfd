package SoldaLin;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import app.font.BitmapFont;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;

public final class FontCache extends GameCanvas implements Runnable {
    private ActionThread actionThread;
    public static final Random random;
    public static byte controlledUnit;
    public static JAmain midlet2;
    public static boolean paused;
    public static byte gameState;
    private byte cursorIndex;
    public String text;
    private static String resourcePrefix;
    public static BitmapFont alertIcon;
    public static BitmapFont font;
    public byte status;
    private int cursorTimer;
    private byte unitIndex;
    private byte[] unitTypes;
    private int[] targetCell;
    private byte moveDirection;
    private int colorIndex;
    public byte[] flags;
    private int[] startCell;
    private static byte[][] turnTable;
    private static int[][][] unitAnimations;
    private static final byte[][] worldSettings;
    private static final int[][][] worldAnimations;
    private byte movingUnit;
    private AnimatedSprite effectSprite;
    private byte effectState;
    private byte bobDirection;
    public static byte stage;
    private static byte bonusCount;
    private byte subState;
    private byte[][][] map;
    private byte mapLayer;
    private byte characterState;
    private static final int[][][][] characterAnimations;
    private static final int[] characterWidths;
    private static final int[][] characterOffsets;
    private static AnimatedSprite characterSprite;
    private int pathIndex;
    private Vector path;
    private byte worldType;
    private int viewX;
    private int viewY;
    private int tileWidth;
    private int tileStepX;
    private int tileStepY;
    private static byte cameraMode;
    private int[] tileKinds;
    private byte turnDelay;
    Image cursorImage;
    private static String[] checkValues;
    private static byte[] data;
    private int blockLength;
    private long timeThreshold;
    private static long timeOffset;
    private static MIDlet midlet;
    private Image decodedImage;
    private byte hashMode = 2;
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long sha1BitCount;
    private int sha1BufferLength;
    private byte[] sha1Buffer;
    private int[] sha1Words;
    private static int initCount;
    private static long expectedSum11 = -43438693;
    private static long expectedSum13 = 1922719209;
    private static long expectedSum15 = -654744813;

    // Moves a unit one step along the path; returns its new direction and bob offset.
    private final byte[] stepUnit(int[] cell, int[] offset, byte direction, byte bob, int speed) {
        if (pathIndex < path.size()) {
            targetCell = (int[]) path.elementAt(pathIndex);
        }
        // In worlds whose setting 4 is 1, the controlled unit's bob decays by 3 toward 0. When
        // setting 4 is 0, the bob swings between -12 and 12 in steps of 3, reversing once it
        // passes ±10.
        if (worldSettings[worldType][4] == 1 && movingUnit == controlledUnit) {
            if (bob > 0 && (bob -= 3) < 0) {
                bob = 0;
            }
            if (cell[0] - startCell[0] == 1 && effectState == 0) {
                effectSprite.setFrameSequence(worldAnimations[worldType][2]);
                effectState = 2;
            }
        } else if (worldSettings[worldType][4] == 0 && movingUnit == controlledUnit) {
            if (bobDirection == 0) {
                if ((bob += 3) >= 10) {
                    bobDirection = 1;
                }
            } else if (bobDirection == 1 && (bob -= 3) <= -10) {
                bobDirection = 0;
            }
        } else if (worldType == 3 && movingUnit == controlledUnit && cell[0] == startCell[0] && effectState == 0) {
            effectSprite.setFrameSequence(worldAnimations[3][2]);
            effectState = 2;
        }
        // Offsets are 16.16 fixed point. Each step moves x by 2 * speed and y by speed, which
        // keeps a 2:1 isometric slope.
        if (cell[0] != targetCell[0] || cell[1] != targetCell[1]) {
            // Only unit 0 turns gradually. Each turn frame rotates through turnTable and returns
            // without moving. A -1 entry picks column 8 or 9 at random, so every row needs at
            // least 10 columns.
            if (movingUnit == 0) {
                if (targetCell[0] == cell[0] && targetCell[1] > cell[1]) {
                    moveDirection = 1;
                } else if (targetCell[0] == cell[0] && targetCell[1] < cell[1]) {
                    moveDirection = 2;
                } else if (targetCell[0] < cell[0] && targetCell[1] == cell[1]) {
                    moveDirection = 3;
                } else if (targetCell[0] > cell[0] && targetCell[1] == cell[1]) {
                    moveDirection = 0;
                }
                // units of type 2 wait one extra step before turning
                if (unitTypes[unitIndex] == 2 && moveDirection != direction && turnDelay == 0) {
                    turnDelay++;
                    return new byte[]{direction, bob};
                }
                if (moveDirection != direction && (unitTypes[unitIndex] == 2 && turnDelay == 1 || unitTypes[unitIndex] != 2)) {
                    turnDelay = 0;
                    if (moveDirection < 4) {
                        direction = turnTable[moveDirection][direction] == -1
                                ? turnTable[moveDirection][8 + Math.abs(random.nextInt()) % 2]
                                : turnTable[moveDirection][direction];
                    }
                    if (direction != 2 && direction != 7 && direction != 0) {
                        characterSprite.transform = 2;
                    } else {
                        characterSprite.transform = 0;
                    }
                    characterSprite.setFrameSequence(unitAnimations[unitTypes[unitIndex]][direction]);
                    return new byte[]{direction, bob};
                }
            }
            if (targetCell[0] == cell[0] && targetCell[1] > cell[1]) {
                direction = 1;
                offset[0] -= speed + speed;
                offset[1] += speed;
                // The cell coordinate changes only when the offset passes half a tile. The offset
                // is then shifted by one tile step so the sprite stays in place on screen.
                if (offset[0] >> 16 < -(tileWidth >> 1)) {
                    offset[0] = tileStepX + offset[0];
                    offset[1] = -(tileStepY - offset[1]);
                    // In world 2, the tile being left is marked -100 when its base layer matches
                    // the current colour kind plus 11. Type 2 units also mark the two side
                    // neighbours, so the cell must not lie on the map edge.
                    if (worldType == 2 && map[0][cell[0]][cell[1]] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0]][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && unitTypes[unitIndex] == 2 && worldType == 2 && map[0][cell[0] - 1][cell[1]] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0] - 1][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && unitTypes[unitIndex] == 2 && worldType == 2 && map[0][cell[0] + 1][cell[1]] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0] + 1][cell[1]] = -100;
                    }
                    // The view follows only unit 0, and only in camera mode 0.
                    if (cameraMode == 0 && movingUnit == 0) {
                        viewY++;
                    }
                    cell[1]++;
                }
            } else if (targetCell[0] == cell[0] && targetCell[1] < cell[1]) {
                direction = 2;
                offset[0] += speed + speed;
                offset[1] -= speed;
                if (offset[0] >> 16 < tileWidth >> 1) {
                    offset[0] = -(tileStepX - offset[0]);
                    offset[1] = tileStepY + offset[1];
                    if (worldType == 2 && map[0][cell[0]][cell[1]] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0]][cell[1]] = -100;
                    }
                    if (unitTypes[unitIndex] == 2 && worldType == 2 && map[0][cell[0] - 1][cell[1]] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0] - 1][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && unitTypes[unitIndex] == 2 && worldType == 2 && map[0][cell[0] + 1][cell[1]] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0] + 1][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && cameraMode == 0 && movingUnit == 0) {
                        viewY--;
                    }
                    cell[1]--;
                }
            } else if (targetCell[0] < cell[0] && targetCell[1] == cell[1]) {
                direction = 3;
                offset[0] -= speed + speed;
                offset[1] -= speed;
                if (offset[0] >> 16 < -(tileWidth >> 1)) {
                    offset[0] = tileStepX + offset[0];
                    offset[1] = tileStepY + offset[1];
                    if (worldType == 2 && map[0][cell[0]][cell[1]] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0]][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && unitTypes[unitIndex] == 2 && worldType == 2 && map[0][cell[0]][cell[1] - 1] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0]][cell[1] - 1] = -100;
                    }
                    if (movingUnit == 0 && unitTypes[unitIndex] == 2 && worldType == 2 && map[0][cell[0]][cell[1] + 1] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0]][cell[1] + 1] = -100;
                    }
                    if (cameraMode == 0 && movingUnit == 0) {
                        viewX--;
                    }
                    cell[0]--;
                }
            } else if (targetCell[0] > cell[0] && targetCell[1] == cell[1]) {
                direction = 0;
                offset[0] += speed + speed;
                offset[1] += speed;
                if (offset[0] >> 16 > tileWidth >> 1) {
                    offset[0] = -(tileStepX - offset[0]);
                    offset[1] = -(tileStepY - offset[1]);
                    if (worldType == 2 && map[0][cell[0]][cell[1]] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0]][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && unitTypes[unitIndex] == 2 && worldType == 2 && map[0][cell[0]][cell[1] - 1] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0]][cell[1] - 1] = -100;
                    }
                    if (movingUnit == 0 && unitTypes[unitIndex] == 2 && worldType == 2 && map[0][cell[0]][cell[1] + 1] == tileKinds[colorIndex] + 11) {
                        map[mapLayer][cell[0]][cell[1] + 1] = -100;
                    }
                    if (cameraMode == 0 && movingUnit == 0) {
                        viewX++;
                    }
                    cell[0]++;
                }
            }
        }
        // On arrival at the target, the controlled unit's bob is eased toward 5 in steps of 3
        // without overshooting.
        if (cell[0] == targetCell[0] && cell[1] == targetCell[1]) {
            if (movingUnit == controlledUnit && worldSettings[worldType][4] == 0) {
                if (bob < 5) {
                    if ((bob += 3) > 5) {
                        bob = 5;
                    }
                } else if (bob > 5 && (bob -= 3) < 5) {
                    bob = 5;
                }
            }
            // ease the remaining offset back to the cell centre
            if (offset[0] >> 16 != 0 || offset[1] >> 16 != 0) {
                if (offset[0] >> 16 > 0) {
                    offset[0] -= speed + speed;
                    if (offset[0] >> 16 < 0) {
                        offset[0] = 0;
                    }
                } else if (offset[0] >> 16 < 0) {
                    offset[0] += speed + speed;
                    if (offset[0] >> 16 > 0) {
                        offset[0] = 0;
                    }
                }
                if (offset[1] >> 16 > 0) {
                    offset[1] -= speed;
                    if (offset[1] >> 16 < 0) {
                        offset[1] = 0;
                    }
                } else if (offset[1] >> 16 < 0) {
                    offset[1] += speed;
                    if (offset[1] >> 16 > 0) {
                        offset[1] = 0;
                    }
                }
                if (offset[0] >> 16 == 0 && offset[1] >> 16 == 0) {
                    pathIndex++;
                }
            }
        }
        return new byte[]{direction, bob};
    }

    public final void startSelectAction(final byte mode)
    {
        fadeOut();
        // Each start method fades out first and then replaces actionThread with a newly started
        // thread.
        actionThread = new ActionThread(this, mode, (byte) -1, (byte) -1, (byte) 2, (byte) 0);
        actionThread.start();
    }

    public final void startMoveAction(int paramByte, int paramInt, final int paramInt2)
    {
        fadeOut();
        actionThread = new ActionThread(this, paramByte, paramInt, paramInt2, (byte) 1);
        actionThread.start();
    }

    public final void startDefaultAction()
    {
        fadeOut();
        actionThread = new ActionThread(this);
        actionThread.start();
    }

    public final void startSimpleAction(final byte mode)
    {
        fadeOut();
        actionThread = new ActionThread(this, mode);
        actionThread.start();
    }

    // Draws the blinking cursor and the text, with the character under the cursor raised.
    private void drawTextCursor(Graphics grphcs, int paramInt)
    {
        int x = 2;
        // The raised character advances whenever cursorTimer reaches 2 and wraps to 0 after the
        // last one. cursorTimer is not advanced in this method.
        if (cursorIndex < text.length() && cursorTimer == 2)
        {
            ++cursorIndex;
            cursorTimer = 0;
        }
        if (cursorIndex == text.length() && cursorTimer == 2)
        {
            cursorIndex = 0;
            cursorTimer = 0;
        }
        if (cursorImage != null)
        {
            if ((getTime() % 1000L) < 500L)
                {grphcs.drawRegion(cursorImage, 11, 11, 7, 7, 0, 6, paramInt + 2, 0);}
            else {grphcs.drawRegion(cursorImage, 36, 7, 15, 15, 0, 2, paramInt, 0);}
        }
        // The text starts 19 pixels in, to the right of the blinking icon.
        x += 17;
        int pos = 0;
        int lift = BitmapFont.getFontHeight() - BitmapFont.getFontHeight();
        for (int b1 = 0; b1 < text.length(); ++b1)
        {
            if (b1 != cursorIndex)
            {
            BitmapFont.drawString(grphcs, "" + text.charAt(b1), x, paramInt);
            }
            else {pos = x;}
            x += font.stringWidth("" + text.charAt(b1)) + 2;
        }
        // The character under the cursor is drawn last, shifted by the width difference between
        // the two fonts, so that it sits over its neighbours.
        if (cursorIndex < text.length()){
        BitmapFont.drawString(grphcs, "" + text.charAt(cursorIndex), pos - (font.stringWidth("" + text.charAt(cursorIndex)) - alertIcon.stringWidth("" + text.charAt(cursorIndex))), paramInt - lift);
        }
    }

    private void loadLevelSprite(final byte paramByte)
    {
        Image localImage;
        // For example, index 0 loads prefix + "c1.png".
        if ((localImage = StorageUtil.loadImage(resourcePrefix + "c" + (paramByte + 1) + ".png")) == null)
        {
            System.out.println("null image! (" + resourcePrefix + "c" + (paramByte + 1) + ".png)");
        }
        // The frame width comes from characterWidths and the frame height is the whole image
        // height, so the frames must lie in a single row.
        characterSprite = new AnimatedSprite(localImage, characterWidths[paramByte], localImage.getHeight());
        JAmain.collectGarbage();
        characterSprite.setOffset(characterOffsets[paramByte][0], characterOffsets[paramByte][1]);
        characterSprite.setVisible(false);
        characterSprite.setFrameSequence(characterAnimations[paramByte][4][0]);
        characterSprite.transform = 2;
        setCursorFrame(4, 1);
        characterState = 4;
    }

    static byte resetTextCursor(final FontCache canvas)
    {
        canvas.cursorIndex = 0;
        return 0;
    }

    static String getResourcePrefix()
    {
        return resourcePrefix;
    }

    static byte getBonusCount()
    {
        return bonusCount;
    }

    // RC4 key schedule
    private void initRc4Key(final byte[] paramArrayOfByte)
    {
        for (int i = 0; i < 256; ++i)
            rc4State[i] = ((byte) i);
        int i = 0;
        for (int k = 0; k < 256; ++k)
        {
            // This is the standard RC4 key schedule. The key must be non-empty, because its length
            // is used as a modulus. A SHA-1 digest supplies 20 bytes.
            i = i + rc4State[k] + paramArrayOfByte[(k % paramArrayOfByte.length)] & 0xFF;
            byte tmp = rc4State[k];
            rc4State[k] = rc4State[i];
            rc4State[i] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashKey(String s)
    {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try
        {
            int length = bytes.length;
            while (length > 0)
            {
                length--;
                // Bytes are hashed from last to first and are sign-extended before the XOR. For
                // "A": 147 * 147 = 21609, and 21609 ^ 65 = 21544. An empty string yields 147.
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        }
        catch (Exception ex)
        {
            return hash;
        }
    }

    public static long getTime()
    {
        // This returns 0 until incrementInitCount has run, which freezes the cursor blink in
        // drawTextCursor on its first image.
        if (initCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResourceStream(Class type, String name)
    {
        if (initCount >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }
            // Without a class, lookup goes through the String class. A relative name would then
            // resolve under that class's package, so a leading slash is forced.
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeString(String s)
    {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            // Subtraction binds tighter than XOR, so each char becomes (c - 1) ^ position. For
            // example, 'A' at position 3 gives 64 ^ 3 = 67.
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    // RC4 keystream XOR
    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length)
    {
        // The i and j positions carry over between calls, so successive calls continue one
        // keystream. They do not restart it.
        int i = rc4I;
        int j = rc4J;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            out[outOffset + n] = (byte) (in[inOffset + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    // SHA-1 initial state
    private final void initSha1()
    {
        // These are the standard SHA-1 initial values; sha1H4 ends as the last value assigned.
        // Fresh buffers are allocated because finishDigest discards them. initSha1 must therefore
        // run before any updateDigest that follows a digest.
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 271733878;
        sha1H4 = 0;
        sha1BitCount = 0L;
        sha1BufferLength = 0;
        sha1H4 = -1009589776;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    private static void writeInt(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] block, int offset)
    {
        int[] w = sha1Words;
        int t = 0;
        while (t < 16) {
            w[t] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            t++;
            offset += 4;
        }
        for (int n = 16; n < 80; n++) {
            int x = w[n - 3] ^ w[n - 8] ^ w[n - 14] ^ w[n - 16];
            w[n] = x << 1 | x >>> 31;
        }
        int a = sha1H0;
        int b = sha1H1;
        int c = sha1H2;
        int d = sha1H3;
        int e = sha1H4;
        int n;
        for (n = 0; n < 20; n++) {
            int tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[n] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }
        for (; n < 40; n++) {
            int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[n] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }
        for (; n < 60; n++) {
            int tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[n] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }
        for (; n < 80; n++) {
            int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[n] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }
        sha1H0 += a;
        sha1H1 += b;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += e;
        // sha1BitCount counts whole blocks only; the buffered tail is added in finishDigest.
        sha1BitCount += 512L;
    }

    // Pads the last block and writes the 20-byte digest
    private final void finishDigest(byte[] out, int offset)
    {
        byte[] buffer = sha1Buffer;
        if (buffer != null) {
            int pos = sha1BufferLength;
            // The total bit count is taken before padding. This matters because processBlock adds
            // 512 for the extra padding block too.
            long bits = sha1BitCount + (pos << 3);
            buffer[pos++] = (byte) -128;
            // If the 0x80 marker leaves no room for the 8-byte length, an extra block is processed
            // first. For example, 60 buffered bytes give pos 61, so two blocks are compressed.
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = (byte) 0;
                }
                processBlock(buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                buffer[pos++] = (byte) 0;
            }
            writeInt(buffer, 56, (int) (bits >> 32));
            writeInt(buffer, 60, (int) bits);
            processBlock(buffer, 0);
            // Once the buffers are released, a second call only rewrites the same final hash
            // words.
            sha1Buffer = null;
            sha1Words = null;
        }
        writeInt(out, offset, sha1H0);
        writeInt(out, offset + 4, sha1H1);
        writeInt(out, offset + 8, sha1H2);
        writeInt(out, offset + 12, sha1H3);
        writeInt(out, offset + 16, sha1H4);
    }

    private final byte[] digest()
    {
        byte[] result = new byte[20];
        finishDigest(result, 0);
        return result;
    }

    private final void updateDigest(byte[] in, int offset, int length)
    {
        // The partial buffer is filled and compressed only when the input can complete it.
        // Otherwise the input is appended below.
        if (sha1BufferLength > 0) {
            int free = 64 - sha1BufferLength;
            if (length >= free) {
                System.arraycopy(in, offset, sha1Buffer, sha1BufferLength, free);
                processBlock(sha1Buffer, 0);
                sha1BufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            processBlock(in, offset);
            offset += 64;
        }
        System.arraycopy(in, offset, sha1Buffer, sha1BufferLength, length);
        sha1BufferLength += length;
    }

    public static Displayable getCurrentDisplayable()
    {
        // This returns null until incrementInitCount has run at least once, just like getTime and
        // getResourceStream.
        return Display.getDisplay(midlet).getCurrent() == null ? null : initCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementInitCount()
    {
        initCount++;
    }

    private static int readInt(byte[] buffer, int offset)
    {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    // Decrypts with RC4 keyed by SHA-1 of header and password, then checks the SHA-1 trailer
    private byte[] decryptData(final byte[] paramArrayOfByte1, final byte[] paramArrayOfByte2)
    {
        int i = paramArrayOfByte2.length;
        if ((i >= 36) && (paramArrayOfByte2[0] == this.hashMode))
        {
            initSha1();
            // The RC4 key is SHA-1 over header bytes 1..7 followed by the password, so byte 0 of
            // the header does not affect the key.
            updateDigest(paramArrayOfByte2, 1, 7);
            updateDigest(paramArrayOfByte1, 0, paramArrayOfByte1.length);
            initRc4Key(digest());
            byte[] arrayOfByte = new byte[i - 8];
            // Everything after the 8-byte header is decrypted. For a 100-byte input that is 92
            // bytes, of which the last 20 are the stored digest.
            rc4Crypt(paramArrayOfByte2, 8, arrayOfByte, 0, i - 8);
            initSha1();
            // The check digest covers the plain 8-byte header plus the decrypted bytes before the
            // trailer: 72 of them for a 100-byte input.
            updateDigest(paramArrayOfByte2, 0, 8);
            updateDigest(arrayOfByte, 0, i - 28);
            byte[] arrayOfByte2 = digest();
            for (int j = 0; j < 20; ++j)
                if (arrayOfByte2[j] != arrayOfByte[(i - 28 + j)])
                    throw new IllegalArgumentException();
            int k = readInt(arrayOfByte, 0);
            int m = readInt(arrayOfByte, 4);
            // The first decrypted int gives the result length, and the second must be -1. The
            // payload starts at decrypted offset 8 and is i - 36 bytes long (64 for a 100-byte
            // input). If k is smaller than that, the copy throws; if k is larger, the tail stays
            // zero.
            byte[] arrayOfByte3 = new byte[k];
            if (m == -1) {
                System.arraycopy(arrayOfByte, 8, arrayOfByte3, 0, i - 36);
                return arrayOfByte3;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadData()
    {
        try
        {
            byte[] pass = new byte[16];
            // The 16-byte password is two decoded 8-character strings, each placed at its own
            // half. If either encodes to fewer than 8 bytes, the copy throws and null is returned.
            System.arraycopy(decodeString("bf54>44d").getBytes(), 0, pass, 0, 8);
            System.arraycopy(decodeString("e47ggh?5").getBytes(), 0, pass, 8, 8);
            return decryptData(pass, data);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private void loadResources()
    {
        try
        {
            // A null result makes the next index throw, which lands in the catch and ends the
            // MIDlet.
            data = loadData();
            int offset = 0;
            // Each check value is the decimal text of a big-endian signed int taken from
            // consecutive 4-byte slots at the front of the data. The slots run in the same order
            // as the array.
            for (int i = 0; i < checkValues.length; ++i)
            {
                checkValues[i] = "" + ((data[offset] & 0xFF) << 24 |
                        (data[offset + 1] & 0xFF) << 16 |
                        (data[offset + 2] & 0xFF) << 8 |
                        data[offset + 3] & 0xFF);
                offset += 4;
            }
            // The image bytes start at offset 80, so the check values must fit in the first 80
            // bytes, which allows at most 20 entries.
            decodedImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (decodedImage == null) {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception ex)
        {
            data = null;
            midlet.notifyDestroyed();
        }
    }


    private static final void DrawEffect(final Graphics graphics, final String text, final int x, final int y)
    {
        // A one-pixel black outline is drawn first, then the white text on top. Anchor 20 is TOP |
        // LEFT.
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }


    public void initGame()
            throws Exception
    {
        ((JAmain) midlet).resetStarted();
        ((JAmain) midlet).resumeGame();
    }

    private void hook() {}

    public FontCache(final MIDlet paramMIDlet, final int paramInt1, final int paramInt2, final int paramInt3)
    {
        super(false);
        blockLength = 64;
        timeThreshold = 2048L;
        // The checksum methods subtract timeOffset, so resetting it here leaves their results
        // depending only on the decoded check values.
        timeOffset = 0L;
        // midlet must be set before loadResources, because a failure there calls
        // midlet.notifyDestroyed.
        midlet = paramMIDlet;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread()
    {
        new Thread(this).start();
    }

    public static boolean checkSum15Mismatch()
    {
        // hashKey returns an int that is widened to long before timeOffset is subtracted. The
        // constructor sets timeOffset to 0. A true result means the value does not match.
        return expectedSum15 != hashKey(checkValues[15]) - timeOffset;
    }

    public static boolean checkSum11Mismatch()
    {
        return expectedSum11 != hashKey(checkValues[11]) - timeOffset;
    }

    public static boolean checkSum13Mismatch()
    {
        return expectedSum13 != hashKey(checkValues[13]) - timeOffset;
    }
}
