package SoldaLin;

import java.util.Vector;

import app.audio.MusicPlayer;
import app.font.BitmapFont;
import app.font.MenuScreen;
import app.font.TextPanel;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class FontCache extends GameCanvas implements Runnable {
  private static int screenWidth;

  private static int screenHeight;

  private Thread mainThread;

  private byte loadingState;

  private ActionThread actionThread;

  private byte revealBusy;

  public static MusicPlayer musicPlayer;

  private static int frameTime;

  public static byte ON;

  private byte loadingAction;

  public static JAmain midlet2;

  private static Graphics bufferGraphics;

  private static boolean paused;

  private static byte redrawDialog;

  private static int offsetX;

  private static int offsetY;

  private int lastWidth;

  private int lastHeight;

  private int messageDuration;

  public static boolean featureEnabled;

  public static byte cursor2;

  public static byte gameState;

  public static byte highFlag;

  private int[][] overlayItems;

  private byte overlayState;

  private byte overlayIndex;

  private Vector revealQueue;

  public String title;

  private byte progress;

  private static int pendingKey;

  private static int heldKey;

  private static int keyStates;

  public long idleTimer;

  private static String resourcePath;

  public static BitmapFont font1;

  public static BitmapFont font3;

  public static BitmapFont font;

  private BitmapFont specialFont;

  public static Font font2;

  public byte blinkState;

  private int blinkCounter;

  private int themeIndex;

  private byte popupState;

  private byte tutorialStep;

  private Vector[] stepCommands;

  private Vector[] stepConditions;

  private Vector expectedKeys;

  private byte stepPhase;

  private int stepResult;

  private byte tutorialWaiting;

  public byte[] tutorialPending;

  private byte tutorialActive;

  private Image tutorialImage;

  private byte choicePromptShown;

  private byte exitPromptShown;

  private byte selectedSlot;

  private byte selectedOption;

  private int[] focusCell;

  private static Image cachedImage;

  private byte busyFlag;

  private static MenuScreen menuScreen;

  public static byte screenMode;

  private static int messageY;

  private static int messageX;

  private static int messageStep;

  private static long messageStartTime;

  private static String message;

  private static TextPanel textPanel;

  private static String pendingText;

  private byte gameMode;

  private byte menuStep;

  private int choiceIndex;

  private int slotRowY;

  private int slideOffset;

  private int optionSlideOffset;

  private int boxWidth;

  private int boxHeight;

  private int padding;

  private int boxOverlap;

  private int slideStep;

  private byte menuKeyPending;

  private int optionRowY;

  private int dialogX;

  private int dialogY;

  private int dialogHeight;

  private int bottomBarHeight;

  private long timerStart;

  private byte selectionFixed;

  private byte secondPick;

  private byte secondSlot;

  private static byte slotCount;

  private static byte optionCount;

  private int messageMotion;

  private byte[][] cellFlags;

  private byte[][][] tileLayers;

  private byte activeLayer;

  private int mapWidth;

  private int mapHeight;

  private int boardColumns;

  private int columnOffset;

  private int boardRows;

  private int rowOffset;

  private byte startupStage;

  private static final int[][][][] animationSequences;

  private static AnimatedSprite selectorSprite;

  private static byte overviewState;

  private byte actionPending;

  private int tutorialGoal;

  public byte chosenSlot;

  private int countdown;

  private byte boardViewMode;

  public byte setting;

  public byte[] settingValues;

  private byte startChoice;

  private static byte forceLayout;

  private byte overlayDialog;

  private static byte fadeAction;

  private static boolean showSplash;

  private static Image[] splashFrames;

  private static boolean showSplashFrame;

  private static int splashIndex;

  private int frameCounter;

  private int lastFrame;

  private int[] markCounts;

  private int pendingRevealX;

  private int pendingRevealY;

  private int[] themeOffsets;

  private byte selectorFrame;

  private static String[] encodedStrings;

  private int decodedCount = 0;

  private Image loadingImage;

  private long startTime;

  private static int splashStage;

  public final void paint(Graphics graphics) {
    // Until splashStage reaches 1, every paint only advances loading and returns before any game
    // logic runs.
    if (splashStage < 1) {
      // decode one string per frame while the loading image is shown
      if (decodedCount < 20) {
        // The decoded value replaces the entry in place. The counter ensures each of the first 20
        // entries is decoded exactly once, so the array must hold at least 20.
        encodedStrings[decodedCount] = decodeString(encodedStrings[decodedCount]);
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
        loadSplashFrames();
      showSplash = false;
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      graphics.drawImage(splashFrames[0], graphics.getClipWidth() / 2, graphics.getClipHeight() / 2, 3);
      return;
    }
    if (showSplashFrame) {
      if (splashFrames == null)
        loadSplashFrames();
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      graphics.drawImage(splashFrames[splashIndex], graphics.getClipWidth() / 2, graphics.getClipHeight() / 2, 3);
      return;
    }
    // A repaint without a new frame tick does nothing, so game logic runs at most once per counted
    // frame.
    if (frameCounter == lastFrame)
      return;
    lastFrame = frameCounter;
    // Layout is recomputed only when the canvas size changes or a relayout is forced.
    if (lastWidth != getWidth() || lastHeight != getHeight() || forceLayout == ON) {
      forceLayout = 0;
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
    if (overlayDialog == ON) {
      bufferGraphics.setColor(17561);
      bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
      textPanel.draw(bufferGraphics);
      super.paint(graphics);
      return;
    }
    blinkCounter++;
    // blinkState flips every fifth frame, so one full blink cycle spans ten frames.
    if (blinkCounter == 5) {
      blinkCounter = 0;
      this.blinkState = (this.blinkState == ON) ? (byte) 0 : ON;
    }
    if (!paused) {
      // A pending reveal is consumed once and needs both coordinates set.
      if (pendingRevealX != -1 && pendingRevealY != -1) {
        revealCell(pendingRevealX, pendingRevealY);
        pendingRevealX = -1;
        pendingRevealY = -1;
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
            tileLayers[0][col + columnOffset][row + rowOffset] = (byte) (8 + themeOffsets[themeIndex]);
            // Removal shifts the next entry into this index, so the index is not advanced here.
            revealQueue.removeElementAt(index);
            if (revealQueue.size() == 0) {
              revealBusy = 0;
            }
            continue;
          }
          if (entry[3] == 1) {
            if (hasFlag(cellFlags[col][row], 32)) {
              // Clearing a mark also lowers its counter. The second counter is kept only in modes
              // 2 and 3.
              cellFlags[col][row] &= ~0x20;
              markCounts[0]--;
            } else if (hasFlag(cellFlags[col][row], 64)) {
              cellFlags[col][row] &= ~0x40;
              if (gameMode == 2 || gameMode == 3) {
                markCounts[1]--;
              }
            }
            tileLayers[activeLayer][col + columnOffset][row + rowOffset] = -1;
            tileLayers[0][col + columnOffset][row + rowOffset] = (byte) (17 + themeOffsets[themeIndex]);
            byte cell = cellFlags[col][row];
            int neighbours;
            // The low four bits of a cell hold its neighbour count. A count of n selects theme
            // tile n-1; zero uses the blank marker -2.
            if ((neighbours = cell & 0xf) > 0) {
              tileLayers[activeLayer][col + columnOffset][row + rowOffset] = (byte) (neighbours - 1 + themeOffsets[themeIndex]);
            } else {
              tileLayers[activeLayer][col + columnOffset][row + rowOffset] = -2;
            }
            entry[3] = 0;
            revealQueue.setElementAt(entry, index);
            index++;
          }
        }
      }
      // The tutorial advances only while nothing else is running: not loading, no text panel, not
      // busy, startup finished and no reveals queued.
      if (loadingState == 0 && tutorialActive == ON && textPanel == null && busyFlag == 0 && startupStage == 4
          && revealQueue.size() == 0 && tutorialWaiting == 0) {
        // Phase 1 ends once every expected key has been consumed. A result of -2 or lower ends the
        // tutorial: -2 simply stops, -3 restarts the same mode and -4 finishes the level.
        if (stepPhase == 1 && (expectedKeys == null || expectedKeys.size() == 0)) {
          if (stepResult <= -2) {
            tutorialImage = null;
            for (int i = 0; i < this.stepCommands.length; i++) {
              stepConditions[i] = null;
              this.stepCommands[i] = null;
            }
            stepConditions = null;
            this.stepCommands = null;
            expectedKeys = null;
            tutorialPending[gameMode] = 0;
            StorageUtil.openStore("MS_Settings");
            // Values are written back to back with no separator, so their widths decide where each
            // one sits in the stored record.
            StorageUtil.writeString(new StringBuffer().append("").append(cursor2).append("").append(gameState).append("")
                .append(menuScreen.languageIndex).append("").append(tutorialPending[0]).append("").append(tutorialPending[1])
                .append("").append(tutorialPending[2]).append("").append(tutorialPending[3]).append("").append(highFlag)
                .toString());
            StorageUtil.closeStore();
            System.gc();
          }
          if (stepResult == -2) {
            tutorialActive = 0;
          } else {
            if (stepResult == -3) {
              tutorialActive = 0;
              fadeOut();
              startGame(gameMode, false, startChoice);
              return;
            }
            if (stepResult == -4) {
              fadeOut();
              releaseGuiImages();
              if (cachedImage != null) {
                cachedImage = null;
              }
              finishLevel();
              releaseTempImages();
              return;
            }
          }
          resetInput();
          heldKey = 0;
          pendingKey = 0;
          stepPhase = 0;
          tutorialStep++;
        }
        // Phase 0 runs the step's command tokens once and then arms phase 1.
        if (stepPhase == 0) {
          // run the commands of the current tutorial step
          Vector commands = this.stepCommands[tutorialStep];
          for (int i = 0; i < commands.size(); i++) {
            String command;
            // Any token longer than one character is a text id, so text ids need at least two
            // characters. Single letters are opcodes that consume the following tokens as
            // arguments.
            if ((command = (String) commands.elementAt(i)).length() > 1) {
              pendingText = StorageUtil.getText(Integer.parseInt(command));
              showPendingText();
            } else if (command.equals("I")) {
              StringBuffer path = new StringBuffer().append(resourcePath);
              i++;
              tutorialImage = StorageUtil.loadImage(path.append((String) commands.elementAt(i)).append(".png").toString());
            } else if (command.equals("G")) {
              i++;
              tutorialGoal = Integer.parseInt((String) commands.elementAt(i));
            } else if (command.equals("L")) {
              i++;
              // Command coordinates are board-relative; the column and row offsets map them into
              // the tile arrays.
              int col = Integer.parseInt((String) commands.elementAt(i)) + columnOffset;
              i++;
              flagCell(col, Integer.parseInt((String) commands.elementAt(i)) + rowOffset);
            } else if (command.equals("P")) {
              i++;
              focusCell[0] = Integer.parseInt((String) commands.elementAt(i)) + columnOffset;
              i++;
              focusCell[1] = Integer.parseInt((String) commands.elementAt(i)) + rowOffset;
              adjustDisplayOffset(focusCell[0], focusCell[1]);
            } else if (command.equals("S")) {
              formatStats();
            } else if (command.equals("C")) {
              focusCell[0] = mapWidth / 2;
              focusCell[1] = mapHeight / 2;
              adjustDisplayOffset(mapWidth / 2, mapHeight / 2);
            } else if (command.equals("F")) {
              // focus the first cell with no flagged neighbour
              searchSafe:
              for (int col = 0; col < boardColumns; col++) {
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
                      focusCell[0] = col + columnOffset;
                      focusCell[1] = row + rowOffset;
                      adjustDisplayOffset(focusCell[0], focusCell[1]);
                      break searchSafe;
                    }
                  }
                }
              }
            } else if (command.equals("M")) {
              // Focuses the first cell with bit 16 that touches a cell with bit 128.
              searchMarked:
              for (int col = 0; col < boardColumns; col++) {
                for (int row = 0; row < boardRows; row++) {
                  for (int nextX = col - 1; nextX <= col + 1; nextX++) {
                    for (int nextY = row - 1; nextY <= row + 1; nextY++) {
                      if (nextX >= 0 && nextX < cellFlags.length && nextY >= 0 && nextY < cellFlags[0].length
                          && hasFlag(cellFlags[col][row], 16) && hasFlag(cellFlags[nextX][nextY], 128)) {
                        focusCell[0] = col + columnOffset;
                        focusCell[1] = row + rowOffset;
                        adjustDisplayOffset(focusCell[0], focusCell[1]);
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
          stepResult = Integer.parseInt((String) conditions.elementAt(0));
          if (expectedKeys == null) {
            expectedKeys = new Vector();
          }
          expectedKeys.removeAllElements();
          // For end codes no keys are loaded, so the empty list ends the step on the next frame.
          if (stepResult > -2 && conditions.size() > 1) {
            String keys = (String) conditions.elementAt(1);
            for (int i = 0; i < keys.length(); i++) {
              expectedKeys.addElement(new Character(keys.charAt(i)));
            }
          }
          stepPhase = 1;
        }
      }
      if (overlayState == 2 || overlayState == 4) {
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawMenuOverlay(bufferGraphics);
        super.paint(graphics);
        if (pendingText != null) {
          showPendingText();
        }
        return;
      }
      if (actionThread != null && !actionThread.finished) {
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if (textPanel == null) {
          drawSpriteFrame(bufferGraphics, screenHeight - BitmapFont.getFontHeight() - 2);
        }
        super.paint(graphics);
        return;
      }
      if (loadingState == ON && screenMode != 3) {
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
        if (progress > 0) {
          // progress is a percentage: 50 on a 240-wide screen gives a 120-pixel bar.
          short barWidth = (short) (progress * screenWidth / 100);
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
        BitmapFont.drawString(bufferGraphics, title, screenWidth - font.stringWidth(title) >> 1, baseY);
        super.paint(graphics);
        return;
      }
      // While loading in screen mode 3, nothing is drawn, so the previous frame stays on screen.
      if (loadingState == ON && screenMode == 3) {
        return;
      }
      if (screenMode == 1) {
        if (menuScreen == null) {
          releaseTempImages();
          bufferGraphics.setColor(0);
          bufferGraphics.fillRect(0, 0, lastWidth, lastHeight);
          // The menu is created lazily and its key is handled only after the frame is flushed.
          menuScreen = new MenuScreen(this, resourcePath, "int.png");
        }
        menuScreen.paint(bufferGraphics, screenWidth, screenHeight);
        if (overlayState != 0) {
          drawMenuOverlay(bufferGraphics);
        }
        heldKey = 0;
        super.paint(graphics);
        menuScreen.handleKey(pendingKey);
        return;
      }
      // Keys are read once per frame. The menu compares exact values, so combined presses match
      // nothing there.
      keyStates = readKeyStates();
      if (screenMode == 2) {
        drawTitleText(bufferGraphics);
        if (overlayState != 0) {
          drawMenuOverlay(bufferGraphics);
        }
        super.paint(graphics);
        if (menuKeyPending == ON && overlayState == 0) {
          Graphics g = bufferGraphics;
          int slots = slotCount;
          // Mode 2 needs two distinct slots, so it always offers at least two.
          if (gameMode == 2 && slots == 1) {
            slots++;
          }
          // Key 1024 steps back one menu stage. From stage 19 or 22 it leaves to the mode's menu
          // screen instead.
          if (selectionFixed == 0 && keyStates == 1024) {
            if (menuStep != 19 && menuStep != 22) {
              if (menuStep == 20) {
                slideOffset = -20;
                slideStep = 0;
                selectedOption = -1;
                secondPick = 0;
                secondSlot = -1;
                chosenSlot = -1;
                menuStep = 19;
              } else if (menuStep == 21) {
                optionSlideOffset = 0;
                menuStep = 20;
              }
              menuKeyPending = 0;
            } else {
              menuScreen.selectLevel("int.png", null, -1, -1, 0);
              if (gameMode == 0) {
                menuScreen.loadScreen(resourcePath, null, 4, 3);
              } else if (gameMode != 1 && gameMode != 3) {
                menuScreen.loadScreen(resourcePath, null, 3, 0);
              } else {
                menuScreen.loadScreen(resourcePath, null, 5, 3);
              }
              gameMode = -1;
              screenMode = 1;
            }
            resetInput();
            return;
          }
          switch (menuStep) {
            case 19:
              if (selectionFixed == 0) {
                if (keyStates == 32 && secondPick == 0 && selectedSlot < slots - 1) {
                  selectedSlot++;
                  loadSlotSprite(selectedSlot);
                  selectorSprite.setFrames(animationSequences[selectedSlot][1][0]);
                  selectorSprite.frameIndex = 0;
                  selectorFrame = 0;
                  return;
                }
                if (keyStates == 4 && secondPick == 0 && selectedSlot > 0) {
                  selectedSlot--;
                  loadSlotSprite(selectedSlot);
                  selectorSprite.setFrames(animationSequences[selectedSlot][1][0]);
                  selectorSprite.frameIndex = 0;
                  selectorFrame = 0;
                  return;
                }
                if (keyStates == 32 && secondPick == ON && secondSlot < slots - 1) {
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
                if (keyStates == 4 && secondPick == ON && secondSlot > 0) {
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
                if (keyStates != 256 && keyStates != 512) {
                  break;
                }
                int boxX;
                if (secondPick == 0) {
                  // Slot boxes repeat every boxWidth - boxOverlap + 2*padding pixels. With padding
                  // 2, width 40 and overlap 4, slot 2 sits at 2 + 2*40 = 82.
                  boxX = padding + selectedSlot * (boxWidth - boxOverlap + (padding << 1));
                } else {
                  boxX = padding + secondSlot * (boxWidth - boxOverlap + (padding << 1));
                }
                int boxY = slotRowY + padding + 1;
                if (gameMode == 0) {
                  // In mode 0 the slot row sits just above the bottom bar.
                  boxY = screenHeight - bottomBarHeight - 30 + padding + 1;
                }
                drawBox(g, boxX + offsetX, boxY + offsetY, boxWidth, boxHeight, boxOverlap);
                if (gameMode == 0) {
                  fadeOut();
                  fadeAction = ON;
                  secondPick = ON;
                  menuKeyPending = 0;
                  chosenSlot = selectedSlot;
                  return;
                }
                // This reduces to mode 2 with no second pick yet. The second cursor starts at 0
                // and moves to 1 if slot 0 was the first pick.
                if (gameMode == 2 && (gameMode != 2 || secondPick != ON)) {
                  secondPick = ON;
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
                menuKeyPending = 0;
                menuStep = 20;
                return;
              }
              // With a fixed selection the slot is forced to chosenSlot and the choice is skipped.
              selectedSlot = chosenSlot;
              menuKeyPending = 0;
              menuStep = 20;
              return;
            case 20: {
              // Mode 0 skips the option choice. It preselects startChoice and starts the 4000 ms
              // wait used in stage 21.
              if (gameMode == 0) {
                choiceIndex = startChoice;
                menuKeyPending = 0;
                timerStart = System.currentTimeMillis();
                menuStep = 21;
                return;
              }
              if (keyStates == 32 && selectedOption < optionCount - 1) {
                selectedOption++;
                return;
              }
              if (keyStates == 4 && selectedOption > 0) {
                selectedOption--;
                return;
              }
              if (keyStates != 256 && keyStates != 512) {
                break;
              }
              int boxX = padding + selectedOption * (boxWidth - boxOverlap + (padding << 1));
              int boxY = optionRowY + padding + 1;
              drawBox(g, boxX + offsetX, boxY + offsetY, boxWidth, boxHeight, boxOverlap);
              menuKeyPending = 0;
              menuStep = 21;
              return;
            }
            case 21: {
              if (gameMode == 0) {
                if (System.currentTimeMillis() - timerStart >= 4000L) {
                  menuStep = 22;
                  return;
                }
                break;
              }
              // choiceIndex stays within 0..2.
              if (keyStates == 64 && choiceIndex < 2) {
                choiceIndex++;
              } else if (keyStates == 2 && choiceIndex > 0) {
                choiceIndex--;
              }
              if (keyStates != 256 && keyStates != 512) {
                break;
              }
              g.setColor(16777215);
              g.fillRoundRect(dialogX, dialogY, screenWidth, dialogHeight, 4, 4);
              int arrowX = dialogX + padding;
              int arrowY = dialogY + (padding << 1);
              // An odd font height shifts the arrow down one pixel to keep it centred on the row.
              if (BitmapFont.getFontHeight() % 2 != 0) {
                arrowY++;
              }
              // Rows are padding + font height apart: with padding 2, font 12 and choice 2, rowY
              // is arrowY + 28.
              int rowY = arrowY + choiceIndex * (padding + BitmapFont.getFontHeight());
              g.fillTriangle(arrowX, rowY + padding, arrowX + (padding << 1) + 1, rowY + BitmapFont.getFontHeight() / 2,
                  arrowX, rowY + BitmapFont.getFontHeight() - padding);
              menuStep = 22;
              break;
            }
            default:
              break;
          }
        }
        return;
      }
      if (screenMode == 3) {
        handleTouchInput();
        drawScene(bufferGraphics);
        if (overlayState == 1) {
          drawMenuOverlay(bufferGraphics);
        }
        super.paint(graphics);
        return;
      }
      // The buffer is cleared only when no panel is showing, or in tutorial screen mode 4.
      // Otherwise the panel is drawn over the last frame.
      if (tutorialActive == 0 && textPanel == null || tutorialActive == ON && (screenMode == 4 || textPanel == null)) {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
      }
      if (tutorialActive == ON && stepPhase == 1 && tutorialWaiting == ON) {
        bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
        drawBoard(bufferGraphics);
        drawBoardOverlay(bufferGraphics);
        String text = StorageUtil.getText(181);
        int textY = screenHeight - BitmapFont.getFontHeight() >> 1;
        BitmapFont.drawString(bufferGraphics, text, screenWidth - font.stringWidth(text) >> 1, textY);
        drawHud(bufferGraphics);
        super.paint(graphics);
        processInput();
        return;
      }
      if (pendingText != null) {
        showPendingText();
      }
      if (textPanel != null) {
        if (redrawDialog == ON) {
          bufferGraphics.setColor(0);
          bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
          drawBoard(bufferGraphics);
          drawHud(bufferGraphics);
          if (overlayState != 0) {
            // The overlay index is stepped back off the last item before redrawing under the
            // panel.
            if (overlayIndex == overlayItems.length - 1) {
              overlayIndex--;
            }
            drawMenuOverlay(bufferGraphics);
          }
          redrawDialog = 0;
        }
        // draw returns false while the panel is still open. Once it closes, input is cleared so
        // the dismissing key does not act again.
        if (!textPanel.draw(bufferGraphics)) {
          textPanel.handleAction(keyStates);
          super.paint(graphics);
          return;
        }
        pendingText = null;
        if (textPanel != null) {
          textPanel.release();
        }
        textPanel = null;
        resetInput();
        heldKey = 0;
        pendingKey = 0;
        return;
      }
      if (textPanel == null && overviewState == 0 || tutorialWaiting == ON) {
        if (tutorialActive == ON) {
          processInput();
        } else if (boardViewMode == ON) {
          processMovement();
        }
      }
      if (exitPromptShown == ON || choicePromptShown == ON) {
        if (choicePromptShown == ON) {
          // The isFading checks stop a held key from restarting the fade. The fade action runs
          // once stepFade reports the fade finished.
          if ((keyStates & 0x400) != 0 && !isFading()) {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            fadeOut();
            fadeAction = ON;
          } else if ((keyStates & 0x200) != 0 && !isFading()) {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            fadeOut();
            fadeAction = 2;
          }
        } else if ((keyStates & 0x100) != 0 && !isFading()) {
          bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
          fadeOut();
          fadeAction = ON;
        }
        if (fadeAction == ON && !stepFade()) {
          fadeAction = 0;
          finishLevel();
        } else if (fadeAction == 2 && !stepFade()) {
          fadeAction = 0;
          openScreen(ON);
          return;
        }
      }
      if (gameMode == 0 && overviewState == ON) {
        drawOverview(bufferGraphics);
      } else if (boardViewMode == ON) {
        bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
        drawBoard(bufferGraphics);
        drawBoardOverlay(bufferGraphics);
        drawHud(bufferGraphics);
      } else {
        bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
        drawPlainBoard(bufferGraphics);
        drawHud(bufferGraphics);
      }
      if (pendingText != null && overviewState == 0 && textPanel == null) {
        int panelWidth = screenWidth - 25;
        int panelHeight;
        if (font != null) {
          // The panel fits four lines of font height + 3: a 12-pixel font gives 60. It is centred
          // with 25 pixels of total margin.
          panelHeight = 4 * (BitmapFont.getFontHeight() + 3);
        } else {
          panelHeight = 4 * (font2.getHeight() + 3);
        }
        int panelX = (screenWidth - panelWidth) / 2;
        textPanel = new TextPanel(pendingText, panelX, 23, panelWidth, panelHeight, 2, 2, 2, 4608, font);
      }
      if (textPanel == null) {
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
                g.setFont(font2);
                if (blinkState == ON) {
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
              int lineY = messageY - (font2.getHeight() >> 1);
              String firstLine = message.substring(0, message.indexOf("|"));
              g.setFont(font2);
              if (blinkState == ON) {
                g.setColor(0);
              } else {
                g.setColor(-1);
              }
              g.drawString(firstLine, screenWidth - font2.stringWidth(firstLine) >> 1, lineY, 0);
              String secondLine = message.substring(message.indexOf("|") + 1);
              g.drawString(secondLine, screenWidth - font2.stringWidth(secondLine) >> 1, lineY + font2.getHeight(), 0);
            }
            // Motion 50001 scrolls the message vertically by messageStep each frame. With 50002,
            // messageDuration doubles as the X limit, and the message is dropped once X moves
            // below it.
            if (messageMotion == 50001) {
              messageY += messageStep;
            } else if (messageMotion == 50002 && (messageX += messageStep) < messageDuration) {
              message = null;
            }
          }
        } else {
          message = null;
        }
      }
      if (overlayState == 1 || overlayState == 3) {
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (countdown != -1 && overlayItems != null) {
          // During the countdown the overlay is held on its second-to-last item.
          overlayIndex = (byte) (overlayItems.length - 2);
        }
        drawMenuOverlay(bufferGraphics);
        // start countdown, then the "go" text
        if (countdown != -1) {
          // 4 is the start value. It becomes 3 and starts the timer.
          if (countdown == 4) {
            countdown = 3;
            timerStart = System.currentTimeMillis();
          }
          if (countdown > 0) {
            long time = System.currentTimeMillis();
            BitmapFont countFont = null;
            // Each number lasts 1000 ms. It is hidden for the first 120 ms, and the font changes
            // at 120, 180 and 240 ms. The frame where a second elapses draws nothing.
            if (time - timerStart >= 1000L) {
              timerStart = time;
              countdown--;
            } else if (time - timerStart >= 240L) {
              countFont = font1;
            } else if (time - timerStart >= 180L) {
              countFont = font;
            } else if (time - timerStart >= 120L) {
              countFont = font3;
            }
            if (countFont != null) {
              BitmapFont.drawString(bufferGraphics, new StringBuffer().append("").append(countdown).toString(),
                  screenWidth - countFont.stringWidth(new StringBuffer().append("").append(countdown).toString()) >> 1,
                  screenHeight - BitmapFont.getFontHeight() >> 1);
            }
          } else if (countdown == 0) {
            long time = System.currentTimeMillis();
            BitmapFont goFont = font1;
            // The closing text shows for 1500 ms, switching font every 250 ms. The countdown then
            // ends at -1.
            if (time - timerStart >= 1500L) {
              countdown--;
            } else if ((time - timerStart) / 250L % 2L == 0L) {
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
      if ((keyStates & 0x400) != 0 && overlayState == 0 && tutorialActive == 0 && overviewState == 0 && popupState == 0
          && actionPending == 0) {
        setPaused(true);
      }
      super.paint(graphics);
    }
  }
}
