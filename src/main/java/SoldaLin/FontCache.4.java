package SoldaLin;

import java.util.Random;

import app.audio.MusicPlayer;
import app.font.BitmapFont;
import app.font.MenuScreen;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class FontCache extends GameCanvas implements Runnable
{
	private static final int KEY_SELECT = 512;

	private static final int KEY_1 = 2048;

	private static final int KEY_7 = 4096;

	private static final int MINE = 16;

	private static int screenWidth;

	public static MusicPlayer soundPlayer;

	public static final Random random;

	private static int cellCount;

	public static byte ON;

	public static JAmain mainApp;

	private static boolean active;

	private static boolean paused;

	private static byte currentState;

	private static int cellWidth;

	private static int cellHeight;

	public static boolean optionEnabled;

	public static byte soundIcon;

	public static byte musicIcon;

	public static byte highFlag;

	public String message;

	private static int entryCount;

	private static int frameCount;

	private static int lastKey;

	public long idleTicks;

	public static BitmapFont font;

	public static BitmapFont footnoteFont;

	private int viewHeight;

	private byte activeIndex;

	private int[][] cursorCells;

	private byte active2;

	private static Image[] tileImages;

	private byte fadeState2;

	private byte helpState;

	private byte pendingRedraw;

	private int[] cursorHome;

	private static MenuScreen menuOverlay;

	public static byte screenState;

	private static byte lastInput;

	private static AnimatedSprite audioBank;

	private byte difficulty;

	private byte busyFlag;

	private Image backgroundImage;

	private Image boardImage;

	private Image[] digitImages;

	private Image backgroundImage2;

	private Image flagImage;

	private static byte bestScore;

	private static byte bestStreak;

	private Image titleImage;

	private boolean debugEnabled;

	private byte[][] cellFlags;

	private int originX;

	private int boardCols;

	private int boardRows;

	private int mineThreshold;

	private int mineCount;

	private byte gameState;

	private static AnimatedSprite boardView;

	private static AnimatedSprite detectorSprite;

	private static byte bonusMode;

	private byte bonusType;

	private byte explosionKind;

	boolean running;

	public byte careerRank;

	public byte[] keyBuffer3;

	private byte bonusKind;

	private long elapsedTicks;

	private int[][] mineCoords;

	private int cameraIndex;

	private int scrollY;

	private int offsetX2;

	private int offsetY2;

	private int cellStepX;

	private int cellStepY;

	private static byte cameraMode;

	private int animX;

	private int animY;

	private int camX;

	private int camY;

	private boolean resumeDone;

	private boolean dirty;

	private boolean hintActive;

	private Image invBarImage;

	private Image fascioImage;

	private Image coinImage;

	private Image explosionSprite;

	private Image buttonsImage;

	private Image frameImage;

	private Image glowImage;

	private int frameCounter;

	private int keyToAction(int keyCode) {
		int gameAction = 0;
		// In the diagonal layout (highFlag 1 on screen 0) keys '2', '8', '6' and '4' are ignored,
		// because keyPressed moves those directions onto '3', '9', '7' and '1'.
		if (!debugEnabled && highFlag == 1 && screenState == 0
				&& (keyCode == 50 || keyCode == 56 || keyCode == 54 || keyCode == 52)) {
			return 0;
		}
		try {
			// getGameAction may throw for a code with no game action; gameAction then stays 0, and
			// bit 0 is outside the mask, so it falls through to the digit and soft-key checks.
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		int ans;
		// one bit per game action: UP, LEFT, RIGHT, DOWN and FIRE
		if ((ans = 1 << gameAction & 0x166) != 0)
			return ans;
		if (keyCode == 49) {
			ans = KEY_1;
		} else if (keyCode == 55) {
			ans = KEY_7;
		} else if (keyCode == -6 || keyCode == -202 || keyCode == -21
				|| keyCode == 21 || keyCode == 112 || keyCode == 57345) {
			ans = KEY_SELECT;
		} else if (keyCode == -7 || keyCode == -203 || keyCode == -22
				|| keyCode == 22 || keyCode == 113 || keyCode == 57346) {
			ans = KEY_SELECT << 1;
		} else
			ans = 0;
		return ans;
	}

	protected final void keyPressed(int keyCode) {
		int action = keyToAction(keyCode);
		
		// '5' always acts as FIRE (bit 8, value 256), whatever keyToAction gave it.
		if (keyCode == 53) {
			keyCode = 256;
			action = 256;
		}
		
		if (!debugEnabled) {
			if (highFlag == 0 || (highFlag == 1 && screenState != 0)) {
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
		// entryCount holds the keys down now; frameCount also keeps presses until takePressedKeys
		// clears it, so a tap released between polls still counts.
		entryCount |= action;

		frameCount |= action;

		lastKey = keyCode;

		idleTicks = 0;

	}

	public static int takePressedKeys() {
		int ans = frameCount;
		frameCount = 0;
		return ans;
	}

	protected final void keyReleased(int keyCode) {
		int action = keyToAction(keyCode);
		if (keyCode == 53) {
			keyCode = 256;
			action = 256;
		}
		if (!debugEnabled) {
			// Release clears the bit for both layouts' keys, so a held direction is dropped even
			// if the layout changed while it was down.
			if (keyCode == 50 || keyCode == 51)
				action = 2;
			else if (keyCode == 54 || keyCode == 57)
				action = 32;
			else if (keyCode == 55 || keyCode == 56)
				action = 64;
			else if (keyCode == 49 || keyCode == 52)
				action = 4;

		}
		entryCount &= ~action;
		lastKey = 0;
		idleTicks = -1;

	}

	public final void reset() {
		active = false;
		paused = false;
		screenState = 0;
		resetInput();
		active2 = 0;
	}

	private void releaseScreenImages() {
		// Board images stay loaded for career play (difficulty 0) or when busyFlag is set.
		if (difficulty != 0 && busyFlag != ON) {
			boardImage = null;
			backgroundImage2 = null;
			if (digitImages != null) {
				for (int i = 0; i < digitImages.length; i++) {
					digitImages[i] = null;
				}
			}
			digitImages = null;
			flagImage = null;
		}
		audioBank = null;
		invBarImage = null;
		buttonsImage = null;
		frameImage = null;
		coinImage = null;
		fascioImage = null;
		backgroundImage = null;
		titleImage = null;
		JAmain.collectGarbage();
	}

	private void releaseOverlayImages() {
		explosionSprite = null;
		glowImage = null;
		// Tile images are kept while active2 is set.
		if (active2 == 0) {
			if (tileImages != null) {
				for (int i = 0; i < tileImages.length; i++) {
					tileImages[i] = null;
				}
			}
			tileImages = null;
		}
		if (detectorSprite != null) {
			Image img = Image.createImage(1, 1);
			detectorSprite.setSheet(img, 1, 1);
			detectorSprite = null;
		}
		if (boardView != null) {
			Image img = Image.createImage(1, 1);
			boardView.setSheet(img, 1, 1);
			boardView = null;
		}
		JAmain.collectGarbage();
	}

	public final void finishLevel() {
		releaseOverlayImages();
		releaseScreenImages();
		// Progress is saved only for a level still in play; a completed or failed free-play level
		// has its save deleted.
		if (helpState == 0) {
			if (fadeState2 == 0 && active2 == 0 && gameState != 3) {
				if (difficulty == 1 || difficulty == 3) {
					saveFreePlay();
				} else if (difficulty == 0) {
					saveCareer((byte) 0);
				}
			} else {
				if (difficulty == 1 || difficulty == 3) {
					StorageUtil.deleteStore("MS_FreePlay");
				}
			}
		}
		if (difficulty == 1) {
			if (helpState == ON && explosionKind == ON) {
				menuOverlay.selectLevel("int.png", null, bonusType,
						bonusKind, getElapsed(3));
			} else {
				menuOverlay.selectLevel("int.png", null, -1, -1, 0);
			}
		} else if (difficulty == 0) {
			if (bonusType == 4 && helpState == ON) {
				// Only three bonus levels raise bestScore, each once, since keyBuffer3 marks the
				// level as seen.
				if (bestScore < 3 && bonusKind > 0
						&& keyBuffer3[bonusKind] == 0) {
					menuOverlay.selectLevel("int.png", null, 15 + bonusKind,
							1, (int) elapsedTicks);
					bestScore++;
				} else if (bonusKind == 0 && keyBuffer3[bonusKind] == 0) {
					menuOverlay.selectLevel("int.png", null, 15 + bonusKind,
							0, (int) elapsedTicks);
					careerRank = ON;
				} else {
					menuOverlay.selectLevel("int.png", null, 15 + bonusKind,
							2, (int) elapsedTicks);
				}
				keyBuffer3[bonusKind] = (byte) (1);
				StorageUtil.openStore("MS_Unlocked");
				// Saved as six comma-separated numbers, e.g. "1,0,0,0,1,0": bestScore, bestStreak,
				// careerRank, then seen marks for bonus levels 0 to 2.
				StorageUtil.writeString("" + bestScore + "," + bestStreak + ","
						+ careerRank + "," + keyBuffer3[0] + "," + keyBuffer3[1]
						+ "," + keyBuffer3[2]);
				StorageUtil.closeStore();
				StorageUtil.deleteStore("MS_Career");
			} else {
				menuOverlay.selectLevel("int.png", null, -1, -1, 0);
			}
		} else {
			menuOverlay.selectLevel("int.png", null, -1, -1, 0);
		}
		active2 = 0;
		difficulty = -1;
		bonusMode = 0;
		helpState = 0;
		fadeState2 = 0;
		screenState = ON;
		fadeIn();
	}

	public static byte toggleSound() {
		return soundIcon = soundIcon == ON ? (byte) 0 : ON;
	}

	public static byte toggleMusic() {
		return musicIcon = musicIcon == ON ? (byte) 0 : ON;
	}

	public final void setPaused(boolean flag) {
		// screenState 1 is the pause screen; lastInput stores the prior state so resume can
		// restore it.
		if (flag && !paused && active && screenState != 1) {
			if (soundPlayer != null && MenuScreen.soundOn == 1) {
				MusicPlayer.stopMusic();
			}
			if (menuOverlay != null) {
				lastInput = screenState;
				if (difficulty != -1 && screenState == 0) {
					if (active2 == ON || bonusMode == ON
							|| screenState > 0) {
						menuOverlay.showMenu(false);
					} else {
						menuOverlay.showMenu(true);
					}
				}
				screenState = 1;
			}
			if (bonusMode == 0) {
				getElapsed(2);
			}
			fadeOut();
			fadeIn();
		} else if (!flag && screenState == 1) {
			screenState = lastInput;
			lastInput = -1;

			// Music restarts only when returning to active play of a chosen level with no bonus,
			// help, fade or hint showing.
			if (soundPlayer != null && MenuScreen.soundOn == 1
					&& bonusMode == 0 && helpState == 0 && fadeState2 == 0
					&& !hintActive && screenState == 0 && difficulty != -1) {
				soundPlayer.playMusic(bonusType);
			}
			if (bonusMode == 0) {
				getElapsed(2);
			}
			// The extra redraw runs once, on the first resume after the state is marked dirty.
			if (!resumeDone && dirty) {
				resumeDone = true;
				pendingRedraw = 1;
				getElapsed(0);
			}
			currentState = ON;
			fadeOut();
			fadeIn();
		}
		resetCounters();
	}

	private void placeMines(int col, int row) {
		int count = 0;

		for (int x = 0; x < boardCols; x++) {
			for (int y = 0; y < boardRows; y++) {
				// Flags are cleared first so no mine or mark from the last board remains.
				cellFlags[x][y] = 0;
			}
		}
		if (active2 == ON) {
			for (int i = 0; i < mineCoords.length; i++) {
				cellFlags[mineCoords[i][0]][mineCoords[i][1]] |= MINE;
			}
		} else {
			// Each pass reseeds and walks only the first col by row cells, and each free cell gets
			// a mine with about mineThreshold/cellCount odds. With cellCount 100 and threshold 15
			// that is about 15%. Passes repeat until exactly mineCount mines are set, so col*row
			// must be at least mineCount and mineThreshold above 0.
			while (count <= mineCount) {
				random.setSeed(getTime());
				for (int k = 0; k < col; k++) {
					for (int l = 0; l < row; l++) {
						if (count >= mineCount) {
							return;
						}
						if (Math.abs(random.nextInt()
								% cellCount) < mineThreshold
								&& !hasFlag(cellFlags[k][l], MINE)) {
							cellFlags[k][l] |= MINE;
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

		final int heightFixed = (viewHeight << 16) / cellHeight;

		final int widthInt = StorageUtil.roundFixed(widthFixed);
		final int heightInt = StorageUtil.roundFixed(heightFixed);

		// Skip all work when the camera already sits on this cell for the rounded half-sizes.
		if (cameraIndex == x - heightInt - widthInt
				&& scrollY == y - heightInt + widthInt) {
			return;
		}

		animX = 0;
		animY = 0;

		camX = originX - scrollY * cellStepX + cameraIndex * cellStepX;
		camY = scrollY * cellStepY + cameraIndex * cellStepY;
		// The fraction lost by rounding, turned back into pixels, keeps the target centred.
		offsetX2 = (((widthFixed - (widthInt << 16)) * cellWidth)
				+ ((widthFixed - (widthInt << 16)) * audioBank.getTransform() / 2))
				/ 0xffff;
		offsetY2 = (heightFixed - (heightInt << 16)) * cellHeight / 0xffff;
		// Screens 240 wide or smaller use a fixed half-cell offset in place of the computed one.
		if (screenWidth <= 240) {
			offsetX2 = cellWidth / 2;
		}

		if (x == cursorCells[activeIndex][0] && y == cursorCells[activeIndex][1]) {
			cameraMode = 1;
		} else if (x == cursorHome[0] && y == cursorHome[1]) {
			cameraMode = 2;
		}
	}

}
