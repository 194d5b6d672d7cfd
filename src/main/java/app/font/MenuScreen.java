/*
 * Runs the game's front end: a timed logo sequence, first-run prompts, table-driven option
 * screens, per-level best-time tables with three-letter name entry, sliders for a custom board,
 * and an ending screen. The host calls paint every frame and calls handleKey with a bit mask of
 * keys. Both methods test the modal flags in the same order, so only one mode draws and takes
 * input at a time. loadScreen makes a screen current by pointing optionLabels and optionActions at
 * one row of screenLayouts. handleKey then turns the selected action code into another screen, a
 * popup or a host call. Settings are kept as a digit string and best times as a comma list, each
 * through StorageUtil open, read or write, close calls.
 */
package app.font;

import SoldaLin.FontCache;
import SoldaLin.JAmain;
import app.audio.MusicPlayer;
import app.storage.StorageUtil;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static, so any second instance shares screen, selection, title queue and score
 * state with the first; per-instance fields include the selector geometry, sliders, logo phase and
 * ending state.
 */
public final class MenuScreen {
	/**
	 * The owning FontCache; fades, game starts, tutorial flags and key timing all go through it.
	 */
	private FontCache host = null;

	/**
	 * Stays null until handleKey copies FontCache.soundPlayer, which happens once no sound reload
	 * is pending; the sound-mode action uses it to play a confirmation effect.
	 */
	private MusicPlayer soundPlayer;

	/**
	 * Indexed by screen id 0 to 16; each entry pairs label text ids with action codes of equal
	 * length. An action of -1 marks a disabled entry, which gets a different frame style. Entries
	 * are rewritten at runtime: screen 2 labels for sound, animation, vibration and controls,
	 * screen 5 entry 2 and screen 16 entry 0. Because optionLabels aliases these arrays, the
	 * rewrites persist. Screens 6, 8, 9 and 10 all use actions 24 and 25, which handleKey tells
	 * apart by screen id.
	 */
	private static int[][][] screenLayouts = {
		{ { 44, 4, 6, 7, 87 }, { 0, 1, 2, 3, 4 } },
		{ { 9, 6, 42, 11 }, { 26, 27, 28, 29 } },
		{ { 13, 14, 16, 152 }, { 35, 36, 37, 39 } },
		{ { 1, 0, 23, 89, 5 }, { 5, 6, 7, 8, 9 } },
		{ { 46, 48, 49 }, { 10, 11, 12 } },
		{ { 18, 24, 146, 3, 6 }, { 19, 20, 21, 22, 23 } },
		{ { 34, 33 }, { 24, 25 } },
		{ { 58, 59, 60, 61, 62 }, { 33, 33, 33, 33, 33 } },
		{ { 34, 33 }, { 24, 25 } },
		{ { 34, 33 }, { 24, 25 } },
		{ { 34, 33 }, { 24, 25 } },
		{ { 1, 0 }, { 31, 32 } },
		{ { 26, 27, 28 }, { 18, 18, 18 } },
		{ { 9, 6, 42, 11 }, { 26, 27, 28, 29 } },
		{ { 26, 27, 28, 147 }, { 13, 14, 15, 16 } },
		{ { 148, 149, 150 }, { 17, 17, 17 } }, 
		{{153},{34}}};
 
	/**
	 * Screen the back key or a confirm screen returns to; -1 when there is none.
	 */
	private static byte backScreen;
	/**
	 * 1 or 2 draws the left or right table arrow in white for a single frame after a table switch;
	 * paint resets it to 0 after drawing.
	 */
	private static byte arrowFocus = 0; 
	/**
	 * Toggled every 500 ms while the table is shown, and forced on by each letter change during
	 * name entry.
	 */
	private static boolean blinkOn = false; 

	/**
	 * At most one scrolling text panel. While it is non-null, handleKey sends keys to it and paint
	 * draws it over the menu, then releases it once draw reports that it has finished.
	 */
	private static TextPanel popup = null; 
	private static int[] optionLabels;
	private static int[] optionActions;

	/**
	 * One lock per option slot. Five slots match the longest layout. A locked entry is neither
	 * drawn nor reachable with up and down, and loadScreen clears every lock before a screen sets
	 * its own.
	 */
	private static byte[] optionLocked = { 0, 0, 0, 0, 0 };
	/**
	 * The three values passed in order to startClassicGame from screen 15: the first two are kept
	 * within 2 to 40, the third within 1 and their product minus 1.
	 */
	private int[] sliderValues = new int[3]; 
	/**
	 * Index into sliderDelays, raised as a key is held longer; sliderHold counts repeats up to 15.
	 */
	private byte sliderLevel;
	private byte sliderHold; 
	/**
	 * Milliseconds between repeats at each sliderLevel; 0 means a change on every handleKey call.
	 */
	private short[] sliderDelays = { 400, 250, 0 };

	/**
	 * Back target saved before the language screen (7) or controls screen (16) opens, so the way
	 * back to settings screen 2 keeps the settings screen's own back target.
	 */
	private static byte returnScreen = -1;
	/**
	 * Index into languageFiles, also written as digit 2 of the settings record.
	 */
	public byte languageIndex = -1;
	/**
	 * Selection for the next loadScreen to start on; consumed once and reset to -1.
	 */
	private byte pendingLanguage = -1;

	public static final String[] languageFiles = new String[] { "eng.lng", "fre.lng", "ger.lng", "ita.lng", "spa.lng" };

	/**
	 * 18 tables of ten rows. Each row holds a three-letter name and a time in seconds as a string,
	 * sorted ascending. loadScores overwrites these defaults. Tables 0 to 14 are reached through
	 * levelGrid; 15 to 17 are used directly.
	 */
	private static String[][][] scoreTable = {
		{ { "XAA", "47" }, { "XAB", "52" }, { "XAC", "53" }, { "XAD", "55" }, { "XAE", "72" }, { "XAF", "75" }, { "XAG", "109" }, { "XAH", "118" }, { "XAI", "121" }, { "XAJ", "132" } },
		{ { "XAK", "66" }, { "XAL", "70" }, { "XAD", "85" }, { "XAM", "89" }, { "XAN", "95" }, { "XAO", "109" }, { "XAP", "122" }, { "XAQ", "150" }, { "XAR", "158" }, { "XAS", "164" } },
		{ { "XAT", "162" }, { "XAM", "181" }, { "XAC", "183" }, { "XAU", "192" }, { "XAK", "201" }, { "XAG", "213" }, { "XAV", "220" }, { "XAW", "223" }, { "XAX", "242" }, { "XAB", "245" } },
		{ { "XAH", "110" }, { "XAC", "112" }, { "XAD", "117" }, { "XAY", "121" }, { "XAZ", "133" }, { "XBA", "149" }, { "XAT", "153" }, { "XBB", "154" }, { "XAX", "161" }, { "XAQ", "180" } },
		{ { "XAS", "134" }, { "XBC", "135" }, { "XBD", "142" }, { "XBE", "150" }, { "XBF", "151" }, { "XBG", "162" }, { "XBH", "178" }, { "XAI", "181" }, { "XBI", "184" }, { "XBJ", "195" } },
		{ { "XAN", "237" }, { "XAI", "242" }, { "XAK", "253" }, { "XBK", "269" }, { "XBL", "275" }, { "XAA", "279" }, { "XBM", "283" }, { "XAG", "299" }, { "XAH", "323" }, { "XBN", "334" } },
		{ { "XAB", "155" }, { "XAJ", "159" }, { "XAW", "163" }, { "XAK", "177" }, { "XAX", "192" }, { "XBB", "196" }, { "XBO", "209" }, { "XBN", "214" }, { "XAD", "236" }, { "XAM", "252" } },
		{ { "XAN", "213" }, { "XBC", "219" }, { "XAS", "222" }, { "XBO", "230" }, { "XBL", "252" }, { "XAV", "263" }, { "XAX", "274" }, { "XAB", "297" }, { "XAD", "299" }, { "XAE", "302" } },
		{ { "XAF", "250" }, { "XAE", "254" }, { "XAL", "270" }, { "XBP", "273" }, { "XBQ", "278" }, { "XBR", "282" }, { "XAX", "298" }, { "XBS", "324" }, { "XBT", "335" }, { "XBL", "358" } },
		{ { "XBA", "303" }, { "XAE", "314" }, { "XAB", "320" }, { "XAC", "323" }, { "XAN", "342" }, { "XBN", "343" }, { "XAD", "351" }, { "XBT", "354" }, { "XBU", "358" }, { "XBL", "383" } },
		{ { "XAB", "310" }, { "XAA", "312" }, { "XAM", "325" }, { "XAK", "328" }, { "XAC", "349" }, { "XAT", "350" }, { "XAG", "352" }, { "XBO", "355" }, { "XBB", "359" }, { "XBM", "372" } },
		{ { "XBD", "555" }, { "XBF", "562" }, { "XAS", "571" }, { "XBC", "623" }, { "XBV", "641" }, { "XBW", "683" }, { "XBX", "685" }, { "XAB", "711" }, { "XAC", "720" }, { "XAX", "776" } },
		{ { "XBB", "398" }, { "XAT", "405" }, { "XAG", "432" }, { "XAB", "443" }, { "XBO", "467" }, { "XAM", "504" }, { "XAD", "507" }, { "XBY", "513" }, { "XAH", "520" }, { "XAJ", "525" } },
		{ { "XAW", "454" }, { "XBZ", "464" }, { "XBU", "492" }, { "XBL", "508" }, { "XBK", "515" }, { "XAO", "532" }, { "XAM", "535" }, { "XAP", "552" }, { "XAD", "574" }, { "XAL", "590" } },
		{ { "XAJ", "841" }, { "XBO", "920" }, { "XBK", "923" }, { "XBN", "983" }, { "XAC", "994" }, { "XAK", "1042" }, { "XCA", "1048" }, { "XBD", "1059" }, { "XAG", "1061" }, { "XBM", "1199" } },
		{ { "XAD", "960" }, { "XAN", "1110" }, { "XAT", "1152" }, { "XCB", "1374" }, { "XAP", "1515" }, { "XCC", "1588" }, { "XAG", "1719" }, { "XAF", "1847" }, { "XAH", "2000" }, { "XAO", "2210" } },
		{ { "XAD", "1080" }, { "XBO", "1351" }, { "XAJ", "1577" }, { "XAW", "1763" }, { "XAK", "1835" }, { "XBH", "1944" }, { "XBB", "2118" }, { "XBN", "2320" }, { "XAS", "2465" }, { "XAI", "2581" } },
		{ { "XAD", "2160" }, { "XAL", "2429" }, { "XBO", "2557" }, { "XAT", "2925" }, { "XAB", "3321" }, { "XAN", "3619" }, { "XAF", "3949" }, { "XAM", "4240" }, { "XBL", "4471" }, { "XAS", "4527" } },


	}; 

	private static Image background = null;
	/**
	 * Copy of the previous table while the table-switch animation runs; null when no animation is
	 * running.
	 */
	private static String[][] scoreAnimation; 
	private static byte scoreAnimStep = 0; 
	/**
	 * Timer shared by the table blink, name entry and the four-second delay on the ending screen.
	 */
	private long lastTickTime; 

	public static Image splash = null; 
	private static Image splashFrames = null; 

	private static byte selectedIndex;

	/**
	 * Current screen id, which is also the row of screenLayouts in use.
	 */
	private static byte screenId; 

	private static String resourcePath = ""; 
	private static String backgroundName = ""; 

	/**
	 * Start time of the current logo phase; -1 means the sequence is over, so normal menus paint
	 * and take keys.
	 */
	private static long transitionStart = -1; 


	/**
	 * Table shown or written, 0 to 17.
	 */
	private static int levelIndex; 
	/**
	 * Maps row 0 to 4 and column 0 to 2 to table row*3+col; for example row 2, column 1 gives 7.
	 */
	private static int[][] levelGrid = { { 0, 1, 2 }, { 3, 4, 5 }, { 6, 7, 8 }, { 9, 10, 11 }, { 12, 13, 14 } }; 

	private static int selectedRow; 
	private static int selectedCol; 
	/**
	 * Row where a new time was inserted, or -1 when the time did not qualify.
	 */
	private static int highlightedRow = -1; 
	private static String playerName = "AAA"; 
	/**
	 * Last text given to addMessage; a repeat that matches it ignoring case is dropped.
	 */
	private static String lastTitle = null; 

	private static String popupTitle = ""; 
	/**
	 * Title to restore when the table list is closed.
	 */
	private static String pendingTitle = ""; 
	/**
	 * Sliding title queue of Object[]{text, Integer x}, with the newest entry at index 0.
	 */
	private static Vector messages = new Vector(3, 1); 

	/**
	 * Frame counter 0 to 6 that controls the blink of the name-entry cursor.
	 */
	private static long cursorBlinkTicks = 0; 
	/**
	 * Top offset for popups: font height plus 13.
	 */
	private static int menuTop; 

	/**
	 * 0 or 1; with effectsEnabled it is passed to MusicPlayer.setEnabled whenever the sound mode
	 * changes.
	 */
	public static byte musicEnabled = 0;
	public static byte effectsEnabled = 0;

	/**
	 * For these flags 1 means the prompt is up; 0 and -1 mean it is not. The language handler
	 * checks showingAnimationQuestion against -1 to decide whether to ask the animation question
	 * next.
	 */
	private static byte showingSoundQuestion = 0;
	private static byte showingLanguage = 1;
	/**
	 * -1 when no tutorial prompt is shown, otherwise the tutorial index 0 to 2 being offered.
	 */
	private static byte showingConfirm = -1;
	private static byte showingAnimationQuestion = 0;
	private static byte showingLink = 0;
	private static byte showingList = 0;
	private static byte showingUrlError = 0;
	private String urlText = null;

