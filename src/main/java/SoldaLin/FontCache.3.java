package SoldaLin;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import SoldaLin.solver.BoardSolver;
import app.font.BitmapFont;
import app.font.MenuScreen;
import app.font.TextPanel;
import app.audio.MusicPlayer;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;

/**
 * Full-screen game canvas that also serves as the Runnable for its own game thread. Size-dependent
 * fields are computed from the static screen and cell sizes as they stand when the constructor
 * runs.
 */
public final class FontCache extends GameCanvas implements Runnable {

   private static int screenWidth;
   private static int screenHeight;
   private Thread gameThread;
   private byte phase;
   private byte digging;
   public static MusicPlayer soundPlayer;
   public static final Random random;
   public static byte ON;
   private byte boardMode;
   public static JAmain midlet2;
   private static Graphics graphics;
   private static boolean active;
   private static boolean paused;
   private int lastWidth;
   private int lastHeight;
   private static int cellWidth;
   private static int cellHeight;
   private static int gapSize;
   private int tileSize;
   private int bonusTimeout;
   public static boolean paused2;
   public static byte cursor2;
   private byte fadeState;
   private byte fadeSteps;
   private byte cursorRow;
   private Vector bonusList;
   private byte textCursor;
   public String title;
   private byte loadProgress;
   public long idleTicks;
   private int moveDelay;
   private static String appName;
   private static String resourcePath;
   public static BitmapFont dialogFont;
   public static BitmapFont alertIcon;
   public static BitmapFont font;
   private BitmapFont specialFont;
   private int viewHeight;
   public byte blinkPhase;
   private int animFrame;
   private byte activeIndex;
   private byte[] frameStates;
   private int[][] cursorCells;
   private int[][] offsets;
   private int[] lastPoint;
   private byte bonusDirection;
   private boolean bonusCollected;
   private int animTick;
   private int animFrame2;
   private int shadowOffset;
   private byte hintState;
   private byte hintShown;
   private int hintKey;
   private byte hintState2;
   public byte[] saveData;
   private byte active2;
   private Image background;
   private byte fadeState2;
   private byte helpState;
   private byte nextState;
   private byte hoverIndex;
   private int elapsedSeconds;
   private int timeOffset2;
   private byte pendingRedraw;
   private int cachedTime;
   private byte[] packedData;
   private byte[] packedLayer;
   private String[] levelFiles;
   private byte[][] itemQuantities;
   private byte[][] itemPrices;
   private int[] cursorHome;
   private byte firstTap;
   private byte flagPending;
   private byte moveCount;
   private BoardSolver cursor;
   private long timerStart;
   private byte bonusState;
   private AnimatedSprite bonusSprite;
   private byte bonusPhase;
   private int bonusSpeed;
   private int[] bonusPos;
   private int[] bonusVel;
   private byte bonusBob;
   private byte bobPhase;
   private static MenuScreen menuOverlay;
   public static byte screenState;
   private static TextPanel dialog;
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
   public static final int[] ITEM_TEXT_IDS;
   private static byte bestScore;
   private static byte bestStreak;
   private Image backgroundImage;
   private int lastCode;
   private boolean showNumbers;
   private boolean debugEnabled;
   private byte[][] cellFlags;
   private byte activeLayer;
   private int boardCols;
   private int boardRows;
   private int mineThreshold;
   private int mineCount;
   private int clearThreshold;
   private int pendingCount;
   private byte actionType;
   private int[][] offsets2;
   private int[][][] stepOffsets;
   private byte startMode;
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
   private byte flagAction;
   private int coins;
   private int restoredTick;
   public byte lastDirection;
   private byte savedDifficulty;
   private byte bonusType;
   private int countdownValue;
   private byte explosionKind;
   boolean animating;
   private int scrollMaxY;
   private int scrollMinY;
   public byte careerRank;
   public byte[] keyBuffer3;
   private byte bonusKind;
   private long elapsedTicks;
   private static int enemyCount;
   private byte loadingState;
   private boolean pendingSound;
   private int[][] mineCoords;
   private int shakeX;
   private int shakeY;
   private int drawCols;
   private int drawRowsBase;
   private int cellStepX;
   private int cellStepY;
   private int wrapX;
   private int wrapY;
   private int animX;
   private int animY;
   private int camX;
   private int camY;
   private byte blinkCounter;
   private byte autoMode;
   private byte moveLock;
   private Image testImage;
   private boolean hintActive;
   private int[] bonusCounts2;
   private int touchX;
   private int touchY;
   private int lastX;
   private int lastY;
   private int moveSteps;
   private boolean exitReached;
   private boolean stuckFlag;
   private boolean lockedFlag;
   private int targetX;
   private int targetY;
   private byte pendingCancel;
   private boolean warned;
   private Image bgImage2;
   private Image coinImage;
   private Image frameImage;
   private int digitWidth;
   private int digitHeight;
   private int frameCounter3;
   private int frameIndex;
   private int[] frameSeqA;
   private int[] frameSeqB;
   private int[] frameSeqC;
   private int lastFrame;
   private long nextTick;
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
   private int[] backBuffer2;
   private byte explosionReset;
   private Image glowImage;
   private Image arrowImage;
   Image cursorImage;
   private Image highlightImage;
   private short canvasSize;
   private short buttonHeight;
   private short buttonGap;
   private short scrollX;
   private short scrollY;
   private byte margin2;
   private static int checkState;


