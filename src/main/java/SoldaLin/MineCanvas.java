package SoldaLin;

import app.audio.MusicPlayer;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;
import app.font.BitmapFont;
import app.core.ui.Menu;
import app.font.TextPanel;
import SoldaLin.solver.BoardSolver;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MineCanvas extends GameCanvas implements Runnable
{
    private static int screenWidth;
    private static int screenHeight;
    private byte loading;
    public static MusicPlayer soundPlayer;
    public static final Random random;
    private static int frameDelay;
    public static byte ON;
    public static JAmain midlet;
    private int bonusTimeout;
    private static final int[] keyCodesRight;
    public static byte cursor2;
    public static byte menuMode;
    private static int[][] entries;
    private byte phase;
    private static String resourcePath;
    public static BitmapFont font;
    private BitmapFont font2;
    public static Font systemFont;
    private int hintCount;
    private byte activeIndex;
    private byte[] frameStates;
    private int[][] cursorCells;
    private int[][] cursorOffsets;
    private int[] offsets;
    private byte targetIndex;
    private boolean markerVisible;
    private byte animStep;
    private byte animDir;
    private byte active2;
    private byte moveDelay;
    private byte moveRepeat;
    private int flagCount;
    private byte selectedCharacter;
    private byte reloadFlag;
    private int timeBonus;
    private int elapsedSeconds;
    private long lastTick;
    private int timeOffset2;
    private static int cursorSlot;
    private byte[] packedData;
    private byte[] savedBoard;
    private String[] levelFiles;
    private byte[][] itemQuantities;
    private byte[][] mineCounts;
    private int[] cursorHome;
    private static byte baseLives;
    private byte phaseIndex;
    private BoardSolver solver;
    private byte bonusState;
    private AnimatedSprite bonusSprite;
    private int bonusTicks;
    private byte bonusFrame;
    private int bonusCounter;
    private int[] bonusCell;
    private int[] bonusOffset;
    private byte bonusPicked;
    private byte bonusPhase;
    private static int messageY;
    private static int messageX;
    private static int messageAlign;
    private static long lastFrameTime2;
    private static String message;
    private static byte cursorFrameCount;
    private static final int[][] cursorFrames;
    private static AnimatedSprite cursorSprite;
    private static TextPanel dialog;
    private static String dialogText;
    private static byte bonusMode;
    private byte difficulty;
    private byte selectedOpponent;
    private Image boardImage;
    public static final int[] valueTable;
    private Image overlayImage;
    private int messageMode;
    private byte[][] cellFlags;
    private int boardCols;
    private int boardOffsetX;
    private int boardRows;
    private int boardOffsetY;
    private int cellCount;
    private int clearThreshold;
    private int timeLimit;
    private byte actionType;
    private static final int[][][][] characterFrames;
    private static AnimatedSprite boardView;
    private static AnimatedSprite detectorSprite;
    private byte moveState;
    private byte hintState;
    private byte bonusDirection;
    private int pathLength;
    private int dialogScroll;
    private static byte pendingAction;
    private int loadedPlayer;
    private Vector path;
    private byte[] bonusCounts;
    private byte[] careerScores;
    private int coins;
    private int restoredTick;
    public byte difficulty2;
    private byte opponentCharacter;
    private byte bonusType;
    private byte altLevel;
    private int countdownValue;
    private byte readyFlag;
    boolean altGraphics;
    private int bonusSpeed;
    private int bonusBob;
    public byte lastDirection;
    private byte bonusKind;
    private long elapsedTicks;
    private static int[] animIndex;
    private static int[] animDirection;
    private static int enemyCount;
    private int selectedCell;
    private int livesLeft;
    private boolean resumeDone;
    private boolean dirty;
    private boolean exploding;
    private int[] scores;
    private Image statusBar;
    private long pauseStart;
    private byte pauseState;
    private byte blinkTick;
    private Image invBarImage;
    private byte blinkState;
    private int bannerX;
    private int bonusTimer;
    private Image glowImage;
    Image screenBuffer;
    private int tickCounter;

    /**
     * Builds a one-cell-per-step path, so consecutive entries differ by one in a single
     * coordinate. It first gets inside the board bounds, then moves horizontally, then vertically.
     * In mode 0 the path ends one cell short of the target.
     */
    private void buildPath(int startX, int startY, int targetX, int targetY, int mode)
    {
        pathLength = 0;
        offsets[0] = -1;
        offsets[1] = -1;
        targetIndex = -1;
        blinkTick = 0;
        path.removeAllElements();
        actionType = 0;
        if ( startX == targetX && startY == targetY )
        {
            // With start equal to target, mode 0 yields one step to the cell above the target, and
            // any other mode yields an empty path.
            if ( mode == 0 )
            {
                path.addElement(new int[] {targetX, targetY - 1});
            }
            return;
        }
        // walk into the board area first, then towards the target
        while ( mode == ON && startY < boardOffsetY )
        {
            startY++;
            path.addElement(new int[] {startX, startY});
        }
        while ( startX < boardOffsetX )
        {
            startX++;
            path.addElement(new int[] {startX, startY});
        }
        while ( startX > boardCols + boardOffsetX )
        {
            startX--;
            path.addElement(new int[] {startX, startY});
        }
        while ( startY > boardRows + boardOffsetY )
        {
            startY--;
            path.addElement(new int[] {startX, startY});
        }
        while ( startX > targetX )
        {
            startX--;
            path.addElement(new int[] {startX, startY});
        }
        while ( startX < targetX )
        {
            startX++;
            path.addElement(new int[] {startX, startY});
        }
        while ( startY < targetY )
        {
            startY++;
            path.addElement(new int[] {startX, startY});
        }
        while ( startY > targetY )
        {
            startY--;
            path.addElement(new int[] {startX, startY});
        }
        // Mode 0 stops next to the target instead of on it.
        if ( mode == 0 && path.size() > 0 )
        {
            path.removeElementAt(path.size() - 1);
        }
        // The viewport only follows when a path exists and cursor2 is 0.
        if ( path.size() > 0 && cursor2 == 0 )
        {
            updateViewport(cursorCells[activeIndex][0], cursorCells[activeIndex][1]);
        }
    }

    private final void resetGame()
    {
        releaseScreenImages();
        countdownValue = -1;
        readyFlag = ON;
        bannerX = -300;
        offsets[0] = -1;
        offsets[1] = -1;
        targetIndex = -1;
        cursorOffsets[0][0] = cursorOffsets[0][1] = cursorOffsets[1][0] = cursorOffsets[1][1] = 0;
        boardImage = null;
        overlayImage = null;
        loadedPlayer = 0;
        pendingAction = 0;
        actionType = 4;
        markerVisible = false;
        hintState = 0;
        timeBonus = 0;
        flagCount = 0;
        scores[0] = 0;
        scores[1] = 0;
        elapsedSeconds = 0;
        hintCount = 0;
        animStep = 0;
        animDir = 0;
        exploding = false;
        blinkState = 0;
        enemyCount = 0;
        lastFrameTime2 = -1L;
        timeBonus = 0;
        lastTick = 0L;
        elapsedSeconds = 0;
        timeOffset2 = 0;
        setMenuState(1);
        selectedCell = -1;
        livesLeft = 3;
        moveState = 0;
        boardOffsetY = 11;
        boardOffsetX = 11;
        // Both cursors start one column left of the board, so their first path walks into it.
        cursorCells[0][0] = boardOffsetX - 1;
        cursorCells[0][1] = boardOffsetY;
        cursorCells[1][0] = boardOffsetX - 1;
        cursorCells[1][1] = boardOffsetY;
        moveDelay = 0;
        moveRepeat = 0;
        if ( dialog != null )
        {
            dialog.dispose();
        }
        dialog = null;
        dialogText = null;
        dialogScroll = 0;
        pauseStart = -1L;
        pauseState = 0;
        cursorHome[0] = boardOffsetX;
        cursorHome[1] = boardOffsetY;
        bonusState = 0;
        bonusSprite = null;
        bonusTicks = 0;
        bonusFrame = 0;
        bonusCounter = 0;
        bonusCell = new int[] {-1, -1};
        bonusOffset = new int[] {0, 0};
        bonusPicked = 0;
        bonusPhase = 0;
        setMenuState(1);
        // cursorSprite is static and loaded once, while invBarImage is reloaded on every reset.
        if ( cursorSprite == null )
        {
            Image image = StorageUtil.loadImage(resourcePath + "cursore.png");
            cursorSprite = new AnimatedSprite(image, image.getWidth() / cursorFrameCount, image.getHeight());
            cursorSprite.setFrames(cursorFrames[0]);
            resetCursorFrame(0);
        }
        invBarImage = StorageUtil.loadImage(resourcePath + "invbar.png");
    }

    public final void enterState(byte mode, int flag, int kind, byte direction)
    {
        this.difficulty = mode;
        // Resume bookkeeping is reset only for modes 0 and 1.
        if ( this.difficulty == 0 || this.difficulty == 1 )
        {
            resumeDone = false;
            dirty = false;
        }
        // loading and phase drive the progress display. Each flushGraphics shows the next step,
        // from 0 up to 100, and loading is cleared only at the very end.
        loading = ON;
        phase = 0;
        flushGraphics();
        resetGame();
        byte needsNewBoard = 0;
        // Math.abs of nextInt() % 2 yields only 0 or 1. The same idiom bounds the other random
        // values here.
        altLevel = (byte) Math.abs(random.nextInt() % 2);
        if ( direction == 0 )
        {
            bonusType = (byte) flag;
            bonusKind = (byte) kind;
            difficulty2 = selectedCharacter;
            opponentCharacter = selectedOpponent;
            activeIndex = 0;
            elapsedTicks = 0L;
            coins = baseLives;
            restoredTick = baseLives;
            bonusCounts[0] = bonusCounts[1] = bonusCounts[2] = bonusCounts[3] = 0;
            careerScores[0] = careerScores[1] = careerScores[2] = careerScores[3] = 0;
            if ( this.difficulty == 3 )
            {
                // the opponent never gets the player's character
                byte pick = (byte) Math.abs(random.nextInt() % 2);
                if ( difficulty2 == 0 )
                {
                    // With characters 0–2: character 0 gets opponent 1 or 2, character 2 gets 0 or
                    // 1, and character 1 gets 0 or 2.
                    opponentCharacter = (byte) (pick + 1);
                } else if ( difficulty2 == 2 )
                {
                    opponentCharacter = pick;
                } else
                {
                    opponentCharacter = pick;
                    if ( difficulty2 == opponentCharacter )
                    {
                        opponentCharacter++;
                    }
                }
                // Which player starts is random, and loadedPlayer records it.
                activeIndex = (byte) Math.abs(random.nextInt() % 2);
                loadedPlayer = activeIndex;
            }
        } else if ( direction == 1 )
        {
            bonusMode = 0;
        } else if ( direction == 2 )
        {
            reloadFlag = ON;
            bonusMode = 0;
            if ( this.difficulty == 1 )
            {
                saveFreePlay();
                loadedPlayer = activeIndex;
            } else if ( this.difficulty == 0 )
            {
                MineCanvas canvas = this;
                this.difficulty = 0;
                StorageUtil.openStore("MS_Career");
                byte[] data = StorageUtil.readRecord();
                StorageUtil.closeStore();
                byte loadResult;
                // A missing record counts as needing a new board, which also triggers the career
                // intro further down.
                if ( data == null )
                {
                    loadResult = ON;
                } else
                {
                    // little-endian career record
                    canvas.boardCols = data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
                    canvas.boardRows = data[4] & 0xff | (data[5] & 0xff) << 8 | (data[6] & 0xff) << 16 | (data[7] & 0xff) << 24;
                    canvas.difficulty2 = data[8];
                    canvas.bonusType = data[9];
                    canvas.bonusKind = data[10];
                    canvas.coins = data[11] & 0xff | (data[12] & 0xff) << 8 | (data[13] & 0xff) << 16 | (data[14] & 0xff) << 24;
                    canvas.restoredTick = data[15] & 0xff | (data[16] & 0xff) << 8 | (data[17] & 0xff) << 16 | (data[18] & 0xff) << 24;
                    for ( int i = 0; i < canvas.bonusCounts.length; i++ )
                    {
                        canvas.bonusCounts[i] = canvas.careerScores[i] = 0;
                    }
                    canvas.bonusCounts[0] = data[19];
                    canvas.bonusCounts[1] = data[20];
                    canvas.bonusCounts[2] = data[21];
                    canvas.bonusCounts[3] = data[22];
                    canvas.careerScores[0] = data[23];
                    canvas.careerScores[1] = data[24];
                    canvas.careerScores[2] = data[25];
                    canvas.careerScores[3] = data[26];
                    canvas.elapsedSeconds = canvas.timeOffset2 = data[27] & 0xff | (data[28] & 0xff) << 8 | (data[29] & 0xff) << 16
                            | (data[30] & 0xff) << 24;
                    enemyCount = data[31] & 0xff | (data[32] & 0xff) << 8 | (data[33] & 0xff) << 16 | (data[34] & 0xff) << 24;
                    canvas.elapsedTicks = data[35] & 0xff | (data[36] & 0xff) << 8 | (data[37] & 0xff) << 16 | (data[38] & 0xff) << 24
                            | (data[39] & 0xff) << 32 | (data[40] & 0xff) << 40 | (data[41] & 0xff) << 48
                            | (data[42] & 0xff) << 56;
                    byte finished = data[43];
                    if ( finished == 0 )
                    {
                        canvas.packedData = new byte[canvas.boardCols * canvas.boardRows];
                        System.arraycopy(data, 44, canvas.packedData, 0, canvas.packedData.length);
                    } else
                    {
                        // A finished record rolls coins and bonus counts back to the values stored
                        // beside them, and drops the board so a new one is placed.
                        canvas.coins = canvas.restoredTick;
                        for ( int i = 0; i < 4; i++ )
                        {
                            canvas.bonusCounts[i] = canvas.careerScores[i];
                        }
                        canvas.packedData = null;
                    }
                    loadResult = finished;
                }
                needsNewBoard = loadResult;
            }
        }
        phase = 20;
        flushGraphics();
        // Board size always comes from the table for bonusType. The size read from a career record
        // is only used to size packedData.
        boardCols = itemQuantities[bonusType][0];
        boardRows = itemQuantities[bonusType][1];
        // These are the row just above the board and the row just below it.
        bonusBob = boardOffsetY - 1;
        bonusSpeed = boardOffsetY + boardRows;
        if ( bonusType == 1 && altLevel == ON )
        {
            bonusTimer = Math.abs(random.nextInt() % 526);
            for ( int i = 0; i < entries.length; i++ )
            {
                // Scatter entries across the screen, with x from −5 to screenWidth + 4 so some
                // start slightly off the edges, and y from 0 to screenHeight − 1.
                entries[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                entries[i][1] = Math.abs(random.nextInt() % screenHeight);
                entries[i][2] = 1;
                entries[i][3] = Math.abs(random.nextInt() % 3) + 1;
            }
        } else if ( bonusType == 3 )
        {
            for ( int i = 0; i < entries.length; i++ )
            {
                entries[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                entries[i][1] = Math.abs(random.nextInt() % screenHeight);
                entries[i][2] = Math.abs(random.nextInt() % 2);
                entries[i][3] = Math.abs(random.nextInt() % 2) + 1;
            }
        }
        phase = 30;
        flushGraphics();
        cellCount = mineCounts[bonusType][bonusKind];
        // Fixed-point form of 30 × (1 − 2·mines/cells), then scaled by 91749/65535 (about 1.4).
        // For a 10×10 board with 20 mines: 65536 − 26214 = 39322, × 30 >> 16 = 18, × 91749 / 65535
        // = 25. If mines exceed half the cells, the result goes negative.
        clearThreshold = ((65536 - (2 * cellCount << 16) / (boardCols * boardRows)) * 30 >> 16) * 91749 / 65535;
        phase = 35;
        flushGraphics();
        if ( bonusKind == 2 )
        {
            // Time allowance is 23 per mine for bonusKind 2, 20 otherwise, so 20 mines give 460 or
            // 400.
            timeLimit = cellCount * 23;
        } else
        {
            timeLimit = cellCount * 20;
        }
        if ( bonusType == 1 && altLevel == ON )
        {
            loadLevel("2l_10_15_r.mim");
        } else
        {
            loadLevel(levelFiles[bonusType]);
        }
        // This must be allocated before placeMines and before the solver is built, because the
        // solver is handed this same array.
        cellFlags = new byte[boardCols][boardRows];
        // Only a resumed, unfinished career skips placeMines. New games and resumes with no record
        // or a finished one get a new board.
        if ( direction != 2 || direction == 2 && needsNewBoard == ON )
        {
            placeMines(boardCols, boardRows);
            if ( this.difficulty == 0 )
            {
                enterShop((byte) 0);
            } else if ( this.difficulty == 1 || this.difficulty == 3 )
            {
                loadFreePlay();
            }
        }
        phase = 70;
        flushGraphics();
        frameStates[0] = difficulty2;
        frameStates[1] = opponentCharacter;
        // When player 1 starts outside mode 3, phaseIndex keeps its previous value.
        if ( activeIndex == 0 )
        {
            phaseIndex = ON;
        } else if ( activeIndex == 1 && this.difficulty == 3 )
        {
            phaseIndex = 0;
        }
        // boardView is static, so the character sprite from an earlier game is reused rather than
        // reloaded.
        if ( boardView == null )
        {
            loadLevelSprite(frameStates[activeIndex]);
        }
        if ( this.difficulty == 3 )
        {
            solver = new BoardSolver(cellFlags, boardCols, boardRows);
            if ( direction == 2 )
            {
                // Solver state is restored only on resume, and the buffer is released right after.
                solver.importState(savedBoard);
                savedBoard = null;
            }
        }
        phase = 80;
        flushGraphics();
        Image tempImage;
        if ( altGraphics )
        {
            tempImage = StorageUtil.loadImage(resourcePath + "fascio.png");
        } else
        {
            tempImage = StorageUtil.loadImage(resourcePath + "fascio.png");
        }
        // Pixels are copied into an RGB image created with alpha processing on, so per-pixel
        // transparency is kept.
        int[] rgbData = new int[tempImage.getWidth() * tempImage.getHeight()];
        tempImage.getRGB(rgbData, 0, tempImage.getWidth(), 0, 0, tempImage.getWidth(), tempImage.getHeight());
        glowImage = Image.createRGBImage(rgbData, tempImage.getWidth(), tempImage.getHeight(), true);
        if ( direction == 2 )
        {
            showMessage(StorageUtil.getText(keyCodesRight[1]), -1, 4000, font, 0);
        } else if ( active2 == 0 )
        {
            countdownValue = 4;
        }
        loadMenuImages();
        phase = 90;
        flushGraphics();
        if ( soundPlayer != null )
        {
            soundPlayer.stopPlayer();
            MusicPlayer.stopMusic();
        }
        JAmain.collectGarbage();
        if ( active2 == 0 )
        {
            updateViewport(cursorHome[0], cursorHome[1]);
        }
        // A new career board shows the intro instead of starting music. Music starts only for
        // non-career games or resumed careers, with sound setting 1.
        if ( needsNewBoard == ON && this.difficulty == 0 )
        {
            bonusMode = ON;
            showCareerIntro();
        } else if ( soundPlayer != null && Menu.soundSetting == 1 && (this.difficulty != 0 || direction == 2) )
        {
            soundPlayer.playMusic(bonusType);
        }
        phase = 100;
        flushGraphics();
        loading = 0;
        phase = 0;
    }

    private void showMessage(String text, int xOffset, int duration, BitmapFont customFont, int mode)
    {
        this.messageMode = mode;
        this.font2 = customFont;
        // Mode 0 always uses the shared default font, whatever font was passed.
        if ( mode == 0 )
        {
            this.font2 = font;
        }
        bonusTimeout = duration;
        messageY = 0;
        messageX = 0;
        message = text;
        if ( this.font2 != null )
        {
            // Subtraction binds tighter than the shift, so this centres the text: a 240-wide
            // screen with 100-wide text gives 70.
            messageX = screenWidth - this.font2.stringWidth(text) >> 1;
            messageY = screenHeight - BitmapFont.lineHeight() >> 1;
        } else
        {
            // Monospace, plain, small system font, used only when no bitmap font is available.
            systemFont = Font.getFont(32, 0, 8);
            messageX = screenWidth - systemFont.stringWidth(text) >> 1;
            messageY = screenHeight - systemFont.getHeight() >> 1;
        }
        if ( mode == 50000 )
        {
            // start just outside the screen, on the side given by the direction
            if ( this.font2 != null )
            {
                if ( xOffset < 0 )
                {
                    messageX = screenWidth + (this.font2.stringWidth(message) >> 1);
                } else
                {
                    messageX = -(this.font2.stringWidth(message) >> 1);
                }
            } else if ( xOffset < 0 )
            {
                messageX = screenWidth + (systemFont.stringWidth(message) >> 1);
            } else
            {
                messageX = -(systemFont.stringWidth(message) >> 1);
            }
        } else if ( mode == 50002 )
        {
            // ticker above the status bar
            messageX = screenWidth + 1;
            if ( this.font2 != null )
            {
                messageY = screenHeight - statusBar.getHeight() - BitmapFont.lineHeight() - 1;
                // In ticker mode bonusTimeout holds the negative text width instead of a duration,
                // that is, the x where the text has fully left the screen. statusBar must already
                // be loaded.
                bonusTimeout = -this.font2.stringWidth(text);
            } else
            {
                messageY = screenHeight - statusBar.getHeight() - systemFont.getHeight() - 1;
                bonusTimeout = -systemFont.stringWidth(text);
            }
        }
        messageAlign = xOffset;
        lastFrameTime2 = getTime();
    }

    private static void resetCursorFrame(int slot)
    {
        // This only switches to the first frame sequence when the index changed, avoiding a
        // repeated setFrames call.
        if ( animIndex[0] == 0 )
        {
            return;
        }
        animIndex[0] = 0;
        cursorSprite.setFrames(cursorFrames[0]);
    }

    private void setCursorFrame(int frame, int channel)
    {
        if ( boardView != null && channel <= 3 )
        {
            // This skips the frame switch when the frame and direction are unchanged.
            if ( animIndex[cursorSlot] == frame && animDirection[cursorSlot] == channel )
            {
                return;
            }
            animIndex[cursorSlot] = frame;
            animDirection[cursorSlot] = channel;
            if ( activeIndex == 0 )
            {
                // channel >> 1 maps directions 0–1 to frame set 0 and 2–3 to set 1. Directions
                // above 3 are ignored by the check above.
                boardView.setFrames(characterFrames[difficulty2][animIndex[cursorSlot]][channel >> 1]);
            } else
            {
                boardView.setFrames(characterFrames[opponentCharacter][animIndex[cursorSlot]][channel >> 1]);
            }
            // directions 1 and 3 use the mirrored frames
            if ( channel != 1 && channel != 3 )
            {
                boardView.transform = 0;
            } else
            {
                boardView.transform = 2;
            }
            if ( frameStates[activeIndex] == 1 )
            {
                if ( detectorSprite == null )
                {
                    // The detector sprite sheet holds four frames in a row. It is loaded once and
                    // used only for character 1.
                    Image image = StorageUtil.loadImage(resourcePath + "metaldetector.png");
                    detectorSprite = new AnimatedSprite(image, image.getWidth() / 4, image.getHeight());
                }
                if ( bonusDirection == 0 || bonusDirection == 1 )
                {
                    // Each detector frame is shown twice, and directions 0 and 1 use frames 0–1,
                    // the others 2–3.
                    detectorSprite.setFrames(new int[] {0, 0, 1, 1});
                    return;
                }
                detectorSprite.setFrames(new int[] {2, 2, 3, 3});
            }
        }
    }
}