	/**
	 * 1 while the three-letter name for a new time is being entered.
	 */
	private static int nameEditing = 0; 
	/**
	 * Sound mode 0 to 3, stepped by action 35.
	 */
	private static int soundMode = 0;
	/**
	 * Cursor position 0 to 2 in playerName; reaching 3 commits the name.
	 */
	private static int charIndex = 0; 
	private static char currentChar = 'A'; 
	/**
	 * Selector bar geometry; updateAnimation eases panelY and panelWidth toward targetY and
	 * targetWidth.
	 */
	private int panelX = 0;
	private int panelY = 79; 
	public int targetY = 79;
	public int targetWidth = 0; 
	private int panelWidth = 0; 


	private static int screenWidth;
	private static int screenHeight;
	/**
	 * One row per option slot: {current width, target width, current x, target x}, eased by
	 * updateAnimation and set by drawOptions.
	 */
	private static int[][] slideBounds = { { 0, 0, 2, 2 }, { 0, 0, 2, 2 }, { 0, 0, 2, 2 }, { 0, 0, 2, 2 }, { 0, 0, 2, 2 } }; 
	private int arrowWidth = 22;
	/**
	 * Logo phase; the sequence runs 2 then 0, and the end of phase 0 ends the sequence.
	 */
	private byte transitionPhase = 1;
	/**
	 * Set by screens 4 and 5 when a saved game record exists; it changes where actions 11, 19, 20
	 * and 21 lead.
	 */
	private byte hasSave = 0;
	/**
	 * Makes sure fadeOut is requested only once per phase end; the sound prompt also requires it
	 * to be 1.
	 */
	private static byte fadeArmed = 1;
	/**
	 * Target for the yes choice on confirm screen 10: 1 and 3 open game setups, 10 opens screen
	 * 14.
	 */
	private byte jumpTarget = -1;
	private Image previewImage;
	private Image arrowImage;
	private Image endingImage = null;
	/**
	 * Ending shown on the ending screen, or -1 when none is shown.
	 */
	private int endingIndex = -1;

	/**
	 * Frame 0 to 3 of the four-frame logo strip.
	 */
	private int splashFrame = 0;

	/**
	 * Restores settings, loads a language table and the saved times, then starts the logo timer
	 * and screen 0. Whatever the record held, the constructor ends with language 0, the language
	 * prompt off and the sound question up. paint's prompt branch therefore shows that question
	 * before anything else.
	 */
	private MenuScreen(FontCache game, String resPath, String imageName, String musicPath) {
		lastTickTime = FontCache.getTime();
		background = null;
		splash = null;
		splashFrames = null;
		host = game;
		// menuTop ends up at font height plus 13, the vertical start used for popups.
		menuTop = BitmapFont.getFontHeight() + 5;
		menuTop += 8;
		StorageUtil.openStore("MS_Settings");
		String settings = StorageUtil.readString();
		// A missing record, or one shorter than two characters, is treated as a first run.
		// Otherwise the code parses positions up to 7, so the record needs at least eight digits.
		if ((settings == null) || (settings.length() < 2)) {
			StorageUtil.loadTable(resPath + languageFiles[0]);
		} else {
			// Digit 2 of the record is not consulted; language 0 is loaded, and pendingLanguage
			// makes the next loadScreen start on entry 0.
			languageIndex = 0; 
			StorageUtil.loadTable(resPath + languageFiles[languageIndex]);
			if (languageIndex != -1) {
				pendingLanguage = languageIndex;
			}
			languageIndex = -1;

			FontCache.animationsOff = Byte.parseByte("" + settings.charAt(0));
			FontCache.vibrationOn = Byte.parseByte("" + settings.charAt(1));
			host.tutorialFlags[0] = Byte.parseByte("" + settings.charAt(3));
			host.tutorialFlags[1] = Byte.parseByte("" + settings.charAt(4));
			host.tutorialFlags[2] = Byte.parseByte("" + settings.charAt(5));
			host.tutorialFlags[3] = Byte.parseByte("" + settings.charAt(6));
			
			// With a record present, the animation, link and URL-error prompts are set to -1.
			showingConfirm = -1;
			showingLanguage = 1;
			showingAnimationQuestion = -1;
			FontCache.diagonalControls = Byte.parseByte("" + settings.charAt(7));
			
			showingLink = -1;
			showingSoundQuestion = 0;
			showingUrlError = -1;
		}
		StorageUtil.closeStore();
		loadScores(); 
		JAmain.collectGarbage();
		// A transitionStart other than -1 makes loadScreen skip the background image and makes
		// paint run the logo sequence; the image is loaded when phase 0 ends.
		transitionStart = FontCache.getTime();
		loadScreen(resPath, imageName, 0, -1);
		targetY = 100; 
		panelY = 100; 
		// The bar starts at y 100 with the width of the selected label plus 5, so the first frames
		// have a value to ease from.
		panelWidth = (targetWidth = FontCache.font.stringWidth(StorageUtil.getText(optionLabels[selectedIndex])) + 5);
		optionLabels = screenLayouts[7][0]; 
		optionActions = screenLayouts[7][1]; 
		languageIndex = 0; 
		showingLanguage = 0;
		optionLabels = screenLayouts[0][0]; 
		optionActions = screenLayouts[0][1]; 
		showingSoundQuestion = 1;
		showingAnimationQuestion = 0;
		StorageUtil.openStore("MS_Settings");
		// The settings record is one character per field: 0 animationsOff, 1 vibrationOn, 2
		// languageIndex, 3 to 6 tutorialFlags[0..3], 7 diagonalControls. Every value must stay a single
		// digit from 0 to 9. A value of -1 or 10 would shift every later position, and the charAt
		// reads elsewhere would then pick the wrong field.
		StorageUtil.writeString("" + FontCache.animationsOff + FontCache.vibrationOn + languageIndex + host.tutorialFlags[0] + host.tutorialFlags[1] + host.tutorialFlags[2] + host.tutorialFlags[3] + FontCache.diagonalControls);
		StorageUtil.closeStore();
		selectedIndex = 0; 
		// Without the URL app property, entry 4 of the main menu is hidden.
		if ((FontCache.gameMidlet.getAppProperty("GMG-URL") == null) && (showingLanguage == 0)) {
			optionLocked[4] = 1;
		}
	}

	public MenuScreen(FontCache game, String resPath, String imageName) {
		this(game, resPath, imageName, null); 
	}


	/**
	 * Called after a level with the background to show, the level's row and column, and the time
	 * in seconds. Passing -1 for row or column records nothing. Rows of 15 or more select tables
	 * 15 to 17 directly and also set endingIndex, which makes paint show the ending screen.
	 */
	public final void selectLevel(String bgName, String musicPath, int row, int column, int time) {
		loadScores(); 
		highlightedRow = -1; 
		if ((row != -1) && (column != -1)) {
			selectedRow = row;
			selectedCol = column;
			if (row >= 15) {
				levelIndex = row; 
				endingIndex = column; 
				lastTickTime = FontCache.getTime();
			} else {
				levelIndex = levelGrid[row][column]; 
			}

			// The rows shift while the new time is inserted, so the old rows are copied first.
			String[][] backupTable = new String[10][2];
			for (int r = 0; r < 10; r++) {
				backupTable[r][0] = scoreTable[levelIndex][r][0];
				backupTable[r][1] = scoreTable[levelIndex][r][1];
			}

			// Finds the first row whose time is equal to or greater than the new time, so a tie
			// goes above the old entry. Example: with times 47, 52, 53 and a new time of 50, row 1
			// is chosen. Rows 1 to 8 move down one place and the last row is dropped.
			for (int r = 0; r < 10; r++) {
				if (time <= Integer.parseInt(backupTable[r][1])) {
					highlightedRow = r;
					break;
				}

			}

			// No qualifying row leaves the table as it was, with no name entry.
			if (highlightedRow == -1) {
				nameEditing = 0;
			} else {
				nameEditing = 1;
				// The name column of the new row keeps the old name until handleKey writes
				// playerName there on commit.
				scoreTable[levelIndex][highlightedRow][1] = String.valueOf(time);
				charIndex = 0;
				currentChar = 'A';
				lastTickTime = FontCache.getTime();

				for (int r = highlightedRow; r < 9; r++) {
					scoreTable[levelIndex][r + 1][0] = backupTable[r][0];
					scoreTable[levelIndex][r + 1][1] = backupTable[r][1];
				}

				playerName = "AAA";
			}

		}

		// Always goes back to screen 0 with the given background.
		loadScreen(resourcePath, bgName, 0, -1);
		if (soundPlayer != null) {
			MusicPlayer.stopMusic();
			soundPlayer.stopPlayer();
		}

		// While the list or name entry is shown, the level title is queued and the previous title
		// is kept for restoring later.
		if ((showingList == 1) || (nameEditing == 1)) {
			pendingTitle = lastTitle;
			addMessage(buildLevelTitle());
		}
	}

	/**
	 * backFlag true opens screen 1 and false opens screen 13, which hides entries 2 and 4; both
	 * use the same image.
	 */
	public final void showMenu(boolean backFlag) {
		if (FontCache.checkSum15Mismatch()) {
			return;
		}
		
		String menuImage = "sf_menu.png"; 

		if(backFlag) {
			loadScreen(resourcePath, menuImage, 1, -1); 
		} else {
			loadScreen(resourcePath, menuImage, 13, -1); 
		} 
	}

	/**
	 * imageName is the background image file. previousScreen is stored as backScreen,
	 * which screen 6 and the settings back key use to choose where to go.
	 */
	public final void loadScreen(String resPath, String imageName, int screenTypeMode, int previousScreen) {
		screenId = (byte) screenTypeMode; 
		resourcePath = resPath; 
		backScreen = (byte) previousScreen; 
		backgroundName = imageName; 
		// The image is loaded only after the logo sequence and with no sound reload pending. A
		// null or empty name keeps the current background, so screens opened with null reuse it.
		if(transitionStart == -1 && !FontCache.soundReloadPending && (imageName != null) && !imageName.equals("")) {
			background = StorageUtil.loadImage(resPath + imageName);
		} 
		selectedIndex = 0;
		
		// pendingLanguage overrides the default selection once.
		if(pendingLanguage != -1) {
			selectedIndex = pendingLanguage; 
			pendingLanguage = -1; 
		} 
		hasSave = 0; 
		for (int mi = 0; mi < optionLocked.length; mi++) {
			optionLocked[mi] = 0;
		}
		
		// These are references into screenLayouts, not copies, so any write through optionLabels
		// or optionActions changes the shared table.
		optionLabels = screenLayouts[screenTypeMode][0]; 
		optionActions = screenLayouts[screenTypeMode][1]; 
		switch(screenTypeMode) {
			case 0: 
				// An empty title slides the current one off screen.
				addMessage(""); 
				if (FontCache.gameMidlet.getAppProperty("GMG-URL") == null && (showingLanguage == 0)) { 
					optionLocked[4] = 1; 
				} 
				break;
			case 1: 
				addMessage(StorageUtil.getText(50)); 
				break;
			case 2:  
				addMessage(StorageUtil.getText(4));
				String settings;

				StorageUtil.openStore("MS_Settings");
				settings = StorageUtil.readString();
				
				StorageUtil.closeStore();
				// Digit 0 '1' selects animation label 40, digit 1 '1' selects vibration label 16,
				// and digit 7 '0' selects controls label 152. Without a record only the animation
				// label follows the current flag.
				if (settings != null) {
					if (settings.charAt(0) == '1') {
						screenLayouts[2][0][1] = 40;
						FontCache.animationsOff = 1;
					} else {
						screenLayouts[2][0][1] = 41;
						FontCache.animationsOff = 0;
					}
					
					// 1. VIBRACION
					if (settings.charAt(1) == '1') {
						screenLayouts[2][0][2] = 16; 
						FontCache.vibrationOn = 1;
					} else {
						screenLayouts[2][0][2] = 22;
						FontCache.vibrationOn = 0;
					}
					
					if (settings.charAt(7) == '0') {
						screenLayouts[2][0][3] = 152;
					} else {
						screenLayouts[2][0][3] = 153;
					}
				} else { 
					screenLayouts[2][0][1] = (FontCache.animationsOff == 1) ? 40 : 41; 
				} 
				 
				break;
			case 3: 
				addMessage(StorageUtil.getText(44)); 
				break;
			case 4: 
				addMessage(StorageUtil.getText(17));
				StorageUtil.openStore("MS_Career");
				// No career record: entry 0 is hidden and the selection starts on entry 1.
				if (StorageUtil.readString() == null) { 
					selectedIndex = 1; 
					optionLocked[0] = 1; 
				} else { 
					hasSave = 1; 
				} 
				StorageUtil.closeStore(); 
				break;
			case 5: 
				addMessage(StorageUtil.getText(0));
				StorageUtil.openStore("MS_FreePlay");
				// Entry 2 becomes label 180 with action -1 (shown disabled) until classicUnlocked
				// is set. The write lands in screenLayouts[5], and each visit sets it again.
				if (host.classicUnlocked == 0) { 
					optionLabels[2] = 180; 
					optionActions[2] = -1; 
				} else {
					optionLabels[2] = 146; 
					optionActions[2] = 21; 
				} 
				// With a free-play record, entry 3 is selected; without one, entry 3 is hidden.
				if (StorageUtil.readString() != null) { 
					hasSave = 1; 
					selectedIndex = 3; 
				} else { 
					optionLocked[3] = 1; 
				} 
				StorageUtil.closeStore(); 
				break;
			case 6: 
				// The title depends on whether this exit confirm was opened from the main menu.
				if(previousScreen == 0) {
					addMessage(StorageUtil.getText(71)); 
				} else {
					addMessage(StorageUtil.getText(12)); 
				}
				break;
			case 7: 
				addMessage(StorageUtil.getText(57));
				selectedIndex = languageIndex; 
				break;
			case 8: 
				addMessage(StorageUtil.getText(51)); 
				break;
			case 9: 
				addMessage(StorageUtil.getText(54)); 
				break;
			case 10: 
				addMessage(StorageUtil.getText(73)); 
				break;
			case 11: 
				addMessage(StorageUtil.getText(89)); 
				break;
			case 12: 
				addMessage(StorageUtil.getText(21));
				// Loads the marker drawn after finished entries by drawOptions.
				arrowImage = StorageUtil.loadImage(resPath + "V.png"); 
				break;
			case 13: 
				addMessage(StorageUtil.getText(50)); 
				optionLocked[4] = (optionLocked[2] = 1); 
				break;
			case 14: 
				addMessage(StorageUtil.getText(146)); 
				break;
			case 15: 
				addMessage(StorageUtil.getText(146) + " - " + StorageUtil.getText(147));
				// All three custom values start at 10, and acceleration starts from the slowest
				// level.
				sliderValues[0] = (sliderValues[1] = (sliderValues[2] = 10)); 
				sliderLevel = 0;
				break;
			case 16: 
				addMessage(StorageUtil.getText(154)); 
				// No break follows this case; it falls into default, which only breaks.
				if (FontCache.diagonalControls == 0) { 
					optionLabels[0] = 152; 
				} else { 
					optionLabels[0] = 153; 
				} 
				previewImage = StorageUtil.loadImage(resPath + "anteprime.png"); 
				arrowImage = StorageUtil.loadImage(resPath + "arrow.png"); 
			default:
				break;
		}
		JAmain.collectGarbage();
	}

