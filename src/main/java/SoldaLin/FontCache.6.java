package SoldaLin;

import app.audio.MusicPlayer;
import app.font.BitmapFont;
import app.font.MenuScreen;
import app.font.TextPanel;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;
import SoldaLin.solver.BoardSolver;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class FontCache extends GameCanvas implements Runnable {
   private static int screenWidth;
   private static int screenHeight;
   private Thread gameThread;
   private byte digging;
   public static MusicPlayer soundPlayer;
   public static byte ON;
   public static JAmain midlet;
   private static long savedTime;
   private static int savedCount;
   private int tileSize;
   public static boolean paused;
   public static byte cursor2;
   public static byte gameState;
   public static byte highFlag;
   private byte overlayState;
   private Vector pendingBonuses;
   public String title;
   private static int heldKeys;
   private static int keyCode;
   private static int pressedKeys;
   public long lastMoveTime;
   private int moveDelay;
   public static BitmapFont smallFont;
   public static BitmapFont font;
   public byte blinkPhase;
   private int blinkTimer;
   private byte currentPlayer;
   private int tileSet;
   private byte toolbarOpen;
   private byte toolMode;
   private byte tutorialPage;
   private Vector[] tutorialSteps;
   private Vector[] tutorialTexts;
   private Vector allowedKeys;
   private byte tutorialMode;
   private int tutorialMessage;
   private byte confirmExit;
   public byte[] saveData;
   private byte tutorialActive;
   private Image tutorialImage;
   private byte popupState;
   private byte dialogState;
   private int revealedCount;
   private int elapsedSeconds;
   private int timeOffset;
   private long startTime;
   private long pauseTime;
   private byte timerState;
   private int cachedTime;
   private int[] cursor;
   private byte started;
   private byte solverMoved;
   private byte inputPhase;
   private BoardSolver solver;
   private static Image backgroundImage;
   private byte finished;
   private static MenuScreen menu;
   private static AnimatedSprite overlaySprite;
   private static TextPanel dialog;
   private static String pendingText;
   private byte gameMode;
   private boolean showMines;
   private boolean cheatsEnabled;
   private byte[][] board;
   private byte[][][] tileLayers;
   private byte topLayer;
   private int mapWidth;
   private int mapHeight;
   private int boardCols;
   private int boardOffsetX;
   private int boardRows;
   private int boardOffsetY;
   private int totalMines;
   private int clearThreshold;
   private byte stage;
   private static final int[] loopFlags;
   private static AnimatedSprite cursorSprite;
   private byte cursorIdle;
   private int animationLock;
   private static byte inputBlocked;
   private int turnPlayer;
   private byte[] itemCounts;
   private byte bombArmed;
   private int money;
   private byte isometric;
   public byte careerRank;
   public byte[] records;
   private byte levelIndex;
   private static int[] animationIds;
   private static boolean[] frameToggles;
   private int viewCol;
   private int viewRow;
   private int scrollX;
   private int scrollY;
   private int isoStepX;
   private int isoStepY;
   private boolean timerStarted;
   private byte chordDone;
   private boolean inputHandled;
   private boolean menuBlocked;
   private int[] flagCounts;
   private int lastX;
   private int lastY;
   private int openedCount;
   private boolean bigClear;
   private byte effectPending;
   private int[] tileOffsets;
   private Image statusImage;
   private byte toolbarHidden;
   private byte toolIndex;
   private short tileStep;
   private byte scrollMargin;
   private int spareValue;

   private void handleBoardInput() {
      this.inputHandled = true;
      if (this.board != null && (cursorSprite != null || this.isometric != ON) && this.finished != ON && !this.isBusy()) {
         // The first call only marks the board as started and drops pending keys, so a key still
         // held from the previous screen does nothing here.
         if (this.started == 0) {
            this.started = ON;
            resetKeys();
            return;
         }

         // In the isometric view, stage 0 accepts only fire (bit 256), which sets inputPhase; all
         // other input is ignored.
         if (this.stage == 0 && this.isometric == ON) {
            if (pressedKeys == 256) {
               this.inputPhase = ON;
               resetKeys();
               heldKeys = 0;
               pressedKeys = 0;
            }

            return;
         }

         // inputPhase falls back to cursor2 unless a fire press below sets it.
         this.inputPhase = cursor2;
         // the second player is moved by the solver
         if (this.gameMode == 3 && this.currentPlayer == 1) {
            if (this.popupState != ON && this.dialogState != ON) {
               if (this.stage == 0 && pressedKeys == 256) {
                  this.inputPhase = ON;
                  resetKeys();
                  heldKeys = 0;
                  pressedKeys = 0;
               }

               if (this.solverMoved == 0) {
                  // The solver gets the mines not yet flagged by either player: 40 mines with 12
                  // and 9 flags gives 19. Its hint is in board coordinates, so the board offset is
                  // added to reach map coordinates.
                  boolean stepped = this.solver.step(
                     this.totalMines
                        - (this.flagCounts[0] + this.flagCounts[1])
                  );
                  boolean opened = this.probeCell(
                     this.solver.hintRow + this.boardOffsetX, this.solver.hintCol + this.boardOffsetY, stepped
                  );
                  this.cursor[0] = this.solver.hintRow + this.boardOffsetX;
                  this.cursor[1] = this.solver.hintCol + this.boardOffsetY;
                  // solverMoved blocks further solver steps only after an opening in the isometric
                  // view. It is cleared whenever the turn is not the solver's.
                  if (opened && this.isometric == ON) {
                     cursorSprite.setAnimating(true);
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
         if (pressedKeys != 0 && this.animationLock == 0) {
            if (!this.timerStarted) {
               this.timerState = 1;
               this.timerStarted = true;
            }

            this.updateTimer(0);
         }

         chord: {
            if (this.toolMode == 0 && this.gameMode <= 1) {
               // an opened cell without a number cannot be chorded
               if (this.hasFlag(
                     this.board[this.cursor[0] - this.boardOffsetX][this.cursor[1] - this.boardOffsetY], 128
                  )
                  && (this.board[this.cursor[0] - this.boardOffsetX][this.cursor[1] - this.boardOffsetY] & 15)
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
                           && col < this.board.length
                           && row >= 0
                           && row < this.board[0].length
                           && this.hasFlag(this.board[col][row], 32)) {
                           flagged++;
                        }
                     }
                  }

                  byte canOpen = 0;
                  if (flagged == (this.board[this.cursor[0] - this.boardOffsetX][this.cursor[1] - this.boardOffsetY] & 15)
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
                           && col < this.board.length
                           && row >= 0
                           && row < this.board[0].length) {
                           byte cell = this.board[col][row];
                           if (!this.hasFlag(cell, 128)
                              && !this.hasFlag(cell, 32)
                              && !this.hasFlag(cell, 64)
                              && canOpen == ON) {
                              openedAny = ON;
                              // openedCount is reset for each opened neighbour, so bigClear means
                              // one cell's cascade reached clearThreshold, not the sum over the
                              // whole chord.
                              this.openedCount = 0;
                              this.openCell(
                                 col + this.boardOffsetX, row + this.boardOffsetY, false, 0
                              );
                              this.lastX = this.cursor[0] - this.boardOffsetX;
                              this.lastY = this.cursor[1] - this.boardOffsetY;
                              this.bigClear |= this.openedCount >= this.clearThreshold;
                              this.revealCell(col, row);
                           }
                        }
                     }
                  }

                  this.digging = 0;
                  // The plain dig sound plays only when no big clear happened; a big clear plays
                  // effect 3 instead. Both need musicOn 1 and soundOn 0.
                  if (openedAny == ON && MenuScreen.musicOn == 1 && MenuScreen.soundOn == 0 && !this.bigClear) {
                     soundPlayer.queueEffect(1);
                  }

                  if (this.bigClear) {
                     if (MenuScreen.musicOn == 1 && MenuScreen.soundOn == 0) {
                        soundPlayer.queueEffect(3);
                     }

                     if (this.gameMode == 0) {
                        this.showMessage(StorageUtil.getText(163), -1, 3000, font, 50001);
                        // Pushing startTime 20000 ms later takes 20 seconds off every later
                        // reading, so 95 s becomes 75 s.
                        this.startTime += 20000L;
                     }
                  }

                  if (this.pendingBonuses.size() > 0) {
                     this.sortBonuses();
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

         // GAME_A (bit 512) acts only in stage 4 on the player's own turn and calls probeCell with
         // true; fire below calls it with false.
         if (pressedKeys == 512
            && this.stage == 4
            && this.popupState == 0
            && this.dialogState == 0
            && this.animationLock == 0
            && this.turnPlayer == this.currentPlayer) {
            if (this.toolMode == 0 && this.probeCell(this.cursor[0], this.cursor[1], true) && this.isometric == ON) {
               cursorSprite.setAnimating(true);
            } else if (this.toolMode >= ON) {
               this.useTool();
            }
         } else if (pressedKeys == 256
            && (
               this.gameMode <= 1 && this.stage != 3 && this.stage != 1
                  || this.gameMode > 1 && this.stage == 4 && this.turnPlayer == this.currentPlayer
            )
            && this.popupState == 0
            && this.dialogState == 0
            && this.animationLock == 0) {
            if (this.toolMode == 0 && this.bombArmed == 0 && this.probeCell(this.cursor[0], this.cursor[1], false)
               && this.isometric == ON) {
               cursorSprite.setAnimating(true);
            } else if (this.toolMode >= ON) {
               this.useTool();
            } else if (this.bombArmed == ON) {
               this.digging = ON;
               if (MenuScreen.musicOn == 1 && MenuScreen.soundOn == 0) {
                  soundPlayer.queueEffect(3);
               }

               // Each blast spends one item from itemCounts[2]. Within the area, mined cells (bit
               // 16) are flagged and all others are opened.
               this.itemCounts[2]--;
               this.lastX = this.cursor[0] - this.boardOffsetX;
               this.lastY = this.cursor[1] - this.boardOffsetY;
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
                        if (this.hasFlag(this.board[col][row], 16)) {
                           this.flagCell(col + this.boardOffsetX, row + this.boardOffsetY);
                        } else {
                           this.openedCount = 0;
                           this.openCell(col + this.boardOffsetX, row + this.boardOffsetY, false, 0);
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

               if (this.pendingBonuses.size() > 0) {
                  this.sortBonuses();
               }

               // Using the bomb ends tool mode; mode 2 had opened the toolbar only for this tool,
               // so the toolbar is hidden again.
               this.bombArmed = 0;
               if (this.toolMode == 1) {
                  this.toolMode = 0;
               } else if (this.toolMode == 2) {
                  this.toolMode = 0;
                  this.toolbarHidden = ON;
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
                  this.blinkTimer = 0;
               }

               // Keys are cleared so that one press moves the selection by exactly one step.
               resetKeys();
               heldKeys = 0;
               keyCode = 0;
            } else {
               if (this.isometric == ON) {
                  cursorSprite.setAnimating(this.stage != 4 && this.stage != 2);
               }

               long time = now();
               // moveDelay throttles repeats while a direction is held, and the cursor stops at
               // the board edge.
               if (this.cursor[0] > this.boardOffsetX && time - this.lastMoveTime >= this.moveDelay) {
                  this.cursor[0]--;
                  this.lastMoveTime = time;
                  // In the isometric view every step shifts the view by one diagonal step
                  // (isoStepX, isoStepY), with signs depending on the direction.
                  if (this.isometric == ON) {
                     this.scrollX -= this.isoStepX;
                     this.scrollY -= this.isoStepY;
                     this.viewCol--;
                  } else if (screenWidth < this.tileStep * (this.mapHeight - 12)
                     && this.cursor[0] >= this.scrollMargin + this.boardOffsetX
                     && this.cursor[0] < this.boardCols + this.boardOffsetX - this.scrollMargin - 1) {
                     this.viewCol--;
                     this.scrollX -= this.tileStep;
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
                  this.blinkTimer = 0;
               }

               resetKeys();
               heldKeys = 0;
               keyCode = 0;
            } else {
               if (this.isometric == ON) {
                  cursorSprite.setAnimating(this.stage != 4 && this.stage != 2);
               }

               long time = now();
               if (this.cursor[0] < this.boardOffsetX + this.boardCols - 1 && time - this.lastMoveTime >= this.moveDelay) {
                  this.cursor[0]++;
                  this.lastMoveTime = time;
                  if (this.isometric == ON) {
                     this.scrollX += this.isoStepX;
                     this.scrollY += this.isoStepY;
                     this.viewCol++;
                  } else if (screenWidth < this.tileStep * (this.mapWidth - 12)
                     && this.cursor[0] >= this.scrollMargin + this.boardOffsetX + 1
                     && this.cursor[0] < this.boardCols + this.boardOffsetX - this.scrollMargin) {
                     this.viewCol++;
                     this.scrollX += this.tileStep;
                  }
               }
            }
         } else if ((heldKeys & 2) != 0) {
            if (this.toolMode == 0) {
               if (this.isometric == ON) {
                  cursorSprite.setAnimating(this.stage != 4 && this.stage != 2);
               }

               long time = now();
               if (this.cursor[1] > this.boardOffsetY && time - this.lastMoveTime >= this.moveDelay) {
                  this.cursor[1]--;
                  this.lastMoveTime = time;
                  if (this.isometric == ON) {
                     this.scrollX += this.isoStepX;
                     this.scrollY -= this.isoStepY;
                     this.viewRow--;
                  } else if (this.statusImage != null
                     && screenHeight - this.statusImage.getHeight() < this.tileStep * (this.mapHeight - 12)
                     && this.cursor[1] >= this.scrollMargin + this.boardOffsetY
                     && this.cursor[1] < this.boardRows + this.boardOffsetY - this.scrollMargin - 1) {
                     this.scrollY -= this.tileStep;
                     this.viewRow--;
                  }
               }
            }
         } else if ((heldKeys & 0x40) != 0) {
            if (this.toolMode == 0) {
               if (this.isometric == ON) {
                  cursorSprite.setAnimating(this.stage != 4 && this.stage != 2);
               }

               long time = now();
               if (this.cursor[1] < this.boardOffsetY + this.boardRows - 1 && time - this.lastMoveTime >= this.moveDelay) {
                  this.cursor[1]++;
                  this.lastMoveTime = time;
                  if (this.isometric == ON) {
                     this.scrollX -= this.isoStepX;
                     this.scrollY += this.isoStepY;
                     this.viewRow++;
                  } else if (this.statusImage != null
                     && screenHeight - this.statusImage.getHeight() < this.tileStep * (this.mapHeight - 12)
                     && this.cursor[1] >= this.scrollMargin + this.boardOffsetY + 1
                     && this.cursor[1] < this.boardRows + this.boardOffsetY - this.scrollMargin) {
                     this.scrollY += this.tileStep;
                     this.viewRow++;
                  }
               }
            }
         } else if (keyCode == 48
            && this.gameMode == 0
            && this.popupState == 0
            && this.dialogState == 0
            && !this.menuBlocked) {
            if (this.toolbarOpen != 0 && this.toolbarHidden != ON) {
               this.toolbarHidden = ON;
               this.toolMode = 0;
            } else {
               this.toolbarOpen = ON;
               this.toolbarHidden = 0;
            }

            resetKeys();
            heldKeys = 0;
            keyCode = 0;
         } else if (keyCode == 42
            && this.gameMode == 0
            && this.popupState == 0
            && this.dialogState == 0
            && !this.menuBlocked) {
            if (this.toolMode == 1) {
               this.toolMode = 0;
            } else if (this.toolMode == 2) {
               this.toolMode = 0;
               this.toolbarHidden = ON;
            } else if (this.toolMode == 0 && this.toolbarOpen == ON) {
               this.toolbarOpen = ON;
               this.toolbarHidden = 0;
               this.toolMode = 1;
            } else if (this.toolMode == 0 && this.toolbarOpen == 0) {
               this.toolbarOpen = ON;
               this.toolbarHidden = 0;
               this.toolMode = 2;
            }

            this.toolIndex = 0;
            this.bombArmed = 0;
            resetKeys();
            heldKeys = 0;
            keyCode = 0;
         } else if ((pressedKeys & 0x400) != 0
            && this.overlayState == 0
            && inputBlocked == 0) {
            if (this.toolMode >= ON) {
               this.toolIndex = 0;
               if (this.toolMode == 1) {
                  this.toolMode = 0;
               } else if (this.toolMode == 2) {
                  this.toolMode = 0;
                  this.toolbarHidden = ON;
               }

               resetKeys();
               heldKeys = 0;
               keyCode = 0;
            }

            if (this.bombArmed == ON) {
               this.bombArmed = 0;
               resetKeys();
               heldKeys = 0;
               keyCode = 0;
            }
         }

         // Cheat keys use digit key codes: '1' toggles showMines, '2' opens, '3' closes, '4' adds
         // money and '6' flags.
         if (this.cheatsEnabled) {
            if (keyCode != 49) {
               if (keyCode == 50) {
                  // open every cell that holds no mine
                  for (int col = 0; col < this.boardCols; col++) {
                     for (int row = 0; row < this.boardRows; row++) {
                        byte cell = this.board[col][row];
                        if (!this.hasFlag(cell, 16) && !this.hasFlag(cell, 128)) {
                           this.board[col][row] |= 0x80;
                           this.tileLayers[0][col + this.boardOffsetX][row + this.boardOffsetY] = (byte)(
                              8 + this.tileOffsets[this.tileSet]
                           );
                           // The 3x3 count includes the cell itself, which holds no mine here. A
                           // count n draws tile n - 1 plus the tile set offset on the top layer; a
                           // count of zero leaves the top layer as it is.
                           int mines = 0;

                           for (int nearCol = col - 1; nearCol <= col + 1; nearCol++) {
                              for (int nearRow = row - 1; nearRow <= row + 1; nearRow++) {
                                 if (nearCol >= 0
                                    && nearCol < this.board.length
                                    && nearRow >= 0
                                    && nearRow < this.board[0].length
                                    && this.hasFlag(this.board[nearCol][nearRow], 16)) {
                                    mines++;
                                 }
                              }
                           }

                           if (mines > 0) {
                              this.tileLayers[this.topLayer][col + this.boardOffsetX][row + this.boardOffsetY] = (byte)(
                                 mines - 1 + this.tileOffsets[this.tileSet]
                              );
                           }

                           this.revealedCount++;
                        }
                     }
                  }

                  keyCode = 0;
                  resetKeys();
               } else if (keyCode == 51) {
                  // close every cell and remove all marks
                  for (int col = 0; col < this.boardCols; col++) {
                     for (int row = 0; row < this.boardRows; row++) {
                        byte cell = this.board[col][row];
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

                        this.board[col][row] = (byte)(cleared & ~0x80 & ~0x20 & ~0x40);
                        this.tileLayers[this.topLayer][col + this.boardOffsetX][row + this.boardOffsetY] = -1;
                        this.tileLayers[0][col + this.boardOffsetX][row + this.boardOffsetY] = (byte)(
                           11 + this.tileOffsets[this.tileSet]
                        );
                     }
                  }

                  keyCode = 0;
                  resetKeys();
               } else if (keyCode == 52) {
                  this.money += 1000;
                  this.showMessage("Added 1000 moneys", -1, 2000, smallFont, 50001);
               } else if (keyCode == 54) {
                  // flag every mine until the player's flag count exceeds the mine total
                  flagAll:
                  for (int col = 0; col < this.boardCols; col++) {
                     for (int row = 0; row < this.boardRows; row++) {
                        // The check runs before each cell, so flagging stops once the current
                        // player's count rises above totalMines. Bit 64 marks are removed first so
                        // the cell can be flagged.
                        if (this.flagCounts[this.currentPlayer] > this.totalMines) {
                           break flagAll;
                        }

                        byte cell = this.board[col][row];
                        if (this.hasFlag(cell, 64)) {
                           this.tileLayers[0][col + this.boardOffsetX][row + this.boardOffsetY] = (byte)(
                              11 + this.tileOffsets[this.tileSet]
                           );
                           this.tileLayers[this.topLayer][col + this.boardOffsetX][row + this.boardOffsetY] = -1;
                           this.board[col][row] &= ~0x40;
                        }

                        if (this.hasFlag(cell, 16)
                           && !this.hasFlag(cell, 32)
                           && !this.hasFlag(cell, 64)) {
                           this.flagCell(col + this.boardOffsetX, row + this.boardOffsetY);
                        }
                     }
                  }

                  keyCode = 0;
                  resetKeys();
               }
            } else {
               this.showMines = !this.showMines;
               keyCode = 0;
               resetKeys();
            }
         }

         // In the isometric view the cursor counts as idle once its sprite stops, outside stage 4,
         // with no effect pending.
         if (this.isometric == ON
            && !cursorSprite.isPlaying()
            && this.stage != 4
            && this.effectPending == 0) {
            this.cursorIdle = ON;
         }
      }
   }

   /**
    * During the tutorial, each press is mapped to a letter code and checked against allowedKeys
    * before board input runs. Outside the tutorial, input goes straight to handleBoardInput.
    */
   private void handleInput() {
      if (this.board != null && cursorSprite != null && this.finished != ON) {
         if (pendingText != null) {
            showPendingText();
         }

         if (this.tutorialMode != 0 && dialog == null) {
            if (this.tutorialMode == 1 && (dialog == null || this.confirmExit == ON)) {
               // the tutorial has ended: free its data and store the settings
               if (this.tutorialMessage <= -2) {
                  this.tutorialImage = null;

                  for (int step = 0; step < this.tutorialSteps.length; step++) {
                     this.tutorialTexts[step] = null;
                     this.tutorialSteps[step] = null;
                  }

                  this.tutorialTexts = null;
                  this.tutorialSteps = null;
                  this.allowedKeys = null;
                  this.saveData[this.gameMode] = 0;
                  StorageUtil.openStore("MS_Settings");
                  // The fields are written as decimal text with empty separators, always in this
                  // order.
                  StorageUtil.writeRecord(
                     new StringBuffer()
                        .append("")
                        .append(cursor2)
                        .append("")
                        .append(gameState)
                        .append("")
                        .append(menu.currentOption)
                        .append("")
                        .append(this.saveData[0])
                        .append("")
                        .append(this.saveData[1])
                        .append("")
                        .append(this.saveData[2])
                        .append("")
                        .append(this.saveData[3])
                        .append("")
                        .append(highFlag)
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
                  this.startLevel(this.gameMode, false, this.levelIndex);
                  return;
               }

               if (this.tutorialMessage == -4) {
                  this.releaseLevel();
                  this.releaseGraphics();
                  this.resetGame();
                  this.showMainMenu();
                  if (backgroundImage != null) {
                     backgroundImage = null;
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
                  if (this.confirmExit == ON) {
                     if ((heldKeys & 0x200) != 0) {
                        resetKeys();
                        this.confirmExit = 0;
                        this.tutorialMode = 0;
                        this.tutorialPage = (byte)(this.tutorialSteps.length - 1);
                        this.saveData[this.gameMode] = 0;
                        return;
                     }

                     if ((heldKeys & 0x400) != 0) {
                        resetKeys();
                        this.confirmExit = 0;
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
                        resetKeys();
                        this.confirmExit = ON;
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
                              && this.stage != 7) {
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
                        resetKeys();
                        return;
                     }

                     if (key == 63) {
                        resetKeys();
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
                        resetKeys();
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
    * live count is returned once timerStarted is set. During the tutorial the timer always reads 0
    * and its state never changes.
    */
   private int updateTimer(int mode) {
      if (this.tutorialActive == ON) {
         return 0;
      } else {
         if (mode == 0 && this.timerState == 1) {
            this.elapsedSeconds = 0;
            this.startTime = now();
            this.timerState = 0;
         } else if (mode == 1) {
            this.elapsedSeconds = 0;
            this.startTime = now();
            this.timerState = 1;
            return 0;
         } else if (mode == 2 && this.timerState != 2) {
            // Pausing at 10000 and resuming at 15000 moves startTime forward by 5000, so the 5 s
            // pause is never counted.
            this.pauseTime = now();
            this.timerState = 2;
         } else if (mode == 2 && this.timerState == 2) {
            // resume: shift the start by the paused time
            this.startTime += now() - this.pauseTime;
            this.timerState = 0;
         }

         if (this.timerState != 2 && this.timerState != 1) {
            if (this.timerStarted) {
               // The long difference is cast to int before dividing, so whole seconds are
               // truncated: 65432 ms since startTime with timeOffset 0 gives 65. Moving startTime
               // later lowers this result by the same amount.
               this.elapsedSeconds = (int)(now() - this.startTime) / 1000 + this.timeOffset;
               this.cachedTime = this.elapsedSeconds;
            }

            return this.elapsedSeconds;
         } else {
            return this.cachedTime;
         }
      }
   }

   /**
    * Draws one half of overlaySprite three tiles above y and advances its animation only from
    * lower-half calls. Draws nothing while the exit question is shown.
    */
   private void drawHalfSprite(Graphics g2, int x, int y, byte frame) {
      if (this.confirmExit != ON) {
         overlaySprite.setPosition(x, y - this.tileSize * 3);
         // frame 2 draws the upper half of the sprite, any other value the lower half
         if (frame == 2) {
            g2.setClip(
               x, y - this.tileSize * 3, overlaySprite.getWidth(), overlaySprite.getHeight() >> 1
            );
         } else {
            // The lower half starts at h >> 1 and is one row taller, so odd heights are fully
            // covered: h = 31 gives rows 0 to 14 above and rows 15 to 30 below.
            g2.setClip(
               x,
               y - this.tileSize * 3 + (overlaySprite.getHeight() >> 1),
               overlaySprite.getWidth(),
               (overlaySprite.getHeight() >> 1) + 1
            );
         }

         overlaySprite.draw(g2);
         // Restores the full-screen clip so later drawing is not cut to this half.
         g2.setClip(0, 0, screenWidth, screenHeight);
         if (frame == 2) {
            return;
         }

         // advance the animation every second call only
         if (frameToggles[0]) {
            frameToggles[0] = !frameToggles[0];
            return;
         }

         frameToggles[0] = !frameToggles[0];
         // At the last frame the sprite only steps on when loopFlags marks its animation as
         // looping; otherwise it holds the last frame.
         if (overlaySprite.frame == overlaySprite.getFrameCount() - 1
               && loopFlags[animationIds[0]] == 1
            || overlaySprite.frame < overlaySprite.getFrameCount() - 1) {
            overlaySprite.nextFrame();
         }
      }
   }
}
