package SoldaLin;

import SoldaLin.solver.BoardSolver;
import app.audio.MusicPlayer;
import app.font.BitmapFont;
import app.font.MenuScreen;
import app.font.TextPanel;
import app.sprite.AnimatedSprite;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Final canvas that is also a Runnable, so an instance can be handed to a Thread, and its run()
 * then executes apart from the MIDP event thread. Fields shared between run() and the key or paint
 * callbacks are read from more than one thread.
 */
public final class FontCache extends GameCanvas implements Runnable
{
    private static int sw;
    private static int sh;
    /**
     * Holds the thread that runs this canvas. Keeping the reference lets the loop be joined or
     * checked, and stops a second thread from being started on the same instance.
     */
    private Thread gameThread;
    private byte boardMode;
    private GameLogic logic;
    private byte initStep;
    public static MusicPlayer musiche;
    /**
     * Blank static final. The language requires it to be assigned exactly once during class
     * initialization, and it can never be replaced afterwards.
     */
    public static final Random random;
    private static int frameCounter;
    public static byte compOp;
    private byte menuSelection;
    public static JAmain midlet2;
    private static Graphics graphics;
    private static long startTime;
    private static int cellCount;
    private static boolean paused;
    private static boolean suspended;
    /**
     * Many fields here are static, so their values outlive any one canvas. A new FontCache starts
     * with whatever the previous instance left behind unless it resets them.
     */
    private static byte currentState;
    private static int offsetX;
    private static int offsetY;
    private int lastWidth;
    private int lastHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int gridSize;
    private int tileSize;
    private int bonusTimeout;
    public static boolean scudo;
    /**
     * Only the array reference is final. The elements can still be overwritten, and every instance
     * sees the change.
     */
    private static final int[] keyCodesLeft;
    private static final int[] keyCodesRight;
    public static byte cursor2;
    public static byte gameState;
    public static byte highFlag;
    private int[][] fadeBuffer;
    private byte fadeState;
    private byte fadeSteps;
    private byte cursorRow;
    private Vector bonusList;
    private static int[][] entries;
    private byte textCursor;
    public String title;
    private byte loadProgress;
    private static int entryCount;
    private static int frameCount;
    private static int lastKey;
    private static int keyState;
    public long idleTicks;
    private int moveDelay;
    private static String statusText;
    private static String resourcePath;
    private static final int[] buttonCodes;
    public static BitmapFont dialogFont;
    public static BitmapFont alertIcon;
    public static BitmapFont font;
    private BitmapFont specialFont;
    public static Font font2;
    private int viewHeight;
    public byte blinkPhase;
    private int animFrame;
    private byte activeIndex;
    private byte[] frameStates;
    private int[][] cursorCells;
    private int[][] offsets;
    private int[] lastPoint;
    private byte bonusDirection;
    private int tileIndex;
    private boolean bonusCollected;
    private int animTick;
    private int animFrame2;
    private static int[] shadowOffsets;
    private int shadowOffset;
    private byte hintState;
    private byte hintShown;
    private byte lastMenuIndex;
    private Vector[] bonusGroups;
    private Vector[] menuLabels;
    private Vector keyBuffer2;
    private byte screenMode;
    private int hintKey;
    private byte hintState2;
    /**
     * Public array, so outside code can change its elements in place without going through this
     * class.
     */
    public byte[] saveData;
    private byte active2;
    private Image background;
    private static Image[] tileImages;
    private byte fadeState2;
    private byte helpState;
    private int markCount;
    private byte nextState;
    private byte hoverIndex;
    private byte reloadFlag;
    private int elapsedSeconds;
    private int timeOffset2;
    private long scoreTimer;
    private long pauseStart;
    private byte pendingRedraw;
    private int cachedTime;
    private static int cursorSlot;
    private byte[] packedData;
    private byte[] rawData;
    private String[] stringTable;
    private byte[][] itemQuantities;
    private byte[][] itemPrices;
    private int[] cursorHome;
    private byte firstTap;
    private static byte baseLives;
    private byte flagPending;
    /**
     * Byte counters hold -128 to 127 and wrap silently. For example, adding 1 to 127 gives -128,
     * so anything counted past 127 needs a wider type or a cap.
     */
    private byte moveCount;
    private BoardSolver cursor;
    private long timerStart;
    private static Image iconsImage;
    private static Image bgImage;
    private static final int[] bonusCosts;
    private static final int[] bonusPrices;
    private static final int[] bonusIds;
    private static byte[][] directionMap;
    private static int[][][] moveTable;
    private static final byte[][] bonusInfo;
    private static final int[][][] animFrames;
    private static int[][] offsetTable;
    private byte bonusState;
    private AnimatedSprite bonusSprite;
    private int bonusTimer;
    private byte bonusPhase;
    private int bonusSpeed;
    private int[] bonusPos;
    private int[] bonusVel;
    private byte bonusBob;
    private byte bobPhase;
    private static MenuScreen menuOverlay;
    public static byte screenState;
    private static byte lastInput;
    private static int textY;
    private static int textX;
    private static int messageAlign;
    private static long lastFrameTime;
    private static String message;
    private static byte cursorColumns;
    private static final int[][] cursorFrameTable;
    private static AnimatedSprite audioBank;
    private static TextPanel dialog;
    private static String pendingMessage;
    private static byte bonusCount;
    private byte difficulty;
    private byte focusedButton;
    private int choiceIndex;
    private int panelX;
    private int boardTop;
    private int panelTargetX;
    private int listTargetY;
    private int bannerTargetX;
    private int cellWidth2;
    private int cellHeight2;
    private int margin;
    private int cellGap;
    private int panelEdge;
    private int cursorX;
    private int cursorY;
    private byte actionReady;
    private int infoY;
    private int listX;
    private int barX;
    private int barY;
    private int barSlideX;
    private int barHeight;
    private int bottomMargin;
    private long lastStepTime;
    private byte busyFlag;
    private byte pendingAction;
    private byte difficulty2;
    private Image fascioImage;
    private Image boardImage;
    private Image[] digitImages;
    private Image backgroundImage2;
    private Image flagImage;
    private static String[] labels;
    public static final int[] ITEM_TEXT_IDS;
    private static byte bestScore;
    private static byte bestStreak;
    private Image backgroundImage;
    private int fadeRed;
    private int fadeGreen;
    private int fadeBlue;
    private int lastCode;
    private boolean showNumbers;
    private boolean debugEnabled;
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
    private int mineThreshold;
    private int mineCount;
    private int clearThreshold;
    private int revealCount;
    private byte actionType;
    private int[][] offsets2;
    private int[][][] stepOffsets;
    private static final int[][][][] spriteFrames;
    private static final int[][] animFrames2;
    private static final int[] animDurations;
    private static final int[][] anchorOffsets;
    private static final int[] enemyStats;
    private static final int[] levelFlags;
    private static final int[] cellSpriteMap;
    private byte directionOpen;
    private static AnimatedSprite boardView;
    private static AnimatedSprite detectorSprite;
    private byte pendingInput;
    private byte needsRedraw;
    private int stateTicks;
    private byte direction;
    private int pathLength;
    private int messageTimer;
    private static byte bonusMode;
    private int loadedPlayer;
    private Vector path;
    private byte[] bonusCounts;
    private byte[] careerScores;
    private Vector purchaseHistory;
    private byte flagAction;
    private int coins;
    private int restoredTick;
    public byte lastDirection;
    private byte savedDifficulty;
    private byte bonusType;
    private byte effectsOn;
    private int countdownValue;
    private byte explosionKind;
    /**
     * No access modifier, so this is package-private. Any class in SoldaLin can read or set it
     * directly.
     */
    boolean animating;
    private int scrollMaxY;
    private int scrollMinY;
    public byte careerRank;
    public byte[] keyBuffer3;
    private byte bonusKind;
    private long elapsedTicks;
    private static int[] cursorFrames;
    private static int[] cursorSubFrames;
    private static boolean[] flags;
    private static int enemyCount;
    private static byte nextStage;
    private byte loadingState;
    private boolean boardReady;
    private int[][] mineCoords;
    private int cameraIndex;
    private int scrollY;
    private int offsetX2;
    private int offsetY2;
    private int shakeX;
    private int shakeY;
    private int drawCols;
    private int drawRowsBase;
    private int cellStepX;
    private int cellStepY;
    private int wrapX;
    private int wrapY;
    private static byte cameraMode;
    private int animX;
    private int animY;
    private int camX;
    private int camY;
    private byte blinkCounter;
    private static final int[] angleTable;
    private boolean resumeDone;
    private byte autoMode;
    private boolean dirty;
    private byte moveLock;
    private static byte exitCode;
    private Image markerImage;
    private static boolean musicEnabled;
    private static Image[] frames;
    private static boolean showTransitionImage;
    private static int cameraX;
    private int frameNumber;
    private int lastFrameNumber;
    private boolean hintActive;
    private int[] bonusCounts2;
    private int touchX;
    private int touchY;
    private int lastX;
    private int lastY;
    private int moveSteps;
    private boolean exitReached;
    private boolean resumePending;
    private boolean stepDone;
    private int targetX;
    private int targetY;
    private byte pendingCancel;
    private boolean warned;
    private String[] hintLines;
    private int spriteCount;
    private int[] frameWidths;
    private int[] frameStarts;
    private int[] frameHeights;
    private Image bgImage2;
    private Image coinImage;
    private Image frameImage;
    private int explosionX;
    private int explosionY;
    private Image explosionSprite;
    private int frameCounter3;
    private int frameIndex;
    private int[] frameSeqA;
    private int[] frameSeqB;
    private int[] activeFrames;
    private static int frameCount2;
    private int lastFrame;
    private long lastTickTime;
    private byte phaseIndex;
    private byte tickFlag;
    private int scoreCounter;
    private int displayCoins;
    private byte choiceIndex2;
    private boolean needsRedraw2;
    private TextPanel bonusPopup;
    private byte bonusArmed;
    private Image shopBackground;
    private AnimatedSprite coinSprite;
    private byte blinkTick;
    private int[] coinFrames;
    private int[] coinSpinFrames;
    private Image invBarImage;
    private Image buttonsImage;
    private byte invBarState;
    private int invBarOffset;
    private byte invSelected;
    private int flashTimer;
    private int[] backBuffer2;
    private byte explosionReset;
    private Image glowImage;
    private Image arrowImage;
    Image logoImage;
    private Image highlightImage;
    /**
     * Short fields top out at 32767. Values stored here, and in the slot fields below, must stay
     * within -32768 to 32767 or they wrap on assignment.
     */
    private short canvasSize;
    private short slotA;
    private short slotB;
    private short slotC;
    private short slotD;
    private byte margin2;
    private static String[] checkStrings;
    private static byte[] data;
    /**
     * Explicitly set to 0, which matches Java's default for an int field. It is reset on each new
     * instance.
     */
    private int decodeCount = 0;
    private int frameRate;
    private long tickLimit;
    private static long timeOffset;
    private static MIDlet midlet;
    private Image backBuffer;
    /**
     * Starts at 2 for every new instance rather than the default 0. Any code that branches on it
     * sees 2 until it is assigned.
     */
    private byte hashMode = 2;
    /**
     * Always exactly 256 entries, and the reference can never be swapped. Indexes must stay in 0
     * to 255, and an int index reduced with & 0xFF always fits.
     */
    private final byte[] keyBuffer = new byte[256];
    private int keyIndexA;
    private int keyIndexB;
    private int hash0;
    private int hash1;
    private int hash2;
    private int hash3;
    private int frameCounter2;
    private long byteCount;
    private int bufferLen;
    private byte[] block;
    private int[] schedule;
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
}
