package SoldaLin;

import app.audio.MusicPlayer;
import app.font.BitmapFont;
import app.font.MenuScreen;
import app.font.TextPanel;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class FontCache extends GameCanvas implements Runnable {

    private static int screenWidth;
    private static int screenHeight;
    private ActionThread overlay;
    public static MusicPlayer soundPlayer;
    public static final Random random;
    public static byte flagOn;
    public static JAmain midlet2;
    private static long startTime;
    private static boolean active;
    private static int cellWidth;
    private static int cellHeight;
    public static boolean paused2;
    public static byte cursor2;
    public static byte gameState;
    public static byte highFlag;
    public String title;
    private static String resourcePath;
    private static final int[] buttonCodes;
    public static BitmapFont dialogFont;
    public static BitmapFont font;
    private int viewHeight;
    public byte blinkPhase;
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
    private byte hintState2;
    private Image background;
    private static Image[] tileImages;
    private byte fadeState2;
    private byte helpState;
    private byte reloadFlag;
    private long scoreTimer;
    private byte[] packedData;
    private int[] cursorHome;
    private byte moveCount;
    private long timerStart;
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
    private static String message;
    private static AnimatedSprite audioBank;
    private static TextPanel dialog;
    private byte difficulty;
    private int lastCode;
    private boolean showNumbers;
    private byte[][] cellFlags;
    private byte[][][] cellTiles;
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
    private int clearThreshold;
    private byte actionType;
    private static final int[][][][] animFrames2;
    private static final int[][] animDurations;
    private static final int[] anchorOffsets;
    private static final int[][] enemyStats;
    private static final int[] levelFlags;
    private byte startMode;
    private static AnimatedSprite boardView;
    private byte pendingInput;
    private byte needsRedraw;
    private int stateTicks;
    private byte direction;
    private int pathLength;
    private int messageTimer;
    private static byte bonusMode;
    private int loadedPlayer;
    private Vector path;
    private byte flagAction;
    public byte lastDirection;
    private byte bonusType;
    boolean animating;
    private int scrollMaxY;
    private int scrollMinY;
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
    private static byte cameraMode;
    private int animX;
    private int animY;
    private int camX;
    private int camY;
    private byte blinkCounter;
    private static final int[] angleTable;
    private byte autoMode;
    private byte moveLock;
    private boolean hintActive;
    private int touchX;
    private int touchY;
    private int lastX;
    private int lastY;
    private int moveSteps;
    private boolean exitReached;
    private int targetX;
    private int targetY;
    private byte pendingCancel;
    private int spriteCount;
    private int[] frameWidths;
    private int[] frameStarts;
    private int[] frameHeights;
    private int[] backBuffer2;
    private byte explosionReset;
    private Image glowImage;
    private Image arrowImage;
    private Image highlightImage;
    private int frameCounter2;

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
                this.direction = (byte) 1;
                this.setCursorFrame(0, this.direction);
            }
            // The walk is over once every queued path point has been consumed. The new facing
            // comes from where the cursor stands relative to cursorHome on a shared row or column.
            // If it stands diagonal to or on cursorHome, the old direction is kept.
            if (this.actionType == 0 && this.path.size() == this.pathLength) {
                if (this.startMode == 0) {
                    this.actionType = (byte) 1;
                } else {
                    this.actionType = (byte) 7;
                }
                if (this.cursorCells[this.activeIndex][0] < this.cursorHome[0] && this.cursorCells[this.activeIndex][1] == this.cursorHome[1]) {
                    this.direction = (byte) 0;
                } else if (this.cursorCells[this.activeIndex][0] == this.cursorHome[0] && this.cursorCells[this.activeIndex][1] > this.cursorHome[1]) {
                    this.direction = (byte) 2;
                } else if (this.cursorCells[this.activeIndex][0] == this.cursorHome[0] && this.cursorCells[this.activeIndex][1] < this.cursorHome[1]) {
                    this.direction = (byte) 1;
                } else if (this.cursorCells[this.activeIndex][0] > this.cursorHome[0] && this.cursorCells[this.activeIndex][1] == this.cursorHome[1]) {
                    this.direction = (byte) 3;
                }
                this.updateViewport(this.cursorHome[0], this.cursorHome[1]);
                this.pendingInput = flagOn;
            }
            if (this.actionType == 0 && this.path.size() > this.pathLength) {
                // moveCount equal to flagOn means one step has finished. The 16.16 sub-cell
                // offsets are zeroed and the cursor snaps onto the newest path point before the
                // next step starts.
                if (this.moveCount == flagOn) {
                    this.pathLength = this.path.size();
                    this.moveCount = (byte) 0;
                    this.offsets[this.activeIndex][1] = 0;
                    this.offsets[this.activeIndex][0] = 0;
                    this.cursorCells[this.activeIndex][0] = ((int[]) this.path.elementAt(this.path.size() - 1))[0];
                    this.cursorCells[this.activeIndex][1] = ((int[]) this.path.elementAt(this.path.size() - 1))[1];
                    this.lastPoint = (int[]) this.path.elementAt(this.path.size() - 1);
                }
                // Element 0 of the result is the direction after this step. The speed comes from
                // levelFlags, selected by the active player's frame state.
                this.direction = this.moveEntity(this.cursorCells[this.activeIndex], this.offsets[this.activeIndex], this.direction, (byte) 0, levelFlags[this.frameStates[this.activeIndex]])[0];
                this.setCursorFrame(1, this.direction);
            }
            if (this.pendingInput == flagOn && this.actionType == 1) {
                this.pendingInput = (byte) 0;
                this.stateTicks = 0;
                this.setCursorFrame(2, this.direction);
            }
            if (this.pendingInput == flagOn && this.actionType == 7) {
                this.moveLock = (byte) 0;
                this.pendingInput = (byte) 0;
                this.stateTicks = 0;
                this.setCursorFrame(3, this.direction);
                // The touch cell is read in board-local coordinates, so touchX/touchY must lie
                // inside the board area. When neither flag 32 nor flag 64 is set, the sweep runs
                // at once and moveLock blocks the second sweep when state 7 ends.
                if (!hasFlag(this.cellFlags[this.touchX - this.boardOffsetX][this.touchY - this.boardOffsetY], 32) && !hasFlag(this.cellFlags[this.touchX - this.boardOffsetX][this.touchY - this.boardOffsetY], 64)) {
                    this.sweepArea(0, 0, true, 2);
                    this.moveLock = flagOn;
                }
            }
            if (this.actionType == 2) {
                this.stateTicks = this.stateTicks + 1;
                // Each state ends after its own column of animDurations: state 1 uses column 2,
                // state 7 uses column 3 and state 2 uses column 5.
                if (this.stateTicks >= animDurations[this.frameStates[this.activeIndex]][5]) {
                    this.actionType = (byte) 4;
                    this.pendingInput = flagOn;
                    this.setCursorFrame(4, this.direction);
                    this.stateTicks = 0;
                }
            }
            if (this.actionType == 7) {
                this.stateTicks = this.stateTicks + 1;
                if (this.stateTicks >= animDurations[this.frameStates[this.activeIndex]][3]) {
                    this.stateTicks = 0;
                    if (this.moveLock == 0) {
                        this.sweepArea(0, 0, true, 2);
                    }
                    this.actionType = (byte) 4;
                    this.pendingInput = flagOn;
                }
            }
            if (this.actionType == 1) {
                this.stateTicks = this.stateTicks + 1;
                // Only frame state 0 moves the cursor onto the touched cell, and only on tick 7.
                // The short cast keeps just the low 16 bits of each coordinate.
                if (this.stateTicks == 7 && this.frameStates[this.activeIndex] == 0) {
                    this.cursorCells[this.activeIndex][0] = (short) this.touchX;
                    this.cursorCells[this.activeIndex][1] = (short) this.touchY;
                }
                if (this.stateTicks >= animDurations[this.frameStates[this.activeIndex]][2]) {
                    this.stateTicks = 0;
                    this.exitReached = false;
                    this.moveSteps = 0;
                    // sweepArea counts into moveSteps starting from this board-local cell.
                    // moveSteps must be zero before the call for the comparison with
                    // clearThreshold to hold.
                    this.lastX = this.touchX - this.boardOffsetX;
                    this.lastY = this.touchY - this.boardOffsetY;
                    this.moveSteps = 0;
                    this.sweepArea(0, 0, false, 2);
                    if (this.moveSteps >= this.clearThreshold) {
                        // Here and below, an effect is queued only when musicOn is 1 and soundOn
                        // is 0.
                        if (MenuScreen.musicOn == 1 && MenuScreen.soundOn == 0) {
                            soundPlayer.queueEffect(3);
                        }
                        this.exitReached = true;
                        if (this.difficulty == 0) {
                            this.showMessage(StorageUtil.getText(163), -1, 3000, font, 50001);
                            this.scoreTimer += 20000L;
                        }
                    }
                    this.sortBonuses();
                    // While a hint is active the state stays at 1. The object pass switches it to
                    // 3 once it reaches the hint target cell.
                    if (!this.hintActive) {
                        this.actionType = (byte) 2;
                    }
                    this.pendingInput = flagOn;
                }
            }
            if (this.pendingInput == flagOn && this.actionType == 4) {
                this.pendingInput = (byte) 0;
                // A pending cancel takes the place of one redraw request. The cancel is cleared
                // and the turn hand-over below is skipped once.
                if (this.pendingCancel == 0) {
                    this.needsRedraw = flagOn;
                } else {
                    this.pendingCancel = (byte) 0;
                }
                this.setCursorFrame(4, this.direction);
            }
            if (this.pendingInput == flagOn && this.actionType == 2) {
                this.stateTicks = 0;
                // Directions 2 and 3 fold to 0 and 1, so frame 5 is only ever set with direction 0
                // or 1.
                if (this.direction == 2) {
                    this.direction = (byte) 0;
                } else if (this.direction == 3) {
                    this.direction = (byte) 1;
                }
                this.pendingInput = (byte) 0;
                if (this.pendingCancel == 0) {
                    this.needsRedraw = flagOn;
                } else {
                    this.pendingCancel = (byte) 0;
                }
                this.setCursorFrame(5, this.direction);
            }
            // hand the turn over to the other player
            if (this.difficulty > 1 && this.needsRedraw == flagOn && this.actionType == 4) {
                this.actionType = (byte) 4;
                this.setCursorFrame(4, this.direction);
                this.needsRedraw = (byte) 0;
                // bt selects the text code: index 0 normally, and with difficulty 3 either 3 (now
                // player 2) or 1 (now player 1).
                int bt = 0;
                if (this.activeIndex == 0) {
                    this.activeIndex = (byte) 1;
                    if (this.difficulty == 3) {
                        bt = 3;
                    }
                } else {
                    this.activeIndex = (byte) 0;
                    if (this.difficulty == 3) {
                        bt = 1;
                    }
                }
                String mText = StorageUtil.getText(buttonCodes[bt]);
                boardView.setVisible(false);
                String msg;
                if (this.difficulty == 2) {
                    // The text must contain a '#' (char 35). Its first '#' is replaced by the
                    // 1-based player number, so with activeIndex 1 "P#" becomes "P2".
                    msg = new StringBuffer().append(mText.substring(0, mText.indexOf(35))).append(this.activeIndex + 1).append(mText.substring(mText.indexOf(35) + 1)).toString();
                } else {
                    msg = mText;
                }
                this.showMessage(msg, 0, 2000, dialogFont, 50001);
                // The player sheet is reloaded only when the active player differs from the last
                // one loaded. For frame state 0 the file is resourcePath + "c1.png".
                if (this.loadedPlayer != this.activeIndex) {
                    Image iPlayer = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("c").append(this.frameStates[this.activeIndex] + 1).append(".png").toString());
                    boardView.setSheet(iPlayer, anchorOffsets[this.frameStates[this.activeIndex]], iPlayer.getHeight());
                    boardView.setOffset(enemyStats[this.frameStates[this.activeIndex]][0], enemyStats[this.frameStates[this.activeIndex]][1]);
                    boardView.transform = 2;
                    boardView.setFrames(animFrames2[this.frameStates[this.activeIndex]][4][0]);
                    this.loadedPlayer = this.activeIndex;
                }
            }
            // State 8 brings back the board sprite that was hidden during the turn message.
            if (this.pendingInput == flagOn && this.actionType == 8) {
                this.pendingInput = (byte) 0;
                this.setCursorFrame(7, this.direction);
                if (boardView != null) {
                    boardView.setVisible(true);
                }
            }
        }
        // Nothing is drawn until the cell flags, the cell tiles and the tile images all exist.
        if (this.cellFlags != null && this.cellTiles != null && tileImages != null) {
            // A timerStart of -1 means no timer is running. After 4000 units of getTime the
            // numbers are hidden and the arrow and highlight images are released.
            if (this.timerStart != -1L) {
                long currentTime = this.getTime();
                if (currentTime - this.timerStart >= 4000L) {
                    if (MenuScreen.musicOn == 1 && MenuScreen.soundOn == 0) {
                        soundPlayer.queueEffect(5);
                    }
                    this.timerStart = -1L;
                    this.showNumbers = false;
                    this.arrowImage = null;
                    this.highlightImage = null;
                }
                this.blinkCounter++;
                // Every second frame the revealed row window grows by one row at each end.
                // scrollMinY stops at boardOffsetY - 1 and scrollMaxY stops at boardOffsetY +
                // boardRows, so the strict comparisons in the object pass end up covering every
                // board row. blinkCounter is a byte and wraps from 127 to -128, which keeps the
                // even/odd alternation.
                if (this.blinkCounter % 2 == 0) {
                    if (this.scrollMinY >= this.boardOffsetY) {
                        this.scrollMinY--;
                    }
                    if (this.scrollMaxY < this.boardOffsetY + this.boardRows) {
                        this.scrollMaxY++;
                    }
                }
            }
            if (this.bonusState == flagOn) {
                // The bonus sprite is built on first use. bonusInfo columns are used as: 0 frame
                // count, 1-2 draw offset, 3 start bob, 4 bob mode, 5 start side, 6 timer, 7 speed
                // index.
                if (this.bonusSprite == null) {
                    Image i = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("bonus").append(this.bonusType).append(".png").toString());
                    this.bonusSprite = new AnimatedSprite(i, i.getWidth() / bonusInfo[this.bonusType][0], i.getHeight());
                    this.bonusSprite.setOffset(bonusInfo[this.bonusType][1], bonusInfo[this.bonusType][2]);
                    this.bonusSprite.setFrames(animFrames[this.bonusType][0]);
                    this.bonusPos[0] = this.cursorHome[0];
                    this.bonusPos[1] = this.cursorHome[1];
                    this.bonusDirection = bonusInfo[this.bonusType][5];
                    // The bonus starts 5 cells away from cursorHome on the side given by
                    // bonusDirection. For example, side 3 puts it at x + 5.
                    if (this.bonusDirection == 1) {
                        this.bonusPos[1] -= 5;
                    } else if (this.bonusDirection == 2) {
                        this.bonusPos[1] += 5;
                    } else if (this.bonusDirection == 0) {
                        this.bonusPos[0] -= 5;
                    } else if (this.bonusDirection == 3) {
                        this.bonusPos[0] += 5;
                    }
                    // The path is reset to the home cell alone, and lastPoint gets -1, so no
                    // earlier walk carries into the bonus move.
                    this.path.removeAllElements();
                    this.path.addElement(new int[]{this.cursorHome[0], this.cursorHome[1]});
                    this.pathLength = 0;
                    this.lastPoint[1] = -1;
                    this.lastPoint[0] = -1;
                    this.bonusTimer = bonusInfo[this.bonusType][6];
                    this.bonusPhase = (byte) 0;
                    this.bonusBob = bonusInfo[this.bonusType][3];
                    this.bonusVel[1] = 0;
                    this.bonusVel[0] = 0;
                    this.bonusSpeed = levelFlags[bonusInfo[this.bonusType][7]];
                }
                // Bob mode 3 swings bonusBob up to 4 in phase 0 and down to -4 in phase 1.
                if (bonusInfo[this.bonusType][4] == 3) {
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
                this.bonusBob = this.moveEntity(this.bonusPos, this.bonusVel, this.bobPhase, this.bonusBob, this.bonusSpeed)[1];
                // Arrival requires the bonus on the home cell with both 16.16 velocities at a zero
                // integer part. A small negative velocity such as -0x8000 still shifts to -1, so
                // it does not count as stopped.
                if (this.bonusPos[0] == this.cursorHome[0] && this.bonusPos[1] == this.cursorHome[1] && this.bonusVel[0] >> 16 == 0 && this.bonusVel[1] >> 16 == 0) {
                    if (this.bonusPhase != 1) {
                        if (this.bonusType == 1) {
                            // Bonus type 1 waits for its last frame, then switches to the 7-frame
                            // explosion sheet. Setting explosionReset to 0 starts the three-frame
                            // flash drawn near the end of this method.
                            if (this.bonusSprite.frame == this.bonusSprite.getFrameCount() - 1) {
                                if (MenuScreen.musicOn == 1 && MenuScreen.soundOn == 0) {
                                    soundPlayer.queueEffect(0);
                                }
                                Image explosion = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("explo_l.png").toString());
                                this.bonusSprite.setSheet(explosion, explosion.getWidth() / 7, explosion.getHeight());
                                this.bonusSprite.setOffset(25, 28);
                                this.bonusBob = (byte) 0;
                                this.bonusSprite.setFrames(animFrames[this.bonusType][1]);
                                this.bonusPhase = (byte) 1;
                                this.explosionReset = (byte) 0;
                                // The message is shown only when the current one does not already
                                // carry code 50002, so it is not restarted on every frame.
                                if (message == null || message != null && this.lastCode != 50002) {
                                    this.showMessage(StorageUtil.getText(136), -4, 2, font, 50002);
                                }
                            }
                        } else {
                            this.bonusSprite.setFrames(animFrames[this.bonusType][1]);
                            this.bonusPhase = (byte) 1;
                        }
                    }
                    // Once the timer has gone below zero, the bonus is removed only when its
                    // animation is back on frame 0. Until then the timer keeps counting down.
                    if (this.bonusTimer < 0) {
                        if (this.bonusSprite.frame == 0) {
                            this.bonusState = (byte) 0;
                            this.bonusPos[1] = -1;
                            this.bonusPos[0] = -1;
                            this.bonusVel[0] = 0;
                            this.flagCell(this.cursorHome[0], this.cursorHome[1]);
                            this.bonusSprite = null;
                        } else {
                            this.bonusTimer--;
                        }
                    } else {
                        this.bonusTimer--;
                    }
                }
            }
            // animTick runs from 0 to 12 and then wraps, so animFrame2 advances every 13 frames
            // and cycles through 0..3.
            this.animTick++;
            if (this.animTick > 12) {
                this.animFrame2++;
                this.animTick = 0;
            }
            if (this.animFrame2 > 3) {
                this.animFrame2 = 0;
            }
            // packedData is released only after populateCells has run.
            if (this.reloadFlag == flagOn) {
                this.populateCells();
                this.packedData = null;
                this.reloadFlag = (byte) 0;
            }
            if (dialog == null) {
                if (cameraMode != 0) {
                    // ease the camera toward the active cursor or the home cell
                    int newCursorX = 0;
                    int newCursorY = 0;
                    this.shakeY = 0;
                    this.shakeX = 0;
                    if (cameraMode == 1) {
                        newCursorX = this.cursorCells[this.activeIndex][0];
                        newCursorY = this.cursorCells[this.activeIndex][1];
                    } else if (cameraMode == 2) {
                        newCursorX = this.cursorHome[0];
                        newCursorY = this.cursorHome[1];
                    }
                    // These give the half screen width and the view height in cells as 16.16
                    // values. For example, a width of 240 with cellWidth 40 gives fl_w = 3 << 16.
                    int fl_w = (screenWidth << 16) / 2 / cellWidth;
                    int fl_h = (this.viewHeight << 16) / cellHeight;
                    int roundedFL_W = StorageUtil.fixedToInt(fl_w);
                    int roundedFL_H = StorageUtil.fixedToInt(fl_h);
                    int ptx = newCursorX - roundedFL_H - roundedFL_W;
                    int pty = newCursorY - roundedFL_H + roundedFL_W;
                    // This is the isometric projection of the view's corner cell: x = originX +
                    // (ptx - pty) * cellStepX and y = (ptx + pty) * cellStepY.
                    int new_x = this.originX - pty * this.cellStepX + ptx * this.cellStepX;
                    int new_y = pty * this.cellStepY + ptx * this.cellStepY;
                    if (this.camX != new_x) {
                        int dir = new_x - this.camX;
                        // Each frame covers a quarter of the gap (home mode) or half of it (cursor
                        // mode), plus one pixel so the camera never stalls at a zero step. It is
                        // clamped so it never overshoots. A gap of 10 in mode 2 moves 10 / 4 + 1 =
                        // 3. A gap of -10 moves -2 - 1 = -3, because Java division truncates
                        // toward zero.
                        if (cameraMode == 2) {
                            dir /= 4;
                        } else if (cameraMode == 1) {
                            dir /= 2;
                        }
                        if (new_x > this.camX) {
                            dir++;
                            this.camX += dir;
                            if (this.camX > new_x) {
                                this.camX = new_x;
                            }
                        } else {
                            dir--;
                            this.camX += dir;
                            if (this.camX < new_x) {
                                this.camX = new_x;
                            }
                        }
                    }
                    if (this.camY != new_y) {
                        int dir = new_y - this.camY;
                        if (cameraMode == 2) {
                            dir /= 4;
                        } else if (cameraMode == 1) {
                            dir /= 2;
                        }
                        if (new_y > this.camY) {
                            dir++;
                            this.camY += dir;
                            if (this.camY > new_y) {
                                this.camY = new_y;
                            }
                        } else {
                            dir--;
                            this.camY += dir;
                            if (this.camY < new_y) {
                                this.camY = new_y;
                            }
                        }
                    }
                    // Inverse projection: the camera pixel position is split into a top-left cell
                    // (cameraIndex, scrollY) and the leftover pixel offset animX/animY.
                    int diff = (this.camX - this.originX) << 16;
                    int camYFixed = this.camY << 16;
                    int slope_x = camYFixed + diff / 2;
                    int slope_y = camYFixed - diff / 2;
                    this.cameraIndex = StorageUtil.fixedToInt(slope_x / cellHeight);
                    this.scrollY = StorageUtil.fixedToInt(slope_y / cellHeight);
                    this.animX = ((this.camX << 16) - ((this.originX << 16) - (this.scrollY << 16) * this.cellStepX + (this.cameraIndex << 16) * this.cellStepX)) / 65535;
                    this.animY = ((this.camY << 16) - ((this.scrollY << 16) * this.cellStepY + (this.cameraIndex << 16) * this.cellStepY)) / 65535;
                    // On arrival the camera mode ends and the pixel offsets return to 0, while
                    // cameraIndex and scrollY keep the reached cell.
                    if (this.camX == new_x && this.camY == new_y) {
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
                        int dir = (0 - this.shakeX) / 3;
                        if (0 > this.shakeX) {
                            dir++;
                            this.shakeX += dir;
                            if (this.shakeX > 0) {
                                this.shakeX = 0;
                            }
                        } else {
                            dir--;
                            this.shakeX += dir;
                            if (this.shakeX < 0) {
                                this.shakeX = 0;
                            }
                        }
                    }
                    if (this.shakeY != 0) {
                        int dir = (0 - this.shakeY) / 3;
                        if (0 > this.shakeY) {
                            dir++;
                            this.shakeY += dir;
                            if (this.shakeY > 0) {
                                this.shakeY = 0;
                            }
                        } else {
                            dir--;
                            this.shakeY += dir;
                            if (this.shakeY < 0) {
                                this.shakeY = 0;
                            }
                        }
                    }
                }
            }
            // Drawing starts two cells left of and one row above the camera cell, and the first
            // row is placed a full cell height plus one row step above the screen top.
            int startX = this.cameraIndex - 2;
            int startY = this.scrollY - 1;
            int startPX = -this.cellStepX;
            int startPY = -(cellHeight + this.cellStepY);
            int[] frameStarts = this.frameStarts;
            byte[][][] pcellTiles = this.cellTiles;
            // The ground pass walks drawRowsBase + 8 rows. The object pass walks 6 more.
            int numHeight = this.drawRowsBase + 8;
            int per_draw_playerX = -1;
            int per_draw_playerY = -1;
            int per_draw_spriteXBuffer = -1;
            int per_draw_spriteYBuffer = -1;
            int baseX = this.shakeX - this.offsetX2 - this.animX;
            int baseY = this.shakeY - this.offsetY2 - this.animY;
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
            int startPYBuffer = startPY;
            byte drawPlayer = 0;
            int rowsLeft = numHeight;
            int rowIndex = 0;
            // Each screen row walks one diagonal (cellX up, cellY down). Rows alternate between
            // advancing the start cell in Y (even rows) and in X (odd rows), and odd rows are
            // shifted left by cellStepX to form the staggered layout.
            while (--rowsLeft >= 0) {
                int cellX = actualX;
                int cellY = actualY;
                int storePX = startPX;
                if ((rowIndex & 1) == 1) {
                    storePX -= this.cellStepX;
                }
                int colsLeft = this.drawCols;
                // The walk stops once cellX passes the board width or cellY drops below 0. Cells
                // that are out of range on the other bounds are skipped, but the walk continues
                // past them.
                for (; --colsLeft >= 0 && cellX < this.boardWidth && cellY >= 0; cellX++, cellY--) {
                    if (cellY < this.boardHeight && cellX >= 0) {
                        groundTile: {
                            int tile;
                            if ((tile = pcellTiles[0][cellX][cellY]) != -1) {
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
                                } while (tile < first || tile >= first + this.frameWidths[sprite]);
                                int height_diz;
                                // height_diz is how far a tall tile reaches above one cell height.
                                // It is never negative.
                                if ((height_diz = this.frameHeights[sprite] - cellHeight) < 0) {
                                    height_diz = 0;
                                }
                                int actorCol = this.cursorCells[this.activeIndex][0];
                                int actorRow = this.cursorCells[this.activeIndex][1];
                                if (this.bonusType == 2 && cellX == actorCol && cellY == actorRow && boardView.isVisible() && tile - frameStarts[this.tileIndex] == 11) {
                                    height_diz -= 2;
                                    if (this.frameStates[this.activeIndex] == 2 && ((this.direction == 1 || this.direction == 2) && cellY == actorRow
                                            && (cellX == actorCol - 1 || cellX == actorCol + 1)
                                            || (this.direction == 0 || this.direction == 3) && cellX == actorCol && (cellY == actorRow - 1 || cellY == actorRow + 1))) {
                                        height_diz -= 2;
                                    }
                                } else if (this.bonusType == 2 && pcellTiles[1][cellX][cellY] <= -100) {
                                    int opci = -pcellTiles[1][cellX][cellY] - 100;
                                    height_diz += angleTable[opci];
                                    if (opci + 1 == angleTable.length) {
                                        pcellTiles[1][cellX][cellY] = -1;
                                    } else {
                                        pcellTiles[1][cellX][cellY]--;
                                    }
                                }
                                // When the marker applies, it replaces the ground tile: on the
                                // home cell while no bonus is out, near home while flagAction is
                                // on, or on home's neighbours that have none of flags 128, 32 or
                                // 64 while autoMode is on. None of this applies while hintState2
                                // is set.
                                if ((drawPlayer = (this.cursorHome[0] == cellX && this.cursorHome[1] == cellY && this.bonusState == 0
                                        || this.flagAction == flagOn && cellX - this.boardOffsetX >= 0 && cellY - this.boardOffsetY >= 0
                                        && cellX - this.boardOffsetX < this.boardCols && cellY - this.boardOffsetY < this.boardRows
                                        && StorageUtil.isqrt((cellX - this.cursorHome[0]) * (cellX - this.cursorHome[0]) + (cellY - this.cursorHome[1]) * (cellY - this.cursorHome[1])) <= 1
                                        || this.autoMode == flagOn && cellX - this.boardOffsetX >= 0 && cellY - this.boardOffsetY >= 0
                                        && cellX - this.boardOffsetX < this.boardCols && cellY - this.boardOffsetY < this.boardRows
                                        && !hasFlag(this.cellFlags[cellX - this.boardOffsetX][cellY - this.boardOffsetY], 128)
                                        && !hasFlag(this.cellFlags[cellX - this.boardOffsetX][cellY - this.boardOffsetY], 32)
                                        && !hasFlag(this.cellFlags[cellX - this.boardOffsetX][cellY - this.boardOffsetY], 64)
                                        && StorageUtil.isqrt((cellX - this.cursorHome[0]) * (cellX - this.cursorHome[0]) + (cellY - this.cursorHome[1]) * (cellY - this.cursorHome[1])) == 1)
                                        && this.hintState2 == 0 ? flagOn : (byte) 0) == 0) {
                                    g.drawRegion(tileImages[sprite], (tile - first) * cellWidth, 0, cellWidth, this.frameHeights[sprite], 0, storePX + drawOffsetX,
                                            startPYBuffer - height_diz + drawOffsetY, 0);
                                }
                            }
                        }
                        if (drawPlayer == flagOn) {
                            // blinkPhase picks marker frame 9 or 10 of the tileIndex sheet.
                            if (this.blinkPhase == flagOn) {
                                g.drawRegion(tileImages[this.tileIndex], cellWidth * 9, 0, cellWidth, this.frameHeights[this.tileIndex], 0, storePX + drawOffsetX,
                                        startPYBuffer - (this.frameHeights[this.tileIndex] - cellHeight) + drawOffsetY, 0);
                            } else {
                                g.drawRegion(tileImages[this.tileIndex], cellWidth * 10, 0, cellWidth, this.frameHeights[this.tileIndex], 0, storePX + drawOffsetX,
                                        startPYBuffer - (this.frameHeights[this.tileIndex] - cellHeight) + drawOffsetY, 0);
                            }
                        }
                    }
                    storePX += cellWidth;
                }
                startPYBuffer += this.cellStepY;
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
            startPYBuffer = startPY;
            // The object pass walks 6 more rows than the ground pass: drawRowsBase + 14 in total.
            numHeight += 6;
            rowsLeft = numHeight;
            rowIndex = 0;
            while (--rowsLeft >= 0) {
                int cellX = actualX;
                int cellY = actualY;
                int storePX = startPX;
                if ((rowIndex & 1) == 1) {
                    storePX -= this.cellStepX;
                }
                int colsLeft = this.drawCols;
                for (; --colsLeft >= 0 && cellX < this.boardWidth && cellY >= 0; cellX++, cellY--) {
                    if (cellY < this.boardHeight && cellX >= 0) {
                        // drawCell runs here with mode 2 before the home cell's object tile, and
                        // again below with mode 1 after it, so the two parts sandwich the object.
                        if (this.actionType != 1 && pcellTiles[0][cellX][cellY] != 8 + this.frameStarts[this.tileIndex] && dialog == null
                                && this.cursorHome[0] == cellX && this.cursorHome[1] == cellY && audioBank != null && this.bonusState == 0) {
                            this.drawCell(g, storePX + drawOffsetX, startPYBuffer + drawOffsetY + 3, (byte) 2);
                        }
                        int tile;
                        objectTile: {
                            if ((tile = pcellTiles[1][cellX][cellY]) != -1) {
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
                                } while (tile < first || tile >= first + this.frameWidths[sprite]);
                                int height_diz;
                                if ((height_diz = this.frameHeights[sprite] - cellHeight) < 0) {
                                    height_diz = 0;
                                }
                                // While a bonus is out, the object tile under it inside the board
                                // is left for the bonus sprite. Otherwise the tile under the
                                // visible actor is left out. The tile on the home cell is raised
                                // by 3 pixels.
                                if (this.bonusState == flagOn) {
                                    if (cellX != this.bonusPos[0] || cellY != this.bonusPos[1] || cellX < this.boardOffsetX || cellX >= this.boardCols + this.boardOffsetX
                                            || cellY < this.boardOffsetY || cellY >= this.boardOffsetY + this.boardRows) {
                                        g.drawRegion(tileImages[sprite], (tile - first) * cellWidth, 0, cellWidth, this.frameHeights[sprite], 0, storePX + drawOffsetX,
                                                startPYBuffer - height_diz + drawOffsetY, 0);
                                    }
                                } else if (cellX != this.cursorCells[this.activeIndex][0] || cellY != this.cursorCells[this.activeIndex][1]
                                        || cellX == this.cursorCells[this.activeIndex][0] && cellY == this.cursorCells[this.activeIndex][1] && !boardView.isVisible()) {
                                    if (cellX == this.cursorHome[0] && cellY == this.cursorHome[1]) {
                                        height_diz += 3;
                                    }
                                    g.drawRegion(tileImages[sprite], (tile - first) * cellWidth, 0, cellWidth, this.frameHeights[sprite], 0, storePX + drawOffsetX,
                                            startPYBuffer - height_diz + drawOffsetY, 0);
                                }
                            }
                        }
                        if (cellX == this.cursorCells[this.activeIndex][0] && cellY == this.cursorCells[this.activeIndex][1] && boardView.isVisible()) {
                            if ((tile = pcellTiles[0][cellX][cellY]) >= frameStarts[this.tileIndex] && tile < frameStarts[this.tileIndex] + this.frameWidths[this.tileIndex]) {
                                // The actor is lifted by the shadow offset of the ground tile
                                // under it, but only if that tile comes from the tileIndex sheet.
                                this.shadowOffset = shadowOffsets[tile - frameStarts[this.tileIndex]];
                            } else {
                                this.shadowOffset = 0;
                            }
                            if (this.bonusType == 2 && cellX == this.cursorCells[this.activeIndex][0] && cellY == this.cursorCells[this.activeIndex][1] && tile - frameStarts[this.tileIndex] == 11) {
                                this.shadowOffset -= 2;
                            }
                            int spriteXBuffer;
                            int spriteYBuffer;
                            // While walking (state 0), the actor ignores its own sub-cell offset,
                            // so it stays put on screen while the board moves under it.
                            if (this.actionType == 0) {
                                spriteXBuffer = storePX - this.offsetX2 - this.animX + this.shakeX;
                                spriteYBuffer = startPYBuffer - this.offsetY2 - this.animY + this.shakeY - this.shadowOffset;
                            } else {
                                spriteXBuffer = storePX + drawOffsetX;
                                spriteYBuffer = startPYBuffer + drawOffsetY - this.shadowOffset;
                            }
                            this.drawActor(g, spriteXBuffer, spriteYBuffer);
                        }
                        // Cells with flag 16 get an overlay only inside the revealed row window.
                        // The highlight image has two 18x19 frames, and the second one shows on
                        // ticks 7..12. The ground tile of such a cell must belong to the tileIndex
                        // sheet, because its shadow offset is read from there.
                        if ((this.hintActive || this.showNumbers) && cellX >= this.boardOffsetX && cellY >= this.boardOffsetY
                                && cellX - this.boardOffsetX < this.cellFlags.length && cellY - this.boardOffsetY < this.cellFlags[0].length
                                && hasFlag(this.cellFlags[cellX - this.boardOffsetX][cellY - this.boardOffsetY], 16) && cellY > this.scrollMinY && cellY < this.scrollMaxY) {
                            if (!this.hintActive && this.highlightImage != null) {
                                int frame = 0;
                                if (this.animTick > 6) {
                                    frame++;
                                }
                                g.drawRegion(this.highlightImage, frame * 18, 0, 18, 19, 0, storePX + drawOffsetX + 11,
                                        startPYBuffer + drawOffsetY - shadowOffsets[pcellTiles[0][cellX][cellY] - frameStarts[this.tileIndex]] - 2, 0);
                            } else {
                                int frame = 14;
                                if (this.animTick > 6) {
                                    frame++;
                                }
                                g.drawRegion(tileImages[this.tileIndex], cellWidth * frame, 0, cellWidth, this.frameHeights[this.tileIndex], 0, storePX + drawOffsetX,
                                        startPYBuffer + drawOffsetY - (this.frameHeights[this.tileIndex] - cellHeight), 0);
                            }
                        }
                        // The explosion for the hint target is only recorded here and drawn after
                        // the whole row, so it lies over that row's tiles.
                        if (this.hintActive && this.targetX == cellX && this.targetY == cellY) {
                            per_draw_spriteXBuffer = storePX + drawOffsetX;
                            per_draw_spriteYBuffer = startPYBuffer + drawOffsetY;
                            this.actionType = (byte) 3;
                            boardView.setVisible(true);
                            this.setCursorFrame(6, this.direction);
                        }
                        if (this.bonusState == flagOn && cellX == this.bonusPos[0] && cellY == this.bonusPos[1]) {
                            int lift = 0;
                            if (tile >= frameStarts[this.tileIndex] && tile < frameStarts[this.tileIndex] + this.frameWidths[this.tileIndex]) {
                                lift = shadowOffsets[tile - frameStarts[this.tileIndex]];
                            }
                            // The bonus position is drawn after the row. A computed value of
                            // exactly -1 counts as none, and the sprite is skipped for that row.
                            per_draw_playerX = storePX - this.offsetX2 - this.animX + this.shakeX + this.cellStepX + (this.bonusVel[0] >> 16);
                            per_draw_playerY = startPYBuffer - this.offsetY2 - this.animY + lift + this.shakeY + this.cellStepY + (this.bonusVel[1] >> 16) - this.bonusBob;
                        }
                        // Object bytes -2..-5 are glow frames 0..3, 40x86 each. Each drawn frame
                        // moves the byte one step down, and once it goes past -5 it is cleared
                        // below after the sweep has reached clearThreshold.
                        if (this.exitReached && pcellTiles[1][cellX][cellY] < -1 && pcellTiles[1][cellX][cellY] >= -5 && this.animating) {
                            int glowFrame = -pcellTiles[1][cellX][cellY] - 2;
                            g.drawRegion(this.glowImage, glowFrame * 40, 0, 40, 86, 0, storePX + drawOffsetX, startPYBuffer + drawOffsetY - (86 - cellHeight), 0);
                            pcellTiles[1][cellX][cellY]--;
                        }
                        if (this.moveSteps >= this.clearThreshold && pcellTiles[1][cellX][cellY] < -5) {
                            pcellTiles[1][cellX][cellY] = -1;
                        }
                        boolean showArrows = this.difficulty == 0 && this.showNumbers && cellX >= this.boardOffsetX && cellX < this.boardOffsetX + this.boardCols;
                        if (showArrows && this.scrollMinY >= this.boardOffsetY && cellY == this.scrollMinY) {
                            g.drawImage(this.arrowImage, storePX + drawOffsetX - 1, startPYBuffer + drawOffsetY - 5, 0);
                        } else if (showArrows && this.scrollMaxY < this.boardOffsetY + this.boardRows && cellY == this.scrollMaxY) {
                            g.drawRegion(this.arrowImage, 0, 0, 42, 21, 3, storePX + drawOffsetX - 1, startPYBuffer + drawOffsetY - 5, 0);
                        }
                        if (this.actionType != 1 && pcellTiles[0][cellX][cellY] != 8 + this.frameStarts[this.tileIndex] && dialog == null
                                && this.cursorHome[0] == cellX && this.cursorHome[1] == cellY && audioBank != null && this.bonusState == 0) {
                            this.drawCell(g, storePX + drawOffsetX, startPYBuffer + drawOffsetY + 3, (byte) 1);
                        }
                    }
                    storePX += cellWidth;
                }
                if (per_draw_playerX != -1 && per_draw_playerY != -1) {
                    this.bonusSprite.moveTo(per_draw_playerX, per_draw_playerY);
                    // Type 1 in phase 0 takes its position from offsetTable[0]. In phase 2, from
                    // frame 6 on, it takes offsetTable[frame - 6], 5 pixels higher, together with
                    // that row's transform.
                    if (this.bonusType == 1 && this.bonusPhase == 0) {
                        this.bonusSprite.setPosition(this.bonusSprite.getOffsetX() + offsetTable[0][0], this.bonusSprite.getOffsetY() + offsetTable[0][1]);
                    } else {
                        int step;
                        if (this.bonusType == 1 && this.bonusPhase == 2 && (step = this.bonusSprite.frame - 6) >= 0) {
                            this.bonusSprite.setPosition(this.bonusSprite.getOffsetX() + offsetTable[step][0], this.bonusSprite.getOffsetY() + offsetTable[step][1] - 5);
                            this.bonusSprite.transform = offsetTable[step][2];
                        }
                    }
                    this.bonusSprite.draw(g);
                    // Type 3 in phase 2 switches to its second animation on the last frame instead
                    // of advancing.
                    if (this.bonusType == 3 && this.bonusPhase == 2 && this.bonusSprite.frame == this.bonusSprite.getFrameCount() - 1) {
                        this.bonusSprite.setFrames(animFrames[3][1]);
                    } else {
                        this.bonusSprite.nextFrame();
                    }
                    per_draw_playerY = -1;
                    per_draw_playerX = -1;
                }
                if (per_draw_spriteXBuffer != -1 && per_draw_spriteYBuffer != -1) {
                    // drawExplosion is called until it returns true once, after which it is no
                    // longer called.
                    if (!this.bonusCollected) {
                        this.bonusCollected = this.drawExplosion(g, per_draw_spriteXBuffer, per_draw_spriteYBuffer);
                    }
                    per_draw_spriteYBuffer = -1;
                    per_draw_spriteXBuffer = -1;
                }
                startPYBuffer += this.cellStepY;
                if ((rowIndex & 1) == 1) {
                    actualX++;
                } else {
                    actualY++;
                }
                rowIndex++;
            }
            if (this.difficulty != 0 && bonusMode == flagOn) {
                this.drawTimer(g);
            }
            if (this.background != null && this.hintState2 == 0 && dialog == null) {
                // The shift binds after the subtraction, so this is (screenWidth - width) / 2. The
                // same holds for the centred help text below.
                int bgX = screenWidth - this.background.getWidth() >> 1;
                // audioBank must be non-null here because its sprite height places the image
                // vertically.
                int bgY = this.viewHeight - (this.background.getHeight() >> 1) + (audioBank.getSpriteHeight() >> 1) + 1;
                g.drawImage(this.background, bgX, bgY, 0);
                if (highFlag == 0) {
                    BitmapFont.drawString(g, "4", bgX - font.stringWidth("4"), bgY - BitmapFont.getFontHeight());
                    BitmapFont.drawString(g, "2", bgX + this.background.getWidth(), bgY - BitmapFont.getFontHeight());
                    BitmapFont.drawString(g, "8", bgX - font.stringWidth("8"), bgY + this.background.getHeight());
                    BitmapFont.drawString(g, "6", bgX + this.background.getWidth(), bgY + this.background.getHeight());
                } else {
                    BitmapFont.drawString(g, "1", bgX - font.stringWidth("4"), bgY - BitmapFont.getFontHeight());
                    BitmapFont.drawString(g, "3", bgX + this.background.getWidth(), bgY - BitmapFont.getFontHeight());
                    BitmapFont.drawString(g, "7", bgX - font.stringWidth("8"), bgY + this.background.getHeight());
                    BitmapFont.drawString(g, "9", bgX + this.background.getWidth(), bgY + this.background.getHeight());
                }
            }
            if (this.fadeState2 == flagOn) {
                // two lines separated by '|'
                String text = StorageUtil.getText(88);
                // The text must contain '|'. The second line is drawn one font height plus one
                // pixel below the first, at a quarter of the screen height.
                String firstLine = text.substring(0, text.indexOf("|"));
                int pgt_x = font.stringWidth(firstLine) >> 1;
                BitmapFont.drawString(g, firstLine, (screenWidth >> 1) - pgt_x, screenHeight >> 2);
                String text2 = StorageUtil.getText(88);
                String secondLine = text2.substring(text2.indexOf("|") + 1);
                int pgt_x2 = font.stringWidth(secondLine) >> 1;
                BitmapFont.drawString(g, secondLine, (screenWidth >> 1) - pgt_x2, (screenHeight >> 2) + BitmapFont.getFontHeight() + 1);
            }
            if (this.messageTimer >= 80 && this.helpState == flagOn && this.difficulty != 0 && this.blinkPhase == flagOn) {
                String txt = StorageUtil.getText(29);
                BitmapFont.drawString(g, txt, screenWidth - font.stringWidth(txt) >> 1, screenHeight - BitmapFont.getFontHeight() >> 1);
            }
            // explosion flash: fade, white, fade
            if (this.explosionReset == 0) {
                // drawRGB uses offset 0 on every line, so each screen line blends the same first
                // screenWidth pixels of backBuffer2. The buffer needs at least screenWidth
                // entries.
                for (int line = 0; line < screenHeight; line++) {
                    g.drawRGB(this.backBuffer2, 0, screenWidth, 0, line, screenWidth, 1, true);
                }
                this.explosionReset++;
                if (!this.hintActive) {
                    // nextInt can be negative, so % 12 gives a shake of -11..11. The range shrinks
                    // to ±7 and then ±5 on the later flash frames. No shake is applied while a
                    // hint is active.
                    this.shakeX = random.nextInt() % 12;
                    this.shakeY = random.nextInt() % 12;
                }
            } else if (this.explosionReset == 1) {
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.explosionReset++;
                if (!this.hintActive) {
                    this.shakeX = random.nextInt() % 8;
                    this.shakeY = random.nextInt() % 8;
                }
            } else if (this.explosionReset == 2) {
                for (int line = 0; line < screenHeight; line++) {
                    g.drawRGB(this.backBuffer2, 0, screenWidth, 0, line, screenWidth, 1, true);
                }
                // A value of -1 means no flash is running.
                this.explosionReset = (byte) -1;
                if (!this.hintActive) {
                    this.shakeX = random.nextInt() % 6;
                    this.shakeY = random.nextInt() % 6;
                }
            }
            // Each animStates row holds type, layer, x, y, frame and delay. A delay of 0 advances
            // the frame each frame and, at each wrap, starts a pause of animCounts[type][0] plus
            // 0..19 frames. A delay of -1 loops without pauses. A positive delay holds the frame
            // and counts down. For example, animCounts 30 gives pauses of 30 to 49 frames.
            for (int n = 0; n < this.animStates.length; n++) {
                int animType = this.animStates[n][0];
                if (this.animStates[n][5] == 0 || this.animStates[n][5] == -1) {
                    this.animStates[n][4]++;
                }
                if (this.animStates[n][4] == this.animTable[animType].length) {
                    this.animStates[n][4] = 0;
                    if (this.animStates[n][5] == 0) {
                        this.animStates[n][5] = this.animCounts[animType][0] + Math.abs(random.nextInt() % 20);
                    }
                } else if (this.animStates[n][5] > 0 && this.animStates[n][5] != -1) {
                    this.animStates[n][5]--;
                }
                // The current frame value is written straight into the cell tile, so the next draw
                // shows it.
                this.cellTiles[this.animStates[n][1]][this.animStates[n][2]][this.animStates[n][3]] = (byte) this.animTable[animType][this.animStates[n][4]];
            }
        }
    }
}