   /**
    * Field defaults come first, then fonts, the game thread, saved unlock data and the fill probe.
    * Anything run() reads must already be set before the thread starts below.
    */
   public FontCache(JAmain midlet, String resPath, String name) {
      super(false);
      this.phase = 0;
      this.digging = 0;
      this.boardMode = -1;
      this.lastWidth = -1;
      this.lastHeight = -1;
      this.tileSize = cellHeight - gapSize;
      this.bonusTimeout = 1500;
      this.fadeState = 0;
      this.fadeSteps = 10;
      this.cursorRow = 0;
      this.bonusList = new Vector();
      this.textCursor = 0;
      this.title = "";
      this.loadProgress = 0;
      this.idleTicks = -1L;
      this.moveDelay = 250;
      this.specialFont = null;
      // lastHeight was just set to -1, so this yields 0 (-1 / 2 truncates toward zero).
      // loadMenuImages later replaces it with a real value.
      this.viewHeight = lastHeight / 2;
      this.blinkPhase = 0;
      this.animFrame = 0;
      this.activeIndex = 0;
      this.frameStates = new byte[2];
      this.cursorCells = new int[2][2];
      this.offsets = new int[2][2];
      this.lastPoint = new int[2];
      this.bonusDirection = 0;
      this.bonusCollected = false;
      this.animTick = 0;
      this.animFrame2 = 0;
      this.shadowOffset = 0;
      this.hintState = 0;
      this.hintShown = 0;
      this.hintKey = -1;
      this.hintState2 = 0;
      this.saveData = new byte[]{(byte)1, (byte)1, (byte)0, (byte)0};
      this.active2 = 0;
      this.background = null;
      this.fadeState2 = 0;
      this.helpState = 0;
      this.nextState = -1;
      this.hoverIndex = -1;
      this.pendingRedraw = 1;
      this.packedData = null;
      this.packedLayer = null;
      // The two numbers in each file name match the pair at the same index in itemQuantities, for
      // example "2l_10_15.mim" and {10, 15}. Keep all three tables at five rows and in the same
      // order.
      this.levelFiles = new String[]{"1u_10_10.mim", "2l_10_15.mim", "3t_15_15.mim", "4m_15_20.mim", "5v_15_30.mim"};
      this.itemQuantities = new byte[][]{{(byte)10, (byte)10}, {(byte)10, (byte)15}, {(byte)15, (byte)15}, {(byte)15, (byte)20}, {(byte)15, (byte)30}};
      this.itemPrices = new byte[][]{{(byte)10, (byte)12, (byte)17}, {(byte)17, (byte)20, (byte)24}, {(byte)27, (byte)32, (byte)38}, {(byte)39, (byte)45, (byte)54}, {(byte)63, (byte)72, (byte)86}};
      this.cursorHome = new int[2];
      this.firstTap = 0;
      this.flagPending = 0;
      this.moveCount = 0;
      this.timerStart = -1L;
      this.bonusState = 0;
      this.bonusSprite = null;
      this.bonusPhase = 0;
      this.bonusSpeed = 0;
      this.bonusPos = new int[]{-1, -1};
      this.bonusVel = new int[]{0, 0};
      this.bonusBob = 0;
      this.bobPhase = 0;
      this.difficulty = -1;
      this.focusedButton = 19;
      this.choiceIndex = 0;
      this.panelX = 0;
      this.boardTop = 135;
      this.panelTargetX = 0;
      this.listTargetY = 0;
      this.bannerTargetX = 0;
      this.cellWidth2 = 28;
      this.cellHeight2 = 19;
      this.margin = 2;
      this.cellGap = 7;
      this.panelEdge = 23;
      this.cursorX = 0;
      this.cursorY = 0;
      this.actionReady = 0;
      this.listX = 0;
      this.barX = 0;
      this.barY = 0;
      this.barSlideX = 0;
      this.barHeight = 0;
      this.bottomMargin = 0;
      this.lastStepTime = 0L;
      this.busyFlag = 0;
      this.pendingAction = 0;
      this.difficulty2 = -1;
      this.fascioImage = null;
      this.boardImage = null;
      this.digitImages = null;
      this.backgroundImage2 = null;
      this.flagImage = null;
      this.backgroundImage = null;
      this.lastCode = 50001;
      this.showNumbers = false;
      this.activeLayer = 1;
      this.mineThreshold = 5;
      this.mineCount = 0;
      this.clearThreshold = 0;
      this.pendingCount = 0;
      this.actionType = 4;
      this.offsets2 = new int[][]{{6, 39}, {6, 39}, {7, 37}, {7, 37}};
      this.stepOffsets = new int[][][]{{{0, 0}, {0, 0}, {0, 0}, {5, -4}, {10, -6}, {15, -3}, {0, 0}, {0, 0}, {0, -5}, {0, -8},
            {0, -4}, {0, 0}},
            {{0, 0}, {0, 0}, {0, 0}, {5, -12}, {10, -15}, {15, -13}, {0, 0}, {0, 0}, {0, -5}, {0, -8}, {0, -5},
            {0, 0}}};
      this.startMode = 0;
      this.pendingInput = 0;
      this.needsRedraw = 0;
      this.stateTicks = 0;
      this.direction = 1;
      this.pathLength = 0;
      this.messageTimer = 0;
      this.loadedPlayer = 0;
      this.path = new Vector();
      this.flagAction = 0;
      this.coins = 0;
      this.restoredTick = 0;
      this.lastDirection = 0;
      this.savedDifficulty = 0;
      this.bonusType = 0;
      this.countdownValue = -1;
      this.explosionKind = ON;
      this.animating = false;
      this.scrollMaxY = -1;
      this.scrollMinY = -1;
      this.careerRank = 0;
      this.keyBuffer3 = new byte[]{(byte)0, (byte)0, (byte)0};
      this.bonusKind = 0;
      this.elapsedTicks = 0L;
      this.loadingState = 0;
      this.mineCoords = new int[][]{{0, 9}, {1, 8}, {5, 9}, {8, 3}, {0, 3}, {4, 1}, {5, 5}, {7, 3}, {2, 6}, {4, 2}};
      this.shakeX = 0;
      this.shakeY = 0;
      // This is 16.16 fixed point divided by 65535 rather than 65536, plus 3 spare columns. With
      // screenWidth 240 and cellWidth 24: 15728640 / 24 = 655360, and 655360 / 65535 = 10, giving
      // 13. cellWidth must be non-zero before construction or this throws ArithmeticException.
      this.drawCols = (screenWidth << 16) / cellWidth / '\uffff' + 3;
      // This gives twice the visible row count. With screenHeight 320 and cellHeight 32: 655360 <<
      // 1 = 1310720, and 1310720 / 65535 = 20.
      this.drawRowsBase = ((screenHeight << 16) / cellHeight << 1) / '\uffff';
      this.cellStepX = cellWidth / 2;
      this.cellStepY = gapSize / 2;
      // Half a cell, kept in the same 16.16 fixed-point form as the values above.
      this.wrapX = this.cellStepX << 16;
      this.wrapY = this.cellStepY << 16;
      this.animX = 0;
      this.animY = 0;
      this.camX = 0;
      this.camY = 0;
      this.blinkCounter = 0;
      this.autoMode = 0;
      this.moveLock = 0;
      this.testImage = null;
      this.hintActive = false;
      this.bonusCounts2 = new int[]{0, 0};
      this.touchX = 0;
      this.touchY = 0;
      this.lastX = -1;
      this.lastY = -1;
      this.moveSteps = 0;
      this.exitReached = false;
      this.stuckFlag = false;
      this.lockedFlag = false;
      this.targetX = 0;
      this.targetY = 0;
      this.pendingCancel = 0;
      this.warned = false;
      this.frameCounter3 = 0;
      this.frameIndex = 0;
      this.frameSeqA = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
      this.frameSeqB = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6};
      this.frameSeqC = null;
      this.lastFrame = 0;
      this.nextTick = 0L;
      this.phaseIndex = 0;
      this.tickFlag = 0;
      this.scoreCounter = 0;
      this.displayCoins = 0;
      this.choiceIndex2 = 0;
      this.needsRedraw2 = false;
      this.bonusPopup = null;
      this.bonusArmed = 1;
      this.shopBackground = null;
      this.coinSprite = null;
      this.blinkTick = ON;
      this.coinFrames = new int[]{0, 1, 1, 2, 3, 1, 1, 0};
      this.coinSpinFrames = new int[]{0, 1, 2, 3, 1};
      this.invBarImage = null;
      this.buttonsImage = null;
      this.invBarState = 0;
      this.invBarOffset = 0;
      this.invSelected = 0;
      // The length is fixed to the screen width at construction time.
      this.backBuffer2 = new int[screenWidth];
      this.explosionReset = -1;
      this.glowImage = null;
      this.arrowImage = null;
      this.cursorImage = null;
      this.highlightImage = null;
      this.canvasSize = 20;
      this.buttonHeight = 22;
      this.buttonGap = 21;
      this.scrollX = 0;
      this.scrollY = 0;
      this.margin2 = 3;

