package SoldaLin;

import app.font.BitmapFont;
import app.font.MenuScreen;
import app.audio.MusicPlayer;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas for the result screen, the level setup and the menu bars. Much of its state is
 * static, so every instance shares it.
 */
public final class FontCache
   extends GameCanvas
   implements Runnable
{

  //--------------------------------------------------------------------------
  //	Fields
  //--------------------------------------------------------------------------
  private static int screenWidth;
  private static int screenHeight;
  private byte phase;
  private GameOverlay overlay;
  public static MusicPlayer soundPlayer;
  public static final Random random;
  private static int counter;
  public static byte ON;
  private byte edgeStyle;
  public static JAmain midlet2;
  private static Graphics bufferGraphics;
  private static int cellWidth;
  private static int cellHeight;
  public static boolean enabled;
  public static byte option;
  public static byte vibration;
  private byte redrawFlag;
  private static int keyState;
  private static String resourcePath;
  public static BitmapFont dialogFont;
  public static BitmapFont dialogIcons;
  public static BitmapFont menuItemFont;
  public static Font font2;
  public byte blinkPhase;
  private byte extraLives;
  private int mapIndex;
  private int revealedCount;
  private byte pressedButton;
  private byte pendingSelection;
  private byte[] savedCells;
  private static byte startScore;
  private static Image bonusIcon;
  private static MenuScreen menuOverlay;
  public static byte screenState;
  private static long lastFrameTime;
  private static String message;
  private static byte freshStart;
  private byte level;
  private byte cursor;
  private int scrollIndex;
  private int animFrame;
  private int menuTop;
  private int menuRowWidth;
  private int optionRowWidth;
  private int dialogWidth;
  private int thumbWidth;
  private int thumbHeight;
  private int margin;
  private int slant;
  private int scrollOffset;
  private int scrollTarget;
  private byte menuState;
  private int menuBottom;
  private int slideOffset;
  private int dialogX;
  private int dialogY;
  private int slideTarget;
  private int dialogHeight;
  private int rowHeight;
  private long levelStartTime;
  private byte continueMode;
  private byte transitionStep;
  private byte lastSelection;
  private Image lockedImage;
  private Image previewImage;
  private Image[] isoImages;
  private Image menuBackground;
  private Image levelSelectImage;
  private static String[] menuItems;
  public static final int[] ITEM_TEXT_IDS;
  private Image dimOverlay;
  private int carouselLeft;
  private int carouselCenter;
  private int carouselRight;
  private byte[][] cells;
  private byte[][][] layers;
  private byte topLayer;
  private int colOffset;
  private int markedColOffset;
  private int rowOffset;
  private int markedRowOffset;
  private static final int[][][][] frameSequences;
  private static AnimatedSprite curMap;
  private byte[] bonusCounts;
  private byte[] savedBonusCounts;
  private int totalScore;
  private int savedScore;
  public byte mode;
  private byte pendingBonus;
  private byte explosionType;
  private byte bonusType;
  private long totalTime;
  private int shake_x;
  private int shake_y;
  private int[] foundMines;
  private int[] mapBlocks;
  private Image explosion;
  private int exploCount;
  private int exploTimer;
  private int[] primary;
  private int[] secondary;
  private int[] explosionFrames;
  private static int explosionColumns;
  private int explosionLastFrame;
  private long lastStepTime;
  private byte resultStage;
  private byte scoreCounting;
  private int displayedScore;
  private int levelScore;
  private byte resultChoice;
  private boolean showHighlight;
  private byte blinkTick;
  private byte explosionFlag;
  private short tileSize;
  private int timeOffset;

  //-----------------------------------------------------------------------------
  //  Draws one frame of the explosion animation, returns true once it's over
  //-----------------------------------------------------------------------------
  private boolean drawExplosion(Graphics graphics, int x, int y) {
    if (exploTimer == 0)
      explosionFlag = 0;
    // The sheet, frame list and column count are loaded only while explosion is null. ON uses
    // explo.png with 6 columns and primary; 0 uses mineexplosion.png with 7 columns and secondary.
    if (explosion == null && explosionType == ON) {
      explosion = StorageUtil.loadImage(resourcePath + "explo.png");
      explosionFrames = primary;
      explosionColumns = 6;
      explosionLastFrame = explosionFrames.length - 1;
      if (soundPlayer != null && MenuScreen.musicOn == 1)
        soundPlayer.queueEffect(0);
      if (vibration == ON)
        JAmain.vibrate(600);
    }

    else if (explosion == null && explosionType == 0) {
      explosion = StorageUtil.loadImage(resourcePath + "mineexplosion.png");
      explosionFrames = secondary;
      explosionColumns = 7;
      explosionLastFrame = explosionFrames.length - 1;

      if (vibration == ON)
        JAmain.vibrate(600);
      JAmain.collectGarbage();
      if (soundPlayer != null && MenuScreen.musicOn == 1)
        soundPlayer.queueEffect(0);
    }
    // The sheet holds explosionColumns frames side by side. For example, a 288-px sheet with 6
    // columns gives 48-px frames.
    int frameWidth = explosion.getWidth() / explosionColumns;
    int height = explosion.getHeight();
    exploCount++;
    if (explosionType == ON) {
      // Java's % keeps the sign of nextInt(), so the shake can go either way. Its size stays under
      // |exploCount - 24|, so it dies down as the count grows: on the first frame exploCount is
      // already 1 and the shake reaches up to 23 px.
      shake_x = random.nextInt() % (exploCount - 24);
      shake_y = random.nextInt() % (exploCount - 24);
    }
    else {
      shake_x = random.nextInt() % (exploCount - 26);
      shake_y = random.nextInt() % (exploCount - 26);
    }
    if (explosionType == ON) {
      // Centres the frame over the cell horizontally. Its bottom edge sits at y + cellHeight / 2,
      // the cell's vertical middle.
      graphics.drawRegion(explosion, explosionFrames[exploTimer] * frameWidth, 0, frameWidth, height, 0, x - (frameWidth - cellWidth) / 2, y - (height - cellHeight) - cellHeight / 2, 0);
    }
    else
      graphics.drawRegion(explosion, explosionFrames[exploTimer] * frameWidth, 0, frameWidth, height, 0, x + (tileSize >> 1) - 24, y + (tileSize >> 1) - 24, 0);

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
  private void drawTimer(Graphics graphics) {

    // Only levels 0 and 1 (no map) use this screen.
    if (level > 1)
      return;
    lastFrameTime = -1L;
    message = null;
    // -1 means the stage timer hasn't started yet.
    if (lastStepTime == -1L)
      lastStepTime = getTime();
    int elapsed;
    // getElapsedTime(3) is in seconds. For example, 135 is shown as 02:15.
    int sec = (elapsed = getElapsedTime(3)) % 60;
    int min = elapsed / 60;
    if (level == 0) {
      drawMenuBackground(graphics);

      int y = 2;
      if (resultStage > 1)
        displayedScore = levelScore;
      if (resultStage >= 2)
        MenuScreen.drawBanner(graphics, StorageUtil.getText(75));
      else
        MenuScreen.drawBanner(graphics, StorageUtil.getText(96));

      long cur = getTime();
      //Move to the next stage once a second has passed
      if (scoreCounting == 0 && cur - lastStepTime >= 1000L) {
        if (resultStage == 1 && displayedScore != 0)
          soundPlayer.queueEffect(6);
        resultStage++;
        scoreCounting = ON;
        lastStepTime = cur;
        resultChoice = 0;
      }

      // Keys 256 and 512 confirm. Key 64 moves the choice down and key 2 moves it up, and the
      // choice stays within 0..1.
      if (keyState != 256 && keyState != 512) {
        if (keyState == 64 && resultStage >= 2 && resultChoice < 1) resultChoice++;
        else if (keyState == 2 && resultStage >= 2 && resultChoice > 0) resultChoice--;
      }
      else if (resultStage >= 2) {
        // The level score and time are added to the totals only on the confirm that leaves the
        // screen.
        soundPlayer.queueEffect(2);
        totalScore += displayedScore;
        totalTime += (long) elapsed;
        if (resultChoice == 1) {
          savedScore = totalScore;
          for (int i = 0; i < 4; i++)
            savedBonusCounts[i] = bonusCounts[i];
          continueGame();
          return;
        }
        if (resultChoice == 0) {
          fadeOut2();
          restartGame();
          return;
        }
      }
      else if (scoreCounting == ON) {
        //Fire pressed while counting: show the final score at once
        if (resultStage >= 1) displayedScore = levelScore;
        scoreCounting = 0;
        lastStepTime = getTime();
      }
      else {
        if (resultStage == 1 && displayedScore != 0)
          soundPlayer.queueEffect(6);
        resultStage++;
        resultChoice = 0;
        lastStepTime = cur;
      }

      if (resultStage >= 0) {
        BitmapFont.drawString(graphics, StorageUtil.getText(99), 4, 2);
        String string = padLeft(String.valueOf(min), 2) + ":" + padLeft(String.valueOf(sec), 2);
        BitmapFont.drawString(graphics, string, screenWidth - 4 - dialogFont.stringWidth(string), 2);
        // The total goes on the fourth text line. With a font height of 10 that is 2 + 3 * 11 =
        // 35.
        int totalY = 2 + 3 * (BitmapFont.getFontHeight() + 1);

        BitmapFont.drawString(graphics, StorageUtil.getText(104), 4, totalY);
        // Adds displayedScore so the total climbs along with the count-up.
        BitmapFont.drawString(graphics, "" + (totalScore + displayedScore),
            screenWidth - 4 - dialogFont.stringWidth("" + (totalScore + displayedScore)), totalY);
      }

      if (resultStage >= 1) {
        y = 2 + (1 + BitmapFont.getFontHeight());
        BitmapFont.drawString(graphics, StorageUtil.getText(105), 4, y);
        String string = "" + displayedScore;
        BitmapFont.drawString(graphics, string, screenWidth - 4 - dialogFont.stringWidth(string), y);

        //Count the level score up
        if (resultStage == 1 && scoreCounting == ON) {
          // Counts up by 9 per frame and clamps at levelScore. A score of 100 takes 12 frames: 99,
          // then 108 clamped to 100.
          displayedScore += 9;
          if (displayedScore >= levelScore) {
            displayedScore = levelScore;
            scoreCounting = 0;
            lastStepTime = getTime();
          }
        }

      }

      if (resultStage >= 2) {
        BitmapFont menuFont = menuItemFont;
        int itemY = y + (40 + (BitmapFont.getFontHeight() << 1));
        menuOverlay.drawSelector(graphics, true);

        menuOverlay.updateAnimation();
        for (int i = 0; i < 2; i++) {
          String st = StorageUtil.getText(i + 55);
          if (resultChoice == i) {
            menuOverlay.targetY = itemY;
            menuOverlay.targetWidth = menuFont.stringWidth(st) + 5;
          }
          // Subtraction binds tighter than the shift, so this is (screenWidth - width) >> 1, which
          // centres the text.
          BitmapFont.drawString(graphics, st, screenWidth - menuFont.stringWidth(st) >> 1, itemY);
          itemY += 1 + BitmapFont.getFontHeight();
        }
      }
    }
    else {
      String buffer = StorageUtil.getText(99) + padLeft(String.valueOf(min), 2) + ":" + padLeft(
          String.valueOf(sec), 2);
      // The bitmap font is used when loaded. Otherwise the system font blinks between white and
      // black.
      if (dialogFont != null) {
        int sx = dialogFont.stringWidth(buffer) >> 1;
        BitmapFont.drawString(graphics, buffer, (screenWidth >> 1) - sx, (screenHeight >> 2) - BitmapFont.getFontHeight() - 5);
        return;
      }
      int sx = font2.stringWidth(buffer) >> 1;
      graphics.setFont(font2);

      if (this.blinkPhase == ON)
        graphics.setColor(0xffffff);
      else
        graphics.setColor(0x000000);
      graphics.drawString(buffer, (screenWidth >> 1) - sx, (screenHeight >> 2) - font2.getHeight() - 5, 0);
    }
  }

  //-----------------------------------------------------------------------------
  //  Fills the cells and the map layers from the saved cells, or places new
  //  mines when there's nothing saved
  //-----------------------------------------------------------------------------
  private void populateCells() {
    if (savedCells == null) {
      placeMines(colOffset, rowOffset);
      return;
    }
    // savedCells is read row by row. It needs cells.length * cells[0].length entries, and every
    // row is taken to be as long as row 0.
    int index = 0;

    for (int i = 0; i < cells.length; i++)
      for (int j = 0; j < cells[0].length; j++) {
        cells[i][j] = savedCells[index++];

        // Bit 128 marks a revealed cell: base +8, or +11 while covered. revealedCount and
        // foundMines are added to here, never reset.
        if (hasFlag(cells[i][j], 128)) {
          layers[0][i + markedColOffset][j + markedRowOffset] = (byte) (mapBlocks[mapIndex] + 8);
          revealedCount++;
        }
        else
          layers[0][i + markedColOffset][j + markedRowOffset] = (byte) (mapBlocks[mapIndex] + 11);

        //Low nibble holds the number of neighbouring mines
        if ((cells[i][j] & 0xf) > 0)
          layers[topLayer][i + markedColOffset][j + markedRowOffset] = (byte) (mapBlocks[mapIndex] +
              (cells[i][j] & 0xf) - 1);

        // The checks run in this order and write the same top-layer cell, so a flag bit (32, then
        // 64) replaces the number tile drawn above.
        if (hasFlag(cells[i][j], 32)) {
          layers[topLayer][i + markedColOffset][j + markedRowOffset] = (byte) (mapBlocks[mapIndex] + 12);
          foundMines[0]++;
        }

        // Bit 64 only adds to foundMines[1] on map levels (2 and 3). Levels 0 and 1 show tile +16
        // and count nothing.
        if (hasFlag(cells[i][j], 64)) {
          if (level <= 1)
            layers[topLayer][i + markedColOffset][j + markedRowOffset] = (byte) (mapBlocks[mapIndex] + 16);
          else {
            layers[topLayer][i + markedColOffset][j + markedRowOffset] = (byte) (mapBlocks[mapIndex] + 13);
            foundMines[1]++;
          }
        }

      }
  }

  //-----------------------------------------------------------------------------
  //  Starts a new level with a bonus and loads the bonus icon
  //-----------------------------------------------------------------------------
  public final void showBonus(byte gameType, boolean withMap, byte bonusType) {
    initLevel(gameType, false, (byte) 0);
    // Must come after initLevel, because a new game (continueMode 0) clears bonusType there.
    this.bonusType = bonusType;
    if (bonusIcon == null)
      bonusIcon = StorageUtil.loadImage(resourcePath + "bonus_ico.png");
  }

  //-----------------------------------------------------------------------------
  //  Resets the level state, the menu layout and loads the level images
  //-----------------------------------------------------------------------------
  public final void initLevel(byte gameType, boolean withMap, byte continueMode) {
    // phase stays ON while loading and is set back to 0 once everything is loaded.
    phase = ON;
    redrawFlag = 0;
    if (screenState != 3)
      flushGraphics();

    if (soundPlayer != null)
      soundPlayer.stopPlayer();

    // gameType 0 or 1 maps to level 0 or 1 without a map, and to 2 or 3 with one. Any other value
    // leaves level unchanged.
    if (withMap == false) {
      if (gameType == 0)
        level = 0;
      else if (gameType == 1)
        level = 1;
    }
    else {
      if (gameType == 0) {
        level = 2;
      }
      else if (gameType == 1) {
        level = 3;
      }
    }

    //---Initialize instance data

    cursor = 19;
    scrollIndex = 0;
    lastSelection = -1;
    pendingSelection = -1;
    animFrame = 0;
    transitionStep = 0;
    this.continueMode = continueMode;

    // freshStart is set only for a new game on level 0.
    if (continueMode == 0) {     //New game: reset the totals
      bonusType = 0;
      pendingBonus = 0;
      if (level == 0)
        freshStart = ON;
      totalScore = startScore;
      savedScore = startScore;
      totalTime = 0L;
      bonusCounts[0] = bonusCounts[1] = bonusCounts[2] = bonusCounts[3] = 0;
      savedBonusCounts[0] = savedBonusCounts[1] = savedBonusCounts[2] = savedBonusCounts[3] = 0;
      extraLives = 0;
    }

    else {
      freshStart = 0;
    }

    levelStartTime = getTime();
    scrollOffset = 0;
    scrollTarget = 0;
    slideOffset = 0;
    dialogX = 0;
    dialogY = 0;
    slideTarget = 0;
    dialogWidth = 0;
    dialogHeight = 0;

    //---Initialize layout data
    menuRowWidth = (thumbWidth - slant) * menuItems.length + (margin << 1) * (menuItems.length + 1);
    rowHeight = thumbHeight + (margin << 1);
    optionRowWidth = (thumbWidth - slant) * ITEM_TEXT_IDS.length + (margin << 1) * (ITEM_TEXT_IDS.length + 1);
    // Depends on menuTop, which this method doesn't set.
    menuBottom = menuTop + rowHeight + (margin << 1) + BitmapFont.getFontHeight() + 10;

    dialogWidth = Math.max(dialogIcons.stringWidth(StorageUtil.getText(26)),
                   dialogIcons.stringWidth(StorageUtil.getText(27)));
    dialogWidth = Math.max(dialogWidth, dialogIcons.stringWidth(StorageUtil.getText(28)));
    dialogWidth += margin * 6 + 10;

    dialogHeight = (margin << 3) + BitmapFont.getFontHeight() * 3;
    // The dialog starts 10 px past the right edge.
    dialogX = screenWidth + 10;
    dialogY = menuTop - dialogHeight - (margin << 2);

    menuState = 0;
    pressedButton = -1;

    // The three carousel slots are 68 px apart.
    carouselLeft = 0;
    carouselCenter = 68;
    carouselRight = 136;

    lockedImage = StorageUtil.loadImage(resourcePath + "ps.png");
    previewImage = StorageUtil.loadImage(resourcePath + "anteprime.png");

    isoImages = new Image[5];
    isoImages[0] = StorageUtil.loadImage(resourcePath + "iso1.png");
    isoImages[1] = StorageUtil.loadImage(resourcePath + "iso2.png");
    isoImages[2] = StorageUtil.loadImage(resourcePath + "iso3.png");
    isoImages[3] = StorageUtil.loadImage(resourcePath + "iso4.png");
    isoImages[4] = StorageUtil.loadImage(resourcePath + "iso5.png");

    loadLevelSprite((byte) 0);
    curMap.setFrames(frameSequences[0][1][0]);
    curMap.transform = 0;
    blinkTick = 0;
    levelSelectImage = StorageUtil.loadImage(resourcePath + "ls.png");
    dimOverlay = StorageUtil.loadImage(resourcePath + "osk.png");

    cursor = 19;

    JAmain.collectGarbage();         //Clean the memory after loading the level
    overlay = null;
    phase = 0;
    redrawFlag = 0;
    screenState = 2;

    fadeOut2();
    fadeIn();

    if (screenState != 3)
      flushGraphics();

  }

  //-----------------------------------------------------------------------------
  //  Draws a slanted menu bar with its row of thumbnails; the selected bar
  //  gets a white border and, once, a highlight on its last thumbnail
  //-----------------------------------------------------------------------------
  public final void drawMenuItem(Graphics graphics, int y, int x, int maximumWidth, int height, int angle, Image fascioImage,
      int mineOffset, int offset2, int boardWidth, int boardTileCount, byte themeIndex, boolean isFirstButton) {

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
    if (edgeStyle == ON) graphics.fillTriangle(x + 5, y + 5, (x + 5) + angle, y + height + 5, (x + 5), y + height + 5);
    else graphics
        .fillTriangle(x + 5, y + 5, (x + 4) + angle, y + height + 4, (x + 4), y + height + 4);

    if (isFirstButton)
      graphics.setColor(0x004499);
    else
      graphics.setColor(0x00 << 16 | 0x46 << 8 | 0x8E);
    graphics.fillRect(0, y, x, height);
    if (edgeStyle == ON) graphics.fillTriangle(x, y, x + angle, y + height, x, y + height);
    else graphics.fillTriangle(x, y, (x - 1) + angle, (y + height) - 1, (x - 1), (y + height) - 1);

    //Set first line color (The black border)
    if (isFirstButton == false && cursor == themeIndex)
      graphics.setColor(0xFFFFFF);
    else
      graphics.setColor(0x00);
    graphics.drawLine(0, y, x, y);
    graphics.drawLine(0, y + height, x + angle, y + height);
    graphics.drawLine(x, y, x + angle, y + height);

    if (isFirstButton) {
      if (themeIndex == 1)
        graphics.setColor(0xDDDDDD);
      else
        graphics.setColor(0x6B6B6B);
    }
    else
      graphics.setColor(0x2C, 0x6D, 0xBC);

    graphics.drawLine(0, y + 1, x, y + 1);
    graphics.drawLine(0, y + height - 1, (x + angle) - 2, y + height - 1);
    graphics.drawLine(x, y + 1, (x + angle) - 2, y + height - 1);

    int ss = margin;
    // For cursor 22 the thumbnails move left by the part of the bar still off-screen, so they
    // slide in with it.
    if (cursor == 22) ss -= (maximumWidth - x);
    int y3 = y + margin + 1;
    for (int i = 0; i < boardWidth; i++) {
      // fascioImage is a strip of thumbnails. Clipping to one cell and shifting the strip left by
      // i * thumbWidth shows only its i-th frame. A locked slot always shows frame 3 of
      // lockedImage.
      graphics.setClip(ss, y3, thumbWidth, thumbHeight);
      if (i < boardTileCount) graphics.drawImage(fascioImage, ss - (i * thumbWidth), y3, 0);
      else graphics.drawImage(lockedImage, ss - (3 * thumbWidth), y3, 0);
      //Dim every available thumbnail except the two given ones
      if (i != mineOffset && i != offset2 && i < boardTileCount) graphics.drawImage(dimOverlay, ss, y3, 0);
      // The highlight is drawn once and then cleared. It only shows again after showHighlight is
      // set elsewhere.
      if (i == boardWidth - 1 && cursor == themeIndex && showHighlight) {
        drawTab(graphics, ss, y3, thumbWidth, thumbHeight, slant);
        showHighlight = false;
      } //END if() cursor is on the button
      // The step to the next thumbnail: 40 - 8 + 4 = 36 with the sizes above.
      ss += thumbWidth - slant + (margin << 1);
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
    if (menuBackground == null)
      menuBackground = StorageUtil.loadImage(resourcePath + "sf_menu.png");
    graphics
        .drawImage(menuBackground, (screenWidth - menuBackground.getWidth()) >> 1, (screenHeight - menuBackground.getHeight()) >> 1, 0);

  }
}
