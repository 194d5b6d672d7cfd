package SoldaLin;

import app.audio.MusicPlayer;
import app.font.BitmapFont;
import app.font.MenuScreen;
import app.font.TextPanel;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import SoldaLin.solver.BoardSolver;

/**
 * Full-screen game canvas and main loop: the board, the result screen, the level setup and the
 * menu bars. It is also the Runnable of its own game thread, so run() executes apart from the MIDP
 * event thread, and fields shared between run() and the key or paint callbacks are read from more
 * than one thread. Much of its state is static, so every instance shares it. Size-dependent
 * fields are computed from the static screen and cell sizes as they stand when the constructor
 * runs.
 *
 * cellFlags holds one byte per cell: the low four bits are the
 * neighbour count, 0x10 a mine, 0x20 or 0x40 a flag set while activeIndex is 0 or 1, and 0x80
 * opened. cellFlags is indexed relative to boardOffsetX/Y, cellTiles by absolute position.
 */
public final class FontCache extends GameCanvas implements Runnable
{
    /**
     * The screen size starts at 240 by 320. Both fields are private and static and are set here
     * first.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Holds the thread that runs this canvas. Keeping the reference lets the loop be joined or
     * checked, and stops a second thread from being started on the same instance.
     */
    private Thread gameThread;
    private byte loadingLevel;
    private ActionThread actionThread;
    private byte digging;
    public static MusicPlayer soundPlayer;
    /**
     * Blank static final. The language requires it to be assigned exactly once during class
     * initialization, and it can never be replaced afterwards.
     *
     * The no-argument Random constructor picks a different seed on each run. Sequences drawn from
     * it therefore cannot be repeated between runs.
     */
    public static final Random random;
    private static int mineChanceRange;
    public static byte ON;
    private byte triangleEdgeMissing;
    public static JAmain gameMidlet;
    private static Graphics bufferGraphics;
    private static long frameStartTime;
    private static int frameDelay;
    private static boolean active;
    // volatile: pause and showNotify set it from other threads while the game loop spins on it
    private static volatile boolean paused;
    /**
     * Many fields here are static, so their values outlive any one canvas. A new FontCache starts
     * with whatever the previous instance left behind unless it resets them.
     */
    private static byte redrawUnderDialog;
    private static int offsetX;
    private static int offsetY;
    private int lastWidth;
    private int lastHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int gapSize;
    private int tileSize;
    private int messageDuration;
    public static boolean soundReloadPending;
    /**
     * Only the array reference is final. The elements can still be overwritten, and every instance
     * sees the change.
     *
     * There are six ids here and five in noticeTextIds. A shared index must stay below 5 to be
     * valid in both.
     */
    private static final int[] resultTextIds;
    private static final int[] noticeTextIds;
    public static byte animationsOff;
    public static byte vibrationOn;
    public static byte diagonalControls;
    private int[][] fadeBuffer;
    private byte fadeState;
    private byte fadeSteps;
    private byte fadeStep;
    private Vector revealQueue;
    /**
     * There are 50 rows of 4 ints, all 0 at start. Writing past row 49 throws.
     *
     * Each entry holds x, y, horizontal drift and fall speed. Rain and snow share the array.
     */
    private static int[][] particles;
    private byte cursorIndex;
    public String loadingText;
    private byte loadProgress;
    private static int heldKeys;
    private static int pressedKeys;
    private static int keyCode;
    private static int lastKey;
    public long lastMoveTime;
    private int moveDelay;
    private static String resourcePrefix;
    private static String resourcePath;
    /**
     * There are four entries, consecutive from 92 to 95.
     */
    private static final int[] turnTextIds;
    public static BitmapFont dialogFont;
    public static BitmapFont smallFont;
    public static BitmapFont font;
    private BitmapFont specialFont;
    public static Font systemFont;
    private int viewCenterY;
    public byte blinkPhase;
    private int cursorTimer;
    private byte activeIndex;
    private byte[] playerCharacters;
    private int[][] playerCells;
    private int[][] offsets;
    private int[] targetCell;
    private byte moveDirection;
    private int tileIndex;
    private boolean explosionDone;
    private int animTick;
    private int animFrame;
    /**
     * There are eighteen entries. Only indices 8 to 11 and 17 are non-zero.
     */
    private static int[] tileLifts;
    private int actorLift;
    private byte toolbarOpen;
    private byte toolMode;
    private byte tutorialStep;
    private Vector[] tutorialSteps;
    private Vector[] stepConditions;
    private Vector allowedKeys;
    private byte stepPhase;
    private int tutorialMessage;
    private byte skipQuestionShown;
    /**
     * Public array, so outside code can change its elements in place without going through this
     * class.
     */
    public byte[] tutorialFlags;
    private byte tutorialActive;
    private Image tutorialImage;
    private static Image[] tileImages;
    private byte gameOverShown;
    private byte levelCleared;
    private int revealedCount;
    private byte selectedSlot;
    private byte hoverIndex;
    private byte reloadFlag;
    private int elapsedSeconds;
    private int savedSeconds;
    private long startTime;
    private long pauseTime;
    private byte timerState;
    private int cachedTime;
    private static int cursorSlot;
    private byte[] packedData;
    private byte[] packedLayer;
    private String[] levelFiles;
    private byte[][] levelSizes;
    private byte[][] mineCounts;
    private int[] cursor;
    private byte started;
    private static byte startingCoins;
    private byte solverMoved;
    /**
     * Byte counters hold -128 to 127 and wrap silently. For example, adding 1 to 127 gives -128,
     * so anything counted past 127 needs a wider type or a cap.
     */
    private byte skipWalk;
    private BoardSolver solver;
    private long radarStartTime;
    private static Image shopIcons;
    private static Image bonusIcons;
    /**
     * bonusPrices, bonusNameIds and bonusDescriptionIds each hold four entries. An index that is valid for one
     * is valid for all three.
     */
    private static final int[] bonusPrices;
    private static final int[] bonusNameIds;
    private static final int[] bonusDescriptionIds;
    /**
     * There are four rows of ten bytes, and the entries lie between -1 and 7. Code that uses an
     * entry as an array index has to treat -1 separately.
     */
    private static byte[][] turnTable;
    /**
     * The layout is 3 rows by 8 entries, and each entry is a one-element array. Reading a value
     * takes a trailing [0].
     */
    private static int[][][] turnFrames;
    /**
     * There are five rows of eight bytes. The literals must stay within -128 to 127 or the array
     * will not compile.
     */
    private static final byte[][] bonusInfo;
    /**
     * There are five groups holding 2, 3, 2, 3 and 2 rows. Row lengths range from 2 to 43, so a
     * loop must bound itself by the row actually in use.
     */
    private static final int[][][] animFrames;
    /**
     * There are fourteen triples. The third value is 0 in the first ten rows and 2 in the last
     * four.
     */
    private static int[][] offsetTable;
    private byte movingUnit;
    private AnimatedSprite bonusSprite;
    private int bonusTimer;
    private byte bonusPhase;
    private int bonusSpeed;
    private int[] bonusPos;
    private int[] bonusOffset;
    private byte bonusBob;
    private byte bobPhase;
    private static MenuScreen menuOverlay;
    public static byte screenState;
    private static byte stateBeforePause;
    private static int messageY;
    private static int messageX;
    private static int messageStep;
    private static long messageStartTime;
    private static String message;
    private static byte cursorColumns;
    /**
     * There is a single row of two frames, so any row index other than 0 throws.
     */
    private static final int[][] cursorFrames;
    private static AnimatedSprite cursorSprite;
    private static TextPanel dialog;
    private static String pendingText;
    private static byte stayInWorld;
    private byte gameMode;
    private byte focusedButton;
    private int choiceIndex;
    private int panelX;
    private int characterBarY;
    private int panelTargetX;
    private int listTargetX;
    private int bannerTargetX;
    private int thumbWidth;
    private int thumbHeight;
    private int margin;
    private int thumbSlant;
    private int panelEdge;
    private int charactersShown;
    private int worldsShown;
    private byte actionReady;
    private int worldBarY;
    private int listX;
    private int barX;
    private int barY;
    private int barSlideX;
    private int barHeight;
    private int thumbBarHeight;
    private long lastStepTime;
    private byte continuing;
    private byte firstPickDone;
    private byte secondSlot;
    private Image characterThumbs;
    private Image characterPreviews;
    private Image[] worldPreviews;
    private Image setupBackground;
    private Image worldThumbs;
    /**
     * There are three entries, filled once here and never replaced in this block.
     */
    private static String[] labels;
    /**
     * Only the reference is final. The array is public, so any class can still change its five
     * elements in place.
     */
    public static final int[] WORLD_NAME_IDS;
    private static byte unlockedCharacters;
    private static byte unlockedWorlds;
    private Image dimOverlay;
    private int fadeRed;
    private int fadeGreen;
    private int fadeBlue;
    private int messageMode;
    private boolean showMines;
    private boolean debugEnabled;
    private byte[][] cellFlags;
    private byte[][][] cellTiles;
    private byte activeLayer;
    private int boardWidth;
    private int boardHeight;
    private int originX;
    private int[][] animTable;
    private int[][] animSettings;
    private int[][] animStates;
    private int boardCols;
    private int boardOffsetX;
    private int boardRows;
    private int boardOffsetY;
    private int mineThreshold;
    private int mineCount;
    private int clearThreshold;
    private int timeBase;
    private byte actionType;
    private int[][] detectorOffsets;
    private int[][][] openMoveOffsets;
    /**
     * The layout is 3 groups by 8 entries by 2 rows, and the row lengths vary from 1 to 30.
     * Reading code has to take each innermost row's own length rather than a fixed count.
     */
    private static final int[][][][] characterFrames;
    /**
     * There are three rows of seven values. That matches the three groups of characterFrames and the
     * three entries in characterFrameWidths and characterAnchors.
     */
    private static final int[][] animDurations;
    /**
     * There are three entries, one per top-level group of characterFrames if indexed alike.
     */
    private static final int[] characterFrameWidths;
    /**
     * There are three rows of two values each, the same count as animDurations.
     */
    private static final int[][] characterAnchors;
    /**
     * There are four entries, and the first three are equal.
     */
    private static final int[] walkSpeeds;
    /**
     * There are four entries, and only index 0 is 1.
     */
    private static final int[] cellSpriteMap;
    /**
     * There are eight entries, with 0 at indices 3, 5 and 7.
     */
    private static final int[] loopFlags;
    private byte flagAfterWalk;
    private static AnimatedSprite characterSprite;
    private static AnimatedSprite propSprite;
    private byte actionStarted;
    private byte turnDone;
    private int stateTicks;
    private byte direction;
    private int pathIndex;
    private int endTicks;
    private static byte resultsShown;
    private int loadedPlayer;
    private Vector path;
    private byte[] bonusCounts;
    private byte[] savedBonusCounts;
    /**
     * Bonus indices in the order they were bought.
     */
    private Vector purchases;
    private byte bombArmed;
    private int coins;
    private int savedCoins;
    public byte playerOneCharacter;
    private byte opponentCharacter;
    private byte world;
    private byte altLevel;
    private int countdown;
    private byte isometric;
    /**
     * No access modifier, so this is package-private. Any class in SoldaLin can read or set it
     * directly.
     */
    boolean alphaSupported;
    private int radarMaxRow;
    private int radarMinRow;
    public byte classicUnlocked;
    public byte[] careerFinished;
    private byte difficultyLevel;
    private long careerSeconds;
    /**
     * animIndex, animDirections and skipAdvance each hold two entries. Index 0 or 1 works for all
     * three.
     */
    private static int[] animIndex;
    private static int[] animDirections;
    private static boolean[] skipAdvance;
    private static int enemyCount;
    private static byte forceRelayout;
    private byte landscape;
    private boolean pendingSound;
    private int[][] mineCoords;
    private int viewCellX;
    private int viewCellY;
    private int viewOffsetX;
    private int viewOffsetY;
    private int shakeX;
    private int shakeY;
    private int drawCols;
    private int drawRowsBase;
    private int cellStepX;
    private int cellStepY;
    private int tileStepX;
    private int tileStepY;
    private static byte cameraMode;
    private int animX;
    private int animY;
    private int camX;
    private int camY;
    private byte radarTicks;
    /**
     * There are eight entries, each between -2 and 1. The sequence rises and falls symmetrically
     * around indices 3 and 4.
     */
    private static final int[] tileBounceOffsets;
    private boolean clockStarted;
    private byte chordDone;
    private boolean dirty;
    private byte flagApplied;
    private static byte fadeAction;
    private Image testImage;
    private static boolean showSplash;
    private static Image[] splashFrames;
    private static boolean showTransitionImage;
    private static int logoIndex;
    private int frameNumber;
    private int lastFrame;
    private boolean mineHit;
    private int[] flagCounts;
    private int pendingCellX;
    private int pendingCellY;
    private int revealOriginX;
    private int revealOriginY;
    private int openedCount;
    private boolean bigClear;
    private boolean pendingFlagMode;
    private boolean cellActionPending;
    private int hitMineX;
    private int hitMineY;
    private byte keepTurn;
    private boolean flagRequested;
    private String[] tileNames;
    private int spriteCount;
    private int[] frameCounts;
    private int[] frameStarts;
    private int[] frameHeights;
    private Image statusBarImage;
    private Image clockDigits;
    private Image frameImage;
    private int digitWidth;
    private int digitHeight;
    private Image explosion;
    private int exploCount;
    private int exploTimer;
    private int[] isoExplosionFrames;
    private int[] classicExplosionFrames;
    private int[] explosionFrames;
    private static int explosionColumns;
    private int explosionLastFrame;
    private long stageStartTime;
    private byte resultStage;
    private byte scoreCounting;
    private int displayedScore;
    private int shownCoins;
    private byte selectedBonus;
    private boolean showHighlight;
    private TextPanel infoPanel;
    private byte shopFocus;
    private Image shopBackground;
    private AnimatedSprite coinSprite;
    private byte previewTick;
    private int[] coinIdleFrames;
    private int[] coinSpinFrames;
    private Image inventoryBar;
    private Image shopBar;
    private byte toolbarClosing;
    private int barOffset;
    private byte toolIndex;
    private int lightningTimer;
    private int[] flashRow;
    private byte flashStep;
    private Image glowImage;
    private Image radarImage;
    Image cursorImage;
    private Image highlightImage;
    /**
     * Short fields top out at 32767. Values stored here, and in the slot fields below, must stay
     * within -32768 to 32767 or they wrap on assignment.
     */
    private short classicCellSize;
    private short tileWidth;
    private short tileHeight;
    private short offsetXFine;
    private short offsetYFine;
    private byte scrollMargin;
    private static String[] checkValues;
    private static byte[] data;
    /**
     * Explicitly set to 0, which matches Java's default for an int field. It is reset on each new
     * instance.
     */
    private int decodedCount = 0;
    private int frameRate;
    private long tickLimit;
    private static long timeOffset;
    private static MIDlet midlet;
    private Image loadingImage;
    /**
     * Starts at 2 for every new instance rather than the default 0. Any code that branches on it
     * sees 2 until it is assigned.
     */
    private byte hashMode = 2;
    /**
     * Always exactly 256 entries, and the reference can never be swapped. Indexes must stay in 0
     * to 255, and an int index reduced with & 0xFF always fits.
     */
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
    private static int checkState;
    /**
     * These values are static but not final, so any code in the class may overwrite them at
     * runtime. Several values repeat across entries, for example 466684096 appears three times, so
     * the entries cannot be told apart by value alone.
     */
    private static int expectedSum0 = 680967568;
    /**
     * The long entries are given int literals. Negative ones are sign-extended, so -1452531105
     * stays -1452531105 as a long rather than becoming a large positive number. When an int and a
     * long are compared, the int is widened the same way.
     */
    private static long expectedSum1 = 466684096;
    private static int expectedSum2 = 2026660720;
    private static long expectedSum3 = 466684096;
    private static int expectedSum4 = 2026660720;
    private static long expectedSum5 = -1452531105;
    private static int expectedSum6 = 167081252;
    private static long expectedSum7 = -1434582211;
    private static int expectedSum8 = 466602166;
    private static long expectedSum9 = 136733739;
    private static int expectedSum10 = 635523310;
    private static long expectedSum11 = -43438693;
    private static int expectedSum12 = -1046724982;
    private static long expectedSum13 = 1922719209;
    private static int expectedSum14 = 153302100;
    private static long expectedSum15 = -654744813;
    private static int expectedSum16 = -1312988850;
    private static long expectedSum17 = -1046724982;
    private static int expectedSum18 = -1635578536;
    private static long expectedSum19 = 466684096;
    /**
     * The option of the last finished ActionThread; 0 lets it call onLoadFinished. shopFirst is the
     * getStayInWorld value under which a career load (gameMode 0) skips onLoadFinished: the shop is shown then.
     */
    static byte pendingOption;
    static final byte shopFirst = 1;

    /**
     * Every field is static, so all state belongs to the class rather than to an instance. A second
     * FontCache would read and overwrite the same values as the first. Nothing is reset per instance;
     * the static block below runs once, when the class is first initialised.
     */
    static {
        // checkValues starts as 20 null slots. Code that reads an entry before it has been filled
        // gets null.
        FontCache.checkValues = new String[20];
        // data is created with exactly 1791 slots. The assignments that follow fill indices 0 to
        // 1790 one by one, so the length here and the last index written must stay in step. Making
        // it shorter throws ArrayIndexOutOfBoundsException during class initialisation, and the
        // class then cannot be used at all.
        FontCache.data = new byte[1791];
        // checkState starts at 0 and is set again here explicitly.
        FontCache.checkState = 0;
        FontCache.screenWidth = 240;
        FontCache.screenHeight = 320;
        // The shared objects below start as null: soundPlayer, gameMidlet, graphics, fonts, images,
        // overlay, dialog and sprites. Anything that draws or plays before they are assigned must
        // allow for null.
        FontCache.soundPlayer = null;
        // Created once and shared through the public static field. Every caller draws from the
        // same sequence.
        random = new Random();
        FontCache.mineChanceRange = 100;
        // ON must be assigned before vibrationOn and forceRelayout copy it. Static initialisers run in
        // textual order, so moving this line below either of them would leave that field holding 0
        // instead of 1.
        FontCache.ON = 1;
        FontCache.gameMidlet = null;
        FontCache.bufferGraphics = null;
        // frameDelay starts at 66, not 0.
        FontCache.frameDelay = 66;
        // active starts true and both pause flags start false.
        FontCache.active = true;
        FontCache.paused = false;
        FontCache.redrawUnderDialog = 0;
        FontCache.cellWidth = 40;
        FontCache.cellHeight = 24;
        FontCache.gapSize = 20;
        FontCache.soundReloadPending = false;
        // The values are consecutive, from 76 to 81.
        resultTextIds = new int[]{76, 77, 78, 79, 80, 81,};
        // The values are consecutive, from 83 to 87, and 82 appears in neither list.
        noticeTextIds = new int[]{83, 84, 85, 86, 87,};
        new Vector<Object>();
        FontCache.animationsOff = 0;
        // This copies the current value of ON, which is 1 at this point. Later changes to ON do
        // not carry over into vibrationOn.
        FontCache.vibrationOn = FontCache.ON;
        FontCache.diagonalControls = 0;
        // heldKeys starts at 0 alongside this fixed 50-row table.
        FontCache.particles = new int[50][4];
        FontCache.heldKeys = 0;
        FontCache.pressedKeys = 0;
        FontCache.keyCode = 0;
        // lastKey starts at -1 rather than 0, so a real key value of 0 can be told apart from the
        // starting state.
        FontCache.lastKey = -1;
        turnTextIds = new int[]{92, 93, 94, 95,};
        FontCache.dialogFont = null;
        FontCache.smallFont = null;
        FontCache.font = null;
        FontCache.systemFont = null;
        // Indices 0 to 7 and 12 to 16 hold 0.
        FontCache.tileLifts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 5, 7, 0, 0, 0, 0, 0, 5,};
        FontCache.cursorSlot = 1;
        // This is stored in a byte, so any value written here later must stay within 127.
        FontCache.startingCoins = 60;
        FontCache.shopIcons = null;
        FontCache.bonusIcons = null;
        // The four costs are in ascending order.
        bonusPrices = new int[]{60, 80, 140, 180,};
        bonusNameIds = new int[]{166, 167, 168, 169,};
        // These IDs are not in numeric order, so they cannot be found by index arithmetic from the
        // first one.
        bonusDescriptionIds = new int[]{101, 102, 103, 100,};
        // Every row has ten entries and -1 appears once per row, each time in a different column.
        FontCache.turnTable = new byte[][]{
                {0, 4, 7, -1, 0, 1, 2, 0, 6, 5,}, {4, 1, -1, 5, 1, 1, 3, 0, 7, 6,},
                {7, -1, 2, 6, 0, 3, 2, 2, 4, 5,}, {-1, 5, 6, 3, 1, 3, 3, 2, 7, 4,},
        };
        // The first two rows differ only in columns 5 and 7.
        FontCache.turnFrames = new int[][][]{
                {{0,}, {0,}, {6,}, {6,}, {19,}, {18,}, {20,}, {18,},},
                {{0,}, {0,}, {6,}, {6,}, {19,}, {12,}, {20,}, {12,},},
                {{0,}, {0,}, {11,}, {11,}, {35,}, {37,}, {36,}, {37,},},
        };
        // Every row ends in 3, and the largest value present is 77.
        bonusInfo = new byte[][]{{6, 20, 50, 0, 2, 1, 10, 3,}, {10, 20, 34, 77, 1, 3, 40, 3,},
                {3, 10, 38, 0, 0, 1, 15, 3,}, {5, 36, 38, 4, 2, 0, 15, 3,}, {5, 21, 50, 3, 3, 2, 15, 3,},};
        // The first group's two rows are identical, ten values each.
        animFrames = new int[][][]{{{0, 1, 2, 3, 4, 4, 4, 4, 5, 5,}, {0, 1, 2, 3, 4, 4, 4, 4, 5, 5,},},
                {
                        {0, 0, 1, 1, 2, 2, 1, 1,},
                        {0, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 5, 5, 5, 5, 6, 6, 6, 6, 5, 5, 5, 5, 6, 6, 6, 6, 5, 5, 5, 5, 6, 6, 6, 6,},
                        {3, 3, 4, 4, 3, 3, 5, 8, 7, 7, 8, 8, 5, 5, 6, 6, 5, 5, 6, 6,},},
                {{0, 1, 2,}, {1, 2,},}, {{0, 0, 1, 2, 2, 1,}, {3, 4,}, {1, 1, 1,},},
                {
                        {0, 0, 0, 0, 1, 1, 1, 1,},
                        {2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,},},};
        // The first column runs down from 8 to -9 and then back up to 0. The second column rises
        // to 4 and falls to 0.
        offsetTable = new int[][]{{8, 2, 0,}, {6, 2, 0,}, {4, 3, 0,}, {2, 3, 0,}, {0, 4, 0,}, {-2, 4, 0,},
                {-5, 3, 0,}, {-7, 3, 0,}, {-9, 2, 0,}, {-7, 1, 0,}, {-5, 0, 2,}, {-3, 0, 2,}, {-1, 0, 2,},
                {0, 0, 2,},};
        // The overlay, dialog and sprite references stay null until assigned elsewhere.
        FontCache.menuOverlay = null;
        FontCache.screenState = 0;
        // stateBeforePause also starts at -1, one value below the zero default of the other byte fields.
        FontCache.stateBeforePause = -1;
        FontCache.messageY = 0;
        FontCache.messageX = 0;
        FontCache.messageStep = 0;
        FontCache.messageStartTime = 0L;
        FontCache.message = null;
        // cursorColumns starts at 2, stored in a byte.
        FontCache.cursorColumns = 2;
        cursorFrames = new int[][]{{0, 1,},};
        FontCache.cursorSprite = null;
        FontCache.dialog = null;
        FontCache.pendingText = null;
        FontCache.stayInWorld = 0;
        // The strings use Unicode escapes. All three share their first characters and differ only
        // in the last one.
        labels = new String[]{"\u73a9\u5bb61", "\u73a9\u5bb62", "\u73a9\u5bb63",};
        WORLD_NAME_IDS = new int[]{170, 171, 172, 173, 174,};
        // unlockedCharacters and unlockedWorlds are bytes starting at 1. Increments past 127 wrap to negative
        // values.
        FontCache.unlockedCharacters = 1;
        FontCache.unlockedWorlds = 1;
        // Each of the three top-level groups has the same shape of 8 by 2. Adding an entry to one
        // group alone breaks that symmetry for any index shared across groups.
        characterFrames = new int[][][][]{
                {
                        {{0,}, {6,},},
                        {{1, 1, 2, 2, 3, 3, 2, 2,}, {7, 7, 8, 8, 9, 9, 8, 8,},},
                        {{12, 12, 12, 13, 13, 13, 14, 14, 13, 13, 13, 14, 14, 0,},
                                {15, 15, 15, 16, 16, 16, 17, 17, 16, 16, 16, 17, 17, 6,},},
                        {{4, 4,}, {4, 4,},}, {{0,}, {6,},},
                        {
                                {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0,},
                                {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0,},},
                        {{10, 10, 10, 11, 11, 11,}, {10, 10, 10, 11, 11, 11,},},
                        {
                                {21, 21, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
                                        22, 22, 22, 22, 22, 22, 22, 22, 22, 22,},
                                {21, 21, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
                                        22, 22, 22, 22, 22, 22, 22, 22, 22, 22,},},},
                {
                        {{0,}, {6,},},
                        {{1, 1, 2, 2, 3, 3, 2, 2,}, {7, 7, 8, 8, 9, 9, 8, 8,},},
                        {{15, 15, 16, 16,}, {17, 17, 18, 18,},}, {{4, 4,}, {4, 4,},}, {{0,}, {6,},},
                        {
                                {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0,},
                                {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0,},},
                        {{10, 10, 10, 11, 11, 11,}, {10, 10, 10, 11, 11, 11,},},
                        {
                                {14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 13, 13, 13, 13, 13, 13,
                                        14, 14, 14, 14, 13, 13, 13, 13, 13, 13,},
                                {14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 13, 13, 13, 13, 13, 13,
                                        14, 14, 14, 14, 13, 13, 13, 13, 13, 13,},},},
                {
                        {{0, 0, 1, 1, 2, 2, 3, 3,}, {11,},},
                        {{4, 4, 5, 5, 6, 6, 7, 7,}, {12, 12, 13, 13, 14, 14, 15, 15,},},
                        {{17, 18, 19, 20, 19, 18,}, {21, 22, 23, 24, 23, 22,},},
                        {{8, 8, 9, 9, 9, 8, 8,}, {8, 8, 9, 9, 9, 8, 8,},},
                        {{0, 0, 1, 1, 2, 2, 3, 3,}, {11,},}, {{10,}, {10,},},
                        {
                                {16, 16, 16, 16, 16, 16, 16, 33, 33, 34, 34,},
                                {16, 16, 16, 16, 16, 16, 16, 33, 33, 34, 34,},},
                        {
                                {0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26,
                                        27, 28, 29, 30, 31, 32, 0,},
                                {0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26, 27, 28, 29, 30, 31, 32, 0, 25, 26,
                                        27, 28, 29, 30, 31, 32, 0,},},},};
        // Every row has exactly seven entries, so one column index is valid in all three rows.
        animDurations = new int[][]{{0, 0, 14, 10, 0, 15, 0,}, {0, 0, 13, 10, 0, 15, 0,},
                {0, 0, 13, 8, 0, 15, 0,},};
        characterFrameWidths = new int[]{35, 28, 68,};
        characterAnchors = new int[][]{{15, 60,}, {15, 63,}, {24, 47,},};
        walkSpeeds = new int[]{98302, 98302, 98302, 124516,};
        int[][] pairs = {{0, 0,}, {0, 0,}, {3, 2,}, {0, 0,}, {3, 2,}, {0, 0,}, {0, 0,}, {3, 2,}, {0, 0,},
                {3, 2,}, {0, 0,}, {3, 2,}, {0, 0,}, {3, 2,}, {0, 0,}, {0, 0,}, {0, 0,}, {0, 0,}, {0, 0,},
                {0, 0,}, {0, 0,}, {0, 0,}, {0, 0,},};
        cellSpriteMap = new int[]{1, 0, 0, 0,};
        loopFlags = new int[]{1, 1, 1, 0, 1, 0, 1, 0,};
        FontCache.characterSprite = null;
        FontCache.propSprite = null;
        FontCache.animIndex = new int[]{0, 0,};
        FontCache.animDirections = new int[]{0, 0,};
        FontCache.skipAdvance = new boolean[]{false, false,};
        FontCache.enemyCount = 0;
        // This takes ON's value at this moment, like vibrationOn does. It relies on ON having been
        // set earlier in this block.
        FontCache.forceRelayout = FontCache.ON;
        FontCache.cameraMode = 0;
        tileBounceOffsets = new int[]{1, 0, -1, -2, -2, -1, 0, 1,};
        FontCache.fadeAction = 0;
        // Music starts enabled, and the transition image starts shown.
        FontCache.showSplash = true;
        FontCache.splashFrames = null;
        FontCache.showTransitionImage = true;
        FontCache.logoIndex = 0;
        // This is set here, so it starts at 6 rather than the int default of 0.
        FontCache.explosionColumns = 6;
        Object o = null;
        byte[] buffer = new byte[1791];
        // The bytes are written one element at a time, covering every index from 0 up to the last
        // slot. Any slot left out of this run would keep the default value 0.
        FontCache.data[0] = 2;
        FontCache.data[1] = 16;
        FontCache.data[2] = 76;
        FontCache.data[3] = 127;
        FontCache.data[4] = -90;
        FontCache.data[5] = -23;
        FontCache.data[6] = -11;
        FontCache.data[7] = 56;
        FontCache.data[8] = 52;
        FontCache.data[9] = -76;
        FontCache.data[10] = 43;
        FontCache.data[11] = -64;
        FontCache.data[12] = 32;
        FontCache.data[13] = 28;
        FontCache.data[14] = -29;
        FontCache.data[15] = 106;
        FontCache.data[16] = 47;
        FontCache.data[17] = 92;
        FontCache.data[18] = -66;
        FontCache.data[19] = -7;
        FontCache.data[20] = 6;
        FontCache.data[21] = 114;
        FontCache.data[22] = -120;
        FontCache.data[23] = 8;
        FontCache.data[24] = -79;
        FontCache.data[25] = 42;
        FontCache.data[26] = 97;
        FontCache.data[27] = -46;
        FontCache.data[28] = 105;
        FontCache.data[29] = 124;
        FontCache.data[30] = -51;
        FontCache.data[31] = 49;
        FontCache.data[32] = 86;
        FontCache.data[33] = 120;
        FontCache.data[34] = -110;
        FontCache.data[35] = -106;
        FontCache.data[36] = 112;
        FontCache.data[37] = 41;
        FontCache.data[38] = 78;
        FontCache.data[39] = 38;
        FontCache.data[40] = 120;
        FontCache.data[41] = -65;
        FontCache.data[42] = -28;
        FontCache.data[43] = 76;
        FontCache.data[44] = -56;
        FontCache.data[45] = 66;
        FontCache.data[46] = -111;
        FontCache.data[47] = 9;
        FontCache.data[48] = -78;
        FontCache.data[49] = -23;
        FontCache.data[50] = 44;
        FontCache.data[51] = 102;
        FontCache.data[52] = -32;
        FontCache.data[53] = -120;
        FontCache.data[54] = -79;
        FontCache.data[55] = -40;
        FontCache.data[56] = -32;
        FontCache.data[57] = -102;
        FontCache.data[58] = 14;
        FontCache.data[59] = -69;
        FontCache.data[60] = -36;
        FontCache.data[61] = 7;
        FontCache.data[62] = -62;
        FontCache.data[63] = -50;
        FontCache.data[64] = 26;
        FontCache.data[65] = -40;
        FontCache.data[66] = -89;
        FontCache.data[67] = 116;
        FontCache.data[68] = -115;
        FontCache.data[69] = -82;
        FontCache.data[70] = -86;
        FontCache.data[71] = 116;
        FontCache.data[72] = 119;
        FontCache.data[73] = -53;
        FontCache.data[74] = 51;
        FontCache.data[75] = 56;
        FontCache.data[76] = 53;
        FontCache.data[77] = 70;
        FontCache.data[78] = -51;
        FontCache.data[79] = -124;
        FontCache.data[80] = -65;
        FontCache.data[81] = -60;
        FontCache.data[82] = -117;
        FontCache.data[83] = 117;
        FontCache.data[84] = 54;
        FontCache.data[85] = 71;
        FontCache.data[86] = 33;
        FontCache.data[87] = 76;
        FontCache.data[88] = -90;
        FontCache.data[89] = 86;
        FontCache.data[90] = -11;
        FontCache.data[91] = -110;
        FontCache.data[92] = -100;
        FontCache.data[93] = -19;
        FontCache.data[94] = -81;
        FontCache.data[95] = 49;
        FontCache.data[96] = 106;
        FontCache.data[97] = -4;
        FontCache.data[98] = -4;
        FontCache.data[99] = -90;
        FontCache.data[100] = 1;
        FontCache.data[101] = 122;
        FontCache.data[102] = -91;
        FontCache.data[103] = 98;
        FontCache.data[104] = -55;
        FontCache.data[105] = -94;
        FontCache.data[106] = -53;
        FontCache.data[107] = 55;
        FontCache.data[108] = 124;
        FontCache.data[109] = 38;
        FontCache.data[110] = -96;
        FontCache.data[111] = -67;
        FontCache.data[112] = -97;
        FontCache.data[113] = -121;
        FontCache.data[114] = -58;
        FontCache.data[115] = 44;
        FontCache.data[116] = -106;
        FontCache.data[117] = 65;
        FontCache.data[118] = 19;
        FontCache.data[119] = 28;
        FontCache.data[120] = 72;
        FontCache.data[121] = -28;
        FontCache.data[122] = 29;
        FontCache.data[123] = -7;
        FontCache.data[124] = -95;
        FontCache.data[125] = 102;
        FontCache.data[126] = 95;
        FontCache.data[127] = 73;
        FontCache.data[128] = 41;
        FontCache.data[129] = 80;
        FontCache.data[130] = -1;
        FontCache.data[131] = 49;
        FontCache.data[132] = 113;
        FontCache.data[133] = 96;
        FontCache.data[134] = 30;
        FontCache.data[135] = -126;
        FontCache.data[136] = 91;
        FontCache.data[137] = 68;
        FontCache.data[138] = -103;
        FontCache.data[139] = 5;
        FontCache.data[140] = -91;
        FontCache.data[141] = 107;
        FontCache.data[142] = 41;
        FontCache.data[143] = -113;
        FontCache.data[144] = 53;
        FontCache.data[145] = -40;
        FontCache.data[146] = -47;
        FontCache.data[147] = -54;
        FontCache.data[148] = -111;
        FontCache.data[149] = 104;
        FontCache.data[150] = 26;
        FontCache.data[151] = 6;
        FontCache.data[152] = -50;
        FontCache.data[153] = 85;
        FontCache.data[154] = 22;
        FontCache.data[155] = 60;
        FontCache.data[156] = 40;
        FontCache.data[157] = 6;
        FontCache.data[158] = 117;
        FontCache.data[159] = -80;
        FontCache.data[160] = -56;
        FontCache.data[161] = -68;
        FontCache.data[162] = 56;
        FontCache.data[163] = -23;
        FontCache.data[164] = 110;
        FontCache.data[165] = -53;
        FontCache.data[166] = -108;
        FontCache.data[167] = -101;
        FontCache.data[168] = -84;
        FontCache.data[169] = -95;
        FontCache.data[170] = 61;
        FontCache.data[171] = 39;
        FontCache.data[172] = 76;
        FontCache.data[173] = 60;
        FontCache.data[174] = 29;
        FontCache.data[175] = -102;
        FontCache.data[176] = -53;
        FontCache.data[177] = -69;
        FontCache.data[178] = -19;
        FontCache.data[179] = 36;
        FontCache.data[180] = 26;
        FontCache.data[181] = 82;
        FontCache.data[182] = -35;
        FontCache.data[183] = -125;
        FontCache.data[184] = -12;
        FontCache.data[185] = 26;
        FontCache.data[186] = -98;
        FontCache.data[187] = 93;
        FontCache.data[188] = -96;
        FontCache.data[189] = -45;
        FontCache.data[190] = -64;
        FontCache.data[191] = -124;
        FontCache.data[192] = -92;
        FontCache.data[193] = -67;
        FontCache.data[194] = -62;
        FontCache.data[195] = -40;
        FontCache.data[196] = -126;
        FontCache.data[197] = -60;
        FontCache.data[198] = 13;
        FontCache.data[199] = -64;
        FontCache.data[200] = -97;
        FontCache.data[201] = -60;
        FontCache.data[202] = -54;
        FontCache.data[203] = 25;
        FontCache.data[204] = 7;
        FontCache.data[205] = -123;
        FontCache.data[206] = 127;
        FontCache.data[207] = 51;
        FontCache.data[208] = -18;
        FontCache.data[209] = 60;
        FontCache.data[210] = -78;
        FontCache.data[211] = 104;
        FontCache.data[212] = -62;
        FontCache.data[213] = 54;
        FontCache.data[214] = -80;
        FontCache.data[215] = -79;
        FontCache.data[216] = 110;
        FontCache.data[217] = 38;
        FontCache.data[218] = -12;
        FontCache.data[219] = 32;
        FontCache.data[220] = -92;
        FontCache.data[221] = -7;
        FontCache.data[222] = -7;
        FontCache.data[223] = 2;
        FontCache.data[224] = 65;
        FontCache.data[225] = 30;
        FontCache.data[226] = -8;
        FontCache.data[227] = -69;
        FontCache.data[228] = 0;
        FontCache.data[229] = -121;
        FontCache.data[230] = -125;
        FontCache.data[231] = -58;
        FontCache.data[232] = -83;
        FontCache.data[233] = -15;
        FontCache.data[234] = 0;
        FontCache.data[235] = 25;
        FontCache.data[236] = -93;
        FontCache.data[237] = 122;
        FontCache.data[238] = 38;
        FontCache.data[239] = 109;
        FontCache.data[240] = 48;
        FontCache.data[241] = -70;
        FontCache.data[242] = 10;
        FontCache.data[243] = -44;
        FontCache.data[244] = -1;
        FontCache.data[245] = -102;
        FontCache.data[246] = 48;
        FontCache.data[247] = 61;
        FontCache.data[248] = 55;
        FontCache.data[249] = 85;
        FontCache.data[250] = 58;
        FontCache.data[251] = -69;
        FontCache.data[252] = 91;
        FontCache.data[253] = -29;
        FontCache.data[254] = 10;
        FontCache.data[255] = -76;
        FontCache.data[256] = 33;
        FontCache.data[257] = 28;
        FontCache.data[258] = -42;
        FontCache.data[259] = -51;
        FontCache.data[260] = -24;
        FontCache.data[261] = 5;
        FontCache.data[262] = 28;
        FontCache.data[263] = 51;
        FontCache.data[264] = 46;
        FontCache.data[265] = -41;
        FontCache.data[266] = -10;
        FontCache.data[267] = 119;
        FontCache.data[268] = 78;
        FontCache.data[269] = -105;
        FontCache.data[270] = -24;
        FontCache.data[271] = 47;
        FontCache.data[272] = -110;
        FontCache.data[273] = 116;
        FontCache.data[274] = 25;
        FontCache.data[275] = 38;
        FontCache.data[276] = -35;
        FontCache.data[277] = -55;
        FontCache.data[278] = 44;
        FontCache.data[279] = 54;
        FontCache.data[280] = -119;
        FontCache.data[281] = 100;
        FontCache.data[282] = 65;
        FontCache.data[283] = 86;
        FontCache.data[284] = 88;
        FontCache.data[285] = 32;
        FontCache.data[286] = -81;
        FontCache.data[287] = -105;
        FontCache.data[288] = 58;
        FontCache.data[289] = -51;
        FontCache.data[290] = 20;
        FontCache.data[291] = -113;
        FontCache.data[292] = -10;
        FontCache.data[293] = 8;
        FontCache.data[294] = 1;
        FontCache.data[295] = 78;
        FontCache.data[296] = 53;
        FontCache.data[297] = 45;
        FontCache.data[298] = -61;
        FontCache.data[299] = -81;
        FontCache.data[300] = 121;
        FontCache.data[301] = -20;
        FontCache.data[302] = 93;
        FontCache.data[303] = -86;
        FontCache.data[304] = -89;
        FontCache.data[305] = -113;
        FontCache.data[306] = -92;
        FontCache.data[307] = 121;
        FontCache.data[308] = 101;
        FontCache.data[309] = -107;
        FontCache.data[310] = 46;
        FontCache.data[311] = 48;
        FontCache.data[312] = -38;
        FontCache.data[313] = 86;
        FontCache.data[314] = -43;
        FontCache.data[315] = 14;
        FontCache.data[316] = 8;
        FontCache.data[317] = -116;
        FontCache.data[318] = 10;
        FontCache.data[319] = -8;
        FontCache.data[320] = -114;
        FontCache.data[321] = -22;
        FontCache.data[322] = 75;
        FontCache.data[323] = 48;
        FontCache.data[324] = 55;
        FontCache.data[325] = 117;
        FontCache.data[326] = -76;
        FontCache.data[327] = -11;
        FontCache.data[328] = 123;
        FontCache.data[329] = 18;
        FontCache.data[330] = 97;
        FontCache.data[331] = 105;
        FontCache.data[332] = -107;
        FontCache.data[333] = -40;
        FontCache.data[334] = -110;
        FontCache.data[335] = 70;
        FontCache.data[336] = 68;
        FontCache.data[337] = -76;
        FontCache.data[338] = -104;
        FontCache.data[339] = 70;
        FontCache.data[340] = -1;
        FontCache.data[341] = -61;
        FontCache.data[342] = 4;
        FontCache.data[343] = -79;
        FontCache.data[344] = -83;
        FontCache.data[345] = -90;
        FontCache.data[346] = 127;
        FontCache.data[347] = -4;
        FontCache.data[348] = 26;
        FontCache.data[349] = 10;
        FontCache.data[350] = -19;
        FontCache.data[351] = 84;
        FontCache.data[352] = 7;
        FontCache.data[353] = 39;
        FontCache.data[354] = 14;
        FontCache.data[355] = 101;
        FontCache.data[356] = -56;
        FontCache.data[357] = -72;
        FontCache.data[358] = 112;
        FontCache.data[359] = -41;
        FontCache.data[360] = 54;
        FontCache.data[361] = -18;
        FontCache.data[362] = 65;
        FontCache.data[363] = -75;
        FontCache.data[364] = 4;
        FontCache.data[365] = -83;
        FontCache.data[366] = 4;
        FontCache.data[367] = 83;
        FontCache.data[368] = 17;
        FontCache.data[369] = -103;
        FontCache.data[370] = 72;
        FontCache.data[371] = -91;
        FontCache.data[372] = -29;
        FontCache.data[373] = -28;
        FontCache.data[374] = -3;
        FontCache.data[375] = -68;
        FontCache.data[376] = 120;
        FontCache.data[377] = 46;
        FontCache.data[378] = -100;
        FontCache.data[379] = 31;
        FontCache.data[380] = 86;
        FontCache.data[381] = -108;
        FontCache.data[382] = -73;
        FontCache.data[383] = 34;
        FontCache.data[384] = 47;
        FontCache.data[385] = 62;
        FontCache.data[386] = 61;
        FontCache.data[387] = -3;
        FontCache.data[388] = -56;
        FontCache.data[389] = 95;
        FontCache.data[390] = -39;
        FontCache.data[391] = -99;
        FontCache.data[392] = 79;
        FontCache.data[393] = 82;
        FontCache.data[394] = -95;
        FontCache.data[395] = 112;
        FontCache.data[396] = -38;
        FontCache.data[397] = 123;
        FontCache.data[398] = 62;
        FontCache.data[399] = 115;
        FontCache.data[400] = 44;
        FontCache.data[401] = 45;
        FontCache.data[402] = -92;
        FontCache.data[403] = 21;
        FontCache.data[404] = -106;
        FontCache.data[405] = 0;
        FontCache.data[406] = -84;
        FontCache.data[407] = 25;
        FontCache.data[408] = 69;
        FontCache.data[409] = 47;
        FontCache.data[410] = -43;
        FontCache.data[411] = 78;
        FontCache.data[412] = -118;
        FontCache.data[413] = -22;
        FontCache.data[414] = -78;
        FontCache.data[415] = -73;
        FontCache.data[416] = -95;
        FontCache.data[417] = -114;
        FontCache.data[418] = -28;
        FontCache.data[419] = 41;
        FontCache.data[420] = 96;
        FontCache.data[421] = -121;
        FontCache.data[422] = -91;
        FontCache.data[423] = 92;
        FontCache.data[424] = 0;
        FontCache.data[425] = 87;
        FontCache.data[426] = -37;
        FontCache.data[427] = -27;
        FontCache.data[428] = -13;
        FontCache.data[429] = -61;
        FontCache.data[430] = 42;
        FontCache.data[431] = -20;
        FontCache.data[432] = 8;
        FontCache.data[433] = -99;
        FontCache.data[434] = 38;
        FontCache.data[435] = 64;
        FontCache.data[436] = -55;
        FontCache.data[437] = 96;
        FontCache.data[438] = -15;
        FontCache.data[439] = 3;
        FontCache.data[440] = 60;
        FontCache.data[441] = 76;
        FontCache.data[442] = -38;
        FontCache.data[443] = 8;
        FontCache.data[444] = 70;
        FontCache.data[445] = 18;
        FontCache.data[446] = -25;
        FontCache.data[447] = 108;
        FontCache.data[448] = -123;
        FontCache.data[449] = -15;
        FontCache.data[450] = 85;
        FontCache.data[451] = 33;
        FontCache.data[452] = 29;
        FontCache.data[453] = 59;
        FontCache.data[454] = 59;
        FontCache.data[455] = -95;
        FontCache.data[456] = 109;
        FontCache.data[457] = 13;
        FontCache.data[458] = 11;
        FontCache.data[459] = 8;
        FontCache.data[460] = 125;
        FontCache.data[461] = -48;
        FontCache.data[462] = -72;
        FontCache.data[463] = 34;
        FontCache.data[464] = 39;
        FontCache.data[465] = -62;
        FontCache.data[466] = -103;
        FontCache.data[467] = -118;
        FontCache.data[468] = 105;
        FontCache.data[469] = 102;
        FontCache.data[470] = 118;
        FontCache.data[471] = 127;
        FontCache.data[472] = 111;
        FontCache.data[473] = -87;
        FontCache.data[474] = -63;
        FontCache.data[475] = -39;
        FontCache.data[476] = 1;
        FontCache.data[477] = -34;
        FontCache.data[478] = -123;
        FontCache.data[479] = 60;
        FontCache.data[480] = 111;
        FontCache.data[481] = 100;
        FontCache.data[482] = 126;
        FontCache.data[483] = -16;
        FontCache.data[484] = 104;
        FontCache.data[485] = -86;
        FontCache.data[486] = 117;
        FontCache.data[487] = -11;
        FontCache.data[488] = 34;
        FontCache.data[489] = -73;
        FontCache.data[490] = 26;
        FontCache.data[491] = -99;
        FontCache.data[492] = 57;
        FontCache.data[493] = 14;
        FontCache.data[494] = -26;
        FontCache.data[495] = -125;
        FontCache.data[496] = 43;
        FontCache.data[497] = 47;
        FontCache.data[498] = -93;
        FontCache.data[499] = 99;
        FontCache.data[500] = 121;
        FontCache.data[501] = 106;
        FontCache.data[502] = -31;
        FontCache.data[503] = 74;
        FontCache.data[504] = -19;
        FontCache.data[505] = 29;
        FontCache.data[506] = -74;
        FontCache.data[507] = -37;
        FontCache.data[508] = -78;
        FontCache.data[509] = 14;
        FontCache.data[510] = 75;
        FontCache.data[511] = -66;
        FontCache.data[512] = -49;
        FontCache.data[513] = -97;
        FontCache.data[514] = 74;
        FontCache.data[515] = 81;
        FontCache.data[516] = 74;
        FontCache.data[517] = 54;
        FontCache.data[518] = 52;
        FontCache.data[519] = -52;
        FontCache.data[520] = 72;
        FontCache.data[521] = 80;
        FontCache.data[522] = -59;
        FontCache.data[523] = -84;
        FontCache.data[524] = -41;
        FontCache.data[525] = 75;
        FontCache.data[526] = 82;
        FontCache.data[527] = 103;
        FontCache.data[528] = -106;
        FontCache.data[529] = -71;
        FontCache.data[530] = -96;
        FontCache.data[531] = -88;
        FontCache.data[532] = -18;
        FontCache.data[533] = 44;
        FontCache.data[534] = 28;
        FontCache.data[535] = -81;
        FontCache.data[536] = 50;
        FontCache.data[537] = 21;
        FontCache.data[538] = -82;
        FontCache.data[539] = -9;
        FontCache.data[540] = 118;
        FontCache.data[541] = -43;
        FontCache.data[542] = 54;
        FontCache.data[543] = -113;
        FontCache.data[544] = 11;
        FontCache.data[545] = 57;
        FontCache.data[546] = -24;
        FontCache.data[547] = -20;
        FontCache.data[548] = -85;
        FontCache.data[549] = -110;
        FontCache.data[550] = 1;
        FontCache.data[551] = -99;
        FontCache.data[552] = 46;
        FontCache.data[553] = -30;
        FontCache.data[554] = 8;
        FontCache.data[555] = -118;
        FontCache.data[556] = 59;
        FontCache.data[557] = -41;
        FontCache.data[558] = -72;
        FontCache.data[559] = 53;
        FontCache.data[560] = 114;
        FontCache.data[561] = 32;
        FontCache.data[562] = 58;
        FontCache.data[563] = -54;
        FontCache.data[564] = 44;
        FontCache.data[565] = -27;
        FontCache.data[566] = -24;
        FontCache.data[567] = 18;
        FontCache.data[568] = -46;
        FontCache.data[569] = -97;
        FontCache.data[570] = 122;
        FontCache.data[571] = -77;
        FontCache.data[572] = 24;
        FontCache.data[573] = 17;
        FontCache.data[574] = -119;
        FontCache.data[575] = -110;
        FontCache.data[576] = 1;
        FontCache.data[577] = -99;
        FontCache.data[578] = 51;
        FontCache.data[579] = 96;
        FontCache.data[580] = 105;
        FontCache.data[581] = -7;
        FontCache.data[582] = 76;
        FontCache.data[583] = 56;
        FontCache.data[584] = 72;
        FontCache.data[585] = 25;
        FontCache.data[586] = -35;
        FontCache.data[587] = 59;
        FontCache.data[588] = -66;
        FontCache.data[589] = -40;
        FontCache.data[590] = 40;
        FontCache.data[591] = -37;
        FontCache.data[592] = 103;
        FontCache.data[593] = -106;
        FontCache.data[594] = 112;
        FontCache.data[595] = 38;
        FontCache.data[596] = 35;
        FontCache.data[597] = 58;
        FontCache.data[598] = 88;
        FontCache.data[599] = -125;
        FontCache.data[600] = -81;
        FontCache.data[601] = 96;
        FontCache.data[602] = 78;
        FontCache.data[603] = 39;
        FontCache.data[604] = -115;
        FontCache.data[605] = -54;
        FontCache.data[606] = 62;
        FontCache.data[607] = -116;
        FontCache.data[608] = -22;
        FontCache.data[609] = 43;
        FontCache.data[610] = 47;
        FontCache.data[611] = 82;
        FontCache.data[612] = -119;
        FontCache.data[613] = -93;
        FontCache.data[614] = -101;
        FontCache.data[615] = -62;
        FontCache.data[616] = 103;
        FontCache.data[617] = -8;
        FontCache.data[618] = -116;
        FontCache.data[619] = -64;
        FontCache.data[620] = 89;
        FontCache.data[621] = -121;
        FontCache.data[622] = -24;
        FontCache.data[623] = -100;
        FontCache.data[624] = 99;
        FontCache.data[625] = 39;
        FontCache.data[626] = 30;
        FontCache.data[627] = -118;
        FontCache.data[628] = -58;
        FontCache.data[629] = -41;
        FontCache.data[630] = -53;
        FontCache.data[631] = -53;
        FontCache.data[632] = 3;
        FontCache.data[633] = 93;
        FontCache.data[634] = 87;
        FontCache.data[635] = 122;
        FontCache.data[636] = -116;
        FontCache.data[637] = 25;
        FontCache.data[638] = 33;
        FontCache.data[639] = 52;
        FontCache.data[640] = -73;
        FontCache.data[641] = -121;
        FontCache.data[642] = 86;
        FontCache.data[643] = 41;
        FontCache.data[644] = -97;
        FontCache.data[645] = -91;
        FontCache.data[646] = 5;
        FontCache.data[647] = 125;
        FontCache.data[648] = 62;
        FontCache.data[649] = -98;
        FontCache.data[650] = 124;
        FontCache.data[651] = 121;
        FontCache.data[652] = -78;
        FontCache.data[653] = 37;
        FontCache.data[654] = 49;
        FontCache.data[655] = 14;
        FontCache.data[656] = -54;
        FontCache.data[657] = 65;
        FontCache.data[658] = 114;
        FontCache.data[659] = -54;
        FontCache.data[660] = 97;
        FontCache.data[661] = -13;
        FontCache.data[662] = 99;
        FontCache.data[663] = 110;
        FontCache.data[664] = 31;
        FontCache.data[665] = -75;
        FontCache.data[666] = -10;
        FontCache.data[667] = -51;
        FontCache.data[668] = -7;
        FontCache.data[669] = 29;
        FontCache.data[670] = -126;
        FontCache.data[671] = 15;
        FontCache.data[672] = 4;
        FontCache.data[673] = -25;
        FontCache.data[674] = -16;
        FontCache.data[675] = 41;
        FontCache.data[676] = -51;
        FontCache.data[677] = -33;
        FontCache.data[678] = 13;
        FontCache.data[679] = 40;
        FontCache.data[680] = -85;
        FontCache.data[681] = -16;
        FontCache.data[682] = -104;
        FontCache.data[683] = 45;
        FontCache.data[684] = 0;
        FontCache.data[685] = 116;
        FontCache.data[686] = -49;
        FontCache.data[687] = 52;
        FontCache.data[688] = -19;
        FontCache.data[689] = 119;
        FontCache.data[690] = -30;
        FontCache.data[691] = -56;
        FontCache.data[692] = 76;
        FontCache.data[693] = 35;
        FontCache.data[694] = -65;
        FontCache.data[695] = 89;
        FontCache.data[696] = 0;
        FontCache.data[697] = -11;
        FontCache.data[698] = -16;
        FontCache.data[699] = 27;
        FontCache.data[700] = -41;
        FontCache.data[701] = -126;
        FontCache.data[702] = 27;
        FontCache.data[703] = 88;
        FontCache.data[704] = 52;
        FontCache.data[705] = 12;
        FontCache.data[706] = -83;
        FontCache.data[707] = -3;
        FontCache.data[708] = -128;
        FontCache.data[709] = -94;
        FontCache.data[710] = -89;
        FontCache.data[711] = 37;
        FontCache.data[712] = -92;
        FontCache.data[713] = -121;
        FontCache.data[714] = 84;
        FontCache.data[715] = -95;
        FontCache.data[716] = -14;
        FontCache.data[717] = 83;
        FontCache.data[718] = -25;
        FontCache.data[719] = 42;
        FontCache.data[720] = -116;
        FontCache.data[721] = 79;
        FontCache.data[722] = -89;
        FontCache.data[723] = -125;
        FontCache.data[724] = 20;
        FontCache.data[725] = -56;
        FontCache.data[726] = -1;
        FontCache.data[727] = 108;
        FontCache.data[728] = -126;
        FontCache.data[729] = 100;
        FontCache.data[730] = 29;
        FontCache.data[731] = -45;
        FontCache.data[732] = -95;
        FontCache.data[733] = 19;
        FontCache.data[734] = -65;
        FontCache.data[735] = -68;
        FontCache.data[736] = 78;
        FontCache.data[737] = -59;
        FontCache.data[738] = 33;
        FontCache.data[739] = 27;
        FontCache.data[740] = -13;
        FontCache.data[741] = 83;
        FontCache.data[742] = 90;
        FontCache.data[743] = -122;
        FontCache.data[744] = -82;
        FontCache.data[745] = 74;
        FontCache.data[746] = 10;
        FontCache.data[747] = 109;
        FontCache.data[748] = -113;
        FontCache.data[749] = 31;
        FontCache.data[750] = -34;
        FontCache.data[751] = -94;
        FontCache.data[752] = 1;
        FontCache.data[753] = -117;
        FontCache.data[754] = -52;
        FontCache.data[755] = -25;
        FontCache.data[756] = -87;
        FontCache.data[757] = 37;
        FontCache.data[758] = -37;
        FontCache.data[759] = 76;
        FontCache.data[760] = 25;
        FontCache.data[761] = 98;
        FontCache.data[762] = 50;
        FontCache.data[763] = 51;
        FontCache.data[764] = 24;
        FontCache.data[765] = -49;
        FontCache.data[766] = 122;
        FontCache.data[767] = -53;
        FontCache.data[768] = -90;
        FontCache.data[769] = -81;
        FontCache.data[770] = 63;
        FontCache.data[771] = -37;
        FontCache.data[772] = 14;
        FontCache.data[773] = -89;
        FontCache.data[774] = 38;
        FontCache.data[775] = -12;
        FontCache.data[776] = -9;
        FontCache.data[777] = -22;
        FontCache.data[778] = 7;
        FontCache.data[779] = 46;
        FontCache.data[780] = -31;
        FontCache.data[781] = -21;
        FontCache.data[782] = 0;
        FontCache.data[783] = -89;
        FontCache.data[784] = 5;
        FontCache.data[785] = -32;
        FontCache.data[786] = 108;
        FontCache.data[787] = -128;
        FontCache.data[788] = -72;
        FontCache.data[789] = 40;
        FontCache.data[790] = 54;
        FontCache.data[791] = -72;
        FontCache.data[792] = -116;
        FontCache.data[793] = 63;
        FontCache.data[794] = -100;
        FontCache.data[795] = 7;
        FontCache.data[796] = -118;
        FontCache.data[797] = -52;
        FontCache.data[798] = 10;
        FontCache.data[799] = 20;
        FontCache.data[800] = 28;
        FontCache.data[801] = -35;
        FontCache.data[802] = -2;
        FontCache.data[803] = -95;
        FontCache.data[804] = 73;
        FontCache.data[805] = -62;
        FontCache.data[806] = 112;
        FontCache.data[807] = -65;
        FontCache.data[808] = -116;
        FontCache.data[809] = -125;
        FontCache.data[810] = -18;
        FontCache.data[811] = -36;
        FontCache.data[812] = 105;
        FontCache.data[813] = 29;
        FontCache.data[814] = -39;
        FontCache.data[815] = -71;
        FontCache.data[816] = 31;
        FontCache.data[817] = 12;
        FontCache.data[818] = 79;
        FontCache.data[819] = 120;
        FontCache.data[820] = 72;
        FontCache.data[821] = -84;
        FontCache.data[822] = 90;
        FontCache.data[823] = -18;
        FontCache.data[824] = -68;
        FontCache.data[825] = 84;
        FontCache.data[826] = -91;
        FontCache.data[827] = 48;
        FontCache.data[828] = 9;
        FontCache.data[829] = 25;
        FontCache.data[830] = -68;
        FontCache.data[831] = 73;
        FontCache.data[832] = -54;
        FontCache.data[833] = -83;
        FontCache.data[834] = 107;
        FontCache.data[835] = 100;
        FontCache.data[836] = 95;
        FontCache.data[837] = 42;
        FontCache.data[838] = -62;
        FontCache.data[839] = 80;
        FontCache.data[840] = 37;
        FontCache.data[841] = 50;
        FontCache.data[842] = -90;
        FontCache.data[843] = -26;
        FontCache.data[844] = -81;
        FontCache.data[845] = -119;
        FontCache.data[846] = 22;
        FontCache.data[847] = -43;
        FontCache.data[848] = 8;
        FontCache.data[849] = -118;
        FontCache.data[850] = -22;
        FontCache.data[851] = 68;
        FontCache.data[852] = 126;
        FontCache.data[853] = 124;
        FontCache.data[854] = -4;
        FontCache.data[855] = 84;
        FontCache.data[856] = 80;
        FontCache.data[857] = -103;
        FontCache.data[858] = 18;
        FontCache.data[859] = -8;
        FontCache.data[860] = 122;
        FontCache.data[861] = -74;
        FontCache.data[862] = 114;
        FontCache.data[863] = -11;
        FontCache.data[864] = -39;
        FontCache.data[865] = -28;
        FontCache.data[866] = 7;
        FontCache.data[867] = -126;
        FontCache.data[868] = 80;
        FontCache.data[869] = -45;
        FontCache.data[870] = -74;
        FontCache.data[871] = 81;
        FontCache.data[872] = 36;
        FontCache.data[873] = -104;
        FontCache.data[874] = 93;
        FontCache.data[875] = -102;
        FontCache.data[876] = 97;
        FontCache.data[877] = 68;
        FontCache.data[878] = -26;
        FontCache.data[879] = 93;
        FontCache.data[880] = 8;
        FontCache.data[881] = 34;
        FontCache.data[882] = 76;
        FontCache.data[883] = 75;
        FontCache.data[884] = 56;
        FontCache.data[885] = -92;
        FontCache.data[886] = 75;
        FontCache.data[887] = -9;
        FontCache.data[888] = 126;
        FontCache.data[889] = -121;
        FontCache.data[890] = -4;
        FontCache.data[891] = -15;
        FontCache.data[892] = -123;
        FontCache.data[893] = -10;
        FontCache.data[894] = -39;
        FontCache.data[895] = -121;
        FontCache.data[896] = 114;
        FontCache.data[897] = -22;
        FontCache.data[898] = 74;
        FontCache.data[899] = 43;
        FontCache.data[900] = -15;
        FontCache.data[901] = -95;
        FontCache.data[902] = 119;
        FontCache.data[903] = -29;
        FontCache.data[904] = 4;
        FontCache.data[905] = -17;
        FontCache.data[906] = 62;
        FontCache.data[907] = -108;
        FontCache.data[908] = -56;
        FontCache.data[909] = 123;
        FontCache.data[910] = 17;
        FontCache.data[911] = -71;
        FontCache.data[912] = 29;
        FontCache.data[913] = -47;
        FontCache.data[914] = 94;
        FontCache.data[915] = 117;
        FontCache.data[916] = 112;
        FontCache.data[917] = 122;
        FontCache.data[918] = -41;
        FontCache.data[919] = -29;
        FontCache.data[920] = 103;
        FontCache.data[921] = -45;
        FontCache.data[922] = -4;
        FontCache.data[923] = 65;
        FontCache.data[924] = 89;
        FontCache.data[925] = 87;
        FontCache.data[926] = 38;
        FontCache.data[927] = 45;
        FontCache.data[928] = -97;
        FontCache.data[929] = 29;
        FontCache.data[930] = 94;
        FontCache.data[931] = -105;
        FontCache.data[932] = 67;
        FontCache.data[933] = -40;
        FontCache.data[934] = -122;
        FontCache.data[935] = 112;
        FontCache.data[936] = 4;
        FontCache.data[937] = 39;
        FontCache.data[938] = -111;
        FontCache.data[939] = -127;
        FontCache.data[940] = -39;
        FontCache.data[941] = -90;
        FontCache.data[942] = 85;
        FontCache.data[943] = 36;
        FontCache.data[944] = -73;
        FontCache.data[945] = 6;
        FontCache.data[946] = 108;
        FontCache.data[947] = 80;
        FontCache.data[948] = 39;
        FontCache.data[949] = 110;
        FontCache.data[950] = -71;
        FontCache.data[951] = 102;
        FontCache.data[952] = 32;
        FontCache.data[953] = 74;
        FontCache.data[954] = -81;
        FontCache.data[955] = -103;
        FontCache.data[956] = 58;
        FontCache.data[957] = -101;
        FontCache.data[958] = -8;
        FontCache.data[959] = 46;
        FontCache.data[960] = 66;
        FontCache.data[961] = -81;
        FontCache.data[962] = -31;
        FontCache.data[963] = -28;
        FontCache.data[964] = 47;
        FontCache.data[965] = 50;
        FontCache.data[966] = 20;
        FontCache.data[967] = -88;
        FontCache.data[968] = -20;
        FontCache.data[969] = -123;
        FontCache.data[970] = -100;
        FontCache.data[971] = -101;
        FontCache.data[972] = 91;
        FontCache.data[973] = -4;
        FontCache.data[974] = -21;
        FontCache.data[975] = -123;
        FontCache.data[976] = -108;
        FontCache.data[977] = -109;
        FontCache.data[978] = 84;
        FontCache.data[979] = -9;
        FontCache.data[980] = -45;
        FontCache.data[981] = -13;
        FontCache.data[982] = -100;
        FontCache.data[983] = 44;
        FontCache.data[984] = -122;
        FontCache.data[985] = 33;
        FontCache.data[986] = 14;
        FontCache.data[987] = 15;
        FontCache.data[988] = 83;
        FontCache.data[989] = 106;
        FontCache.data[990] = 85;
        FontCache.data[991] = 9;
        FontCache.data[992] = 12;
        FontCache.data[993] = 48;
        FontCache.data[994] = 84;
        FontCache.data[995] = -4;
        FontCache.data[996] = 47;
        FontCache.data[997] = -3;
        FontCache.data[998] = 46;
        FontCache.data[999] = 37;
        FontCache.data[1000] = -35;
        FontCache.data[1001] = -7;
        FontCache.data[1002] = 87;
        FontCache.data[1003] = -3;
        FontCache.data[1004] = -29;
        FontCache.data[1005] = -110;
        FontCache.data[1006] = 60;
        FontCache.data[1007] = -81;
        FontCache.data[1008] = 4;
        FontCache.data[1009] = -49;
        FontCache.data[1010] = 70;
        FontCache.data[1011] = -33;
        FontCache.data[1012] = 92;
        FontCache.data[1013] = 34;
        FontCache.data[1014] = -22;
        FontCache.data[1015] = -45;
        FontCache.data[1016] = 3;
        FontCache.data[1017] = 30;
        FontCache.data[1018] = 62;
        FontCache.data[1019] = -53;
        FontCache.data[1020] = 43;
        FontCache.data[1021] = 105;
        FontCache.data[1022] = 32;
        FontCache.data[1023] = -75;
        FontCache.data[1024] = -109;
        FontCache.data[1025] = 8;
        FontCache.data[1026] = -85;
        FontCache.data[1027] = -45;
        FontCache.data[1028] = -98;
        FontCache.data[1029] = -82;
        FontCache.data[1030] = 88;
        FontCache.data[1031] = 117;
        FontCache.data[1032] = 101;
        FontCache.data[1033] = 37;
        FontCache.data[1034] = -44;
        FontCache.data[1035] = -65;
        FontCache.data[1036] = -106;
        FontCache.data[1037] = -110;
        FontCache.data[1038] = -40;
        FontCache.data[1039] = -117;
        FontCache.data[1040] = -125;
        FontCache.data[1041] = -111;
        FontCache.data[1042] = -80;
        FontCache.data[1043] = -77;
        FontCache.data[1044] = -117;
        FontCache.data[1045] = 55;
        FontCache.data[1046] = -60;
        FontCache.data[1047] = 33;
        FontCache.data[1048] = -80;
        FontCache.data[1049] = 88;
        FontCache.data[1050] = -116;
        FontCache.data[1051] = 89;
        FontCache.data[1052] = -95;
        FontCache.data[1053] = 92;
        FontCache.data[1054] = 121;
        FontCache.data[1055] = -100;
        FontCache.data[1056] = 48;
        FontCache.data[1057] = -112;
        FontCache.data[1058] = -128;
        FontCache.data[1059] = -49;
        FontCache.data[1060] = 43;
        FontCache.data[1061] = 80;
        FontCache.data[1062] = 51;
        FontCache.data[1063] = 2;
        FontCache.data[1064] = -25;
        FontCache.data[1065] = 30;
        FontCache.data[1066] = 78;
        FontCache.data[1067] = -61;
        FontCache.data[1068] = -88;
        FontCache.data[1069] = 11;
        FontCache.data[1070] = -69;
        FontCache.data[1071] = 39;
        FontCache.data[1072] = -12;
        FontCache.data[1073] = 6;
        FontCache.data[1074] = -53;
        FontCache.data[1075] = 25;
        FontCache.data[1076] = -116;
        FontCache.data[1077] = -89;
        FontCache.data[1078] = 89;
        FontCache.data[1079] = 26;
        FontCache.data[1080] = 64;
        FontCache.data[1081] = 79;
        FontCache.data[1082] = 103;
        FontCache.data[1083] = -53;
        FontCache.data[1084] = 127;
        FontCache.data[1085] = -15;
        FontCache.data[1086] = 90;
        FontCache.data[1087] = 85;
        FontCache.data[1088] = -49;
        FontCache.data[1089] = 103;
        FontCache.data[1090] = -71;
        FontCache.data[1091] = 120;
        FontCache.data[1092] = 6;
        FontCache.data[1093] = -63;
        FontCache.data[1094] = -125;
        FontCache.data[1095] = -61;
        FontCache.data[1096] = -58;
        FontCache.data[1097] = -67;
        FontCache.data[1098] = -128;
        FontCache.data[1099] = 85;
        FontCache.data[1100] = -79;
        FontCache.data[1101] = 60;
        FontCache.data[1102] = -67;
        FontCache.data[1103] = 65;
        FontCache.data[1104] = -14;
        FontCache.data[1105] = -26;
        FontCache.data[1106] = -1;
        FontCache.data[1107] = -40;
        FontCache.data[1108] = -57;
        FontCache.data[1109] = 1;
        FontCache.data[1110] = -10;
        FontCache.data[1111] = -54;
        FontCache.data[1112] = 70;
        FontCache.data[1113] = 66;
        FontCache.data[1114] = -12;
        FontCache.data[1115] = 75;
        FontCache.data[1116] = 10;
        FontCache.data[1117] = 66;
        FontCache.data[1118] = 87;
        FontCache.data[1119] = 84;
        FontCache.data[1120] = -39;
        FontCache.data[1121] = 72;
        FontCache.data[1122] = -26;
        FontCache.data[1123] = -43;
        FontCache.data[1124] = 4;
        FontCache.data[1125] = -19;
        FontCache.data[1126] = 42;
        FontCache.data[1127] = 7;
        FontCache.data[1128] = -98;
        FontCache.data[1129] = -59;
        FontCache.data[1130] = -85;
        FontCache.data[1131] = 25;
        FontCache.data[1132] = -67;
        FontCache.data[1133] = 46;
        FontCache.data[1134] = -96;
        FontCache.data[1135] = -10;
        FontCache.data[1136] = -62;
        FontCache.data[1137] = -84;
        FontCache.data[1138] = -1;
        FontCache.data[1139] = 30;
        FontCache.data[1140] = 83;
        FontCache.data[1141] = 66;
        FontCache.data[1142] = -12;
        FontCache.data[1143] = -97;
        FontCache.data[1144] = -85;
        FontCache.data[1145] = 29;
        FontCache.data[1146] = -86;
        FontCache.data[1147] = 114;
        FontCache.data[1148] = -114;
        FontCache.data[1149] = -52;
        FontCache.data[1150] = -108;
        FontCache.data[1151] = 97;
        FontCache.data[1152] = 106;
        FontCache.data[1153] = 49;
        FontCache.data[1154] = 96;
        FontCache.data[1155] = -92;
        FontCache.data[1156] = 66;
        FontCache.data[1157] = -100;
        FontCache.data[1158] = -23;
        FontCache.data[1159] = 18;
        FontCache.data[1160] = -39;
        FontCache.data[1161] = -105;
        FontCache.data[1162] = -77;
        FontCache.data[1163] = -83;
        FontCache.data[1164] = 11;
        FontCache.data[1165] = 79;
        FontCache.data[1166] = -98;
        FontCache.data[1167] = -109;
        FontCache.data[1168] = 40;
        FontCache.data[1169] = -106;
        FontCache.data[1170] = -78;
        FontCache.data[1171] = -75;
        FontCache.data[1172] = 103;
        FontCache.data[1173] = -5;
        FontCache.data[1174] = -61;
        FontCache.data[1175] = -16;
        FontCache.data[1176] = 87;
        FontCache.data[1177] = -12;
        FontCache.data[1178] = 3;
        FontCache.data[1179] = -123;
        FontCache.data[1180] = 97;
        FontCache.data[1181] = -88;
        FontCache.data[1182] = -113;
        FontCache.data[1183] = -101;
        FontCache.data[1184] = -70;
        FontCache.data[1185] = 112;
        FontCache.data[1186] = 38;
        FontCache.data[1187] = 8;
        FontCache.data[1188] = -24;
        FontCache.data[1189] = -111;
        FontCache.data[1190] = 76;
        FontCache.data[1191] = -50;
        FontCache.data[1192] = -60;
        FontCache.data[1193] = 66;
        FontCache.data[1194] = -55;
        FontCache.data[1195] = -104;
        FontCache.data[1196] = -17;
        FontCache.data[1197] = -34;
        FontCache.data[1198] = -48;
        FontCache.data[1199] = 102;
        FontCache.data[1200] = -12;
        FontCache.data[1201] = 4;
        FontCache.data[1202] = -120;
        FontCache.data[1203] = 78;
        FontCache.data[1204] = -82;
        FontCache.data[1205] = -26;
        FontCache.data[1206] = -34;
        FontCache.data[1207] = -100;
        FontCache.data[1208] = 49;
        FontCache.data[1209] = 95;
        FontCache.data[1210] = 49;
        FontCache.data[1211] = 11;
        FontCache.data[1212] = 34;
        FontCache.data[1213] = 26;
        FontCache.data[1214] = -10;
        FontCache.data[1215] = -98;
        FontCache.data[1216] = 102;
        FontCache.data[1217] = -1;
        FontCache.data[1218] = 79;
        FontCache.data[1219] = 34;
        FontCache.data[1220] = -19;
        FontCache.data[1221] = -62;
        FontCache.data[1222] = 117;
        FontCache.data[1223] = -20;
        FontCache.data[1224] = -59;
        FontCache.data[1225] = -19;
        FontCache.data[1226] = 112;
        FontCache.data[1227] = 8;
        FontCache.data[1228] = -124;
        FontCache.data[1229] = -31;
        FontCache.data[1230] = -64;
        FontCache.data[1231] = -51;
        FontCache.data[1232] = 5;
        FontCache.data[1233] = -37;
        FontCache.data[1234] = -105;
        FontCache.data[1235] = 77;
        FontCache.data[1236] = 55;
        FontCache.data[1237] = 123;
        FontCache.data[1238] = 101;
        FontCache.data[1239] = 50;
        FontCache.data[1240] = 71;
        FontCache.data[1241] = -19;
        FontCache.data[1242] = 78;
        FontCache.data[1243] = -87;
        FontCache.data[1244] = -7;
        FontCache.data[1245] = -103;
        FontCache.data[1246] = 2;
        FontCache.data[1247] = 126;
        FontCache.data[1248] = 88;
        FontCache.data[1249] = -29;
        FontCache.data[1250] = -83;
        FontCache.data[1251] = -91;
        FontCache.data[1252] = 18;
        FontCache.data[1253] = -29;
        FontCache.data[1254] = -54;
        FontCache.data[1255] = 3;
        FontCache.data[1256] = -68;
        FontCache.data[1257] = 12;
        FontCache.data[1258] = 45;
        FontCache.data[1259] = -57;
        FontCache.data[1260] = 114;
        FontCache.data[1261] = -92;
        FontCache.data[1262] = -45;
        FontCache.data[1263] = -16;
        FontCache.data[1264] = 56;
        FontCache.data[1265] = 26;
        FontCache.data[1266] = -103;
        FontCache.data[1267] = -17;
        FontCache.data[1268] = 36;
        FontCache.data[1269] = -58;
        FontCache.data[1270] = 27;
        FontCache.data[1271] = 61;
        FontCache.data[1272] = -54;
        FontCache.data[1273] = -92;
        FontCache.data[1274] = 98;
        FontCache.data[1275] = 102;
        FontCache.data[1276] = 46;
        FontCache.data[1277] = 19;
        FontCache.data[1278] = 65;
        FontCache.data[1279] = -34;
        FontCache.data[1280] = -92;
        FontCache.data[1281] = -25;
        FontCache.data[1282] = -59;
        FontCache.data[1283] = -124;
        FontCache.data[1284] = 24;
        FontCache.data[1285] = 21;
        FontCache.data[1286] = 38;
        FontCache.data[1287] = -79;
        FontCache.data[1288] = 56;
        FontCache.data[1289] = -54;
        FontCache.data[1290] = 10;
        FontCache.data[1291] = 74;
        FontCache.data[1292] = -45;
        FontCache.data[1293] = -80;
        FontCache.data[1294] = 52;
        FontCache.data[1295] = -44;
        FontCache.data[1296] = -62;
        FontCache.data[1297] = -126;
        FontCache.data[1298] = -31;
        FontCache.data[1299] = -69;
        FontCache.data[1300] = -50;
        FontCache.data[1301] = -6;
        FontCache.data[1302] = -56;
        FontCache.data[1303] = -47;
        FontCache.data[1304] = 1;
        FontCache.data[1305] = 89;
        FontCache.data[1306] = -81;
        FontCache.data[1307] = -49;
        FontCache.data[1308] = 60;
        FontCache.data[1309] = 24;
        FontCache.data[1310] = 93;
        FontCache.data[1311] = -80;
        FontCache.data[1312] = 25;
        FontCache.data[1313] = -52;
        FontCache.data[1314] = 57;
        FontCache.data[1315] = -106;
        FontCache.data[1316] = -100;
        FontCache.data[1317] = -57;
        FontCache.data[1318] = 8;
        FontCache.data[1319] = 41;
        FontCache.data[1320] = -93;
        FontCache.data[1321] = 10;
        FontCache.data[1322] = 50;
        FontCache.data[1323] = 30;
        FontCache.data[1324] = 67;
        FontCache.data[1325] = -68;
        FontCache.data[1326] = -98;
        FontCache.data[1327] = -112;
        FontCache.data[1328] = 37;
        FontCache.data[1329] = -60;
        FontCache.data[1330] = 38;
        FontCache.data[1331] = 34;
        FontCache.data[1332] = -78;
        FontCache.data[1333] = -100;
        FontCache.data[1334] = 71;
        FontCache.data[1335] = 112;
        FontCache.data[1336] = 97;
        FontCache.data[1337] = -76;
        FontCache.data[1338] = 88;
        FontCache.data[1339] = -112;
        FontCache.data[1340] = -86;
        FontCache.data[1341] = 114;
        FontCache.data[1342] = -60;
        FontCache.data[1343] = 91;
        FontCache.data[1344] = -30;
        FontCache.data[1345] = -104;
        FontCache.data[1346] = 6;
        FontCache.data[1347] = -72;
        FontCache.data[1348] = 83;
        FontCache.data[1349] = 23;
        FontCache.data[1350] = 48;
        FontCache.data[1351] = 89;
        FontCache.data[1352] = -30;
        FontCache.data[1353] = 103;
        FontCache.data[1354] = -116;
        FontCache.data[1355] = 108;
        FontCache.data[1356] = 62;
        FontCache.data[1357] = -8;
        FontCache.data[1358] = -33;
        FontCache.data[1359] = 66;
        FontCache.data[1360] = -126;
        FontCache.data[1361] = 47;
        FontCache.data[1362] = -32;
        FontCache.data[1363] = -46;
        FontCache.data[1364] = 93;
        FontCache.data[1365] = -106;
        FontCache.data[1366] = 0;
        FontCache.data[1367] = -29;
        FontCache.data[1368] = 11;
        FontCache.data[1369] = 25;
        FontCache.data[1370] = 25;
        FontCache.data[1371] = -114;
        FontCache.data[1372] = -34;
        FontCache.data[1373] = 47;
        FontCache.data[1374] = 119;
        FontCache.data[1375] = 109;
        FontCache.data[1376] = -112;
        FontCache.data[1377] = -31;
        FontCache.data[1378] = -125;
        FontCache.data[1379] = -126;
        FontCache.data[1380] = -31;
        FontCache.data[1381] = 44;
        FontCache.data[1382] = 127;
        FontCache.data[1383] = -63;
        FontCache.data[1384] = 88;
        FontCache.data[1385] = 36;
        FontCache.data[1386] = -13;
        FontCache.data[1387] = -14;
        FontCache.data[1388] = 41;
        FontCache.data[1389] = -32;
        FontCache.data[1390] = 106;
        FontCache.data[1391] = -65;
        FontCache.data[1392] = -19;
        FontCache.data[1393] = 6;
        FontCache.data[1394] = -95;
        FontCache.data[1395] = -73;
        FontCache.data[1396] = -42;
        FontCache.data[1397] = -79;
        FontCache.data[1398] = -56;
        FontCache.data[1399] = -36;
        FontCache.data[1400] = -68;
        FontCache.data[1401] = 93;
        FontCache.data[1402] = -66;
        FontCache.data[1403] = 72;
        FontCache.data[1404] = -31;
        FontCache.data[1405] = 29;
        FontCache.data[1406] = 30;
        FontCache.data[1407] = -17;
        FontCache.data[1408] = 105;
        FontCache.data[1409] = 8;
        FontCache.data[1410] = -9;
        FontCache.data[1411] = -110;
        FontCache.data[1412] = 105;
        FontCache.data[1413] = -73;
        FontCache.data[1414] = 75;
        FontCache.data[1415] = 76;
        FontCache.data[1416] = -11;
        FontCache.data[1417] = -12;
        FontCache.data[1418] = 79;
        FontCache.data[1419] = 15;
        FontCache.data[1420] = -26;
        FontCache.data[1421] = -115;
        FontCache.data[1422] = 71;
        FontCache.data[1423] = -113;
        FontCache.data[1424] = 71;
        FontCache.data[1425] = 10;
        FontCache.data[1426] = 8;
        FontCache.data[1427] = -36;
        FontCache.data[1428] = -86;
        FontCache.data[1429] = 24;
        FontCache.data[1430] = -58;
        FontCache.data[1431] = -113;
        FontCache.data[1432] = -25;
        FontCache.data[1433] = 100;
        FontCache.data[1434] = -112;
        FontCache.data[1435] = 74;
        FontCache.data[1436] = -72;
        FontCache.data[1437] = -127;
        FontCache.data[1438] = -102;
        FontCache.data[1439] = -8;
        FontCache.data[1440] = 4;
        FontCache.data[1441] = -6;
        FontCache.data[1442] = 108;
        FontCache.data[1443] = 54;
        FontCache.data[1444] = 11;
        FontCache.data[1445] = 114;
        FontCache.data[1446] = -56;
        FontCache.data[1447] = 110;
        FontCache.data[1448] = 112;
        FontCache.data[1449] = 98;
        FontCache.data[1450] = 55;
        FontCache.data[1451] = 61;
        FontCache.data[1452] = -83;
        FontCache.data[1453] = -30;
        FontCache.data[1454] = 11;
        FontCache.data[1455] = -113;
        FontCache.data[1456] = -69;
        FontCache.data[1457] = 112;
        FontCache.data[1458] = -111;
        FontCache.data[1459] = 108;
        FontCache.data[1460] = 7;
        FontCache.data[1461] = 5;
        FontCache.data[1462] = 47;
        FontCache.data[1463] = 95;
        FontCache.data[1464] = -82;
        FontCache.data[1465] = 36;
        FontCache.data[1466] = 92;
        FontCache.data[1467] = -79;
        FontCache.data[1468] = 95;
        FontCache.data[1469] = -36;
        FontCache.data[1470] = -44;
        FontCache.data[1471] = 64;
        FontCache.data[1472] = -79;
        FontCache.data[1473] = 16;
        FontCache.data[1474] = -77;
        FontCache.data[1475] = 14;
        FontCache.data[1476] = -54;
        FontCache.data[1477] = -19;
        FontCache.data[1478] = -103;
        FontCache.data[1479] = -67;
        FontCache.data[1480] = -12;
        FontCache.data[1481] = 95;
        FontCache.data[1482] = 78;
        FontCache.data[1483] = 86;
        FontCache.data[1484] = -69;
        FontCache.data[1485] = -4;
        FontCache.data[1486] = 21;
        FontCache.data[1487] = -48;
        FontCache.data[1488] = 15;
        FontCache.data[1489] = -68;
        FontCache.data[1490] = 15;
        FontCache.data[1491] = -12;
        FontCache.data[1492] = 93;
        FontCache.data[1493] = 54;
        FontCache.data[1494] = -118;
        FontCache.data[1495] = -94;
        FontCache.data[1496] = 91;
        FontCache.data[1497] = -69;
        FontCache.data[1498] = 93;
        FontCache.data[1499] = -50;
        FontCache.data[1500] = 8;
        FontCache.data[1501] = 23;
        FontCache.data[1502] = 24;
        FontCache.data[1503] = 114;
        FontCache.data[1504] = -58;
        FontCache.data[1505] = 93;
        FontCache.data[1506] = 29;
        FontCache.data[1507] = 115;
        FontCache.data[1508] = 14;
        FontCache.data[1509] = 58;
        FontCache.data[1510] = 85;
        FontCache.data[1511] = 87;
        FontCache.data[1512] = -122;
        FontCache.data[1513] = -34;
        FontCache.data[1514] = -22;
        FontCache.data[1515] = 74;
        FontCache.data[1516] = -28;
        FontCache.data[1517] = 46;
        FontCache.data[1518] = -111;
        FontCache.data[1519] = -50;
        FontCache.data[1520] = -13;
        FontCache.data[1521] = 75;
        FontCache.data[1522] = 49;
        FontCache.data[1523] = -70;
        FontCache.data[1524] = -55;
        FontCache.data[1525] = 5;
        FontCache.data[1526] = -64;
        FontCache.data[1527] = 6;
        FontCache.data[1528] = 33;
        FontCache.data[1529] = 0;
        FontCache.data[1530] = 126;
        FontCache.data[1531] = -101;
        FontCache.data[1532] = 6;
        FontCache.data[1533] = 83;
        FontCache.data[1534] = 44;
        FontCache.data[1535] = -107;
        FontCache.data[1536] = -94;
        FontCache.data[1537] = 108;
        FontCache.data[1538] = -33;
        FontCache.data[1539] = -114;
        FontCache.data[1540] = 23;
        FontCache.data[1541] = 17;
        FontCache.data[1542] = -18;
        FontCache.data[1543] = 33;
        FontCache.data[1544] = -22;
        FontCache.data[1545] = -31;
        FontCache.data[1546] = 59;
        FontCache.data[1547] = -93;
        FontCache.data[1548] = 23;
        FontCache.data[1549] = 90;
        FontCache.data[1550] = 52;
        FontCache.data[1551] = 46;
        FontCache.data[1552] = 42;
        FontCache.data[1553] = -97;
        FontCache.data[1554] = -36;
        FontCache.data[1555] = 118;
        FontCache.data[1556] = 106;
        FontCache.data[1557] = -56;
        FontCache.data[1558] = -47;
        FontCache.data[1559] = 125;
        FontCache.data[1560] = -51;
        FontCache.data[1561] = -115;
        FontCache.data[1562] = 110;
        FontCache.data[1563] = -65;
        FontCache.data[1564] = -24;
        FontCache.data[1565] = 107;
        FontCache.data[1566] = -75;
        FontCache.data[1567] = 63;
        FontCache.data[1568] = -12;
        FontCache.data[1569] = 127;
        FontCache.data[1570] = 122;
        FontCache.data[1571] = -36;
        FontCache.data[1572] = 12;
        FontCache.data[1573] = 117;
        FontCache.data[1574] = 6;
        FontCache.data[1575] = 61;
        FontCache.data[1576] = 86;
        FontCache.data[1577] = -127;
        FontCache.data[1578] = -41;
        FontCache.data[1579] = -37;
        FontCache.data[1580] = -31;
        FontCache.data[1581] = 33;
        FontCache.data[1582] = 78;
        FontCache.data[1583] = -71;
        FontCache.data[1584] = -9;
        FontCache.data[1585] = 74;
        FontCache.data[1586] = -49;
        FontCache.data[1587] = -96;
        FontCache.data[1588] = -59;
        FontCache.data[1589] = 20;
        FontCache.data[1590] = -85;
        FontCache.data[1591] = -84;
        FontCache.data[1592] = -44;
        FontCache.data[1593] = -53;
        FontCache.data[1594] = -70;
        FontCache.data[1595] = 86;
        FontCache.data[1596] = -13;
        FontCache.data[1597] = -110;
        FontCache.data[1598] = 107;
        FontCache.data[1599] = 62;
        FontCache.data[1600] = 52;
        FontCache.data[1601] = 65;
        FontCache.data[1602] = -21;
        FontCache.data[1603] = 74;
        FontCache.data[1604] = 104;
        FontCache.data[1605] = -30;
        FontCache.data[1606] = -50;
        FontCache.data[1607] = -18;
        FontCache.data[1608] = -86;
        FontCache.data[1609] = -79;
        FontCache.data[1610] = -41;
        FontCache.data[1611] = 126;
        FontCache.data[1612] = -53;
        FontCache.data[1613] = -108;
        FontCache.data[1614] = 28;
        FontCache.data[1615] = -62;
        FontCache.data[1616] = -125;
        FontCache.data[1617] = 14;
        FontCache.data[1618] = 97;
        FontCache.data[1619] = -12;
        FontCache.data[1620] = -65;
        FontCache.data[1621] = -97;
        FontCache.data[1622] = 92;
        FontCache.data[1623] = 43;
        FontCache.data[1624] = 117;
        FontCache.data[1625] = -126;
        FontCache.data[1626] = 34;
        FontCache.data[1627] = 56;
        FontCache.data[1628] = 86;
        FontCache.data[1629] = 19;
        FontCache.data[1630] = -117;
        FontCache.data[1631] = -14;
        FontCache.data[1632] = 35;
        FontCache.data[1633] = 89;
        FontCache.data[1634] = -122;
        FontCache.data[1635] = 69;
        FontCache.data[1636] = 119;
        FontCache.data[1637] = -107;
        FontCache.data[1638] = -95;
        FontCache.data[1639] = -58;
        FontCache.data[1640] = 95;
        FontCache.data[1641] = -106;
        FontCache.data[1642] = -99;
        FontCache.data[1643] = -78;
        FontCache.data[1644] = -88;
        FontCache.data[1645] = -44;
        FontCache.data[1646] = 87;
        FontCache.data[1647] = 15;
        FontCache.data[1648] = 29;
        FontCache.data[1649] = -67;
        FontCache.data[1650] = 6;
        FontCache.data[1651] = -12;
        FontCache.data[1652] = 6;
        FontCache.data[1653] = 115;
        FontCache.data[1654] = -84;
        FontCache.data[1655] = -29;
        FontCache.data[1656] = -121;
        FontCache.data[1657] = -96;
        FontCache.data[1658] = 121;
        FontCache.data[1659] = 124;
        FontCache.data[1660] = 98;
        FontCache.data[1661] = 83;
        FontCache.data[1662] = 108;
        FontCache.data[1663] = -6;
        FontCache.data[1664] = 43;
        FontCache.data[1665] = -55;
        FontCache.data[1666] = 40;
        FontCache.data[1667] = -10;
        FontCache.data[1668] = 38;
        FontCache.data[1669] = -102;
        FontCache.data[1670] = 92;
        FontCache.data[1671] = 52;
        FontCache.data[1672] = -77;
        FontCache.data[1673] = -110;
        FontCache.data[1674] = 80;
        FontCache.data[1675] = -85;
        FontCache.data[1676] = 13;
        FontCache.data[1677] = 126;
        FontCache.data[1678] = -57;
        FontCache.data[1679] = -29;
        FontCache.data[1680] = 105;
        FontCache.data[1681] = -125;
        FontCache.data[1682] = -117;
        FontCache.data[1683] = 55;
        FontCache.data[1684] = -6;
        FontCache.data[1685] = -117;
        FontCache.data[1686] = 21;
        FontCache.data[1687] = 104;
        FontCache.data[1688] = -20;
        FontCache.data[1689] = -89;
        FontCache.data[1690] = 48;
        FontCache.data[1691] = -69;
        FontCache.data[1692] = 67;
        FontCache.data[1693] = -113;
        FontCache.data[1694] = -126;
        FontCache.data[1695] = -47;
        FontCache.data[1696] = -82;
        FontCache.data[1697] = 33;
        FontCache.data[1698] = 11;
        FontCache.data[1699] = -31;
        FontCache.data[1700] = -97;
        FontCache.data[1701] = -117;
        FontCache.data[1702] = 34;
        FontCache.data[1703] = 100;
        FontCache.data[1704] = 70;
        FontCache.data[1705] = 43;
        FontCache.data[1706] = -31;
        FontCache.data[1707] = 79;
        FontCache.data[1708] = 94;
        FontCache.data[1709] = -31;
        FontCache.data[1710] = -88;
        FontCache.data[1711] = 96;
        FontCache.data[1712] = -72;
        FontCache.data[1713] = -67;
        FontCache.data[1714] = -32;
        FontCache.data[1715] = -18;
        FontCache.data[1716] = 7;
        FontCache.data[1717] = -106;
        FontCache.data[1718] = 119;
        FontCache.data[1719] = -8;
        FontCache.data[1720] = 54;
        FontCache.data[1721] = 64;
        FontCache.data[1722] = 58;
        FontCache.data[1723] = -79;
        FontCache.data[1724] = 111;
        FontCache.data[1725] = -125;
        FontCache.data[1726] = -42;
        FontCache.data[1727] = -73;
        FontCache.data[1728] = -67;
        FontCache.data[1729] = -45;
        FontCache.data[1730] = -42;
        FontCache.data[1731] = -28;
        FontCache.data[1732] = 82;
        FontCache.data[1733] = 20;
        FontCache.data[1734] = 121;
        FontCache.data[1735] = 63;
        FontCache.data[1736] = -99;
        FontCache.data[1737] = 70;
        FontCache.data[1738] = 100;
        FontCache.data[1739] = 66;
        FontCache.data[1740] = -107;
        FontCache.data[1741] = -103;
        FontCache.data[1742] = -8;
        FontCache.data[1743] = 64;
        FontCache.data[1744] = -113;
        FontCache.data[1745] = 30;
        FontCache.data[1746] = -114;
        FontCache.data[1747] = 124;
        FontCache.data[1748] = 56;
        FontCache.data[1749] = 60;
        FontCache.data[1750] = -125;
        FontCache.data[1751] = 29;
        FontCache.data[1752] = -95;
        FontCache.data[1753] = -61;
        FontCache.data[1754] = -22;
        FontCache.data[1755] = -112;
        FontCache.data[1756] = -124;
        FontCache.data[1757] = -81;
        FontCache.data[1758] = 0;
        FontCache.data[1759] = 70;
        FontCache.data[1760] = -64;
        FontCache.data[1761] = -120;
        FontCache.data[1762] = 117;
        FontCache.data[1763] = 10;
        FontCache.data[1764] = 3;
        FontCache.data[1765] = -11;
        FontCache.data[1766] = 68;
        FontCache.data[1767] = 63;
        FontCache.data[1768] = -18;
        FontCache.data[1769] = -99;
        FontCache.data[1770] = 24;
        FontCache.data[1771] = 75;
        FontCache.data[1772] = 100;
        FontCache.data[1773] = 91;
        FontCache.data[1774] = -35;
        FontCache.data[1775] = -96;
        FontCache.data[1776] = -7;
        FontCache.data[1777] = -117;
        FontCache.data[1778] = 21;
        FontCache.data[1779] = 50;
        FontCache.data[1780] = -114;
        FontCache.data[1781] = 101;
        FontCache.data[1782] = 11;
        FontCache.data[1783] = -128;
        FontCache.data[1784] = 118;
        FontCache.data[1785] = 103;
        FontCache.data[1786] = 106;
        FontCache.data[1787] = 15;
        FontCache.data[1788] = -28;
        FontCache.data[1789] = 16;
        // This is the final slot, length minus one. Adding a byte after it needs a larger array
        // above.
        FontCache.data[1790] = 87;
    }

   /**
    * Field defaults come first, then fonts, the game thread, saved unlock data and the fill probe.
    * Anything run() reads must already be set before the thread starts below.
    */
   public FontCache(JAmain midlet, String resPath, String rootPath) {
      super(false);
      this.loadingLevel = 0;
      this.digging = 0;
      this.triangleEdgeMissing = -1;
      this.lastWidth = -1;
      this.lastHeight = -1;
      this.tileSize = cellHeight - gapSize;
      this.messageDuration = 1500;
      this.fadeState = 0;
      this.fadeSteps = 10;
      this.fadeStep = 0;
      this.revealQueue = new Vector();
      this.cursorIndex = 0;
      this.loadingText = "";
      this.loadProgress = 0;
      this.lastMoveTime = -1L;
      this.moveDelay = 250;
      this.specialFont = null;
      // lastHeight was just set to -1, so this yields 0 (-1 / 2 truncates toward zero).
      // loadStatusBarImages later replaces it with a real value.
      this.viewCenterY = lastHeight / 2;
      this.blinkPhase = 0;
      this.cursorTimer = 0;
      this.activeIndex = 0;
      this.playerCharacters = new byte[2];
      this.playerCells = new int[2][2];
      this.offsets = new int[2][2];
      this.targetCell = new int[2];
      this.moveDirection = 0;
      this.explosionDone = false;
      this.animTick = 0;
      this.animFrame = 0;
      this.actorLift = 0;
      this.toolbarOpen = 0;
      this.toolMode = 0;
      this.tutorialMessage = -1;
      this.skipQuestionShown = 0;
      this.tutorialFlags = new byte[]{1, 1, 0, 0};
      this.tutorialActive = 0;
      this.tutorialImage = null;
      this.gameOverShown = 0;
      this.levelCleared = 0;
      this.selectedSlot = -1;
      this.hoverIndex = -1;
      this.timerState = 1;
      this.packedData = null;
      this.packedLayer = null;
      // The two numbers in each file name match the pair at the same index in levelSizes, for
      // example "2l_10_15.mim" and {10, 15}. Keep all three tables at five rows and in the same
      // order.
      this.levelFiles = new String[]{"1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim"};
      this.levelSizes = new byte[][]{{10, 10}, {10, 15}, {15, 15}, {15, 20}, {15, 30}};
      this.mineCounts = new byte[][]{{10, 12, 17}, {17, 20, 24}, {27, 32, 38}, {39, 45, 54}, {63, 72, 86}};
      this.cursor = new int[2];
      this.started = 0;
      this.solverMoved = 0;
      this.skipWalk = 0;
      this.radarStartTime = -1L;
      this.movingUnit = 0;
      this.bonusSprite = null;
      this.bonusPhase = 0;
      this.bonusSpeed = 0;
      this.bonusPos = new int[]{-1, -1};
      this.bonusOffset = new int[]{0, 0};
      this.bonusBob = 0;
      this.bobPhase = 0;
      this.gameMode = -1;
      this.focusedButton = 19;
      this.choiceIndex = 0;
      this.panelX = 0;
      this.characterBarY = 135;
      this.panelTargetX = 0;
      this.listTargetX = 0;
      this.bannerTargetX = 0;
      this.thumbWidth = 28;
      this.thumbHeight = 19;
      this.margin = 2;
      this.thumbSlant = 7;
      this.panelEdge = 23;
      this.charactersShown = 0;
      this.worldsShown = 0;
      this.actionReady = 0;
      this.listX = 0;
      this.barX = 0;
      this.barY = 0;
      this.barSlideX = 0;
      this.barHeight = 0;
      this.thumbBarHeight = 0;
      this.lastStepTime = 0L;
      this.continuing = 0;
      this.firstPickDone = 0;
      this.secondSlot = -1;
      this.characterThumbs = null;
      this.characterPreviews = null;
      this.worldPreviews = null;
      this.setupBackground = null;
      this.worldThumbs = null;
      this.dimOverlay = null;
      this.messageMode = 50001;
      this.showMines = false;
      this.activeLayer = 1;
      this.mineThreshold = 5;
      this.mineCount = 0;
      this.clearThreshold = 0;
      this.timeBase = 0;
      this.actionType = 4;
      this.detectorOffsets = new int[][]{{6, 39}, {6, 39}, {7, 37}, {7, 37}};
      this.openMoveOffsets = new int[][][]{{{0, 0}, {0, 0}, {0, 0}, {5, -4}, {10, -6}, {15, -3}, {0, 0}, {0, 0}, {0, -5}, {0, -8},
            {0, -4}, {0, 0}},
            {{0, 0}, {0, 0}, {0, 0}, {5, -12}, {10, -15}, {15, -13}, {0, 0}, {0, 0}, {0, -5}, {0, -8}, {0, -5},
            {0, 0}}};
      this.flagAfterWalk = 0;
      this.actionStarted = 0;
      this.turnDone = 0;
      this.stateTicks = 0;
      this.direction = 1;
      this.pathIndex = 0;
      this.endTicks = 0;
      this.loadedPlayer = 0;
      this.path = new Vector();
      this.bombArmed = 0;
      this.coins = 0;
      this.savedCoins = 0;
      this.playerOneCharacter = 0;
      this.opponentCharacter = 0;
      this.world = 0;
      this.countdown = -1;
      this.isometric = ON;
      this.alphaSupported = false;
      this.radarMaxRow = -1;
      this.radarMinRow = -1;
      this.classicUnlocked = 0;
      this.careerFinished = new byte[]{0, 0, 0};
      this.difficultyLevel = 0;
      this.careerSeconds = 0L;
      this.landscape = 0;
      this.mineCoords = new int[][]{{0, 9}, {1, 8}, {5, 9}, {8, 3}, {0, 3}, {4, 1}, {5, 5}, {7, 3}, {2, 6}, {4, 2}};
      this.shakeX = 0;
      this.shakeY = 0;
      // This is 16.16 fixed point divided by 65535 rather than 65536, plus 3 spare columns. With
      // screenWidth 240 and cellWidth 24: 15728640 / 24 = 655360, and 655360 / 65535 = 10, giving
      // 13. cellWidth must be non-zero before construction or this throws ArithmeticException.
      this.drawCols = (screenWidth << 16) / cellWidth / 0xffff + 3;
      // This gives twice the visible row count. With screenHeight 320 and cellHeight 32: 655360 <<
      // 1 = 1310720, and 1310720 / 65535 = 20.
      this.drawRowsBase = ((screenHeight << 16) / cellHeight << 1) / 0xffff;
      this.cellStepX = cellWidth / 2;
      this.cellStepY = gapSize / 2;
      // Half a cell, kept in the same 16.16 fixed-point form as the values above.
      this.tileStepX = this.cellStepX << 16;
      this.tileStepY = this.cellStepY << 16;
      this.animX = 0;
      this.animY = 0;
      this.camX = 0;
      this.camY = 0;
      this.radarTicks = 0;
      this.chordDone = 0;
      this.flagApplied = 0;
      this.testImage = null;
      this.mineHit = false;
      this.flagCounts = new int[]{0, 0};
      this.pendingCellX = 0;
      this.pendingCellY = 0;
      this.revealOriginX = -1;
      this.revealOriginY = -1;
      this.openedCount = 0;
      this.bigClear = false;
      this.pendingFlagMode = false;
      this.cellActionPending = false;
      this.hitMineX = 0;
      this.hitMineY = 0;
      this.keepTurn = 0;
      this.flagRequested = false;
      this.exploCount = 0;
      this.exploTimer = 0;
      this.isoExplosionFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
      this.classicExplosionFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6};
      this.explosionFrames = null;
      this.explosionLastFrame = 0;
      this.stageStartTime = 0L;
      this.resultStage = 0;
      this.scoreCounting = 0;
      this.displayedScore = 0;
      this.shownCoins = 0;
      this.selectedBonus = 0;
      this.showHighlight = false;
      this.infoPanel = null;
      this.shopFocus = 1;
      this.shopBackground = null;
      this.coinSprite = null;
      this.previewTick = ON;
      this.coinIdleFrames = new int[]{0, 1, 1, 2, 3, 1, 1, 0};
      this.coinSpinFrames = new int[]{0, 1, 2, 3, 1};
      this.inventoryBar = null;
      this.shopBar = null;
      this.toolbarClosing = 0;
      this.barOffset = 0;
      this.toolIndex = 0;
      // The length is fixed to the screen width at construction time.
      this.flashRow = new int[screenWidth];
      this.flashStep = -1;
      this.glowImage = null;
      this.radarImage = null;
      this.cursorImage = null;
      this.highlightImage = null;
      this.classicCellSize = 20;
      this.tileWidth = 22;
      this.tileHeight = 21;
      this.offsetXFine = 0;
      this.offsetYFine = 0;
      this.scrollMargin = 3;

      try {
         // getAppProperty returns null when the attribute is absent, and the catch absorbs the
         // resulting exception. Debug mode turns on only for the exact value "TRUE".
         if(midlet.getAppProperty("CHEAT").equals("TRUE")) {
            this.debugEnabled = true;
         }
      } catch (Exception ignored) {
         ;
      }

      this.setFullScreenMode(true);
      resourcePath = resPath;
      resourcePrefix = rootPath;

      try {
         // The result of this probe is not stored, so nothing below depends on whether the class
         // exists.
         Class.forName("com.nokia.mid.ui.DirectGraphics");
      } catch (ClassNotFoundException ignored) {
         ;
      }

      bufferGraphics = this.getGraphics();
      gameMidlet = midlet;
      BitmapFont.basePath = resourcePath;

      try {
         // font and smallFont share one instance. If that constructor throws, both stay unset and
         // dialogFont is never attempted.
         font = smallFont = new BitmapFont(1);
         dialogFont = new BitmapFont(0);
      } catch (Exception ignored) {
         ;
      }

      menuOverlay = null;
      active = true;
      paused = false;
      (this.gameThread = new Thread(this)).start();
      JAmain.collectGarbage();
      screenState = ON;
      this.bonusCounts = new byte[4];
      this.savedBonusCounts = new byte[4];

      for(int index = 0; index < this.flashRow.length; ++index) {
         // Every entry gets the same value, 0x99FFFFFF written as a signed int.
         this.flashRow[index] = -1711276033;
      }

      StorageUtil.openStore("MS_Unlocked");
      String unlocked;
      // The record must hold at least six comma-separated numbers that each fit in a byte, for
      // example "3,1,0,1,0,0". Fewer fields or non-numeric text throw here, and nothing in this
      // method catches that.
      if((unlocked = StorageUtil.readString()) != null) {
         unlockedCharacters = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[0]);
         unlockedWorlds = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[1]);
         this.classicUnlocked = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[2]);
         this.careerFinished[0] = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[3]);
         this.careerFinished[1] = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[4]);
         this.careerFinished[2] = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[5]);
      }

      StorageUtil.closeStore();
      this.initFadeBuffer();
      // triangleEdgeMissing is set to -1 above, so this probe always runs when the canvas is constructed.
      if(this.triangleEdgeMissing == -1) {
         // Draw a triangle and read back an edge pixel to see how the device fills it
         this.testImage = Image.createImage(20, 21);
         this.testImage.getGraphics().setColor(0);
         this.testImage.getGraphics().fillTriangle(0, 0, 20, 20, 0, 20);
         int[] pixel = new int[1];
         this.testImage.getRGB(pixel, 0, 1, 0, 20, 1, 1);
         // A new mutable image starts out white, so a pixel of -1 (opaque white) at (0, 20) means
         // the device did not fill the triangle's bottom edge row.
         if(pixel[0] == -1) {
            this.triangleEdgeMissing = ON;
         } else {
            this.triangleEdgeMissing = 0;
         }

         this.testImage = null;
         JAmain.collectGarbage();
      }

      this.fadeIn();
   }

   /**
    * This runs on every size change. It refreshes the Graphics object, then in landscape it loads
    * the language table and builds the dialog, and otherwise releases the dialog.
    */
   protected final synchronized void sizeChanged(int width, int height) {
      bufferGraphics = this.getGraphics();
      this.lastWidth = screenWidth = this.getWidth();
      this.lastHeight = screenHeight = this.getHeight();
      this.initFadeBuffer();
      if(screenWidth > screenHeight) {
         this.landscape = ON;
         StorageUtil.openStore("MS_Settings");
         String settings;
         if((settings = StorageUtil.readString()) != null && settings.length() >= 2) {
            byte language;
            // The language is the single digit at index 2 of the settings string, used to index
            // MenuScreen.languageFiles.
            if((language = Byte.parseByte("" + settings.charAt(2))) != -1) {
               StorageUtil.loadTable(resourcePath + MenuScreen.languageFiles[language]);
            } else {
               StorageUtil.loadTable(resourcePath + MenuScreen.languageFiles[0]);
            }

            if(menuOverlay != null) {
               menuOverlay.languageIndex = language;
            }
         } else {
            StorageUtil.loadTable(resourcePath + MenuScreen.languageFiles[0]);
         }

         // This centres a box two font lines plus 20 pixels tall. With screenHeight 240 and font
         // height 12: (240 - 44) / 2 = 98.
         dialog = new TextPanel(StorageUtil.getText(184), 5, (screenHeight - ((BitmapFont.getFontHeight() << 1) + 20)) / 2, screenWidth - 10, screenHeight, 10, 10, 10, 16 | 128 | 2048, dialogFont);
      } else {
         this.landscape = 0;
         if(dialog != null) {
            dialog.release();
         }

         dialog = null;
      }

   }

   /**
    * Images load only once, while statusBarImage is still null. gameMode 1 or lower (including -1)
    * uses the clock bar, and any other mode uses the multiplier bar. Widths above 240 pick
    * the "v" files.
    */
   private void loadStatusBarImages() {
      if(this.statusBarImage == null) {
         if(this.gameMode <= 1) {
            if(screenWidth <= 240) {
               this.statusBarImage = StorageUtil.loadImage(resourcePath + "menubar.png");
            } else {
               this.statusBarImage = StorageUtil.loadImage(resourcePath + "menubarv.png");
            }

            this.clockDigits = StorageUtil.loadImage(resourcePath + "clock_num.png");
            // The clock strip holds 11 equal glyphs side by side, so a strip 132 pixels wide gives
            // digits 12 pixels wide.
            this.digitWidth = this.clockDigits.getWidth() / 11;
            this.digitHeight = this.clockDigits.getHeight();
         } else {
            if(screenWidth <= 240) {
               this.statusBarImage = StorageUtil.loadImage(resourcePath + "mbar.png");
               this.frameImage = StorageUtil.loadImage(resourcePath + "multip.png");
            } else {
               this.statusBarImage = StorageUtil.loadImage(resourcePath + "mbarv.png");
               this.frameImage = StorageUtil.loadImage(resourcePath + "multipv.png");
            }
         }

         // With screenHeight 320 and a bar 40 pixels tall: (320 - 40 + 15) / 2 = 147.
         this.viewCenterY = (screenHeight - this.statusBarImage.getHeight() + 15) / 2;
      }

   }

   /**
    * Reads the layout written by saveFreePlay. Offset 0 holds isometric; four-byte
    * little-endian ints sit at 1, 5, 9, 17 and 21; single bytes sit at 13 to 16, 25 and 26; board
    * cells start at 27. A missing record makes record null, and the first read then throws.
    */
   private final void loadFreePlay() {
      StorageUtil.openStore("MS_FreePlay");
      byte[] record = StorageUtil.readRecord();
      StorageUtil.closeStore();
      this.isometric = record[0];
      // Little-endian bytes: 0A 00 00 00 reads as 10.
      this.boardCols = record[1] & 255 | (record[2] & 255) << 8 | (record[3] & 255) << 16 | (record[4] & 255) << 24;
      this.boardRows = record[5] & 255 | (record[6] & 255) << 8 | (record[7] & 255) << 16 | (record[8] & 255) << 24;
      this.mineCount = record[9] & 255 | (record[10] & 255) << 8 | (record[11] & 255) << 16 | (record[12] & 255) << 24;
      this.gameMode = record[13];
      this.playerOneCharacter = record[14];
      this.world = record[15];
      this.difficultyLevel = record[16];
      // The saved elapsedSeconds value restores both savedSeconds and cachedTime.
      this.savedSeconds = this.cachedTime = record[17] & 255 | (record[18] & 255) << 8 | (record[19] & 255) << 16 | (record[20] & 255) << 24;
      enemyCount = record[21] & 255 | (record[22] & 255) << 8 | (record[23] & 255) << 16 | (record[24] & 255) << 24;
      this.opponentCharacter = record[25];
      this.activeIndex = record[26];
      // Cells are stored column by column, so cell (col, row) sits at index col * boardRows + row.
      // A 10x15 board takes 150 bytes, ending at offset 177.
      this.packedData = new byte[this.boardCols * this.boardRows];
      System.arraycopy(record, 27, this.packedData, 0, this.packedData.length);
      if(this.gameMode == 3) {
         // For gameMode 3, a further boardCols * boardRows bytes are read directly after the
         // cells.
         int layerStart = 27 + this.packedData.length;
         this.packedLayer = new byte[this.boardCols * this.boardRows];

         for(int index = 0; index < this.packedLayer.length; ++index) {
            this.packedLayer[index] = record[index + layerStart];
         }
      }

   }

   /**
    * Writes nothing until a board exists. A 10x10 board gives a 144-byte record: a 44-byte header
    * followed by 100 cells in column-major order.
    */
   private final void saveCareer(byte finished) {
      if(this.cellFlags != null && this.boardCols != 0 && this.boardRows != 0) {
         // 44-byte header (board size, bonuses, counters, timers, state), then the board cells
         byte[] data;
         (data = new byte[this.boardCols * this.boardRows + 44])[0] = (byte)this.boardCols;
         data[1] = (byte)(this.boardCols >> 8);
         data[2] = (byte)(this.boardCols >> 16);
         data[3] = (byte)(this.boardCols >> 24);
         data[4] = (byte)this.boardRows;
         data[5] = (byte)(this.boardRows >> 8);
         data[6] = (byte)(this.boardRows >> 16);
         data[7] = (byte)(this.boardRows >> 24);
         data[8] = this.playerOneCharacter;
         data[9] = this.world;
         data[10] = this.difficultyLevel;
         data[11] = (byte)this.coins;
         data[12] = (byte)(this.coins >> 8);
         data[13] = (byte)(this.coins >> 16);
         data[14] = (byte)(this.coins >> 24);
         data[15] = (byte)this.savedCoins;
         data[16] = (byte)(this.savedCoins >> 8);
         data[17] = (byte)(this.savedCoins >> 16);
         data[18] = (byte)(this.savedCoins >> 24);
         data[19] = this.bonusCounts[0];
         data[20] = this.bonusCounts[1];
         data[21] = this.bonusCounts[2];
         data[22] = this.bonusCounts[3];
         data[23] = this.savedBonusCounts[0];
         data[24] = this.savedBonusCounts[1];
         data[25] = this.savedBonusCounts[2];
         data[26] = this.savedBonusCounts[3];
         // A finished game adds updateTimer(3) into careerSeconds and zeroes the per-game counters
         // before they are written. The record therefore carries the new total and zeros.
         if(finished == ON) {
            this.careerSeconds += this.updateTimer(3);
            this.elapsedSeconds = 0;
            enemyCount = 0;
         }

         data[27] = (byte)this.elapsedSeconds;
         data[28] = (byte)(this.elapsedSeconds >> 8);
         data[29] = (byte)(this.elapsedSeconds >> 16);
         data[30] = (byte)(this.elapsedSeconds >> 24);
         data[31] = (byte)enemyCount;
         data[32] = (byte)(enemyCount >> 8);
         data[33] = (byte)(enemyCount >> 16);
         data[34] = (byte)(enemyCount >> 24);
         data[35] = (byte)this.careerSeconds;
         data[36] = (byte)(this.careerSeconds >> 8);
         data[37] = (byte)(this.careerSeconds >> 16);
         data[38] = (byte)(this.careerSeconds >> 24);
         data[39] = (byte)(this.careerSeconds >> 32);
         data[40] = (byte)(this.careerSeconds >> 40);
         data[41] = (byte)(this.careerSeconds >> 48);
         data[42] = (byte)(this.careerSeconds >> 56);
         data[43] = finished;
         // The array is sized for the cells either way, but cells are copied only when the game is
         // unfinished; otherwise those bytes remain zero.
         if(finished == 0) {
            int offset = 44;

            for(int col = 0; col < this.boardCols; ++col) {
               for(int row = 0; row < this.boardRows; ++row) {
                  data[offset++] = this.cellFlags[col][row];
               }
            }
         }

         StorageUtil.openStore("MS_Career");
         StorageUtil.writeRecord(data);
         StorageUtil.closeStore();
      }
   }

   /**
    * Needs cellFlags filled to boardCols x boardRows. The header is 27 bytes and cells are
    * column-major. For gameMode 3, the solver's exported state is appended after the cells.
    */
   private final void saveFreePlay() {
      byte[] solverState = null;
      if(this.gameMode == 3 && this.solver != null) {
         solverState = this.solver.exportState();
      }

      byte[] data;
      if(solverState == null) {
         data = new byte[this.boardCols * this.boardRows + 27];
      } else {
         data = new byte[this.boardCols * this.boardRows + 27 + solverState.length];
      }

      data[0] = this.isometric;
      data[1] = (byte)this.boardCols;
      data[2] = (byte)(this.boardCols >> 8);
      data[3] = (byte)(this.boardCols >> 16);
      data[4] = (byte)(this.boardCols >> 24);
      data[5] = (byte)this.boardRows;
      data[6] = (byte)(this.boardRows >> 8);
      data[7] = (byte)(this.boardRows >> 16);
      data[8] = (byte)(this.boardRows >> 24);
      data[9] = (byte)this.mineCount;
      data[10] = (byte)(this.mineCount >> 8);
      data[11] = (byte)(this.mineCount >> 16);
      data[12] = (byte)(this.mineCount >> 24);
      data[13] = this.gameMode;
      data[14] = this.playerOneCharacter;
      data[15] = this.world;
      data[16] = this.difficultyLevel;
      data[17] = (byte)this.elapsedSeconds;
      data[18] = (byte)(this.elapsedSeconds >> 8);
      data[19] = (byte)(this.elapsedSeconds >> 16);
      data[20] = (byte)(this.elapsedSeconds >> 24);
      data[21] = (byte)enemyCount;
      data[22] = (byte)(enemyCount >> 8);
      data[23] = (byte)(enemyCount >> 16);
      data[24] = (byte)(enemyCount >> 24);
      data[25] = this.opponentCharacter;
      data[26] = this.activeIndex;
      int offset = 27;

      int col;
      for(col = 0; col < this.boardCols; ++col) {
         for(int row = 0; row < this.boardRows; ++row) {
            data[offset++] = this.cellFlags[col][row];
         }
      }

      if(solverState != null) {
         System.arraycopy(solverState, 0, data, 27 + this.boardCols * this.boardRows, solverState.length);
      }

      StorageUtil.openStore("MS_FreePlay");
      StorageUtil.writeRecord(data);
      StorageUtil.closeStore();
   }

   /**
    * Pads on the left with '0' characters up to width, so ("7", 3) gives "007". Text already at or
    * beyond width comes back unchanged.
    */
   public static String padLeft(String text, int width) {
      int length = text.length();

      for(int index = 0; index < width - length; ++index) {
         text = "0" + text;
      }

      return text;
   }

   /**
    * Acts only once until showNotify clears paused. During fade states 1 and 3 the pause screen is
    * not shown; pendingSound is set instead, so showNotify can restart music later.
    */
   public final void pause() {
      if(active && !paused) {
         if(soundPlayer != null) {
            MusicPlayer.stopMusic();
            soundPlayer.stopPlayer();
         }

         if(this.fadeState != 1 && this.fadeState != 3) {
            if(screenState == 0) {
               this.setPaused(true);
            }
         } else {
            this.pendingSound = true;
         }

         // Progress is saved only from plain play, with no overlay, help or fade showing.
         // Modes 1 and 3 save as free play, 0 saves as an unfinished career, and any other
         // mode saves nothing.
         if(this.gameOverShown == 0 && this.levelCleared == 0 && screenState == 0 && this.tutorialActive == 0) {
            if(this.gameMode == 1 || this.gameMode == 3) {
               this.saveFreePlay();
            } else if(this.gameMode == 0) {
               this.saveCareer((byte)0);
            }
         }

         paused = true;
      }

   }

   public final void hideNotify() {
      // While checkState is 1, a hide only advances it to 2 and does not pause.
      if(checkState == 1) {
         ++checkState;
      } else {
         this.pause();
      }
   }

   /**
    * Clears paused and fetches a fresh Graphics object. Music restarts only if pause deferred it
    * and sound is on with plain play showing.
    */
   public final void showNotify() {
      paused = false;
      bufferGraphics = this.getGraphics();
      if(active && screenState != 0) {
         paused = false;
      }

      if(this.pendingSound) {
         if(soundPlayer != null && MenuScreen.musicEnabled == 1 && resultsShown == 0 && this.levelCleared == 0 && this.gameOverShown == 0 && !this.mineHit && screenState == 0 && this.gameMode != -1) {
            soundPlayer.playMusic(this.world);
         }

         this.pendingSound = false;
      }

   }

	private static final int KEY_SELECT = 512;

	private static final int KEY_1 = 2048;

	private static final int KEY_7 = 4096;

	private static final int MINE = 16;

	private int keyToAction(int keyCode) {
		int gameAction = 0;
		// In the diagonal layout (diagonalControls 1 on screen 0) keys '2', '8', '6' and '4' are ignored,
		// because keyPressed moves those directions onto '3', '9', '7' and '1'.
		if (!debugEnabled && diagonalControls == 1 && screenState == 0
				&& (keyCode == 50 || keyCode == 56 || keyCode == 54 || keyCode == 52)) {
			return 0;
		}
		try {
			// getGameAction may throw for a code with no game action; gameAction then stays 0, and
			// bit 0 is outside the mask, so it falls through to the digit and soft-key checks.
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		int action;
		// one bit per game action: UP, LEFT, RIGHT, DOWN and FIRE
		if ((action = 1 << gameAction & 0x166) != 0)
			return action;
		if (keyCode == 49) {
			action = KEY_1;
		} else if (keyCode == 55) {
			action = KEY_7;
		} else if (keyCode == -6 || keyCode == -202 || keyCode == -21
				|| keyCode == 21 || keyCode == 112 || keyCode == 57345) {
			action = KEY_SELECT;
		} else if (keyCode == -7 || keyCode == -203 || keyCode == -22
				|| keyCode == 22 || keyCode == 113 || keyCode == 57346) {
			action = KEY_SELECT << 1;
		} else
			action = 0;
		return action;
	}

	protected final void keyPressed(int keyCode) {
		int action = keyToAction(keyCode);
		
		// '5' always acts as FIRE (bit 8, value 256), whatever keyToAction gave it.
		if (keyCode == 53) {
			keyCode = 256;
			action = 256;
		}
		
		if (!debugEnabled) {
			if (diagonalControls == 0 || (diagonalControls == 1 && screenState != 0)) {
				if (keyCode == 50) {
					keyCode = 2;
					action = 2;
				} else if (keyCode == 54) {
					keyCode = 32;
					action = 32;
				} else if (keyCode == 56) {
					keyCode = 64;
					action = 64;
				} else if (keyCode == 52) {
					keyCode = 4;
					action = 4;
				}
			} else {
				// Diagonal layout: '3' is up (2), '9' right (32), '7' down (64), '1' left (4).
				// These overwrite the KEY_1 and KEY_7 bits that keyToAction gave '1' and '7'.
				if (keyCode == 51) {
					keyCode = 2;
					action = 2;
				} else if (keyCode == 57) {
					keyCode = 32;
					action = 32;
				} else if (keyCode == 55) {
					keyCode = 64;
					action = 64;
				} else if (keyCode == 49) {
					keyCode = 4;
					action = 4;
				}
			}
		}
		// heldKeys holds the keys down now; pressedKeys also keeps presses until takePressedKeys
		// clears it, so a tap released between polls still counts.
		heldKeys |= action;

		pressedKeys |= action;

		FontCache.keyCode = keyCode;

		lastMoveTime = 0;

	}

	public static int takePressedKeys() {
		int keys = pressedKeys;
		pressedKeys = 0;
		return keys;
	}

	protected final void keyReleased(int keyCode) {
		int action = keyToAction(keyCode);
		if (keyCode == 53) {
			keyCode = 256;
			action = 256;
		}
		if (!debugEnabled) {
			// Release clears the bit for both layouts' keys, so a held direction is dropped even
			// if the layout changed while it was down; '7' and '1' also drop the KEY_7 and KEY_1
			// bits that keyToAction gives them.
			if (keyCode == 50 || keyCode == 51)
				action = 2;
			else if (keyCode == 54 || keyCode == 57)
				action = 32;
			else if (keyCode == 55 || keyCode == 56)
				action |= 64;
			else if (keyCode == 49 || keyCode == 52)
				action |= 4;

		}
		heldKeys &= ~action;
		FontCache.keyCode = 0;
		lastMoveTime = -1;

	}

	public final void quitApp() {
		active = false;
		paused = false;
		screenState = 0;
		clearKeys();
		tutorialActive = 0;
	}

	private void releaseScreenImages() {
		// Board images stay loaded for career play (gameMode 0) or when continuing is set.
		if (gameMode != 0 && continuing != ON) {
			characterPreviews = null;
			setupBackground = null;
			if (worldPreviews != null) {
				for (int i = 0; i < worldPreviews.length; i++) {
					worldPreviews[i] = null;
				}
			}
			worldPreviews = null;
			worldThumbs = null;
		}
		cursorSprite = null;
		statusBarImage = null;
		shopBackground = null;
		inventoryBar = null;
		frameImage = null;
		clockDigits = null;
		characterThumbs = null;
		dimOverlay = null;
		JAmain.collectGarbage();
	}

	private void releaseOverlayImages() {
		explosion = null;
		glowImage = null;
		// Tile images are kept while tutorialActive is set.
		if (tutorialActive == 0) {
			if (tileImages != null) {
				for (int i = 0; i < tileImages.length; i++) {
					tileImages[i] = null;
				}
			}
			tileImages = null;
		}
		if (propSprite != null) {
			propSprite.setSheet(Image.createImage(1, 1), 1, 1);
			propSprite = null;
		}
		if (characterSprite != null) {
			characterSprite.setSheet(Image.createImage(1, 1), 1, 1);
			characterSprite = null;
		}
		JAmain.collectGarbage();
	}

	public final void finishLevel() {
		releaseOverlayImages();
		releaseScreenImages();
		// Progress is saved only for a level still in play; a completed or failed free-play level
		// has its save deleted.
		if (levelCleared == 0) {
			if (gameOverShown == 0 && tutorialActive == 0 && actionType != 3) {
				if (gameMode == 1 || gameMode == 3) {
					saveFreePlay();
				} else if (gameMode == 0) {
					saveCareer((byte) 0);
				}
			} else {
				if (gameMode == 1 || gameMode == 3) {
					StorageUtil.deleteStore("MS_FreePlay");
				}
			}
		}
		if (gameMode == 1) {
			if (levelCleared == ON && isometric == ON) {
				menuOverlay.selectLevel("int.png", null, world,
						difficultyLevel, updateTimer(3));
			} else {
				menuOverlay.selectLevel("int.png", null, -1, -1, 0);
			}
		} else if (gameMode == 0) {
			if (world == 4 && levelCleared == ON) {
				// Only three bonus levels raise unlockedCharacters, each once, since careerFinished marks the
				// level as seen.
				if (unlockedCharacters < 3 && difficultyLevel > 0
						&& careerFinished[difficultyLevel] == 0) {
					menuOverlay.selectLevel("int.png", null, 15 + difficultyLevel,
							1, (int) careerSeconds);
					unlockedCharacters++;
				} else if (difficultyLevel == 0 && careerFinished[difficultyLevel] == 0) {
					menuOverlay.selectLevel("int.png", null, 15 + difficultyLevel,
							0, (int) careerSeconds);
					classicUnlocked = ON;
				} else {
					menuOverlay.selectLevel("int.png", null, 15 + difficultyLevel,
							2, (int) careerSeconds);
				}
				careerFinished[difficultyLevel] = ON;
				StorageUtil.openStore("MS_Unlocked");
				// Saved as six comma-separated numbers, e.g. "1,0,0,0,1,0": unlockedCharacters, unlockedWorlds,
				// classicUnlocked, then seen marks for bonus levels 0 to 2.
				StorageUtil.writeString("" + unlockedCharacters + "," + unlockedWorlds + ","
						+ classicUnlocked + "," + careerFinished[0] + "," + careerFinished[1]
						+ "," + careerFinished[2]);
				StorageUtil.closeStore();
				StorageUtil.deleteStore("MS_Career");
			} else {
				menuOverlay.selectLevel("int.png", null, -1, -1, 0);
			}
		} else {
			menuOverlay.selectLevel("int.png", null, -1, -1, 0);
		}
		tutorialActive = 0;
		gameMode = -1;
		resultsShown = 0;
		levelCleared = 0;
		gameOverShown = 0;
		screenState = ON;
		fadeIn();
	}

	public static byte toggleAnimations() {
		return animationsOff = animationsOff == ON ? (byte) 0 : ON;
	}

	public static byte toggleVibration() {
		return vibrationOn = vibrationOn == ON ? (byte) 0 : ON;
	}

	public final void setPaused(boolean flag) {
		// screenState 1 is the pause screen; stateBeforePause stores the prior state so resume can
		// restore it.
		if (flag && !paused && active && screenState != 1) {
			if (soundPlayer != null && MenuScreen.musicEnabled == 1) {
				MusicPlayer.stopMusic();
			}
			if (menuOverlay != null) {
				stateBeforePause = screenState;
				if (gameMode != -1 && screenState == 0) {
					if (tutorialActive == ON || resultsShown == ON
							|| screenState > 0) {
						menuOverlay.showMenu(false);
					} else {
						menuOverlay.showMenu(true);
					}
				}
				screenState = 1;
			}
			if (resultsShown == 0) {
				updateTimer(2);
			}
			fadeOut();
			fadeIn();
		} else if (!flag && screenState == 1) {
			screenState = stateBeforePause;
			stateBeforePause = -1;

			// Music restarts only when returning to active play of a chosen level with no bonus,
			// help, fade or hint showing.
			if (soundPlayer != null && MenuScreen.musicEnabled == 1
					&& resultsShown == 0 && levelCleared == 0 && gameOverShown == 0
					&& !mineHit && screenState == 0 && gameMode != -1) {
				soundPlayer.playMusic(world);
			}
			if (resultsShown == 0) {
				updateTimer(2);
			}
			// The extra redraw runs once, on the first resume after the state is marked dirty.
			if (!clockStarted && dirty) {
				clockStarted = true;
				timerState = 1;
				updateTimer(0);
			}
			redrawUnderDialog = ON;
			fadeOut();
			fadeIn();
		}
		clearKeys();
	}

	private void placeMines(int cols, int rows) {
		int count = 0;

		for (int x = 0; x < boardCols; x++) {
			for (int y = 0; y < boardRows; y++) {
				// Flags are cleared first so no mine or mark from the last board remains.
				cellFlags[x][y] = 0;
			}
		}
		if (tutorialActive == ON) {
			for (int i = 0; i < mineCoords.length; i++) {
				cellFlags[mineCoords[i][0]][mineCoords[i][1]] |= MINE;
			}
		} else {
			// Each pass reseeds and walks only the first cols by rows cells, and each free cell gets
			// a mine with about mineThreshold/mineChanceRange odds. With mineChanceRange 100 and threshold 15
			// that is about 15%. Passes repeat until exactly mineCount mines are set, so cols*rows
			// must be at least mineCount and mineThreshold above 0.
			while (count <= mineCount) {
				random.setSeed(getTime());
				for (int col = 0; col < cols; col++) {
					for (int row = 0; row < rows; row++) {
						if (count >= mineCount) {
							return;
						}
						if (Math.abs(random.nextInt()
								% mineChanceRange) < mineThreshold
								&& !hasFlag(cellFlags[col][row], MINE)) {
							cellFlags[col][row] |= MINE;
							count++;
						}
					}
				}
			}
		}
	}

	private void updateViewport(int x, int y) {
		// Values are 16.16 fixed point. Half the screen in cells: width 240 and cellWidth 24 give
		// 5<<16, which is 5.0 cells.
		final int widthFixed = (screenWidth << 16) / 2 / cellWidth;

		final int heightFixed = (viewCenterY << 16) / cellHeight;

		final int widthInt = StorageUtil.roundFixed(widthFixed);
		final int heightInt = StorageUtil.roundFixed(heightFixed);

		// Skip all work when the camera already sits on this cell for the rounded half-sizes.
		if (viewCellX == x - heightInt - widthInt
				&& viewCellY == y - heightInt + widthInt) {
			return;
		}

		animX = 0;
		animY = 0;

		camX = originX - viewCellY * cellStepX + viewCellX * cellStepX;
		camY = viewCellY * cellStepY + viewCellX * cellStepY;
		// The fraction lost by rounding, turned back into pixels, keeps the target centred.
		viewOffsetX = (((widthFixed - (widthInt << 16)) * cellWidth)
				+ ((widthFixed - (widthInt << 16)) * cursorSprite.transform / 2))
				/ 0xffff;
		viewOffsetY = (heightFixed - (heightInt << 16)) * cellHeight / 0xffff;
		// Screens 240 wide or smaller use a fixed half-cell offset in place of the computed one.
		if (screenWidth <= 240) {
			viewOffsetX = cellWidth / 2;
		}

		if (x == playerCells[activeIndex][0] && y == playerCells[activeIndex][1]) {
			cameraMode = 1;
		} else if (x == cursor[0] && y == cursor[1]) {
			cameraMode = 2;
		}
	}

    /**
     * Advances the turn state machine once per frame while no dialog is open, then draws the board
     * in two isometric passes (ground, then objects and actors), the overlays and the flash, and
     * finally steps the tile animations. With a dialog open the state and the camera stay frozen,
     * but the board is still drawn.
     */
    private void renderScene(Graphics g) {
        if (dialog == null) {
            this.checkGameState();
            if (this.actionType == 6) {
                this.direction = 1;
                this.setPlayerAnimation(0, this.direction);
            }
            // The walk is over once every queued path point has been consumed. The new facing
            // comes from where the cursor stands relative to playerCells on a shared row or column.
            // If it stands diagonal to or on playerCells, the old direction is kept.
            if (this.actionType == 0 && this.path.size() == this.pathIndex) {
                if (this.flagAfterWalk == 0) {
                    this.actionType = 1;
                } else {
                    this.actionType = 7;
                }
                if (this.playerCells[this.activeIndex][0] < this.cursor[0] && this.playerCells[this.activeIndex][1] == this.cursor[1]) {
                    this.direction = 0;
                } else if (this.playerCells[this.activeIndex][0] == this.cursor[0] && this.playerCells[this.activeIndex][1] > this.cursor[1]) {
                    this.direction = 2;
                } else if (this.playerCells[this.activeIndex][0] == this.cursor[0] && this.playerCells[this.activeIndex][1] < this.cursor[1]) {
                    this.direction = 1;
                } else if (this.playerCells[this.activeIndex][0] > this.cursor[0] && this.playerCells[this.activeIndex][1] == this.cursor[1]) {
                    this.direction = 3;
                }
                this.updateViewport(this.cursor[0], this.cursor[1]);
                this.actionStarted = ON;
            }
            if (this.actionType == 0 && this.path.size() > this.pathIndex) {
                // skipWalk equal to ON means one step has finished. The 16.16 sub-cell
                // offsets are zeroed and the cursor snaps onto the newest path point before the
                // next step starts.
                if (this.skipWalk == ON) {
                    this.pathIndex = this.path.size();
                    this.skipWalk = 0;
                    this.offsets[this.activeIndex][1] = 0;
                    this.offsets[this.activeIndex][0] = 0;
                    this.playerCells[this.activeIndex][0] = ((int[]) this.path.elementAt(this.path.size() - 1))[0];
                    this.playerCells[this.activeIndex][1] = ((int[]) this.path.elementAt(this.path.size() - 1))[1];
                    this.targetCell = (int[]) this.path.elementAt(this.path.size() - 1);
                }
                // Element 0 of the result is the direction after this step. The speed comes from
                // walkSpeeds, selected by the active player's frame state.
                this.direction = this.stepUnit(this.playerCells[this.activeIndex], this.offsets[this.activeIndex], this.direction, (byte) 0, walkSpeeds[this.playerCharacters[this.activeIndex]])[0];
                this.setPlayerAnimation(1, this.direction);
            }
            if (this.actionStarted == ON && this.actionType == 1) {
                this.actionStarted = 0;
                this.stateTicks = 0;
                this.setPlayerAnimation(2, this.direction);
            }
            if (this.actionStarted == ON && this.actionType == 7) {
                this.flagApplied = 0;
                this.actionStarted = 0;
                this.stateTicks = 0;
                this.setPlayerAnimation(3, this.direction);
                // The pending cell is read in board-local coordinates, so pendingCellX/pendingCellY must lie
                // inside the board area. When neither flag 32 nor flag 64 is set, the sweep runs
                // at once and flagApplied blocks the second sweep when state 7 ends.
                if (!hasFlag(this.cellFlags[this.pendingCellX - this.boardOffsetX][this.pendingCellY - this.boardOffsetY], 32) && !hasFlag(this.cellFlags[this.pendingCellX - this.boardOffsetX][this.pendingCellY - this.boardOffsetY], 64)) {
                    this.handleCell(0, 0, true, 2);
                    this.flagApplied = ON;
                }
            }
            if (this.actionType == 2) {
                this.stateTicks++;
                // Each state ends after its own column of animDurations: state 1 uses column 2,
                // state 7 uses column 3 and state 2 uses column 5.
                if (this.stateTicks >= animDurations[this.playerCharacters[this.activeIndex]][5]) {
                    this.actionType = 4;
                    this.actionStarted = ON;
                    this.setPlayerAnimation(4, this.direction);
                    this.stateTicks = 0;
                }
            }
            if (this.actionType == 7) {
                this.stateTicks++;
                if (this.stateTicks >= animDurations[this.playerCharacters[this.activeIndex]][3]) {
                    this.stateTicks = 0;
                    if (this.flagApplied == 0) {
                        this.handleCell(0, 0, true, 2);
                    }
                    this.actionType = 4;
                    this.actionStarted = ON;
                }
            }
            if (this.actionType == 1) {
                this.stateTicks++;
                // Only frame state 0 moves the cursor onto the touched cell, and only on tick 7.
                // The short cast keeps just the low 16 bits of each coordinate.
                if (this.stateTicks == 7 && this.playerCharacters[this.activeIndex] == 0) {
                    this.playerCells[this.activeIndex][0] = (short) this.pendingCellX;
                    this.playerCells[this.activeIndex][1] = (short) this.pendingCellY;
                }
                if (this.stateTicks >= animDurations[this.playerCharacters[this.activeIndex]][2]) {
                    this.stateTicks = 0;
                    this.bigClear = false;
                    this.openedCount = 0;
                    // handleCell counts into openedCount starting from this board-local cell.
                    // openedCount must be zero before the call for the comparison with
                    // clearThreshold to hold.
                    this.revealOriginX = this.pendingCellX - this.boardOffsetX;
                    this.revealOriginY = this.pendingCellY - this.boardOffsetY;
                    this.openedCount = 0;
                    this.handleCell(0, 0, false, 2);
                    if (this.openedCount >= this.clearThreshold) {
                        // Here and below, an effect is queued only when effectsEnabled is 1 and musicEnabled
                        // is 0.
                        if (MenuScreen.effectsEnabled == 1 && MenuScreen.musicEnabled == 0) {
                            soundPlayer.queueEffect(3);
                        }
                        this.bigClear = true;
                        if (this.gameMode == 0) {
                            this.showMessage(StorageUtil.getText(163), -1, 3000, font, 50001);
                            this.startTime += 20000L;
                        }
                    }
                    this.sortRevealQueue();
                    // While a hint is active the state stays at 1. The object pass switches it to
                    // 3 once it reaches the hint target cell.
                    if (!this.mineHit) {
                        this.actionType = 2;
                    }
                    this.actionStarted = ON;
                }
            }
            if (this.actionStarted == ON && this.actionType == 4) {
                this.actionStarted = 0;
                // A pending cancel takes the place of one redraw request. The cancel is cleared
                // and the turn hand-over below is skipped once.
                if (this.keepTurn == 0) {
                    this.turnDone = ON;
                } else {
                    this.keepTurn = 0;
                }
                this.setPlayerAnimation(4, this.direction);
            }
            if (this.actionStarted == ON && this.actionType == 2) {
                this.stateTicks = 0;
                // Directions 2 and 3 fold to 0 and 1, so frame 5 is only ever set with direction 0
                // or 1.
                if (this.direction == 2) {
                    this.direction = 0;
                } else if (this.direction == 3) {
                    this.direction = 1;
                }
                this.actionStarted = 0;
                if (this.keepTurn == 0) {
                    this.turnDone = ON;
                } else {
                    this.keepTurn = 0;
                }
                this.setPlayerAnimation(5, this.direction);
            }
            // hand the turn over to the other player
            if (this.gameMode > 1 && this.turnDone == ON && this.actionType == 4) {
                this.actionType = 4;
                this.setPlayerAnimation(4, this.direction);
                this.turnDone = 0;
                // textIndex selects the text code: index 0 normally, and with gameMode 3 either 3 (now
                // player 2) or 1 (now player 1).
                int textIndex = 0;
                if (this.activeIndex == 0) {
                    this.activeIndex = 1;
                    if (this.gameMode == 3) {
                        textIndex = 3;
                    }
                } else {
                    this.activeIndex = 0;
                    if (this.gameMode == 3) {
                        textIndex = 1;
                    }
                }
                String turnText = StorageUtil.getText(turnTextIds[textIndex]);
                characterSprite.setVisible(false);
                String msg;
                if (this.gameMode == 2) {
                    // The text must contain a '#' (char 35). Its first '#' is replaced by the
                    // 1-based player number, so with activeIndex 1 "P#" becomes "P2".
                    msg = new StringBuffer().append(turnText.substring(0, turnText.indexOf(35))).append(this.activeIndex + 1).append(turnText.substring(turnText.indexOf(35) + 1)).toString();
                } else {
                    msg = turnText;
                }
                this.showMessage(msg, 0, 2000, dialogFont, 50001);
                // The player sheet is reloaded only when the active player differs from the last
                // one loaded. For frame state 0 the file is resourcePath + "c1.png".
                if (this.loadedPlayer != this.activeIndex) {
                    Image playerSheet = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("c").append(this.playerCharacters[this.activeIndex] + 1).append(".png").toString());
                    characterSprite.setSheet(playerSheet, characterFrameWidths[this.playerCharacters[this.activeIndex]], playerSheet.getHeight());
                    characterSprite.setOffset(characterAnchors[this.playerCharacters[this.activeIndex]][0], characterAnchors[this.playerCharacters[this.activeIndex]][1]);
                    characterSprite.transform = 2;
                    characterSprite.setFrames(characterFrames[this.playerCharacters[this.activeIndex]][4][0]);
                    this.loadedPlayer = this.activeIndex;
                }
            }
            // State 8 brings back the board sprite that was hidden during the turn message.
            if (this.actionStarted == ON && this.actionType == 8) {
                this.actionStarted = 0;
                this.setPlayerAnimation(7, this.direction);
                if (characterSprite != null) {
                    characterSprite.setVisible(true);
                }
            }
        }
        // Nothing is drawn until the cell flags, the cell tiles and the tile images all exist.
        if (this.cellFlags != null && this.cellTiles != null && tileImages != null) {
            // A radarStartTime of -1 means no timer is running. After 4000 units of getTime the
            // numbers are hidden and the arrow and highlight images are released.
            if (this.radarStartTime != -1L) {
                long currentTime = this.getTime();
                if (currentTime - this.radarStartTime >= 4000L) {
                    if (MenuScreen.effectsEnabled == 1 && MenuScreen.musicEnabled == 0) {
                        soundPlayer.queueEffect(5);
                    }
                    this.radarStartTime = -1L;
                    this.showMines = false;
                    this.radarImage = null;
                    this.highlightImage = null;
                }
                this.radarTicks++;
                // Every second frame the revealed row window grows by one row at each end.
                // radarMinRow stops at boardOffsetY - 1 and radarMaxRow stops at boardOffsetY +
                // boardRows, so the strict comparisons in the object pass end up covering every
                // board row. radarTicks is a byte and wraps from 127 to -128, which keeps the
                // even/odd alternation.
                if (this.radarTicks % 2 == 0) {
                    if (this.radarMinRow >= this.boardOffsetY) {
                        this.radarMinRow--;
                    }
                    if (this.radarMaxRow < this.boardOffsetY + this.boardRows) {
                        this.radarMaxRow++;
                    }
                }
            }
            if (this.movingUnit == ON) {
                // The bonus sprite is built on first use. bonusInfo columns are used as: 0 frame
                // count, 1-2 draw offset, 3 start bob, 4 bob mode, 5 start side, 6 timer, 7 speed
                // index.
                if (this.bonusSprite == null) {
                    Image bonusSheet = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("bonus").append(this.world).append(".png").toString());
                    this.bonusSprite = new AnimatedSprite(bonusSheet, bonusSheet.getWidth() / bonusInfo[this.world][0], bonusSheet.getHeight());
                    this.bonusSprite.setOffset(bonusInfo[this.world][1], bonusInfo[this.world][2]);
                    this.bonusSprite.setFrames(animFrames[this.world][0]);
                    this.bonusPos[0] = this.cursor[0];
                    this.bonusPos[1] = this.cursor[1];
                    this.moveDirection = bonusInfo[this.world][5];
                    // The bonus starts 5 cells away from cursor on the side given by
                    // moveDirection. For example, side 3 puts it at x + 5.
                    if (this.moveDirection == 1) {
                        this.bonusPos[1] -= 5;
                    } else if (this.moveDirection == 2) {
                        this.bonusPos[1] += 5;
                    } else if (this.moveDirection == 0) {
                        this.bonusPos[0] -= 5;
                    } else if (this.moveDirection == 3) {
                        this.bonusPos[0] += 5;
                    }
                    // The path is reset to the home cell alone, and targetCell gets -1, so no
                    // earlier walk carries into the bonus move.
                    this.path.removeAllElements();
                    this.path.addElement(new int[]{this.cursor[0], this.cursor[1]});
                    this.pathIndex = 0;
                    this.targetCell[1] = -1;
                    this.targetCell[0] = -1;
                    this.bonusTimer = bonusInfo[this.world][6];
                    this.bonusPhase = (byte) 0;
                    this.bonusBob = bonusInfo[this.world][3];
                    this.bonusOffset[1] = 0;
                    this.bonusOffset[0] = 0;
                    this.bonusSpeed = walkSpeeds[bonusInfo[this.world][7]];
                }
                // Bob mode 3 swings bonusBob up to 4 in phase 0 and down to -4 in phase 1.
                if (bonusInfo[this.world][4] == 3) {
                    if (this.bobPhase == 0) {
                        this.bonusBob++;
                        if (this.bonusBob >= 4) {
                            this.bobPhase = (byte) 1;
                        }
                    } else if (this.bobPhase == 1) {
                        this.bonusBob--;
                        if (this.bonusBob <= -4) {
                            this.bobPhase = (byte) 0;
                        }
                    }
                }
                this.bonusBob = this.stepUnit(this.bonusPos, this.bonusOffset, this.bobPhase, this.bonusBob, this.bonusSpeed)[1];
                // Arrival requires the bonus on the home cell with both 16.16 velocities at a zero
                // integer part. A small negative velocity such as -0x8000 still shifts to -1, so
                // it does not count as stopped.
                if (this.bonusPos[0] == this.cursor[0] && this.bonusPos[1] == this.cursor[1] && this.bonusOffset[0] >> 16 == 0 && this.bonusOffset[1] >> 16 == 0) {
                    if (this.bonusPhase != 1) {
                        if (this.world == 1) {
                            // Bonus type 1 waits for its last frame, then switches to the 7-frame
                            // explosion sheet. Setting flashStep to 0 starts the three-frame
                            // flash drawn near the end of this method.
                            if (this.bonusSprite.frame == this.bonusSprite.getFrameCount() - 1) {
                                if (MenuScreen.effectsEnabled == 1 && MenuScreen.musicEnabled == 0) {
                                    soundPlayer.queueEffect(0);
                                }
                                Image explosion = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("explo_l.png").toString());
                                this.bonusSprite.setSheet(explosion, explosion.getWidth() / 7, explosion.getHeight());
                                this.bonusSprite.setOffset(25, 28);
                                this.bonusBob = (byte) 0;
                                this.bonusSprite.setFrames(animFrames[this.world][1]);
                                this.bonusPhase = (byte) 1;
                                this.flashStep = (byte) 0;
                                // The message is shown only when the current one does not already
                                // carry code 50002, so it is not restarted on every frame.
                                if (message == null || message != null && this.messageMode != 50002) {
                                    this.showMessage(StorageUtil.getText(136), -4, 2, font, 50002);
                                }
                            }
                        } else {
                            this.bonusSprite.setFrames(animFrames[this.world][1]);
                            this.bonusPhase = (byte) 1;
                        }
                    }
                    // Once the timer has gone below zero, the bonus is removed only when its
                    // animation is back on frame 0. Until then the timer keeps counting down.
                    if (this.bonusTimer < 0) {
                        if (this.bonusSprite.frame == 0) {
                            this.movingUnit = (byte) 0;
                            this.bonusPos[1] = -1;
                            this.bonusPos[0] = -1;
                            this.bonusOffset[0] = 0;
                            this.placeFlag(this.cursor[0], this.cursor[1]);
                            this.bonusSprite = null;
                        } else {
                            this.bonusTimer--;
                        }
                    } else {
                        this.bonusTimer--;
                    }
                }
            }
            // animTick runs from 0 to 12 and then wraps, so animFrame advances every 13 frames
            // and cycles through 0..3.
            this.animTick++;
            if (this.animTick > 12) {
                this.animFrame++;
                this.animTick = 0;
            }
            if (this.animFrame > 3) {
                this.animFrame = 0;
            }
            // packedData is released only after populateCells has run.
            if (this.reloadFlag == ON) {
                this.populateCells();
                this.packedData = null;
                this.reloadFlag = (byte) 0;
            }
            if (dialog == null) {
                if (cameraMode != 0) {
                    // ease the camera toward the active cursor or the home cell
                    int targetCol = 0;
                    int targetRow = 0;
                    this.shakeY = 0;
                    this.shakeX = 0;
                    if (cameraMode == 1) {
                        targetCol = this.playerCells[this.activeIndex][0];
                        targetRow = this.playerCells[this.activeIndex][1];
                    } else if (cameraMode == 2) {
                        targetCol = this.cursor[0];
                        targetRow = this.cursor[1];
                    }
                    // These give the half screen width and the view height in cells as 16.16
                    // values. For example, a width of 240 with cellWidth 40 gives halfWidthCells = 3 << 16.
                    int halfWidthCells = (screenWidth << 16) / 2 / cellWidth;
                    int viewHeightCells = (this.viewCenterY << 16) / cellHeight;
                    int halfWidthRounded = StorageUtil.roundFixed(halfWidthCells);
                    int viewHeightRounded = StorageUtil.roundFixed(viewHeightCells);
                    int cornerCol = targetCol - viewHeightRounded - halfWidthRounded;
                    int cornerRow = targetRow - viewHeightRounded + halfWidthRounded;
                    // This is the isometric projection of the view's corner cell: x = originX +
                    // (cornerCol - cornerRow) * cellStepX and y = (cornerCol + cornerRow) * cellStepY.
                    int targetCamX = this.originX - cornerRow * this.cellStepX + cornerCol * this.cellStepX;
                    int targetCamY = cornerRow * this.cellStepY + cornerCol * this.cellStepY;
                    if (this.camX != targetCamX) {
                        int delta = targetCamX - this.camX;
                        // Each frame covers a quarter of the gap (home mode) or half of it (cursor
                        // mode), plus one pixel so the camera never stalls at a zero step. It is
                        // clamped so it never overshoots. A gap of 10 in mode 2 moves 10 / 4 + 1 =
                        // 3. A gap of -10 moves -2 - 1 = -3, because Java division truncates
                        // toward zero.
                        if (cameraMode == 2) {
                            delta /= 4;
                        } else if (cameraMode == 1) {
                            delta /= 2;
                        }
                        if (targetCamX > this.camX) {
                            delta++;
                            this.camX += delta;
                            if (this.camX > targetCamX) {
                                this.camX = targetCamX;
                            }
                        } else {
                            delta--;
                            this.camX += delta;
                            if (this.camX < targetCamX) {
                                this.camX = targetCamX;
                            }
                        }
                    }
                    if (this.camY != targetCamY) {
                        int delta = targetCamY - this.camY;
                        if (cameraMode == 2) {
                            delta /= 4;
                        } else if (cameraMode == 1) {
                            delta /= 2;
                        }
                        if (targetCamY > this.camY) {
                            delta++;
                            this.camY += delta;
                            if (this.camY > targetCamY) {
                                this.camY = targetCamY;
                            }
                        } else {
                            delta--;
                            this.camY += delta;
                            if (this.camY < targetCamY) {
                                this.camY = targetCamY;
                            }
                        }
                    }
                    // Inverse projection: the camera pixel position is split into a top-left cell
                    // (viewCellX, viewCellY) and the leftover pixel offset animX/animY.
                    int relXFixed = (this.camX - this.originX) << 16;
                    int camYFixed = this.camY << 16;
                    int scaledCellX = camYFixed + relXFixed / 2;
                    int scaledCellY = camYFixed - relXFixed / 2;
                    this.viewCellX = StorageUtil.roundFixed(scaledCellX / cellHeight);
                    this.viewCellY = StorageUtil.roundFixed(scaledCellY / cellHeight);
                    this.animX = ((this.camX << 16) - ((this.originX << 16) - (this.viewCellY << 16) * this.cellStepX + (this.viewCellX << 16) * this.cellStepX)) / 65535;
                    this.animY = ((this.camY << 16) - ((this.viewCellY << 16) * this.cellStepY + (this.viewCellX << 16) * this.cellStepY)) / 65535;
                    // On arrival the camera mode ends and the pixel offsets return to 0, while
                    // viewCellX and viewCellY keep the reached cell.
                    if (this.camX == targetCamX && this.camY == targetCamY) {
                        cameraMode = (byte) 0;
                        this.camY = 0;
                        this.camX = 0;
                        this.animX = 0;
                        this.animY = 0;
                    }
                } else {
                    // While the camera is idle, shake decays toward 0 by a third plus one pixel
                    // each frame, clamped at 0. For example, 11 goes to 7, then 4, 2, 1 and 0.
                    // While the camera moves, shake is forced to 0 instead.
                    if (this.shakeX != 0) {
                        int delta = (0 - this.shakeX) / 3;
                        if (0 > this.shakeX) {
                            delta++;
                            this.shakeX += delta;
                            if (this.shakeX > 0) {
                                this.shakeX = 0;
                            }
                        } else {
                            delta--;
                            this.shakeX += delta;
                            if (this.shakeX < 0) {
                                this.shakeX = 0;
                            }
                        }
                    }
                    if (this.shakeY != 0) {
                        int delta = (0 - this.shakeY) / 3;
                        if (0 > this.shakeY) {
                            delta++;
                            this.shakeY += delta;
                            if (this.shakeY > 0) {
                                this.shakeY = 0;
                            }
                        } else {
                            delta--;
                            this.shakeY += delta;
                            if (this.shakeY < 0) {
                                this.shakeY = 0;
                            }
                        }
                    }
                }
            }
            // Drawing starts two cells left of and one row above the camera cell, and the first
            // row is placed a full cell height plus one row step above the screen top.
            int startX = this.viewCellX - 2;
            int startY = this.viewCellY - 1;
            int startPX = -this.cellStepX;
            int startPY = -(cellHeight + this.cellStepY);
            int[] frameStarts = this.frameStarts;
            byte[][][] boardTiles = this.cellTiles;
            // The ground pass walks drawRowsBase + 8 rows. The object pass walks 6 more.
            int numHeight = this.drawRowsBase + 8;
            int bonusDrawX = -1;
            int bonusDrawY = -1;
            int explosionX = -1;
            int explosionY = -1;
            int baseX = this.shakeX - this.viewOffsetX - this.animX;
            int baseY = this.shakeY - this.viewOffsetY - this.animY;
            // The board is shifted by the integer part of the active cursor's 16.16 offset, so the
            // board scrolls under a walking actor.
            int drawOffsetX = baseX - (this.offsets[this.activeIndex][0] >> 16);
            int drawOffsetY = baseY - (this.offsets[this.activeIndex][1] >> 16);
            // The clip is reset to the whole screen so clips left from earlier drawing do not cut
            // tiles.
            g.setClip(0, 0, screenWidth, screenHeight);

            // ground layer
            int actualX = startX;
            int actualY = startY;
            int rowPY = startPY;
            byte drawMarker = 0;
            int rowsLeft = numHeight;
            int rowIndex = 0;
            // Each screen row walks one diagonal (cellX up, cellY down). Rows alternate between
            // advancing the start cell in Y (even rows) and in X (odd rows), and odd rows are
            // shifted left by cellStepX to form the staggered layout.
            while (--rowsLeft >= 0) {
                int cellX = actualX;
                int cellY = actualY;
                int cellPX = startPX;
                if ((rowIndex & 1) == 1) {
                    cellPX -= this.cellStepX;
                }
                int colsLeft = this.drawCols;
                // The walk stops once cellX passes the board width or cellY drops below 0. Cells
                // that are out of range on the other bounds are skipped, but the walk continues
                // past them.
                for (; --colsLeft >= 0 && cellX < this.boardWidth && cellY >= 0; cellX++, cellY--) {
                    if (cellY < this.boardHeight && cellX >= 0) {
                        groundTile: {
                            int tile;
                            if ((tile = boardTiles[0][cellX][cellY]) != -1) {
                                // Tile bytes are stored signed: -1 is empty and -2..-99 become
                                // 254..157 as unsigned indices. Values of -100 and below are kept
                                // as they are.
                                if (tile < -1 && tile > -100) {
                                    tile += 256;
                                }
                                int sprite = this.spriteCount;
                                int first;
                                // Sheets are searched from the last one to the first, so a later
                                // sheet wins if ranges overlap. A tile in no sheet's range is not
                                // drawn.
                                do {
                                    if (--sprite < 0) {
                                        break groundTile;
                                    }
                                    first = frameStarts[sprite];
                                } while (tile < first || tile >= first + this.frameCounts[sprite]);
                                int overhang;
                                // overhang is how far a tall tile reaches above one cell height.
                                // It is never negative.
                                if ((overhang = this.frameHeights[sprite] - cellHeight) < 0) {
                                    overhang = 0;
                                }
                                int actorCol = this.playerCells[this.activeIndex][0];
                                int actorRow = this.playerCells[this.activeIndex][1];
                                if (this.world == 2 && cellX == actorCol && cellY == actorRow && characterSprite.isVisible() && tile - frameStarts[this.tileIndex] == 11) {
                                    overhang -= 2;
                                    if (this.playerCharacters[this.activeIndex] == 2 && ((this.direction == 1 || this.direction == 2) && cellY == actorRow
                                            && (cellX == actorCol - 1 || cellX == actorCol + 1)
                                            || (this.direction == 0 || this.direction == 3) && cellX == actorCol && (cellY == actorRow - 1 || cellY == actorRow + 1))) {
                                        overhang -= 2;
                                    }
                                } else if (this.world == 2 && boardTiles[1][cellX][cellY] <= -100) {
                                    int bounceStep = -boardTiles[1][cellX][cellY] - 100;
                                    overhang += tileBounceOffsets[bounceStep];
                                    if (bounceStep + 1 == tileBounceOffsets.length) {
                                        boardTiles[1][cellX][cellY] = -1;
                                    } else {
                                        boardTiles[1][cellX][cellY]--;
                                    }
                                }
                                // When the marker applies, it replaces the ground tile: on the
                                // home cell while no bonus is out, near home while bombArmed is
                                // on, or on home's neighbours that have none of flags 128, 32 or
                                // 64 while chordDone is on. None of this applies while skipQuestionShown
                                // is set.
                                if ((drawMarker = (this.cursor[0] == cellX && this.cursor[1] == cellY && this.movingUnit == 0
                                        || this.bombArmed == ON && cellX - this.boardOffsetX >= 0 && cellY - this.boardOffsetY >= 0
                                        && cellX - this.boardOffsetX < this.boardCols && cellY - this.boardOffsetY < this.boardRows
                                        && StorageUtil.isqrt((cellX - this.cursor[0]) * (cellX - this.cursor[0]) + (cellY - this.cursor[1]) * (cellY - this.cursor[1])) <= 1
                                        || this.chordDone == ON && cellX - this.boardOffsetX >= 0 && cellY - this.boardOffsetY >= 0
                                        && cellX - this.boardOffsetX < this.boardCols && cellY - this.boardOffsetY < this.boardRows
                                        && !hasFlag(this.cellFlags[cellX - this.boardOffsetX][cellY - this.boardOffsetY], 128)
                                        && !hasFlag(this.cellFlags[cellX - this.boardOffsetX][cellY - this.boardOffsetY], 32)
                                        && !hasFlag(this.cellFlags[cellX - this.boardOffsetX][cellY - this.boardOffsetY], 64)
                                        && StorageUtil.isqrt((cellX - this.cursor[0]) * (cellX - this.cursor[0]) + (cellY - this.cursor[1]) * (cellY - this.cursor[1])) == 1)
                                        && this.skipQuestionShown == 0 ? ON : (byte) 0) == 0) {
                                    g.drawRegion(tileImages[sprite], (tile - first) * cellWidth, 0, cellWidth, this.frameHeights[sprite], 0, cellPX + drawOffsetX,
                                            rowPY - overhang + drawOffsetY, 0);
                                }
                            }
                        }
                        if (drawMarker == ON) {
                            // blinkPhase picks marker frame 9 or 10 of the tileIndex sheet.
                            if (this.blinkPhase == ON) {
                                g.drawRegion(tileImages[this.tileIndex], cellWidth * 9, 0, cellWidth, this.frameHeights[this.tileIndex], 0, cellPX + drawOffsetX,
                                        rowPY - (this.frameHeights[this.tileIndex] - cellHeight) + drawOffsetY, 0);
                            } else {
                                g.drawRegion(tileImages[this.tileIndex], cellWidth * 10, 0, cellWidth, this.frameHeights[this.tileIndex], 0, cellPX + drawOffsetX,
                                        rowPY - (this.frameHeights[this.tileIndex] - cellHeight) + drawOffsetY, 0);
                            }
                        }
                    }
                    cellPX += cellWidth;
                }
                rowPY += this.cellStepY;
                if ((rowIndex & 1) == 1) {
                    actualX++;
                } else {
                    actualY++;
                }
                rowIndex++;
            }

            // object layer, actors and overlays
            actualX = startX;
            actualY = startY;
            rowPY = startPY;
            // The object pass walks 6 more rows than the ground pass: drawRowsBase + 14 in total.
            numHeight += 6;
            rowsLeft = numHeight;
            rowIndex = 0;
            while (--rowsLeft >= 0) {
                int cellX = actualX;
                int cellY = actualY;
                int cellPX = startPX;
                if ((rowIndex & 1) == 1) {
                    cellPX -= this.cellStepX;
                }
                int colsLeft = this.drawCols;
                for (; --colsLeft >= 0 && cellX < this.boardWidth && cellY >= 0; cellX++, cellY--) {
                    if (cellY < this.boardHeight && cellX >= 0) {
                        // drawHalfSprite runs here with mode 2 before the home cell's object tile, and
                        // again below with mode 1 after it, so the two parts sandwich the object.
                        if (this.actionType != 1 && boardTiles[0][cellX][cellY] != 8 + this.frameStarts[this.tileIndex] && dialog == null
                                && this.cursor[0] == cellX && this.cursor[1] == cellY && cursorSprite != null && this.movingUnit == 0) {
                            this.drawHalfSprite(g, cellPX + drawOffsetX, rowPY + drawOffsetY + 3, (byte) 2);
                        }
                        int tile;
                        objectTile: {
                            if ((tile = boardTiles[1][cellX][cellY]) != -1) {
                                // In this layer every byte below -1 is read as unsigned.
                                if (tile < -1) {
                                    tile += 256;
                                }
                                int sprite = this.spriteCount;
                                int first;
                                do {
                                    if (--sprite < 0) {
                                        break objectTile;
                                    }
                                    first = frameStarts[sprite];
                                } while (tile < first || tile >= first + this.frameCounts[sprite]);
                                int overhang;
                                if ((overhang = this.frameHeights[sprite] - cellHeight) < 0) {
                                    overhang = 0;
                                }
                                // While a bonus is out, the object tile under it inside the board
                                // is left for the bonus sprite. Otherwise the tile under the
                                // visible actor is left out. The tile on the home cell is raised
                                // by 3 pixels.
                                if (this.movingUnit == ON) {
                                    if (cellX != this.bonusPos[0] || cellY != this.bonusPos[1] || cellX < this.boardOffsetX || cellX >= this.boardCols + this.boardOffsetX
                                            || cellY < this.boardOffsetY || cellY >= this.boardOffsetY + this.boardRows) {
                                        g.drawRegion(tileImages[sprite], (tile - first) * cellWidth, 0, cellWidth, this.frameHeights[sprite], 0, cellPX + drawOffsetX,
                                                rowPY - overhang + drawOffsetY, 0);
                                    }
                                } else if (cellX != this.playerCells[this.activeIndex][0] || cellY != this.playerCells[this.activeIndex][1]
                                        || cellX == this.playerCells[this.activeIndex][0] && cellY == this.playerCells[this.activeIndex][1] && !characterSprite.isVisible()) {
                                    if (cellX == this.cursor[0] && cellY == this.cursor[1]) {
                                        overhang += 3;
                                    }
                                    g.drawRegion(tileImages[sprite], (tile - first) * cellWidth, 0, cellWidth, this.frameHeights[sprite], 0, cellPX + drawOffsetX,
                                            rowPY - overhang + drawOffsetY, 0);
                                }
                            }
                        }
                        if (cellX == this.playerCells[this.activeIndex][0] && cellY == this.playerCells[this.activeIndex][1] && characterSprite.isVisible()) {
                            if ((tile = boardTiles[0][cellX][cellY]) >= frameStarts[this.tileIndex] && tile < frameStarts[this.tileIndex] + this.frameCounts[this.tileIndex]) {
                                // The actor is lifted by the shadow offset of the ground tile
                                // under it, but only if that tile comes from the tileIndex sheet.
                                this.actorLift = tileLifts[tile - frameStarts[this.tileIndex]];
                            } else {
                                this.actorLift = 0;
                            }
                            if (this.world == 2 && cellX == this.playerCells[this.activeIndex][0] && cellY == this.playerCells[this.activeIndex][1] && tile - frameStarts[this.tileIndex] == 11) {
                                this.actorLift -= 2;
                            }
                            int actorX;
                            int actorY;
                            // While walking (state 0), the actor ignores its own sub-cell offset,
                            // so it stays put on screen while the board moves under it.
                            if (this.actionType == 0) {
                                actorX = cellPX - this.viewOffsetX - this.animX + this.shakeX;
                                actorY = rowPY - this.viewOffsetY - this.animY + this.shakeY - this.actorLift;
                            } else {
                                actorX = cellPX + drawOffsetX;
                                actorY = rowPY + drawOffsetY - this.actorLift;
                            }
                            this.drawCharacter(g, actorX, actorY);
                        }
                        // Cells with flag 16 get an overlay only inside the revealed row window.
                        // The highlight image has two 18x19 frames, and the second one shows on
                        // ticks 7..12. The ground tile of such a cell must belong to the tileIndex
                        // sheet, because its shadow offset is read from there.
                        if ((this.mineHit || this.showMines) && cellX >= this.boardOffsetX && cellY >= this.boardOffsetY
                                && cellX - this.boardOffsetX < this.cellFlags.length && cellY - this.boardOffsetY < this.cellFlags[0].length
                                && hasFlag(this.cellFlags[cellX - this.boardOffsetX][cellY - this.boardOffsetY], 16) && cellY > this.radarMinRow && cellY < this.radarMaxRow) {
                            if (!this.mineHit && this.highlightImage != null) {
                                int frame = 0;
                                if (this.animTick > 6) {
                                    frame++;
                                }
                                g.drawRegion(this.highlightImage, frame * 18, 0, 18, 19, 0, cellPX + drawOffsetX + 11,
                                        rowPY + drawOffsetY - tileLifts[boardTiles[0][cellX][cellY] - frameStarts[this.tileIndex]] - 2, 0);
                            } else {
                                int frame = 14;
                                if (this.animTick > 6) {
                                    frame++;
                                }
                                g.drawRegion(tileImages[this.tileIndex], cellWidth * frame, 0, cellWidth, this.frameHeights[this.tileIndex], 0, cellPX + drawOffsetX,
                                        rowPY + drawOffsetY - (this.frameHeights[this.tileIndex] - cellHeight), 0);
                            }
                        }
                        // The explosion for the hint target is only recorded here and drawn after
                        // the whole row, so it lies over that row's tiles.
                        if (this.mineHit && this.hitMineX == cellX && this.hitMineY == cellY) {
                            explosionX = cellPX + drawOffsetX;
                            explosionY = rowPY + drawOffsetY;
                            this.actionType = (byte) 3;
                            characterSprite.setVisible(true);
                            this.setPlayerAnimation(6, this.direction);
                        }
                        if (this.movingUnit == ON && cellX == this.bonusPos[0] && cellY == this.bonusPos[1]) {
                            int lift = 0;
                            if (tile >= frameStarts[this.tileIndex] && tile < frameStarts[this.tileIndex] + this.frameCounts[this.tileIndex]) {
                                lift = tileLifts[tile - frameStarts[this.tileIndex]];
                            }
                            // The bonus position is drawn after the row. A computed value of
                            // exactly -1 counts as none, and the sprite is skipped for that row.
                            bonusDrawX = cellPX - this.viewOffsetX - this.animX + this.shakeX + this.cellStepX + (this.bonusOffset[0] >> 16);
                            bonusDrawY = rowPY - this.viewOffsetY - this.animY + lift + this.shakeY + this.cellStepY + (this.bonusOffset[1] >> 16) - this.bonusBob;
                        }
                        // Object bytes -2..-5 are glow frames 0..3, 40x86 each. Each drawn frame
                        // moves the byte one step down, and once it goes past -5 it is cleared
                        // below after the sweep has reached clearThreshold.
                        if (this.bigClear && boardTiles[1][cellX][cellY] < -1 && boardTiles[1][cellX][cellY] >= -5 && this.alphaSupported) {
                            int glowFrame = -boardTiles[1][cellX][cellY] - 2;
                            g.drawRegion(this.glowImage, glowFrame * 40, 0, 40, 86, 0, cellPX + drawOffsetX, rowPY + drawOffsetY - (86 - cellHeight), 0);
                            boardTiles[1][cellX][cellY]--;
                        }
                        if (this.openedCount >= this.clearThreshold && boardTiles[1][cellX][cellY] < -5) {
                            boardTiles[1][cellX][cellY] = -1;
                        }
                        boolean showArrows = this.gameMode == 0 && this.showMines && cellX >= this.boardOffsetX && cellX < this.boardOffsetX + this.boardCols;
                        if (showArrows && this.radarMinRow >= this.boardOffsetY && cellY == this.radarMinRow) {
                            g.drawImage(this.radarImage, cellPX + drawOffsetX - 1, rowPY + drawOffsetY - 5, 0);
                        } else if (showArrows && this.radarMaxRow < this.boardOffsetY + this.boardRows && cellY == this.radarMaxRow) {
                            g.drawRegion(this.radarImage, 0, 0, 42, 21, 3, cellPX + drawOffsetX - 1, rowPY + drawOffsetY - 5, 0);
                        }
                        if (this.actionType != 1 && boardTiles[0][cellX][cellY] != 8 + this.frameStarts[this.tileIndex] && dialog == null
                                && this.cursor[0] == cellX && this.cursor[1] == cellY && cursorSprite != null && this.movingUnit == 0) {
                            this.drawHalfSprite(g, cellPX + drawOffsetX, rowPY + drawOffsetY + 3, (byte) 1);
                        }
                    }
                    cellPX += cellWidth;
                }
                if (bonusDrawX != -1 && bonusDrawY != -1) {
                    this.bonusSprite.moveTo(bonusDrawX, bonusDrawY);
                    // Type 1 in phase 0 takes its position from offsetTable[0]. In phase 2, from
                    // frame 6 on, it takes offsetTable[frame - 6], 5 pixels higher, together with
                    // that row's transform.
                    if (this.world == 1 && this.bonusPhase == 0) {
                        this.bonusSprite.setPosition(this.bonusSprite.getOffsetX() + offsetTable[0][0], this.bonusSprite.getOffsetY() + offsetTable[0][1]);
                    } else {
                        int step;
                        if (this.world == 1 && this.bonusPhase == 2 && (step = this.bonusSprite.frame - 6) >= 0) {
                            this.bonusSprite.setPosition(this.bonusSprite.getOffsetX() + offsetTable[step][0], this.bonusSprite.getOffsetY() + offsetTable[step][1] - 5);
                            this.bonusSprite.transform = offsetTable[step][2];
                        }
                    }
                    this.bonusSprite.draw(g);
                    // Type 3 in phase 2 switches to its second animation on the last frame instead
                    // of advancing.
                    if (this.world == 3 && this.bonusPhase == 2 && this.bonusSprite.frame == this.bonusSprite.getFrameCount() - 1) {
                        this.bonusSprite.setFrames(animFrames[3][1]);
                    } else {
                        this.bonusSprite.nextFrame();
                    }
                    bonusDrawY = -1;
                    bonusDrawX = -1;
                }
                if (explosionX != -1 && explosionY != -1) {
                    // drawExplosion is called until it returns true once, after which it is no
                    // longer called.
                    if (!this.explosionDone) {
                        this.explosionDone = this.drawExplosion(g, explosionX, explosionY);
                    }
                    explosionY = -1;
                    explosionX = -1;
                }
                rowPY += this.cellStepY;
                if ((rowIndex & 1) == 1) {
                    actualX++;
                } else {
                    actualY++;
                }
                rowIndex++;
            }
            if (this.gameMode != 0 && resultsShown == ON) {
                this.drawLevelResult(g);
            }
            if (this.tutorialImage != null && this.skipQuestionShown == 0 && dialog == null) {
                // The shift binds after the subtraction, so this is (screenWidth - width) / 2. The
                // same holds for the centred help text below.
                int bgX = screenWidth - this.tutorialImage.getWidth() >> 1;
                // cursorSprite must be non-null here because its sprite height places the image
                // vertically.
                int bgY = this.viewCenterY - (this.tutorialImage.getHeight() >> 1) + (cursorSprite.getHeight() >> 1) + 1;
                g.drawImage(this.tutorialImage, bgX, bgY, 0);
                if (diagonalControls == 0) {
                    BitmapFont.drawString(g, "4", bgX - font.stringWidth("4"), bgY - BitmapFont.getFontHeight());
                    BitmapFont.drawString(g, "2", bgX + this.tutorialImage.getWidth(), bgY - BitmapFont.getFontHeight());
                    BitmapFont.drawString(g, "8", bgX - font.stringWidth("8"), bgY + this.tutorialImage.getHeight());
                    BitmapFont.drawString(g, "6", bgX + this.tutorialImage.getWidth(), bgY + this.tutorialImage.getHeight());
                } else {
                    BitmapFont.drawString(g, "1", bgX - font.stringWidth("4"), bgY - BitmapFont.getFontHeight());
                    BitmapFont.drawString(g, "3", bgX + this.tutorialImage.getWidth(), bgY - BitmapFont.getFontHeight());
                    BitmapFont.drawString(g, "7", bgX - font.stringWidth("8"), bgY + this.tutorialImage.getHeight());
                    BitmapFont.drawString(g, "9", bgX + this.tutorialImage.getWidth(), bgY + this.tutorialImage.getHeight());
                }
            }
            if (this.gameOverShown == ON) {
                // two lines separated by '|'
                String text = StorageUtil.getText(88);
                // The text must contain '|'. The second line is drawn one font height plus one
                // pixel below the first, at a quarter of the screen height.
                String firstLine = text.substring(0, text.indexOf("|"));
                int firstHalfWidth = font.stringWidth(firstLine) >> 1;
                BitmapFont.drawString(g, firstLine, (screenWidth >> 1) - firstHalfWidth, screenHeight >> 2);
                String textAgain = StorageUtil.getText(88);
                String secondLine = textAgain.substring(textAgain.indexOf("|") + 1);
                int secondHalfWidth = font.stringWidth(secondLine) >> 1;
                BitmapFont.drawString(g, secondLine, (screenWidth >> 1) - secondHalfWidth, (screenHeight >> 2) + BitmapFont.getFontHeight() + 1);
            }
            if (this.endTicks >= 80 && this.levelCleared == ON && this.gameMode != 0 && this.blinkPhase == ON) {
                String txt = StorageUtil.getText(29);
                BitmapFont.drawString(g, txt, screenWidth - font.stringWidth(txt) >> 1, screenHeight - BitmapFont.getFontHeight() >> 1);
            }
            // explosion flash: fade, white, fade
            if (this.flashStep == 0) {
                // drawRGB uses offset 0 on every line, so each screen line blends the same first
                // screenWidth pixels of flashRow. The buffer needs at least screenWidth
                // entries.
                for (int line = 0; line < screenHeight; line++) {
                    g.drawRGB(this.flashRow, 0, screenWidth, 0, line, screenWidth, 1, true);
                }
                this.flashStep++;
                if (!this.mineHit) {
                    // nextInt can be negative, so % 12 gives a shake of -11..11. The range shrinks
                    // to ±7 and then ±5 on the later flash frames. No shake is applied while a
                    // hint is active.
                    this.shakeX = random.nextInt() % 12;
                    this.shakeY = random.nextInt() % 12;
                }
            } else if (this.flashStep == 1) {
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.flashStep++;
                if (!this.mineHit) {
                    this.shakeX = random.nextInt() % 8;
                    this.shakeY = random.nextInt() % 8;
                }
            } else if (this.flashStep == 2) {
                for (int line = 0; line < screenHeight; line++) {
                    g.drawRGB(this.flashRow, 0, screenWidth, 0, line, screenWidth, 1, true);
                }
                // A value of -1 means no flash is running.
                this.flashStep = (byte) -1;
                if (!this.mineHit) {
                    this.shakeX = random.nextInt() % 6;
                    this.shakeY = random.nextInt() % 6;
                }
            }
            // Each animStates row holds type, layer, x, y, frame and delay. A delay of 0 advances
            // the frame each frame and, at each wrap, starts a pause of animSettings[type][0] plus
            // 0..19 frames. A delay of -1 loops without pauses. A positive delay holds the frame
            // and counts down. For example, animSettings 30 gives pauses of 30 to 49 frames.
            for (int anim = 0; anim < this.animStates.length; anim++) {
                int animType = this.animStates[anim][0];
                if (this.animStates[anim][5] == 0 || this.animStates[anim][5] == -1) {
                    this.animStates[anim][4]++;
                }
                if (this.animStates[anim][4] == this.animTable[animType].length) {
                    this.animStates[anim][4] = 0;
                    if (this.animStates[anim][5] == 0) {
                        this.animStates[anim][5] = this.animSettings[animType][0] + Math.abs(random.nextInt() % 20);
                    }
                } else if (this.animStates[anim][5] > 0 && this.animStates[anim][5] != -1) {
                    this.animStates[anim][5]--;
                }
                // The current frame value is written straight into the cell tile, so the next draw
                // shows it.
                this.cellTiles[this.animStates[anim][1]][this.animStates[anim][2]][this.animStates[anim][3]] = (byte) this.animTable[animType][this.animStates[anim][4]];
            }
        }
    }

   private void handleBoardInput() {
      this.dirty = true;
      if (this.cellFlags != null && (characterSprite != null || this.isometric != ON) && this.movingUnit != ON && !this.isTransitioning()) {
         // The first call only marks the board as started and drops pending keys, so a key still
         // held from the previous screen does nothing here.
         if (this.started == 0) {
            this.started = ON;
            clearKeys();
            return;
         }

         // In the isometric view, stage 0 accepts only fire (bit 256), which sets skipWalk; all
         // other input is ignored.
         if (this.actionType == 0 && this.isometric == ON) {
            if (lastKey == 256) {
               this.skipWalk = ON;
               clearKeys();
               heldKeys = 0;
               lastKey = 0;
            }

            return;
         }

         // skipWalk falls back to animationsOff unless a fire press below sets it.
         this.skipWalk = animationsOff;
         // the second player is moved by the solver
         if (this.gameMode == 3 && this.activeIndex == 1) {
            if (this.gameOverShown != ON && this.levelCleared != ON) {
               if (this.actionType == 0 && lastKey == 256) {
                  this.skipWalk = ON;
                  clearKeys();
                  heldKeys = 0;
                  lastKey = 0;
               }

               if (this.solverMoved == 0) {
                  // The solver gets the mines not yet flagged by either player: 40 mines with 12
                  // and 9 flags gives 19. Its hint is in board coordinates, so the board offset is
                  // added to reach map coordinates.
                  boolean stepped = this.solver.step(
                     this.mineCount
                        - (this.flagCounts[0] + this.flagCounts[1])
                  );
                  boolean opened = this.tryCellAction(
                     this.solver.hintRow + this.boardOffsetX, this.solver.hintCol + this.boardOffsetY, stepped
                  );
                  this.cursor[0] = this.solver.hintRow + this.boardOffsetX;
                  this.cursor[1] = this.solver.hintCol + this.boardOffsetY;
                  // solverMoved blocks further solver steps only after an opening in the isometric
                  // view. It is cleared whenever the turn is not the solver's.
                  if (opened && this.isometric == ON) {
                     characterSprite.setAnimating(true);
                     this.solverMoved = ON;
                  }
               }

               return;
            }

            return;
         }

         this.solverMoved = 0;
         // The first key press arms the timer (state 1), and updateTimer(0) starts it from now.
         // Later presses only refresh the count, and none of this happens under an animation lock.
         if (lastKey != 0 && this.endTicks == 0) {
            if (!this.clockStarted) {
               this.timerState = 1;
               this.clockStarted = true;
            }

            this.updateTimer(0);
         }

         chord: {
            if (this.toolMode == 0 && this.gameMode <= 1) {
               // an opened cell without a number cannot be chorded
               if (this.hasFlag(
                     this.cellFlags[this.cursor[0] - this.boardOffsetX][this.cursor[1] - this.boardOffsetY], 128
                  )
                  && (this.cellFlags[this.cursor[0] - this.boardOffsetX][this.cursor[1] - this.boardOffsetY] & 15)
                     <= 0) {
                  break chord;
               }

               // '#' (key code 35) chords. If the flagged neighbours (bit 32) equal the count in
               // the low nibble and that count is not zero, every neighbour that is not opened,
               // flagged or marked with bit 64 is opened. chordDone keeps a held key from chording
               // again until another key code arrives.
               if (keyCode == 35 && this.chordDone == 0) {
                  int flagged = 0;

                  for (int col = this.cursor[0] - this.boardOffsetX - 1;
                     col <= this.cursor[0] - this.boardOffsetX + 1;
                     col++
                  ) {
                     for (int row = this.cursor[1] - this.boardOffsetY - 1;
                        row <= this.cursor[1] - this.boardOffsetY + 1;
                        row++
                     ) {
                        if (col >= 0
                           && col < this.cellFlags.length
                           && row >= 0
                           && row < this.cellFlags[0].length
                           && this.hasFlag(this.cellFlags[col][row], 32)) {
                           flagged++;
                        }
                     }
                  }

                  byte canOpen = 0;
                  if (flagged == (this.cellFlags[this.cursor[0] - this.boardOffsetX][this.cursor[1] - this.boardOffsetY] & 15)
                     && flagged != 0) {
                     canOpen = ON;
                  }

                  this.bigClear = false;
                  this.digging = ON;
                  byte openedAny = 0;

                  for (int col = this.cursor[0] - this.boardOffsetX - 1;
                     col <= this.cursor[0] - this.boardOffsetX + 1;
                     col++
                  ) {
                     for (int row = this.cursor[1] - this.boardOffsetY - 1;
                        row <= this.cursor[1] - this.boardOffsetY + 1;
                        row++
                     ) {
                        if (col >= 0
                           && col < this.cellFlags.length
                           && row >= 0
                           && row < this.cellFlags[0].length) {
                           byte cell = this.cellFlags[col][row];
                           if (!this.hasFlag(cell, 128)
                              && !this.hasFlag(cell, 32)
                              && !this.hasFlag(cell, 64)
                              && canOpen == ON) {
                              openedAny = ON;
                              // openedCount is reset for each opened neighbour, so bigClear means
                              // one cell's cascade reached clearThreshold, not the sum over the
                              // whole chord.
                              this.openedCount = 0;
                              this.handleCell(
                                 col + this.boardOffsetX, row + this.boardOffsetY, false, 0
                              );
                              this.revealOriginX = this.cursor[0] - this.boardOffsetX;
                              this.revealOriginY = this.cursor[1] - this.boardOffsetY;
                              this.bigClear |= this.openedCount >= this.clearThreshold;
                              this.revealCell(col, row);
                           }
                        }
                     }
                  }

                  this.digging = 0;
                  // The plain dig sound plays only when no big clear happened; a big clear plays
                  // effect 3 instead. Both need effectsEnabled 1 and musicEnabled 0.
                  if (openedAny == ON && MenuScreen.effectsEnabled == 1 && MenuScreen.musicEnabled == 0 && !this.bigClear) {
                     soundPlayer.queueEffect(1);
                  }

                  if (this.bigClear) {
                     if (MenuScreen.effectsEnabled == 1 && MenuScreen.musicEnabled == 0) {
                        soundPlayer.queueEffect(3);
                     }

                     if (this.gameMode == 0) {
                        this.showMessage(StorageUtil.getText(163), -1, 3000, font, 50001);
                        // Pushing startTime 20000 ms later takes 20 seconds off every later
                        // reading, so 95 s becomes 75 s.
                        this.startTime += 20000L;
                     }
                  }

                  if (this.revealQueue.size() > 0) {
                     this.sortRevealQueue();
                  }

                  this.chordDone = ON;
                  return;
               }

               // Releasing '#' re-arms chording. In the tutorial, this is also the point where '#'
               // leaves the allowed keys.
               if (keyCode != 35 && this.chordDone == ON) {
                  if (this.tutorialActive == ON) {
                     this.allowedKeys.removeElement(new Character('#'));
                  }

                  this.chordDone = 0;
                  return;
               }
            }
         }

         // GAME_A (bit 512) acts only in stage 4 on the player's own turn and calls tryCellAction with
         // true; fire below calls it with false.
         if (lastKey == 512
            && this.actionType == 4
            && this.gameOverShown == 0
            && this.levelCleared == 0
            && this.endTicks == 0
            && this.loadedPlayer == this.activeIndex) {
            if (this.toolMode == 0 && this.tryCellAction(this.cursor[0], this.cursor[1], true) && this.isometric == ON) {
               characterSprite.setAnimating(true);
            } else if (this.toolMode >= ON) {
               this.useTool();
            }
         } else if (lastKey == 256
            && (
               this.gameMode <= 1 && this.actionType != 3 && this.actionType != 1
                  || this.gameMode > 1 && this.actionType == 4 && this.loadedPlayer == this.activeIndex
            )
            && this.gameOverShown == 0
            && this.levelCleared == 0
            && this.endTicks == 0) {
            if (this.toolMode == 0 && this.bombArmed == 0 && this.tryCellAction(this.cursor[0], this.cursor[1], false)
               && this.isometric == ON) {
               characterSprite.setAnimating(true);
            } else if (this.toolMode >= ON) {
               this.useTool();
            } else if (this.bombArmed == ON) {
               this.digging = ON;
               if (MenuScreen.effectsEnabled == 1 && MenuScreen.musicEnabled == 0) {
                  soundPlayer.queueEffect(3);
               }

               // Each blast spends one item from bonusCounts[2]. Within the area, mined cells (bit
               // 16) are flagged and all others are opened.
               this.bonusCounts[2]--;
               this.revealOriginX = this.cursor[0] - this.boardOffsetX;
               this.revealOriginY = this.cursor[1] - this.boardOffsetY;
               this.bigClear = false;

               for (int col = this.cursor[0] - this.boardOffsetX - 1;
                  col <= this.cursor[0] - this.boardOffsetX + 1;
                  col++
               ) {
                  for (int row = this.cursor[1] - this.boardOffsetY - 1;
                     row <= this.cursor[1] - this.boardOffsetY + 1;
                     row++
                  ) {
                     // The centre and side neighbours have squared distance 0 or 1, while
                     // diagonals have 2, so whether diagonals pass depends on how
                     // StorageUtil.isqrt rounds.
                     if (col >= 0
                        && col < this.boardCols
                        && row >= 0
                        && row < this.boardRows
                        && StorageUtil.isqrt(
                              (col + this.boardOffsetX - this.cursor[0])
                                    * (col + this.boardOffsetX - this.cursor[0])
                                 + (row + this.boardOffsetY - this.cursor[1])
                                    * (row + this.boardOffsetY - this.cursor[1])
                           )
                           <= 1) {
                        if (this.hasFlag(this.cellFlags[col][row], 16)) {
                           this.placeFlag(col + this.boardOffsetX, row + this.boardOffsetY);
                        } else {
                           this.openedCount = 0;
                           this.handleCell(col + this.boardOffsetX, row + this.boardOffsetY, false, 0);
                           this.revealCell(col, row);
                           // In a blast, a big clear counts only in game mode 0.
                           this.bigClear |= this.gameMode == 0 && this.openedCount >= this.clearThreshold;
                        }
                     }
                  }
               }

               if (this.bigClear) {
                  this.showMessage(StorageUtil.getText(163), -1, 3000, font, 50001);
                  this.startTime += 20000L;
               }

               if (this.revealQueue.size() > 0) {
                  this.sortRevealQueue();
               }

               // Using the bomb ends tool mode; mode 2 had opened the toolbar only for this tool,
               // so the toolbar is hidden again.
               this.bombArmed = 0;
               if (this.toolMode == 1) {
                  this.toolMode = 0;
               } else if (this.toolMode == 2) {
                  this.toolMode = 0;
                  this.toolbarClosing = ON;
               }

               this.toolMode = 0;
            }
         } else if ((heldKeys & 4) != 0) {
            if (this.toolMode >= ON) {
               // Index 1 is skipped in both directions, so only 0, 2 and 3 can be selected: left
               // from 2 goes to 0, and right from 0 goes to 2.
               if (this.toolIndex > 0) {
                  this.toolIndex--;
                  if (this.toolIndex == 1) {
                     this.toolIndex--;
                  }

                  this.blinkPhase = ON;
                  this.cursorTimer = 0;
               }

               // Keys are cleared so that one press moves the selection by exactly one step.
               clearKeys();
               heldKeys = 0;
               keyCode = 0;
            } else {
               if (this.isometric == ON) {
                  characterSprite.setAnimating(this.actionType != 4 && this.actionType != 2);
               }

               long time = getTime();
               // moveDelay throttles repeats while a direction is held, and the cursor stops at
               // the board edge.
               if (this.cursor[0] > this.boardOffsetX && time - this.lastMoveTime >= this.moveDelay) {
                  this.cursor[0]--;
                  this.lastMoveTime = time;
                  // In the isometric view every step shifts the view by one diagonal step
                  // (cellStepX, cellStepY), with signs depending on the direction.
                  if (this.isometric == ON) {
                     this.viewOffsetX -= this.cellStepX;
                     this.viewOffsetY -= this.cellStepY;
                     this.viewCellX--;
                  } else if (screenWidth < this.classicCellSize * (this.boardHeight - 12)
                     && this.cursor[0] >= this.scrollMargin + this.boardOffsetX
                     && this.cursor[0] < this.boardCols + this.boardOffsetX - this.scrollMargin - 1) {
                     this.viewCellX--;
                     this.viewOffsetX -= this.classicCellSize;
                  }
               }
            }
         } else if ((heldKeys & 0x20) != 0) {
            if (this.toolMode >= ON) {
               if (this.toolIndex < 3) {
                  this.toolIndex++;
                  if (this.toolIndex == 1) {
                     this.toolIndex++;
                  }

                  this.blinkPhase = ON;
                  this.cursorTimer = 0;
               }

               clearKeys();
               heldKeys = 0;
               keyCode = 0;
            } else {
               if (this.isometric == ON) {
                  characterSprite.setAnimating(this.actionType != 4 && this.actionType != 2);
               }

               long time = getTime();
               if (this.cursor[0] < this.boardOffsetX + this.boardCols - 1 && time - this.lastMoveTime >= this.moveDelay) {
                  this.cursor[0]++;
                  this.lastMoveTime = time;
                  if (this.isometric == ON) {
                     this.viewOffsetX += this.cellStepX;
                     this.viewOffsetY += this.cellStepY;
                     this.viewCellX++;
                  } else if (screenWidth < this.classicCellSize * (this.boardWidth - 12)
                     && this.cursor[0] >= this.scrollMargin + this.boardOffsetX + 1
                     && this.cursor[0] < this.boardCols + this.boardOffsetX - this.scrollMargin) {
                     this.viewCellX++;
                     this.viewOffsetX += this.classicCellSize;
                  }
               }
            }
         } else if ((heldKeys & 2) != 0) {
            if (this.toolMode == 0) {
               if (this.isometric == ON) {
                  characterSprite.setAnimating(this.actionType != 4 && this.actionType != 2);
               }

               long time = getTime();
               if (this.cursor[1] > this.boardOffsetY && time - this.lastMoveTime >= this.moveDelay) {
                  this.cursor[1]--;
                  this.lastMoveTime = time;
                  if (this.isometric == ON) {
                     this.viewOffsetX += this.cellStepX;
                     this.viewOffsetY -= this.cellStepY;
                     this.viewCellY--;
                  } else if (this.statusBarImage != null
                     && screenHeight - this.statusBarImage.getHeight() < this.classicCellSize * (this.boardHeight - 12)
                     && this.cursor[1] >= this.scrollMargin + this.boardOffsetY
                     && this.cursor[1] < this.boardRows + this.boardOffsetY - this.scrollMargin - 1) {
                     this.viewOffsetY -= this.classicCellSize;
                     this.viewCellY--;
                  }
               }
            }
         } else if ((heldKeys & 0x40) != 0) {
            if (this.toolMode == 0) {
               if (this.isometric == ON) {
                  characterSprite.setAnimating(this.actionType != 4 && this.actionType != 2);
               }

               long time = getTime();
               if (this.cursor[1] < this.boardOffsetY + this.boardRows - 1 && time - this.lastMoveTime >= this.moveDelay) {
                  this.cursor[1]++;
                  this.lastMoveTime = time;
                  if (this.isometric == ON) {
                     this.viewOffsetX -= this.cellStepX;
                     this.viewOffsetY += this.cellStepY;
                     this.viewCellY++;
                  } else if (this.statusBarImage != null
                     && screenHeight - this.statusBarImage.getHeight() < this.classicCellSize * (this.boardHeight - 12)
                     && this.cursor[1] >= this.scrollMargin + this.boardOffsetY + 1
                     && this.cursor[1] < this.boardRows + this.boardOffsetY - this.scrollMargin) {
                     this.viewOffsetY += this.classicCellSize;
                     this.viewCellY++;
                  }
               }
            }
         } else if (keyCode == 48
            && this.gameMode == 0
            && this.gameOverShown == 0
            && this.levelCleared == 0
            && !this.mineHit) {
            if (this.toolbarOpen != 0 && this.toolbarClosing != ON) {
               this.toolbarClosing = ON;
               this.toolMode = 0;
            } else {
               this.toolbarOpen = ON;
               this.toolbarClosing = 0;
            }

            clearKeys();
            heldKeys = 0;
            keyCode = 0;
         } else if (keyCode == 42
            && this.gameMode == 0
            && this.gameOverShown == 0
            && this.levelCleared == 0
            && !this.mineHit) {
            if (this.toolMode == 1) {
               this.toolMode = 0;
            } else if (this.toolMode == 2) {
               this.toolMode = 0;
               this.toolbarClosing = ON;
            } else if (this.toolMode == 0 && this.toolbarOpen == ON) {
               this.toolbarOpen = ON;
               this.toolbarClosing = 0;
               this.toolMode = 1;
            } else if (this.toolMode == 0 && this.toolbarOpen == 0) {
               this.toolbarOpen = ON;
               this.toolbarClosing = 0;
               this.toolMode = 2;
            }

            this.toolIndex = 0;
            this.bombArmed = 0;
            clearKeys();
            heldKeys = 0;
            keyCode = 0;
         } else if ((lastKey & 0x400) != 0
            && this.fadeState == 0
            && resultsShown == 0) {
            if (this.toolMode >= ON) {
               this.toolIndex = 0;
               if (this.toolMode == 1) {
                  this.toolMode = 0;
               } else if (this.toolMode == 2) {
                  this.toolMode = 0;
                  this.toolbarClosing = ON;
               }

               clearKeys();
               heldKeys = 0;
               keyCode = 0;
            }

            if (this.bombArmed == ON) {
               this.bombArmed = 0;
               clearKeys();
               heldKeys = 0;
               keyCode = 0;
            }
         }

         // Cheat keys use digit key codes: '1' toggles showMines, '2' opens, '3' closes, '4' adds
         // money and '6' flags.
         if (this.debugEnabled) {
            if (keyCode != 49) {
               if (keyCode == 50) {
                  // open every cell that holds no mine
                  for (int col = 0; col < this.boardCols; col++) {
                     for (int row = 0; row < this.boardRows; row++) {
                        byte cell = this.cellFlags[col][row];
                        if (!this.hasFlag(cell, 16) && !this.hasFlag(cell, 128)) {
                           this.cellFlags[col][row] |= 0x80;
                           this.cellTiles[0][col + this.boardOffsetX][row + this.boardOffsetY] = (byte)(
                              8 + this.frameStarts[this.tileIndex]
                           );
                           // The 3x3 count includes the cell itself, which holds no mine here. A
                           // count n draws tile n - 1 plus the tile set offset on the top layer; a
                           // count of zero leaves the top layer as it is.
                           int mines = 0;

                           for (int nearCol = col - 1; nearCol <= col + 1; nearCol++) {
                              for (int nearRow = row - 1; nearRow <= row + 1; nearRow++) {
                                 if (nearCol >= 0
                                    && nearCol < this.cellFlags.length
                                    && nearRow >= 0
                                    && nearRow < this.cellFlags[0].length
                                    && this.hasFlag(this.cellFlags[nearCol][nearRow], 16)) {
                                    mines++;
                                 }
                              }
                           }

                           if (mines > 0) {
                              this.cellTiles[this.activeLayer][col + this.boardOffsetX][row + this.boardOffsetY] = (byte)(
                                 mines - 1 + this.frameStarts[this.tileIndex]
                              );
                           }

                           this.revealedCount++;
                        }
                     }
                  }

                  keyCode = 0;
                  clearKeys();
               } else if (keyCode == 51) {
                  // close every cell and remove all marks
                  for (int col = 0; col < this.boardCols; col++) {
                     for (int row = 0; row < this.boardRows; row++) {
                        byte cell = this.cellFlags[col][row];
                        // Counters are adjusted from the old bits before those bits are cleared.
                        // The neighbour count in the low nibble is zeroed as well.
                        byte cleared = withLowNibble(cell, 0);
                        if (this.hasFlag(cleared, 128)) {
                           this.revealedCount--;
                        }

                        if (this.hasFlag(cleared, 32)) {
                           this.flagCounts[0]--;
                        }

                        if (this.hasFlag(cleared, 64) && this.gameMode > 1) {
                           this.flagCounts[1]--;
                        }

                        this.cellFlags[col][row] = (byte)(cleared & ~0x80 & ~0x20 & ~0x40);
                        this.cellTiles[this.activeLayer][col + this.boardOffsetX][row + this.boardOffsetY] = -1;
                        this.cellTiles[0][col + this.boardOffsetX][row + this.boardOffsetY] = (byte)(
                           11 + this.frameStarts[this.tileIndex]
                        );
                     }
                  }

                  keyCode = 0;
                  clearKeys();
               } else if (keyCode == 52) {
                  this.coins += 1000;
                  this.showMessage("Added 1000 moneys", -1, 2000, dialogFont, 50001);
               } else if (keyCode == 54) {
                  // flag every mine until the player's flag count exceeds the mine total
                  flagAll:
                  for (int col = 0; col < this.boardCols; col++) {
                     for (int row = 0; row < this.boardRows; row++) {
                        // The check runs before each cell, so flagging stops once the current
                        // player's count rises above mineCount. Bit 64 marks are removed first so
                        // the cell can be flagged.
                        if (this.flagCounts[this.activeIndex] > this.mineCount) {
                           break flagAll;
                        }

                        byte cell = this.cellFlags[col][row];
                        if (this.hasFlag(cell, 64)) {
                           this.cellTiles[0][col + this.boardOffsetX][row + this.boardOffsetY] = (byte)(
                              11 + this.frameStarts[this.tileIndex]
                           );
                           this.cellTiles[this.activeLayer][col + this.boardOffsetX][row + this.boardOffsetY] = -1;
                           this.cellFlags[col][row] &= ~0x40;
                        }

                        if (this.hasFlag(cell, 16)
                           && !this.hasFlag(cell, 32)
                           && !this.hasFlag(cell, 64)) {
                           this.placeFlag(col + this.boardOffsetX, row + this.boardOffsetY);
                        }
                     }
                  }

                  keyCode = 0;
                  clearKeys();
               }
            } else {
               this.showMines = !this.showMines;
               keyCode = 0;
               clearKeys();
            }
         }

         // In the isometric view the cursor counts as idle once its sprite stops, outside stage 4,
         // with no effect pending.
         if (this.isometric == ON
            && !characterSprite.isPlaying()
            && this.actionType != 4
            && this.keepTurn == 0) {
            this.turnDone = ON;
         }
      }
   }

   /**
    * During the tutorial, each press is mapped to a letter code and checked against allowedKeys
    * before board input runs. Outside the tutorial, input goes straight to handleBoardInput.
    */
   private void handleInput() {
      if (this.cellFlags != null && characterSprite != null && this.movingUnit != ON) {
         if (pendingText != null) {
            showPendingMessage();
         }

         if (this.stepPhase != 0 && dialog == null) {
            if (this.stepPhase == 1 && (dialog == null || this.skipQuestionShown == ON)) {
               // the tutorial has ended: free its data and store the settings
               if (this.tutorialMessage <= -2) {
                  this.tutorialImage = null;

                  for (int step = 0; step < this.tutorialSteps.length; step++) {
                     this.stepConditions[step] = null;
                     this.tutorialSteps[step] = null;
                  }

                  this.stepConditions = null;
                  this.tutorialSteps = null;
                  this.allowedKeys = null;
                  this.tutorialFlags[this.gameMode] = 0;
                  StorageUtil.openStore("MS_Settings");
                  // The fields are written as decimal text with empty separators, always in this
                  // order.
                  StorageUtil.writeString(
                     new StringBuffer()
                        .append("")
                        .append(animationsOff)
                        .append("")
                        .append(vibrationOn)
                        .append("")
                        .append(menuOverlay.languageIndex)
                        .append("")
                        .append(this.tutorialFlags[0])
                        .append("")
                        .append(this.tutorialFlags[1])
                        .append("")
                        .append(this.tutorialFlags[2])
                        .append("")
                        .append(this.tutorialFlags[3])
                        .append("")
                        .append(diagonalControls)
                        .toString()
                  );
                  StorageUtil.closeStore();
                  System.gc();
               }

               if (this.tutorialMessage == -2) {
                  this.tutorialActive = 0;
                  return;
               }

               if (this.tutorialMessage == -3) {
                  this.tutorialActive = 0;
                  this.resetGame();
                  this.openNewGameSetup(this.gameMode, false, this.difficultyLevel);
                  return;
               }

               if (this.tutorialMessage == -4) {
                  this.releaseOverlayImages();
                  this.releaseScreenImages();
                  this.resetGame();
                  this.finishLevel();
                  if (bonusIcons != null) {
                     bonusIcons = null;
                     return;
                  }
               } else {
                  // Letter codes are ASCII: 'L', 'U', 'D' and 'R' for directions, '#', 'F' for
                  // fire ('0' in tool mode), 'S' for GAME_A, '*', and 'O' for the 0 key. '?' (63)
                  // means no mapped key was pressed.
                  int key = 63;
                  int freeMove = 0;
                  // While the exit question is shown, GAME_A skips the rest of the tutorial and
                  // GAME_B returns to it; other keys are ignored.
                  if (this.skipQuestionShown == ON) {
                     if ((heldKeys & 0x200) != 0) {
                        clearKeys();
                        this.skipQuestionShown = 0;
                        this.stepPhase = 0;
                        this.tutorialStep = (byte)(this.tutorialSteps.length - 1);
                        this.tutorialFlags[this.gameMode] = 0;
                        return;
                     }

                     if ((heldKeys & 0x400) != 0) {
                        clearKeys();
                        this.skipQuestionShown = 0;
                        return;
                     }
                  } else if ((heldKeys & 4) != 0) {
                     key = 76;
                     freeMove = 1;
                  } else if ((heldKeys & 2) != 0) {
                     key = 85;
                     freeMove = 1;
                  } else if ((heldKeys & 0x40) != 0) {
                     key = 68;
                     freeMove = 1;
                  } else if ((heldKeys & 0x20) != 0) {
                     key = 82;
                     freeMove = 1;
                  } else if (keyCode == 35) {
                     key = 35;
                     freeMove = 1;
                  } else if ((heldKeys & 0x100) != 0) {
                     if (this.toolMode == 0) {
                        key = 70;
                     } else {
                        key = 48;
                     }
                  } else if ((heldKeys & 0x200) != 0) {
                     key = 83;
                  } else {
                     // GAME_B with no dialog or pending text opens the exit question.
                     if ((heldKeys & 0x400) != 0 && dialog == null && pendingText == null) {
                        clearKeys();
                        this.skipQuestionShown = ON;
                        return;
                     }

                     if (keyCode == 42) {
                        key = 42;
                     } else if (keyCode == 48) {
                        key = 79;
                     }
                  }

                  int matchIndex = -1;
                  if (this.allowedKeys != null) {
                     // free movement only while every allowed key is a move key
                     for (int index = 0; index < this.allowedKeys.size(); index++) {
                        char allowed = ((Character)this.allowedKeys.elementAt(index)).charValue();
                        // freeMove stays 1 only if every allowed key is one of 'U', 'D', 'L', 'R'
                        // or '0'.
                        freeMove &= allowed != 'U' && allowed != 'D' && allowed != 'L' && allowed != 'R'
                              && allowed != '0' ? 0 : 1;
                     }

                     for (int index = 0; index < this.allowedKeys.size(); index++) {
                        if (((Character)this.allowedKeys.elementAt(index)).charValue() == key) {
                           matchIndex = index;
                           // '#', 'O', '0', and any key in stage 7, stay allowed after use. Any
                           // other matching key is removed, so it is accepted once.
                           if (key != 35
                              && key != 79
                              && key != 48
                              && this.actionType != 7) {
                              this.allowedKeys.removeElementAt(index);
                           }
                           break;
                        }
                     }
                  }

                  // A wrong key while allowed keys remain shows the tutorial message and is
                  // dropped. With no mapped key at all, board input still runs with all keys
                  // cleared.
                  if (matchIndex == -1 && freeMove == 0) {
                     if (matchIndex == -1
                        && this.tutorialMessage != -1
                        && dialog == null
                        && key != 63
                        && this.allowedKeys != null
                        && this.allowedKeys.size() > 0) {
                        pendingText = StorageUtil.getText(this.tutorialMessage);
                        clearKeys();
                        return;
                     }

                     if (key == 63) {
                        clearKeys();
                        keyCode = 0;
                        heldKeys = 0;
                        this.handleBoardInput();
                     }
                  } else {
                     this.handleBoardInput();
                     // Fire, GAME_A and the 0 key are cleared after one use, so a held key acts
                     // only once.
                     if (key != 63
                        && (key == 70 || key == 83 || key == 48)) {
                        clearKeys();
                        keyCode = 0;
                        heldKeys = 0;
                        return;
                     }
                  }
               }
            }

            return;
         }

         this.handleBoardInput();
      }
   }

   /**
    * Mode 0 starts a timer armed with state 1, mode 1 resets and arms it, and mode 2 toggles
    * pause. In states 1 (armed) and 2 (paused) the last cached value is returned. In state 0 the
    * live count is returned once clockStarted is set. During the tutorial the timer always reads 0
    * and its state never changes.
    */
   private int updateTimer(int mode) {
      if (this.tutorialActive == ON) {
         return 0;
      } else {
         if (mode == 0 && this.timerState == 1) {
            this.elapsedSeconds = 0;
            this.startTime = getTime();
            this.timerState = 0;
         } else if (mode == 1) {
            this.elapsedSeconds = 0;
            this.startTime = getTime();
            this.timerState = 1;
            return 0;
         } else if (mode == 2 && this.timerState != 2) {
            // Pausing at 10000 and resuming at 15000 moves startTime forward by 5000, so the 5 s
            // pause is never counted.
            this.pauseTime = getTime();
            this.timerState = 2;
         } else if (mode == 2 && this.timerState == 2) {
            // resume: shift the start by the paused time
            this.startTime += getTime() - this.pauseTime;
            this.timerState = 0;
         }

         if (this.timerState != 2 && this.timerState != 1) {
            if (this.clockStarted) {
               // The long difference is cast to int before dividing, so whole seconds are
               // truncated: 65432 ms since startTime with savedSeconds 0 gives 65. Moving startTime
               // later lowers this result by the same amount.
               this.elapsedSeconds = (int)(getTime() - this.startTime) / 1000 + this.savedSeconds;
               this.cachedTime = this.elapsedSeconds;
            }

            return this.elapsedSeconds;
         } else {
            return this.cachedTime;
         }
      }
   }

   /**
    * Draws one half of cursorSprite three tiles above y and advances its animation only from
    * lower-half calls. Draws nothing while the exit question is shown.
    */
   private void drawHalfSprite(Graphics g, int x, int y, byte half) {
      if (this.skipQuestionShown != ON) {
         cursorSprite.setPosition(x, y - this.tileSize * 3);
         // half 2 draws the upper half of the sprite, any other value the lower half
         if (half == 2) {
            g.setClip(
               x, y - this.tileSize * 3, cursorSprite.getWidth(), cursorSprite.getHeight() >> 1
            );
         } else {
            // The lower half starts at h >> 1 and is one row taller, so odd heights are fully
            // covered: h = 31 gives rows 0 to 14 above and rows 15 to 30 below.
            g.setClip(
               x,
               y - this.tileSize * 3 + (cursorSprite.getHeight() >> 1),
               cursorSprite.getWidth(),
               (cursorSprite.getHeight() >> 1) + 1
            );
         }

         cursorSprite.draw(g);
         // Restores the full-screen clip so later drawing is not cut to this half.
         g.setClip(0, 0, screenWidth, screenHeight);
         if (half == 2) {
            return;
         }

         // advance the animation every second call only
         if (skipAdvance[0]) {
            skipAdvance[0] = !skipAdvance[0];
            return;
         }

         skipAdvance[0] = !skipAdvance[0];
         // At the last frame the sprite only steps on when loopFlags marks its animation as
         // looping; otherwise it holds the last frame.
         if (cursorSprite.frame == cursorSprite.getFrameCount() - 1
               && loopFlags[animIndex[0]] == 1
            || cursorSprite.frame < cursorSprite.getFrameCount() - 1) {
            cursorSprite.nextFrame();
         }
      }
   }

    /**
     * Draws nothing and returns 0 when there is no protagonist; otherwise returns the current
     * direction.
     */
    private byte drawCharacter(final Graphics g, final int x, final int y) {
        if (FontCache.characterSprite == null) {
            return 0;
        }
        FontCache.characterSprite.setPosition(x + this.cellStepX, y + this.cellStepY);
        if (this.actionType == 1 && this.playerCharacters[this.activeIndex] == 0) {
            // step offset for the current move frame, clamped to the table
            int moveStep;
            if ((moveStep = this.stateTicks - 1) >= this.openMoveOffsets[0].length) {
                moveStep = this.openMoveOffsets[0].length - 1;
            }
            // A stateTicks of 0 gives index -1, which is clamped to 0; a stateTicks past the table's
            // end uses its last entry.
            if (moveStep < 0) {
                moveStep = 0;
            }
            // Directions 0 and 1 read row 0 of the table, and 2 and 3 read row 1. Directions 1 and
            // 3 subtract the x step so the motion is mirrored.
            if (this.direction == 1) {
                FontCache.characterSprite.moveTo(FontCache.characterSprite.getOffsetX() - this.openMoveOffsets[0][moveStep][0], FontCache.characterSprite.getOffsetY() + this.openMoveOffsets[0][moveStep][1]);
            }
            else if (this.direction == 0) {
                FontCache.characterSprite.moveTo(FontCache.characterSprite.getOffsetX() + this.openMoveOffsets[0][moveStep][0], FontCache.characterSprite.getOffsetY() + this.openMoveOffsets[0][moveStep][1]);
            }
            else if (this.direction == 2) {
                FontCache.characterSprite.moveTo(FontCache.characterSprite.getOffsetX() + this.openMoveOffsets[1][moveStep][0], FontCache.characterSprite.getOffsetY() + this.openMoveOffsets[1][moveStep][1]);
            }
            else if (this.direction == 3) {
                FontCache.characterSprite.moveTo(FontCache.characterSprite.getOffsetX() - this.openMoveOffsets[1][moveStep][0], FontCache.characterSprite.getOffsetY() + this.openMoveOffsets[1][moveStep][1]);
            }
        }
        else if (this.actionType == 1 && this.playerCharacters[this.activeIndex] == 1) {
            if ((FontCache.propSprite.frame == 2 || FontCache.propSprite.frame == 3) && (this.direction == 0 || this.direction == 1)) {
                FontCache.propSprite.setOffset(3, 0);
            }
            else {
                FontCache.propSprite.setOffset(0, 0);
            }
            if (this.direction == 1) {
                FontCache.propSprite.transform = 2;
                FontCache.propSprite.setPosition(FontCache.characterSprite.getOffsetX() + 5, FontCache.characterSprite.getOffsetY() + 42);
            }
            else if (this.direction == 0) {
                FontCache.propSprite.transform = 0;
                FontCache.propSprite.setPosition(FontCache.characterSprite.getOffsetX() + FontCache.characterFrameWidths[1] - 5, FontCache.characterSprite.getOffsetY() + 42);
            }
            else if (this.direction == 2) {
                FontCache.propSprite.transform = 0;
                // detectorOffsets is indexed by the overlay's current frame, so it needs a row for
                // every frame of propSprite.
                FontCache.propSprite.setPosition(FontCache.characterSprite.getOffsetX() + FontCache.characterFrameWidths[1] - this.detectorOffsets[FontCache.propSprite.frame][0], FontCache.characterSprite.getOffsetY() + this.detectorOffsets[FontCache.propSprite.frame][1]);
            }
            else if (this.direction == 3) {
                FontCache.propSprite.transform = 2;
                FontCache.propSprite.setPosition(FontCache.characterSprite.getOffsetX() + this.detectorOffsets[FontCache.propSprite.frame][0], FontCache.characterSprite.getOffsetY() + this.detectorOffsets[FontCache.propSprite.frame][1]);
            }
            // The overlay is drawn before the protagonist, so it sits underneath; the action 8
            // overlay below is drawn after, so it sits on top.
            FontCache.propSprite.draw(g);
            FontCache.propSprite.nextFrame();
        }
        FontCache.characterSprite.draw(g);
        if (this.actionType == 8 && this.playerCharacters[this.activeIndex] == 0) {
            if (this.direction == 0 || this.direction == 2) {
                FontCache.propSprite.transform = 0;
                FontCache.propSprite.moveTo(FontCache.characterSprite.getOffsetX() + 22, FontCache.characterSprite.getOffsetY() - 8);
            }
            else if (this.direction == 3 || this.direction == 1) {
                FontCache.propSprite.transform = 2;
                FontCache.propSprite.moveTo(FontCache.characterSprite.getOffsetX() - 6, FontCache.characterSprite.getOffsetY() - 8);
            }
            FontCache.propSprite.draw(g);
            // The overlay holds still until the protagonist reaches frame 5, so the two animations
            // stay in step.
            if (FontCache.characterSprite.frame >= 5) {
                FontCache.propSprite.nextFrame();
            }
        }
        // loop the last frame only for characters flagged as looping
        if ((FontCache.characterSprite.frame == FontCache.characterSprite.getFrameCount() - 1 && FontCache.loopFlags[FontCache.animIndex[FontCache.cursorSlot]] == 1) || FontCache.characterSprite.frame < FontCache.characterSprite.getFrameCount() - 1) {
            FontCache.characterSprite.nextFrame();
        }
        return this.direction;
    }
    
    public static void clearKeys() {
        FontCache.heldKeys = 0;
        FontCache.pressedKeys = 0;
        FontCache.lastKey = 0;
        FontCache.keyCode = 0;
    }
    
    private static void showPendingMessage() {
        if (FontCache.pendingText != null) {
            final int panelWidth = FontCache.screenWidth - 25;
            int panelHeight = 0;
            if (FontCache.font != null) {
                // The height fits four lines of text, each with 3px of spacing.
                panelHeight = 4 * (3 + BitmapFont.getFontHeight());
            }
            else {
                panelHeight = 4 * (3 + FontCache.systemFont.getHeight());
            }
            // This centres the panel with a 25px total margin, e.g. screenWidth=240 gives width 215 at x=12
            // (25/2 rounds down).
            final int panelX = (FontCache.screenWidth - panelWidth) / 2;
            clearKeys();
            FontCache.dialog = new TextPanel(FontCache.pendingText, panelX, 23, panelWidth, panelHeight, 2, 2, 2, 4608, FontCache.font);
            // The message is cleared so it opens only one panel.
            FontCache.pendingText = null;
            // Records the game state that was current when the panel opened.
            FontCache.redrawUnderDialog = FontCache.ON;
        }
    }
    
    private static void loadLogos() {
        FontCache.splashFrames = new Image[2];
        try {
            FontCache.splashFrames[0] = Image.createImage("/logo/logo0.png");
            FontCache.splashFrames[1] = Image.createImage("/logo/logo1.png");
        }
        catch (Exception ex) {}
    }

  public final void paint(Graphics graphics) {
    // Until checkState reaches 1, every paint only advances loading and returns before any game
    // logic runs.
    if (checkState < 1) {
      // decode one string per frame while the loading image is shown
      if (decodedCount < 20) {
        // The decoded value replaces the entry in place. The counter ensures each of the first 20
        // entries is decoded exactly once, so the array must hold at least 20.
        checkValues[decodedCount] = decodeString(checkValues[decodedCount]);
        decodedCount++;
      }
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      graphics.setColor(16777215);
      if (loadingImage != null) {
        graphics.drawImage(loadingImage, getWidth() / 2, getHeight() / 2, 3);
      }
      return;
    }
    if (showSplash) {
      if (splashFrames == null)
        loadLogos();
      showSplash = false;
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      graphics.drawImage(splashFrames[0], graphics.getClipWidth() / 2, graphics.getClipHeight() / 2, 3);
      return;
    }
    if (showTransitionImage) {
      if (splashFrames == null)
        loadLogos();
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      graphics.drawImage(splashFrames[logoIndex], graphics.getClipWidth() / 2, graphics.getClipHeight() / 2, 3);
      return;
    }
    // A repaint without a new frame tick does nothing, so game logic runs at most once per counted
    // frame.
    if (frameNumber == lastFrame)
      return;
    lastFrame = frameNumber;
    // Layout is recomputed only when the canvas size changes or a relayout is forced.
    if (lastWidth != getWidth() || lastHeight != getHeight() || forceRelayout == ON) {
      forceRelayout = 0;
      lastWidth = getWidth();
      lastHeight = getHeight();
      offsetX = (lastWidth - screenWidth) / 2;
      // A canvas shorter than the logical screen is aligned to the bottom: height 300 against 320
      // gives offsetY -20, while 340 gives 10.
      if (lastHeight < screenHeight) {
        offsetY = lastHeight - screenHeight;
      } else {
        offsetY = (lastHeight - screenHeight) / 2;
      }
    }
    if (landscape == ON) {
      bufferGraphics.setColor(17561);
      bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
      dialog.draw(bufferGraphics);
      super.paint(graphics);
      return;
    }
    cursorTimer++;
    // blinkPhase flips every fifth frame, so one full blink cycle spans ten frames.
    if (cursorTimer == 5) {
      cursorTimer = 0;
      this.blinkPhase = (this.blinkPhase == ON) ? (byte) 0 : ON;
    }
    if (!paused) {
      // A pending reveal is consumed once and needs both coordinates set.
      if (revealOriginX != -1 && revealOriginY != -1) {
        revealCell(revealOriginX, revealOriginY);
        revealOriginX = -1;
        revealOriginY = -1;
      }
      // animate queued reveals one wave at a time
      if (revealQueue.size() != 0) {
        // Entries are int[4]: column, row, wave number and stage (1 = just revealed, 0 = settled).
        // Each frame settles stage-0 entries, turns the current wave's stage-1 entries into stage
        // 0 and starts at most one later wave. A later wave can start only when the head entry was
        // already stage 0.
        int wave = ((int[]) revealQueue.elementAt(0))[2];
        int allowNextWave = ((int[]) revealQueue.elementAt(0))[3] == 0 ? 1 : 0;
        int index = 0;
        while (revealQueue.size() != 0 && index < revealQueue.size()) {
          int[] entry;
          if ((entry = (int[]) revealQueue.elementAt(index))[2] > wave) {
            if (allowNextWave == 0) {
              break;
            }
            allowNextWave = 0;
            wave = entry[2];
          }
          int col = entry[0];
          int row = entry[1];
          if (entry[3] == 0) {
            cellTiles[0][col + boardOffsetX][row + boardOffsetY] = (byte) (8 + frameStarts[tileIndex]);
            // Removal shifts the next entry into this index, so the index is not advanced here.
            revealQueue.removeElementAt(index);
            if (revealQueue.size() == 0) {
              digging = 0;
            }
            continue;
          }
          if (entry[3] == 1) {
            if (hasFlag(cellFlags[col][row], 32)) {
              // Clearing a mark also lowers its counter. The second counter is kept only in modes
              // 2 and 3.
              cellFlags[col][row] &= ~0x20;
              flagCounts[0]--;
            } else if (hasFlag(cellFlags[col][row], 64)) {
              cellFlags[col][row] &= ~0x40;
              if (gameMode == 2 || gameMode == 3) {
                flagCounts[1]--;
              }
            }
            cellTiles[activeLayer][col + boardOffsetX][row + boardOffsetY] = -1;
            cellTiles[0][col + boardOffsetX][row + boardOffsetY] = (byte) (17 + frameStarts[tileIndex]);
            byte cell = cellFlags[col][row];
            int neighbours;
            // The low four bits of a cell hold its neighbour count. A count of n selects theme
            // tile n-1; zero uses the blank marker -2.
            if ((neighbours = cell & 0xf) > 0) {
              cellTiles[activeLayer][col + boardOffsetX][row + boardOffsetY] = (byte) (neighbours - 1 + frameStarts[tileIndex]);
            } else {
              cellTiles[activeLayer][col + boardOffsetX][row + boardOffsetY] = -2;
            }
            entry[3] = 0;
            revealQueue.setElementAt(entry, index);
            index++;
          }
        }
      }
      // The tutorial advances only while nothing else is running: not loading, no text panel, not
      // busy, startup finished and no reveals queued.
      if (loadingLevel == 0 && tutorialActive == ON && dialog == null && movingUnit == 0 && actionType == 4
          && revealQueue.size() == 0 && skipQuestionShown == 0) {
        // Phase 1 ends once every expected key has been consumed. A result of -2 or lower ends the
        // tutorial: -2 simply stops, -3 restarts the same mode and -4 finishes the level.
        if (stepPhase == 1 && (allowedKeys == null || allowedKeys.size() == 0)) {
          if (tutorialMessage <= -2) {
            tutorialImage = null;
            for (int i = 0; i < this.tutorialSteps.length; i++) {
              stepConditions[i] = null;
              this.tutorialSteps[i] = null;
            }
            stepConditions = null;
            this.tutorialSteps = null;
            allowedKeys = null;
            tutorialFlags[gameMode] = 0;
            StorageUtil.openStore("MS_Settings");
            // Values are written back to back with no separator, so their widths decide where each
            // one sits in the stored record.
            StorageUtil.writeString(new StringBuffer().append("").append(animationsOff).append("").append(vibrationOn).append("")
                .append(menuOverlay.languageIndex).append("").append(tutorialFlags[0]).append("").append(tutorialFlags[1])
                .append("").append(tutorialFlags[2]).append("").append(tutorialFlags[3]).append("").append(diagonalControls)
                .toString());
            StorageUtil.closeStore();
            System.gc();
          }
          if (tutorialMessage == -2) {
            tutorialActive = 0;
          } else {
            if (tutorialMessage == -3) {
              tutorialActive = 0;
              fadeOut();
              openNewGameSetup(gameMode, false, difficultyLevel);
              return;
            }
            if (tutorialMessage == -4) {
              fadeOut();
              releaseScreenImages();
              if (bonusIcons != null) {
                bonusIcons = null;
              }
              finishLevel();
              releaseOverlayImages();
              return;
            }
          }
          clearKeys();
          pressedKeys = 0;
          heldKeys = 0;
          stepPhase = 0;
          tutorialStep++;
        }
        // Phase 0 runs the step's command tokens once and then arms phase 1.
        if (stepPhase == 0) {
          // run the commands of the current tutorial step
          Vector commands = this.tutorialSteps[tutorialStep];
          for (int i = 0; i < commands.size(); i++) {
            String command;
            // Any token longer than one character is a text id, so text ids need at least two
            // characters. Single letters are opcodes that consume the following tokens as
            // arguments.
            if ((command = (String) commands.elementAt(i)).length() > 1) {
              pendingText = StorageUtil.getText(Integer.parseInt(command));
              showPendingMessage();
            } else if (command.equals("I")) {
              StringBuffer path = new StringBuffer().append(resourcePath);
              i++;
              tutorialImage = StorageUtil.loadImage(path.append((String) commands.elementAt(i)).append(".png").toString());
            } else if (command.equals("G")) {
              i++;
              coins = Integer.parseInt((String) commands.elementAt(i));
            } else if (command.equals("L")) {
              i++;
              // Command coordinates are board-relative; the column and row offsets map them into
              // the tile arrays.
              int col = Integer.parseInt((String) commands.elementAt(i)) + boardOffsetX;
              i++;
              placeFlag(col, Integer.parseInt((String) commands.elementAt(i)) + boardOffsetY);
            } else if (command.equals("P")) {
              i++;
              cursor[0] = Integer.parseInt((String) commands.elementAt(i)) + boardOffsetX;
              i++;
              cursor[1] = Integer.parseInt((String) commands.elementAt(i)) + boardOffsetY;
              updateViewport(cursor[0], cursor[1]);
            } else if (command.equals("S")) {
              enterShop();
            } else if (command.equals("C")) {
              cursor[0] = boardWidth / 2;
              cursor[1] = boardHeight / 2;
              updateViewport(boardWidth / 2, boardHeight / 2);
            } else if (command.equals("F")) {
              // focus the first cell with no flagged neighbour
              searchSafe:
              for (int col = 0; col < boardCols; col++) {
                for (int row = 0; row < boardRows; row++) {
                  if (!hasFlag(cellFlags[col][row], 16) && !hasFlag(cellFlags[col][row], 128)) {
                    int count = 0;
                    for (int nextX = col - 1; nextX <= col + 1; nextX++) {
                      for (int nextY = row - 1; nextY <= row + 1; nextY++) {
                        if (nextX >= 0 && nextX < cellFlags.length && nextY >= 0 && nextY < cellFlags[0].length
                            && hasFlag(cellFlags[nextX][nextY], 16)) {
                          count++;
                        }
                      }
                    }
                    if (count == 0) {
                      cursor[0] = col + boardOffsetX;
                      cursor[1] = row + boardOffsetY;
                      updateViewport(cursor[0], cursor[1]);
                      break searchSafe;
                    }
                  }
                }
              }
            } else if (command.equals("M")) {
              // Focuses the first cell with bit 16 that touches a cell with bit 128.
              searchMarked:
              for (int col = 0; col < boardCols; col++) {
                for (int row = 0; row < boardRows; row++) {
                  for (int nextX = col - 1; nextX <= col + 1; nextX++) {
                    for (int nextY = row - 1; nextY <= row + 1; nextY++) {
                      if (nextX >= 0 && nextX < cellFlags.length && nextY >= 0 && nextY < cellFlags[0].length
                          && hasFlag(cellFlags[col][row], 16) && hasFlag(cellFlags[nextX][nextY], 128)) {
                        cursor[0] = col + boardOffsetX;
                        cursor[1] = row + boardOffsetY;
                        updateViewport(cursor[0], cursor[1]);
                        break searchMarked;
                      }
                    }
                  }
                }
              }
            }
          }
          Vector conditions = stepConditions[tutorialStep];
          // Element 0 is the step's result code. Element 1, if present, lists the expected keys,
          // one per character.
          tutorialMessage = Integer.parseInt((String) conditions.elementAt(0));
          if (allowedKeys == null) {
            allowedKeys = new Vector();
          }
          allowedKeys.removeAllElements();
          // For end codes no keys are loaded, so the empty list ends the step on the next frame.
          if (tutorialMessage > -2 && conditions.size() > 1) {
            String keys = (String) conditions.elementAt(1);
            for (int i = 0; i < keys.length(); i++) {
              allowedKeys.addElement(new Character(keys.charAt(i)));
            }
          }
          stepPhase = 1;
        }
      }
      if (fadeState == 2 || fadeState == 4) {
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawFade(bufferGraphics);
        super.paint(graphics);
        if (pendingText != null) {
          showPendingMessage();
        }
        return;
      }
      if (actionThread != null && !actionThread.finished) {
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if (dialog == null) {
          drawLoadingText(bufferGraphics, screenHeight - BitmapFont.getFontHeight() - 2);
        }
        super.paint(graphics);
        return;
      }
      if (loadingLevel == ON && screenState != 3) {
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        byte barMode = ON;
        int baseY;
        if (barMode == ON) {
          // barMode is always ON, so the title sits at the vertical centre. The shift binds after
          // the subtraction: (320 - 16) >> 1 = 152.
          baseY = screenHeight - BitmapFont.getFontHeight() >> 1;
        } else {
          baseY = screenHeight - BitmapFont.getFontHeight() - 2;
        }
        int textHeight = BitmapFont.getFontHeight();
        // progress bar behind the title
        if (loadProgress > 0) {
          // progress is a percentage: 50 on a 240-wide screen gives a 120-pixel bar.
          short barWidth = (short) (loadProgress * screenWidth / 100);
          bufferGraphics.setColor(16750080);
          bufferGraphics.fillRect(0, baseY, barWidth, textHeight);
          bufferGraphics.setColor(-14472);
          bufferGraphics.drawLine(0, baseY, barWidth - 1, baseY);
          bufferGraphics.drawLine(0, baseY + 1, barWidth - 1, baseY + 1);
          bufferGraphics.setColor(-20159);
          bufferGraphics.drawLine(0, baseY + 2, barWidth - 1, baseY + 2);
          bufferGraphics.setColor(-9420288);
          bufferGraphics.drawLine(0, baseY + textHeight - 3, barWidth - 1, baseY + textHeight - 3);
          bufferGraphics.setColor(-13230080);
          bufferGraphics.drawLine(0, baseY + textHeight - 2, barWidth - 1, baseY + textHeight - 2);
          bufferGraphics.drawLine(0, baseY + textHeight - 1, barWidth - 1, baseY + textHeight - 1);
        }
        BitmapFont.drawString(bufferGraphics, loadingText, screenWidth - font.stringWidth(loadingText) >> 1, baseY);
        super.paint(graphics);
        return;
      }
      // While loading in screen mode 3, nothing is drawn, so the previous frame stays on screen.
      if (loadingLevel == ON && screenState == 3) {
        return;
      }
      if (screenState == 1) {
        if (menuOverlay == null) {
          releaseOverlayImages();
          bufferGraphics.setColor(0);
          bufferGraphics.fillRect(0, 0, lastWidth, lastHeight);
          // The menu is created lazily and its key is handled only after the frame is flushed.
          menuOverlay = new MenuScreen(this, resourcePath, "int.png");
        }
        menuOverlay.paint(bufferGraphics, screenWidth, screenHeight);
        if (fadeState != 0) {
          drawFade(bufferGraphics);
        }
        pressedKeys = 0;
        super.paint(graphics);
        menuOverlay.handleKey(heldKeys);
        return;
      }
      // Keys are read once per frame. The menu compares exact values, so combined presses match
      // nothing there.
      lastKey = takePressedKeys();
      if (screenState == 2) {
        paintMenu(bufferGraphics);
        if (fadeState != 0) {
          drawFade(bufferGraphics);
        }
        super.paint(graphics);
        if (actionReady == ON && fadeState == 0) {
          Graphics g = bufferGraphics;
          int slots = unlockedCharacters;
          // Mode 2 needs two distinct slots, so it always offers at least two.
          if (gameMode == 2 && slots == 1) {
            slots++;
          }
          // Key 1024 steps back one menu stage. From stage 19 or 22 it leaves to the mode's menu
          // screen instead.
          if (continuing == 0 && lastKey == 1024) {
            if (focusedButton != 19 && focusedButton != 22) {
              if (focusedButton == 20) {
                listTargetX = -20;
                worldsShown = 0;
                hoverIndex = -1;
                firstPickDone = 0;
                secondSlot = -1;
                playerOneCharacter = -1;
                focusedButton = 19;
              } else if (focusedButton == 21) {
                bannerTargetX = 0;
                focusedButton = 20;
              }
              actionReady = 0;
            } else {
              menuOverlay.selectLevel("int.png", null, -1, -1, 0);
              if (gameMode == 0) {
                menuOverlay.loadScreen(resourcePath, null, 4, 3);
              } else if (gameMode != 1 && gameMode != 3) {
                menuOverlay.loadScreen(resourcePath, null, 3, 0);
              } else {
                menuOverlay.loadScreen(resourcePath, null, 5, 3);
              }
              gameMode = -1;
              screenState = 1;
            }
            clearKeys();
            return;
          }
          switch (focusedButton) {
            case 19:
              if (continuing == 0) {
                if (lastKey == 32 && firstPickDone == 0 && selectedSlot < slots - 1) {
                  selectedSlot++;
                  loadCharacterSprite(selectedSlot);
                  characterSprite.setFrames(characterFrames[selectedSlot][1][0]);
                  characterSprite.frame = 0;
                  previewTick = 0;
                  return;
                }
                if (lastKey == 4 && firstPickDone == 0 && selectedSlot > 0) {
                  selectedSlot--;
                  loadCharacterSprite(selectedSlot);
                  characterSprite.setFrames(characterFrames[selectedSlot][1][0]);
                  characterSprite.frame = 0;
                  previewTick = 0;
                  return;
                }
                if (lastKey == 32 && firstPickDone == ON && secondSlot < slots - 1) {
                  // The second pick skips the slot taken first. If the skip would run past either
                  // end, the cursor stays put.
                  if (secondSlot + 1 != selectedSlot) {
                    secondSlot++;
                    return;
                  }
                  if (secondSlot + 1 == selectedSlot && selectedSlot + 1 < slots) {
                    secondSlot += 2;
                    return;
                  }
                  break;
                }
                if (lastKey == 4 && firstPickDone == ON && secondSlot > 0) {
                  if (secondSlot - 1 != selectedSlot) {
                    secondSlot--;
                    return;
                  }
                  if (secondSlot - 1 == selectedSlot && selectedSlot - 1 >= 0) {
                    secondSlot -= 2;
                    return;
                  }
                  break;
                }
                if (lastKey != 256 && lastKey != 512) {
                  break;
                }
                int boxX;
                if (firstPickDone == 0) {
                  // Slot boxes repeat every thumbWidth - thumbSlant + 2*margin pixels. With margin
                  // 2, width 40 and slant 4, slot 2 sits at 2 + 2*40 = 82.
                  boxX = margin + selectedSlot * (thumbWidth - thumbSlant + (margin << 1));
                } else {
                  boxX = margin + secondSlot * (thumbWidth - thumbSlant + (margin << 1));
                }
                int boxY = characterBarY + margin + 1;
                if (gameMode == 0) {
                  // In mode 0 the slot row sits just above the bottom bar.
                  boxY = screenHeight - thumbBarHeight - 30 + margin + 1;
                }
                drawTab(g, boxX + offsetX, boxY + offsetY, thumbWidth, thumbHeight, thumbSlant);
                if (gameMode == 0) {
                  fadeOut();
                  fadeAction = ON;
                  firstPickDone = ON;
                  actionReady = 0;
                  playerOneCharacter = selectedSlot;
                  return;
                }
                // This reduces to mode 2 with no second pick yet. The second cursor starts at 0
                // and moves to 1 if slot 0 was the first pick.
                if (gameMode == 2 && (gameMode != 2 || firstPickDone != ON)) {
                  firstPickDone = ON;
                  secondSlot = 0;
                  if (selectedSlot == secondSlot && secondSlot < 2) {
                    secondSlot++;
                    return;
                  }
                  if (selectedSlot == secondSlot && secondSlot > 0) {
                    secondSlot--;
                    return;
                  }
                  break;
                }
                actionReady = 0;
                focusedButton = 20;
                return;
              }
              // With a fixed selection the slot is forced to playerOneCharacter and the choice is skipped.
              selectedSlot = playerOneCharacter;
              actionReady = 0;
              focusedButton = 20;
              return;
            case 20: {
              // Mode 0 skips the option choice. It preselects difficultyLevel and starts the 4000 ms
              // wait used in stage 21.
              if (gameMode == 0) {
                choiceIndex = difficultyLevel;
                actionReady = 0;
                lastStepTime = System.currentTimeMillis();
                focusedButton = 21;
                return;
              }
              if (lastKey == 32 && hoverIndex < unlockedWorlds - 1) {
                hoverIndex++;
                return;
              }
              if (lastKey == 4 && hoverIndex > 0) {
                hoverIndex--;
                return;
              }
              if (lastKey != 256 && lastKey != 512) {
                break;
              }
              int boxX = margin + hoverIndex * (thumbWidth - thumbSlant + (margin << 1));
              int boxY = worldBarY + margin + 1;
              drawTab(g, boxX + offsetX, boxY + offsetY, thumbWidth, thumbHeight, thumbSlant);
              actionReady = 0;
              focusedButton = 21;
              return;
            }
            case 21: {
              if (gameMode == 0) {
                if (System.currentTimeMillis() - lastStepTime >= 4000L) {
                  focusedButton = 22;
                  return;
                }
                break;
              }
              // choiceIndex stays within 0..2.
              if (lastKey == 64 && choiceIndex < 2) {
                choiceIndex++;
              } else if (lastKey == 2 && choiceIndex > 0) {
                choiceIndex--;
              }
              if (lastKey != 256 && lastKey != 512) {
                break;
              }
              g.setColor(16777215);
              g.fillRoundRect(barX, barY, screenWidth, barHeight, 4, 4);
              int arrowX = barX + margin;
              int arrowY = barY + (margin << 1);
              // An odd font height shifts the arrow down one pixel to keep it centred on the row.
              if (BitmapFont.getFontHeight() % 2 != 0) {
                arrowY++;
              }
              // Rows are margin + font height apart: with margin 2, font 12 and choice 2, rowY
              // is arrowY + 28.
              int rowY = arrowY + choiceIndex * (margin + BitmapFont.getFontHeight());
              g.fillTriangle(arrowX, rowY + margin, arrowX + (margin << 1) + 1, rowY + BitmapFont.getFontHeight() / 2,
                  arrowX, rowY + BitmapFont.getFontHeight() - margin);
              focusedButton = 22;
              break;
            }
            default:
              break;
          }
        }
        return;
      }
      if (screenState == 3) {
        handleShopInput();
        drawShop(bufferGraphics);
        if (fadeState == 1) {
          drawFade(bufferGraphics);
        }
        super.paint(graphics);
        return;
      }
      // The buffer is cleared only when no panel is showing, or in tutorial screen mode 4.
      // Otherwise the panel is drawn over the last frame.
      if (tutorialActive == 0 && dialog == null || tutorialActive == ON && (screenState == 4 || dialog == null)) {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
      }
      if (tutorialActive == ON && stepPhase == 1 && skipQuestionShown == ON) {
        bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
        renderScene(bufferGraphics);
        drawWeather(bufferGraphics);
        String text = StorageUtil.getText(181);
        int textY = screenHeight - BitmapFont.getFontHeight() >> 1;
        BitmapFont.drawString(bufferGraphics, text, screenWidth - font.stringWidth(text) >> 1, textY);
        drawStatusBar(bufferGraphics);
        super.paint(graphics);
        handleInput();
        return;
      }
      if (pendingText != null) {
        showPendingMessage();
      }
      if (dialog != null) {
        if (redrawUnderDialog == ON) {
          bufferGraphics.setColor(0);
          bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
          renderScene(bufferGraphics);
          drawStatusBar(bufferGraphics);
          if (fadeState != 0) {
            // The overlay index is stepped back off the last item before redrawing under the
            // panel.
            if (fadeStep == fadeBuffer.length - 1) {
              fadeStep--;
            }
            drawFade(bufferGraphics);
          }
          redrawUnderDialog = 0;
        }
        // draw returns false while the panel is still open. Once it closes, input is cleared so
        // the dismissing key does not act again.
        if (!dialog.draw(bufferGraphics)) {
          dialog.handleAction(lastKey);
          super.paint(graphics);
          return;
        }
        pendingText = null;
        if (dialog != null) {
          dialog.release();
        }
        dialog = null;
        clearKeys();
        pressedKeys = 0;
        heldKeys = 0;
        return;
      }
      if (dialog == null && resultsShown == 0 || skipQuestionShown == ON) {
        if (tutorialActive == ON) {
          handleInput();
        } else if (isometric == ON) {
          handleBoardInput();
        }
      }
      if (levelCleared == ON || gameOverShown == ON) {
        if (gameOverShown == ON) {
          // The isTransitioning checks stop a held key from restarting the fade. The fade action runs
          // once isFadeOut reports the fade finished.
          if ((lastKey & 0x400) != 0 && !isTransitioning()) {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            fadeOut();
            fadeAction = ON;
          } else if ((lastKey & 0x200) != 0 && !isTransitioning()) {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            fadeOut();
            fadeAction = 2;
          }
        } else if ((lastKey & 0x100) != 0 && !isTransitioning()) {
          bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
          fadeOut();
          fadeAction = ON;
        }
        if (fadeAction == ON && !isFadeOut()) {
          fadeAction = 0;
          finishLevel();
        } else if (fadeAction == 2 && !isFadeOut()) {
          fadeAction = 0;
          restartLevel(ON);
          return;
        }
      }
      if (gameMode == 0 && resultsShown == ON) {
        drawLevelResult(bufferGraphics);
      } else if (isometric == ON) {
        bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
        renderScene(bufferGraphics);
        drawWeather(bufferGraphics);
        drawStatusBar(bufferGraphics);
      } else {
        bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
        paintBoard(bufferGraphics);
        drawStatusBar(bufferGraphics);
      }
      if (pendingText != null && resultsShown == 0 && dialog == null) {
        int panelWidth = screenWidth - 25;
        int panelHeight;
        if (font != null) {
          // The panel fits four lines of font height + 3: a 12-pixel font gives 60. It is centred
          // with 25 pixels of total margin.
          panelHeight = 4 * (BitmapFont.getFontHeight() + 3);
        } else {
          panelHeight = 4 * (systemFont.getHeight() + 3);
        }
        int panelX = (screenWidth - panelWidth) / 2;
        dialog = new TextPanel(pendingText, panelX, 23, panelWidth, panelHeight, 2, 2, 2, 4608, font);
      }
      if (dialog == null) {
        Graphics g = bufferGraphics;
        if (messageStartTime != -1L && message != null) {
          // The message expires after messageDuration ms. A duration below -1 never expires.
          if (System.currentTimeMillis() - messageStartTime >= messageDuration && messageDuration >= -1) {
            message = null;
            messageStartTime = -1L;
          } else {
            // a '|' splits the message into two centred lines
            if (message.indexOf("|") == -1) {
              if (specialFont != null) {
                g.setColor(16711680);
                g.drawString(message, messageX, messageY, 0);
              } else {
                g.setFont(systemFont);
                if (blinkPhase == ON) {
                  g.setColor(0);
                } else {
                  g.setColor(-1);
                }
                g.drawString(message, messageX, messageY, 0);
              }
            } else if (specialFont != null) {
              int lineY = messageY - (BitmapFont.getFontHeight() >> 1);
              String firstLine = message.substring(0, message.indexOf("|"));
              BitmapFont.drawString(g, firstLine, screenWidth - specialFont.stringWidth(firstLine) >> 1, lineY);
              String secondLine = message.substring(message.indexOf("|") + 1);
              BitmapFont.drawString(g, secondLine, screenWidth - specialFont.stringWidth(secondLine) >> 1,
                  lineY + BitmapFont.getFontHeight());
            } else {
              int lineY = messageY - (systemFont.getHeight() >> 1);
              String firstLine = message.substring(0, message.indexOf("|"));
              g.setFont(systemFont);
              if (blinkPhase == ON) {
                g.setColor(0);
              } else {
                g.setColor(-1);
              }
              g.drawString(firstLine, screenWidth - systemFont.stringWidth(firstLine) >> 1, lineY, 0);
              String secondLine = message.substring(message.indexOf("|") + 1);
              g.drawString(secondLine, screenWidth - systemFont.stringWidth(secondLine) >> 1, lineY + systemFont.getHeight(), 0);
            }
            // Motion 50001 scrolls the message vertically by messageStep each frame. With 50002,
            // messageDuration doubles as the X limit, and the message is dropped once X moves
            // below it.
            if (messageMode == 50001) {
              messageY += messageStep;
            } else if (messageMode == 50002 && (messageX += messageStep) < messageDuration) {
              message = null;
            }
          }
        } else {
          message = null;
        }
      }
      if (fadeState == 1 || fadeState == 3) {
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (countdown != -1 && fadeBuffer != null) {
          // During the countdown the overlay is held on its second-to-last item.
          fadeStep = (byte) (fadeBuffer.length - 2);
        }
        drawFade(bufferGraphics);
        // start countdown, then the "go" text
        if (countdown != -1) {
          // 4 is the start value. It becomes 3 and starts the timer.
          if (countdown == 4) {
            countdown = 3;
            lastStepTime = System.currentTimeMillis();
          }
          if (countdown > 0) {
            long time = System.currentTimeMillis();
            BitmapFont countFont = null;
            // Each number lasts 1000 ms. It is hidden for the first 120 ms, and the font changes
            // at 120, 180 and 240 ms. The frame where a second elapses draws nothing.
            if (time - lastStepTime >= 1000L) {
              lastStepTime = time;
              countdown--;
            } else if (time - lastStepTime >= 240L) {
              countFont = dialogFont;
            } else if (time - lastStepTime >= 180L) {
              countFont = font;
            } else if (time - lastStepTime >= 120L) {
              countFont = smallFont;
            }
            if (countFont != null) {
              BitmapFont.drawString(bufferGraphics, new StringBuffer().append("").append(countdown).toString(),
                  screenWidth - countFont.stringWidth(new StringBuffer().append("").append(countdown).toString()) >> 1,
                  screenHeight - BitmapFont.getFontHeight() >> 1);
            }
          } else if (countdown == 0) {
            long time = System.currentTimeMillis();
            BitmapFont goFont = dialogFont;
            // The closing text shows for 1500 ms, switching font every 250 ms. The countdown then
            // ends at -1.
            if (time - lastStepTime >= 1500L) {
              countdown--;
            } else if ((time - lastStepTime) / 250L % 2L == 0L) {
              goFont = font;
            }
            BitmapFont.drawString(bufferGraphics, StorageUtil.getText(165),
                screenWidth - goFont.stringWidth(StorageUtil.getText(165)) >> 1,
                screenHeight - BitmapFont.getFontHeight() >> 1);
          }
        }
      }
      // Key 0x400 pauses only during plain play, with no overlay, tutorial, overview, popup or
      // pending action.
      if ((lastKey & 0x400) != 0 && fadeState == 0 && tutorialActive == 0 && resultsShown == 0 && toolMode == 0
          && bombArmed == 0) {
        setPaused(true);
      }
      super.paint(graphics);
    }
  }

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
            incrementInitCount();
            try {
                initGame();
            } catch(Exception e) {}
            return;
        }
        while(active) {
            logoIndex = 0;
            // logoIndex is reused as a counter here. The transition image stays for two 2-second
            // repaints.
            while(showTransitionImage) {
                repaint(0, 0, getWidth(), getHeight());
                serviceRepaints();
                try {
                    Thread.sleep(2000L);
                } catch(Exception e) {}
                if(++logoIndex >= 2) {
                    showTransitionImage = false;
                }
            }
            // A thread that is no longer gameThread keeps looping without drawing until active
            // goes false.
            if(!paused && Thread.currentThread() == gameThread) {
                frameStartTime = System.currentTimeMillis();
                flushGraphics();
                // Yields until frameDelay milliseconds have passed since the frame began,
                // capping the frame rate.
                while(System.currentTimeMillis() - frameStartTime < frameDelay) {
                    Thread.yield();
                }
                // The sound player is rebuilt on this thread with the current sound and music
                // settings.
                if(soundReloadPending) {
                    soundPlayer = new MusicPlayer(resourcePrefix + "snd/", this);
                    MusicPlayer.setEnabled(MenuScreen.musicEnabled == 1, MenuScreen.effectsEnabled == 1);
                    soundReloadPending = false;
                }
            }
        }
        gameThread = null;
        JAmain.collectGarbage();
        gameMidlet.notifyDestroyed();
    }

    /**
     * Opens, flags or unflags the cell at absolute position (col, row), with flagging requesting flags.
     * mode 0 acts at once, 1 stores the request, and 2 replays the stored one. Returns whether
     * anything changed.
     */
    private boolean handleCell(int col, int row, boolean flagging, int mode) {
        flagRequested = flagging;
        if(cellFlags == null) {
            return false;
        }
        // an already revealed cell is not opened again
        if(!flagging && mode != 2 && hasFlag(cellFlags[col - boardOffsetX][row - boardOffsetY], 128)) {
            byte cell = cellFlags[col - boardOffsetX][row - boardOffsetY];
            if((cell & 0xF) >= 0) {
                return false;
            }
        }
        // mode == 1 remembers the cell, mode == 2 carries out the remembered action
        if(mode == 1) {
            if(flagging && cellTiles[0][col][row] != 11 + frameStarts[tileIndex]
                    && (gameMode > 1 || cellTiles[activeLayer][col][row] != 12 + frameStarts[tileIndex])
                    && (gameMode > 1 || cellTiles[activeLayer][col][row] != 16 + frameStarts[tileIndex])) {
                if(gameMode <= 1 || cellTiles[activeLayer][col][row] != 12 + activeIndex + frameStarts[tileIndex]) {
                    return false;
                }
                keepTurn = ON;
            }
            // Nothing on the board changes in this mode. The coordinates wait for a later call
            // with mode == 2.
            cellActionPending = true;
            updateTimer(2);
            pendingCellX = col;
            pendingCellY = row;
            pendingFlagMode = flagging;
            return true;
        }
        if(mode == 2) {
            // A replay without a stored request has no effect.
            if(!cellActionPending) {
                return false;
            }
            updateTimer(2);
            col = pendingCellX;
            row = pendingCellY;
            flagging = pendingFlagMode;
            cellActionPending = false;
        }
        // Tile ids are offsets from frameStarts[tileIndex]: 11 is hidden, 17 lies under a flag,
        // and 12 + activeIndex is the flag. 16 is the step after a flag at gameMode 0 and 1.
        if(flagging) {
            if(cellTiles[0][col][row] == 11 + frameStarts[tileIndex]) {
                if(bombArmed == 0 && MenuScreen.effectsEnabled == 1 && MenuScreen.musicEnabled == 0) {
                    soundPlayer.queueEffect(2);
                }
                // Flags from both players together never exceed mineCount.
                if(flagCounts[0] + flagCounts[1] >= mineCount) {
                    return false;
                }
                flagCounts[activeIndex]++;
                cellTiles[0][col][row] = (byte)(17 + frameStarts[tileIndex]);
                cellTiles[activeLayer][col][row] = (byte)(12 + activeIndex + frameStarts[tileIndex]);
                if(activeIndex == 0) {
                    cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] | 0x20);
                } else {
                    cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] | 0x40);
                }
                return true;
            }
            // At gameMode 0 and 1 a flag is not removed at once. 12 moves to 16 with the counter
            // lowered and bit 0x20 exchanged for 0x40. A further flag action on 16 returns the
            // cell to hidden 11.
            if(gameMode <= 1 && cellTiles[activeLayer][col][row] == 12 + frameStarts[tileIndex]) {
                if(bombArmed == 0 && MenuScreen.effectsEnabled == 1 && MenuScreen.musicEnabled == 0) {
                    soundPlayer.queueEffect(2);
                }
                flagCounts[activeIndex]--;
                cellTiles[activeLayer][col][row] = (byte)(16 + frameStarts[tileIndex]);
                cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] & 0xFFFFFFDF);
                cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] | 0x40);
                return true;
            }
            if(gameMode <= 1 && cellTiles[activeLayer][col][row] == 16 + frameStarts[tileIndex]) {
                cellTiles[activeLayer][col][row] = -1;
                cellTiles[0][col][row] = (byte)(11 + frameStarts[tileIndex]);
                if(activeIndex == 0) {
                    cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] & 0xFFFFFFDF);
                } else {
                    cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] & 0xFFFFFFBF);
                }
                if(gameMode != 3 || gameMode != 2) {
                    cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] & 0xFFFFFFDF);
                    cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] & 0xFFFFFFBF);
                }
                return true;
            }
            // Above gameMode 1 a player removes only a flag showing their own index, and the
            // cell goes straight back to hidden.
            if(gameMode > 1 && cellTiles[activeLayer][col][row] == 12 + activeIndex + frameStarts[tileIndex]) {
                if(bombArmed == 0 && MenuScreen.effectsEnabled == 1 && MenuScreen.musicEnabled == 0) {
                    soundPlayer.queueEffect(2);
                }
                flagCounts[activeIndex]--;
                cellTiles[0][col][row] = (byte)(11 + frameStarts[tileIndex]);
                cellTiles[activeLayer][col][row] = -1;
                if(activeIndex == 0) {
                    cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] & 0xFFFFFFDF);
                } else {
                    cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] & 0xFFFFFFBF);
                }
                keepTurn = ON;
                return true;
            }
            return false;
        }
        if(hasFlag(cellFlags[col - boardOffsetX][row - boardOffsetY], 16)) {
            // revealedCount counts opened cells. A mine hit after the first opening does one of two
            // things. At gameMode 0 it spends a bonusCounts[1] charge to flag the cell.
            // Otherwise it starts the explosion sequence aimed at that cell.
            if(revealedCount != 0) {
                if(gameMode == 0 && bonusCounts[1] > 0) {
                    bonusCounts[1]--;
                    placeFlag(col, row);
                    revealOriginX = -1;
                    revealOriginY = -1;
                    showMessage(StorageUtil.getText(83), -1, 3000, font, 50001);
                    return true;
                }
                hitMineX = col;
                hitMineY = row;
                mineHit = true;
                toolMode = 0;
                toolIndex = 0;
                toolbarOpen = 0;
                return true;
            }
            // the first opened cell is never a mine: move it to a random free cell
            int skip = Math.abs(random.nextInt() % (boardCols * boardRows - mineCount));
            search: for(int i = 0; i < boardCols; ++i) {
                for(int j = 0; j < boardRows; ++j) {
                    if(!hasFlag(cellFlags[i][j], 16)) {
                        --skip;
                    }
                    if(skip < 0) {
                        cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] & 0xFFFFFFEF);
                        cellFlags[i][j] = (byte)(cellFlags[i][j] | 0x10);
                        break search;
                    }
                }
            }
        }
        // The 3 x 3 scan includes the cell itself, which is not a mine by this point, and skips
        // positions off the board.
        int nearMines = 0;
        for(int nextX = col - 1 - boardOffsetX; nextX <= col + 1 - boardOffsetX; ++nextX) {
            for(int nextY = row - 1 - boardOffsetY; nextY <= row + 1 - boardOffsetY; ++nextY) {
                if(nextX < 0 || nextX >= cellFlags.length || nextY < 0 || nextY >= cellFlags[0].length || !hasFlag(cellFlags[nextX][nextY], 16)) continue;
                ++nearMines;
            }
        }
        ++openedCount;
        cellFlags[col - boardOffsetX][row - boardOffsetY] = withLowNibble(cellFlags[col - boardOffsetX][row - boardOffsetY], nearMines);
        cellFlags[col - boardOffsetX][row - boardOffsetY] = (byte)(cellFlags[col - boardOffsetX][row - boardOffsetY] | 0x80);
        ++revealedCount;
        // With no neighbouring mines, every unopened non-mine neighbour is opened recursively. The
        // 0x80 bit set just above keeps a cell from being entered twice. Recursion depth can reach
        // the size of one empty region.
        if(nearMines == 0) {
            for(int nextX = col - 1 - boardOffsetX; nextX <= col + 1 - boardOffsetX; ++nextX) {
                for(int nextY = row - 1 - boardOffsetY; nextY <= row + 1 - boardOffsetY; ++nextY) {
                    if(nextX < 0 || nextX >= cellFlags.length || nextY < 0 || nextY >= cellFlags[0].length || hasFlag(cellFlags[nextX][nextY], 16) || hasFlag(cellFlags[nextX][nextY], 128)) continue;
                    // Each neighbour is queued with its whole-number distance from (revealOriginX, revealOriginY)
                    // as the third element.
                    revealQueue.addElement(new int[]{nextX, nextY, StorageUtil.isqrt((nextX - revealOriginX) * (nextX - revealOriginX) + (nextY - revealOriginY) * (nextY - revealOriginY)), 1});
                    handleCell(nextX + boardOffsetX, nextY + boardOffsetY, false, 0);
                }
            }
        }
        return true;
    }

    /**
     * Entry point for a player action. Flagged cells cannot be opened. When all flags are placed,
     * flagging an unflagged cell shows text 137 and is refused.
     */
    private boolean tryCellAction(int col, int row, boolean flagging) {
        boolean changed;
        if(!flagging && (hasFlag(cellFlags[col - boardOffsetX][row - boardOffsetY], 32) || hasFlag(cellFlags[col - boardOffsetX][row - boardOffsetY], 64))) {
            return false;
        }
        if(flagging && flagCounts[0] + flagCounts[1] == mineCount && !hasFlag(cellFlags[col - boardOffsetX][row - boardOffsetY], 32) && !hasFlag(cellFlags[col - boardOffsetX][row - boardOffsetY], 64)) {
            showMessage(StorageUtil.getText(137), -1, 2000, font, 0);
            return false;
        }
        // When isometric is ON, the action is stored and the cursor walks there through
        // buildPath. Otherwise the cell is handled now and the queue sorted.
        flagAfterWalk = flagging ? ON : (byte)0;
        if(isometric == ON) {
            changed = handleCell(col, row, flagging, 1);
        } else {
            if(!flagging) {
                // revealOriginX/revealOriginY are board-relative, matching the indices queued in revealQueue.
                revealOriginX = col - boardOffsetX;
                revealOriginY = row - boardOffsetY;
            }
            changed = handleCell(col, row, flagging, 0);
            sortRevealQueue();
        }
        if(changed && isometric == ON) {
            if(!flagging) {
                buildPath(playerCells[activeIndex][0], playerCells[activeIndex][1], col, row, 0);
            } else {
                // For a flag the path ends one row above the target cell.
                buildPath(playerCells[activeIndex][0], playerCells[activeIndex][1], col, row - 1, ON);
            }
        }
        return changed;
    }

    /**
     * Reads a level file in this order: layer count, sprite count, sprite table, board size, then
     * tile layers. It then rebuilds the animation instances. Any read error leaves a 1 x 1 x 1
     * board.
     */
    private void loadLevel(String fileName) {
        if(tileImages != null) {
            for(int i = 0; i < tileImages.length; ++i) {
                tileImages[i] = null;
            }
        }
        tileImages = null;
        releaseOverlayImages();
        Vector frameLists = new Vector(3);
        Vector settingList = new Vector(3);
        int animId = 0;
        Vector frameList = null;
        try {
            InputStream stream = getResourceStream(this.getClass(), resourcePath + fileName);
            int layerCount = stream.read();
            spriteCount = stream.read();
            tileNames = new String[spriteCount];
            frameStarts = new int[spriteCount];
            frameCounts = new int[spriteCount];
            frameHeights = new int[spriteCount];
            // per sprite: name, width, first frame and a list of animation records ended by 'E'
            for(int i = 0; i < spriteCount; ++i) {
                int count = stream.read();
                byte[] nameBytes = new byte[count];
                stream.read(nameBytes);
                tileNames[i] = new String(nameBytes);
                frameCounts[i] = stream.read();
                frameStarts[i] = stream.read();
                int token = stream.read();
                // Each record starts with a frame offset, then optional parts. 'A' gives an index,
                // which starts a new animation when not yet known. 'S' gives a start delay, where
                // 255 is stored as -1. 'F' gives a random-start flag. 'R' gives a count and
                // appends frame frameStarts[i] + offset that many times.
                while((char)token != 'E') {
                    int offset = token;
                    if((char)(token = stream.read()) == 'A') {
                        int value;
                        if((value = stream.read()) >= frameLists.size()) {
                            animId = value;
                            frameList = new Vector();
                            frameLists.addElement(frameList);
                            settingList.addElement(new int[2]);
                        }
                        token = stream.read();
                    }
                    if((char)token == 'S') {
                        int value;
                        if((value = stream.read()) == 255) {
                            value = -1;
                        }
                        ((int[])settingList.elementAt(animId))[0] = value;
                        token = stream.read();
                    }
                    if((char)token == 'F') {
                        ((int[])settingList.elementAt(animId))[1] = stream.read();
                        token = stream.read();
                    }
                    if((char)token != 'R') continue;
                    count = stream.read();
                    for(int j = 0; j < count; ++j) {
                        frameList.addElement(new Integer(frameStarts[i] + offset));
                    }
                    token = stream.read();
                }
            }
            // Two-byte sizes combine as low + high * 255, so bytes 20 and 1 give 275.
            boardWidth = stream.read() + stream.read() * 255;
            boardHeight = stream.read() + stream.read() * 255;
            // This is 16.16 fixed point, and halfSide is half the longer side. With cellWidth 16 and a
            // 10-cell side, halfSide = 327680 and originX = (5242880 - 524288) / 65535 = 72, about
            // cellWidth * (side - 1) / 2. The product stays within int only while cellWidth times
            // the side is below 65536.
            int halfSide = (Math.max(boardWidth, boardHeight) << 16) / 2;
            originX = (cellWidth * halfSide - (cellWidth << 16) / 2) / 65535;
            // One byte between the sizes and the layers is read and ignored.
            stream.read();
            cellTiles = new byte[layerCount][boardWidth][boardHeight];
            for(int k = 0; k < layerCount; ++k) {
                int x;
                int y;
                // Layer bytes come row by row, with y outer and x inner, but are kept as
                // [layer][x][y].
                for(y = 0; y < boardHeight; ++y) {
                    for(x = 0; x < boardWidth; ++x) {
                        cellTiles[k][x][y] = (byte)stream.read();
                    }
                }
                // skip the five bytes that follow each layer
                for(x = 0; x < 5; ++x) {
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
                tileImages[k] = StorageUtil.loadImage(resourcePath + world + "/" + tileNames[k] + ".png");
                frameHeights[k] = tileImages[k].getHeight();
            }
        }
        animTable = new int[frameLists.size()][1];
        animSettings = new int[settingList.size()][2];
        for(int anim = 0; anim < animTable.length; ++anim) {
            animSettings[anim][0] = ((int[])settingList.elementAt(anim))[0];
            animSettings[anim][1] = ((int[])settingList.elementAt(anim))[1];
            animTable[anim] = new int[((Vector)frameLists.elementAt(anim)).size()];
            for(int k = 0; k < animTable[anim].length; ++k) {
                animTable[anim][k] = (Integer)((Vector)frameLists.elementAt(anim)).elementAt(k);
            }
        }
        Vector stateList = new Vector();
        // Only layers 0 and 1 are scanned, so a level needs at least two. A cell whose tile equals
        // an animation's first frame gets a record of animation, layer, x, y, current frame and
        // countdown.
        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < boardWidth; ++j) {
                for(int k = 0; k < boardHeight; ++k) {
                    byte tile = cellTiles[i][j][k];
                    for(int anim = 0; anim < animTable.length; ++anim) {
                        if(tile != animTable[anim][0]) continue;
                        int[] state = new int[6];
                        state[0] = anim;
                        state[1] = i;
                        state[2] = j;
                        state[3] = k;
                        state[4] = 0;
                        if(animSettings[anim][1] == 1) {
                            // With the 'F' value 1, the animation starts at a random frame.
                            state[4] = Math.abs(random.nextInt() % animTable[anim].length);
                        }
                        // The countdown is the start delay plus 0 to 19, spreading identical
                        // animations apart. -1 is kept when the delay was 255.
                        state[5] = animSettings[anim][0] == -1 ? -1 : animSettings[anim][0] + Math.abs(random.nextInt() % 20);
                        stateList.addElement(state);
                    }
                }
            }
        }
        animStates = new int[stateList.size()][6];
        for(int s = 0; s < animStates.length; ++s) {
            System.arraycopy((int[])stateList.elementAt(s), 0, animStates[s], 0, 6);
        }
        // Temporary vectors are emptied and shrunk before collection.
        stateList.removeAllElements();
        stateList.trimToSize();
        for(int anim = 0; anim < frameLists.size(); ++anim) {
            ((Vector)frameLists.elementAt(anim)).removeAllElements();
            frameLists.setElementAt(null, anim);
        }
        frameLists.removeAllElements();
        frameLists.trimToSize();
        settingList.removeAllElements();
        settingList.trimToSize();
        JAmain.collectGarbage();
    }

    /**
     * Draws the bottom bar. At gameMode 0 and 1 it shows the timer and own flag count; otherwise
     * both players' counts and a frame image. It then draws the mine total, the progress
     * percentage and the soft-key labels.
     */
    private void drawStatusBar(Graphics graphics) {
        if(statusBarImage == null) {
            return;
        }
        int elapsed = updateTimer(3);
        int seconds = elapsed % 60;
        int minutes = elapsed / 60;
        int percentX = 169;
        if(isometric == 0) {
            percentX -= 35;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Above 240 pixels wide the bar is anchored top-right, otherwise bottom-left.
        if(screenWidth > 240) {
            graphics.drawImage(statusBarImage, screenWidth - statusBarImage.getWidth(), 0, 0);
        } else {
            graphics.drawImage(statusBarImage, 0, screenHeight - statusBarImage.getHeight(), 20);
        }
        if(gameMode <= 1 && clockDigits != null) {
            // timer digits are cut out of a strip image by clipping
            if(seconds >= 0 || blinkPhase == ON) {
                graphics.setClip(8, screenHeight - clockDigits.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(clockDigits, 8 - minutes / 10 * digitWidth, screenHeight - clockDigits.getHeight() - 29, 20);
                graphics.setClip(8 + digitWidth, screenHeight - clockDigits.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(clockDigits, 8 - minutes % 10 * digitWidth + digitWidth, screenHeight - clockDigits.getHeight() - 29, 20);
            }
            // Strip index 10 is drawn between minutes and seconds.
            if(seconds >= 0 && blinkPhase == ON || seconds <= 0) {
                graphics.setClip(8 + digitWidth + digitWidth / 4 * 3, screenHeight - clockDigits.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(clockDigits, 8 - 10 * digitWidth + digitWidth + digitWidth / 4 * 3, screenHeight - clockDigits.getHeight() - 29, 20);
            }
            // A negative elapsed value gives negative seconds. The seconds cells then show glyph 0
            // only during the blink phase.
            if(seconds >= 0) {
                graphics.setClip(8 + (digitWidth << 1) + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(clockDigits, 8 - seconds / 10 * digitWidth + (digitWidth << 1) + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 29, 20);
                graphics.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(clockDigits, 8 - seconds % 10 * digitWidth + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 29, 20);
            } else if(blinkPhase == ON) {
                graphics.setClip(8 + (digitWidth << 1) + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(clockDigits, 8 + (digitWidth << 1) + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 29, 20);
                graphics.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 29, digitWidth, digitHeight);
                graphics.drawImage(clockDigits, 8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - clockDigits.getHeight() - 29, 20);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            String flagText = padLeft(String.valueOf(flagCounts[activeIndex]), 2);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(flagText, 73, screenHeight - 22, 36);
        } else {
            BitmapFont.drawString(graphics, padLeft(String.valueOf(flagCounts[0]), 2), 21, screenHeight - 32 - BitmapFont.getFontHeight() - 5);
            BitmapFont.drawString(graphics, padLeft(String.valueOf(flagCounts[1]), 2), 21, screenHeight - 16 - BitmapFont.getFontHeight() - 5);
            // frameImage holds three equal columns, and playerCharacters[activeIndex] picks one.
            graphics.drawRegion(frameImage, frameImage.getWidth() / 3 * playerCharacters[activeIndex], 0, frameImage.getWidth() / 3, frameImage.getHeight(), 0, 54, screenHeight - 16 - frameImage.getHeight(), 0);
        }
        String mineText = padLeft(String.valueOf(mineCount), 2);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(mineText, 213, screenHeight - 22, 36);
        // Progress counts opened cells plus all flags, so 20 of 81 cells gives 24.
        int percent = 100 * (revealedCount + flagCounts[0] + flagCounts[1]) / (boardCols * boardRows);
        String percentText = padLeft(String.valueOf(percent), 2);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(percentText + "%", percentX, screenHeight - 22, 36);
        // Soft-key labels appear only when no message and no dialog are showing.
        if(pendingText == null && dialog == null) {
            if(tutorialActive == ON) {
                if(skipQuestionShown == 0) {
                    BitmapFont.drawString(graphics, StorageUtil.getText(176).toUpperCase(), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                    BitmapFont.drawString(graphics, StorageUtil.getText(71).toUpperCase(), screenWidth - smallFont.stringWidth(StorageUtil.getText(71).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
                } else if(menuOverlay.languageIndex == 3) {
                    BitmapFont.drawString(graphics, StorageUtil.getText(33), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                    BitmapFont.drawString(graphics, StorageUtil.getText(34), screenWidth - smallFont.stringWidth(StorageUtil.getText(34).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
                } else {
                    BitmapFont.drawString(graphics, StorageUtil.getText(33).toUpperCase(), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                    BitmapFont.drawString(graphics, StorageUtil.getText(34).toUpperCase(), screenWidth - smallFont.stringWidth(StorageUtil.getText(34).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
                }
            } else if(bombArmed == ON) {
                BitmapFont.drawString(graphics, StorageUtil.getText(15).toUpperCase(), screenWidth - smallFont.stringWidth(StorageUtil.getText(15).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
            } else if(gameOverShown == 0 && toolMode == 0) {
                BitmapFont.drawString(graphics, StorageUtil.getText(176).toUpperCase(), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                BitmapFont.drawString(graphics, StorageUtil.getText(178).toUpperCase(), screenWidth - smallFont.stringWidth(StorageUtil.getText(178).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
            } else if(gameOverShown == 0 && toolMode >= ON) {
                BitmapFont.drawString(graphics, StorageUtil.getText(177).toUpperCase(), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                BitmapFont.drawString(graphics, StorageUtil.getText(15).toUpperCase(), screenWidth - smallFont.stringWidth(StorageUtil.getText(15).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
            } else {
                BitmapFont.drawString(graphics, StorageUtil.getText(70).toUpperCase(), 4, screenHeight - BitmapFont.getFontHeight() + 1);
                BitmapFont.drawString(graphics, StorageUtil.getText(8).toUpperCase(), screenWidth - smallFont.stringWidth(StorageUtil.getText(8).toUpperCase()) - 4, screenHeight - BitmapFont.getFontHeight() + 1);
            }
        }
        if(toolbarOpen == ON) {
            drawInventoryBar(graphics);
        }
    }

  //-----------------------------------------------------------------------------
  //  Draws one frame of the explosion animation, returns true once it's over
  //-----------------------------------------------------------------------------
  private boolean drawExplosion(Graphics graphics, int x, int y) {
    if (exploTimer == 0)
      flashStep = 0;
    // The sheet, frame list and column count are loaded only while explosion is null. ON uses
    // explo.png with 6 columns and isoExplosionFrames; 0 uses mineexplosion.png with 7 columns and classicExplosionFrames.
    if (explosion == null && isometric == ON) {
      explosion = StorageUtil.loadImage(resourcePath + "explo.png");
      explosionFrames = isoExplosionFrames;
      explosionColumns = 6;
      explosionLastFrame = explosionFrames.length - 1;
      if (soundPlayer != null && MenuScreen.effectsEnabled == 1)
        soundPlayer.queueEffect(0);
      if (vibrationOn == ON)
        JAmain.vibrate(600);
    }

    else if (explosion == null && isometric == 0) {
      explosion = StorageUtil.loadImage(resourcePath + "mineexplosion.png");
      explosionFrames = classicExplosionFrames;
      explosionColumns = 7;
      explosionLastFrame = explosionFrames.length - 1;

      if (vibrationOn == ON)
        JAmain.vibrate(600);
      JAmain.collectGarbage();
      if (soundPlayer != null && MenuScreen.effectsEnabled == 1)
        soundPlayer.queueEffect(0);
    }
    // The sheet holds explosionColumns frames side by side. For example, a 288-px sheet with 6
    // columns gives 48-px frames.
    int frameWidth = explosion.getWidth() / explosionColumns;
    int height = explosion.getHeight();
    exploCount++;
    if (isometric == ON) {
      // Java's % keeps the sign of nextInt(), so the shake can go either way. Its size stays under
      // |exploCount - 24|, so it dies down as the count grows: on the first frame exploCount is
      // already 1 and the shake reaches up to 23 px.
      shakeX = random.nextInt() % (exploCount - 24);
      shakeY = random.nextInt() % (exploCount - 24);
    }
    else {
      shakeX = random.nextInt() % (exploCount - 26);
      shakeY = random.nextInt() % (exploCount - 26);
    }
    if (isometric == ON) {
      // Centres the frame over the cell horizontally. Its bottom edge sits at y + cellHeight / 2,
      // the cell's vertical middle.
      graphics.drawRegion(explosion, explosionFrames[exploTimer] * frameWidth, 0, frameWidth, height, 0, x - (frameWidth - cellWidth) / 2, y - (height - cellHeight) - cellHeight / 2, 0);
    }
    else
      graphics.drawRegion(explosion, explosionFrames[exploTimer] * frameWidth, 0, frameWidth, height, 0, x + (classicCellSize >> 1) - 24, y + (classicCellSize >> 1) - 24, 0);

    exploTimer++;
    // exploCount is raised before drawing and exploTimer after it, so the call that draws frame
    // index explosionLastFrame - 1 is the one that returns true and resets both counters.
    if (exploCount >= explosionLastFrame) {
      exploCount = 0;
      exploTimer = 0;
      return true;
    }
    else
      return false;
  }

  //-----------------------------------------------------------------------------
  //  Draws the level result screen (time, scores and the two choices) or,
  //  outside of it, just the elapsed time
  //-----------------------------------------------------------------------------
  private void drawLevelResult(Graphics graphics) {

    // Only levels 0 and 1 (no map) use this screen.
    if (gameMode > 1)
      return;
    messageStartTime = -1L;
    message = null;
    // -1 means the stage timer hasn't started yet.
    if (stageStartTime == -1L)
      stageStartTime = getTime();
    int elapsed;
    // updateTimer(3) is in seconds. For example, 135 is shown as 02:15.
    int sec = (elapsed = updateTimer(3)) % 60;
    int min = elapsed / 60;
    if (gameMode == 0) {
      drawMenuBackground(graphics);

      int y = 2;
      if (resultStage > 1)
        displayedScore = shownCoins;
      if (resultStage >= 2)
        MenuScreen.drawBanner(graphics, StorageUtil.getText(75));
      else
        MenuScreen.drawBanner(graphics, StorageUtil.getText(96));

      long cur = getTime();
      //Move to the next stage once a second has passed
      if (scoreCounting == 0 && cur - stageStartTime >= 1000L) {
        if (resultStage == 1 && displayedScore != 0)
          soundPlayer.queueEffect(6);
        resultStage++;
        scoreCounting = ON;
        stageStartTime = cur;
        selectedBonus = 0;
      }

      // Keys 256 and 512 confirm. Key 64 moves the choice down and key 2 moves it up, and the
      // choice stays within 0..1.
      if (lastKey != 256 && lastKey != 512) {
        if (lastKey == 64 && resultStage >= 2 && selectedBonus < 1) selectedBonus++;
        else if (lastKey == 2 && resultStage >= 2 && selectedBonus > 0) selectedBonus--;
      }
      else if (resultStage >= 2) {
        // The level score and time are added to the totals only on the confirm that leaves the
        // screen.
        soundPlayer.queueEffect(2);
        coins += displayedScore;
        careerSeconds += elapsed;
        savedCoins = coins;
        for (int i = 0; i < 4; i++)
          savedBonusCounts[i] = bonusCounts[i];
        if (selectedBonus == 1) {
          enterShop();
          return;
        }
        if (selectedBonus == 0) {
          fadeOut();
          saveAndQuitCareer();
          return;
        }
      }
      else if (scoreCounting == ON) {
        //Fire pressed while counting: show the final score at once
        if (resultStage >= 1) displayedScore = shownCoins;
        scoreCounting = 0;
        stageStartTime = getTime();
      }
      else {
        if (resultStage == 1 && displayedScore != 0)
          soundPlayer.queueEffect(6);
        resultStage++;
        selectedBonus = 0;
        stageStartTime = cur;
      }

      if (resultStage >= 0) {
        BitmapFont.drawString(graphics, StorageUtil.getText(99), 4, 2);
        String text = padLeft(String.valueOf(min), 2) + ":" + padLeft(String.valueOf(sec), 2);
        BitmapFont.drawString(graphics, text, screenWidth - 4 - dialogFont.stringWidth(text), 2);
        // The total goes on the fourth text line. With a font height of 10 that is 2 + 3 * 11 =
        // 35.
        int totalY = 2 + 3 * (BitmapFont.getFontHeight() + 1);

        BitmapFont.drawString(graphics, StorageUtil.getText(104), 4, totalY);
        // Adds displayedScore so the total climbs along with the count-up.
        BitmapFont.drawString(graphics, "" + (coins + displayedScore),
            screenWidth - 4 - dialogFont.stringWidth("" + (coins + displayedScore)), totalY);
      }

      if (resultStage >= 1) {
        y = 2 + (1 + BitmapFont.getFontHeight());
        BitmapFont.drawString(graphics, StorageUtil.getText(105), 4, y);
        String text = "" + displayedScore;
        BitmapFont.drawString(graphics, text, screenWidth - 4 - dialogFont.stringWidth(text), y);

        //Count the level score up
        if (resultStage == 1 && scoreCounting == ON) {
          // Counts up by 9 per frame and clamps at shownCoins. A score of 100 takes 12 frames: 99,
          // then 108 clamped to 100.
          displayedScore += 9;
          if (displayedScore >= shownCoins) {
            displayedScore = shownCoins;
            scoreCounting = 0;
            stageStartTime = getTime();
          }
        }

      }

      if (resultStage >= 2) {
        BitmapFont menuFont = font;
        int itemY = y + (40 + (BitmapFont.getFontHeight() << 1));
        menuOverlay.drawSelector(graphics, true);

        menuOverlay.updateAnimation();
        for (int i = 0; i < 2; i++) {
          String option = StorageUtil.getText(i + 55);
          if (selectedBonus == i) {
            menuOverlay.targetY = itemY;
            menuOverlay.targetWidth = menuFont.stringWidth(option) + 5;
          }
          // Subtraction binds tighter than the shift, so this is (screenWidth - width) >> 1, which
          // centres the text.
          BitmapFont.drawString(graphics, option, screenWidth - menuFont.stringWidth(option) >> 1, itemY);
          itemY += 1 + BitmapFont.getFontHeight();
        }
      }
    }
    else {
      String timeText = StorageUtil.getText(99) + padLeft(String.valueOf(min), 2) + ":" + padLeft(
          String.valueOf(sec), 2);
      // The bitmap font is used when loaded. Otherwise the system font blinks between white and
      // black.
      if (dialogFont != null) {
        int halfWidth = dialogFont.stringWidth(timeText) >> 1;
        BitmapFont.drawString(graphics, timeText, (screenWidth >> 1) - halfWidth, (screenHeight >> 2) - BitmapFont.getFontHeight() - 5);
        return;
      }
      int halfWidth = systemFont.stringWidth(timeText) >> 1;
      graphics.setFont(systemFont);

      if (this.blinkPhase == ON)
        graphics.setColor(0xffffff);
      else
        graphics.setColor(0x000000);
      graphics.drawString(timeText, (screenWidth >> 1) - halfWidth, (screenHeight >> 2) - systemFont.getHeight() - 5, 0);
    }
  }

  //-----------------------------------------------------------------------------
  //  Fills the cells and the map layers from the saved cells, or places new
  //  mines when there's nothing saved
  //-----------------------------------------------------------------------------
  private void populateCells() {
    if (packedData == null) {
      placeMines(boardCols, boardRows);
      return;
    }
    // packedData is read row by row. It needs cellFlags.length * cellFlags[0].length entries, and every
    // row is taken to be as long as row 0.
    int index = 0;

    for (int i = 0; i < cellFlags.length; i++)
      for (int j = 0; j < cellFlags[0].length; j++) {
        cellFlags[i][j] = packedData[index++];

        // Bit 128 marks a revealed cell: base +8, or +11 while covered. revealedCount and
        // flagCounts are added to here, never reset.
        if (hasFlag(cellFlags[i][j], 128)) {
          cellTiles[0][i + boardOffsetX][j + boardOffsetY] = (byte) (frameStarts[tileIndex] + 8);
          revealedCount++;
        }
        else
          cellTiles[0][i + boardOffsetX][j + boardOffsetY] = (byte) (frameStarts[tileIndex] + 11);

        //Low nibble holds the number of neighbouring mines
        if ((cellFlags[i][j] & 0xf) > 0)
          cellTiles[activeLayer][i + boardOffsetX][j + boardOffsetY] = (byte) (frameStarts[tileIndex] +
              (cellFlags[i][j] & 0xf) - 1);

        // The checks run in this order and write the same top-layer cell, so a flag bit (32, then
        // 64) replaces the number tile drawn above.
        if (hasFlag(cellFlags[i][j], 32)) {
          cellTiles[activeLayer][i + boardOffsetX][j + boardOffsetY] = (byte) (frameStarts[tileIndex] + 12);
          flagCounts[0]++;
        }

        // Bit 64 only adds to flagCounts[1] on map levels (2 and 3). Levels 0 and 1 show tile +16
        // and count nothing.
        if (hasFlag(cellFlags[i][j], 64)) {
          if (gameMode <= 1)
            cellTiles[activeLayer][i + boardOffsetX][j + boardOffsetY] = (byte) (frameStarts[tileIndex] + 16);
          else {
            cellTiles[activeLayer][i + boardOffsetX][j + boardOffsetY] = (byte) (frameStarts[tileIndex] + 13);
            flagCounts[1]++;
          }
        }

      }
  }

  //-----------------------------------------------------------------------------
  //  Starts a new level with a bonus and loads the bonus icon
  //-----------------------------------------------------------------------------
  public final void openNewGameSetup(byte gameType, boolean withMap, byte difficulty) {
    openGameSetup(gameType, false, (byte) 0);
    // Must come after openGameSetup, because a new game (continueMode 0) clears world there.
    this.difficultyLevel = difficulty;
    if (bonusIcons == null)
      bonusIcons = StorageUtil.loadImage(resourcePath + "bonus_ico.png");
  }

  //-----------------------------------------------------------------------------
  //  Resets the level state, the menu layout and loads the level images
  //-----------------------------------------------------------------------------
  public final void openGameSetup(byte gameType, boolean withMap, byte continueMode) {
    // loadingLevel stays ON while loading and is set back to 0 once everything is loaded.
    loadingLevel = ON;
    loadProgress = 0;
    if (screenState != 3)
      flushGraphics();

    if (soundPlayer != null)
      soundPlayer.stopPlayer();

    // gameType 0 or 1 maps to level 0 or 1 without a map, and to 2 or 3 with one. Any other value
    // leaves level unchanged.
    if (withMap == false) {
      if (gameType == 0)
        gameMode = 0;
      else if (gameType == 1)
        gameMode = 1;
    }
    else {
      if (gameType == 0) {
        gameMode = 2;
      }
      else if (gameType == 1) {
        gameMode = 3;
      }
    }

    //---Initialize instance data

    focusedButton = 19;
    choiceIndex = 0;
    secondSlot = -1;
    hoverIndex = -1;
    panelX = 0;
    firstPickDone = 0;
    this.continuing = continueMode;

    // stayInWorld is set only for a new game in gameMode 0.
    if (continueMode == 0) {     //New game: reset the totals
      difficultyLevel = 0;
      world = 0;
      if (gameMode == 0)
        stayInWorld = ON;
      coins = startingCoins;
      savedCoins = startingCoins;
      careerSeconds = 0L;
      bonusCounts[0] = bonusCounts[1] = bonusCounts[2] = bonusCounts[3] = 0;
      savedBonusCounts[0] = savedBonusCounts[1] = savedBonusCounts[2] = savedBonusCounts[3] = 0;
      activeIndex = 0;
    }

    else {
      stayInWorld = 0;
    }

    lastStepTime = getTime();
    charactersShown = 0;
    worldsShown = 0;
    listX = 0;
    barX = 0;
    barY = 0;
    barSlideX = 0;
    bannerTargetX = 0;
    barHeight = 0;

    //---Initialize layout data
    panelTargetX = (thumbWidth - thumbSlant) * labels.length + (margin << 1) * (labels.length + 1);
    thumbBarHeight = thumbHeight + (margin << 1);
    listTargetX = (thumbWidth - thumbSlant) * WORLD_NAME_IDS.length + (margin << 1) * (WORLD_NAME_IDS.length + 1);
    // Depends on menuTop, which this method doesn't set.
    worldBarY = characterBarY + thumbBarHeight + (margin << 1) + BitmapFont.getFontHeight() + 10;

    bannerTargetX = Math.max(smallFont.stringWidth(StorageUtil.getText(26)),
                   smallFont.stringWidth(StorageUtil.getText(27)));
    bannerTargetX = Math.max(bannerTargetX, smallFont.stringWidth(StorageUtil.getText(28)));
    bannerTargetX += margin * 6 + 10;

    barHeight = (margin << 3) + BitmapFont.getFontHeight() * 3;
    // The dialog starts 10 px past the right edge.
    barX = screenWidth + 10;
    barY = characterBarY - barHeight - (margin << 2);

    actionReady = 0;
    selectedSlot = -1;

    // The setup screen's background colour, faded to black when the setup closes.
    fadeRed = 0;
    fadeGreen = 68;
    fadeBlue = 136;

    characterThumbs = StorageUtil.loadImage(resourcePath + "ps.png");
    characterPreviews = StorageUtil.loadImage(resourcePath + "anteprime.png");

    worldPreviews = new Image[5];
    worldPreviews[0] = StorageUtil.loadImage(resourcePath + "iso1.png");
    worldPreviews[1] = StorageUtil.loadImage(resourcePath + "iso2.png");
    worldPreviews[2] = StorageUtil.loadImage(resourcePath + "iso3.png");
    worldPreviews[3] = StorageUtil.loadImage(resourcePath + "iso4.png");
    worldPreviews[4] = StorageUtil.loadImage(resourcePath + "iso5.png");

    loadCharacterSprite((byte) 0);
    characterSprite.setFrames(characterFrames[0][1][0]);
    characterSprite.transform = 0;
    previewTick = 0;
    worldThumbs = StorageUtil.loadImage(resourcePath + "ls.png");
    dimOverlay = StorageUtil.loadImage(resourcePath + "osk.png");

    focusedButton = 19;

    JAmain.collectGarbage();         //Clean the memory after loading the level
    actionThread = null;
    loadingLevel = 0;
    loadProgress = 0;
    screenState = 2;

    fadeOut();
    fadeIn();

    if (screenState != 3)
      flushGraphics();

  }

  //-----------------------------------------------------------------------------
  //  Draws a slanted menu bar with its row of thumbnails; the selected bar
  //  gets a white border and, once, a highlight on its last thumbnail
  //-----------------------------------------------------------------------------
  public final void drawMenuItem(Graphics graphics, int y, int x, int maximumWidth, int height, int angle, Image thumbStrip,
      int selected, int secondSelected, int shownCount, int unlockedCount, byte buttonId, boolean isFirstButton) {

    // A bar that has slid fully out is not drawn.
    if (x <= 0)
      return;

    //Shadow
    if (isFirstButton)
      graphics.setColor(0x000000);
    else
      graphics.setColor(0x00 << 16 | 0x00 << 8 | 0x64);
    // The shadow is offset 5 px down and right.
    graphics.fillRect(0, y + 5, x + 5, height);
    if (triangleEdgeMissing == ON) graphics.fillTriangle(x + 5, y + 5, (x + 5) + angle, y + height + 5, (x + 5), y + height + 5);
    else graphics
        .fillTriangle(x + 5, y + 5, (x + 4) + angle, y + height + 4, (x + 4), y + height + 4);

    if (isFirstButton)
      graphics.setColor(0x004499);
    else
      graphics.setColor(0x00 << 16 | 0x46 << 8 | 0x8E);
    graphics.fillRect(0, y, x, height);
    if (triangleEdgeMissing == ON) graphics.fillTriangle(x, y, x + angle, y + height, x, y + height);
    else graphics.fillTriangle(x, y, (x - 1) + angle, (y + height) - 1, (x - 1), (y + height) - 1);

    //Set first line color (The black border)
    if (isFirstButton == false && focusedButton == buttonId)
      graphics.setColor(0xFFFFFF);
    else
      graphics.setColor(0x00);
    graphics.drawLine(0, y, x, y);
    graphics.drawLine(0, y + height, x + angle, y + height);
    graphics.drawLine(x, y, x + angle, y + height);

    if (isFirstButton) {
      if (buttonId == 1)
        graphics.setColor(0xDDDDDD);
      else
        graphics.setColor(0x6B6B6B);
    }
    else
      graphics.setColor(0x2C, 0x6D, 0xBC);

    graphics.drawLine(0, y + 1, x, y + 1);
    graphics.drawLine(0, y + height - 1, (x + angle) - 2, y + height - 1);
    graphics.drawLine(x, y + 1, (x + angle) - 2, y + height - 1);

    int thumbX = margin;
    // For cursor 22 the thumbnails move left by the part of the bar still off-screen, so they
    // slide in with it.
    if (focusedButton == 22) thumbX -= (maximumWidth - x);
    int thumbY = y + margin + 1;
    for (int i = 0; i < shownCount; i++) {
      // thumbStrip is a strip of thumbnails. Clipping to one cell and shifting the strip left by
      // i * thumbWidth shows only its i-th frame. A locked slot always shows frame 3 of
      // characterThumbs.
      graphics.setClip(thumbX, thumbY, thumbWidth, thumbHeight);
      if (i < unlockedCount) graphics.drawImage(thumbStrip, thumbX - (i * thumbWidth), thumbY, 0);
      else graphics.drawImage(this.characterThumbs, thumbX - (3 * thumbWidth), thumbY, 0);
      //Dim every available thumbnail except the two given ones
      if (i != selected && i != secondSelected && i < unlockedCount) graphics.drawImage(dimOverlay, thumbX, thumbY, 0);
      // The highlight is drawn once and then cleared. It only shows again after showHighlight is
      // set elsewhere.
      if (i == shownCount - 1 && focusedButton == buttonId && showHighlight) {
        drawTab(graphics, thumbX, thumbY, thumbWidth, thumbHeight, thumbSlant);
        showHighlight = false;
      } //END if() cursor is on the button
      // The step to the next thumbnail: 40 - 8 + 4 = 36 with the sizes above.
      thumbX += thumbWidth - thumbSlant + (margin << 1);
    }
    // Restores the full-screen clip. Without it, later drawing would stay clipped to the last
    // thumbnail.
    graphics.setClip(0, 0, screenWidth, screenHeight);

  } //END drawMenuItem()

  //--------------------------------------------------------------------------
  //	Private methods
  //--------------------------------------------------------------------------

  //-----------------------------------------------------------------------------
  //  Fills a white slanted tab (triangle, rectangle, triangle)
  //-----------------------------------------------------------------------------
  private static void drawTab(Graphics graphics, int x, int y, int width, int height, int angle) {
    graphics.setColor(0xFFFFFF);
    graphics.fillTriangle(x, y, x + angle, y, x + angle, y + height);
    // The middle part is width - 2 * angle wide. With width 40 and angle 8 it is 24 px, starting
    // at x + 8.
    graphics.fillRect(x + angle, y, width - (angle << 1), height);

    x += width - angle;
    graphics.fillTriangle(x, y, x + angle, y + height, x, y + height);
  }

  /**
   * Loaded on first use and centred. A background larger than the screen is cropped evenly on both
   * sides.
   */
  private void drawMenuBackground(Graphics graphics) {
    if (setupBackground == null)
      setupBackground = StorageUtil.loadImage(resourcePath + "sf_menu.png");
    graphics
        .drawImage(setupBackground, (screenWidth - setupBackground.getWidth()) >> 1, (screenHeight - setupBackground.getHeight()) >> 1, 0);

  }

    private byte paintMenu(Graphics graphics) {
        graphics.setColor(fadeRed, fadeGreen, fadeBlue);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int unlockedCount = unlockedCharacters;
        if (gameMode == 2 && unlockedCount == 1) {
            unlockedCount++;
        }

        if (gameMode == 0 && firstPickDone == ON) {
            enterShop();
            return 0;
        }

        if (gameMode == 0 && continuing == ON) {
            Graphics gfx = graphics;
            FontCache self = this;
            if (actionThread == null) {
                if (self.setupBackground == null) {
                    self.setupBackground = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("bf").append(self.world).append(".png").toString());
                }
                self.actionThread = new ActionThread(self, (byte) 0, self.world, self.difficultyLevel, self.continuing, (byte) 2);
                self.actionThread.start();
                screenState = 2;
            }
            if (self.setupBackground == null) {
                self.setupBackground = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("bf").append(self.world).append(".png").toString());
            }
            gfx.setColor(90);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            gfx.drawImage(self.setupBackground, (screenWidth - self.setupBackground.getWidth()) / 2, (screenHeight - self.setupBackground.getHeight()) / 2, 0);

            int top = self.margin;

            String spotTitle = new StringBuffer().append(StorageUtil.getText(129)).append(" ").append(self.world + 1).toString();
            BitmapFont.drawString(gfx, spotTitle, (screenWidth - dialogFont.stringWidth(spotTitle)) >> 1, top);
            int i = top + BitmapFont.getFontHeight();

            gfx.drawRegion(self.worldThumbs, self.thumbWidth * self.world, 0, self.thumbWidth, self.thumbHeight, 0, (screenWidth - (self.thumbWidth + font.stringWidth(StorageUtil.getText(WORLD_NAME_IDS[self.world])) + 2)) >> 1, i, 0);
            BitmapFont.drawString(gfx, StorageUtil.getText(WORLD_NAME_IDS[self.world]), ((screenWidth - (self.thumbWidth + font.stringWidth(StorageUtil.getText(WORLD_NAME_IDS[self.world])) + 2)) >> 1) + self.thumbWidth + 2, i);

            i += self.thumbHeight + 5;
            if (dialog == null) {
                // Each text template holds a '#' placeholder for the value
                String itemText = StorageUtil.getText(130);
                String priceText = new StringBuffer().append(itemText.substring(0, itemText.indexOf("#"))).append(self.mineCounts[self.world][self.difficultyLevel]).append(itemText.substring(itemText.indexOf("#") + 1)).toString();

                String sizeText = new StringBuffer().append(priceText).append(" ").append(StorageUtil.getText(131).substring(0, StorageUtil.getText(131).indexOf("#"))).append(self.levelSizes[self.world][0]).append("x").append(self.levelSizes[self.world][1]).append(StorageUtil.getText(131).substring(StorageUtil.getText(131).indexOf("#") + 1)).toString();

                String durationText = new StringBuffer().append(sizeText).append(" ").append(StorageUtil.getText(132).substring(0, StorageUtil.getText(132).indexOf("#"))).append((self.mineCounts[self.world][self.difficultyLevel] * 20) / 60).append(":").append(padLeft(new StringBuffer().append("").append((self.mineCounts[self.world][self.difficultyLevel] * 20) % 60).toString(), 2)).append(StorageUtil.getText(132).substring(StorageUtil.getText(132).indexOf("#") + 1)).toString();

                String effectText = new StringBuffer().append(durationText).append(" ").append(StorageUtil.getText(133)).append(" ").append(StorageUtil.getText(134)).toString();
                dialog = new TextPanel(effectText, 0, i, screenWidth, screenHeight, 15, 10, 10, 1024, font);
            }
            dialog.draw(gfx);
            i += dialog.height;

            gfx.drawImage(self.worldPreviews[self.world], screenWidth - self.worldPreviews[self.world].getWidth() - 15, i + (self.worldPreviews[4].getHeight() - self.worldPreviews[self.world].getHeight()), 0);

            int portraitX = 0;
            int portraitWidth = 24;
            byte character = self.playerOneCharacter;
            if (character >= 1) {
                portraitX += 24;
                portraitWidth = 19;
            }
            if (character == 2) {
                portraitX += 19;
                portraitWidth = 56;
            }
            gfx.drawRegion(self.characterPreviews, portraitX, 0, portraitWidth, self.characterPreviews.getHeight(), 0, 15, i, 0);

            if (getTime() - self.lastStepTime >= 3000L && self.actionThread != null && self.actionThread.finished) {
                if (self.blinkPhase == ON) {
                    BitmapFont.drawString(gfx, StorageUtil.getText(29), (screenWidth - font.stringWidth(StorageUtil.getText(29))) >> 1, screenHeight - BitmapFont.getFontHeight() - 2);
                }

                if (fadeAction == 0 && lastKey == 256) {
                    if (dialog != null) {
                        dialog.release();
                    }
                    dialog = null;
                    fadeAction = ON;
                    self.fadeOut();
                    self.fadeIn();
                }

                if (!self.isFadeOut() && fadeAction == ON) {
                    fadeAction = 0;
                    self.characterPreviews = null;
                    self.setupBackground = null;
                    if (self.worldPreviews != null) {
                        for (int k = 0; k < self.worldPreviews.length; k++) {
                            self.worldPreviews[k] = null;
                        }
                    }
                    self.worldPreviews = null;
                    self.worldThumbs = null;
                    screenState = 0;
                    JAmain.collectGarbage();
                    if (soundPlayer != null && MenuScreen.musicEnabled == 1) {
                        soundPlayer.playMusic(self.world);
                    }
                }
            } else {
                self.drawLoadingText(gfx, screenHeight - BitmapFont.getFontHeight() - 2);
            }

            if (!isFadeOut() && fadeAction == ON) {
                fadeIn();
                lastStepTime = getTime();
                fadeAction = 0;
            }

            return 0;
        }

        long now = getTime();
        byte tick = 0;
        if (now - lastStepTime >= 1000) {
            lastStepTime = now;
            tick = ON;
        }

        drawMenuBackground(graphics);

        // Top banner: category title
        String menuTitle = "";
        if (focusedButton != 22) {
            if (gameMode == 0) {
                menuTitle = StorageUtil.getText(17);

                int subY = 20 + BitmapFont.getFontHeight();
                int subW = dialogFont.stringWidth(StorageUtil.getText(26 + difficultyLevel));
                int subH = BitmapFont.getFontHeight() + 1;
                drawMenuItem(graphics, subY, subW, 3, subH, 17, null, 0, 0, 0, 0, (byte) 1, true);
                BitmapFont.drawString(graphics, StorageUtil.getText(26 + difficultyLevel), 4, 20 + BitmapFont.getFontHeight());
            } else if (gameMode == 1) {
                menuTitle = StorageUtil.getText(18);
            } else if (gameMode == 2) {
                menuTitle = StorageUtil.getText(23);
            } else if (gameMode == 3) {
                menuTitle = StorageUtil.getText(24);
            }
            MenuScreen.drawMenuItem(graphics, menuTitle, 0, 10);
        }

        // Description text
        if (gameMode != 0 && gameMode != 22 || (gameMode == 0 && focusedButton == 19)) {
            String desc = "";
            if (focusedButton < 22) {
                desc = StorageUtil.getText(focusedButton);
            }
            if (gameMode == 2 && focusedButton == 19 && firstPickDone == 0) {
                desc = new StringBuffer().append(StorageUtil.getText(175)).append(" 1 ").append(desc).toString();
            } else if (gameMode == 2 && focusedButton == 19 && firstPickDone == ON) {
                desc = new StringBuffer().append(StorageUtil.getText(175)).append(" 2 ").append(desc).toString();
            }
            if (focusedButton == 19 && gameMode == 0 && continuing == ON) {
                desc = "";
            }

            if (gameMode == 0) {
                int descY = 26 + BitmapFont.getFontHeight() + BitmapFont.getFontHeight();
                BitmapFont.drawString(graphics, desc, 2, descY);
            } else {
                int descY = margin + BitmapFont.getFontHeight() + 16;
                BitmapFont.drawString(graphics, desc, (screenWidth - smallFont.stringWidth(desc)) / 2, descY);
            }
        }

        if (focusedButton == 19) {
            // Slide panel in, then reveal its entries one by one
            if (panelX < panelTargetX) {
                panelX += (panelTargetX - panelX) / 3 + 1;
                if (panelX >= panelTargetX) {
                    panelX = panelTargetX;
                }
            } else if (charactersShown < labels.length) {
                if (getTime() - lastStepTime >= 200L) {
                    charactersShown++;
                    showHighlight = true;
                    if (charactersShown == labels.length) {
                        if (continuing == ON) {
                            selectedSlot = playerOneCharacter;
                        } else {
                            selectedSlot = 0;
                        }
                        actionReady = ON;
                    }
                    lastStepTime = getTime();
                }
            }

            // Slide item list out
            if (listX > listTargetX) {
                listX -= (listX - listTargetX) / 3 + 1;
                if (listX <= listTargetX) {
                    listX = listTargetX;
                    listTargetX = (thumbWidth - thumbSlant) * WORLD_NAME_IDS.length + (margin << 1) * (WORLD_NAME_IDS.length + 1);
                    actionReady = ON;
                }
                drawMenuItem(graphics, worldBarY, listX, listTargetX, thumbBarHeight, panelEdge, worldThumbs, hoverIndex, -1, worldsShown, unlockedWorlds, (byte) 20, false);
            }
        }

        if (focusedButton >= 19 && focusedButton != 22 && gameMode != 2 && selectedSlot != -1 && characterSprite != null) {
            characterSprite.setVisible(true);
            if (gameMode == 0) {
                characterSprite.setPosition(screenWidth - 65 + (56 - characterSprite.getWidth()) / 2, (screenHeight - characterSprite.getHeight()) >> 1);
            } else {
                characterSprite.setPosition((panelX - characterSprite.getWidth()) / 2, characterBarY - characterSprite.getHeight() - 15);
            }
            characterSprite.draw(graphics);
            if (previewTick == 1) {
                characterSprite.nextFrame();
                previewTick = 0;
            } else {
                previewTick++;
            }
            characterSprite.setVisible(false);
        }

        if (focusedButton >= 19 && gameMode == 0) {
            drawMenuItem(graphics, screenHeight - thumbBarHeight - 30, panelX, panelTargetX, thumbBarHeight, panelEdge, characterThumbs, selectedSlot, secondSlot, charactersShown, unlockedCount, (byte) 19, false);
            if (focusedButton == 19 && tick == ON) {
                int idx = 0;
                if (firstPickDone == 0) {
                    idx = selectedSlot;
                } else {
                    idx = secondSlot;
                }
                drawTab(graphics, margin + idx * (thumbWidth - thumbSlant + (margin << 1)), screenHeight - thumbBarHeight - 30 + margin, thumbWidth, thumbHeight, thumbSlant);
            }
        } else if (focusedButton >= 19) {
            drawMenuItem(graphics, characterBarY, panelX, panelTargetX, thumbBarHeight, panelEdge, characterThumbs, selectedSlot, secondSlot, charactersShown, unlockedCount, (byte) 19, false);
            if (focusedButton == 19 && tick == ON) {
                int idx = 0;
                if (firstPickDone == 0) {
                    idx = selectedSlot;
                } else {
                    idx = secondSlot;
                }
                drawTab(graphics, margin + idx * (thumbWidth - thumbSlant + (margin << 1)), characterBarY + margin, thumbWidth, thumbHeight, thumbSlant);
            }
        }

        if (firstPickDone == 0 && selectedSlot != -1 && focusedButton != 22 && gameMode == 0) {
            BitmapFont.drawString(graphics, labels[selectedSlot], margin << 1, screenHeight - thumbBarHeight - 30 - BitmapFont.getFontHeight() - (margin >> 1));
        } else if (firstPickDone == 0 && selectedSlot != -1 && focusedButton != 22) {
            BitmapFont.drawString(graphics, labels[selectedSlot], margin << 1, characterBarY - BitmapFont.getFontHeight() - (margin >> 1));
        } else if (firstPickDone == ON && secondSlot != -1 && focusedButton != 22) {
            BitmapFont.drawString(graphics, labels[secondSlot], margin << 1, characterBarY - BitmapFont.getFontHeight() - (margin >> 1));
        }

        // Item list panel
        if (focusedButton == 20) {
            if (listX < listTargetX) {
                listX += (listTargetX - listX) / 3 + 1;
                if (listX >= listTargetX) {
                    listX = listTargetX;
                }
            } else if (worldsShown < WORLD_NAME_IDS.length) {
                if (getTime() - lastStepTime >= 200L) {
                    worldsShown++;
                    showHighlight = true;
                    if (worldsShown == WORLD_NAME_IDS.length) {
                        actionReady = ON;
                        if (gameMode == 0) {
                            hoverIndex = world;
                        } else {
                            hoverIndex = 0;
                        }
                    }
                    lastStepTime = getTime();
                }
            }

            if (barSlideX > bannerTargetX) {
                barSlideX -= (barSlideX - bannerTargetX) / 3 + 1;
                barX = screenWidth - barSlideX + 10;
                if (barSlideX <= bannerTargetX) {
                    barSlideX = bannerTargetX;
                    barX = screenWidth - barSlideX + 10;
                    actionReady = ON;

                    now = getTime();
                    lastStepTime = now;

                    bannerTargetX = Math.max(smallFont.stringWidth(StorageUtil.getText(26)), smallFont.stringWidth(StorageUtil.getText(27)));
                    bannerTargetX = Math.max(bannerTargetX, smallFont.stringWidth(StorageUtil.getText(28)));
                    bannerTargetX += 6 * margin + 10;
                }
            }
        }

        // Item grid
        if (focusedButton >= 20) {
            drawMenuItem(graphics, worldBarY, listX, listTargetX, thumbBarHeight, panelEdge, worldThumbs, hoverIndex, -1, worldsShown, unlockedWorlds, (byte) 20, false);
            if (focusedButton == 20 && tick == ON && hoverIndex != -1) {
                drawTab(graphics, margin + hoverIndex * (thumbWidth - thumbSlant + (margin << 1)), worldBarY + margin, thumbWidth, thumbHeight, thumbSlant);
            }
        }

        // Item name label
        if (hoverIndex != -1 && focusedButton != 22) {
            BitmapFont.drawString(graphics, StorageUtil.getText(WORLD_NAME_IDS[hoverIndex]), margin << 1, worldBarY - BitmapFont.getFontHeight() - (margin >> 1));
        }

        // Item preview (image + size)
        int previewX = 0;
        if (focusedButton >= 20 && focusedButton != 22 && hoverIndex != -1) {
            previewX = (screenWidth / 3) + (screenWidth - 47 - (screenWidth / 3) - worldPreviews[hoverIndex].getWidth()) / 2;
            graphics.drawImage(worldPreviews[hoverIndex], previewX, barY - margin * 3 + BitmapFont.getFontHeight() + 20, 0);
            String sizeLabel = new StringBuffer().append("").append(levelSizes[hoverIndex][0]).append(" x ").append(levelSizes[hoverIndex][1]).toString();
            BitmapFont.drawString(graphics, sizeLabel, previewX + (worldPreviews[hoverIndex].getWidth() - smallFont.stringWidth(sizeLabel) >> 1), barY - margin * 3 + 20);
        }

        // Slide option bar in, then show the price
        if (focusedButton == 21) {
            if (barSlideX < bannerTargetX) {
                barSlideX += (bannerTargetX - barSlideX) / 3 + 1;
                barX = screenWidth - barSlideX + 10;
                if (barSlideX >= bannerTargetX) {
                    barSlideX = bannerTargetX;
                    barX = screenWidth - barSlideX + 10;
                    actionReady = ON;

                    now = getTime();
                    lastStepTime = now;
                }
            } else {
                String priceStr = new StringBuffer().append("").append(mineCounts[hoverIndex][choiceIndex]).append(" ").append(StorageUtil.getText(25)).toString();
                BitmapFont.drawString(graphics, priceStr, previewX + (worldPreviews[hoverIndex].getWidth() - smallFont.stringWidth(priceStr) >> 1), barY + barHeight - BitmapFont.getFontHeight() + 3 * margin);
            }
        }

        // Option bar frame
        graphics.setColor(16758132);
        graphics.fillRoundRect(barX - (margin << 1), barY - (margin << 1), screenWidth, 30, 10, 10);
        graphics.setColor(9585664);
        graphics.fillRoundRect(barX - (margin << 1), barY + barHeight - 30, screenWidth, 30 + (margin << 1), 10, 10);
        graphics.setColor(16762259);
        graphics.fillRect(barX + 1, barY - (margin << 1), screenWidth, 1 + (margin << 1));
        graphics.setColor(16678155);
        graphics.fillRect(barX - (margin << 1), barY + 1, (margin << 1) + 1, barHeight - 2);
        graphics.setColor(5646336);
        graphics.fillRect(barX + 1, barY + barHeight - 1, screenWidth, 1 + (margin << 1));
        graphics.setColor(12474624);
        graphics.fillRoundRect(barX, barY, screenWidth, barHeight, 4, 4);

        // Three option rows; the selected one gets a blinking arrow
        int paddedX = barX + margin;
        int rowY = barY + (margin << 1);
        int btnLabel = 26;
        for (int i = 0; i < 3; i++) {
            if (i == choiceIndex) {
                int btnY = rowY;
                if (BitmapFont.getFontHeight() % 2 != 0) {
                    btnY++;
                }
                if (tick == ON) {
                    graphics.setColor(-1);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillTriangle(paddedX, btnY + margin, paddedX + (margin << 1) + 1, btnY + BitmapFont.getFontHeight() / 2, paddedX, btnY + BitmapFont.getFontHeight() - margin);
                BitmapFont.drawString(graphics, StorageUtil.getText(btnLabel++), paddedX + 3 * margin + 1, rowY);
            } else {
                BitmapFont.drawString(graphics, StorageUtil.getText(btnLabel++), paddedX, rowY);
            }
            rowY += margin + BitmapFont.getFontHeight();
        }

        // Leave the menu: slide panels away, darken, then start the worker thread
        if (focusedButton == 22) {
            if (actionThread == null && panelX <= panelEdge && listX <= panelEdge && barSlideX <= panelEdge && fadeRed == 0 && fadeGreen == 0 && fadeBlue == 0) {
                fadeOut();
                actionThread = new ActionThread(this, gameMode, hoverIndex, (byte) choiceIndex, continuing);
                actionThread.start();
            }
            panelX -= 19;
            listX -= 19;
            barX += 38;
            barSlideX = screenWidth - barX;
            if (fadeRed >= 10) {
                fadeRed -= 10;
            } else {
                fadeRed = 0;
            }
            if (fadeGreen >= 10) {
                fadeGreen -= 10;
            } else {
                fadeGreen = 0;
            }
            if (fadeBlue >= 10) {
                fadeBlue -= 10;
            } else {
                fadeBlue = 0;
            }
        }

        if (continuing == 0) {
            MenuScreen.drawRightBanner(graphics, StorageUtil.getText(15));
        }
        MenuScreen.drawBanner(graphics, StorageUtil.getText(75));
        return 0;
    }

    public static final boolean hasFlag(byte flags, int bit) {
        if ((flags & bit) != 0) {
            return true;
        }
        return false;
    }

    public static final int getLowNibble(byte flags) {
        return flags & 0x0F;
    }

    private static byte withLowNibble(byte orig, int nibble) {
        return (byte) ((orig & ~0x0F) | nibble);
    }

    // ===================================================
    // FADE
    // ===================================================
    public final boolean isTransitioning() {
        return fadeState != 0;
    }

    public final boolean isFadeIn() {
        return fadeState == 1;
    }

    public final boolean isFadeOut() {
        return fadeState == 2;
    }

    // One black scanline per fade step, alpha rising with the step index
    private void initFadeBuffer() {
        fadeBuffer = new int[fadeSteps][screenWidth];
        for (int i = 0; i < fadeSteps; i++) {
            int alpha = (255 / fadeSteps) * i;
            int color = (alpha << 24) & 0xFF000000;
            for (int j = 0; j < screenWidth; j++) {
                fadeBuffer[i][j] = color;
            }
        }
    }

    public final void fadeIn() {
        if (fadeState == 0) {
            fadeStep = (byte) (fadeSteps - 1);
            fadeState = 1;
        } else if (fadeState == 2) {
            fadeState = 4;
        }
    }

    public final void fadeOut() {
        if (fadeState == 0) {
            fadeStep = 0;
            fadeState = 2;
        } else if (fadeState == 1) {
            fadeState = 3;
        }
    }

    private void drawFade(Graphics gfx) {
        if (fadeState == 0) {
            return;
        }

        gfx.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < screenHeight; i++) {
            gfx.drawRGB(fadeBuffer[fadeStep], 0, screenWidth, 0, i, screenWidth, 1, true);
        }

        if (fadeState == 1 || fadeState == 3) {
            fadeStep--;
            if (fadeStep < 0) {
                if (fadeState == 1) {
                    fadeState = 0;
                } else if (fadeState == 3) {
                    fadeState = 2;
                    fadeStep = 0;
                }
            }
        } else if (fadeState == 2 || fadeState == 4) {
            fadeStep++;
            if (fadeStep == fadeBuffer.length) {
                if (fadeState == 2) {
                    fadeState = 0;
                } else if (fadeState == 4) {
                    fadeState = 1;
                    fadeStep = (byte) (fadeBuffer.length - 1);
                }
            }
        }
    }

    // ===================================================
    // TRANSITIONS
    // ===================================================
    private void enterShop() {
        screenState = 3;

        selectedBonus = 0;
        savedCoins = coins;

        for (int i = 0; i < 4; i++) {
            savedBonusCounts[i] = bonusCounts[i];
        }
        shownCoins = coins;

        if (infoPanel != null) {
            infoPanel.release();
        }
        infoPanel = null;

        redrawUnderDialog = 0;

        previewTick = ON;
        setupBackground = null;
        JAmain.collectGarbage();

        shopFocus = 1;
        shopBar = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("shopbar.png").toString());
        fadeIn();
    }

	public final void loadTutorial( final byte levelId )
	{
		gameMode = levelId;
		MenuScreen.splash = null;
		resetGame();
		stayInWorld = 0;
		altLevel = 0;
		loadingLevel = ON;
		loadProgress = 0;
		flushGraphics();
		playerOneCharacter = 0;
		opponentCharacter = 1;
		world = 0;
		difficultyLevel = 0;
		activeIndex = 0;
		careerSeconds = 0;
		coins = startingCoins;
		bonusCounts[3] = 0;
		bonusCounts[2] = 0;
		bonusCounts[1] = 0;
		bonusCounts[0] = 0;
		{
			//--- open resource + parse level file ---
			String fileName = "/t" + gameMode + ".dat";
			loadProgress = 2;
			flushGraphics();
			InputStreamReader isr = new InputStreamReader(getResourceStream(getClass(), fileName));

			loadProgress = 5;
			flushGraphics();
			int counter = 0;
			int mode = 1; // 1 = bonuses, 0 = labels

			StringBuffer lineBuffer = new StringBuffer();
			char[] c = new char[1];
			try
			{
				// A line is handled only when its '\n' is read, so text after the last newline is
				// never parsed.
				while (isr.read(c, 0, 1) != -1)
				{
					if (c[0] != '\n')
					{
						lineBuffer.append(c);
					}
					else
					{
						//--- is comment?
						if (lineBuffer.charAt(0) == '/' && lineBuffer.charAt(1) == '/')
						{
							lineBuffer.setLength( 0 );
							continue;
						}

						String line = lineBuffer.toString();
						int index;
						
						//--- is @ count?
						if ((index = line.indexOf("@")) != -1)
						{
							int count = Integer.parseInt(line.substring(index + 1));
							tutorialSteps = new Vector[count];
							stepConditions = new Vector[count];
						}
						
						//--- bonuses
						else if (mode == 1)
						{
							String[] tokens = StorageUtil.splitString(line, "\t");
							Vector stepItems = new Vector();
							for (int i=0; i<tokens.length; i++)
							{
								String token = tokens[i];
								stepItems.addElement(token);
								
								//--- "I" is followed by its value
								if (token.equals("I"))
								{
									i++;
									String onoff = tokens[i];
									stepItems.addElement(onoff);
								}
							}
							tutorialSteps[counter] = stepItems;
							
							// Data lines alternate bonus line, label line. counter advances only
							// after the label line, so each pair fills the same index in both
							// arrays.
							mode = mode==0 ? 1 : 0;
						}
						
						//--- labels
						else
						{
							String[] parts = StorageUtil.splitString( line, "\t" );
							Vector dataset = new Vector();
							dataset.addElement( parts[ 0 ] );
							if ( parts.length != 1 )
							{
								dataset.addElement( parts[ 1 ] );
							}
							stepConditions[ counter ] = dataset;
							counter++;
							mode = mode==1 ? 0 : 1;
						}
						
						lineBuffer.setLength( 0 );
					}
				}

				loadProgress = 12;
				flushGraphics();
			}
			catch ( IOException ex ) {
				ex.printStackTrace();
			}
			try
			{
				loadProgress = 15;
				flushGraphics();
				isr.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			loadProgress = 18;
			flushGraphics();
			stepPhase = 0;
			tutorialStep = 0;
			skipQuestionShown = 0;
			// A saved value of 2 is cleared here, so the "-4" replacement of the last label
			// group's first element applies to one load only.
			if (tutorialFlags[gameMode] == 2)
			{
				tutorialFlags[gameMode] = 0;
				stepConditions[(stepConditions.length - 1)].setElementAt("-4", 0);
			}
		}
		tutorialActive = ON;
		Runtime.getRuntime().gc();
		// Fade state 0 moves to 1 with fadeStep two below fadeSteps, and state 2 moves to 4.
		// Other states are left alone.
		if (this.fadeState == 0)
		{
			this.fadeStep = ((byte) (this.fadeSteps - 2));
			this.fadeState = 1;
		}
		else if (this.fadeState == 2)
		{
			this.fadeState = 4;
		}
		loadProgress = 20;
		flushGraphics();
		// Each levelSizes row holds columns then rows. The mine count is picked by difficultyLevel,
		// which was reset to 0 above.
		boardCols = levelSizes[world][0];
		boardRows = levelSizes[world][1];
		radarMinRow = (boardOffsetY - 1);
		radarMaxRow = (boardOffsetY + boardRows);
		loadProgress = 30;
		flushGraphics();
		mineCount = mineCounts[world][difficultyLevel];
		// Worked example: 10×10 cells with 20 mines gives 65536 - 26214 = 39322, times 30 and
		// shifted back is 18, and 18 * 91749 / 65535 is 25. The shift binds after the multiply, so
		// this is (2 * mineCount) << 16. A board with no cells divides by zero.
		clearThreshold = ((65536 - (2 * mineCount << 16) / (boardCols * boardRows)) * 30 >> 16) * 91749 / 65535;
		timeBase = mineCount * 20;
		loadProgress = 35;
		flushGraphics();
		if ((world == 1) && (altLevel == ON))
		{
			loadLevel("2l_10_15_r.mim");
		}
		else
		{
			loadLevel(levelFiles[world]);
		}
		cellFlags = new byte[boardCols][boardRows];
		placeMines(boardCols, boardRows);
		loadProgress = 70;
		flushGraphics();
		updateTimer(1);
		// playerCharacters keeps the two values reset at the top of this method.
		playerCharacters[0] = playerOneCharacter;
		playerCharacters[1] = opponentCharacter;
		if (characterSprite == null)
		{
			loadCharacterSprite(playerCharacters[activeIndex]);
		}
		loadProgress = 80;
		flushGraphics();
		loadStatusBarImages();
		loadProgress = 90;
		flushGraphics();
		if (MenuScreen.musicEnabled == 1)
		{
			soundPlayer.playMusic(world);
		}
		JAmain.collectGarbage();
		loadProgress = 100;
		flushGraphics();
		// loadingLevel stays ON for the whole load and returns to 0 only here.
		loadingLevel = 0;
		clearKeys();
		screenState = 0;
	}
	
	private void useTool()
	{
		// Tool 1 is never used here. Tool 2 only arms bombArmed and does not decrement its count.
		if ( toolIndex != 1 && bonusCounts[ toolIndex ] > 0 )
		{
			if ( toolMode == 1 )
				toolMode = 0;
			else if ( toolMode == 2 )
			{
				toolMode = 0;
				toolbarClosing = ON;
			}
			switch ( toolIndex )
			{
				// point the cursor at a random cell flagged 0x10 but not 0x20
				case 0:
				{
					if ( flagCounts[0]+flagCounts[1] < mineCount )
					{
						bonusCounts[0]--;
						
						// The guard above keeps this modulus positive while the counts are not
						// negative. pick chooses the (pick+1)th cell with 0x10 set and 0x20 clear,
						// scanning column by column.
						int pick = Math.abs( random.nextInt() % ( mineCount - flagCounts[0] - flagCounts[1] ) );
						
						boolean found = false;
						for ( int i=0; i<boardCols && !found; i++ )
						{
							for ( int j=0; j<boardRows && !found; j++ )
							{
								if ( hasFlag( cellFlags[ i ][ j ], 0x10 ) && !hasFlag( cellFlags[ i ][ j ], 0x20 ) )
									pick--;
								
								if ( pick < 0 )
								{
									found = true;
									cursor[ 0 ] = i + boardOffsetX;
									cursor[ 1 ] = j + boardOffsetY;
									updateViewport( cursor[0], cursor[1] );
									
									movingUnit = ON;

									//--- sound
                                    if ( MenuScreen.effectsEnabled == 1 )
                                    {
                                        if ( MenuScreen.musicEnabled == 0 )
                                        {
					  						soundPlayer.queueEffect( 4 );
                                        }
                                    }
								}
							}
						}
						
						if ( tutorialActive == ON )
                        {
							allowedKeys.removeElement( new Character( '0' ) );
                        }
					}
					else
					{
						showMessage( StorageUtil.getText( 137 ), -1, 2000, font, 0 );
					}
				} break;
				case 2: {
					bombArmed = ON;
					toolMode = 0;
				} break;
				// radar
				case 3: {
					if (MenuScreen.effectsEnabled == 1)
					{
						if (MenuScreen.musicEnabled == 0)
						{
							soundPlayer.queueEffect(5);
						}
					}
					bonusCounts[3] -= 1;
					this.radarStartTime = getTime();
					radarMinRow = radarMaxRow = cursor[1];
					this.radarImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("radar.png").toString());
					this.highlightImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("mina.png").toString());
					this.radarTicks = 0;
					this.showMines = true;
				} break;
			}
		}
		else
		{
			showMessage( StorageUtil.getText(107), -1, 2000, font, 0 );
		}
	}
	
	public final void loadSavedClassicGame()
	{
		resetGame();
		loadFreePlay();
        initBoard( boardCols, boardRows, mineCount, (byte)0 );
	}

	/**
	 * With newBoard ON, mines are freshly placed. Otherwise cells come from populateCells, which is
	 * the path restart takes after loading the saved free-play game. The board is saved again at
	 * the end either way.
	 */
	public final void initBoard( final int width, final int height, final int bombs, final byte newBoard )
	{
		releaseOverlayImages();
		releaseScreenImages();
		if ( newBoard == ON )
		{
			resetGame();
		}
			
        gameMode = 1;
		isometric = 0;
		boardCols = width;
		boardRows = height;
		// The tile grid has a 6-cell border on every side. For example, a 9×9 board gives a 21×21
		// grid whose playable cells are 6 to 14.
		boardWidth = width + 12;
		boardHeight = height + 12;
		boardOffsetX = 6;
		boardOffsetY = 6;
		mineCount = bombs;
		timeBase = bombs * 23;
		clearThreshold = width * height;
		tileImages = new Image[ 1 ];
		tileImages[ 0 ] = StorageUtil.loadImage( new StringBuffer( ).append( resourcePath ).append( "classic0.png" ).toString( ) );
		tileIndex = 0;
		frameStarts = new int[ 1 ];
		frameStarts[ tileIndex ] = 0;
		cellFlags = new byte[ boardCols ][ boardRows ];
		cellTiles = new byte[ 2 ][ boardWidth ][ boardHeight ];
		for ( int i = 0; i < boardWidth; i++ )
		{
			for ( int j = 0; j < boardHeight; j++ )
			{
				// Both layers start at -1. Only layer 0 of the playable area is then set to tile
				// 11.
				this.cellTiles[ 0 ][ i ][ j ] = -1;
				this.cellTiles[ activeLayer ][ i ][ j ] = -1;
			}
		}
		for ( int i = boardOffsetX; i < boardWidth - boardOffsetX; i++ )
		{
			for ( int j = boardOffsetY; j < boardHeight - boardOffsetY; j++ )
			{
				cellTiles[ 0 ][ i ][ j ] = 11;
			}
		}
		if ( newBoard == ON )
		{
			placeMines( width, height );
			cursor[ 0 ] = boardOffsetX;
			cursor[ 1 ] = boardOffsetY;
		}
		else
		{
			populateCells( );
			cursor[ 0 ] = boardOffsetX;
			cursor[ 1 ] = boardOffsetY;
		}
		statusBarImage = StorageUtil.loadImage( new StringBuffer( ).append( resourcePath ).append( "bar_c.png" ).toString( ) );
		clockDigits = StorageUtil.loadImage( new StringBuffer( ).append( resourcePath ).append( "clock_num.png" ).toString( ) );
		// clock_num.png holds 11 glyphs of equal width side by side.
		digitWidth = ( this.clockDigits.getWidth( ) / 11 );
		digitHeight = clockDigits.getHeight();
		int targetX = cursor[ 0 ];
		int targetY = cursor[ 1 ];
		// Clamps the camera target so it stays scrollMargin cells inside the playable area.
		if ( targetX < scrollMargin + boardOffsetX )
			targetX = boardOffsetX + scrollMargin;
		else if ( targetX >= boardOffsetX + boardCols - this.scrollMargin )
			targetX = boardOffsetX + boardCols - this.scrollMargin - 1;
		if ( targetY < scrollMargin + boardOffsetY )
			targetY = boardOffsetY + scrollMargin;
		else if ( targetY >= boardOffsetY + boardRows - this.scrollMargin )
			targetY = boardOffsetY + boardRows - this.scrollMargin - 1;
		// This is half the screen width in cells, as 16.16 fixed point. A 176-pixel screen with
		// 16-pixel cells gives 5.5, which is 360448.
		int halfViewX = ( screenWidth << 16 ) / classicCellSize / 2;
		int halfViewY = ( screenHeight - this.statusBarImage.getHeight( ) << 16 ) / this.classicCellSize / 2;
		this.viewCellX = ( targetX - StorageUtil.roundFixed( halfViewX ) );
		this.viewCellY = ( targetY - StorageUtil.roundFixed( halfViewY ) );
		this.offsetXFine = ( short ) ( ( halfViewX - ( StorageUtil.roundFixed( halfViewX ) << 16 ) ) * this.classicCellSize / 4 / 65535 );
		this.offsetYFine = ( short ) StorageUtil.roundFixed( ( halfViewY - ( StorageUtil.roundFixed( halfViewY ) << 16 ) ) * this.classicCellSize );
		this.offsetYFine = ( short ) ( ( ( this.offsetYFine << 16 ) + ( this.classicCellSize << 16 ) / 2 ) / 65535 );
		Image cursorStrip = StorageUtil.loadImage( new StringBuffer( ).append( resourcePath ).append( "curs_classic.png" ).toString( ) );
		cursorSprite = new AnimatedSprite( cursorStrip, cursorStrip.getWidth( ) / 2, cursorStrip.getHeight( ) );
		cursorSprite.setFrames( new int[]{ 0, 0, 0, 0, 1, 1, 1, 1 } );
		// If the board is narrower than the screen, it is centred instead. For example, 176
		// pixels, 16-pixel cells and 9 columns leave (11 - 9) / 2 = 1 cell on each side.
		if ( screenWidth > width * classicCellSize )
		{
			viewCellX = ( ( screenWidth << 16 ) / classicCellSize - ( width << 16 ) ) / 2;
			offsetXFine = ( short ) - ( ( viewCellX - ( StorageUtil.roundFixed( viewCellX ) << 16 ) ) * classicCellSize >> 16 );
			System.out.println( viewCellX >> 16 );
			viewCellX = ( boardOffsetX - StorageUtil.roundFixed( viewCellX ) );
		}
		// Vertical centring measures cells by tileHeight, while the horizontal case uses
		// classicCellSize.
		if ( ( screenHeight - statusBarImage.getHeight( ) ) > height * tileHeight )
		{
			viewCellY = ( ( ( screenHeight - statusBarImage.getHeight( ) ) << 16 ) / tileHeight - ( height << 16 ) ) / 2;
			offsetYFine = ( short ) - ( ( viewCellY - ( StorageUtil.roundFixed( viewCellY ) << 16 ) ) * tileHeight >> 16 );
			viewCellY = ( boardOffsetY - StorageUtil.roundFixed( viewCellY ) );
		}
		saveFreePlay( );
		JAmain.collectGarbage( );
		screenState = 0;
		fadeIn( );
	}

	/**
	 * Draws both tile layers, the cursor, the result overlays and the three-frame flash started
	 * when flashStep is set to 0.
	 */
	private void paintBoard( final Graphics graphics ) {
		checkGameState();
		if(cellFlags == null || this.cellTiles == null || tileImages == null) {
			return;
		}
		handleBoardInput( );
		// animFrame steps once every 13 calls and cycles 0 to 3.
		animTick += 1;
		if ( animTick > 12 ) {
			animFrame += 1;
			animTick = 0;
		}
		if ( animFrame > 3 ) {
			animFrame = 0;
		}
		if ( shakeX != 0 ) {
			// Each frame the shake moves a third of the way to zero plus one pixel and never
			// passes zero. For example, 9 goes to 5, 3, 1, 0.
			int i = ( 0 - shakeX ) / 3;
			if ( 0 > shakeX ) {
				i++;
				shakeX += i;
				if ( shakeX > 0 ) {
					shakeX = 0;
				}
			} else {
				i--;
				shakeX += i;
				if ( shakeX < 0 ) {
					shakeX = 0;
				}
			}
		}
		if ( shakeY != 0 ) {
			int j = ( 0 - shakeY ) / 3;
			if ( 0 > shakeY ) {
				j++;
				shakeY += j;
				if ( shakeY > 0 ) {
					shakeY = 0;
				}
			} else {
				j--;
				shakeY += j;
				if ( shakeY < 0 ) {
					shakeY = 0;
				}
			}
		}
		// screen position of the exploded cell, -1 while none
		int markX = -1;
		int markY = -1;
		graphics.setClip( 0, 0, screenWidth, screenHeight );
		graphics.setColor( 0 );
		graphics.fillRect( 0, 0, screenWidth, screenHeight );
		for ( int layer = 0; layer < 2; layer++ ) {
			int startX = -offsetXFine + shakeX - classicCellSize;
			int startY = -offsetYFine + shakeY - classicCellSize;
			// Drawing starts one cell up and left of the camera, so cells that are only partly on
			// screen still get drawn.
			int gridX = viewCellX - 1;
			for ( int px = startX; px < screenWidth && gridX < boardWidth; px += classicCellSize, gridX += 1 ) {
				int gridY = viewCellY - 1;
				for ( int py = startY; py < screenHeight && gridY < boardHeight; py += classicCellSize, gridY += 1 ) {
					if ( gridX < 0 || gridY < 0 ) {
						continue;
					}
					// Cells are drawn tileWidth by tileHeight at a classicCellSize pitch. The last
					// column and row are cut to classicCellSize so nothing spills past the board edge.
					int cutY = ( gridY == boardOffsetY + boardRows - 1 ? tileHeight - classicCellSize : 0 );
					int cutX = ( gridX == boardOffsetX + boardCols - 1 ? tileWidth - classicCellSize : 0 );
					byte tile = cellTiles[layer][gridX][gridY];
					if ( layer == 0 ) {
						// Tile 11 is skipped on layer 0 and drawn in the layer-1 pass, as frame 9
						// or 10 by blinkPhase when highlighted and as frame 11 otherwise.
						if ( tile == -1 || tile == 11 ) {
							continue;
						}
						graphics.drawRegion( tileImages[ 0 ], tile * this.tileWidth, 0, this.tileWidth - cutX, this.tileHeight - cutY, 0, px, py, 0 );
					} else {
						byte isAutoTile = (
							// selected tile
							cursor[0] == gridX && cursor[1] == gridY && this.movingUnit == 0 ||
							// auto mode
							this.chordDone == ON && gridX - boardOffsetX >= 0 && gridY - boardOffsetY >= 0 && gridX - boardOffsetX < boardCols && gridY - boardOffsetY < boardRows && 
							!hasFlag( cellFlags[ gridX - boardOffsetX ][ gridY - boardOffsetY ], 128 ) && !hasFlag( cellFlags[ gridX - boardOffsetX ][ gridY - boardOffsetY ], 0x20 ) && !hasFlag( cellFlags[ gridX - boardOffsetX ][ gridY - boardOffsetY ], 0x40 ) &&
							// auto tile clause
							StorageUtil.isqrt( ( gridX - cursor[ 0 ] ) * ( gridX - cursor[ 0 ] ) + ( gridY - cursor[ 1 ] ) * ( gridY - this.cursor[ 1 ] ) ) == 1
						) ? ON : (byte)0;
						if ( cellTiles[ 0 ][ gridX ][ gridY ] == 11 && isAutoTile == ON ) {
							if ( this.blinkPhase == ON ) {
								graphics.drawRegion( tileImages[ 0 ], 9 * this.tileWidth, 0, this.tileWidth - cutX, this.tileHeight - cutY, 0, px, py, 0 );
							} else {
								graphics.drawRegion( tileImages[ 0 ], 10 * this.tileWidth, 0, this.tileWidth - cutX, this.tileHeight - cutY, 0, px, py, 0 );
							}
						} else if ( cellTiles[ 0 ][ gridX ][ gridY ] == 11 && isAutoTile == 0 ) {
							graphics.drawRegion( tileImages[ 0 ], 11 * this.tileWidth, 0, this.tileWidth - cutX, this.tileHeight - cutY, 0, px, py, 0 );
						}
						if ( (this.mineHit || this.showMines) && gridX >= this.boardOffsetX && gridY >= this.boardOffsetY && gridX - boardOffsetX < this.cellFlags.length && gridY - boardOffsetY < this.cellFlags[ 0 ].length && hasFlag( cellFlags[ gridX - boardOffsetX ][ gridY - boardOffsetY ], 16 ) ) {
							int mineFrame = 14;
							// Within each 13-tick cycle, frame 14 shows for ticks 0 to 6 and frame
							// 15 after that.
							if ( animTick > 6 ) {
								mineFrame++;
							}
							graphics.drawRegion( tileImages[ 0 ], tileWidth * mineFrame, 0, tileWidth - cutX, tileHeight - cutY, 0, px, py, 0 );
						}
						if ( ( mineHit ) && hitMineX == gridX && hitMineY == gridY ) {
							markX = px;
							markY = py;
							actionType = 3;
						}
						if ( tile > -1 ) {
							graphics.drawRegion( tileImages[ 0 ], tile * tileWidth, 0, tileWidth - cutX, tileHeight - cutY, 0, px, py, 0 );
						}
						if ( gridX == cursor[ 0 ] && gridY == cursor[ 1 ] ) {
							cursorSprite.setPosition( px, py );
						}
					}
				}
			}
		}
		cursorSprite.draw( graphics );
		cursorSprite.nextFrame();
		if ( markX != -1 && markY != -1 && !explosionDone ) {
			explosionDone = drawExplosion( graphics, markX, markY );
		}
		if ( resultsShown == ON ) {
			drawLevelResult( graphics );
		}
		if ( gameOverShown == ON ) {
			final String str = StorageUtil.getText( 88 );
			// Text 88 must contain '|'. It is split into two centred lines.
			String s = str.substring( 0, str.indexOf( "|" ) );
			int k = font.stringWidth( s ) >> 1;
			BitmapFont.drawString( graphics, s, ( screenWidth >> 1 ) - k, screenHeight >> 2 );
			final String text = StorageUtil.getText( 88 );
			s = text.substring( text.indexOf( "|" ) + 1 );
			k = font.stringWidth( s ) >> 1;
			BitmapFont.drawString( graphics, s, ( screenWidth >> 1 ) - k, ( screenHeight >> 2 ) + BitmapFont.getFontHeight( ) + 1 );
		}
		if ( endTicks >= 80 && levelCleared == ON && gameMode != 0 ) {
			if ( blinkPhase == ON ) {
				final String str = StorageUtil.getText( 29 );
				// The shift binds after the subtraction, so this centres the text on both axes.
				BitmapFont.drawString( graphics, str, screenWidth - font.stringWidth( str ) >> 1, screenHeight - BitmapFont.getFontHeight( ) >> 1 );
			}
		}
		// Flash sequence: buffer, then white, then buffer again, each with a smaller random shake
		// (up to ±11, ±7, ±5 pixels). -1 stops it.
		if ( flashStep == 0 ) {
			for ( int row = 0; row < screenHeight; row++ ) {
				graphics.drawRGB( flashRow, 0, screenWidth, 0, row, screenWidth, 1, true );
			}
			flashStep += 1;
			if ( !mineHit ) {
				shakeX = random.nextInt( ) % 12;
				shakeY = random.nextInt( ) % 12;
			}
		} else if ( flashStep == 1 ) {
			graphics.setColor( 16777215 );
			graphics.fillRect( 0, 0, screenWidth, screenHeight );
			flashStep += 1;
			if ( !mineHit ) {
				shakeX = random.nextInt( ) % 8;
				shakeY = random.nextInt( ) % 8;
			}
		} else if ( flashStep == 2 ) {
			for ( int row = 0; row < screenHeight; row++ ) {
				graphics.drawRGB( flashRow, 0, screenWidth, 0, row, screenWidth, 1, true );
			}
			flashStep = -1;
			if ( !mineHit ) {
				shakeX = random.nextInt( ) % 6;
				shakeY = random.nextInt( ) % 6;
			}
		}
	}

	/**
	 * Runs every paint. Both end paths share endTicks as a frame clock.
	 */
	private void checkGameState()
	{
		if ( levelCleared == 0 )
		{
			// The end is reached when both players' counts plus revealedCount cover every cell. The
			// timer stops at 80, so this block runs out once.
			if ( ( flagCounts[0] + flagCounts[1] + revealedCount ) == ( boardCols * boardRows ) && ( endTicks < 80 ) )
			{
				endTicks++;
				if ( endTicks == 1 )
				{
					setPlayerAnimation( 4, direction );
					if ( isometric == ON )
						characterSprite.setVisible( true );
					if ( timerState == 0 )
						updateTimer( 2 );
				}
				if ( endTicks == 10 )
				{
					if ( ( gameMode != 2 && gameMode != 3 ) )
					{
						// Message layout in resultTextIds: [0] is single player, [1 + player] is
						// gameMode 2, [3 + player] is gameMode 3 and [5] is a draw. The other
						// end path below reads 2 - player and 4 - player.
						showMessage( StorageUtil.getText( resultTextIds[0] ), 0, 2500, dialogFont, 50001 );
					}
					else
					{
						boolean isDraw = false;
						if ( ( flagCounts[0] == flagCounts[1] ) )	// DRAW
							isDraw = true;
						if ( ( flagCounts[0] > flagCounts[1] ) )	// VENCE P1
						{
							activeIndex = 0;
							loadCharacterSprite( playerCharacters[ activeIndex ] );
						}
						if ( ( flagCounts[0] < flagCounts[1] ) )	// VENCE P2
						{
							activeIndex = 1;
							loadCharacterSprite( playerCharacters[ activeIndex ] );
						}
						if ( !isDraw )
						{
							if ( gameMode == 2 )
							{
								showMessage( StorageUtil.getText( resultTextIds[ 1 + activeIndex ] ), 0, 2500, dialogFont, 50001 );
							}
							else if ( gameMode == 3 )
							{
								showMessage( StorageUtil.getText( resultTextIds[ 3 + activeIndex ] ), 0, 2500, dialogFont, 50001 );
							}
						}
						else
						{
							showMessage( StorageUtil.getText( resultTextIds[ 5 ] ), 0, 2500, dialogFont, 50001 );
						}
					}
					if ( isometric == ON )
					{
						actionType = 8;
						if ( playerCharacters[ activeIndex ] == 0 )
						{
							final Image image = StorageUtil.loadImage( new StringBuffer( ).append( resourcePath ).append( "minarotante.png" ).toString( ) );
							final int frameWidth = image.getWidth( ) / 4;
							propSprite = new AnimatedSprite( image, frameWidth, image.getHeight( ) );
							propSprite.setOffset( 8, 17 );
							propSprite.setFrames( new int[]{ 0, 1, 2, 3 } );
						}
						actionStarted = ON;
					}
				}
				// For gameMode 0 on world 4, the level finishes at tick 50 and skips the
				// timed scoring.
				if ( endTicks == 50 )
				{
					if ( world == 4 && gameMode == 0 )
					{
						levelCleared = ON;
						careerSeconds += updateTimer( 3 );
						finishLevel( );
					}
					else
					{
						resultsShown = ON;
						if ( soundPlayer != null )
                        {
                            MusicPlayer.stopMusic( );
                        }
						scoreCounting = 0;
						int elapsed = updateTimer( 3 );
						// The subtraction happens before the shift. With timeBase 400, elapsed 0
						// gives 200, elapsed 400 gives 100 and elapsed 200 gives 150. An elapsed
						// value above 2 * timeBase goes negative, and timeBase 0 divides by zero.
						shownCoins = ( 2 * timeBase - elapsed << 16 ) / timeBase * 100 / 65535;
						displayedScore = 0;
						stageStartTime = getTime();
					}
				}
				if ( endTicks >= 80 ) {
					if ( gameMode != 0 ) {
						levelCleared = ON;
					}
					// Difficulties 1 and 3 drop the saved free-play store, so a finished game
					// cannot be resumed.
					if(gameMode == 1 || gameMode == 3) StorageUtil.deleteStore("MS_FreePlay");
					finishLevel();
				}
			}
		}
		// actionType 3 is set in paintBoard when the hint target cell is drawn.
		if ( actionType == 3 ) {
			if ( endTicks == 1 ) {
				if ( gameMode == 0 ) {
					saveCareer(ON);
				}
			}
			if ( timerState == 0)
			{
				updateTimer( 2 );
			}
			endTicks++;
			if ( this.endTicks == 60 ) {
				if ( ( gameMode == 0 || gameMode == 1) && isometric == ON ) {
					showMessage( StorageUtil.getText( 90 ), -1, 2500, dialogFont, 50001 );
				} else if ( ( gameMode == 0 || gameMode == 1 ) && isometric == 0 ) {
					showMessage( StorageUtil.getText( 80 ), -1, 2500, dialogFont, 50001 );
				} else if ( gameMode == 2 ) {
					showMessage( StorageUtil.getText( resultTextIds[ 2 - activeIndex ] ), 0, 2500, dialogFont, 50001 );
				} else if ( gameMode == 3 ) {
					showMessage( StorageUtil.getText( resultTextIds[ 4 - activeIndex ] ), 0, 2500, dialogFont, 50001 );
				}
			}
			// From tick 120 on, paintBoard shows the two-line text 88.
			if ( endTicks >= 120) {
				gameOverShown = ON;
			}
		}
	}

    // Moves a unit one step along the path; returns its new direction and bob offset.
    private final byte[] stepUnit(int[] cell, int[] offset, byte direction, byte bob, int speed) {
        if (pathIndex < path.size()) {
            targetCell = (int[]) path.elementAt(pathIndex);
        }
        // In worlds whose setting 4 is 1, the controlled unit's bob decays by 3 toward 0. When
        // setting 4 is 0, the bob swings between -12 and 12 in steps of 3, reversing once it
        // passes ±10.
        if (bonusInfo[world][4] == 1 && movingUnit == ON) {
            if (bob > 0 && (bob -= 3) < 0) {
                bob = 0;
            }
            if (cell[0] - cursor[0] == 1 && bonusPhase == 0) {
                bonusSprite.setFrames(animFrames[world][2]);
                bonusPhase = 2;
            }
        } else if (bonusInfo[world][4] == 0 && movingUnit == ON) {
            if (bobPhase == 0) {
                if ((bob += 3) >= 10) {
                    bobPhase = 1;
                }
            } else if (bobPhase == 1 && (bob -= 3) <= -10) {
                bobPhase = 0;
            }
        } else if (world == 3 && movingUnit == ON && cell[0] == cursor[0] && bonusPhase == 0) {
            bonusSprite.setFrames(animFrames[3][2]);
            bonusPhase = 2;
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
                if (playerCharacters[activeIndex] == 2 && moveDirection != direction && scoreCounting == 0) {
                    scoreCounting++;
                    return new byte[]{direction, bob};
                }
                if (moveDirection != direction && (playerCharacters[activeIndex] == 2 && scoreCounting == 1 || playerCharacters[activeIndex] != 2)) {
                    scoreCounting = 0;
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
                    characterSprite.setFrames(turnFrames[playerCharacters[activeIndex]][direction]);
                    return new byte[]{direction, bob};
                }
            }
            if (targetCell[0] == cell[0] && targetCell[1] > cell[1]) {
                direction = 1;
                offset[0] -= speed + speed;
                offset[1] += speed;
                // The cell coordinate changes only when the offset passes half a tile. The offset
                // is then shifted by one tile step so the sprite stays in place on screen.
                if (offset[0] >> 16 < -(cellStepX >> 1)) {
                    offset[0] = tileStepX + offset[0];
                    offset[1] = -(tileStepY - offset[1]);
                    // In world 2, the tile being left is marked -100 when its base layer matches
                    // the current colour kind plus 11. Type 2 units also mark the two side
                    // neighbours, so the cell must not lie on the map edge.
                    if (world == 2 && cellTiles[0][cell[0]][cell[1]] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0]][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && playerCharacters[activeIndex] == 2 && world == 2 && cellTiles[0][cell[0] - 1][cell[1]] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0] - 1][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && playerCharacters[activeIndex] == 2 && world == 2 && cellTiles[0][cell[0] + 1][cell[1]] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0] + 1][cell[1]] = -100;
                    }
                    // The view follows only unit 0, and only in camera mode 0.
                    if (cameraMode == 0 && movingUnit == 0) {
                        viewCellY++;
                    }
                    cell[1]++;
                }
            } else if (targetCell[0] == cell[0] && targetCell[1] < cell[1]) {
                direction = 2;
                offset[0] += speed + speed;
                offset[1] -= speed;
                if (offset[0] >> 16 > cellStepX >> 1) {
                    offset[0] = -(tileStepX - offset[0]);
                    offset[1] = tileStepY + offset[1];
                    if (world == 2 && cellTiles[0][cell[0]][cell[1]] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0]][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && playerCharacters[activeIndex] == 2 && world == 2 && cellTiles[0][cell[0] - 1][cell[1]] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0] - 1][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && playerCharacters[activeIndex] == 2 && world == 2 && cellTiles[0][cell[0] + 1][cell[1]] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0] + 1][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && cameraMode == 0 && movingUnit == 0) {
                        viewCellY--;
                    }
                    cell[1]--;
                }
            } else if (targetCell[0] < cell[0] && targetCell[1] == cell[1]) {
                direction = 3;
                offset[0] -= speed + speed;
                offset[1] -= speed;
                if (offset[0] >> 16 < -(cellStepX >> 1)) {
                    offset[0] = tileStepX + offset[0];
                    offset[1] = tileStepY + offset[1];
                    if (world == 2 && cellTiles[0][cell[0]][cell[1]] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0]][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && playerCharacters[activeIndex] == 2 && world == 2 && cellTiles[0][cell[0]][cell[1] - 1] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0]][cell[1] - 1] = -100;
                    }
                    if (movingUnit == 0 && playerCharacters[activeIndex] == 2 && world == 2 && cellTiles[0][cell[0]][cell[1] + 1] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0]][cell[1] + 1] = -100;
                    }
                    if (cameraMode == 0 && movingUnit == 0) {
                        viewCellX--;
                    }
                    cell[0]--;
                }
            } else if (targetCell[0] > cell[0] && targetCell[1] == cell[1]) {
                direction = 0;
                offset[0] += speed + speed;
                offset[1] += speed;
                if (offset[0] >> 16 > cellStepX >> 1) {
                    offset[0] = -(tileStepX - offset[0]);
                    offset[1] = -(tileStepY - offset[1]);
                    if (world == 2 && cellTiles[0][cell[0]][cell[1]] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0]][cell[1]] = -100;
                    }
                    if (movingUnit == 0 && playerCharacters[activeIndex] == 2 && world == 2 && cellTiles[0][cell[0]][cell[1] - 1] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0]][cell[1] - 1] = -100;
                    }
                    if (movingUnit == 0 && playerCharacters[activeIndex] == 2 && world == 2 && cellTiles[0][cell[0]][cell[1] + 1] == frameStarts[tileIndex] + 11) {
                        cellTiles[activeLayer][cell[0]][cell[1] + 1] = -100;
                    }
                    if (cameraMode == 0 && movingUnit == 0) {
                        viewCellX++;
                    }
                    cell[0]++;
                }
            }
        }
        // On arrival at the target, the controlled unit's bob is eased toward 5 in steps of 3
        // without overshooting.
        if (cell[0] == targetCell[0] && cell[1] == targetCell[1]) {
            if (movingUnit == ON && bonusInfo[world][4] == 0) {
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

    public final void continueIsometricGame(final byte mode)
    {
        fadeOut();
        // Each start method fades out first and then replaces actionThread with a newly started
        // thread.
        actionThread = new ActionThread(this, mode, (byte) -1, (byte) -1, (byte) 2, (byte) 0);
        actionThread.start();
    }

    public final void startClassicGame(int cols, int rows, final int mines)
    {
        fadeOut();
        actionThread = new ActionThread(this, cols, rows, mines, (byte) 1);
        actionThread.start();
    }

    public final void continueClassicGame()
    {
        fadeOut();
        actionThread = new ActionThread(this);
        actionThread.start();
    }

    public final void startTutorial(final byte mode)
    {
        fadeOut();
        actionThread = new ActionThread(this, mode);
        actionThread.start();
    }

    /**
     * Called by an ActionThread after its load: shows the board and fades it in, with the keys
     * pressed during the load dropped.
     */
    final void onLoadFinished()
    {
        screenState = 0;
        clearKeys();
        fadeIn();
    }

    // Draws the blinking cursor and the text, with the character under the cursor raised.
    private void drawLoadingText(Graphics g, int y)
    {
        int x = 2;
        // The raised character advances whenever cursorTimer reaches 2 and wraps to 0 after the
        // last one. cursorTimer is not advanced in this method.
        if (cursorIndex < loadingText.length() && cursorTimer == 2)
        {
            ++cursorIndex;
            cursorTimer = 0;
        }
        if (cursorIndex == loadingText.length() && cursorTimer == 2)
        {
            cursorIndex = 0;
            cursorTimer = 0;
        }
        if (cursorImage != null)
        {
            if ((getTime() % 1000L) < 500L)
                {g.drawRegion(cursorImage, 11, 11, 7, 7, 0, 6, y + 2, 0);}
            else {g.drawRegion(cursorImage, 36, 7, 15, 15, 0, 2, y, 0);}
        }
        // The text starts 19 pixels in, to the right of the blinking icon.
        x += 17;
        int pos = 0;
        int lift = BitmapFont.getFontHeight() - BitmapFont.getFontHeight();
        for (int i = 0; i < loadingText.length(); ++i)
        {
            if (i != cursorIndex)
            {
            BitmapFont.drawString(g, "" + loadingText.charAt(i), x, y);
            }
            else {pos = x;}
            x += font.stringWidth("" + loadingText.charAt(i)) + 2;
        }
        // The character under the cursor is drawn last, shifted by the width difference between
        // the two fonts, so that it sits over its neighbours.
        if (cursorIndex < loadingText.length()){
        BitmapFont.drawString(g, "" + loadingText.charAt(cursorIndex), pos - (font.stringWidth("" + loadingText.charAt(cursorIndex)) - smallFont.stringWidth("" + loadingText.charAt(cursorIndex))), y - lift);
        }
    }

    private void loadCharacterSprite(final byte character)
    {
        Image image;
        // For example, index 0 loads prefix + "c1.png".
        if ((image = StorageUtil.loadImage(resourcePrefix + "c" + (character + 1) + ".png")) == null)
        {
            System.out.println("null image! (" + resourcePrefix + "c" + (character + 1) + ".png)");
        }
        // The frame width comes from characterFrameWidths and the frame height is the whole image
        // height, so the frames must lie in a single row.
        characterSprite = new AnimatedSprite(image, characterFrameWidths[character], image.getHeight());
        JAmain.collectGarbage();
        characterSprite.setOffset(characterAnchors[character][0], characterAnchors[character][1]);
        characterSprite.setVisible(false);
        characterSprite.setFrames(characterFrames[character][4][0]);
        characterSprite.transform = 2;
        setPlayerAnimation(4, 1);
        actionType = 4;
    }

    static byte resetLoadingWave(final FontCache canvas)
    {
        canvas.cursorIndex = 0;
        return 0;
    }

    static String getResourcePrefix()
    {
        return resourcePrefix;
    }

    static byte getStayInWorld()
    {
        return stayInWorld;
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
        // drawLoadingText on its first image.
        if (checkState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResourceStream(Class type, String name)
    {
        if (checkState >= 1) {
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
        return Display.getDisplay(midlet).getCurrent() == null ? null : checkState < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementInitCount()
    {
        checkState++;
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
            loadingImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (loadingImage == null) {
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
        frameRate = 64;
        tickLimit = 2048L;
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

    /**
     * Builds a one-cell-per-step path, so consecutive entries differ by one in a single
     * coordinate. It first gets inside the board bounds, then moves horizontally, then vertically.
     * In mode 0 the path ends one cell short of the target.
     */
    private void buildPath(int startX, int startY, int targetX, int targetY, int mode)
    {
        pathIndex = 0;
        targetCell[0] = -1;
        targetCell[1] = -1;
        moveDirection = -1;
        previewTick = 0;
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
        // The viewport only follows when a path exists and animationsOff is 0.
        if ( path.size() > 0 && animationsOff == 0 )
        {
            updateViewport(playerCells[activeIndex][0], playerCells[activeIndex][1]);
        }
    }

    private final void resetGame()
    {
        releaseScreenImages();
        countdown = -1;
        isometric = ON;
        barOffset = -300;
        targetCell[0] = -1;
        targetCell[1] = -1;
        moveDirection = -1;
        offsets[0][0] = offsets[0][1] = offsets[1][0] = offsets[1][1] = 0;
        characterThumbs = null;
        dimOverlay = null;
        loadedPlayer = 0;
        resultsShown = 0;
        actionType = 4;
        explosionDone = false;
        turnDone = 0;
        elapsedSeconds = 0;
        revealedCount = 0;
        flagCounts[0] = 0;
        flagCounts[1] = 0;
        savedSeconds = 0;
        cursorTimer = 0;
        toolbarOpen = 0;
        toolMode = 0;
        mineHit = false;
        toolbarClosing = 0;
        enemyCount = 0;
        messageStartTime = -1L;
        elapsedSeconds = 0;
        startTime = 0L;
        savedSeconds = 0;
        cachedTime = 0;
        updateTimer(1);
        viewCellX = -1;
        viewCellY = 3;
        actionStarted = 0;
        boardOffsetY = 11;
        boardOffsetX = 11;
        // Both cursors start one column left of the board, so their first path walks into it.
        playerCells[0][0] = boardOffsetX - 1;
        playerCells[0][1] = boardOffsetY;
        playerCells[1][0] = boardOffsetX - 1;
        playerCells[1][1] = boardOffsetY;
        gameOverShown = 0;
        levelCleared = 0;
        if ( dialog != null )
        {
            dialog.release();
        }
        dialog = null;
        pendingText = null;
        endTicks = 0;
        stageStartTime = -1L;
        resultStage = 0;
        cursor[0] = boardOffsetX;
        cursor[1] = boardOffsetY;
        movingUnit = 0;
        bonusSprite = null;
        bonusTimer = 0;
        bonusPhase = 0;
        bonusSpeed = 0;
        bonusPos = new int[] {-1, -1};
        bonusOffset = new int[] {0, 0};
        bonusBob = 0;
        bobPhase = 0;
        updateTimer(1);
        // cursorSprite is static and loaded once, while inventoryBar is reloaded on every reset.
        if ( cursorSprite == null )
        {
            Image image = StorageUtil.loadImage(resourcePath + "cursore.png");
            cursorSprite = new AnimatedSprite(image, image.getWidth() / cursorColumns, image.getHeight());
            cursorSprite.setFrames(cursorFrames[0]);
            resetCursorFrame(0);
        }
        inventoryBar = StorageUtil.loadImage(resourcePath + "invbar.png");
    }

    public final void loadIsometricGame(byte mode, int newWorld, int difficulty, byte startMode)
    {
        this.gameMode = mode;
        // Resume bookkeeping is reset only for modes 0 and 1.
        if ( this.gameMode == 0 || this.gameMode == 1 )
        {
            clockStarted = false;
            dirty = false;
        }
        // loadingLevel and loadProgress drive the progress display. Each flushGraphics shows the next step,
        // from 0 up to 100, and loadingLevel is cleared only at the very end.
        loadingLevel = ON;
        loadProgress = 0;
        flushGraphics();
        resetGame();
        byte needsNewBoard = 0;
        // Math.abs of nextInt() % 2 yields only 0 or 1. The same idiom bounds the other random
        // values here.
        altLevel = (byte) Math.abs(random.nextInt() % 2);
        if ( startMode == 0 )
        {
            world = (byte) newWorld;
            difficultyLevel = (byte) difficulty;
            playerOneCharacter = selectedSlot;
            opponentCharacter = secondSlot;
            activeIndex = 0;
            careerSeconds = 0L;
            coins = startingCoins;
            savedCoins = startingCoins;
            bonusCounts[0] = bonusCounts[1] = bonusCounts[2] = bonusCounts[3] = 0;
            savedBonusCounts[0] = savedBonusCounts[1] = savedBonusCounts[2] = savedBonusCounts[3] = 0;
            if ( this.gameMode == 3 )
            {
                // the opponent never gets the player's character
                byte pick = (byte) Math.abs(random.nextInt() % 2);
                if ( playerOneCharacter == 0 )
                {
                    // With characters 0–2: character 0 gets opponent 1 or 2, character 2 gets 0 or
                    // 1, and character 1 gets 0 or 2.
                    opponentCharacter = (byte) (pick + 1);
                } else if ( playerOneCharacter == 2 )
                {
                    opponentCharacter = pick;
                } else
                {
                    opponentCharacter = pick;
                    if ( playerOneCharacter == opponentCharacter )
                    {
                        opponentCharacter++;
                    }
                }
                // Which player starts is random, and loadedPlayer records it.
                activeIndex = (byte) Math.abs(random.nextInt() % 2);
                loadedPlayer = activeIndex;
            }
        } else if ( startMode == 1 )
        {
            stayInWorld = 0;
        } else if ( startMode == 2 )
        {
            reloadFlag = ON;
            stayInWorld = 0;
            if ( this.gameMode == 1 )
            {
                loadFreePlay();
                loadedPlayer = activeIndex;
            } else if ( this.gameMode == 0 )
            {
                FontCache canvas = this;
                this.gameMode = 0;
                StorageUtil.openStore("MS_Career");
                byte[] data = StorageUtil.readRecord();
                StorageUtil.closeStore();
                // A missing record counts as needing a new board, which also triggers the career
                // intro further down.
                if ( data == null )
                {
                    needsNewBoard = ON;
                } else
                {
                    // little-endian career record
                    canvas.boardCols = data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
                    canvas.boardRows = data[4] & 0xff | (data[5] & 0xff) << 8 | (data[6] & 0xff) << 16 | (data[7] & 0xff) << 24;
                    canvas.playerOneCharacter = data[8];
                    canvas.world = data[9];
                    canvas.difficultyLevel = data[10];
                    canvas.coins = data[11] & 0xff | (data[12] & 0xff) << 8 | (data[13] & 0xff) << 16 | (data[14] & 0xff) << 24;
                    canvas.savedCoins = data[15] & 0xff | (data[16] & 0xff) << 8 | (data[17] & 0xff) << 16 | (data[18] & 0xff) << 24;
                    for ( int i = 0; i < canvas.bonusCounts.length; i++ )
                    {
                        canvas.bonusCounts[i] = canvas.savedBonusCounts[i] = 0;
                    }
                    canvas.bonusCounts[0] = data[19];
                    canvas.bonusCounts[1] = data[20];
                    canvas.bonusCounts[2] = data[21];
                    canvas.bonusCounts[3] = data[22];
                    canvas.savedBonusCounts[0] = data[23];
                    canvas.savedBonusCounts[1] = data[24];
                    canvas.savedBonusCounts[2] = data[25];
                    canvas.savedBonusCounts[3] = data[26];
                    canvas.savedSeconds = canvas.cachedTime = data[27] & 0xff | (data[28] & 0xff) << 8 | (data[29] & 0xff) << 16
                            | (data[30] & 0xff) << 24;
                    enemyCount = data[31] & 0xff | (data[32] & 0xff) << 8 | (data[33] & 0xff) << 16 | (data[34] & 0xff) << 24;
                    canvas.careerSeconds = data[35] & 0xff | (data[36] & 0xff) << 8 | (data[37] & 0xff) << 16 | (data[38] & 0xff) << 24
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
                        canvas.coins = canvas.savedCoins;
                        for ( int i = 0; i < 4; i++ )
                        {
                            canvas.bonusCounts[i] = canvas.savedBonusCounts[i];
                        }
                        canvas.packedData = null;
                    }
                    needsNewBoard = finished;
                }
            }
        }
        loadProgress = 20;
        flushGraphics();
        // Board size always comes from the table for world. The size read from a career record
        // is only used to size packedData.
        boardCols = levelSizes[world][0];
        boardRows = levelSizes[world][1];
        // These are the row just above the board and the row just below it.
        radarMinRow = boardOffsetY - 1;
        radarMaxRow = boardOffsetY + boardRows;
        if ( world == 1 && altLevel == ON )
        {
            lightningTimer = Math.abs(random.nextInt() % 526);
            for ( int i = 0; i < particles.length; i++ )
            {
                // Scatter entries across the screen, with x from −5 to screenWidth + 4 so some
                // start slightly off the edges, and y from 0 to screenHeight − 1.
                particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                particles[i][1] = Math.abs(random.nextInt() % screenHeight);
                particles[i][2] = 1;
                particles[i][3] = Math.abs(random.nextInt() % 3) + 1;
            }
        } else if ( world == 3 )
        {
            for ( int i = 0; i < particles.length; i++ )
            {
                particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                particles[i][1] = Math.abs(random.nextInt() % screenHeight);
                particles[i][2] = Math.abs(random.nextInt() % 2);
                particles[i][3] = Math.abs(random.nextInt() % 2) + 1;
            }
        }
        loadProgress = 30;
        flushGraphics();
        mineCount = mineCounts[world][difficultyLevel];
        // Fixed-point form of 30 × (1 − 2·mines/cells), then scaled by 91749/65535 (about 1.4).
        // For a 10×10 board with 20 mines: 65536 − 26214 = 39322, × 30 >> 16 = 18, × 91749 / 65535
        // = 25. If mines exceed half the cells, the result goes negative.
        clearThreshold = ((65536 - (2 * mineCount << 16) / (boardCols * boardRows)) * 30 >> 16) * 91749 / 65535;
        loadProgress = 35;
        flushGraphics();
        if ( difficultyLevel == 2 )
        {
            // Time allowance is 23 per mine for difficultyLevel 2, 20 otherwise, so 20 mines give 460 or
            // 400.
            timeBase = mineCount * 23;
        } else
        {
            timeBase = mineCount * 20;
        }
        if ( world == 1 && altLevel == ON )
        {
            loadLevel("2l_10_15_r.mim");
        } else
        {
            loadLevel(levelFiles[world]);
        }
        // This must be allocated before placeMines and before the solver is built, because the
        // solver is handed this same array.
        cellFlags = new byte[boardCols][boardRows];
        // Only a resumed, unfinished career skips placeMines. New games and resumes with no record
        // or a finished one get a new board.
        if ( startMode != 2 || startMode == 2 && needsNewBoard == ON )
        {
            placeMines(boardCols, boardRows);
            if ( this.gameMode == 0 )
            {
                saveCareer((byte) 0);
            } else if ( this.gameMode == 1 || this.gameMode == 3 )
            {
                saveFreePlay();
            }
        }
        loadProgress = 70;
        flushGraphics();
        playerCharacters[0] = playerOneCharacter;
        playerCharacters[1] = opponentCharacter;
        // When player 1 starts outside mode 3, solverMoved keeps its previous value.
        if ( activeIndex == 0 )
        {
            solverMoved = ON;
        } else if ( activeIndex == 1 && this.gameMode == 3 )
        {
            solverMoved = 0;
        }
        // characterSprite is static, so the character sprite from an earlier game is reused rather than
        // reloaded.
        if ( characterSprite == null )
        {
            loadCharacterSprite(playerCharacters[activeIndex]);
        }
        if ( this.gameMode == 3 )
        {
            solver = new BoardSolver(cellFlags, boardCols, boardRows);
            if ( startMode == 2 )
            {
                // Solver state is restored only on resume, and the buffer is released right after.
                solver.importState(packedLayer);
                packedLayer = null;
            }
        }
        loadProgress = 80;
        flushGraphics();
        Image tempImage;
        if ( alphaSupported )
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
        if ( startMode == 2 )
        {
            showMessage(StorageUtil.getText(noticeTextIds[1]), -1, 4000, font, 0);
        } else if ( tutorialActive == 0 )
        {
            countdown = 4;
        }
        loadStatusBarImages();
        loadProgress = 90;
        flushGraphics();
        if ( soundPlayer != null )
        {
            soundPlayer.stopPlayer();
            MusicPlayer.stopMusic();
        }
        JAmain.collectGarbage();
        if ( tutorialActive == 0 )
        {
            updateViewport(cursor[0], cursor[1]);
        }
        // A new career board shows the intro instead of starting music. Music starts only for
        // non-career games or resumed careers, with sound setting 1.
        if ( needsNewBoard == ON && this.gameMode == 0 )
        {
            stayInWorld = ON;
            enterShop();
        } else if ( soundPlayer != null && MenuScreen.musicEnabled == 1 && (this.gameMode != 0 || startMode == 2) )
        {
            soundPlayer.playMusic(world);
        }
        loadProgress = 100;
        flushGraphics();
        loadingLevel = 0;
        loadProgress = 0;
    }

    private void showMessage(String text, int step, int duration, BitmapFont customFont, int mode)
    {
        this.messageMode = mode;
        this.specialFont = customFont;
        // Mode 0 always uses the shared default font, whatever font was passed.
        if ( mode == 0 )
        {
            this.specialFont = font;
        }
        messageDuration = duration;
        messageY = 0;
        messageX = 0;
        message = text;
        if ( this.specialFont != null )
        {
            // Subtraction binds tighter than the shift, so this centres the text: a 240-wide
            // screen with 100-wide text gives 70.
            messageX = screenWidth - this.specialFont.stringWidth(text) >> 1;
            messageY = screenHeight - BitmapFont.getFontHeight() >> 1;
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
            if ( this.specialFont != null )
            {
                if ( step < 0 )
                {
                    messageX = screenWidth + (this.specialFont.stringWidth(message) >> 1);
                } else
                {
                    messageX = -(this.specialFont.stringWidth(message) >> 1);
                }
            } else if ( step < 0 )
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
            if ( this.specialFont != null )
            {
                messageY = screenHeight - statusBarImage.getHeight() - BitmapFont.getFontHeight() - 1;
                // In ticker mode messageDuration holds the negative text width instead of a duration,
                // that is, the x where the text has fully left the screen. statusBarImage must already
                // be loaded.
                messageDuration = -this.specialFont.stringWidth(text);
            } else
            {
                messageY = screenHeight - statusBarImage.getHeight() - systemFont.getHeight() - 1;
                messageDuration = -systemFont.stringWidth(text);
            }
        }
        messageStep = step;
        messageStartTime = getTime();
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

    private void setPlayerAnimation(int animation, int facing)
    {
        if ( characterSprite != null && facing <= 3 )
        {
            // This skips the frame switch when the frame and direction are unchanged.
            if ( animIndex[cursorSlot] == animation && animDirections[cursorSlot] == facing )
            {
                return;
            }
            animIndex[cursorSlot] = animation;
            animDirections[cursorSlot] = facing;
            if ( activeIndex == 0 )
            {
                // facing >> 1 maps directions 0–1 to frame set 0 and 2–3 to set 1. Directions
                // above 3 are ignored by the check above.
                characterSprite.setFrames(characterFrames[playerOneCharacter][animIndex[cursorSlot]][facing >> 1]);
            } else
            {
                characterSprite.setFrames(characterFrames[opponentCharacter][animIndex[cursorSlot]][facing >> 1]);
            }
            // directions 1 and 3 use the mirrored frames
            if ( facing != 1 && facing != 3 )
            {
                characterSprite.transform = 0;
            } else
            {
                characterSprite.transform = 2;
            }
            if ( playerCharacters[activeIndex] == 1 )
            {
                if ( propSprite == null )
                {
                    // The detector sprite sheet holds four frames in a row. It is loaded once and
                    // used only for character 1.
                    Image image = StorageUtil.loadImage(resourcePath + "metaldetector.png");
                    propSprite = new AnimatedSprite(image, image.getWidth() / 4, image.getHeight());
                }
                if ( direction == 0 || direction == 1 )
                {
                    // Each detector frame is shown twice, and directions 0 and 1 use frames 0–1,
                    // the others 2–3.
                    propSprite.setFrames(new int[] {0, 0, 1, 1});
                    return;
                }
                propSprite.setFrames(new int[] {2, 2, 3, 3});
            }
        }
    }

    private void drawShop(Graphics g) {
        if (shopBackground == null) {
            shopBackground = StorageUtil.loadImage(resourcePath + "shopbg.png");
        }

        if (shopIcons == null) {
            shopIcons = StorageUtil.loadImage(resourcePath
                    + "bonus_icons_shop.png");
        }
        if (bonusIcons == null) {
            bonusIcons = StorageUtil.loadImage(resourcePath + "bonus_ico.png");
        }
        g.drawImage(shopBackground, 0, 0, 0);
        g.setColor(0x4499);
        g.fillRect(0, shopBackground.getHeight(), screenWidth, screenHeight - shopBackground.getHeight());

        g.setColor(0xFFFFFF);
        if (infoPanel == null && shopFocus == 1 && selectedBonus < bonusDescriptionIds.length) {
            infoPanel = new TextPanel(StorageUtil.getText(bonusDescriptionIds[selectedBonus]), 0, shopBackground.getHeight(), screenWidth, screenHeight - shopBackground.getHeight() - 9, 2, 2, 3, 256, smallFont);
        }
        int iconX = 21;
        int priceX = 0;

        g.setColor(0xFFFFFF);
        // The shop sheet holds 8 equal columns: 0 to 3 normal, 4 to 7 the darkened versions at i +
        // 4.
        int columnWidth = shopIcons.getWidth() / 8;

        for (int i = 0; i < bonusPrices.length; i++) {
            if (shopFocus == 1 && selectedBonus == i && blinkPhase == ON) { // darkened button

                g.drawRegion(shopIcons, columnWidth * (i + 4), 0, columnWidth, shopIcons.getHeight(), 0, iconX, 149 + BitmapFont.getFontHeight() - 4, 0);
            } else {
                g.drawRegion(shopIcons, columnWidth * i, 0, columnWidth, shopIcons.getHeight(), 0, iconX, 149 + BitmapFont.getFontHeight() - 4, 0);

            }
            // Centres the price over its icon. With a 40 px column and a 10 px price at iconX 21:
            // 21 + (39 - 10) / 2 = 35.
            priceX = iconX + ((columnWidth - 1) - dialogFont.stringWidth("" + bonusPrices[i])) / 2;
            BitmapFont.drawString(g, "" + bonusPrices[i] + "", priceX, 147);

            // Icons sit 57 px apart, starting at x = 21.
            iconX += 57;
        }

        if (infoPanel != null) {
            infoPanel.draw(g);

            if (skipQuestionShown == 0) {
                BitmapFont.drawString(g, StorageUtil.getText(bonusNameIds[selectedBonus]),
                        (screenWidth - smallFont.stringWidth(StorageUtil.getText(bonusNameIds[selectedBonus])) >> 1), 186);
            }
        }

        if (shopBar == null) {
            shopBar = StorageUtil.loadImage(resourcePath + "shopbar.png");
        }
        // The null check also ends the loop if the bar image could not be loaded.
        for (int x = 10; x < (screenWidth - 10) && shopBar != null; x += shopBar.getWidth()) {
            g.drawImage(shopBar, x, screenHeight - shopBar.getHeight() - 2, 0);
        }

        int rowWidth = 0;
        int[] iconWidths = new int[]{12, 17, 14, 13};
        for (int i = 0; i < 4; i++) {
            rowWidth += iconWidths[i] + dialogFont.stringWidth("" + bonusCounts[i]);
        }
        rowWidth += 10;

        // The whole count row is centred on its summed width, 5 px further left.
        int countX = (screenWidth - rowWidth >> 1) - 5;
        int countY = screenHeight - 12;

        for (int i = 0; i < bonusCounts.length; i++) {
            // Each bonus icon is centred in a 17 px slot of the sheet. For icon 0 (12 px) the
            // source x is 0 + (17 - 12) / 2 = 2.
            g.drawRegion(bonusIcons, i * iconWidths[1] + (iconWidths[1] - iconWidths[i] >> 1), 0, iconWidths[i], bonusIcons.getHeight(), 0, countX, countY - 2, 0);

            BitmapFont.drawString(g, "" + bonusCounts[i], countX + iconWidths[i] + 1, countY - 1 - 5);

            countX += 3 + dialogFont.stringWidth("" + bonusCounts[i]) + iconWidths[i];
        }

        if (coinSprite == null) {
            coinSprite = new AnimatedSprite(StorageUtil.loadImage(resourcePath + "coin.png"), 13, 13);
            coinSprite.setFrames(coinIdleFrames);
            coinSprite.setOffset(6, 6);
            coinSprite.moveTo(screenWidth - 2 - coinSprite.getWidth(), 2);
        }
        coinSprite.draw(g);
        coinSprite.nextFrame();

        BitmapFont.drawString(g, "" + shownCoins + "",
                screenWidth - coinSprite.getWidth() - smallFont.stringWidth("" + shownCoins) - 5, 0);

        // the shown coin count runs towards the real one
        if (shownCoins > coins) {

            // Steps of 5 per frame, clamped to the target. From 100 towards 88 this gives 95, 90,
            // then 88. The coin spin ends at the target.
            shownCoins -= 5;
            if (shownCoins <= coins) {
                shownCoins = coins;
                coinSprite.setFrames(coinIdleFrames);

            }
        } else if (shownCoins < coins) {

            shownCoins += 5;
            if (shownCoins >= coins) {
                shownCoins = coins;
                coinSprite.setFrames(coinIdleFrames);
            }
        }
        // When the panel's draw returns false, it receives the last key and the key state is
        // cleared, so the press does not also reach the shop.
        if (dialog != null && !dialog.draw(g)) {
            dialog.handleAction(lastKey);
            lastKey = 0;
            clearKeys();
            heldKeys = 0;
        }
        if (tutorialActive == ON) {
            if (dialog == null) {
                if (skipQuestionShown == 0) {
                    MenuScreen.drawBanner(g, StorageUtil.getText(179));
                    MenuScreen.drawRightBanner(g, StorageUtil.getText(71));
                } else {
                    MenuScreen.drawBanner(g, StorageUtil.getText(33));
                    MenuScreen.drawRightBanner(g, StorageUtil.getText(34));
                }
            } else {
                // blank labels as wide as the usual ones while a panel is open
                String leftPad = "";
                // Padding with spaces keeps the banners as wide as the hidden labels.
                while (dialogFont.stringWidth(leftPad) < dialogFont.stringWidth(StorageUtil.getText(179))) {
                    leftPad += " ";
                }
                MenuScreen.drawBanner(g, leftPad);

                String rightPad = "";
                while (dialogFont.stringWidth(rightPad) < dialogFont.stringWidth(StorageUtil.getText(71))) {
                    rightPad += " ";
                }
                MenuScreen.drawRightBanner(g, rightPad);
            }
        } else {
            MenuScreen.drawBanner(g, StorageUtil.getText(82));
            MenuScreen.drawRightBanner(g, StorageUtil.getText(179));
        }
    }

    private void handleShopInput() {

        if (tutorialActive == ON) {
            if (pendingText != null) {
                showPendingMessage();
            }
            if (dialog != null) {
                // While the panel is open in the tutorial, all other shop input is held back. When
                // it closes, it is released and keys are cleared.
                if (dialog.closing) {
                    if (dialog != null) {
                        dialog.release();
                    }
                    dialog = null;
                    lastKey = 0;
                    clearKeys();
                    heldKeys = 0;
                }
                return;
            }
        }
        if (fadeState == 0) {
            char keyChar = '?';
            int moveAllowed = 0;
            int matchIndex = -1;
            // key codes: 4 left, 2 up, 64 down, 32 right, 256 fire, 512 and 1024 soft keys
            if (tutorialActive == ON) {
                if (skipQuestionShown == ON) {
                    if (lastKey == 1024) {
                        skipQuestionShown = 0;
                        if (infoPanel != null) {
                            infoPanel.release();
                        }
                        infoPanel = null;
                        clearKeys();
                        return;
                    }
                    // Skips the rest of the tutorial: it jumps to the last page and clears this
                    // level's flag.
                    if (lastKey == 512) {
                        clearKeys();
                        skipQuestionShown = 0;
                        stepPhase = 0;
                        tutorialStep = (byte) (tutorialSteps.length - 1);
                        tutorialFlags[gameMode] = 0;
                        screenState = 0;
                        return;
                    }
                } else if (lastKey == 4) {
                    keyChar = 'L';
                    moveAllowed = 1;
                } else if (lastKey == 2) {
                    keyChar = 'U';
                    moveAllowed = 1;
                } else if (lastKey == 64) {
                    keyChar = 'D';
                    moveAllowed = 1;
                } else if (lastKey == 32) {
                    keyChar = 'R';
                    moveAllowed = 1;
                } else if (lastKey == 256) {
                    moveAllowed = 1;
                    if (shopFocus == 0) {
                        keyChar = 'X';
                    } else if (shopFocus == 1) {
                        // Gives the digit of the selected bonus, so '0' to '2' stand for buying
                        // that bonus in the tutorial key list.
                        keyChar = ("" + selectedBonus).charAt(0);
                    }
                } else {
                    if (lastKey == 1024 && pendingText == null && dialog == null) {
                        skipQuestionShown = ON;

                        infoPanel = new TextPanel(StorageUtil.getText(181), 0, shopBackground.getHeight(), screenWidth, screenHeight - shopBackground.getHeight() - 9, 2, 2, 3, 256, smallFont);

                        clearKeys();
                        return;
                    }
                    if (lastKey == 512) {
                        keyChar = 'X';
                    }
                }

                // the tutorial only lets through the keys it expects
                if (allowedKeys != null) {
                    for (int i = 0; i < allowedKeys.size(); i++) {
                        char expected = (Character) allowedKeys.elementAt(i);
                        // The ternary binds looser than &&, so moveAllowed drops to 0 as soon as any
                        // pending tutorial key is outside L, R, 0, 1, 2 and X. It stays 1 only
                        // while every expected key is a shop key.
                        moveAllowed &= expected != 'L' && expected != 'R' && expected != '0' && expected != '1'
                                && expected != '2' && expected != 'X' ? 0 : 1;
                    }
                    // Only the first matching expected key is consumed, and matchIndex keeps its
                    // index; -1 means this press was not expected.
                    for (int i = 0; i < allowedKeys.size(); i++) {
                        if (((Character) allowedKeys.elementAt(i)).charValue() == keyChar) {
                            matchIndex = i;
                            allowedKeys.removeElementAt(i);
                            break;
                        }
                    }
                }
                // A press the tutorial did not ask for only shows the hint. Buy and confirm keys
                // (0, 1, 2, X) always need a match, while moves are let through when moveAllowed is 1.
                if (matchIndex == -1 && moveAllowed == 0 && tutorialMessage != -1 && dialog == null && keyChar != '?'
                        || keyChar != '?' && (keyChar == '0' || keyChar == '1' || keyChar == '2' || keyChar == 'X') && matchIndex == -1 && tutorialMessage != -1) {
                    pendingText = StorageUtil.getText(tutorialMessage);
                    clearKeys();
                    return;
                }
            }
            if (lastKey == 2) {
                if (infoPanel != null) {
                    infoPanel.handleAction(lastKey);
                    return;
                }

            } else if (lastKey == 64) {
                if (infoPanel != null) {
                    infoPanel.handleAction(lastKey);
                    return;
                }

            } else if (lastKey == 32) {

                // Moving the selection shows the new item darkened at once. Dropping infoPanel
                // makes drawShop build the description for the new item.
                if (shopFocus == 1 && selectedBonus < bonusPrices.length - 1
                        && (tutorialActive == 0 || tutorialActive == ON && (moveAllowed != 0 || matchIndex != -1))) {

                    selectedBonus++;
                    cursorTimer = 0;
                    blinkPhase = ON;
                    if (infoPanel != null) {
                        infoPanel.release();
                    }
                    infoPanel = null;
                    return;
                }
            } else if (lastKey == 4 && selectedBonus > 0) {

                if (tutorialActive == 0 || tutorialActive == ON && (moveAllowed != 0 || matchIndex != -1)) {
                    selectedBonus--;
                    cursorTimer = 0;
                    blinkPhase = ON;
                    if (infoPanel != null) {
                        infoPanel.release();
                    }
                    infoPanel = null;
                    return;
                }
            } else if (lastKey == 256) {
                if (shopFocus == 1 && bonusPrices[selectedBonus] <= coins
                        && (tutorialActive == 0 || tutorialActive == ON && matchIndex != -1)
                        && (selectedBonus != 2 || selectedBonus == 2 && bonusCounts[2] < 3)) {
                    //user bought a bonus
                    coins -= bonusPrices[selectedBonus];
                    bonusCounts[selectedBonus]++;
                    blinkPhase = ON;

                    cursorTimer = -10;
                    coinSprite.setFrames(coinSpinFrames);
                    if (purchases == null) {
                        purchases = new Vector<>();
                    }
                    // Purchases are kept in buying order, so 512 refunds the most recent one
                    // first.
                    purchases.addElement(new Byte(selectedBonus));
                    // The purchase sound plays only outside the tutorial.
                    if (tutorialActive == 0 && soundPlayer != null) {
                        soundPlayer.queueEffect(6);
                        return;
                    }
                }
            } else if (lastKey == 1024) {
                if (tutorialActive == 0) {
                    // Leaving the shop advances to the next level before the board is reset.
                    leaveShop();
                    resetGame();
                    return;
                }
            } else if (lastKey == 512 && purchases != null && purchases.size() > 0) {
                if (tutorialActive == 0) {
                    byte lastBonus = (Byte) purchases.elementAt(purchases.size() - 1);
                    // A purchase whose bonus count is already 0 stays in the list and nothing is
                    // refunded.
                    if (bonusCounts[lastBonus] != 0) {
                        //restored bonus

                        purchases.removeElementAt(purchases.size() - 1);
                        coinSprite.setFrames(coinSpinFrames);
                        bonusCounts[lastBonus]--;
                        coins += bonusPrices[lastBonus];

                        return;
                    }
                } else if (tutorialActive == ON && matchIndex != -1) {
                    // In the tutorial an expected 512 leaves the shop: its images are dropped and
                    // the title panel, level sprite, cursor and inventory bar are loaded.
                    screenState = 0;
                    shopBackground = null;
                    shopIcons = null;
                    shopBar = null;
                    // Swaps in a 1x1 sheet before dropping the sprite, so the sprite no longer
                    // refers to the coin sheet.
                    coinSprite.setSheet(Image.createImage(1, 1), 1, 1);
                    coinSprite = null;
                    JAmain.collectGarbage();
                    loadStatusBarImages();
                    loadCharacterSprite((byte) 0);
                    if (cursorSprite == null) {
                        Image cursorImage = StorageUtil.loadImage(resourcePath + "cursore.png");
                        (cursorSprite = new AnimatedSprite(cursorImage, cursorImage.getWidth() / cursorColumns, cursorImage.getHeight())).setFrames(cursorFrames[0]);
                        resetCursorFrame(0);
                    }
                    inventoryBar = StorageUtil.loadImage(resourcePath + "invbar.png");
                    JAmain.collectGarbage();
                }
            }
        }
    }

    private void drawInventoryBar(Graphics g) {

        if (inventoryBar == null) //init bar
        {
            inventoryBar = StorageUtil.loadImage(resourcePath + "invbar.png");
            barOffset = -inventoryBar.getWidth();
        }
        if (bonusIcons == null) //init bar
        {
            bonusIcons = StorageUtil.loadImage(resourcePath + "bonus_ico.png");
        }

        if (toolbarOpen == ON && toolbarClosing == 0 && barOffset < 0) { //intro
            // The +1 keeps the bar moving once -barOffset/3 rounds to 0. For a 120 px bar the
            // offsets are -79, -52, -34, -22, -14, -9, -5, -3, -1, 0.
            barOffset += (-barOffset / 3) + 1;
            if (barOffset > 0) {
                barOffset = 0;
            }
        } else if (toolbarClosing == ON && barOffset > -inventoryBar.getWidth()) { //outro
            // The -1 likewise guarantees progress, and the clamp below stops the bar exactly at
            // its hidden position.
            barOffset += ((-inventoryBar.getWidth() - barOffset) / 3) - 1;
            if (barOffset < -inventoryBar.getWidth()) {
                barOffset = -inventoryBar.getWidth();
            }
            // The bar counts as closed only when it is fully off screen. Both flags are reset so
            // it can be opened again.
            if (barOffset == -inventoryBar.getWidth()) {
                toolbarOpen = 0;
                toolbarClosing = 0;
            }
        }

        if (barOffset == 0 && tutorialActive == ON) {
            // In the tutorial, a fully opened bar satisfies the expected 'O' step.
            allowedKeys.removeElement(new Character('O'));
        }

        g.drawImage(inventoryBar, barOffset, 0, 0);

        int x = barOffset + 2; //start offset 2 pixel

        int w = bonusIcons.getWidth() / 8;
        int h = bonusIcons.getHeight();

        for (int i = 0; i < 4; i++) {
            if (toolIndex == i && toolMode >= ON && blinkPhase == ON) {
                g.drawRegion(bonusIcons, (i + 4) * w, 0, w, h, 0, x, 1, 0);
            } else {
                g.drawRegion(bonusIcons, i * w, 0, w, h, 0, x, 1, 0);
            }

            int textX = x + (w + 1);

            BitmapFont.drawString(g, "" + bonusCounts[i], textX, 0);

            // Each count gets a slot as wide as "00" plus 2 px, so the icons do not shift when a
            // count goes from one digit to two.
            x = textX + (dialogFont.stringWidth("00") + 2);
        }
        if (toolMode >= ON && message == null && skipQuestionShown == 0 && gameOverShown == 0 && levelCleared == 0 && !mineHit) {
            // two-line message, lines split at '|'
            String hint = StorageUtil.getText(128);
            if (smallFont != null) {
                // The "-" binds tighter than ">>", so this is (screenWidth - width) / 2. The two
                // lines are centred as a block, the second one font height plus 1 px lower.
                BitmapFont.drawString(g, hint.substring(0, hint.indexOf("|")), (screenWidth - smallFont.stringWidth(hint.substring(0, hint.indexOf("|"))) >> 1), (screenHeight - (BitmapFont.getFontHeight() * 2) + 1) >> 1);
                BitmapFont.drawString(g, hint.substring(hint.indexOf("|") + 1), (screenWidth - smallFont.stringWidth(hint.substring(hint.indexOf("|") + 1)) >> 1), (((screenHeight - (BitmapFont.getFontHeight() * 2) + 1) >> 1) + BitmapFont.getFontHeight() + 1));
                return;
            }
            g.setFont(systemFont);
            if (blinkPhase == ON) {
                g.setColor(0);
            } else {
                // -1 is white once the top byte is ignored, so the text alternates black and white
                // with highlight.
                g.setColor(-1);
            }
            g.drawString(hint.substring(0, hint.indexOf("|")), (screenWidth - systemFont.stringWidth(hint.substring(0, hint.indexOf("|"))) >> 1), (screenHeight - (systemFont.getHeight() * 2) + 1) >> 1, 0);
            g.drawString(hint.substring(hint.indexOf("|") + 1), (screenWidth - systemFont.stringWidth(hint.substring(hint.indexOf("|") + 1)) >> 1), (((screenHeight - (systemFont.getHeight() * 2) + 1) >> 1) + systemFont.getHeight() + 1), 0);
        }
    }

    private void leaveShop() {
        forceRelayout = ON;
        lastStepTime = getTime();
        purchases = null;
        characterThumbs = null;
        MenuScreen.splash = null;
        inventoryBar = null;
        statusBarImage = null;
        clockDigits = null;
        bonusIcons = null;
        shopBackground = null;
        coinSprite = null;
        shopIcons = null;
        JAmain.collectGarbage();
        nextWorld();
        clearKeys();
        openGameSetup((byte) 0, false, (byte) 1);
    }

    /**
     * Save and quit on the result screen of a won career level: the career is saved as finished in
     * the next world, so Continue opens that world's shop. finishLevel saves nothing over it, as for
     * any level that is over.
     */
    private void saveAndQuitCareer() {
        levelCleared = ON;
        finishLevel();
        // The result screen has counted the level's time, which saveCareer adds again.
        careerSeconds -= updateTimer(3);
        nextWorld();
        saveCareer(ON);
    }

    private void nextWorld() {
        // Replays do not advance the world or unlock levels; the replay flag is only cleared.
        if (stayInWorld == 0) {
            world++;
            // Unlocks stop at 5. The store gets six comma-separated values in this fixed order:
            // unlockedCharacters, unlockedWorlds, classicUnlocked, careerFinished 0 to 2.
            if (unlockedWorlds < 5) {
                unlockedWorlds++;

                StorageUtil.openStore("MS_Unlocked");
                StorageUtil.writeString("" + unlockedCharacters + "," + unlockedWorlds + "," + classicUnlocked + "," + careerFinished[0] + "," + careerFinished[1] + "," + careerFinished[2]);
                StorageUtil.closeStore();
            }
        } else {
            stayInWorld = 0;
        }
    }

    private void sortRevealQueue() {
        if (!revealQueue.isEmpty()) {
            quickSort(revealQueue, 0, revealQueue.size() - 1);
        }
    }

    // sorts the entries of revealQueue by their third value
    private void quickSort(Vector queue, int low, int high) {
        if (high <= low) {
            return;
        }
        int pivot = high;
        int j = low - 1;
        int i = pivot;
        while (true) {
            // The scan for j always stops at the pivot at the latest, because the pivot's value is
            // >= itself, so j never runs past high.
            if (((int[]) revealQueue.elementAt(++j))[2] >= ((int[]) revealQueue.elementAt(pivot))[2]) {
                // The i scan stops at low, so it never reads below the range; the empty loop body is
                // intended, since all the work is in the condition.
                while (((int[]) revealQueue.elementAt(pivot))[2]
                        < ((int[]) revealQueue.elementAt(--i))[2] && i != low) {
                }
                // Crossed scans mean the partition is done; the pivot then goes to j, so
                // everything left of j is below its value and the order comes out ascending.
                if (j < i) {
                    swapRevealEntries(j, i);
                    continue;
                }
                swapRevealEntries(j, pivot);
                quickSort(queue, low, j - 1);
                quickSort(queue, j + 1, high);
                return;
            }
        }
    }

    private void swapRevealEntries(int i, int j) {
        int[] temp = (int[]) revealQueue.elementAt(i);

        revealQueue.setElementAt(revealQueue.elementAt(j), i);
        revealQueue.setElementAt(temp, j);
    }

    private void revealCell(int x, int y) {
        // 16 marks a mine, 0x80 an opened cell
        if (!hasFlag(cellFlags[x][y], MINE)) {
            if (bombArmed == 0 && digging == 0 && !bigClear && MenuScreen.effectsEnabled == 1 && MenuScreen.musicEnabled == 0) {
                soundPlayer.queueEffect(1);
            }
            cellFlags[x][y] |= 0x80;
            cellTiles[0][x + boardOffsetX][y + boardOffsetY] = (byte) (8 + frameStarts[tileIndex]);
            int mines = 0;
            // Counts mines in the 3x3 block around the cell. The cell itself is not a mine, and
            // edge cells skip neighbours outside the board.
            for (int column = x - 1; column <= x + 1; column++) {
                for (int row = y - 1; row <= y + 1; row++) {
                    if (column >= 0 && column < cellFlags.length && row >= 0 && row < cellFlags[0].length && hasFlag(cellFlags[column][row], MINE)) {
                        mines++;
                    }
                }
            }
            // Tile mines - 1 shows the numbers 1 to 8. An empty neighbourhood leaves the top layer
            // unchanged.
            if (mines > 0) {
                cellTiles[activeLayer][x + boardOffsetX][y + boardOffsetY] = (byte) (mines - 1 + frameStarts[tileIndex]);
            }
        }
    }

    private void placeFlag(int x, int y) {
        if (!flagRequested) {
            if (bombArmed == 0 && MenuScreen.effectsEnabled == 1 && MenuScreen.musicEnabled == 0) {
                soundPlayer.queueEffect(2);
            } else {
                flagRequested = false;
            }
        }
        // 0x20 marks a flag, 0x40 a mark set when no flags are left
        if (!hasFlag(cellFlags[x - boardOffsetX][y - boardOffsetY], 32) && !hasFlag(cellFlags[x - boardOffsetX][y - boardOffsetY], 64)) {
            // The limit is checked against flagCounts[0], while the count for activeIndex is the
            // one raised. At the limit, a 0x40 mark is set instead of a flag.
            if (flagCounts[0] < mineCount) {
                flagCounts[activeIndex]++;
                cellTiles[0][x][y] = (byte) (17 + frameStarts[tileIndex]);
                cellTiles[activeLayer][x][y] = (byte) (12 + activeIndex + frameStarts[tileIndex]);
                cellFlags[x - boardOffsetX][y - boardOffsetY] |= 0x20;
                return;
            }
            cellTiles[0][x][y] = (byte) (17 + frameStarts[tileIndex]);
            cellTiles[activeLayer][x][y] = (byte) (16 + frameStarts[tileIndex]);
            cellFlags[x - boardOffsetX][y - boardOffsetY] |= 0x40;
            return;
        }
        // A marked cell becomes a flag once the count is under the limit again.
        if (hasFlag(cellFlags[x - boardOffsetX][y - boardOffsetY], 64) && flagCounts[0] < mineCount) {
            flagCounts[activeIndex]++;
            cellFlags[x - boardOffsetX][y - boardOffsetY] |= 0x20;
            cellFlags[x - boardOffsetX][y - boardOffsetY] &= ~0x40;
            cellTiles[0][x][y] = (byte) (17 + frameStarts[tileIndex]);
            cellTiles[activeLayer][x][y] = (byte) (12 + activeIndex + frameStarts[tileIndex]);
        }
    }

    private void drawWeather(Graphics g) {
        if (world == 1 && altLevel == ON) {
            // rain with lightning
            g.setColor(200, 200, 200);
            for (int i = 0; i < particles.length; i++) {
                particles[i][1] += particles[i][3] + 10;
                if (particles[i][1] >= screenHeight) {
                    // Drops respawn at a random x from -5 to screenWidth + 4, so the edges are
                    // covered too. Their fall speed is 1 to 3, plus 10 per frame.
                    particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                    particles[i][1] = -3;
                    particles[i][2] = 0;
                    particles[i][3] = Math.abs(random.nextInt() % 3) + 1;
                }
                g.drawLine(particles[i][0], particles[i][1], particles[i][0] + particles[i][2], particles[i][1] + particles[i][3]);
            }
            // A flash lasts while the timer runs from -1 to -10, about ten frames. flashRow must
            // hold at least screenWidth values.
            if (lightningTimer < 0) {
                for (int i = 0; i < screenHeight; i++) {
                    g.drawRGB(flashRow, 0, screenWidth, 0, i, screenWidth, 1, true);
                }
                g.setColor(0xFFFFFF);
                if (Math.abs(random.nextInt() % 3) == 0) {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (lightningTimer == -10) {
                    // After a flash, the next one comes in 0 to 699 frames.
                    lightningTimer = Math.abs(random.nextInt() % 700);
                }
            }
            lightningTimer--;
            return;
        }
        if (world == 3) {
            // snow
            g.setColor(0xFFFFFF);
            for (int i = 0; i < particles.length; i++) {
                particles[i][0] += particles[i][2];
                particles[i][1] += particles[i][3];
                if (particles[i][1] >= screenHeight) {
                    // Flakes drift 0 or 1 px and fall 1 or 2 px per frame. The fall speed is also
                    // the flake size.
                    particles[i][0] = Math.abs(random.nextInt() % (screenWidth + 10)) - 5;
                    particles[i][1] = 0;
                    particles[i][2] = Math.abs(random.nextInt() % 2);
                    particles[i][3] = Math.abs(random.nextInt() % 2) + 1;
                }
                g.fillRect(particles[i][0], particles[i][1], particles[i][3], particles[i][3]);
            }
        }
    }

    public final void restartLevel(byte fromResults) {
        if (fromResults == 0) {
            careerSeconds += updateTimer(3);
        }
        tutorialStep = 0;
        // A career level restores the coins and bonuses saved at its start. Setting stayInWorld
        // keeps leaveShop from advancing the world.
        if (gameMode == 0) {
            stayInWorld = ON;
            coins = savedCoins;
            for (int i = 0; i < 4; i++) {
                bonusCounts[i] = savedBonusCounts[i];
            }
            enterShop();
            return;
        }
        // Campaign levels are rebuilt from the saved level and stage numbers. Other boards reuse
        // their size and mine count.
        if (isometric == ON) {
            selectedSlot = playerOneCharacter;
            secondSlot = opponentCharacter;
            actionThread = new ActionThread(this, gameMode, world, difficultyLevel, (byte) 0);
            actionThread.start();
            return;
        }
        resetGame();
        actionThread = new ActionThread(this, boardCols, boardRows, mineCount, ON);
        actionThread.start();
    }
}