      try {
         // getAppProperty returns null when the attribute is absent, and the catch absorbs the
         // resulting exception. Debug mode turns on only for the exact value "TRUE".
         if(((MIDlet)midlet).getAppProperty("CHEAT").equals("TRUE")) {
            this.debugEnabled = true;
         }
      } catch (Exception ignored) {
         ;
      }

      ((Canvas)this).setFullScreenMode(true);
      resourcePath = resPath;
      appName = name;

      try {
         // The result of this probe is not stored, so nothing below depends on whether the class
         // exists.
         Class.forName("com.nokia.mid.ui.DirectGraphics");
      } catch (ClassNotFoundException ignored) {
         ;
      }

      graphics = ((GameCanvas)this).getGraphics();
      midlet2 = midlet;
      BitmapFont.basePath = resourcePath;

      try {
         // font and alertIcon share one instance. If that constructor throws, both stay unset and
         // dialogFont is never attempted.
         font = alertIcon = new BitmapFont(1);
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
      this.careerScores = new byte[4];

      for(int index = 0; index < this.backBuffer2.length; ++index) {
         // Every entry gets the same value, 0x99FFFFFF written as a signed int.
         this.backBuffer2[index] = -1711276033;
      }

      StorageUtil.openStore("MS_Unlocked");
      String unlocked;
      // The record must hold at least six comma-separated numbers that each fit in a byte, for
      // example "3,1,0,1,0,0". Fewer fields or non-numeric text throw here, and nothing in this
      // method catches that.
      if((unlocked = StorageUtil.readString()) != null) {
         bestScore = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[0]);
         bestStreak = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[1]);
         this.careerRank = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[2]);
         this.keyBuffer3[0] = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[3]);
         this.keyBuffer3[1] = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[4]);
         this.keyBuffer3[2] = Byte.parseByte(StorageUtil.splitString(unlocked, ",")[5]);
      }

      StorageUtil.closeStore();
      this.initFadeBuffer();
      // boardMode is set to -1 above, so this probe always runs when the canvas is constructed.
      if(this.boardMode == -1) {
         // Draw a triangle and read back an edge pixel to see how the device fills it
         this.testImage = Image.createImage(20, 21);
         this.testImage.getGraphics().setColor(0);
         this.testImage.getGraphics().fillTriangle(0, 0, 20, 20, 0, 20);
         int[] pixel = new int[1];
         this.testImage.getRGB(pixel, 0, 1, 0, 20, 1, 1);
         // A new mutable image starts out white, so a pixel of -1 (opaque white) at (0, 20) means
         // the device did not fill the triangle's bottom edge row.
         if(pixel[0] == -1) {
            this.boardMode = ON;
         } else {
            this.boardMode = 0;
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
      graphics = ((GameCanvas)this).getGraphics();
      this.lastWidth = screenWidth = ((Displayable)this).getWidth();
      this.lastHeight = screenHeight = ((Displayable)this).getHeight();
      this.initFadeBuffer();
      if(screenWidth > screenHeight) {
         this.loadingState = ON;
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
         this.loadingState = 0;
         if(dialog != null) {
            dialog.release();
         }

         dialog = null;
      }

   }

   /**
    * Images load only once, while bgImage2 is still null. Difficulty 1 or lower (including -1)
    * uses the clock bar, and any other difficulty uses the multiplier bar. Widths above 240 pick
    * the "v" files.
    */
   private void loadMenuImages() {
      if(this.bgImage2 == null) {
         if(this.difficulty <= 1) {
            if(screenWidth <= 240) {
               this.bgImage2 = StorageUtil.loadImage(resourcePath + "menubar.png");
            } else {
               this.bgImage2 = StorageUtil.loadImage(resourcePath + "menubarv.png");
            }

            this.coinImage = StorageUtil.loadImage(resourcePath + "clock_num.png");
            // The clock strip holds 11 equal glyphs side by side, so a strip 132 pixels wide gives
            // digits 12 pixels wide.
            this.digitWidth = this.coinImage.getWidth() / 11;
            this.digitHeight = this.coinImage.getHeight();
         } else {
            if(screenWidth <= 240) {
               this.bgImage2 = StorageUtil.loadImage(resourcePath + "mbar.png");
               this.frameImage = StorageUtil.loadImage(resourcePath + "multip.png");
            } else {
               this.bgImage2 = StorageUtil.loadImage(resourcePath + "mbarv.png");
               this.frameImage = StorageUtil.loadImage(resourcePath + "multipv.png");
            }
         }

         // With screenHeight 320 and a bar 40 pixels tall: (320 - 40 + 15) / 2 = 147.
         this.viewHeight = (screenHeight - this.bgImage2.getHeight() + 15) / 2;
      }

   }

   /**
    * Reads the layout written by saveFreePlay. Offset 0 holds explosionKind; four-byte
    * little-endian ints sit at 1, 5, 9, 17 and 21; single bytes sit at 13 to 16, 25 and 26; board
    * cells start at 27. A missing record makes record null, and the first read then throws.
    */
   private final void loadFreePlay() {
      StorageUtil.openStore("MS_FreePlay");
      byte[] record = StorageUtil.readRecord();
      StorageUtil.closeStore();
      this.explosionKind = record[0];
      // Little-endian bytes: 0A 00 00 00 reads as 10.
      this.boardCols = record[1] & 255 | (record[2] & 255) << 8 | (record[3] & 255) << 16 | (record[4] & 255) << 24;
      this.boardRows = record[5] & 255 | (record[6] & 255) << 8 | (record[7] & 255) << 16 | (record[8] & 255) << 24;
      this.mineCount = record[9] & 255 | (record[10] & 255) << 8 | (record[11] & 255) << 16 | (record[12] & 255) << 24;
      this.difficulty = record[13];
      this.lastDirection = record[14];
      this.bonusType = record[15];
      this.bonusKind = record[16];
      // The saved elapsedSeconds value restores both timeOffset2 and cachedTime.
      this.timeOffset2 = this.cachedTime = record[17] & 255 | (record[18] & 255) << 8 | (record[19] & 255) << 16 | (record[20] & 255) << 24;
      enemyCount = record[21] & 255 | (record[22] & 255) << 8 | (record[23] & 255) << 16 | (record[24] & 255) << 24;
      this.savedDifficulty = record[25];
      this.activeIndex = record[26];
      // Cells are stored column by column, so cell (col, row) sits at index col * boardRows + row.
      // A 10x15 board takes 150 bytes, ending at offset 177.
      this.packedData = new byte[this.boardCols * this.boardRows];
      System.arraycopy(record, 27, this.packedData, 0, this.packedData.length);
      if(this.difficulty == 3) {
         // For difficulty 3, a further boardCols * boardRows bytes are read directly after the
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
         data[8] = this.lastDirection;
         data[9] = this.bonusType;
         data[10] = this.bonusKind;
         data[11] = (byte)this.coins;
         data[12] = (byte)(this.coins >> 8);
         data[13] = (byte)(this.coins >> 16);
         data[14] = (byte)(this.coins >> 24);
         data[15] = (byte)this.restoredTick;
         data[16] = (byte)(this.restoredTick >> 8);
         data[17] = (byte)(this.restoredTick >> 16);
         data[18] = (byte)(this.restoredTick >> 24);
         data[19] = this.bonusCounts[0];
         data[20] = this.bonusCounts[1];
         data[21] = this.bonusCounts[2];
         data[22] = this.bonusCounts[3];
         data[23] = this.careerScores[0];
         data[24] = this.careerScores[1];
         data[25] = this.careerScores[2];
         data[26] = this.careerScores[3];
         // A finished game adds getElapsed(3) into elapsedTicks and zeroes the per-game counters
         // before they are written. The record therefore carries the new total and zeros.
         if(finished == ON) {
            this.elapsedTicks += (long)this.getElapsed(3);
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
         data[35] = (byte)((int)this.elapsedTicks);
         data[36] = (byte)((int)(this.elapsedTicks >> 8));
         data[37] = (byte)((int)(this.elapsedTicks >> 16));
         data[38] = (byte)((int)(this.elapsedTicks >> 24));
         data[39] = (byte)((int)(this.elapsedTicks >> 32));
         data[40] = (byte)((int)(this.elapsedTicks >> 40));
         data[41] = (byte)((int)(this.elapsedTicks >> 48));
         data[42] = (byte)((int)(this.elapsedTicks >> 56));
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
    * column-major. For difficulty 3, the solver's exported state is appended after the cells.
    */
   private final void saveFreePlay() {
      byte[] solverState = null;
      if(this.difficulty == 3 && this.cursor != null) {
         solverState = this.cursor.exportState();
      }

      byte[] data;
      if(solverState == null) {
         data = new byte[this.boardCols * this.boardRows + 27];
      } else {
         data = new byte[this.boardCols * this.boardRows + 27 + solverState.length];
      }

      data[0] = this.explosionKind;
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
      data[13] = this.difficulty;
      data[14] = this.lastDirection;
      data[15] = this.bonusType;
      data[16] = this.bonusKind;
      data[17] = (byte)this.elapsedSeconds;
      data[18] = (byte)(this.elapsedSeconds >> 8);
      data[19] = (byte)(this.elapsedSeconds >> 16);
      data[20] = (byte)(this.elapsedSeconds >> 24);
      data[21] = (byte)enemyCount;
      data[22] = (byte)(enemyCount >> 8);
      data[23] = (byte)(enemyCount >> 16);
      data[24] = (byte)(enemyCount >> 24);
      data[25] = this.savedDifficulty;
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
         // Difficulties 1 and 3 save as free play, 0 saves as an unfinished career, and any other
         // difficulty saves nothing.
         if(this.fadeState2 == 0 && this.helpState == 0 && screenState == 0 && this.active2 == 0) {
            if(this.difficulty == 1 || this.difficulty == 3) {
               this.saveFreePlay();
            } else if(this.difficulty == 0) {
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
      graphics = ((GameCanvas)this).getGraphics();
      if(active && screenState != 0) {
         paused = false;
      }

      if(this.pendingSound) {
         if(soundPlayer != null && MenuScreen.soundOn == 1 && bonusMode == 0 && this.helpState == 0 && this.fadeState2 == 0 && !this.hintActive && screenState == 0 && this.difficulty != -1) {
            soundPlayer.playMusic(this.bonusType);
         }

         this.pendingSound = false;
      }

   }

}