	/**
	 * Draws a centred question with the two choice labels in the bottom banners. The shorter label
	 * is padded with spaces to the same character count. Example: "Yes" and "No" give the right
	 * banner one leading space. The difference must fit in the padding literals, 28 and 22
	 * characters, or substring throws.
	 */
	private static void drawSplitText(Graphics canvas, String mainText, String leftLabel, String rightLabel, String footerText) {
		BitmapFont.drawString(canvas, mainText, (screenWidth - FontCache.font.stringWidth(mainText)) / 2, screenHeight / 2);

		if (rightLabel.length() > leftLabel.length()) {
			drawRightBanner(canvas, rightLabel);
			drawBanner(canvas, leftLabel + "                            ".substring(0, rightLabel.length() - leftLabel.length()));
		} else {
			drawBanner(canvas, leftLabel);
			drawRightBanner(canvas, "                      ".substring(0, leftLabel.length() - rightLabel.length()) + rightLabel);
		}

		if (footerText != null) {
			BitmapFont.drawString(canvas, footerText, (screenWidth - FontCache.font.stringWidth(footerText)) / 2, screenHeight / 2 + BitmapFont.getFontHeight() + 1);
		}

	}

	public final void paint(Graphics canvas, int width, int height) {
		screenWidth = width; 
		screenHeight = height; 
		BitmapFont.getFontHeight();
		BitmapFont.getFontHeight();
		// Any open prompt, confirm or ending sends painting to the modal branch at the end of the
		// method.
		if(showingSoundQuestion != 1 && (showingLanguage != 1) && (showingAnimationQuestion != 1) && (showingLink != 1) && (showingUrlError != 1) && showingConfirm < 0 && ((endingIndex < 0)))
		{
			// Nothing is drawn while the host fades out.
			if (host.isFadeOut()) {
				return;
			}

			// menu normal o tabla de records, una vez terminada la secuencia de logos
			if(transitionStart == -1 && !FontCache.soundReloadPending) { 

				canvas.setColor(13158); 
				canvas.fillRect(0, 0, width, height); 
				if (background != null && showingList == 0 && nameEditing == 0) { 
					// Anchor 17 is HCENTER|TOP, so the image is centred on width/2 at the top.
					canvas.drawImage(background, width >> 1, 0, 17); 
				} 

				if (showingList != 1 && nameEditing != 1) { 
					drawOptions(canvas); 

					if(screenId == 16) { 

						// Screen 16 draws a control diagram two font lines above the bottom: a
						// 24×61 preview region inside the arrow image, with corner digits chosen
						// by diagonalControls.
						int arrx = width - arrowImage.getWidth() >> 1;
						int arry = height  - arrowImage.getHeight() - 2*(BitmapFont.getFontHeight());
						canvas.drawImage(arrowImage, arrx, arry, 0); 
						canvas.drawRegion(previewImage, 0, 0, 24, 61, 0, arrx + (arrowImage.getWidth() - 24 >> 1), arry + (arrowImage.getHeight() >> 1) - previewImage.getHeight() + 4, 0); 
						if (FontCache.diagonalControls == 0) { 
							BitmapFont.drawString(canvas, "4", arrx - FontCache.font.stringWidth("4"), arry - BitmapFont.getFontHeight());
							BitmapFont.drawString(canvas, "2", arrx + arrowImage.getWidth(), arry - BitmapFont.getFontHeight());
							BitmapFont.drawString(canvas, "8", arrx - FontCache.font.stringWidth("8"), arry + arrowImage.getHeight());
							BitmapFont.drawString(canvas, "6", arrx + arrowImage.getWidth(), arry + arrowImage.getHeight());
						} else { 
							BitmapFont.drawString(canvas, "1", arrx - FontCache.font.stringWidth("4"), arry - BitmapFont.getFontHeight());
							BitmapFont.drawString(canvas, "3", arrx + arrowImage.getWidth(), arry - BitmapFont.getFontHeight());
							BitmapFont.drawString(canvas, "7", arrx - FontCache.font.stringWidth("8"), arry + arrowImage.getHeight());
							BitmapFont.drawString(canvas, "9", arrx + arrowImage.getWidth(), arry + arrowImage.getHeight());
						} 
					} 

					String rightText = null; 
					if(screenId == 0) {
						rightText = StorageUtil.getText(71); 
					} else if(screenId == 1 || screenId == 13) {
						rightText = StorageUtil.getText(10); 
					} else {
						rightText = StorageUtil.getText(15); 
					}

					// An open popup replaces the banners for this frame; its title is drawn no
					// higher than y 5.
					if(popup != null) { 
						boolean popupFinished = popup.draw(canvas); 
						if(popup.originY > 5) { 
							drawMenuItem(canvas, popupTitle, popup.originX, popup.originY); 
						} else {
							drawMenuItem(canvas, popupTitle, popup.originX, 5); 
						}  
						drawRightBanner(canvas, StorageUtil.getText(15)); 
						if (popupFinished) { 
							popup.release(); 
							popup = null; 
						} 
						return; 
					} 

					String leftText = StorageUtil.getText(75); 
					if(screenId == 15) {
						leftText = StorageUtil.getText(151); 
					}

					// Pads the shorter banner to equal length; the padding literals limit the
					// difference to 19 and 28 characters.
					if (leftText.length() > rightText.length()) { 
						drawBanner(canvas, leftText); 
						drawRightBanner(canvas, "                   ".substring(0, leftText.length() - rightText.length()) + rightText); 
					} else { 
						drawBanner(canvas, leftText + "                            ".substring(0, rightText.length() - leftText.length())); 
						drawRightBanner(canvas, rightText); 
					}

					return; 
				} 

				//----------- PANTALLA DE SCORES DEL JUEGO ----------//
				int rowHeight = BitmapFont.getFontHeight(); 

				drawMessages(canvas, 0 ); 
				if(screenId == 3) { 
					drawRightBanner(canvas, StorageUtil.getText(15)); 
				} 

				// Ten rows centred vertically and then raised 20 px; during name entry one more
				// row up, to leave room for the hint lines.
				int tableTop = ((height - 10*rowHeight) / 2) - 20; 
				int tableLeft = ((width - ( FontCache.smallFont.stringWidth("WWWW")+FontCache.smallFont.stringWidth("00000000000000")+35 ))/2) + 20; 
				String[][] levelScores = scoreTable[levelIndex];

				if(nameEditing == 1)
					tableTop -= rowHeight;

				// Each letter sits centred in a cell as wide as "W", so names line up in columns.
				int nameGap = FontCache.smallFont.stringWidth("W");

				for (int ly = 0; ly < 10; ly++) { //-- dibuja top 10
					//dibuja nombre en top
					if ((nameEditing == 1) && (highlightedRow == ly)) {
						//--- dibuja el nombre y el caracter parpadeando si es necesario
						int charX = 0;
						for (int ci = 0; ci < playerName.length(); ci++) {
							String letter = String.valueOf(playerName.charAt(ci));

							// The cursor letter is drawn while the counter is 0 to 2 and hidden
							// from 3 to 6. At 6 the counter resets without drawing, so the letter
							// shows on 3 of every 7 frames.
							if (charIndex == ci) {
								if (cursorBlinkTicks < 3) {
									BitmapFont.drawString(canvas, letter, tableLeft + charX + (nameGap - FontCache.smallFont.stringWidth(letter) >> 1), tableTop + (ly * rowHeight));
									cursorBlinkTicks++;
								} else if (cursorBlinkTicks < 6) {
									cursorBlinkTicks++;
								} else {
									cursorBlinkTicks = 0;
								}
							}
							else {
								BitmapFont.drawString(canvas, letter, tableLeft + charX + (nameGap - FontCache.smallFont.stringWidth(letter) >> 1), tableTop + (ly * rowHeight));
							}
							
							charX += nameGap;
						}
					}
					else
					{
						int charX = 0;
						// The loop length comes from playerName, so each stored name needs at
						// least three characters.
						for (int ci = 0; ci < playerName.length(); ci++) {
							String letter;

							if (scoreAnimation != null) 
								letter = ""+scoreAnimation[ly][0].charAt(ci);
							else
								letter = ""+levelScores[ly][0].charAt(ci);
							BitmapFont.drawString(canvas, letter, tableLeft + charX + (nameGap - FontCache.smallFont.stringWidth(letter) >> 1), tableTop + (ly * rowHeight));
							
							charX += nameGap;
						}
					}

					int totalTime; 
					if (scoreAnimation != null) 
						totalTime = Integer.valueOf(scoreAnimation[ly][1]).intValue(); 
					else 
						totalTime = Integer.valueOf(levelScores[ly][1]).intValue(); 
					// Times are in seconds; 125 gives 2 minutes and 5 seconds.
					int seconds = totalTime % 60; 
					int minutes = totalTime / 60; 
					String timeText;
					int textX = tableLeft + FontCache.smallFont.stringWidth("WWWW"); 
					int textY = tableTop + (ly * rowHeight); 
					// Minutes are drawn only when above zero; leading '0' characters from padLeft
					// become spaces so minutes right-align in a three-digit field.
					if (minutes > 0) { 
						timeText = FontCache.padLeft(String.valueOf(minutes), 3); 
						if (timeText.startsWith("00")) { 
							timeText = "  " + timeText.substring(2);
						} else if (timeText.startsWith("0")) { 
							timeText = " " + timeText.substring(1); 
						} 
						BitmapFont.drawString(canvas, timeText, textX, textY); 
					} 
					textX += FontCache.smallFont.stringWidth("000") + BitmapFont.metrics[2][1];
					if (minutes > 0) {
						BitmapFont.drawString(canvas, StorageUtil.getText(160), textX, textY);
					}
					textX += FontCache.smallFont.stringWidth(StorageUtil.getText(160) + "  "); 
					timeText = FontCache.padLeft(String.valueOf(seconds), 2); 
					// Seconds are right-aligned within the width of "00".
					BitmapFont.drawString(canvas, timeText, textX + (FontCache.smallFont.stringWidth("00") - FontCache.smallFont.stringWidth(timeText)), textY); 
					textX += FontCache.smallFont.stringWidth("00") + BitmapFont.metrics[2][1]; 
					BitmapFont.drawString(canvas, StorageUtil.getText(161), textX, textY); 


				} 

				long currentTimerTick = FontCache.getTime();
				// blinkOn flips every 500 ms of wall time, however often paint runs.
				if (currentTimerTick - lastTickTime >= 500) { 
					blinkOn = !blinkOn; 
					lastTickTime = currentTimerTick;
				}
			

				// Outer triangles are black. The inner ones are black, orange while blinkOn, or
				// white for the side just pressed.
				if(nameEditing == 0) { 
					canvas.setColor(0); 
					canvas.fillTriangle(25, (height/2) - 10, 25, (height/2) + 10, 15, height/2); 
					canvas.fillTriangle(width - 15, height/2, width - 25, (height/2) - 10, width - 25, (height/2) + 10); 

					if (blinkOn) { 
						canvas.setColor(0xff9600); 
					} 
					if (arrowFocus == 1) { 
						canvas.setColor(0xffffff); 
					} 
					canvas.fillTriangle(24, (height/2) - 7, 24, (height/2) + 7, 17, height/2); 

					canvas.setColor(0); 
					if (blinkOn) { 
						canvas.setColor(0xff9600); 
					} 
					if (arrowFocus == 2) { 
						canvas.setColor(0xffffff); 
					} 
					canvas.fillTriangle(width - 17, height/2, width - 24, (height/2) - 7, width - 24, (height/2) + 7); 


					arrowFocus = 0; 
				} else { 
					// Text 69 is split on '|' into six lines stacked above the bottom edge; fewer
					// than six parts would fail on the array reads.
					String[] hintLines = StorageUtil.splitString(StorageUtil.getText(69), "|"); 
					int lineWidth = FontCache.smallFont.stringWidth(hintLines[0]);
					BitmapFont.drawString(canvas, hintLines[0], width - lineWidth >> 1, height - (6*BitmapFont.getFontHeight()) - 5); 
					lineWidth = FontCache.smallFont.stringWidth(hintLines[1]);
					BitmapFont.drawString(canvas, hintLines[1], width - lineWidth >> 1, height - (5*BitmapFont.getFontHeight()) - 5); 
					lineWidth = FontCache.smallFont.stringWidth(hintLines[2]);
					BitmapFont.drawString(canvas, hintLines[2], width - lineWidth >> 1, height - (4*BitmapFont.getFontHeight()) - 5);
					lineWidth = FontCache.smallFont.stringWidth(hintLines[3]);
					BitmapFont.drawString(canvas, hintLines[3], width - lineWidth >> 1, height - (3*BitmapFont.getFontHeight()) - 5); 
					lineWidth = FontCache.smallFont.stringWidth(hintLines[4]);
					BitmapFont.drawString(canvas, hintLines[4], width - lineWidth >> 1, height - (2*BitmapFont.getFontHeight()) - 5);
					lineWidth = FontCache.smallFont.stringWidth(hintLines[5]);
					BitmapFont.drawString(canvas, hintLines[5], width - lineWidth >> 1, height - (BitmapFont.getFontHeight()) - 5); 
				}


				// Each frame, row r uses step = scoreAnimStep - r%3, so rows start up to two
				// frames apart. Steps 0 to 2 copy the new name's letters one at a time. Steps from
				// 4 build a time text whose first step-2 characters come from the new time and the
				// rest from the old one, then parse it back to seconds. Example: scoreAnimStep 4
				// gives row 0 step 4 and row 2 step 2.
				if (scoreAnimation != null) { 
					for (int row = 0; row < 10; row++) { 
						int step = scoreAnimStep - (row % 3); 
						if ((step >= 0) && (step < 3)) { 
							scoreAnimation[row][0] = scoreAnimation[row][0].substring(0, step) + levelScores[row][0].charAt(step) + scoreAnimation[row][0].substring(step + 1); 
						} else if ((step >= 4) && (step < 18)) { 
							String fromMinutes = new StringBuffer().append("").append(Integer.parseInt(scoreAnimation[row][1]) / 60).toString();
							String fromSeconds = new StringBuffer().append("").append(Integer.parseInt(scoreAnimation[row][1]) % 60).toString();
							String toMinutes = new StringBuffer().append("").append(Integer.parseInt(levelScores[row][1]) / 60).toString();
							String toSeconds = new StringBuffer().append("").append(Integer.parseInt(levelScores[row][1]) % 60).toString();
							String fromText = FontCache.padLeft(fromMinutes, 3) + " " + StorageUtil.getText(160) + " " + FontCache.padLeft(fromSeconds, 2) + " " + StorageUtil.getText(161);
							String toText = FontCache.padLeft(toMinutes, 3) + " " + StorageUtil.getText(160) + " " + FontCache.padLeft(toSeconds, 2) + " " + StorageUtil.getText(161);

							// mezcla los caracteres ya revelados del nuevo tiempo con los restantes del anterior
							String mixedText = toText.substring(0, step - 3 + 1) + fromText.substring(step + 1 - 3);
							// Minutes are read up to the first space, code 32, and seconds between
							// the minute unit text and the second unit text.
							int mixedMinutes = Integer.parseInt(mixedText.substring(0, mixedText.indexOf(32)));

							int mixedSeconds = Integer.parseInt(mixedText.substring(mixedText.indexOf(StorageUtil.getText(160) + " ") + 2, mixedText.indexOf(" " + StorageUtil.getText(161))));

							scoreAnimation[row][1] = new StringBuffer().append("").append((mixedMinutes * 60) + mixedSeconds).toString();
						} 
					} // for
					scoreAnimStep += 1; 
					// At step 8 the copy is dropped, and rows draw from the live table again.
					if (scoreAnimStep == 8) { 
						scoreAnimation = null; 
						scoreAnimStep = 0; 
					} 
				} 

				return; 
			} 

			// secuencia de logos de inicio
			if ((splash == null && transitionPhase != 1) || (popup == null && transitionPhase == 1)) {
				if (transitionPhase == 1) {
					transitionPhase = 2;
				}
				if (transitionPhase == 0) {
					splash = StorageUtil.loadImage(resourcePath + "elvarex.png");
					splashFrames = StorageUtil.loadImage(resourcePath + "a_x6y0.png");
				} else if (transitionPhase == 1) {
					splash = null;
					if (popup == null) {
						popup = new TextPanel(StorageUtil.getText(45), 0, 0, width, height, 0, 0, 0, 1152, FontCache.font);
					}
					popup.paddingTop = (height - popup.lineCount * BitmapFont.getFontHeight()) / 2;
				} else if (transitionPhase == 2) {
					splash = StorageUtil.loadImage(resourcePath + "eidos.png");
				}
				transitionStart = FontCache.getTime();
				host.fadeIn();
			}
			// While the host fades in, the start time keeps moving, so the phase duration counts
			// from the end of the fade.
			if (host.isFadeIn()) {
				transitionStart = FontCache.getTime();
			}
			int duration = 3000;
			if (transitionPhase == 1) {
				duration = 5000;
			}
			// One strip frame per 150 ms, held at the last frame: 400 ms gives frame 2, and 600 ms
			// or more gives 3.
			splashFrame = (int) (FontCache.getTime() - transitionStart) / 150;
			if (splashFrame > 3) {
				splashFrame = 3;
			}
			// After the duration, and only with no sound reload pending, one fade-out is
			// requested. Once it completes, the phase advances and fadeArmed is set again for the
			// next phase.
			if (FontCache.getTime() - transitionStart >= duration && !FontCache.soundReloadPending) {
				if (fadeArmed == 1) {
					host.fadeOut();
					fadeArmed = 0;
				}
				if (!host.isFadeOut()) {
					// The end of phase 0 ends the sequence; the background skipped by loadScreen
					// is loaded now.
					if (transitionPhase == 0) {
						transitionStart = -1;
						host.fadeIn();
						splash = null;
						splashFrames = null;
						JAmain.collectGarbage();
						background = StorageUtil.loadImage(resourcePath + backgroundName);
						return;
					}
					if (transitionPhase == 1) {
						transitionPhase = 2;
						popup.release();
						popup = null;
					} else if (transitionPhase == 2) {
						transitionPhase = 0;
						splash = null;
						JAmain.collectGarbage();
					}
					fadeArmed = 1;
				}
			} else {
				if (splash == null && popup == null) {
					return;
				}
				if (splash != null) {
					// setColor(-1) keeps the low 24 bits, which gives white behind the splash.
					canvas.setColor(-1);
					canvas.fillRect(0, 0, width, height);
					canvas.drawImage(splash, width - splash.getWidth() >> 1, height - splash.getHeight() >> 1, 20);
				}
				if (popup != null) {
					canvas.setColor(13158);
					canvas.fillRect(0, 0, width, height);
					popup.draw(canvas);
				}
				if (transitionPhase == 0) {
					// The strip holds four frames side by side, so each is a quarter of its width,
					// drawn at +12, +5 from the splash's top-left corner.
					canvas.drawRegion(splashFrames, (splashFrames.getWidth() >> 2) * splashFrame, 0, splashFrames.getWidth() >> 2, splashFrames.getHeight(), 0, (width - splash.getWidth() >> 1) + 12, (height - splash.getHeight() >> 1) + 5, 0);
					return;
				}
			}
			return;
		} else {
			canvas.setColor(0x3366); 
			canvas.fillRect(0, 0, width, height); 
			if(showingSoundQuestion == 1) {
				drawSplitText(canvas, StorageUtil.getText(31), StorageUtil.getText(33), StorageUtil.getText(34), null); 
			} else if(showingLanguage == 1) {
				drawMenuItem(canvas, StorageUtil.getText(57), 0, 10); 
				drawOptions(canvas);
				drawBanner(canvas, StorageUtil.getText(75));
			} else if(showingAnimationQuestion == 1) {
				drawSplitText(canvas, StorageUtil.getText(32), StorageUtil.getText(33), StorageUtil.getText(34), null); 
			} else if(showingLink == 1) {
				// Text 145 is split at its first '|' into the question and a footer line.
				drawSplitText(canvas, StorageUtil.getText(145).substring(0, StorageUtil.getText(145).indexOf("|")), StorageUtil.getText(33), StorageUtil.getText(34), StorageUtil.getText(145).substring(StorageUtil.getText(145).indexOf("|")+1));  
			} else if(showingUrlError == 1) {
				// The URL is centred using the main font's width when it fits in width minus 4,
				// otherwise using the small font's width.
				if(FontCache.font.stringWidth(urlText) < width - 4) {
					BitmapFont.drawString(canvas, urlText, width - FontCache.font.stringWidth(urlText) >> 1, height - (BitmapFont.getFontHeight()) >> 1); 
				} else {
					BitmapFont.drawString(canvas, urlText, width - FontCache.smallFont.stringWidth(urlText) >> 1, height - (BitmapFont.getFontHeight()) >> 1); 					
				}
				drawRightBanner(canvas, StorageUtil.getText(15));
			} else if( showingConfirm >= 0 ) { 
				drawSplitText( canvas, StorageUtil.getText(135), StorageUtil.getText(33), StorageUtil.getText(34), null); 
			} else {
				if( endingIndex >= 0 ) { 
					if(endingImage == null) { 
						// The ending image file name includes host.playerOneCharacter.
						endingImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("ending").append(host.playerOneCharacter).append(".png").toString());
					}
					canvas.setColor(0);
					canvas.fillRect(0, 0, screenWidth, screenHeight);
					int lineY = 0;
					String lineText = StorageUtil.getText(155); 
					BitmapFont.drawString(canvas, lineText, screenWidth - FontCache.font.stringWidth(lineText) >> 1, lineY); 
					lineY += BitmapFont.getFontHeight();
					lineText = StorageUtil.getText(156); 
					BitmapFont.drawString(canvas, lineText, screenWidth - FontCache.font.stringWidth(lineText) >> 1, lineY); 
					lineY += BitmapFont.getFontHeight();
					
					canvas.drawImage(endingImage, 0, lineY, 0);
					
					lineY+=(endingImage.getHeight());
					long currentTime = FontCache.getTime();
					// Endings 0 and 1 add two text lines from text 157 plus the index, split at
					// '|'.
					if(endingIndex < 2) {
						lineText = StorageUtil.getText(157 + endingIndex); 
						lineText = lineText.substring(0, lineText.indexOf("|")); 
						// With language 2 the first line also waits until blinkPhase is 1 or 4 s
						// have passed.
						if( ( languageIndex != 2 ) || ( ( languageIndex == 2 ) && (host.blinkPhase == 1) && (currentTime - lastTickTime < 4000) ) || ( currentTime - lastTickTime >= 4000 ) ) BitmapFont.drawString(canvas, lineText, screenWidth - FontCache.font.stringWidth(lineText) >> 1, lineY); 
						lineY += BitmapFont.getFontHeight();
						// The second line follows blinkPhase for the first 4 seconds and is shown
						// steadily after that.
						if( ( (host.blinkPhase == 1) && (currentTime - lastTickTime < 4000) ) || ( currentTime - lastTickTime >= 4000 ) ) {
							lineText = StorageUtil.getText(157 + endingIndex); lineText = lineText.substring(lineText.indexOf("|")+1); 
							BitmapFont.drawString(canvas, lineText, screenWidth - FontCache.font.stringWidth(lineText) >> 1, lineY); 
						}
					}
					
					// The continue prompt appears only after 4 seconds, and then blinks with
					// blinkPhase.
					if((currentTime - lastTickTime >= 4000) && (host.blinkPhase == 1) ) { 
						lineText = StorageUtil.getText(29);
						BitmapFont.drawString(canvas, lineText, screenWidth - FontCache.font.stringWidth(lineText) >> 1, screenHeight - BitmapFont.getFontHeight() -1);
					} 
					 
				} 
			} 
		} 
	}

	/**
	 * Frees the background before the host opens the game setup, so both images are never held at
	 * once.
	 */
	private void changeScreen(byte gameType, boolean withMap) {
		background = null;
		JAmain.collectGarbage();
		host.openGameSetup(gameType, withMap, (byte) 0);
	} 

	/**
	 * keysState is a bit mask. Checks run in order: sound, animation and link prompts, ending, URL
	 * error, tutorial confirm, language; then the logo sequence, popup, name entry, sliders,
	 * select, back, table switching and up/down navigation. Each modal branch returns once it has
	 * handled the keys.
	 */
	public final void handleKey(int keysState) {
		if (FontCache.checkSum15Mismatch()) {
			return;
		}
		if (host.isTransitioning()) {
			return;
		}
		if (showingSoundQuestion == 1) {
			// 0x400 mutes everything and 0x200 turns music and effects on. soundReloadPending
			// stops menu painting and key handling until the host clears it.
			if (((keysState & 0x200) != 0) || ((keysState & 0x400) != 0)) {
				if (!host.isFadeOut() && (fadeArmed == 1)) {
					fadeArmed = 1;
					showingSoundQuestion = 0;

					host.fadeOut(); 
					if ((keysState & 0x400) != 0) {
						soundMode = 0;
						musicEnabled = 0;
						effectsEnabled = 0;
						screenLayouts[2][0][0] = 36;
					} else {
						soundMode = 1;
						musicEnabled = 1;
						effectsEnabled = 1;
						screenLayouts[2][0][0] = 35;
					}
					FontCache.soundReloadPending = true; 

					FontCache.clearKeys();
				}
			}
			return;
		} else {
			if (showingAnimationQuestion == 1) {
				// The answer is saved, then the sound question is raised.
				if (((keysState & 0x200) != 0) || ((keysState & 0x400) != 0)) {
					showingAnimationQuestion = 0; 
					showingSoundQuestion = 1; 
					if ((keysState & 0x400) != 0) { 
						FontCache.animationsOff = 1; 
					} else { 
						FontCache.animationsOff = 0; 
					} 
					StorageUtil.openStore("MS_Settings");
					StorageUtil.writeString("" + FontCache.animationsOff + FontCache.vibrationOn + languageIndex + host.tutorialFlags[0] + host.tutorialFlags[1] + host.tutorialFlags[2] + host.tutorialFlags[3] + FontCache.diagonalControls);		
					StorageUtil.closeStore();
					FontCache.clearKeys();
				} 
				return; 
			} else if(showingLink == 1) { 
				// 0x200 quits the app; either key closes the prompt.
				if(((keysState & 0x200) != 0) || ((keysState & 0x400) != 0)) {					
					showingLink = 0; 
					if((keysState & 0x200) != 0) { 
						host.quitApp(); 
					} 
					FontCache.clearKeys(); 
				} 
				return; 
			} else { 
				if(endingIndex >= 0) { 
					long currentTime = FontCache.getTime();
					// 0x100 dismisses the ending only after 4 seconds. keysState is cleared so the
					// same press does not also act on the menu.
					if(((keysState & 0x100) != 0) && (currentTime - lastTickTime >=  4000)) {
						endingIndex = -1; 
						FontCache.clearKeys(); 
						endingImage = null; 
						keysState = 0; 
					} 
				} else {
					if(showingUrlError == 1) { 
						// Only 0x400 closes the error; 0x200 is consumed without effect.
						if((keysState & 0x200) != 0 || (keysState & 0x400) != 0) {
							if((keysState & 0x400) != 0) {
								showingUrlError = 0; 
								urlText = null; 
							} 
							FontCache.clearKeys(); 
						} 
						return; 
					} else if( showingConfirm >= 0 ) { 
						// 0x200 opens the setup and starts tutorial showingConfirm. 0x400 sets
						// that tutorial's flag to 0, saves it so the prompt is not raised again,
						// and starts without the tutorial.
						if( ((keysState & 0x200) != 0 ) || ((keysState & 0x400) != 0) ) { 
							if( (keysState & 0x200) != 0 ) { 
								background = null;
								JAmain.collectGarbage();
								if( showingConfirm == 0 ) { 
									host.openNewGameSetup((byte)0, false, selectedIndex); 
								} else { 
									host.openNewGameSetup((byte)0, false, (byte)0); 
								} 
								host.startTutorial(showingConfirm); 
							} else if((keysState & 0x400) != 0) { 
								host.tutorialFlags[showingConfirm] = 0; 
								StorageUtil.openStore("MS_Settings");
								StorageUtil.writeString("" + FontCache.animationsOff + FontCache.vibrationOn + languageIndex + host.tutorialFlags[0] + host.tutorialFlags[1] + host.tutorialFlags[2] + host.tutorialFlags[3] + FontCache.diagonalControls); 
								StorageUtil.closeStore();
								if( showingConfirm == 0 ) { 
									background = null;
									JAmain.collectGarbage();
									host.openNewGameSetup((byte)0, false, selectedIndex); 
								} else if( showingConfirm == 1 ) { 
									changeScreen((byte)1, false); 
								} else if( showingConfirm == 2 ) { 
									changeScreen((byte)1, true); 
								} 
							} 
							showingConfirm = -1; 
							FontCache.clearKeys(); 
						} 
						return; 
					} else if( showingLanguage == 1 ) {  
						int keys; 
						// Reads FontCache.takePressedKeys instead of keysState: bit 2 moves up,
						// 0x40 down, and 0x100 or 0x200 confirms. Any languageIndex other than -1
						// closes the prompt on this call.
						if(((keys = FontCache.takePressedKeys()) & 2) != 0 && (selectedIndex > 0) ) { 
							selectedIndex--; 
						} else if(((keys & 0x40) > 0) && (selectedIndex < optionLabels.length-1) ) { 
							selectedIndex++; 
						} else if(((keys & 0x100) > 0) || ((keys & 0x200) > 0) ) { 
							languageIndex = selectedIndex;
						} 
						if(languageIndex != -1) { 
							StorageUtil.loadTable(resourcePath + languageFiles[languageIndex]);
							host.loadingText = StorageUtil.getText(164);
						 
							showingLanguage = 0; 
							optionLabels = screenLayouts[0][0]; 
							optionActions = screenLayouts[0][1]; 
							// On a first run the animation question comes next, and digit 0 of the
							// record is written as '0'.
							if(showingAnimationQuestion != -1) { 
								showingSoundQuestion = 0; 
								showingAnimationQuestion = 1; 
								StorageUtil.openStore("MS_Settings");
								StorageUtil.writeString("" + "0" + FontCache.vibrationOn + languageIndex + host.tutorialFlags[0] + host.tutorialFlags[1] + host.tutorialFlags[2] + host.tutorialFlags[3] + FontCache.diagonalControls);	
								StorageUtil.closeStore();
							} else { 
								showingSoundQuestion = 1; 
								showingAnimationQuestion = 0; 
								StorageUtil.openStore("MS_Settings");
								StorageUtil.writeString("" + FontCache.animationsOff + FontCache.vibrationOn + languageIndex + host.tutorialFlags[0] + host.tutorialFlags[1] + host.tutorialFlags[2] + host.tutorialFlags[3] + FontCache.diagonalControls);	
								StorageUtil.closeStore();
							} 
							selectedIndex = 0; 
							if ((FontCache.gameMidlet.getAppProperty("GMG-URL") == null) && (showingLanguage == 0)) {
								optionLocked[4] = 1;
							}
						} 
						FontCache.clearKeys(); 
						return; 
					} 
					// Keys wait until the host's reload has produced a sound player.
					if (FontCache.soundReloadPending && (this.soundPlayer == null)) {
						return;
					}
					if (soundPlayer == null) {
						soundPlayer = FontCache.soundPlayer;
					}
				}
			}
		}
		// Keys below this point are ignored until the logo sequence ends.
		if (transitionStart != -1) {
			return;
		}
		if(popup != null) { 
			// 0x400 asks the popup to close; other keys go to its own handler.
			if((keysState & 0x400) != 0) { 
				popup.requestClose(); 
			} else { 
				popup.handleAction(keysState); 
			} 
			return; 
		}
		if(nameEditing == 1) {
			char previousChar = currentChar;
			long currentTime = FontCache.getTime();

			// 0x40 steps the letter down and bit 2 steps it up, at most once per 300 ms by
			// host.lastMoveTime. Bits 4 and 0x20 move the cursor, kept within 0 to 2.
			if ((keysState & 0x40) != 0 && (currentTime - host.lastMoveTime >= 300)) {
				currentChar -= 1;
				blinkOn = true;
				host.lastMoveTime = currentTime;
				lastTickTime = currentTime;
			}
			else if ((keysState & 2) != 0 && (currentTime - host.lastMoveTime >= 300)) {
				currentChar += 1;
				blinkOn = true;
				host.lastMoveTime = currentTime;
				lastTickTime = currentTime;
			}
			else if ((keysState & 4) != 0) {
				if (--charIndex < 0) {
					charIndex = 0;
				}
				currentChar = playerName.charAt(charIndex);

				FontCache.clearKeys();
			}
			else if ((keysState & 0x20) != 0) {
				if (++charIndex > 2) {
					charIndex = 2;
				}
				currentChar = playerName.charAt(charIndex);

				FontCache.clearKeys();
			}
			

			// Wraps within A to Z: 'A' minus one is 64, which becomes 'Z'.
			if (currentChar < 65) {
				currentChar = 'Z';
			}
			if (currentChar > 90) {
				currentChar = 'A';
			}
			if (previousChar != currentChar) {
				try {
					// Rebuilds the name with the new letter at charIndex.
					playerName = playerName.substring(0, charIndex) + String.valueOf(currentChar) + playerName.substring(charIndex + 1);
				} catch (Exception ignored) {
				}
			}
		}
		if(screenId == 15) { 
			long currentTime = FontCache.getTime();
			// Key repeat speeds up. The last key-free call set lastMoveTime, so the first change
			// comes after 400 ms. After 3 changes the gap is 250 ms, after 7 it is 0 ms, and from
			// 15 held changes each step is 3 instead of 1.
			if(((keysState & 0x20) > 0) && (currentTime - host.lastMoveTime >= sliderDelays[sliderLevel])) { 
				if(sliderHold < 15) { 
					sliderValues[selectedIndex] += 1; 
				} else { 
					sliderValues[selectedIndex] += 3; 
				} 

				host.lastMoveTime = currentTime;
				if(sliderHold < 15) {
					sliderHold += 1;
				}
			} else if(((keysState & 4) > 0) && (currentTime - host.lastMoveTime >= sliderDelays[sliderLevel])) { 
				if(sliderHold < 15) { 
					sliderValues[selectedIndex] -= 1; 
				} else { 
					sliderValues[selectedIndex] -= 3; 
				} 

				host.lastMoveTime = currentTime;
				if(sliderHold < 15) {
					sliderHold += 1;
				}
			} else if(((keysState & 4) == 0) && ((keysState & 0x20) == 0)) {
				host.lastMoveTime = currentTime;
				sliderLevel = 0;
				sliderHold = 0;
			}

			if(sliderLevel == 0 && sliderHold >= 3) {
				sliderLevel += 1;
			} else if(sliderLevel == 1 && sliderHold >= 7) {
				sliderLevel+=1;
			}

			// Only the selected value is clamped, but the third is always kept at or below the
			// product minus 1. With 10 and 10 it may reach 99; lowering the first to 2 cuts it to
			// 19.
			if(selectedIndex == 0) {
				if(sliderValues[0] < 2) {
					sliderValues[0] = 2; 
				} else if(sliderValues[0] > 40) {
					sliderValues[0] = 40; 
				}

				if(sliderValues[2] > (sliderValues[0] * sliderValues[1]) - 1) {
					sliderValues[2] = (sliderValues[0] * sliderValues[1]) - 1; 
				}
			} else if(selectedIndex == 1) {
				if(sliderValues[1] < 2) {
					sliderValues[1] = 2; 
				} else if(sliderValues[1] > 40) {
					sliderValues[1] = 40; 
				}

				if(sliderValues[2] > (sliderValues[0] * sliderValues[1]) - 1) {
					sliderValues[2] = (sliderValues[0] * sliderValues[1]) - 1; 
				}
			} else if(selectedIndex == 2) {
				if(sliderValues[2] < 1) {
					sliderValues[2] = 1;  
				} else if(sliderValues[2] > (sliderValues[0] * sliderValues[1]) - 1) {
					sliderValues[2] = (sliderValues[0] * sliderValues[1]) - 1; 
				}
			}
		}
		if(((keysState & 0x100) != 0) || ((keysState & 0x200) != 0)) {
			// 0x100 advances the cursor. At position 3 the name is written into the new row, all
			// tables are saved, and the screen title comes back.
			if(((keysState & 0x100) != 0) && (nameEditing == 1)) {
				if (++charIndex == 3) {
					nameEditing = 0;
					scoreTable[levelIndex][highlightedRow][0] = playerName;
					playerName = "AAA"; 
					saveScores(); 
					if (screenId == 3) {
						addMessage(StorageUtil.getText(44));
					}
					else
						addMessage("");
				}
				else
					currentChar = playerName.charAt(charIndex);
				
				FontCache.clearKeys();
				return;
			} else if((showingList == 1) || (nameEditing == 1)) { 
				return; 
			} 
			int action = optionActions[selectedIndex]; 
			if(action != -1 && (selectedIndex < optionLabels.length) ) { 
				switch(action) {
					case 0: 
						loadScreen(resourcePath, null, 3, screenId); 
						break;
					case 1: 
						loadScreen(resourcePath, null, 2, screenId); 
						break;
					case 2: 
						if(popup == null) { 
							popupTitle = StorageUtil.getText(52); 
							popup = new TextPanel(StorageUtil.getText(74), 0, 0, screenWidth, screenHeight, 1, menuTop, 20, 2048, FontCache.font); 
						} 
						break;
					case 3: 
						if(popup == null) { 
							popupTitle = "疯狂扫雷"; 
							String text = StorageUtil.getText(162); 
							FontCache.gameMidlet.getAppProperty("MIDlet-Version");
							text.indexOf("#");
							popup = new TextPanel(text
									, 0, 0, screenWidth, screenHeight, 1, menuTop, 20, 2048, FontCache.font); 
						} 
						break;
					case 4: 
						// platformRequest returns true when the MIDlet must exit before the
						// request is served, which raises the quit prompt. A
						// ConnectionNotFoundException shows the URL instead.
						if (FontCache.gameMidlet.getAppProperty("GMG-URL") != null) { 
							FontCache.clearKeys();
							try {
								if (FontCache.gameMidlet.platformRequest(FontCache.gameMidlet.getAppProperty("GMG-URL"))) { 
									showingLink = 1; 
								} 
							} catch (ConnectionNotFoundException notFound) { 
								urlText = FontCache.gameMidlet.getAppProperty("GMG-URL");
								showingUrlError = 1;
							}
						} 
						break;
					case 5: 
						loadScreen(resourcePath, null, 4, screenId); break;
					case 6: 
						loadScreen(resourcePath, null, 5, screenId); break;
					case 7: 
						changeScreen((byte)0, true); break;
					case 8:
						loadScreen(resourcePath, null, 11, screenId); break;
					case 9: 
						// Opens the table list at the current levelIndex and keeps the current
						// title for restoring later.
						pendingTitle = lastTitle;
						addMessage(buildLevelTitle());
						showingList = 1;
						break;
					case 10: 
						background = null;
						JAmain.collectGarbage();
						host.continueIsometricGame((byte)0); 
						break;
					case 11: 
						// With a save, the confirm screen 9 comes first; without one, the level
						// list (screen 12) opens.
						if(hasSave == 1) { 
							loadScreen(resourcePath, null, 9, screenId); 
						} else { 
							loadScreen(resourcePath, null, 12, screenId); 
						} break;
					case 12: 
						if(popup == null) {
							popupTitle = StorageUtil.getText(6); 
							popup = new TextPanel(StorageUtil.getText(97), 0, 0, screenWidth, screenHeight, 1, menuTop, 20, 2048, FontCache.font); 
						} 
						break;
					case 13: 
						background = null;
						JAmain.collectGarbage();
						host.fadeOut(); 
						// Fixed presets; the arguments go straight to startClassicGame.
						host.startClassicGame(9, 9, 10); 
						break;
					case 14: 
						background = null;
						JAmain.collectGarbage();
						host.fadeOut(); 
						host.startClassicGame(16, 16, 40); 
						break;
					case 15: 
						background = null;
						JAmain.collectGarbage();
						host.fadeOut();
						host.startClassicGame(16, 30, 99); 
						break;
					case 16: 
						loadScreen(resourcePath, null, 15, screenId); 
						// Loads the image whose regions drawOptions uses to draw the slider arrows
						// on screen 15.
						arrowImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("custom.png").toString()); 
						break;
					case 17: 
						background = null;
						JAmain.collectGarbage();
						host.fadeOut();
						arrowImage = null;
						host.startClassicGame(sliderValues[0], sliderValues[1], sliderValues[2]); 
						break;
					case 18: 
						// A tutorial flag of 1 raises the tutorial confirm first. Otherwise the
						// selected entry index is used as the level number.
						if(host.tutorialFlags[0] == 1) { 
							showingConfirm = 0; 
							break;
						} 
						byte chosenLevel = selectedIndex;
						if(host.tutorialFlags[0] == 1) { 
							showingConfirm = 0;
						} else { 
							background = null;
							JAmain.collectGarbage();
							host.openNewGameSetup((byte)0, false, chosenLevel); 
						} 
						arrowImage = null;
						break;
					case 19: 
						// With a save, confirm screen 10 decides with jumpTarget 1; otherwise the
						// tutorial prompt or the game follows.
						if(hasSave == 1) { 
							jumpTarget = 1; 
							loadScreen(resourcePath, null, 10, screenId); 
						} else if(host.tutorialFlags[1] == 1) { 
							showingConfirm = 1; 
						} else { 
							changeScreen((byte)1, false); 
						} break;
					case 20: 
						if(hasSave == 1) { 
							jumpTarget = 3; 
							loadScreen(resourcePath, null, 10, screenId); 
						} else { 
							changeScreen((byte)1, true); 
						} break;
					case 21:
						if(hasSave == 1) { 
							jumpTarget = 10; 
							loadScreen(resourcePath, null, 10, screenId); 
						} else { 
							loadScreen(resourcePath, null, 14, screenId); 
						} break;
					case 22:
						background = null;
						JAmain.collectGarbage();
						StorageUtil.openStore("MS_FreePlay"); 
						// Byte 0 of the free-play record picks the isometric game when it is 1 and
						// the classic game otherwise; the record must have at least one byte.
						byte[] record = StorageUtil.readRecord();
						StorageUtil.closeStore();
						if(record[0] == 1) {
							host.continueIsometricGame((byte)1); 
						} else {
							host.continueClassicGame(); 
						} break;
					case 23: 
						if(popup == null) { 
							popupTitle = StorageUtil.getText(6); 
							popup = new TextPanel(StorageUtil.getText(98), 0, 0, screenWidth, screenHeight, 1, menuTop, 20, 2048, FontCache.font); 
						} 
						break;
					case 24:
						// The "no" choice of the confirm screens: each returns to the screen that
						// led there.
						if(screenId == 6) { 
							loadScreen(resourcePath, null, backScreen, -1); 
						} else if(screenId == 8) { 
							loadScreen(resourcePath, "sf_menu.png", 1, screenId); 
						} else if(screenId == 9) {
							loadScreen(resourcePath, null, 4, screenId); 
						} else if(screenId == 10) { 
							loadScreen(resourcePath, null, 5, screenId); 
						} break;
					case 25: 
						if(screenId == 6) { 
							// backScreen 0 means the exit confirm was opened from the main
							// menu, so the app quits; otherwise only the game is left.
							if(backScreen == 0) { 
								host.quitApp(); 
							} else { 
								host.finishLevel(); 
							} 
						} else if(screenId == 10) { 
							// Only indices 0 to 3 exist in tutorialFlags. jumpTarget 10 always skips
							// the hint prompt and goes to screen 14.
							if((jumpTarget < host.tutorialFlags.length) && (host.tutorialFlags[jumpTarget] == 1)) {
								showingConfirm = jumpTarget;
							} else {
								if(jumpTarget == 1) {
									changeScreen((byte)1 ,false); 
								} else if(jumpTarget == 10) {
									loadScreen(resourcePath, null, 14, screenId); 
								} else  {
									changeScreen((byte)1 ,true); 
								}
							} 
						} else if(screenId == 8) { 
							host.restartLevel((byte)0); 
						} else if(screenId == 9) { 
							loadScreen(resourcePath, null, 12, screenId); 
						} break;
					case 26: 
						loadScreen(resourcePath, null, 2, screenId); 
						break;
					case 27: 
						if(popup == null) {
							popupTitle = StorageUtil.getText(52); 
							popup = new TextPanel(StorageUtil.getText(74), 0, 0, screenWidth, screenHeight, 1, menuTop, 20, 2048, FontCache.font); 
						} 
						break;
					case 28:
						loadScreen(resourcePath, null, 8, screenId); break;
					case 29: 
						loadScreen(resourcePath, null, 6, screenId); break;
					case 31: 
						// A flag of 0 becomes 2 before the tutorial starts. Cases 18 and 19 test
						// for 1, so a flag of 2 does not raise their prompt.
						if (host.tutorialFlags[0] == 0) {
							host.tutorialFlags[0] = 2;
						}
						background = null;
						JAmain.collectGarbage();
						host.startTutorial((byte)0); 
						break;
					case 32: 
						if (host.tutorialFlags[1] == 0) { 
							host.tutorialFlags[1] = 2;
						}
						
						background = null;
						JAmain.collectGarbage();
						host.startTutorial((byte)1); 
						break;

					case 33:
						// Loads the chosen table, refreshes the host's loading text, and returns
						// to settings with the saved back target.
						languageIndex = selectedIndex;
						StorageUtil.loadTable(resourcePath + languageFiles[languageIndex]);
						host.loadingText = StorageUtil.getText(164); 
						loadScreen(resourcePath, null, 2, returnScreen);
						break;
					case 34:
						// Toggles the control scheme, swaps its label and saves the record
						// immediately.
						FontCache.diagonalControls = (FontCache.diagonalControls == 0) ? (byte)1 : 0;
						optionLabels[0] = (FontCache.diagonalControls == 0) ? 152 : 153;
						StorageUtil.openStore("MS_Settings");
			 
						StorageUtil.writeString("" + FontCache.animationsOff + "" + FontCache.vibrationOn + "" + languageIndex + host.tutorialFlags[0] + host.tutorialFlags[1] + host.tutorialFlags[2] + host.tutorialFlags[3] + FontCache.diagonalControls);
						StorageUtil.closeStore();
						break;
					case 35:	
						// Cycles 0 to 3: all off, all on, music only, effects only. Each mode writes
						// its own label into the settings layout.
						soundMode++;
						if(soundMode > 3) {
							soundMode = 0;
						}
						if(soundMode == 0) {
							musicEnabled = effectsEnabled = 0;
							screenLayouts[2][0][0] = 36;
						} else if(soundMode == 1) {
							musicEnabled = effectsEnabled = 1;
							screenLayouts[2][0][0] = 35;
						} else if(soundMode == 2)	{
							musicEnabled = 1;
							effectsEnabled = 0;
							screenLayouts[2][0][0] = 37;
						} else if(soundMode == 3)	{
							effectsEnabled = 1;
							musicEnabled = 0;
							screenLayouts[2][0][0] = 38;
						}
						musicEnabled = musicEnabled;
						effectsEnabled = effectsEnabled;
						
						// soundPlayer was taken from FontCache earlier in handleKey; effect 2
						// plays only when something is on.
						MusicPlayer.setEnabled(musicEnabled == 1, effectsEnabled == 1);
						if((musicEnabled == 1) || (effectsEnabled == 1)) {
							soundPlayer.queueEffect(2);
						}

						break;

					case 36: 
						// Each toggle's result picks the label shown in the settings layout;
						// vibration on also vibrates for 300 ms.
						if(FontCache.toggleAnimations() == 1) {
							screenLayouts[2][0][1] = 40;
						} else {
							screenLayouts[2][0][1] = 41;
						}
						break;
					case 37:
						if(FontCache.toggleVibration() == 1) {
							screenLayouts[2][0][2] = 16;
							JAmain.vibrate(300);
						} else {
							screenLayouts[2][0][2] = 22;
						}
						break;
					case 38:
						// Saves the settings screen's back target before leaving it.
						returnScreen = backScreen; 
						loadScreen(resourcePath, null, 7, screenId); 
						break;
					case 39: 
						returnScreen = backScreen; 
						loadScreen(resourcePath, null, 16, screenId); 
						break;
					default:
						break;
				} 

			}  
			// Any select press is consumed, even when the entry has action -1.
			FontCache.clearKeys(); 
		} 

		if (((keysState & 0x400) != 0) && (nameEditing != 1)) {
			FontCache.clearKeys(); 
			// Leaving the list restores the saved title and then the screen title.
			if(showingList == 1) { 
				showingList = 0; 
				addMessage(pendingTitle);
				if (screenId == 3) {
					addMessage(StorageUtil.getText(44));
				}
				else
					addMessage("");
				return; 
			} else { 
				// Back on the main menu opens the exit confirm with backScreen 0.
				if(screenId == 0) { 
					loadScreen(resourcePath, null, 6, screenId); 
				} else {
					switch(screenId) { 
						case 1: 
						case 13: 
							// Screens 1 and 13 are pause menus; back resumes unless the host is
							// mid-transition.
							if(!host.isTransitioning())  
								host.setPaused(false); 
							break;
						case 2: 
							// Leaving settings saves the record before returning.
							StorageUtil.openStore("MS_Settings");
							StorageUtil.writeString("" + FontCache.animationsOff + "" + FontCache.vibrationOn + "" + languageIndex + host.tutorialFlags[0] + host.tutorialFlags[1] + host.tutorialFlags[2] + host.tutorialFlags[3] + FontCache.diagonalControls); 
							StorageUtil.closeStore();
							loadScreen(resourcePath, null, backScreen, 2); 
							break;
						case 3: 
							loadScreen(resourcePath, "int.png", 0, 3); 
							break;
						case 4: 
							loadScreen(resourcePath, null, 3, 4); 
							break;
						case 5: 
							loadScreen(resourcePath, null, 3, 5); 
							break;
						case 6: 
							loadScreen(resourcePath, null, backScreen, 6); 
							break;
						case 7: 
							loadScreen(resourcePath, null, 2, returnScreen); 
							break;
						case 8: 
							loadScreen(resourcePath, "sf_menu.png", 1, 8); 
							break;
						case 9: 
							loadScreen(resourcePath, null, 4, 9); 
							break;
						case 10: 
							loadScreen(resourcePath, null, 5, 10); 
							break;
						case 11: 
							loadScreen(resourcePath, null, 3, 11); 
							break;
						case 12: 
							arrowImage = null;
							loadScreen(resourcePath, null, 4, 12); 
							break;
						case 14: 
							loadScreen(resourcePath, null, 5, 14); 
							break;
						case 15: 
							loadScreen(resourcePath, null, 14, 15); 
							arrowImage = null;
							break;
						case 16: 
							arrowImage = null;
							previewImage = null;
							JAmain.collectGarbage();
							loadScreen(resourcePath, null, 2, returnScreen);
							break;
						default: 
							break;
					} 
				} 
			} 
		} 

		// Bits 4 and 0x20 switch tables, wrapping 0 to 17. The old rows are copied first so paint
		// can animate from them, and the arrow on that side is lit for one frame.
		if(((keysState & 4) != 0) && (showingList == 1)) { 
			scoreAnimation = new String[10][2]; 
			for (int row = 0; row < 10; row++) { 
				scoreAnimation[row][0] = scoreTable[levelIndex][row][0]; 
				scoreAnimation[row][1] = scoreTable[levelIndex][row][1]; 
			} 

			if(levelIndex > 0) { 
				levelIndex -= 1;
			} else { 
				levelIndex = 17;
			} 
			scoreAnimStep = 0;
			arrowFocus = 1; 
			FontCache.clearKeys(); 
			keysState = 0; 
			lastTickTime = FontCache.getTime();
			addMessage(buildLevelTitle());
		} else if(((keysState & 0x20) != 0) && (showingList == 1)) { 
			scoreAnimation = new String[10][2]; 
			for (int row = 0; row < 10; row++) { 
				scoreAnimation[row][0] = scoreTable[levelIndex][row][0]; 
				scoreAnimation[row][1] = scoreTable[levelIndex][row][1]; 
			} 

			if(levelIndex < 17) { 
				levelIndex += 1;
			} else { 
				levelIndex = 0; 
			} 
			scoreAnimStep = 0; 
			arrowFocus = 2;
			FontCache.clearKeys(); 
			keysState = 0;
			lastTickTime = FontCache.getTime();
			addMessage(buildLevelTitle());
		}

		// Up and down wrap and skip hidden entries. With every entry hidden the do-while loop
		// would never end, so each screen must leave at least one entry open.
		if((nameEditing != 1) && (showingList != 1)) {
			if((keysState & 0x40) != 0) {
				do {
					selectedIndex += 1;
					if (selectedIndex >= optionLabels.length) {
						selectedIndex = 0;
					}
				} while (optionLocked[selectedIndex] == 1);
				FontCache.clearKeys();
				return;
			}
			if((keysState & 2) != 0) {
				do {
					selectedIndex -= 1;
					if (selectedIndex < 0) {
						selectedIndex = (byte)(optionLabels.length - 1);
					}
				} while (optionLocked[selectedIndex] == 1);
				FontCache.clearKeys();
			}
			return; 
		}
	} 

	/**
	 * The record is a flat comma list "name,time," repeated ten times per table for 18 tables.
	 * Example: "ABC,47,ABD,52," fills rows 0 and 1 of table 0. A shorter record fills tables in
	 * order and leaves the rest at their defaults.
	 */
	private static void loadScores() { 
		StorageUtil.openStore("Elvarex_HS"); 
		String data = StorageUtil.readString();
		StorageUtil.closeStore();
		if ((data != null) && !data.equals("")) { 
			String token; 
			int pos = 0; 
			int comma; 
			int entry; 
			for (int level = 0; level < 18; level++) { 
				entry = 0; 
				while ((entry < 10) && ((comma = data.indexOf(",", pos)) != -1)) { 
					token = data.substring(pos, comma); 
					pos = comma + 1; 
					scoreTable[level][entry][0] = token; 
					// A name with no time after it stops the current table; later tables find no
					// more commas either.
					if ((comma = data.indexOf(",", pos)) == -1) { 
						break;
					}
					token = data.substring(pos, comma); 
					pos = comma + 1; 
					scoreTable[level][entry][1] = token; 
					entry++; 
				}
			}
		}
	}

	/**
	 * Writes all 180 rows in the same order and format that loadScores reads, each field followed
	 * by a comma.
	 */
	private static void saveScores() { 
		String data = ""; 
		for (int level = 0; level < 18; level++) { 
			for (int entry = 0; entry < 10; entry++) { 
				data += String.valueOf(scoreTable[level][entry][0]) + ","; 
				data += String.valueOf(scoreTable[level][entry][1]) + ","; 
			} 
		}
		StorageUtil.openStore("Elvarex_HS");
		StorageUtil.writeString(data); 
		StorageUtil.closeStore();
	} 

	/**
	 * Called once per frame from drawOptions. Each value moves a fraction of its remaining
	 * distance plus a minimum step, and is clamped so it never passes its target.
	 */
	public final void updateAnimation() {
		int step = 0;
		if(panelY != targetY) { 
			// Three quarters of the distance in 16.16 fixed point, plus 5. Example: 100 toward 140
			// moves by 30+5 to 135, then by 3+5 to 143, which is clamped to 140.
			step = ((targetY - panelY << 16) * 3 >> 2 ) >> 16; 
			if(targetY > panelY) { 
				step += 5; 
				panelY += step;
				if(panelY > targetY) { 
					panelY = targetY; 
				} 
			} else {
				step -= 5;
				panelY += step;
				if(panelY < targetY) { 
					panelY = targetY; 
				} 
			} 
		} 

		if(panelWidth != targetWidth) { 
			// Two thirds of the distance plus 1: 50 toward 80 goes to 71, then 78, then 80.
			step = ((((targetWidth - panelWidth << 16) << 1) / 3) >> 16);
			if(targetWidth > panelWidth) { 
				step++; 
				panelWidth +=  step; 
				if(panelWidth > targetWidth) { 
					panelWidth = targetWidth; 
				} 
			} else {
				step--;
				panelWidth +=  step; 
				if(panelWidth < targetWidth) { 
					panelWidth = targetWidth; 
				} 
			} 
		} 

		panelX = (screenWidth - panelWidth) >> 1;

		// Widths move half the distance plus 1 and x positions a quarter plus 1. Example: width 2
		// toward 60 goes 32, 47, 54, 58, 60; x 2 toward 7 goes 4, 5, 6, 7.
		for(int idx = 0; idx < slideBounds.length; idx++) { 
			if(slideBounds[idx][0] != slideBounds[idx][1]) { 
				step = (slideBounds[idx][1] - slideBounds[idx][0] ) >> 1;
				if(slideBounds[idx][1] > slideBounds[idx][0]) { 
					step++;
					slideBounds[idx][0] += step;
					if(slideBounds[idx][0] > slideBounds[idx][1]) { 
						slideBounds[idx][0] = slideBounds[idx][1]; 
					} 
				} else {
					step--;
					slideBounds[idx][0] += step;
					if(slideBounds[idx][0] < slideBounds[idx][1]) { 
						slideBounds[idx][0] = slideBounds[idx][1]; 
					} 
				} 
			} 

			if(slideBounds[idx][2] != slideBounds[idx][3]) { 
				step = (slideBounds[idx][3] - slideBounds[idx][2] ) >> 2;
				if(slideBounds[idx][3] > slideBounds[idx][2]) { 
					step++;
					slideBounds[idx][2] += step;
					if(slideBounds[idx][2] > slideBounds[idx][3]) { 
						slideBounds[idx][2] = slideBounds[idx][3]; 
					} 
				} else {
					step--;
					slideBounds[idx][2] += step;
					if(slideBounds[idx][2] < slideBounds[idx][3]) { 
						slideBounds[idx][2] = slideBounds[idx][3]; 
					} 
				} 
			} 
		} 
	} 


	/**
	 * Draws the orange selector bar with a slanted right end and, when asked, a left arrow. The
	 * bar is one font height plus 6 tall.
	 */
	public final void drawSelector(Graphics canvas, boolean withLeftArrow) { 
		int barHeight = BitmapFont.getFontHeight() + 6;
		
		// Lowers panelY by 2 on each call; updateAnimation then pulls it back. At rest the bar is
		// drawn 2 px above targetY. Example: at the target, drawing at target-2 is followed by a
		// step of 1+5, which is clamped back to the target.
		panelY = panelY - 2; 
		if(!withLeftArrow) {
			// Without the left arrow the bar starts at the left edge; updateAnimation re-centres
			// panelX on the next frame.
			panelX = 0; 
		}
		
		canvas.setColor(0xff9600);
		canvas.fillRect(panelX, panelY, panelWidth, barHeight); 
		canvas.fillTriangle(panelX + panelWidth, panelY, panelX + panelWidth + arrowWidth, panelY + barHeight, panelX + panelWidth, panelY + barHeight); 
		if(withLeftArrow) {
			canvas.fillTriangle(panelX - arrowWidth, panelY, panelX, panelY, panelX, panelY + barHeight); 
		}

		canvas.setColor(0); 
		canvas.drawLine(panelX, panelY, panelX + panelWidth, panelY); 
		canvas.drawLine(panelX, panelY + barHeight, panelX + panelWidth + arrowWidth, panelY + barHeight); 
		canvas.drawLine(panelX + panelWidth, panelY, panelX + panelWidth + arrowWidth, panelY + barHeight); 
		if(withLeftArrow) {
			canvas.drawLine(panelX - arrowWidth, panelY, panelX, panelY); 
			canvas.drawLine(panelX - arrowWidth, panelY, panelX, panelY + barHeight); 
		}

		canvas.setColor(0xffba91);
		canvas.fillRect(panelX, panelY + 1, panelWidth + 1, 2);
		if(withLeftArrow) {
			canvas.drawLine(panelX, panelY + 1, panelX - arrowWidth + 2, panelY + 1);
			canvas.drawLine(panelX, panelY + 2, panelX - arrowWidth + 3, panelY + 2);
			canvas.setColor(0xffa061);
			canvas.drawLine(panelX - arrowWidth + 6, panelY + 3, panelX, panelY + barHeight - 3);
		}
		canvas.setColor(0xff6000);
		canvas.drawLine(panelX, panelY + barHeight - 2, panelX + panelWidth + arrowWidth - 3, panelY + barHeight - 2);
		canvas.drawLine(panelX, panelY + barHeight - 1, panelX + panelWidth + arrowWidth - 2, panelY + barHeight - 1);

		canvas.setColor(0xff6b12);
		canvas.drawLine(panelX + panelWidth, panelY + 3, panelX + panelWidth + arrowWidth - 6, panelY + barHeight - 3); 
	} 

	/**
	 * Bottom-left label banner. Its width is the text width plus 2 and its height is the font
	 * height plus 1, with a slanted right end; drawRightBanner mirrors it at the bottom right.
	 */
	public static void drawBanner(Graphics canvas, String titleText) {
		int bannerY = (screenHeight - (BitmapFont.getFontHeight())) + 2 - 3;
		int bannerW = FontCache.smallFont.stringWidth(titleText) + 2; 
		int bannerH = (BitmapFont.getFontHeight() - 2) + 3; 
		
		canvas.setColor(0); 
		canvas.drawRect(0, bannerY - 1, bannerW, bannerH); 
		canvas.drawLine(bannerW, bannerY - 1, bannerW + bannerH + 1, bannerY + bannerH); 
		
		canvas.setColor(0xff9600);
		canvas.fillRect(0, bannerY, bannerW + 1, bannerH); 
		canvas.fillTriangle(bannerW + 1, bannerY, bannerW + 1, bannerY + bannerH, bannerW + bannerH + 1, bannerY + bannerH); 
		
		canvas.setColor(0xfff3eb);
		canvas.drawLine(0, bannerY, bannerW, bannerY);
		canvas.drawLine(bannerW, bannerY, bannerW + bannerH + 1, bannerY + bannerH + 1);
		
		canvas.setColor(0x9f4000);
		canvas.drawLine(0, bannerY + bannerH - 1, bannerW + bannerH - 2, bannerY + bannerH - 1);

		BitmapFont.drawString(canvas, titleText, 2, (screenHeight - (BitmapFont.getFontHeight())) + 1 - 2); 
	}

	public static void drawRightBanner(Graphics canvas, String titleText) {
		int bannerX = (screenWidth - FontCache.smallFont.stringWidth(titleText)) - 2;
		int bannerY = (screenHeight - (BitmapFont.getFontHeight())) + 2 - 3;
		int bannerW = FontCache.smallFont.stringWidth(titleText) + 2; 
		int bannerH = (BitmapFont.getFontHeight() - 2) + 3; 
		
		canvas.setColor(0); 
		canvas.drawRect(bannerX, bannerY - 1, bannerW + 1, bannerH); 
		canvas.drawLine(bannerX, bannerY - 1, bannerX - bannerH - 1, bannerY + bannerH); 
		
		canvas.setColor(0xff9600);
		canvas.fillRect(bannerX, bannerY, bannerW, bannerH); 
		canvas.fillTriangle(bannerX, bannerY, bannerX, bannerY + bannerH, bannerX - bannerH, bannerY + bannerH); 
		
		canvas.setColor(0xfff3eb);
		canvas.drawLine(bannerX, bannerY, bannerX + bannerW, bannerY);
		canvas.drawLine(bannerX, bannerY, bannerX - bannerH - 1, bannerY + bannerH + 1);
		
		canvas.setColor(0x9f4000);
		canvas.drawLine(bannerX - bannerH + 2, bannerY + bannerH - 1, bannerX + bannerW + bannerH, bannerY + bannerH - 1);

		BitmapFont.drawString(canvas, titleText, (screenWidth - FontCache.smallFont.stringWidth(titleText)) - 2, (screenHeight - (BitmapFont.getFontHeight())) + 1 - 2); 
	}

	/**
	 * Moves the queued titles one frame and draws them at vertical position top. Entry 0 slides
	 * toward x 0; once it arrives, every older entry is dropped.
	 */
	private void drawMessages(Graphics canvas, int top) {
		int startX = 0;
		String messageText = null;
		Object[] messageObjs;
		messageText = (String) (messageObjs = (Object[]) messages.elementAt(0))[0];
		startX = ((Integer) messageObjs[1]).intValue();
		// A titled entry moves 1 plus half its remaining distance: -240 becomes -119, -59, -29,
		// -14, -6, -2, 0.
		if ((!messageText.equals("")) && (startX < 0)) {
			startX += (1 + ((-startX) / 2));
			if (startX >= 0) {
				startX = 0;
				int remaining = messages.size();
				while (--remaining > 0) {
					messages.removeElementAt(remaining);
				}
			}
		} else if ((messageText.equals("")) && startX < (BitmapFont.getFontHeight() + 2)) {
			startX += ((BitmapFont.getFontHeight() + 2) - startX / 2) + 1;
			if (startX >= (BitmapFont.getFontHeight() + 2)) {
				startX = 0;
				int remaining = messages.size();
				while (--remaining > 0) {
					messages.removeElementAt(remaining);
				}
			}
		}
		messageObjs[1] = new Integer(startX);
		messages.setElementAt(messageObjs, 0);

		// Each older entry sits one screen width to the right of the one before it, and is removed
		// once it passes screenWidth plus 50.
		for (int idx = 1; idx < messages.size(); idx++) {
			messageObjs = (Object[]) messages.elementAt(idx);
			startX += (screenWidth);
			messageObjs[1] = new Integer(startX);
			messages.setElementAt(messageObjs, idx);

			if ((startX) >= (screenWidth + 50)) {
				messages.removeElementAt(idx);
			}
		}

		for (int idx = 0; idx < messages.size(); idx++) {
			messageObjs = (Object[]) messages.elementAt(idx);
			messageText = (String) (messageObjs)[0];
			startX = ((Integer) (messageObjs[1])).intValue();

			drawMenuItem(canvas, messageText, startX, top);
			if (!messageText.equals("")) {
				// Flags close the left and right ends of each run of titled entries; empty entries
				// break a run.
				if ((idx == 0) || ((Object[]) messages.elementAt(idx - 1))[0].equals("")) {
					drawFlag(canvas, startX, top, BitmapFont.getFontHeight() + 6, true);
				}
				if ((idx == messages.size() - 1) || ((Object[]) messages.elementAt(idx + 1))[0].equals("")) {
					drawFlag(canvas, startX + (screenWidth), top, BitmapFont.getFontHeight() + 6, false);
				}
			}
		}
	}

	/**
	 * Inserts a title one screen width to the left of the current front entry so it can slide in;
	 * the first title starts at -screenWidth.
	 */
	private static void addMessage(String text) {
		int startX = 0;
		if ((lastTitle != null) && (lastTitle.toLowerCase().equals(text.toLowerCase()))) {
			return;
		}

		lastTitle = text;
		if (messages.size() == 0) {
			startX = -(screenWidth);
		} else {
			startX = ((Integer) ((Object[]) messages.elementAt(0))[1]).intValue() - (screenWidth);
		}

		messages.insertElementAt(new Object[] { text, new Integer(startX) }, 0);
	}

	/**
	 * Draws a blue triangular end cap of the given size, pointing left or right, with a light top
	 * edge and a dark bottom edge.
	 */
	private static void drawFlag(Graphics canvas, int x, int y, int size, boolean leftSide) {
		if (leftSide) {
			canvas.setColor(0x4499);
			canvas.fillTriangle(x, y, x, y + size + 1, x - size - 1, y + size + 1);

			canvas.setColor(0x6c89c4);
			canvas.drawLine(x, y - 1, x - size - 1, y + size);
			canvas.drawLine(x - 1, y - 1, x - size - 2, y + size);

			canvas.setColor(0x2675);
			canvas.drawLine(x, y + size, x - size, y + size);
			canvas.drawLine(x, (y + size) - 1, (x - size) + 1, (y + size) - 1);
		} else {
			canvas.setColor(0x4499);
			canvas.fillTriangle(x, y, x + size + 1, y, x, y + size + 1);

			canvas.setColor(0x2675);
			canvas.drawLine(x, y + size, x + size + 1, y - 1);
			canvas.drawLine(x, (y + size-1), x  + size , y - 1);
			
			canvas.setColor(0x6c89c4);
			canvas.drawLine(x, y - 1, x + size - 1, y - 1);
			canvas.drawLine((x), y,  (x) + size - 2,  y);
			
		}

	}

	/**
	 * Draws a blue bar across the screen with up to three centred lines split on '|', shifted by
	 * x. The dialog font is used unless the text is too wide or the list or name entry is shown.
	 * Two or three lines use the small font, and three lines make the bar 10 px taller.
	 */
	public static void drawMenuItem(Graphics canvas, String text, int x, int y) {
		int linesNum = 1;
		String[] labelText;
		BitmapFont titleFont = FontCache.dialogFont;
		if( (FontCache.dialogFont.stringWidth(text)) >= (screenWidth-16) )
			titleFont = FontCache.font;
		if((showingList == 1) || (nameEditing == 1))
			titleFont = FontCache.font;
			
		if( text.indexOf("|") != -1 ) { 
			linesNum++; 
		} 
		int itemHeight = (BitmapFont.getFontHeight() + 6);
		labelText = StorageUtil.splitString(text, "|"); 
		
		if((linesNum == 2) || (labelText.length == 3)) {
			titleFont = FontCache.smallFont;
		}
		
		int labelX = ((screenWidth - (titleFont.stringWidth(labelText[0]))) >> 1) + x;
		
		
		if(!labelText[0].equals("")) {
			if(labelText.length == 3) {

				canvas.setColor(0x4499);
				canvas.fillRect(x, y + 1, screenWidth, itemHeight - 2 + 10); 

				canvas.setColor(0x6c89c4);
				canvas.fillRect(x, y - 1, screenWidth, 2); 

				canvas.setColor(0x2675);
				canvas.fillRect(x, y + itemHeight - 1 + 10, screenWidth, 2); 

				if(labelText.length == 3) {
					BitmapFont.drawString(canvas, labelText[0], labelX, y - 2);			 
					y = y + (BitmapFont.getFontHeight() / 2); 
					y += 2; 
					labelX = ((screenWidth - (titleFont.stringWidth(labelText[1]))) >> 1) + x;
					BitmapFont.drawString(canvas, labelText[1], labelX, y);
					y = y + (BitmapFont.getFontHeight() / 2); 
					y +=3; 
					labelX = ((screenWidth - (titleFont.stringWidth(labelText[2]))) >> 1) + x;
					BitmapFont.drawString(canvas, labelText[2], labelX, y);
				} 
			} else {

				canvas.setColor(0x4499);
				canvas.fillRect(x, y + 1, screenWidth, itemHeight - 2); 

				canvas.setColor(0x6c89c4);
				canvas.fillRect(x, y - 1, screenWidth, 2); 

				canvas.setColor(0x2675);
				canvas.fillRect(x, y + itemHeight - 1, screenWidth, 2); 

				if(labelText.length == 2) {

					BitmapFont.drawString(canvas, labelText[0], labelX, y - 2);			 
					y = y + (BitmapFont.getFontHeight() / 2); 
					y += 2; 
					labelX = ((screenWidth - (titleFont.stringWidth(labelText[1]))) >> 1) + x;
					BitmapFont.drawString(canvas, labelText[1], labelX, y);

				} else {
					BitmapFont.drawString(canvas, labelText[0], labelX, y + (((itemHeight - (BitmapFont.getFontHeight())) / 2)));
				} 
			} 
		} 
	}

	/**
	 * Tables 15 to 17 get text 39 plus text 26 to 28. The others get text 182, a world name chosen
	 * by row, and text 26 plus the column. selectedRow and selectedCol are rewritten from
	 * levelIndex along the way; for example, 7 gives row 2 and column 1.
	 */
	private static String buildLevelTitle() { 
		String title = ""; 
		if(levelIndex >= 15) { 
			title = title + StorageUtil.getText(39) + " "; 
			title = title + StorageUtil.getText(26 + (levelIndex - 15)); 
		} else { 
			if((levelIndex >= 0) && (levelIndex <= 2)) { 
				selectedRow = 0; 
			} else if((levelIndex >= 3) && (levelIndex <= 5)) { 
				selectedRow = 1; 
			} else if((levelIndex >= 6) && (levelIndex <= 8)) { 
				selectedRow = 2; 
			} else if((levelIndex >= 9) && (levelIndex <= 11)) { 
				selectedRow = 3; 
			} else if((levelIndex >= 12) && (levelIndex <= 14)) { 
				selectedRow = 4; 
			} 

			if((levelIndex == 0) || (levelIndex == 3) || (levelIndex == 6) || (levelIndex == 9) || (levelIndex == 12)) { 
				selectedCol = 0; 
			} else if((levelIndex == 1) || (levelIndex == 4) || (levelIndex == 7) || (levelIndex == 10) || (levelIndex == 13)) { 
				selectedCol = 1;
			} else if((levelIndex ==  2) || (levelIndex == 5) || (levelIndex == 8) || (levelIndex == 11) || (levelIndex == 14)) { 
				selectedCol = 2; 
			} 

			title = title + StorageUtil.getText(182) + "-"; 
			title = title + StorageUtil.getText(FontCache.WORLD_NAME_IDS[selectedRow]) + " "; 
			title = title + StorageUtil.getText(26 + selectedCol); 
		} 

		return title; 
	}

	/**
	 * Draws the option list in two passes. The first sets each row's target bar width and x and
	 * draws its frame through the host. Next come the selector and one easing step; the second
	 * pass draws the labels at the eased x positions.
	 */
	private void drawOptions(Graphics canvas) { 
		int lineHeight = BitmapFont.getFontHeight() + 3;
		int textY = 0;
		// Portrait screens start the list lower; language 2 moves screens 9 and 10 down another 10
		// px.
		if(screenWidth < screenHeight) { 
			textY = 124;
		}
		if ((screenId == 9) && (languageIndex == 2) || (screenId == 10 && languageIndex == 2)) {
			textY = 134;
		}
		int frameY = 0;
		if(screenWidth < screenHeight) { 
			frameY = 125;
		}
		
		if ((screenId == 9) && (languageIndex == 2) || (screenId == 10 && languageIndex == 2)) {
			frameY = 135;
		}
		
		// The language prompt places the list just below its title.
		if(showingLanguage == 1) { 
			frameY = (textY = BitmapFont.getFontHeight() + 25) + 1;
		}

		if(screenId != 15) {
			for (int item = 0; item < optionLabels.length; item++) { 
				if (optionLocked[item] == 1) {
					continue;
				}

				// A finished entry on screen 12 makes its bar wider to fit the marker image.
				int hasMark = ((screenId == 12) && (host.careerFinished[item] == 1)) ? 1 : 0;
				String label = StorageUtil.getText(optionLabels[item]);
				slideBounds[item][1] = FontCache.font.stringWidth(label) + 5;
				if ((arrowImage != null) && (hasMark == 1)) {
					slideBounds[item][1] += (arrowImage.getWidth() + 4);
				}

				// Every label slides toward x 2; the selected one toward x 7 with a bar 5 px
				// wider.
				slideBounds[item][3] = 2; 
				if(item == selectedIndex) { 
					slideBounds[item][1] += 5; 
					slideBounds[item][3] +=5; 
				} 

  
				// Disabled entries, with action -1, get frame style 0, and all others style 1.
				if(optionActions[item] == -1) { 
					host.drawMenuItem(canvas, frameY -3, slideBounds[item][0], 3, BitmapFont.getFontHeight() + 3, 19, null, 0, 0, 0, 0, (byte)0, true);
				} else { 
					host.drawMenuItem(canvas, frameY -3, slideBounds[item][0], 3, BitmapFont.getFontHeight() + 3, 19, null, 0, 0, 0, 0, (byte)1, true);
				} 

				frameY += lineHeight + 8;
			}
		}

		// Slots beyond this layout's length shrink to width 0, so bars from the previous screen
		// animate away.
		for (int item = optionLabels.length; item < slideBounds.length; item++) { 
			slideBounds[item][1] = 0;
		}

		drawSelector(canvas, (screenId == 15) ? true : false);

		updateAnimation();
		// On portrait screens the title queue is drawn at y 92, above the list.
		if (screenWidth < screenHeight) {
			drawMessages(canvas, 92);
		}
		// PINTA LAS OPCIONES
		for (int item = 0; item < optionLabels.length; item++) { 
			if (optionLocked[item] == 1) {
				continue;
			}

			int labelX = 0;
			int hasMark = ((screenId == 12) && (host.careerFinished[item] == 1)) ? 1 : 0;
			String label = StorageUtil.getText(optionLabels[item]);
			// The selected label sets the selector's targets: 1 px above the text and 10 px wider
			// than the label.
			if (selectedIndex == item) {
				targetY = textY - 1;
				targetWidth = FontCache.font.stringWidth(label) + 10;
				if (hasMark == 1) {
					targetWidth += (arrowImage.getWidth() + 4);
				}
			}

			if(screenId == 15) { 
				labelX = (screenWidth - FontCache.font.stringWidth(label)) >> 1;
			} else { 
				labelX = slideBounds[item][2];
			} 

			BitmapFont.drawString(canvas, label, labelX, textY); 
			

			// Screen 15 draws each value under its label between two arrow regions, then restores
			// textY so the next row spacing stays the same.
			if (screenId == 15) {
				textY += lineHeight + 2;
				canvas.drawRegion(arrowImage, 0, 0, 13, 13, 0, ((screenWidth - 24) >> 1) - 16, textY + 2, 0); 
				canvas.drawRegion(arrowImage, 37, 0, 13, 13, 0, ((screenWidth - 24) >> 1) + 27, textY + 2, 0); 
				canvas.drawRegion(arrowImage, 13, 0, 24, 13, 0, (screenWidth - 24) >> 1, textY + 2, 0); 

				BitmapFont.drawString(canvas, "" + sliderValues[item], screenWidth - FontCache.font.stringWidth("" + sliderValues[item]) >> 1, textY); 
				textY -= 2;
			}

			if ((screenId == 12) && (host.careerFinished[item] == 1)) {
				canvas.drawImage(arrowImage, labelX + FontCache.font.stringWidth(label) + 3, textY + 2, 0); 
			}

			textY += lineHeight + 8;
		} 
	} 
}
