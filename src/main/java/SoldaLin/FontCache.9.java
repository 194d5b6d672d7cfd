package SoldaLin;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import app.audio.MusicPlayer;
import app.font.BitmapFont;
import app.font.MenuScreen;
import app.font.TextPanel;
import app.storage.StorageUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas and main loop. cellFlags holds one byte per cell: the low four bits are the
 * neighbour count, 0x10 a mine, 0x20 or 0x40 a flag set while activeIndex is 0 or 1, and 0x80
 * opened. cellFlags is indexed relative to boardOffsetX/Y, cellTiles by absolute position.
 */
public final class FontCache extends GameCanvas implements Runnable {
    private static int screenWidth;
    private static int screenHeight;
    private Thread gameThread;
    public static MusicPlayer soundPlayer;
    public static final Random random;
    public static byte ON;
    public static JAmain midlet2;
    private static long startTime;
    private static int frameCounter;
    private static boolean active;
    private static boolean paused;
    private static int cellWidth;
    public static boolean paused2;
    public static byte cursor2;
    public static byte highFlag;
    private Vector bonusList;
    public String title;
    private static String basePath;
    private static String resourcePath;
    public static BitmapFont alertIcon;
    public static BitmapFont font;
    public byte blinkPhase;
    private byte activeIndex;
    private byte[] frameStates;
    private int[][] cursorCells;
    private int tileIndex;
    private byte hintState;
    private byte hintShown;
    private byte hintState2;
    private byte active2;
    private static Image[] tileImages;
    private byte fadeState2;
    private int markCount;
    private static MenuScreen menuOverlay;
    private static TextPanel dialog;
    private static String pendingMessage;
    private byte difficulty;
    private byte[][] cellFlags;
    private byte[][][] cellTiles;
    private byte activeLayer;
    private int boardWidth;
    private int boardHeight;
    private int originX;
    private int[][] animTable;
    private int[][] animCounts;
    private int[][] animStates;
    private int boardCols;
    private int boardOffsetX;
    private int boardRows;
    private int boardOffsetY;
    private int mineCount;
    private byte startMode;
    private byte[] bonusCounts;
    private byte flagAction;
    public byte lastDirection;
    private byte bonusType;
    private byte explosionKind;
    public byte[] keyBuffer3;
    private static boolean showTransitionImage;
    private static int cameraX;
    private int frameNumber;
    private boolean hintActive;
    private int[] bonusCounts2;
    private int touchX;
    private int touchY;
    private int lastX;
    private int lastY;
    private int moveSteps;
    private boolean pendingFlagMode;
    private boolean touchPending;
    private int targetX;
    private int targetY;
    private byte pendingCancel;
    private boolean warned;
    private String[] tileNames;
    private int spriteCount;
    private int[] frameWidths;
    private int[] frameStarts;
    private int[] frameHeights;
    private Image bgImage2;
    private Image coinImage;
    private Image frameImage;
    private int digitWidth;
    private int digitHeight;
    private byte invSelected;
    private int frameRate;
    private long tickLimit;
    private static long timeOffset;
    private byte hashMode = 2;
    private int keyIndexA;
    private int keyIndexB;
    private int hash3;
    private static int checkState;

    public static void releaseSound() {
        if(soundPlayer != null) {
            MusicPlayer.stopMusic();
            soundPlayer.stopPlayer();
            soundPlayer = null;
        }
    }

    /**
     * Repaints the whole canvas and waits for painting to finish, so frameNumber counts painted
     * frames.
     */
    public final void flushGraphics() {
        repaint(0, 0, getWidth(), getHeight());
        serviceRepaints();
        frameNumber++;
    }

    /**
     * Runs in one of two phases. With checkState below 1 it plays the timed opening, advances the
     * state, starts the game and ends the thread. Otherwise it is the main loop until active is
     * cleared, after which the MIDlet is destroyed.
     */
    public final void run() {
        if(checkState < 1) {
            // fixed-rate loop until the tick limit is reached
            while(timeOffset < tickLimit) {
                // timeOffset advances only while the canvas is shown, so hidden time does not
                // count toward tickLimit.
                if(isShown()) {
                    long l = System.currentTimeMillis();
                    hook();
                    repaint();
                    serviceRepaints();
                    int n = (int)(System.currentTimeMillis() - l);
                    // Example: with frameRate 50 and a 20 ms frame, the loop sleeps 30 ms. Either
                    // way the budget advances by exactly frameRate, not by real time.
                    if(n < frameRate) {
                        try {
                            Thread.sleep(frameRate - n);
                        } catch(Exception e) {}
                        timeOffset += frameRate;
                        continue;
                    }
                    timeOffset += frameRate;
                }
            }
            incrementState();
            try {
                initGame();
            } catch(Exception e) {}
            return;
        }
        while(active) {
            cameraX = 0;
            // cameraX is reused as a counter here. The transition image stays for two 2-second
            // repaints.
            while(showTransitionImage) {
                repaint(0, 0, getWidth(), getHeight());
                serviceRepaints();
                try {
                    Thread.sleep(2000L);
                } catch(Exception e) {}
                if(++cameraX >= 2) {
                    showTransitionImage = false;
                }
            }
            // A thread that is no longer gameThread keeps looping without drawing until active
            // goes false.
            if(!paused && Thread.currentThread() == gameThread) {
                startTime = System.currentTimeMillis();
                flushGraphics();
                // Yields until frameCounter milliseconds have passed since the frame began,
                // capping the frame rate.
                while(System.currentTimeMillis() - startTime < frameCounter) {
                    Thread.yield();
                }
                // The sound player is rebuilt on this thread with the current sound and music
                // settings.
                if(paused2) {
                    soundPlayer = new MusicPlayer(basePath + "snd/", this);
                    MusicPlayer.setEnabled(MenuScreen.soundOn == 1, MenuScreen.musicOn == 1);
                    paused2 = false;
                }
            }
        }
        gameThread = null;
        JAmain.collectGarbage();
        midlet2.notifyDestroyed();
    }

    /**
     * Opens, flags or unflags the cell at absolute position (n, n2), with bl selecting flagging.
     * n3 0 acts at once, 1 stores the request, and 2 replays the stored one. Returns whether
     * anything changed.
     */
    private boolean handleCell(int n, int n2, boolean bl, int n3) {
        warned = bl;
        if(cellFlags == null) {
            return false;
        }
        // an already revealed cell is not opened again
        if(!bl && n3 != 2 && hasFlag(cellFlags[n - boardOffsetX][n2 - boardOffsetY], 128)) {
            byte by = cellFlags[n - boardOffsetX][n2 - boardOffsetY];
            if((by & 0xF) >= 0) {
                return false;
            }
        }
        // n3 == 1 remembers the cell, n3 == 2 carries out the remembered action
        if(n3 == 1) {
            if(bl && cellTiles[0][n][n2] != 11 + frameStarts[tileIndex]
                    && (difficulty > 1 || cellTiles[activeLayer][n][n2] != 12 + frameStarts[tileIndex])
                    && (difficulty > 1 || cellTiles[activeLayer][n][n2] != 16 + frameStarts[tileIndex])) {
                if(difficulty <= 1 || cellTiles[activeLayer][n][n2] != 12 + activeIndex + frameStarts[tileIndex]) {
                    return false;
                }
                pendingCancel = ON;
            }
            // Nothing on the board changes in this mode. The coordinates wait for a later call
            // with n3 == 2.
            touchPending = true;
            getElapsed(2);
            touchX = n;
            touchY = n2;
            pendingFlagMode = bl;
            return true;
        }
        if(n3 == 2) {
            // A replay without a stored request has no effect.
            if(!touchPending) {
                return false;
            }
            getElapsed(2);
            n = touchX;
            n2 = touchY;
            bl = pendingFlagMode;
            touchPending = false;
        }
        // Tile ids are offsets from frameStarts[tileIndex]: 11 is hidden, 17 lies under a flag,
        // and 12 + activeIndex is the flag. 16 is the step after a flag at difficulty 0 and 1.
        if(bl) {
            if(cellTiles[0][n][n2] == 11 + frameStarts[tileIndex]) {
                if(flagAction == 0 && MenuScreen.musicOn == 1 && MenuScreen.soundOn == 0) {
                    soundPlayer.queueEffect(2);
                }
                // Flags from both players together never exceed mineCount.
                if(bonusCounts2[0] + bonusCounts2[1] >= mineCount) {
                    return false;
                }
                bonusCounts2[activeIndex]++;
                cellTiles[0][n][n2] = (byte)(17 + frameStarts[tileIndex]);
                cellTiles[activeLayer][n][n2] = (byte)(12 + activeIndex + frameStarts[tileIndex]);
                if(activeIndex == 0) {
                    cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] | 0x20);
                } else {
                    cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] | 0x40);
                }
                return true;
            }
            // At difficulty 0 and 1 a flag is not removed at once. 12 moves to 16 with the counter
            // lowered and bit 0x20 exchanged for 0x40. A further flag action on 16 returns the
            // cell to hidden 11.
            if(difficulty <= 1 && cellTiles[activeLayer][n][n2] == 12 + frameStarts[tileIndex]) {
                if(flagAction == 0 && MenuScreen.musicOn == 1 && MenuScreen.soundOn == 0) {
                    soundPlayer.queueEffect(2);
                }
                int[] nArray = bonusCounts2;
                int n5 = activeIndex;
                nArray[n5] = nArray[n5] - 1;
                cellTiles[activeLayer][n][n2] = (byte)(16 + frameStarts[tileIndex]);
                cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] & 0xFFFFFFDF);
                cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] | 0x40);
                return true;
            }
            if(difficulty <= 1 && cellTiles[activeLayer][n][n2] == 16 + frameStarts[tileIndex]) {
                cellTiles[activeLayer][n][n2] = -1;
                cellTiles[0][n][n2] = (byte)(11 + frameStarts[tileIndex]);
                if(activeIndex == 0) {
                    cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] & 0xFFFFFFDF);
                } else {
                    cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] & 0xFFFFFFBF);
                }
                if(difficulty != 3 || difficulty != 2) {
                    cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] & 0xFFFFFFDF);
                    cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] & 0xFFFFFFBF);
                }
                return true;
            }
            // Above difficulty 1 a player removes only a flag showing their own index, and the
            // cell goes straight back to hidden.
            if(difficulty > 1 && cellTiles[activeLayer][n][n2] == 12 + activeIndex + frameStarts[tileIndex]) {
                if(flagAction == 0 && MenuScreen.musicOn == 1 && MenuScreen.soundOn == 0) {
                    soundPlayer.queueEffect(2);
                }
                int[] nArray = bonusCounts2;
                int n6 = activeIndex;
                nArray[n6] = nArray[n6] - 1;
                cellTiles[0][n][n2] = (byte)(11 + frameStarts[tileIndex]);
                cellTiles[activeLayer][n][n2] = -1;
                if(activeIndex == 0) {
                    cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] & 0xFFFFFFDF);
                } else {
                    cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] & 0xFFFFFFBF);
                }
                pendingCancel = ON;
                return true;
            }
            return false;
        }
        if(hasFlag(cellFlags[n - boardOffsetX][n2 - boardOffsetY], 16)) {
            // markCount counts opened cells. A mine hit after the first opening does one of two
            // things. At difficulty 0 it spends a bonusCounts[1] charge to flag the cell.
            // Otherwise it starts the hint sequence aimed at that cell.
            if(markCount != 0) {
                if(difficulty == 0 && bonusCounts[1] > 0) {
                    bonusCounts[1]--;
                    flagCell(n, n2);
                    lastX = -1;
                    lastY = -1;
                    showMessage(StorageUtil.getText(83), -1, 3000, font, 50001);
                    return true;
                }
                targetX = n;
                targetY = n2;
                hintActive = true;
                hintShown = 0;
                invSelected = 0;
                hintState = 0;
                return true;
            }
            // the first opened cell is never a mine: move it to a random free cell
            int n9 = Math.abs(random.nextInt() % (boardCols * boardRows - mineCount));
            block3: for(int i = 0; i < boardCols; ++i) {
                for(int j = 0; j < boardRows; ++j) {
                    if(!hasFlag(cellFlags[i][j], 16)) {
                        --n9;
                    }
                    if(n9 < 0) {
                        cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] & 0xFFFFFFEF);
                        cellFlags[i][j] = (byte)(cellFlags[i][j] | 0x10);
                        break block3;
                    }
                }
            }
        }
        // The 3 x 3 scan includes the cell itself, which is not a mine by this point, and skips
        // positions off the board.
        int n10 = 0;
        for(n3 = n - 1 - boardOffsetX; n3 <= n + 1 - boardOffsetX; ++n3) {
            for(int i = n2 - 1 - boardOffsetY; i <= n2 + 1 - boardOffsetY; ++i) {
                if(n3 < 0 || n3 >= cellFlags.length || i < 0 || i >= cellFlags[0].length || !hasFlag(cellFlags[n3][i], 16)) continue;
                ++n10;
            }
        }
        ++moveSteps;
        cellFlags[n - boardOffsetX][n2 - boardOffsetY] = withNeighbourCount(cellFlags[n - boardOffsetX][n2 - boardOffsetY], n10);
        cellFlags[n - boardOffsetX][n2 - boardOffsetY] = (byte)(cellFlags[n - boardOffsetX][n2 - boardOffsetY] | 0x80);
        ++markCount;
        // With no neighbouring mines, every unopened non-mine neighbour is opened recursively. The
        // 0x80 bit set just above keeps a cell from being entered twice. Recursion depth can reach
        // the size of one empty region.
        if(n10 == 0) {
            for(n3 = n - 1 - boardOffsetX; n3 <= n + 1 - boardOffsetX; ++n3) {
                for(int i = n2 - 1 - boardOffsetY; i <= n2 + 1 - boardOffsetY; ++i) {
                    if(n3 < 0 || n3 >= cellFlags.length || i < 0 || i >= cellFlags[0].length || hasFlag(cellFlags[n3][i], 16) || hasFlag(cellFlags[n3][i], 128)) continue;
                    // Each neighbour is queued with its whole-number distance from (lastX, lastY)
                    // as the third element.
                    bonusList.addElement(new int[]{n3, i, StorageUtil.isqrt((n3 - lastX) * (n3 - lastX) + (i - lastY) * (i - lastY)), 1});
                    handleCell(n3 + boardOffsetX, i + boardOffsetY, false, 0);
                }
            }
        }
        return true;
    }

    /**
     * Entry point for a player action. Flagged cells cannot be opened. When all flags are placed,
     * flagging an unflagged cell shows text 137 and is refused.
     */
    private boolean tryRevealCell(int n, int n2, boolean bl) {
        boolean bl2;
        if(!bl && (hasFlag(cellFlags[n - boardOffsetX][n2 - boardOffsetY], 32) || hasFlag(cellFlags[n - boardOffsetX][n2 - boardOffsetY], 64))) {
            return false;
        }
        if(bl && bonusCounts2[0] + bonusCounts2[1] == mineCount && !hasFlag(cellFlags[n - boardOffsetX][n2 - boardOffsetY], 32) && !hasFlag(cellFlags[n - boardOffsetX][n2 - boardOffsetY], 64)) {
            showMessage(StorageUtil.getText(137), -1, 2000, font, 0);
            return false;
        }
        // When explosionKind is ON, the action is stored and the cursor walks there through
        // buildPath. Otherwise the cell is handled now and the queue sorted.
        startMode = bl ? ON : (byte)0;
        if(explosionKind == ON) {
            bl2 = handleCell(n, n2, bl, 1);
        } else {
            if(!bl) {
                // lastX/lastY are board-relative, matching the indices queued in bonusList.
                lastX = n - boardOffsetX;
                lastY = n2 - boardOffsetY;
            }
            bl2 = handleCell(n, n2, bl, 0);
            sortBonuses();
        }
        if(bl2 && explosionKind == ON) {
            if(!bl) {
                buildPath(cursorCells[activeIndex][0], cursorCells[activeIndex][1], n, n2, 0);
            } else {
                // For a flag the path ends one row above the target cell.
                buildPath(cursorCells[activeIndex][0], cursorCells[activeIndex][1], n, n2 - 1, ON);
            }
        }
        return bl2;
    }

    /**
     * Reads a level file in this order: layer count, sprite count, sprite table, board size, then
     * tile layers. It then rebuilds the animation instances. Any read error leaves a 1 x 1 x 1
     * board.
     */
    private void loadLevel(String string) {
        if(tileImages != null) {
            for(int i = 0; i < tileImages.length; ++i) {
                tileImages[i] = null;
            }
        }
        tileImages = null;
        releaseOverlayImages();
        Vector vector = new Vector(3);
        Vector vector2 = new Vector(3);
        int n = 0;
        Vector vector3 = null;
        try {
            InputStream stream = openResource(this.getClass(), resourcePath + string);
            int n2 = stream.read();
            spriteCount = stream.read();
            tileNames = new String[spriteCount];
            frameStarts = new int[spriteCount];
            frameWidths = new int[spriteCount];
            frameHeights = new int[spriteCount];
            // per sprite: name, width, first frame and a list of animation records ended by 'E'
            for(int i = 0; i < spriteCount; ++i) {
                int n3 = stream.read();
                byte[] byArray = new byte[n3];
                stream.read(byArray);
                tileNames[i] = new String(byArray);
                frameWidths[i] = stream.read();
                frameStarts[i] = stream.read();
                int n4 = stream.read();
                // Each record starts with a frame offset, then optional parts. 'A' gives an index,
                // which starts a new animation when not yet known. 'S' gives a start delay, where
                // 255 is stored as -1. 'F' gives a random-start flag. 'R' gives a count and
                // appends frame frameStarts[i] + offset that many times.
                while((char)n4 != 'E') {
                    int n5 = n4;
                    if((char)(n4 = stream.read()) == 'A') {
                        int n6;
                        if((n6 = stream.read()) >= vector.size()) {
                            n = n6;
                            vector3 = new Vector();
                            vector.addElement(vector3);
                            vector2.addElement(new int[2]);
                        }
                        n4 = stream.read();
                    }
                    if((char)n4 == 'S') {
                        int n6;
                        if((n6 = stream.read()) == 255) {
                            n6 = -1;
                        }
                        int[] nArray = (int[])vector2.elementAt(n);
                        nArray[0] = n6;
                        n4 = stream.read();
                    }
                    if((char)n4 == 'F') {
                        int[] nArray = (int[])vector2.elementAt(n);
                        nArray[1] = stream.read();
                        n4 = stream.read();
                    }
                    if((char)n4 != 'R') continue;
                    n3 = stream.read();
                    for(int j = 0; j < n3; ++j) {
                        vector3.addElement(new Integer(frameStarts[i] + n5));
                    }
                    n4 = stream.read();
                }
            }
            // Two-byte sizes combine as low + high * 255, so bytes 20 and 1 give 275.
            boardWidth = stream.read() + stream.read() * 255;
            boardHeight = stream.read() + stream.read() * 255;
            // This is 16.16 fixed point, and n7 is half the longer side. With cellWidth 16 and a
            // 10-cell side, n7 = 327680 and originX = (5242880 - 524288) / 65535 = 72, about
            // cellWidth * (side - 1) / 2. The product stays within int only while cellWidth times
            // the side is below 65536.
            int n7 = (Math.max(boardWidth, boardHeight) << 16) / 2;
            originX = (cellWidth * n7 - (cellWidth << 16) / 2) / 65535;
            // One byte between the sizes and the layers is read and ignored.
            stream.read();
            cellTiles = new byte[n2][boardWidth][boardHeight];
            for(int k = 0; k < n2; ++k) {
                int v;
                int n8;
                // Layer bytes come row by row, with y outer and x inner, but are kept as
                // [layer][x][y].
                for(n8 = 0; n8 < boardHeight; ++n8) {
                    for(v = 0; v < boardWidth; ++v) {
                        cellTiles[k][v][n8] = (byte)stream.read();
                    }
                }
                // skip the five bytes that follow each layer
                for(v = 0; v < 5; ++v) {
                    stream.read();
                }
            }
            stream.close();
            JAmain.collectGarbage();
        } catch(Exception exception) {
            cellTiles = new byte[1][1][1];
        }
        if(tileImages == null) {
            tileImages = new Image[spriteCount];
            for(int k = 0; k < tileImages.length; ++k) {
                // The last sprite named "tiles-num..." becomes tileIndex, the base for the cell
                // tiles used in handleCell.
                if(tileNames[k].startsWith("tiles-num")) {
                    tileIndex = k;
                }
                tileImages[k] = StorageUtil.loadImage(resourcePath + bonusType + "/" + tileNames[k] + ".png");
                frameHeights[k] = tileImages[k].getHeight();
            }
        }
        animTable = new int[vector.size()][1];
        animCounts = new int[vector2.size()][2];
        for(int g = 0; g < animTable.length; ++g) {
            animCounts[g][0] = ((int[])vector2.elementAt(g))[0];
            animCounts[g][1] = ((int[])vector2.elementAt(g))[1];
            animTable[g] = new int[((Vector)vector.elementAt(g)).size()];
            for(int k = 0; k < animTable[g].length; ++k) {
                animTable[g][k] = (Integer)((Vector)vector.elementAt(g)).elementAt(k);
            }
        }
        Vector vector4 = new Vector();
        // Only layers 0 and 1 are scanned, so a level needs at least two. A cell whose tile equals
        // an animation's first frame gets a record of animation, layer, x, y, current frame and
        // countdown.
        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < boardWidth; ++j) {
                for(int k = 0; k < boardHeight; ++k) {
                    byte by2 = cellTiles[i][j][k];
                    for(int g = 0; g < animTable.length; ++g) {
                        if(by2 != animTable[g][0]) continue;
                        int[] nArray2;
                        nArray2 = new int[6];
                        nArray2[0] = g;
                        nArray2[1] = i;
                        nArray2[2] = j;
                        nArray2[3] = k;
                        nArray2[4] = 0;
                        if(animCounts[g][1] == 1) {
                            // With the 'F' value 1, the animation starts at a random frame.
                            nArray2[4] = Math.abs(random.nextInt() % animTable[g].length);
                        }
                        // The countdown is the start delay plus 0 to 19, spreading identical
                        // animations apart. -1 is kept when the delay was 255.
                        nArray2[5] = animCounts[g][0] == -1 ? -1 : animCounts[g][0] + Math.abs(random.nextInt() % 20);
                        vector4.addElement(nArray2);
                    }
                }
            }
        }
        animStates = new int[vector4.size()][6];
        for(int s = 0; s < animStates.length; ++s) {
            System.arraycopy((int[])vector4.elementAt(s), 0, animStates[s], 0, 6);
        }
        // Temporary vectors are emptied and shrunk before collection.
        vector4.removeAllElements();
        vector4.trimToSize();
        for(int g = 0; g < vector.size(); ++g) {
            ((Vector)vector.elementAt(g)).removeAllElements();
            vector.setElementAt(null, g);
        }
        vector.removeAllElements();
        vector.trimToSize();
        vector2.removeAllElements();
        vector2.trimToSize();
        JAmain.collectGarbage();
    }

    /**
     * Draws the bottom bar. At difficulty 0 and 1 it shows the timer and own flag count; otherwise
     * both players' counts and a frame image. It then draws the mine total, the progress
     * percentage and the soft-key labels.
     */
    private void drawStatusBar(Graphics graphics) {
        if(bgImage2 == null) {
            return;
        }
        int elapsed = getElapsed(3);
        int seconds = elapsed % 60;
        int minutes = elapsed / 60;
        int n6 = 169;
        if(explosionKind == 0) {
            n6 -= 35;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Above 240 pixels wide the bar is anchored top-right, otherwise bottom-left.
        if(screenWidth > 240) {
            graphics.drawImage(bgImage2, screenWidth - bgImage2.getWidth(), 0, 0);
        } else {
            graphics.drawImage(bgImage2, 0, screenHeight - bgImage2.getHeight(), 20);
        }
        if(difficulty <= 1 && coinImage != null) {
            // timer digits are cut out of a strip image by clipping
            if(seconds >= 0 || blinkPhase == ON) {
                graphics.setClip(8, screenHeight - coinImage.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(coinImage, 8 - minutes / 10 * digitWidth, screenHeight - coinImage.getHeight() - 29, 20);
                graphics.setClip(8 + digitWidth, screenHeight - coinImage.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(coinImage, 8 - minutes % 10 * digitWidth + digitWidth, screenHeight - coinImage.getHeight() - 29, 20);
            }
            // Strip index 10 is drawn between minutes and seconds.
            if(seconds >= 0 && blinkPhase == ON || seconds <= 0) {
                graphics.setClip(8 + digitWidth + digitWidth / 4 * 3, screenHeight - coinImage.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(coinImage, 8 - 10 * digitWidth + digitWidth + digitWidth / 4 * 3, screenHeight - coinImage.getHeight() - 29, 20);
            }
            // A negative elapsed value gives negative seconds. The seconds cells then show glyph 0
            // only during the blink phase.
            if(seconds >= 0) {
                graphics.setClip(8 + (digitWidth << 1) + (digitWidth >> 1), screenHeight - coinImage.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(coinImage, 8 - seconds / 10 * digitWidth + (digitWidth << 1) + (digitWidth >> 1), screenHeight - coinImage.getHeight() - 29, 20);
                graphics.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - coinImage.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(coinImage, 8 - seconds % 10 * digitWidth + digitWidth * 3 + (digitWidth >> 1), screenHeight - coinImage.getHeight() - 29, 20);
            } else if(blinkPhase == ON) {
                graphics.setClip(8 + (digitWidth << 1) + (digitWidth >> 1), screenHeight - coinImage.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(coinImage, 8 + (digitWidth << 1) + (digitWidth >> 1), screenHeight - coinImage.getHeight() - 29, 20);
                graphics.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - coinImage.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(coinImage, 8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - coinImage.getHeight() - 29, 20);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            String string3 = padLeft(String.valueOf(bonusCounts2[activeIndex]), 2);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(string3, 73, screenHeight - 22, 36);
        } else {
            BitmapFont.drawString(graphics, padLeft(String.valueOf(bonusCounts2[0]), 2), 21, screenHeight - 32 - BitmapFont.getFontHeight() - 5);
            BitmapFont.drawString(graphics, padLeft(String.valueOf(bonusCounts2[1]), 2), 21, screenHeight - 16 - BitmapFont.getFontHeight() - 5);
            // frameImage holds three equal columns, and frameStates[activeIndex] picks one.
            graphics.drawRegion(frameImage, frameImage.getWidth() / 3 * frameStates[activeIndex], 0, frameImage.getWidth() / 3, frameImage.getHeight(), 0, 54, screenHeight - 16 - frameImage.getHeight(), 0);
        }
        String string4 = padLeft(String.valueOf(mineCount), 2);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(string4, 213, screenHeight - 22, 36);
        // Progress counts opened cells plus all flags, so 20 of 81 cells gives 24.
        int n7 = 100 * (markCount + bonusCounts2[0] + bonusCounts2[1]) / (boardCols * boardRows);
        String string5 = padLeft(String.valueOf(n7), 2);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(string5 + "%", n6, screenHeight - 22, 36);
        // Soft-key labels appear only when no message and no dialog are showing.
        if(pendingMessage == null && dialog == null) {
            if(active2 == ON) {
                if(hintState2 == 0) {
                    BitmapFont.drawString(graphics, StorageUtil.getText(176).toUpperCase(), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                    BitmapFont.drawString(graphics, StorageUtil.getText(71).toUpperCase(), screenWidth - alertIcon.stringWidth(StorageUtil.getText(71).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
                } else if(menuOverlay.languageIndex == 3) {
                    BitmapFont.drawString(graphics, StorageUtil.getText(33), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                    BitmapFont.drawString(graphics, StorageUtil.getText(34), screenWidth - alertIcon.stringWidth(StorageUtil.getText(34).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
                } else {
                    BitmapFont.drawString(graphics, StorageUtil.getText(33).toUpperCase(), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                    BitmapFont.drawString(graphics, StorageUtil.getText(34).toUpperCase(), screenWidth - alertIcon.stringWidth(StorageUtil.getText(34).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
                }
            } else if(flagAction == ON) {
                BitmapFont.drawString(graphics, StorageUtil.getText(15).toUpperCase(), screenWidth - alertIcon.stringWidth(StorageUtil.getText(15).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
            } else if(fadeState2 == 0 && hintShown == 0) {
                BitmapFont.drawString(graphics, StorageUtil.getText(176).toUpperCase(), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                BitmapFont.drawString(graphics, StorageUtil.getText(178).toUpperCase(), screenWidth - alertIcon.stringWidth(StorageUtil.getText(178).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
            } else if(fadeState2 == 0 && hintShown >= ON) {
                BitmapFont.drawString(graphics, StorageUtil.getText(177).toUpperCase(), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                BitmapFont.drawString(graphics, StorageUtil.getText(15).toUpperCase(), screenWidth - alertIcon.stringWidth(StorageUtil.getText(15).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
            } else {
                BitmapFont.drawString(graphics, StorageUtil.getText(70).toUpperCase(), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                BitmapFont.drawString(graphics, StorageUtil.getText(8).toUpperCase(), screenWidth - alertIcon.stringWidth(StorageUtil.getText(8).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
            }
        }
        if(hintState == ON) {
            drawInventoryBar(graphics);
        }
    }
}
