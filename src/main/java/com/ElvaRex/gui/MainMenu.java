/*
 * Runs the game's front end on a MIDP canvas: first-run prompts, the splash sequence, a set of
 * table-driven menus, the high-score tables with name entry, the custom board setup, and the
 * pause, quit and overwrite confirmations. Each menu mode indexes the static menus table, whose
 * two rows give the string ids to draw and the action ids that executeAction runs when an item is
 * selected. init switches the mode, resets the per-menu flags and queues the new title. The canvas
 * calls paint every frame and userinput with a bit mask of pressed keys; both give open prompts,
 * the message box and name entry priority over the menu list. Settings are kept as a digit string
 * and high scores as comma-separated text, in named stores opened through Utils.
 */
package com.ElvaRex.gui;

import SoldaLin.JAgamecanvas;
import SoldaLin.JAmain;

import com.ElvaRex.custom.media.MMAPI.gamesounds;
import com.ElvaRex.tools.Utils;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static, so every MainMenu instance shares the labels rewritten at run time,
 * the high scores, the prompt flags and the current mode. Instance fields hold the canvas, the
 * sound handle, the selection-bar animation, the custom-board values and the images. drawMenuItems
 * sets bar targets each frame, and moveSelectionBars eases the drawn values toward them.
 */
public class MainMenu
{
   /**
    * Fades, key timing, tutorial flags, loaders and game starts are reached through this canvas,
    * so the menu must be built with a live one.
    */
   private JAgamecanvas canvas = null;
   /**
    * Stays null until userinput copies JAgamecanvas.sound into it, which happens only on an input
    * pass where bInitSound is false. setSoundStatus and the sound calls in restart rely on that
    * pass having run.
    */
   private gamesounds GS;
   // Different game menus.
   private static final byte NULLMENU           = -1;
   /**
    * Each mode value is also the index of its entry in menus, so the entries in that table must
    * stay in this order. Entries 6, 8, 9 and 10 are the same yes/no pair, used by the quit,
    * restart and two overwrite confirmations.
    */
   private static final byte MAINMENUMODE       = 0;
   private static final byte PAUSEMENUMODE      = 1;
   private static final byte OPTIONMENUMODE     = 2;
   private static final byte PLAYMENUMODE       = 3;
   private static final byte CAREERMENUMODE     = 4;
   private static final byte FREEPLAYMENUMODE   = 5;
   private static final byte QUITMENUMODE       = 6;
   private static final byte LANGMENUMODE       = 7;
   private static final byte RESTARTMENUMODE    = 8;
   private static final byte CONFCAREERMENUMODE = 9;
   private static final byte CONFFREEPLAYMENUMODE = 10;
   private static final byte TUTORIALMENUMODE   = 11;
   private static final byte CAREERLEVELMENUMODE = 12;
   private static final byte PAUSEMENUMODENR    = 13;
   private static final byte CLASSICMENUMODE    = 14;
   private static final byte CUSTOMCLASSICMENUMODE = 15;
   private static final byte CONTROLSMENUMODE   = 16;
   
   /**
    * String ids used only as item labels inside menus. tCross labels the options menu's fourth
    * item, which drawMenuItems does not draw, and tEx labels the single item of the controls menu,
    * which runs action 34.
    */
   private static final int tCross = 152;
   private static final int tEx    = 153;
   /* Each menu has 2 arrays:
    * 1. The string ids of the menu items.
    * 2. The action id executed when the item is selected;
    *    -1 marks an item that is only a label and triggers nothing.
    */
   private static int[][][] menus = {
       // Main Menu
     {{44,
       4,
       6,
       7,
       87},
      {0,
       1,
       2,
       3,
       4}},
     // Pause Menu
     {{9,
       6,
       42, 
       11},
      {26,
       27,
       28,
       29}},
     // Options Menu
     {{13,
       14,
       16,
       tCross},
      {35,
       36,
       37,
       39}},
     // Play Menu
     {{1,
       0,
       23,
       89,
       5},
      {5,
       6,
       7,
       8,
       9}},
     // Career Menu
     {{46,
       48,
       49},
      {10,
       11,
       12}},
     // Free PLAY menu
     {{18,
       24,
      146,
       3,
       6},
      {19,
       20,
      21,
      22, 
      23}},              
     // Yes or no menu
     {{34,
       33},
      {24,
       25}},
     // Language Menu.
     {{58,
       59,
       60,
       61,
       62},
      {33,
       33,
       33,
       33,
       33}},
     // Yes or no menu
     {{34,
       33},
      {24,
       25}},      
     // Yes or no menu
     {{34,
       33},
      {24,
       25}},
     // Yes or no menu
     {{34,
       33},
      {24,
       25}},
    // Tutorial Menu.
    {{1, 
      0},
      {31,
       32}},
    // Career Level Menu 
    {{26,
      27,
      28},
     {18,
      18,
      18}},
    // PAUSEMENUNR
    {{9,
      6,
      42, 
      11},
     {26,
      27,
      28,
      29}},
    // Classic menu
    {{26,
      27,
      28,
      147},
     {13, 
      14, 
      15, 
      16}},
    // custom classic
    {{148,
      149,
      150},
     {17,
      17,
      17}},
    // controls menu
    {{tEx},
     {34}}
   };                  

   /**
    * The mode that opened the current menu. Back from options and quit returns to it, action 24
    * uses it, and the quit title depends on whether it is the main menu.
    */
   private static byte comingfrom = 0;
   
   /**
    * Set to 1 or 2 by a left or right press in the score table. paint turns that side's arrow
    * white for one frame and then resets it to 0.
    */
   private static byte byFlash    = 0;
   /**
    * Toggled every 500 ms while the score table is painted, which colours both arrows orange on
    * alternate half-seconds. It is forced to true when a name letter changes.
    */
   private static boolean bFlash  = false;

   /**
    * Screen size, stored on every paint and also read by input handling when it builds message
    * boxes, so input before the first paint sees 0.
    */
   private static int width;
   private static int height;
   
   /**
    * While non-null, paint draws this box over the menu and userinput sends keys to it. paint
    * drops it once its own paint call reports it closed.
    */
   public static MessageBox message = null;
   
   /**
    * These point at the rows inside menus rather than at copies, so writing through them changes
    * the table for later visits.
    */
   private static int[] theMenu = null;
   private static int[] theMenuEvents = null;
   /**
    * One slot per item position, indexed by item, and five slots long to match the longest menu.
    * init clears it, and navigation and drawing skip items whose slot is TRUE.
    */
   private static byte[] hidden = new byte[5];
   private int[] params         = new int[3]; // 0 = x tiles , 1 = y tiles, 2 = mines.
   /**
    * Key-repeat state for the custom board. accIndex picks the delay from repeatDelays and
    * accCounter counts steps since the left or right key was last released.
    */
   private byte accIndex;
   private byte accCounter;
   /**
    * Repeat delays in milliseconds for the custom board values. They fall to 250 after 3 steps and
    * to 0 after 7, so a held key first waits 400 ms and later changes the value on every input
    * pass.
    */
   private short[] repeatDelays  = {400, 250, 0};
   
   
   /**
    * String ids of the first-run prompts. tAsk4Games holds two parts split at '|': a question line
    * and a second line drawn below it.
    */
   private static final byte tAsk4Sound = 31;
   private static final int tAsk4Games = 145;
   private static final int tAsk4Tutorial = 135;
   private static final byte tAsk4Anims = 32;
   private static final byte tAsk4Lang  = 57;
   private static final int[] tLangs = {58, 59, 60, 61, 62};
   /**
    * Records options' origin when the language menu opens, so leaving the language menu can
    * restore options with its original back target.
    */
   private static byte langFrom = -1; //So main menu knows where language menu cames from.
   /**
    * -1 means no language has been chosen. It is written as the third character of the settings
    * string and must be a single digit there to keep the later positions in place.
    */
   public byte chosenLang = -1;
   /**
    * Set by the constructor and consumed once by init, which starts the menu selection on this
    * index and then clears it.
    */
   public byte lastLang = -1; //Remembers language chosen the last time.
   /**
    * Language files indexed by chosenLang. They are in the same order as the five items of the
    * language menu, so the selected item index picks the file.
    */
   public static final String[] sLangs={"eng.lng", "fre.lng", "ger.lng", "ita.lng", "spa.lng"}; 
   
   /**
    * String ids of the prompt answers and of the labels that setSoundStatus and action 35 write
    * into item 0 of the options menu.
    */
   private static final byte tYes = 33;
   private static final byte tNo  = 34;
   private static final byte tAllOn = 35;
   private static final byte tOff = 36;
   private static final byte tMusic = 37;
   private static final byte tSfx = 38;
   private static final byte tSkipAnim = 40;
   private static final byte tPlayAnim = 41;
   private static final byte tTutorialMenu = 89;
   private static final byte tCancel = 47;
   private static final byte tLegal  = 45;
   private static final byte tCareerLevelMenu = 21;
   //-----------------------------------------------
   private static final byte tVibrationOn = 16;
   /**
    * tVibrationOn and tVibrationOff replace item 2 of the options menu, and tSkipAnim and
    * tPlayAnim replace item 1, each following the flag they describe.
    */
   private static final byte tVibrationOff = 22;
   private static final byte  theHelp    = 74;
   private static final int tCredits = 162;
   private static final byte tRestart = 51;
   private static final byte tConfCareer = 54;
   private static final byte tConfFreePlay = 73;
   /**
    * Built-in tables, 18 levels of ten {name, seconds} rows, sorted so the lowest time comes
    * first. Levels 0 to 14 are location × difficulty through tableIndex, and levels 15 to 17 come
    * from locations of 15 and above. loadHighscore overwrites these with saved values.
    */
   private static String[][][] highscore = {
               { {"LOL", "47"},  {"GAZ", "52"},  {"AHA", "53"},  {"DAN", "55"},  {"DJM", "72"},  {"ALM", "75"},  {"JIM", "109"}, {"CHV", "118"}, {"PAV", "121"}, {"LEE", "132"} },
               { {"GNA", "66"},  {"GDM", "70"},  {"DAN", "85"},  {"AYM", "89"},  {"GHU", "95"},  {"GCP", "109"}, {"DIG", "122"}, {"TON", "150"}, {"JON", "158"}, {"JAV", "164"} },
               { {"OLE", "162"}, {"AYM", "181"}, {"AHA", "183"}, {"HIN", "192"}, {"GNA", "201"},  {"JIM", "213"}, {"BEG", "220"}, {"GUY", "223"},  {"MAR", "242"}, {"GAZ", "245"} },
               { {"CHV", "110"}, {"AHA", "112"}, {"DAN", "117"}, {"BRO", "121"}, {"LOR", "133"}, {"GRA", "149"}, {"OLE", "153"}, {"EMI", "154"}, {"MAR", "161"}, {"TON", "180"} },
               { {"JAV", "134"}, {"ART", "135"}, {"ANG", "142"}, {"IGO", "150"}, {"ALF", "151"}, {"SIM", "162"}, {"SRP", "178"}, {"PAV", "181"}, {"STE", "184"}, {"CIS", "195"} },
               { {"GHU", "237"}, {"PAV", "242"}, {"GNA", "253"}, {"GAR", "269"}, {"JUL", "275"}, {"LOL", "279"}, {"JAM", "283"}, {"JIM", "299"}, {"CHV", "323"}, {"PAU", "334"} },
               { {"GAZ", "155"}, {"LEE", "159"}, {"GUY", "163"}, {"GNA", "177"}, {"MAR", "192"}, {"EMI", "196"}, {"LUK", "209"}, {"PAU", "214"}, {"DAN", "236"}, {"AYM", "252"} },
               { {"GHU", "213"}, {"ART", "219"}, {"JAV", "222"}, {"LUK", "230"}, {"JUL", "252"}, {"BEG", "263"}, {"MAR", "274"}, {"GAZ", "297"}, {"DAN", "299"}, {"DJM", "302"} },
               { {"ALM", "250"}, {"DJM", "254"}, {"GDM", "270"}, {"JUJ", "273"}, {"PIP", "278"}, {"CLE", "282"}, {"MAR", "298"}, {"CAT", "324"}, {"ALD", "335"}, {"JUL", "358"} },
               { {"GRA", "303"}, {"DJM", "314"}, {"GAZ", "320"}, {"AHA", "323"}, {"GHU", "342"}, {"PAU", "343"}, {"DAN", "351"}, {"ALD", "354"}, {"AND", "358"}, {"JUL", "383"} },
               { {"GAZ", "310"}, {"LOL", "312"}, {"AYM", "325"}, {"GNA", "328"}, {"AHA", "349"}, {"OLE", "350"}, {"JIM", "352"}, {"LUK", "355"}, {"EMI", "359"}, {"JAM", "372"} },

               { {"ANG", "555"}, {"ALF", "562"}, {"JAV", "571"}, {"ART", "623"}, {"EID", "641"}, {"OSS", "683"}, {"IGR", "685"}, {"GAZ", "711"}, {"AHA", "720"}, {"MAR", "776"} },
               { {"EMI", "398"}, {"OLE", "405"}, {"JIM", "432"}, {"GAZ", "443"}, {"LUK", "467"}, {"AYM", "504"}, {"DAN", "507"}, {"IES", "513"}, {"CHV", "520"}, {"LEE", "525"} },
               { {"GUY", "454"}, {"CAS", "464"}, {"AND", "492"}, {"JUL", "508"}, {"GAR", "515"}, {"GCP", "532"}, {"AYM", "535"}, {"DIG", "552"}, {"DAN", "574"}, {"GDM", "590"} },

               { {"LEE", "841"},  {"LUK", "920"}, {"GAR", "923"}, {"PAU", "983"},  {"AHA", "994"},  {"GNA", "1042"}, {"SPR", "1048"}, {"ANG", "1059"}, {"JIM", "1061"}, {"JAM", "1199"} },
               { {"DAN", "960"},  {"GHU", "1110"}, {"OLE", "1152"}, {"DBM", "1374"}, {"DIG", "1515"}, {"GMK", "1588"}, {"JIM", "1719"}, {"ALM", "1847"}, {"CHV", "2000"}, {"GCP", "2210"} },
               { {"DAN", "1080"}, {"LUK", "1351"}, {"LEE", "1577"}, {"GUY", "1763"}, {"GNA", "1835"}, {"SRP", "1944"}, {"EMI", "2118"}, {"PAU", "2320"}, {"JAV", "2465"}, {"PAV", "2581"} },
               { {"DAN", "2160"}, {"GDM", "2429"}, {"LUK", "2557"}, {"OLE", "2925"}, {"GAZ", "3321"}, {"GHU", "3619"}, {"ALM", "3949"}, {"AYM", "4240"}, {"JUL", "4471"}, {"JAV", "4527"} }
   };
   /**
    * The menu background. init loads it only after the splash, and code that starts a game sets it
    * to null before leaving the menu.
    */
   public static Image bgImage = null;
   /**
    * While non-null, it holds the table that was shown before a left or right press, and paint
    * rolls it letter by letter toward the new level.
    */
   private static String[][] tempscore = null;
   /**
    * The step of the score-table roll animation, running from 0 to 7. paint resets it and clears
    * tempscore when it reaches 8.
    */
   private static byte changeIndex = 0;
   /**
    * A timestamp shared by the score-table arrow flash, the name-letter flash and the end screen's
    * 4-second delay.
    */
   private long scoreTime = JAgamecanvas.getTime();
   /**
    * The splash image and a strip of four animation cells, both loaded and dropped stage by stage
    * in paint.
    */
   public static Image splash, balls = null;
   /**
    * menuIdx is the selected item and menumode the current mode. Both are static, so every
    * instance moves the same cursor.
    */
   private static byte menuIdx, menumode;
   private static String gfxPath = "";
   /**
    * The background name kept by init even when it is not loaded, so the end of the splash can
    * load it.
    */
   private static String mainBGIMG = "";
   /**
    * -1 means the splash has finished. Any other value is the start time of the current splash
    * stage, and while it holds, init loads no background and userinput ignores menu keys.
    */
   private static long startupTime = -1;
   /**
    * The level whose table is shown or being entered, from 0 to 17.
    */
   private static int score_level  = 0;
   /**
    * Maps [location][difficulty] to a score level. The value is location × 3 + difficulty, so
    * location 3 at difficulty 2 is level 11.
    */
   private static int[][] tableIndex = {{0, 1, 2},
                                        {3, 4, 5},
                                        {6, 7, 8},
                                        {9, 10, 11},
                                        {12, 13, 14}};
   /**
    * Set by restart and rewritten by highScoreTitle as it decodes score_level.
    */
   private static int record_location;
   private static int record_difficulty;
   /**
    * The row given to the new time in restart, or -1 when the time does not rank.
    */
   private static int score_index       = -1;
   /**
    * The name being entered. It is three letters, starts at "AAA", and is copied into the table
    * when the third letter is confirmed.
    */
   private static String myname         = "AAA";
   /**
    * The last title passed to setMenuTitle. setMenuTitle compares against it to skip repeating a
    * title that is already queued.
    */
   private static String menuTitle      = null;
   /**
    * The title drawn above the open message box, set together with message.
    */
   private static String boxTitle       = "";
   private static String oldMenuTitle   = ""; // holds the menuTitle before switching for High Score.
   
   /**
    * Each element is an Object[]{String title, Integer x}, and element 0 is the newest title.
    */
   private static Vector titleBar     = new Vector(3,1); // the primary title bar that takes care of the main menu title.
   

   // blinkFrame is for flashing a character for HISCORE menu.
   private static long blinkFrame      = 0;
   /**
    * The letter under the cursor shows for blink_frames paints and then is hidden until the
    * counter passes twice that value.
    */
   private static final int blink_frames = 3;
   /**
    * The default box Y position.
    */
   private static int mBoxY = 0;
   private static int mBoxH = 0; //The real box H.
   
   
   private static byte got_sstate;
   /**
    * Current music and effects switches. Both start FALSE, are set by the sound prompt, and are
    * updated by setSoundStatus.
    */
   public static byte musicstate = MainMenu.FALSE, soundstate = MainMenu.FALSE;                 // global music and sound variables.
   /**
    * For each prompt, TRUE means it is showing, while 0 and -1 mean it is not. ask4tutorial is
    * different: -1 means no prompt, and 0 to 3 give the tutorial slot being offered.
    */
   private static byte ask4sound = 0, ask4lang = 1, ask4tutorial = -1, ask4anims = 0, ask4games = 0;
   /**
    * 1 while the score table is being browsed. In that state, select is ignored and left and right
    * switch the level instead of acting on menu items.
    */
   public static byte show_highscore = 0;
   private static byte showGMG = 0; // 1 while the GMG URL is shown.
   private String GMGString = null; // holds the GMG-URL when it could not be launched.
   /**
    * 1 while a new time waits for a name. While it holds, menu navigation is off and the table
    * shows the instruction text.
    */
   public static int add_record = 0;
   private static int sound_status = 0; //Holds music/sfx as an integer. 0 = none, 1 = all, 2 = music, 3 = sfx.
   /**
    * The edited letter position (0 to 2) and the letter currently selected there.
    */
   private static int charPos = 0;
   private static char charSel = 'A';
   /**
    * The menu selection bar x, y and target values.
    */
   private int iSBX = 0;
   private int iSBTargetX = 0;
   private int iSBY = 79;
   /**
    * Target y of the selection bar. drawMenuItems sets it to the selected item's text row minus 1,
    * and moveSelectionBars eases the drawn value toward it.
    */
   public int iSBTargetY = 79;
   /**
    * Target width of the selection bar: the selected item's text width plus 10, plus the arrow
    * image width and 4 for a completed career level.
    */
   public int iSBTargetW = 0;
   private int iSBW = 0;
   /**
    * Current and target widths and x positions of the menu item bars.
    */
   private static int[][] barWidths = {{0, 0, 2, 2},
                                       {0, 0, 2, 2},
                                       {0, 0, 2, 2},
                                       {0, 0, 2, 2},
                                       {0, 0, 2, 2}};
   /**
    * The tail of the menu slection bar.
    */
   private int tail = 22;
   /**
    * Splash screen stage.
    */
   private byte eLogo = 1;
   /**
    * TRUE when a saved career or free-play game exists. The new-game actions then ask before
    * overwriting it.
    */
   private byte continueEnabled = 0;
   private static final byte FALSE = 0;
   private static final byte TRUE = 1;
   /**
    * Lets the splash start its fade-out only once per stage. It also gates the sound prompt, which
    * acts only while this is TRUE.
    */
   private static byte pause   = TRUE;
   /**
    * Holds 1, 3 or 10, the action that was chosen, so that the yes answer in the confirmation
    * knows what to start.
    */
   private byte freePlayMode = -1; // game mode chosen before the free play continue confirmation.
   public Image character;
   /**
    * Holds custom.png in the custom board menu. In the career level menu it is drawn after
    * completed levels, and it is dropped on leaving either menu.
    */
   public Image arrows = null;
   public Image end = null;
   /**
    * -1 means no end screen. Otherwise it is the difficulty passed to restart for locations of 15
    * and above, and paint shows the end screen until a late 0x100 press clears it.
    */
   private int byUnlocked = -1;
   /**
    * The balls animation cell, from 0 to 3, for the current splash frame.
    */
   int frame = 0;
   public static boolean game_started = false;
   /**
    * While true, the next main-menu draw starts theme 0 and clears the flag. Confirming quit sets
    * it again.
    */
   public static boolean startMenuMusic=true;
   public static boolean musicflag=true;


   /**
    * Creates a new mainmenu, needs a canvas object, the canvas' gfx path and the
    * resource folder and image file of the menu's background image.
    */
   public MainMenu(JAgamecanvas newcanvas, final String gfxPath,
                   final String res, final String mainmenuBGIMG,
                   final String mainmenuBGIMG_B, final int menumode,
                   final int comingfrom)
   {
      // Images from an earlier instance are dropped here. The splash sequence and init load them
      // again as they are needed.
      bgImage = null;
      splash = null;
      balls = null;
      canvas = newcanvas;
      // mBoxY is the big-font height plus 13. It is the top offset given to the help, credits and
      // information message boxes, so they open below the title bar.
      mBoxY = JAgamecanvas.bigFonts.getHeight() + 5;
      mBoxY += 8;
      // The settings record is a digit string: position 0 is the stop-animation flag, 1 vibration,
      // 2 the language index, 3 to 6 the four tutorial flags and 7 the controls flag. Each save in
      // this class writes that order.
      final String settingsStore = "MS_Settings";
      String set = null;
      Utils.OpenSG(settingsStore);
      // A null or one-character record is treated as a first run and loads English strings.
      // Otherwise, the stored flags are parsed one character each, ask4lang is set, and the
      // animation, games and GMG prompts are marked -1.
      if ((set = Utils.loaddata()) != null && set.length() >= 2) {
         chosenLang = 0;
         // Strings are loaded for index 0 of sLangs whatever the record holds. lastLang keeps that
         // 0 for init to preselect, and chosenLang goes back to -1.
         JAgamecanvas.strings = Utils.catchLanguage(gfxPath + sLangs[chosenLang]);
         if (chosenLang != -1) {
            lastLang = chosenLang;
         }
         chosenLang = -1;
         // Byte.parseByte on a one-character string turns each digit into its flag. Any non-digit
         // at these positions throws NumberFormatException out of the constructor.
         JAgamecanvas.byStopAnimation = Byte.parseByte(""
               + set.charAt(0));
         JAgamecanvas.byVibration = Byte
               .parseByte("" + set.charAt(1));
         // set.charAt(2) holds the saved language index, which is not read here.
         canvas.startTutorial[0] = Byte.parseByte("" + set.charAt(3));
         canvas.startTutorial[1] = Byte.parseByte("" + set.charAt(4));
         canvas.startTutorial[2] = Byte.parseByte("" + set.charAt(5));
         canvas.startTutorial[3] = Byte.parseByte("" + set.charAt(6));
         // No tutorial prompt is pending after a loaded record. The tutorial flags read just above
         // decide later whether one is offered.
         ask4tutorial = -1;
         ask4lang = TRUE;
         ask4anims = -1;
         JAgamecanvas.byControls = Byte
               .parseByte("" + set.charAt(7));
         ask4games = -1;
         ask4sound = FALSE;
         showGMG = -1;
      } else {// set = null
         // First run: no flags are read, so JAgamecanvas keeps its own defaults until the prompts
         // set them.
         JAgamecanvas.strings = Utils.catchLanguage(gfxPath + "eng.lng");
      }
      Utils.CloseSG();
      
      
      // Saved scores replace the built-in table before any menu can show it.
      loadHighscore();
      JAmain.Systemgc();
      
      // A startupTime other than -1 puts paint into the splash sequence. It returns to -1 only
      // when the last stage ends.
      startupTime = JAgamecanvas.getTime();
      // Sets the starting mode and title. Because startupTime is not -1 yet, init loads no
      // background here.
      init(gfxPath, mainmenuBGIMG, mainmenuBGIMG_B, menumode, comingfrom);
      
      // The selection bar starts at y 100 with a width based on the current item, text width plus
      // 5. drawMenuItems then retargets it to text plus 10.
      iSBTargetY = 100;
      iSBY = 100;
      iSBW = iSBTargetW = JAgamecanvas.fonts.stringWidth(Utils.getStringFromVect(theMenu[menuIdx])) + 5;
      theMenu = menus[LANGMENUMODE][0];
      theMenuEvents = menus[LANGMENUMODE][1];
      //
      chosenLang = 0;
      ask4lang = 0;
      theMenu = menus[MAINMENUMODE][0];
      theMenuEvents = menus[MAINMENUMODE][1];
      //
      ask4sound = TRUE;
      ask4anims = FALSE;
      // The settings are written at once in the eight-digit order, so the next start finds a full
      // record.
      Utils.OpenSG(settingsStore);
      Utils.savedata(""+JAgamecanvas.byStopAnimation+JAgamecanvas.byVibration+
                     chosenLang+canvas.startTutorial[0]+canvas.startTutorial[1]+
                     canvas.startTutorial[2]+canvas.startTutorial[3]+JAgamecanvas.byControls);
      Utils.CloseSG();
      // The cursor is forced to the first item. The GMG check is repeated because init ran while
      // ask4lang could still have been set.
      menuIdx = 0;
      // Without a GMG-URL property in the application descriptor, hide the games entry.
      if (((MIDlet)JAgamecanvas.midlet).getAppProperty("GMG-URL") == null && ask4lang == 0)
      {
         // Hides the fifth main-menu item, string 87, which runs action 4.
         hidden[4] = TRUE;
      }
   }

   /**
    * Starts in the main menu with comingfrom -1.
    */
   public MainMenu(JAgamecanvas newcanvas, final String gfxPath,
                   final String res, final String mainmenuBGIMG,
                   final String mainmenuBGIMG_B)
   {
      this(newcanvas, gfxPath,
           res, mainmenuBGIMG,
           mainmenuBGIMG_B, 0, -1);
   }

   // Returns to the main menu and inserts a new high score if one was achieved.
   public void restart(final String mainmenuBGIMG, final String mainmenuBGIMG_B,
   final int location, final int difficulty, final int score, final int game_mode)
   {
      // Reloads the stored table first, so an insertion whose name entry was never finished is
      // discarded.
      loadHighscore(); // load the HighScores anyways
      score_index = -1;
      // A location or difficulty of -1 means the game ended without a result, and the menu returns
      // with no new record.
      if (location != -1 && difficulty != -1)
      {
         record_location   = location;
         record_difficulty = difficulty;
         // Initialize score_level with the proper index into the highscores table.
         if (location >= 15)
         {
            score_level = location;
            byUnlocked = difficulty;
            scoreTime = JAgamecanvas.getTime();
         }
         else
            score_level = tableIndex[location][difficulty];
         // The ten rows are copied first because the shift below overwrites entries it still has
         // to read.
         final String[][] scoreTable = new String[10][2];
         for (int i=0; i < 10; i++)
         {
            scoreTable[i][0] = highscore[score_level][i][0];
            scoreTable[i][1] = highscore[score_level][i][1];
         }
         // Times are in seconds and lower is better, so the new time takes the first row whose
         // time is equal or greater. With times 47, 52, 53, 55 and 72 leading the table, a score
         // of 60 gets index 4. A score above all ten leaves -1.
         for (int i=0; i < 10; i++)
         {
            if (score <= Integer.parseInt(scoreTable[i][1]))
            {
               score_index = i;
               break;
            }
         }
         if (score_index == -1) // There is no high record achieved at this difficulty and location.
            add_record = 0;
         else
         {
            // Starts name entry: paint draws myname in the new row, and userinput edits it until
            // three letters are confirmed.
            add_record = 1;
            // Shift all the records down from the position we are putting our record on.
            highscore[score_level][score_index][1] = String.valueOf(score);
            // Entry begins on the first letter with 'A' selected, and scoreTime restarts the flash
            // timing.
            charPos = 0;
            charSel = 'A';
            scoreTime = JAgamecanvas.getTime();
            // Rows from score_index onward move down one place using the copy, and the old tenth
            // row falls off. With index 4, old rows 4 to 8 become rows 5 to 9. The name in the new
            // row stays the old one until entry finishes.
            for (int i = score_index; i < 9; i++)
            {
               highscore[score_level][i+1][0] = scoreTable[i][0];
               highscore[score_level][i+1][1] = scoreTable[i][1];
            }
            // prepare some useful preliminaries for asking for name.
            myname = "AAA";
         }
      }
      // Back to the main menu with add_record already set, so the first menu paint shows the
      // table.
      init(gfxPath, mainmenuBGIMG, mainmenuBGIMG_B, MAINMENUMODE, -1);
      // Game music and effects are stopped if the sound handle was ever acquired.
      if (GS != null)
      {
         GS.destroyTheme();
         GS.stopCurrentSoundFX();
      }
      // The score title replaces the menu title while the table or name entry shows, and
      // oldMenuTitle keeps the previous one for back.
      if (show_highscore == 1 || add_record == 1)
      {
         oldMenuTitle = menuTitle;
         setMenuTitle(highScoreTitle());
      }
   }

   public void pausemenu(final boolean enableResume)
   {
      if (JAgamecanvas._a0())
         return;
      // Both pause variants draw over sf_menu.png. The variant without resume hides the restart
      // item.
      String bg = "sf_menu.png";
      if (enableResume)
         init(gfxPath, bg, null, PAUSEMENUMODE, -1);
      else
         init(gfxPath, bg, null, PAUSEMENUMODENR, -1);
   }

   /**
    * Switches to a menu mode: it records the mode, path and origin, clears the hidden and continue
    * flags, points theMenu at the mode's rows, and sets the title and any flags the mode needs.
    * Every menu change has to go through it, or the flags of the previous menu stay in effect.
    */
   public void init(final String gfxPath, final String mainmenuBGIMG,
                    final String mainmenuBGIMG_B,
                    final int menumode, final int comingfrom)
   {
      MainMenu.menumode  = (byte)menumode;
      MainMenu.gfxPath   = gfxPath;
      MainMenu.comingfrom = (byte)comingfrom;
      // The name is kept even when it is not loaded, so the end of the splash can load it.
      mainBGIMG          = mainmenuBGIMG;
      //
      if (startupTime == -1 && !JAgamecanvas.bInitSound && mainmenuBGIMG != null && 
          !mainmenuBGIMG.equals(""))
      {
         // A background is loaded only after the splash, while sound is not being initialised, and
         // for a non-empty name. A null name keeps the previous bgImage, which is how submenus
         // keep the main background.
         bgImage = Utils.createImage(gfxPath + mainmenuBGIMG);
      }
      // lastLang, set by the constructor, becomes the starting selection once and is then cleared.
      menuIdx = 0;
      if (lastLang != -1)
      {
         menuIdx = lastLang;
         lastLang = -1; //Make sure you reset the lastLang to -1 so next time Main Menu is called all works ok.
      }
      // Cleared for every mode, so each case below must set these flags again where it needs them.
      continueEnabled = 0;
      for (int i = 0; i < hidden.length; i++)
         hidden[i] = 0;
         
      got_sstate = TRUE;
      if (menumode == MAINMENUMODE)
      {
         game_started = false;
      }
      // Because these are the table rows themselves, the free-play case's writes to theMenu[2]
      // stay in menus.
      theMenu = menus[menumode][0];
      theMenuEvents = menus[menumode][1];
      
      // Make menu title here.
      switch(menumode)
      {
         // The options labels are rebuilt from the saved record on each entry, so a toggle made
         // earlier shows its stored state.
         case OPTIONMENUMODE:
            setMenuTitle(Utils.getStringFromVect(4));
            final String settingsStore = "MS_Settings";
            Utils.OpenSG(settingsStore);
            String set = Utils.loaddata();
            Utils.CloseSG();
            if (set != null)
            {
               // The option labels are written into the shared menus table from the saved
               // settings. '1' at index 0 means animations are skipped, and '0' at index 1 means
               // vibration is off.
               if (set.charAt(0) == '1')
               {
                  menus[OPTIONMENUMODE][0][1] = tSkipAnim;
                  JAgamecanvas.byStopAnimation = TRUE;
               }
               else //User want to play the animation.
               {
                  menus[OPTIONMENUMODE][0][1] = tPlayAnim;
                  JAgamecanvas.byStopAnimation = FALSE;
               }
               if (set.charAt(1) == '0')
               {
                  menus[OPTIONMENUMODE][0][2] = tVibrationOff;
                  JAgamecanvas.byVibration = FALSE;
               }
               else //User want vibrations to be turned on.
               {
                  menus[OPTIONMENUMODE][0][2] = tVibrationOn;
                  JAgamecanvas.byVibration = TRUE;
               }
            }
            else
               menus[OPTIONMENUMODE][0][1] = JAgamecanvas.byStopAnimation == 1? tSkipAnim:tPlayAnim;
            break;
         case MAINMENUMODE:
            setMenuTitle("");
            if (((MIDlet)JAgamecanvas.midlet).getAppProperty("GMG-URL") == null && ask4lang == 0)
            {
               hidden[4] = TRUE; // the games option from main menu, hidden 'cause we can't run the GMG.
            }
            break;
         case PLAYMENUMODE:
            setMenuTitle(Utils.getStringFromVect(44));
            break;
         // Without a career save, continue (item 0) is hidden and the cursor starts on new career
         // (item 1). With a save, continueEnabled makes action 11 ask before overwriting it.
         case CAREERMENUMODE:
            setMenuTitle(Utils.getStringFromVect(17));
            final String careerStore = "MS_Career";
            Utils.OpenSG(careerStore);
            String check = Utils.loaddata();
            if (check == null)
            {
               menuIdx = 1;
               hidden[0] = TRUE;
            }
            else
            {
               continueEnabled = TRUE;  
            }
            Utils.CloseSG();
            break;
         case PAUSEMENUMODE:
            // Pause Menu
            setMenuTitle(Utils.getStringFromVect(50));   
            break;
         // Shares the pause items but hides item 2, the restart entry with action 28.
         case PAUSEMENUMODENR:
            setMenuTitle(Utils.getStringFromVect(50));
            hidden[4] = TRUE;
            hidden[2] = TRUE;
            break;
         case FREEPLAYMENUMODE:
            setMenuTitle(Utils.getStringFromVect(0));
            final String freePlayStore = "MS_FreePlay";
            Utils.OpenSG(freePlayStore);
            // Item 2 depends on canvas.byClassic. At 0 it becomes string 180 with action -1, a
            // label that executeAction ignores and that is drawn in the plain bar style. Otherwise
            // it is string 146 with action 21, which opens the classic games.
            if (canvas.byClassic == 0)
            {
               theMenu[2] = 180;
               theMenuEvents[2] = -1;
            }
            else
            {
               theMenu[2] = 146;
               theMenuEvents[2] = 21;
            }
            // A saved free-play game enables continue and selects item 3, which runs action 22.
            // Without one, item 3 is hidden, and actions 19 to 21 start games without asking.
            if (Utils.loaddata() != null)
            {
               continueEnabled = TRUE;
               menuIdx = 3;
            }
            else
               hidden[3] = TRUE;
            Utils.CloseSG();
            break;
         case CLASSICMENUMODE:
            setMenuTitle(Utils.getStringFromVect(146));
            break;
         case QUITMENUMODE:
            // The quit question uses string 71 when the main menu opened it and string 12
            // otherwise.
            if (comingfrom == MAINMENUMODE) setMenuTitle(Utils.getStringFromVect(71));
            else setMenuTitle(Utils.getStringFromVect(12));
            break;
         case RESTARTMENUMODE:
            setMenuTitle(Utils.getStringFromVect(tRestart));
            break;
         case CONFCAREERMENUMODE:
            setMenuTitle(Utils.getStringFromVect(tConfCareer));
            break;
         case CONFFREEPLAYMENUMODE:
            setMenuTitle(Utils.getStringFromVect(tConfFreePlay));
            break;
         case LANGMENUMODE:
            setMenuTitle(Utils.getStringFromVect(tAsk4Lang));
            // The language list opens with the current language selected.
            menuIdx = chosenLang;
            break;
         case TUTORIALMENUMODE:
            setMenuTitle(Utils.getStringFromVect(tTutorialMenu));
            break;
         case CAREERLEVELMENUMODE:
            setMenuTitle(Utils.getStringFromVect(tCareerLevelMenu));
            break;
         // A custom board starts at 10 by 10 with 10 mines, and the key-repeat acceleration starts
         // over.
         case CUSTOMCLASSICMENUMODE:
            setMenuTitle(Utils.getStringFromVect(146) + " - " + Utils.getStringFromVect(147));
            this.params[2] = this.params[1] = this.params[0] = 10;
            accIndex = 0;
            break;
         default:
            break;
      }
      JAmain.Systemgc();
   }

   /**
    * Draws a two-answer prompt: the question centred just above mid-screen, the left answer in the
    * bottom-left bar, the right answer in the bottom-right bar, and an optional line below the
    * centre. The shorter answer is padded with spaces to the longer one's character count, so
    * answers of 3 and 2 characters give the shorter a leading or trailing space. The padding is
    * cut from a fixed run of spaces, so the difference must fit inside it.
    */
   public void askString(final Graphics g,
                         final String question,
                         final String string_left,
                         final String string_right,
                         final String line_mid)
   {
      JAgamecanvas.fonts.drawString(g,
                                    question,
                                    (width - JAgamecanvas.fonts.stringWidth(question)) / 2,
                                    height / 2 - 17);
      if (string_right.length() > string_left.length())
      {
         drawRightMiniBar(g, string_right);
         drawLeftMiniBar(g, string_left + "                            ".substring(0, string_right.length() - string_left.length()));
      }
      else
      {
         drawLeftMiniBar(g, string_left);
         drawRightMiniBar(g, "                      ".substring(0, string_left.length() - string_right.length()) + string_right);
      }
      if (line_mid != null)
         JAgamecanvas.fonts.drawString(g,
                                       line_mid,
                                       (width - JAgamecanvas.fonts.stringWidth(line_mid)) / 2,
                                       height / 2 + JAgamecanvas.fonts.getHeight() + 1);
   }//End of askString.

   /**
    * Draws the language prompt: its title bar at y 10, the five language items lower down because
    * ask4lang moves drawMenuItems' start row, and the select label at bottom left.
    */
   public void askLang(final Graphics g)
   {
      final String title = Utils.getStringFromVect(tAsk4Lang);
      final int tY = 10;
      drawSingleItem(g, title, 0, tY);
      drawMenuItems(g);
      drawLeftMiniBar(g, Utils.getStringFromVect(75));
   }
   //End of askLang



   /**
    * Draw the menu.
    */
   public void paint(final Graphics g, final int w, final int h)
   {
      // Width and height are refreshed every frame, and input handling and message-box creation
      // read them too.
      width = w;
      height = h;
      mBoxH = height - JAgamecanvas.bigFonts.getHeight() - JAgamecanvas.smallFonts.getHeight();
      // Any open prompt takes the whole frame over a dark blue fill, and paint returns. Only one
      // prompt is drawn, in the order sound, language, animations, games, GMG URL, tutorial, end
      // screen.
      if (ask4sound == TRUE || ask4lang == TRUE || ask4anims == TRUE || 
      ask4games == TRUE  || showGMG == TRUE || ask4tutorial >= 0 || byUnlocked >= 0)
      {
         g.setColor(0x3366);
         g.fillRect(0, 0, w, h);
         // The games prompt splits string 145 at its first '|': the part before it is the
         // question, and the part after it is drawn as the line below.
         if (ask4sound == TRUE)
            askString(g, Utils.getStringFromVect(tAsk4Sound), Utils.getStringFromVect(tYes), Utils.getStringFromVect(tNo), null);
         else if (ask4lang == TRUE)
            askLang(g);
         else if (ask4anims == TRUE)
            askString(g, Utils.getStringFromVect(tAsk4Anims), Utils.getStringFromVect(tYes), Utils.getStringFromVect(tNo), null);
         else if (ask4games == TRUE)
            askString(g, Utils.getStringFromVect(tAsk4Games).substring(0, Utils.getStringFromVect(tAsk4Games).indexOf("|")), Utils.getStringFromVect(tYes), Utils.getStringFromVect(tNo), Utils.getStringFromVect(tAsk4Games).substring(Utils.getStringFromVect(tAsk4Games).indexOf("|") + 1));
         else if (showGMG == TRUE)
         {
            // The URL from a failed platform request uses the normal font if it fits in the width
            // minus 4, otherwise the small font, and is centred both ways.
            if (JAgamecanvas.fonts.stringWidth(GMGString) < width - 4)
            {
               JAgamecanvas.fonts.drawString(g, GMGString, (width - JAgamecanvas.fonts.stringWidth(GMGString)) >> 1,
               (height - JAgamecanvas.fonts.getHeight()) >> 1);
            }
            else
            {
               JAgamecanvas.smallFonts.drawString(g, GMGString, (width - JAgamecanvas.smallFonts.stringWidth(GMGString)) >> 1,
               (height - JAgamecanvas.smallFonts.getHeight()) >> 1);
            }
            drawRightMiniBar(g, Utils.getStringFromVect(15));
         }
         else if (ask4tutorial >= 0)
         {
            askString(g, Utils.getStringFromVect(tAsk4Tutorial), Utils.getStringFromVect(tYes), Utils.getStringFromVect(tNo), null);
         }
         else if (byUnlocked >= 0)
         {
           endScreen(g);
         }
         return;
      }
      // Nothing is drawn while the canvas fades out.
      if (canvas.isFadingOut())
         return;
      // The menu is drawn only when the splash is over and bInitSound is false. Otherwise control
      // falls through to the splash code below.
      if (startupTime == -1 && !JAgamecanvas.bInitSound)
      {
         g.setColor(0x3366);
         g.fillRect(0, 0, w, h);
         // The background is centred horizontally from the top, but is left out while the score
         // table shows.
         if (bgImage != null && show_highscore == 0 && add_record == 0)
         {
            g.drawImage(bgImage, w>>1, 0, g.TOP|g.HCENTER);
         }
         if (show_highscore == 1 || add_record == 1)
         {
            // Table layout: htop centres ten small-font rows and lifts them by 20 pixels, plus one
            // more row during name entry to leave room for the instruction text. The table width
            // counts four name cells, fourteen digit widths and 35 pixels, and hleft centres it
            // shifted 20 pixels right.
            final int fH = JAgamecanvas.smallFonts.getHeight();

            drawMenuTitle(g, 0);
            // In the play menu the close label is drawn too, since action 9 opened the table from
            // there.
            if (menumode == PLAYMENUMODE)
               drawRightMiniBar(g, Utils.getStringFromVect(15));
            int htop = (height - fH * 10) / 2 - 20;
            final int tableW = JAgamecanvas.smallFonts.stringWidth("WWWW") + JAgamecanvas.smallFonts.stringWidth("00000000000000") + 35;
            final int hleft  = (width - tableW) / 2 + 20;
            final String[][] scoreTable = highscore[score_level]; //Make a local variable to shorten the code.
            if (add_record == 1)
               htop -= fH;
            // Each letter sits in a cell as wide as 'W' and is centred in it, so names line up in
            // columns whatever the letter widths.
            int cellW = JAgamecanvas.smallFonts.stringWidth("W");
            int posx = 0;
            String letter = null;
            // Draw the Name and Time.
            for (int y = 0; y < 10; y++)
            {
               // The row being entered shows myname. The letter at charPos is drawn while
               // blinkFrame is 0 to 2 and skipped while it is 3 to 6, where 6 resets the count, so
               // it is visible 3 paints out of 7.
               if (add_record == 1 && score_index == y)
               {
                  posx = 0;
                  for (int i = 0; i < myname.length(); i++)
                  {
                     letter = String.valueOf(myname.charAt(i));
                     if (charPos == i)
                     {
                        if (blinkFrame < blink_frames)
                        { 
                           JAgamecanvas.smallFonts.drawString(g, letter, hleft + posx + (cellW - JAgamecanvas.smallFonts.stringWidth(letter) >> 1), htop + y * fH);
                           blinkFrame++;
                        }
                        else if (blinkFrame < blink_frames * 2)
                           blinkFrame++;
                        else
                           blinkFrame = 0;
                     }
                     else
                        JAgamecanvas.smallFonts.drawString(g, letter, hleft + posx + (cellW - JAgamecanvas.smallFonts.stringWidth(letter) >> 1), htop + y * fH);
                     posx += cellW;
                  }
               }
               else
               {
                  posx = 0;
                  for (int i = 0; i < myname.length(); i++)
                  {
                     // During the roll animation the names come from tempscore, which is moving
                     // toward scoreTable.
                     if (tempscore != null)
                        letter = tempscore[y][0].charAt(i) + "";
                     else
                        letter = scoreTable[y][0].charAt(i) + "";
                     JAgamecanvas.smallFonts.drawString(g,
                                                        letter,
                                                        hleft + posx + (cellW - JAgamecanvas.smallFonts.stringWidth(letter) >> 1),
                                                        htop + y * fH);
                     posx += cellW;
                  }
               }
               int time = 0;
               if (tempscore != null)
               {
                  time = Integer.valueOf(tempscore[y][1]).intValue();
               }
               else
                  time = Integer.valueOf(scoreTable[y][1]).intValue();
               // Times are stored as seconds, so 134 gives 2 minutes and 14 seconds.
               final int seconds = time % 60;
               final int minutes = time / 60;
               String toprint = "";
               int x = hleft + JAgamecanvas.smallFonts.stringWidth("WWWW");
               int fY = htop + y * fH;
               // Minutes are drawn only when non-zero. They are padded to three places, and one or
               // two leading '0' characters become spaces, so "002" becomes "  2" and the digits
               // stay right-aligned.
               if (minutes > 0)
               {
                  toprint = canvas.addZeroes(String.valueOf(minutes), 3);
                  if (toprint.startsWith("00"))
                     toprint = "  " + toprint.substring(2);
                  else if (toprint.startsWith("0"))
                     toprint = " " + toprint.substring(1);
                  JAgamecanvas.smallFonts.drawString(g, toprint, x, fY);
               }
               // x moves past the minutes column and its unit even when they are not drawn, so the
               // seconds stay in one column for all ten rows.
               x += JAgamecanvas.smallFonts.stringWidth("000") + JAFont.FONT_DATA[2][1];
               if (minutes > 0)
                  JAgamecanvas.smallFonts.drawString(g, Utils.getStringFromVect(160), x, fY);
               x += JAgamecanvas.smallFonts.stringWidth(Utils.getStringFromVect(160) + "  ");
               // Seconds are padded to two places and right-aligned in a two-digit field, and unit
               // string 161 follows them.
               toprint = canvas.addZeroes(String.valueOf(seconds), 2);
               JAgamecanvas.smallFonts.drawString(g,
                                                  toprint,
                                                  x + (JAgamecanvas.smallFonts.stringWidth("00") - JAgamecanvas.smallFonts.stringWidth(toprint)),
                                                  fY);
               x += JAgamecanvas.smallFonts.stringWidth("00") + JAFont.FONT_DATA[2][1];
               JAgamecanvas.smallFonts.drawString(g, Utils.getStringFromVect(161), x, fY);
            }// End outer for.
            final long curTime = System.currentTimeMillis();
            if (curTime - scoreTime >= 500)
            {
               bFlash = !bFlash;
               scoreTime = curTime;
            }
            // While browsing, a triangle at mid-height on each side marks left and right as the
            // keys that change table. byFlash whitens one of them for a single frame and is
            // cleared here.
            if (add_record == 0)
            {
               g.setColor(0x0000);
               g.fillTriangle(25, (height >> 1) - 10, 25, (height >> 1) + 10, 15, height >> 1);
               g.fillTriangle(width - 15, height >> 1, width - 25, (height >> 1) - 10, width - 25, (height >> 1) + 10);
               if (bFlash)
                  g.setColor(0xFF9900);
               if (byFlash == 1)
                  g.setColor(0xFFFFFF);
               g.fillTriangle(24, (height >> 1) - 7, 24, (height >> 1) + 7, 17, height >> 1);

               g.setColor(0x0000);
               if (bFlash)
                  g.setColor(0xFF9900);
               if (byFlash == 2)
                  g.setColor(0xFFFFFF);
               g.fillTriangle(width - 17, height >> 1, width - 24, (height >> 1) - 7, width - 24, (height >> 1) + 7);
               byFlash = 0;
            }
            else
            {
               //-----
               String[] text = Utils.split(Utils.getStringFromVect(69), "|");
               // String 69 has to split into at least six '|' parts. They are stacked upward from
               // five pixels above the bottom edge, one small-font line each.
               JAFont curFont = JAgamecanvas.smallFonts;
               curFont.drawString(g,
                                  text[0],
                                  (width - curFont.stringWidth(text[0])) >> 1,
                                  height - (6 * curFont.getHeight()) - 5);
               curFont.drawString(g,
                                  text[1],
                                  (width - curFont.stringWidth(text[1])) >> 1,
                                  height - (5 * curFont.getHeight()) - 5);
               curFont.drawString(g,
                                  text[2],
                                  (width - curFont.stringWidth(text[2])) >> 1,
                                  height - (4 * curFont.getHeight()) - 5);
               curFont.drawString(g,
                                  text[3],
                                  (width - curFont.stringWidth(text[3])) >> 1,
                                  height - (3 * curFont.getHeight()) - 5);
               curFont.drawString(g,
                                  text[4],
                                  (width - curFont.stringWidth(text[4])) >> 1,
                                  height - (2 * curFont.getHeight()) - 5);
               curFont.drawString(g,
                                  text[5],
                                  (width - curFont.stringWidth(text[5])) >> 1,
                                  height - (curFont.getHeight()) - 5);
            }
            // Animate scrolling back the highscore.
            if (tempscore != null)
            {
               // Try to match each character in the current tempscore Name and Time with what they should be
               // in the current scoreTable.
               // We update the value in tempscore thru time.
               for (int i = 0; i < 10; i++) // maximum 10 scores are displayed.
               {
                  // Rows are staggered by i % 3, so rows start changing up to two steps apart. At
                  // changeIndex 2, row 1 changes its second letter while rows 0 and 3 change their
                  // third. Step 3 changes nothing, as a pause between name and time.
                  final int tmpIndex = (changeIndex) - (i % 3);
                  if (tmpIndex >= 0 && tmpIndex < 3)
                  {
                     tempscore[i][0] = tempscore[i][0].substring(0, tmpIndex) + scoreTable[i][0].charAt(tmpIndex) + tempscore[i][0].substring(tmpIndex + 1);
                  }
                  else if (tmpIndex >= 4 && tmpIndex < 18)
                  {
                     String tempM = (Integer.parseInt(tempscore[i][1]) / 60) + ""; // Massaged minute from tempscore.
                     String tempS = (Integer.parseInt(tempscore[i][1]) % 60) + ""; // Massaged seconds from tempscore.
                     String dstM  =  (Integer.parseInt(scoreTable[i][1]) / 60) + ""; // Destination minutes.
                     String dstS  =  (Integer.parseInt(scoreTable[i][1]) % 60) + ""; // Destination seconds.
                     String tempTime = 
                        canvas.addZeroes(tempM, 3) + " " + Utils.getStringFromVect(160) + " " + canvas.addZeroes(tempS, 2) + " " + Utils.getStringFromVect(161);
                     String dstTime = 
                        canvas.addZeroes(dstM, 3) + " " + Utils.getStringFromVect(160) + " " + canvas.addZeroes(dstS, 2) + " " + Utils.getStringFromVect(161);
                     // The time rolls by copying the first tmpIndex − 2 characters of the
                     // formatted target time over the formatted current time and parsing minutes
                     // and seconds back out. At step 4 the first two minute digits switch, and at
                     // step 5 all three.
                     tempTime = dstTime.substring(0, (tmpIndex) - 3 + 1) + tempTime.substring(tmpIndex + 1 - 3);
                     int newM = // Massaged minutes we are animating on.
                     Integer.parseInt(tempTime.substring(0, tempTime.indexOf(' ')));
                     int newS = // Massaged seconds that are calculated on.
                     Integer.parseInt(tempTime.substring(tempTime.indexOf(Utils.getStringFromVect(160) + " ") + 2,
                                             tempTime.indexOf(" " + Utils.getStringFromVect(161))));
                     // The mixed text is turned back into seconds, so both the next step and the
                     // drawing read a plain number.
                     tempscore[i][1] = String.valueOf((newM * 60) + newS); // Calculate total time in seconds.
                  }
               }
               // After step 7, tempscore is dropped and the target table is drawn directly, which
               // completes any part of a row still showing old characters.
               changeIndex++;
               if (changeIndex == 8)
               {
                  tempscore = null;
                  changeIndex = 0;
               }
               else return;
            }
         }
         else
         {
            // Display the menu consisting of a list of menu items.
            drawMenuItems(g);

            // Prepare final title depending on the current menu.
            String rightLabel = null;
            // The right label reads 71 in the main menu, 10 in either pause menu and 15 elsewhere.
            if (menumode == MAINMENUMODE)
               rightLabel = Utils.getStringFromVect(71);
            else if (menumode == PAUSEMENUMODE || menumode == PAUSEMENUMODENR)
             rightLabel = Utils.getStringFromVect(10);
            else// Any other menu.
               rightLabel = Utils.getStringFromVect(15);
            // An open message box covers the menu. Its title goes at the box's top edge but no
            // higher than y 5, the close label is drawn at bottom right, and once its paint
            // reports it closed it is cleaned and removed.
            if (message != null)
            {
               boolean closed =  message.paint(g);
               if (message.boxTop > 5)
                  drawSingleItem(g, boxTitle, message.boxLeft, message.boxTop);
               else
                  drawSingleItem(g, boxTitle, message.boxLeft, 5);
               drawRightMiniBar(g, Utils.getStringFromVect(15));
               if (closed)
               {
                  message.clean();
                  message = null;
               }
               return;
            } // End of message != null.
            //-----------------------
            String leftLabel = Utils.getStringFromVect(75);
            if (menumode == CUSTOMCLASSICMENUMODE)
               leftLabel = Utils.getStringFromVect(151);
            if (leftLabel.length() > rightLabel.length())
            {
               drawLeftMiniBar(g, leftLabel);
               drawRightMiniBar(g,
                 "                   ".substring(0, leftLabel.length() - rightLabel.length()) + rightLabel);
            }
            else
            {
               drawLeftMiniBar(g, leftLabel +
               "                            ".substring(0, rightLabel.length() - leftLabel.length()));
               drawRightMiniBar(g, rightLabel);
            }
         }
         return;
      }
      else if ((splash == null && eLogo != 1) || (message == null && eLogo == 1))
      {
         // eLogo starts at 1 and is set to 2 before the loads below. The sequence shown is
         // therefore eidos.png (stage 2), then elvarex.png with the balls animation (stage 0).
         // After that startupTime becomes -1 and the menu background is loaded.
         if (eLogo == 1)
            eLogo = 2;
         if (eLogo == 0)
         {
            // balls is a strip of four equal cells drawn one at a time over the second splash
            // image.
            splash = Utils.createImage(gfxPath + "elvarex.png");
            balls = Utils.createImage(gfxPath + "a_x6y0.png");
         }
         else if (eLogo == 1)
         {
            splash = null;
            if (message == null)
            {
               message = new MessageBox(Utils.getStringFromVect(45), 0, 0, width, height, 0,
                                        0, 0, MessageBox.MB_SYSTEM_BRIEFING | MessageBox.MB_SYSTEM_CENTER,
                                        JAgamecanvas.fonts);
            }
            message.borderU = (height - (message.numLines * JAgamecanvas.fonts.getHeight())) / 2;
         }
         else if (eLogo == 2)
            splash = Utils.createImage(gfxPath + "eidos.png");
         // Each new stage restarts its timer and fades in.
         startupTime = System.currentTimeMillis();
         canvas.fadeIn();
      }
      // While the fade-in runs, the timer is held at the current time, so a stage's display time
      // counts from the end of its fade.
      if (canvas.isFadingIn())
         startupTime = System.currentTimeMillis();
      // A stage is shown for 3 seconds, or 5 when eLogo is 1.
      int maxtime = 3000;
      if (eLogo == 1)
         maxtime = 5000;
      // frame picks one of four 150 ms cells and then holds the last: at 320 ms it is 2, and from
      // 450 ms on it is 3.
      frame = (int)(System.currentTimeMillis() - startupTime) / 150;
      if (frame > 3) frame = 3;
      // When the time is up and bInitSound is false, the fade-out starts once, guarded by pause.
      // After it ends, stage 0 finishes the splash, loads the menu background and fades in. Stage
      // 2 clears its image, so the next paint loads stage 0, and pause is set again.
      if (System.currentTimeMillis() - startupTime >= maxtime
            && !JAgamecanvas.bInitSound) {
         if (pause == TRUE) {
            canvas.fadeOut();
            pause = 0;
         }
         if (!canvas.isFadingOut()) {
            if (eLogo == 0) {
               startupTime = -1;
               canvas.fadeIn();
               splash = null;
               balls = null;
               JAmain.Systemgc();
               bgImage = Utils
                     .createImage(gfxPath + mainBGIMG);
               return;
            } else if (eLogo == 1) {
               eLogo = 2;
               message.clean();
               message = null;
            } else if (eLogo == 2) {
               eLogo = 0;
               splash = null;
               JAmain.Systemgc();
            }
            pause = TRUE;
         }// End of !canvas.isFadingOut().
      }
      else {
         // Between stages, when nothing is loaded yet, the frame is skipped.
         if (splash == null && message == null)
            return;
         if (splash != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            // The splash image is centred on white.
            g.drawImage(splash, (w - splash.getWidth()) >> 1,
                  (h - splash.getHeight()) >> 1, g.TOP | g.LEFT);
         }

         if (message != null) {
            g.setColor(0x3366);
            g.fillRect(0, 0, w, h);
            message.paint(g);
         }
         if (eLogo == 0)
         {//frame
            // Each cell is a quarter of the strip's width, so cell 2 starts at half the width. It
            // is drawn 12 and 5 pixels inside the splash image's top-left corner.
            g.drawRegion(balls, (balls.getWidth() >> 2) * frame, 0,
                  balls.getWidth() >> 2, balls.getHeight(), 0,
                  (w - splash.getWidth() >> 1) + 12,
                  (h - splash.getHeight() >> 1) + 5, 0);
         }
      }
   }

   /**
    * Leaves the menu for a game: marks it started, drops the background, and hands the mode and
    * multimode to the canvas selection step.
    */
   void newGame(boolean load, byte game_mode, boolean multimode)
   {
      game_started = true;
      bgImage = null;
      JAmain.Systemgc();
      canvas.selectionMenu(game_mode, multimode, (byte) 0);
   }

   /**
    * Starts a career at a difficulty. While tutorial 0 is still flagged 1, it raises that tutorial
    * prompt instead, and userinput starts the game after the answer.
    */
   void newGame(boolean load, byte game_mode, boolean multimode, byte diffLevel)
   {
      if (canvas.startTutorial[0] == 1)
         ask4tutorial = 0;
      else {
         bgImage = null;
         game_started = true;
         JAmain.Systemgc();
         canvas.selectionMenu(game_mode, multimode, (byte) 0, diffLevel);
      }
   }

   private void managesounds(byte music, byte sound)
   {
      musicstate = music;
      soundstate = sound;
   }

   private void setSoundStatus()
   {
      // Each of the four values sets both switches and the label of options item 0.
      if (sound_status == 0)
      {
         musicstate  = FALSE;
         soundstate  = FALSE;
         menus[OPTIONMENUMODE][0][0] = tOff;
      }
      else if (sound_status == 1)
      {
         musicstate = TRUE;
         soundstate = TRUE;
         menus[OPTIONMENUMODE][0][0] = tAllOn;
      }
      else if (sound_status == 2)
      {
         musicstate = TRUE;
         soundstate    = FALSE;
         menus[OPTIONMENUMODE][0][0] = tMusic;
      }
      else if (sound_status == 3)
      {
         musicstate = FALSE;
         soundstate   = TRUE;
         menus[OPTIONMENUMODE][0][0] = tSfx;
      }
      managesounds(musicstate, soundstate);
            
      // The static gamesounds switch receives the same choice. Effect 2 then plays as feedback
      // when effects are on, and theme 0 starts when music is on.
      gamesounds.managesounds(musicstate == TRUE, soundstate == TRUE);
      if (musicstate == TRUE && soundstate == TRUE)
      {
         GS.playSoundFX(2);
         GS.bgm(0);
      }
      if (musicstate == FALSE && soundstate == TRUE)
      {
         GS.playSoundFX(2);
      }
      if (musicstate == TRUE && soundstate == FALSE)
      {
         GS.bgm(0);
      }
   }

   /**
    * Handles one frame of input. kStates is a bit mask: 2 and 0x40 move to the previous and next
    * item, 4 and 0x20 act as left and right, 0x100 and 0x200 select, and 0x400 goes back. In the
    * two-answer prompts 0x200 takes the left answer and 0x400 the right. Prompts, the splash, the
    * message box and name entry are handled before menu keys, and most paths clear the key buffer
    * so a press acts once.
    */
   public void userinput(int kStates, int kCode)
   {
      // All input is ignored during any fade.
      if (canvas.isFading())
         return;

      // First check for the get sound settings.
      if (ask4sound==TRUE)
      {
         // The sound answer is taken only with pause TRUE and no fade-out running. It starts a
         // fade-out and sets bInitSound, and 0x400 turns everything off while 0x200 turns
         // everything on.
         if (((kStates & 0x200) != 0 || (kStates & 0x400) != 0) &&
             !canvas.isFadingOut() && pause == TRUE)
         {
            pause = TRUE;
            ask4sound = 0;
            canvas.fadeOut();
            if ((kStates & 0x400) != 0)
            {
               sound_status = 0;
               musicstate  = FALSE;
               soundstate  = FALSE;
               menus[OPTIONMENUMODE][0][0] = tOff;
            }
            else
            {
               sound_status = 1;
               musicstate   = TRUE;
               soundstate   = TRUE;
               menus[OPTIONMENUMODE][0][0] = tAllOn;
            }
            JAgamecanvas.bInitSound = true;
            JAgamecanvas.resetKeybuff();
         }
         return;
      }
      // The animation answer saves the settings and raises the sound prompt again. 0x400 sets
      // animations to be skipped.
      if (ask4anims==TRUE)
      {
         if ((kStates & 0x200) != 0 || (kStates & 0x400) != 0)
         {
            ask4anims = 0;
            ask4sound = TRUE;
            if ((kStates & 0x400) != 0) JAgamecanvas.byStopAnimation = TRUE;
            else JAgamecanvas.byStopAnimation = 0;
            final String settingsStore = "MS_Settings";
            Utils.OpenSG(settingsStore);
            Utils.savedata(""+JAgamecanvas.byStopAnimation+JAgamecanvas.byVibration+
                           chosenLang+canvas.startTutorial[0]+canvas.startTutorial[1]+
                           canvas.startTutorial[2]+canvas.startTutorial[3]+JAgamecanvas.byControls);
            Utils.CloseSG();

            JAgamecanvas.resetKeybuff();
         }
         return;
      }
      // This prompt only appears after platformRequest said the MIDlet has to exit. 0x200 exits so
      // the request can be served, and 0x400 stays in the menu.
      if (ask4games==TRUE)
      {
         if ((kStates & 0x200) != 0 || (kStates & 0x400) != 0)
         {
            ask4games = 0;
            if ((kStates & 0x200) != 0)
            {
               canvas.exitApplication();
            }
            JAgamecanvas.resetKeybuff();
         }
         return;
      }
      // The end screen closes on 0x100 only after 4 seconds since scoreTime. kStates is zeroed so
      // the same press is not also taken as a menu selection further down.
      if (byUnlocked >= 0)
      {
         final long curTime = JAgamecanvas.getTime();
         if ((kStates & 0x100) != 0 && (curTime - scoreTime >= 4000))
         {
            byUnlocked = -1;
            JAgamecanvas.resetKeybuff();
            end = null;
            kStates = 0;
         }
      }
      else
      {
         // Only 0x400 dismisses the URL text, and 0x200 only clears the key buffer.
         if (showGMG == TRUE)
         {
            if ((kStates & 0x200) != 0
                  || (kStates & 0x400) != 0) {
               if ((kStates & 0x400) != 0) {
                  showGMG = FALSE;
                  GMGString = null;
               }
               JAgamecanvas.resetKeybuff();
            }
            return;
         }
         // Accepting plays the tutorial: the game is set up through selectionMenu, using the
         // chosen career level for slot 0, and then the tutorial's loader is created.
         if (ask4tutorial >= 0)
         {
            if ((kStates & 0x200) != 0
                  || (kStates & 0x400) != 0) {
               if ((kStates & 0x200) != 0) {
                  game_started = true;
                  bgImage = null;
                  JAmain.Systemgc();
                  if (ask4tutorial == 0)
                     canvas.selectionMenu((byte) 0, false,
                           (byte) 0, menuIdx);
                  else
                     canvas.selectionMenu((byte) 0, false,
                           (byte) 0, (byte) 0);
                  canvas.createLoader(ask4tutorial);
               } else if ((kStates & 0x400) != 0) {
                  // Declining clears that tutorial's flag and saves it, then starts what the
                  // tutorial was offered for: slot 0 the career at the chosen level, slot 1 single
                  // free play, slot 2 multi free play. Slot 3 starts nothing.
                  canvas.startTutorial[ask4tutorial] = 0;
                  final String settingsStore = "MS_Settings";
                  Utils.OpenSG(settingsStore);
                  Utils.savedata("" + JAgamecanvas.byStopAnimation
                        + JAgamecanvas.byVibration + chosenLang
                        + canvas.startTutorial[0]
                        + canvas.startTutorial[1]
                        + canvas.startTutorial[2]
                        + canvas.startTutorial[3] + JAgamecanvas.byControls);
                  Utils.CloseSG();
                  if (ask4tutorial == 0) {
                     game_started = true;
                     bgImage = null;
                     JAmain.Systemgc();
                     canvas.selectionMenu((byte) 0, false, (byte) 0,
                           menuIdx);
                  } else if (ask4tutorial == 1)
                     newGame(false, (byte) 1,false);
                  else if (ask4tutorial == 2)
                     newGame(false, (byte) 1,true);
                  else if (ask4tutorial == 3)
                     ;
               }// end of inner if-else.
               ask4tutorial = -1;
               JAgamecanvas.resetKeybuff();
            } // end of outer if.
            return;
         }
         if (ask4lang==TRUE)
         {
            // The language list reads the canvas key buffer through readKeyB instead of kStates.
            int keys = canvas.readKeyB();

            if ((keys & 2) != 0 && menuIdx > 0)
               --menuIdx;
            // 'theMenu.length' ensures we don't miss the last choice.
            else if ((keys & 0x40) > 0
                  && menuIdx < theMenu.length - 1)
               ++menuIdx;
            else if ((keys & 0x100) > 0 || (keys & 0x200) > 0)
               chosenLang = menuIdx;
            if (chosenLang != -1) {
               JAgamecanvas.strings = Utils.catchLanguage(gfxPath
                     + sLangs[chosenLang]);
               // Language strings are loaded first, so string 164 already comes from the new file.
               canvas.lString = Utils.getStringFromVect(164);
               ask4lang = 0;
               theMenu = menus[MAINMENUMODE][0];
               theMenuEvents = menus[MAINMENUMODE][1];
               // ask4anims is -1 only after a settings record was loaded. Otherwise both the
               // animation and sound prompts follow, and the stored animation digit is written as
               // 0.
               if (ask4anims != -1)
               {
                  ask4sound = TRUE;
                  ask4anims = TRUE;
                  final String settingsStore = "MS_Settings";
                  Utils.OpenSG(settingsStore);
                  Utils.savedata("0"+JAgamecanvas.byVibration+
                                 chosenLang+canvas.startTutorial[0]+canvas.startTutorial[1]+
                                 canvas.startTutorial[2]+canvas.startTutorial[3]+JAgamecanvas.byControls);
                  Utils.CloseSG();
               }
               else
               {
                  ask4sound = TRUE;
                  ask4anims = FALSE;
                  final String settingsStore = "MS_Settings";
                  Utils.OpenSG(settingsStore);
                  Utils.savedata(""+JAgamecanvas.byStopAnimation+JAgamecanvas.byVibration+
                                 chosenLang+canvas.startTutorial[0]+canvas.startTutorial[1]+
                                 canvas.startTutorial[2]+canvas.startTutorial[3]+JAgamecanvas.byControls);
                  Utils.CloseSG();  
               }
               menuIdx = 0;
               if (((MIDlet)JAgamecanvas.midlet).getAppProperty("GMG-URL") == null && ask4lang == 0)
               {
                  hidden[4] = TRUE; // the games option from main menu, hidden 'cause we can't run the GMG.
               }
            }
            JAgamecanvas.resetKeybuff();
            return;
         }
         // While sound is initialising, input stops here until the handle can be taken. After
         // that, GS stays set.
         if (JAgamecanvas.bInitSound && GS == null) {
            return;
         }
         else if (GS == null) {
            GS = JAgamecanvas.sound;
         }
      }
      // Menu keys are ignored for the whole splash.
      if (startupTime != -1)
         return;
      // Back closes the message box, and any other key is passed to it, for example to scroll.
      if (message != null) {
         if ((kStates & 0x400) != 0)
            message.Close();
         else
            message.userinput(kStates);
         return;
      }
      if (add_record == 1) {
         char lastChar = charSel;
         final long curTime = JAgamecanvas.getTime();
         // Held letter keys repeat every 300 ms using the canvas key timer. 0x40 steps back and 2
         // steps forward through A to Z with wraparound, so 'A' stepped back gives '@', which
         // becomes 'Z'.
         if ((kStates & 0x40) != 0
               && (curTime - canvas.keyTiming) >= 300) {
            --charSel;
            bFlash = true;
            canvas.keyTiming = curTime;
            scoreTime = curTime;
         } else if ((kStates & 2) != 0
               && (curTime - canvas.keyTiming) >= 300) {
            ++charSel;
            bFlash = true;
            canvas.keyTiming = curTime;
            scoreTime = curTime;
         } else if ((kStates & 4) != 0) {
            // Left and right move between the three letters, clamped to positions 0 to 2, and pick
            // up the letter already there.
            --charPos;
            if (charPos < 0)
               charPos = 0;
            charSel = myname.charAt(charPos);
            JAgamecanvas.resetKeybuff();
         }
         else if ((kStates & 0x20) != 0) {
            charPos++;
            if (charPos > 2)
               charPos = 2;
            charSel = myname.charAt(charPos);
            JAgamecanvas.resetKeybuff();
         }
         if (charSel < 'A') charSel = 'Z';
         if (charSel > 'Z')
            charSel = 'A';
         // myname is rebuilt with the new letter at charPos. An exception is swallowed and leaves
         // the name unchanged.
         if (lastChar != charSel) {
            try {
               myname = myname.substring(0, charPos)
                     + String.valueOf(charSel)
                     + myname.substring(charPos + 1);
            } catch (Exception e) {
            }
         }
      }
      if (menumode == CUSTOMCLASSICMENUMODE)
      {
         final long curTime = JAgamecanvas.getTime();
         // Key repeat speeds up while the key is held. The delay is repeatDelays[accIndex], and accIndex
         // steps from 400 to 250 ms after 3 changes and to 0 ms after 7. After 15 single steps
         // each change is 3 instead of 1.
         if ((kStates & 0x20) > 0 && (curTime - canvas.keyTiming >= repeatDelays[accIndex]))
         {
            // A step adds or subtracts 1, or 3 once the key has made 15 steps. Clamping happens
            // below.
            if (accCounter < 15) params[menuIdx]++;
            else params[menuIdx] += 3;
            canvas.keyTiming = curTime;
            if (accCounter < 15) accCounter++;
         }
         else if ((kStates & 4) > 0 && (curTime - canvas.keyTiming >= repeatDelays[accIndex]))
         {
            if (accCounter < 15) params[menuIdx]--;
            else params[menuIdx] -= 3;
            canvas.keyTiming = curTime;
            if (accCounter < 15) accCounter++;
         }
         else if (!((kStates & 4) > 0) && !((kStates & 0x20) > 0))
         {
            // keyTiming is refreshed on every frame with no left or right key. A fresh press
            // therefore changes the value only after being held for repeatDelays[0] (400 ms).
            canvas.keyTiming = curTime;
            accIndex = 0;
            accCounter = 0;
         }
         if (accIndex == 0 && accCounter >= 3) accIndex++;
         else if (accIndex == 1 && accCounter >= 7) accIndex++;
         // Columns and rows stay between 2 and 40, and mines between 1 and columns × rows − 1,
         // rechecked after a size change. At 10 by 2 with 25 mines, the mines drop to 19.
         if (menuIdx == 0) // tiles x
         {
            if (params[0] < 2) params[0] = 2;
            else if (params[0] > 40) params[0] = 40;
            if (params[2] > params[0] * params[1] - 1) params[2] = params[0] * params[1] - 1;
         }
         else if (menuIdx == 1) // tiles y
         {
            if (params[1] < 2) params[1] = 2;
            else if (params[1] > 40) params[1] = 40;
            if (params[2] > params[0] * params[1] - 1) params[2] = params[0] * params[1] - 1;
         }
         else if (menuIdx == 2) // mines
         {
            if (params[2] < 1) params[2] = 1;
            else if (params[2] > params[0] * params[1] - 1) params[2] = params[0] * params[1] - 1;
         }
      }
      // Either select key confirms a letter during name entry, does nothing while browsing scores,
      // and otherwise runs the selected item's action.
      if (((kStates & 0x100) != 0)
            || ((kStates & 0x200) != 0)) {
         if (((kStates & 0x100) != 0) && (add_record == 1)) {
            ++charPos;
            // The third confirmation writes the name into the new row, saves all tables, and sets
            // the title back to string 44 in the play menu or to an empty title.
            if (charPos == 3) {
               add_record = 0;
               highscore[score_level][score_index][0] = myname;
               myname = "AAA";
               saveHighscore();
               if (menumode == PLAYMENUMODE)
                  setMenuTitle(Utils.getStringFromVect(44));
               else
                  setMenuTitle("");
            } else
               charSel = myname.charAt(charPos);
            JAgamecanvas.resetKeybuff();
            return;
         }
         else if (show_highscore == 1 || add_record == 1)
            return;
         // Execution of menu events go here.
         else
            executeAction(theMenuEvents[menuIdx]);

         JAgamecanvas.resetKeybuff();
      }
      // Back is ignored during name entry, leaves the score table, asks before quitting from the
      // main menu, and otherwise returns to the parent menu named in the switch.
      if (((kStates & 0x400) != 0) && (add_record != 1)) {
         JAgamecanvas.resetKeybuff();
         // Back from the table restores oldMenuTitle and then sets the play menu's title, or an
         // empty one, according to the mode.
         if (show_highscore == 1) {
            show_highscore = 0;
            setMenuTitle(oldMenuTitle);
            if (menumode == PLAYMENUMODE)
               setMenuTitle(Utils.getStringFromVect(44));
            else
               setMenuTitle("");
            return;
         }
         else if (menumode == MAINMENUMODE) {
            init(gfxPath, null, null, QUITMENUMODE, menumode);
         } else {
            switch (menumode) {
            case PLAYMENUMODE:
               init(gfxPath, "int.png", null, MAINMENUMODE, PLAYMENUMODE);
               break;
            case OPTIONMENUMODE:
               // Leaving options saves the settings record. Options return to the pause menu if
               // opened from there, and otherwise to the main menu.
               final String settingsStore = "MS_Settings";
               Utils.OpenSG(settingsStore);
               Utils.savedata("" + JAgamecanvas.byStopAnimation
                     + JAgamecanvas.byVibration + chosenLang
                     + canvas.startTutorial[0]
                     + canvas.startTutorial[1]
                     + canvas.startTutorial[2]
                     + canvas.startTutorial[3] + JAgamecanvas.byControls);
               Utils.CloseSG();
               if (comingfrom != PAUSEMENUMODE)
                  comingfrom = MAINMENUMODE;
               init(gfxPath, null, null, comingfrom, OPTIONMENUMODE);
               break;
            case PAUSEMENUMODE:
            case PAUSEMENUMODENR:
               // In both pause menus back resumes the game, unless a fade is running.
               if (!canvas.isFading())
                  canvas.pause(false);
               break;
            case QUITMENUMODE:
               init(gfxPath, null, null, comingfrom, QUITMENUMODE);
               break;
            case RESTARTMENUMODE:
               init(gfxPath, "sf_menu.png", null, PAUSEMENUMODE,
                     RESTARTMENUMODE);
               break;
            // Returns to options with langFrom as its origin, so back from options still reaches
            // the menu that opened them.
            case LANGMENUMODE:
               init(gfxPath, null, null, OPTIONMENUMODE, langFrom);
               break;
            case CLASSICMENUMODE:
               init(gfxPath, null, null, FREEPLAYMENUMODE, CLASSICMENUMODE); // back to free play menu
               break;
            case CAREERMENUMODE:
               init(gfxPath, null, null, PLAYMENUMODE, CAREERMENUMODE);
               break;
            case CONFCAREERMENUMODE:
               init(gfxPath, null, null, CAREERMENUMODE, CONFCAREERMENUMODE);
               break;
            case CONFFREEPLAYMENUMODE:
               init(gfxPath, null, null, FREEPLAYMENUMODE, CONFFREEPLAYMENUMODE);
               break;
            // arrows is dropped when leaving the custom board and career level menus, since those
            // two draw it.
            case CUSTOMCLASSICMENUMODE:
               init(gfxPath, null, null, CLASSICMENUMODE, CUSTOMCLASSICMENUMODE);
               arrows = null;
               break;
            case FREEPLAYMENUMODE:
               init(gfxPath, null, null, PLAYMENUMODE, FREEPLAYMENUMODE);
               break;
            case TUTORIALMENUMODE:
               init(gfxPath, null, null, PLAYMENUMODE, TUTORIALMENUMODE);
               break;
            case CAREERLEVELMENUMODE:
               arrows = null;
               init(gfxPath, null, null, CAREERMENUMODE, CAREERLEVELMENUMODE);
               break;
            default:
               break;
            }
         }
      }
      // Left and right copy the shown level into tempscore for the roll and step through the 18
      // levels with wraparound. Level 0 stepped left becomes 17, and 17 stepped right becomes 0.
      if (((kStates & 4) != 0) && (show_highscore == 1)) {
         tempscore = new String[10][2];
         for (int i = 0; i < 10; i++) {
            tempscore[i][0] = highscore[score_level][i][0];
            tempscore[i][1] = highscore[score_level][i][1];
         }
         if (score_level > 0)
            --score_level;
         else
            score_level = 17;
         changeIndex = 0;
         byFlash = 1;
         JAgamecanvas.resetKeybuff();
         kStates = 0;
         final long curTime = JAgamecanvas.getTime();
         scoreTime = curTime;
         setMenuTitle(highScoreTitle());
      }
      else if ((kStates & 0x20) != 0 && (show_highscore == 1)) {
         tempscore = new String[10][2];
         for (int i = 0; i < 10; i++) {
            tempscore[i][0] = highscore[score_level][i][0];
            tempscore[i][1] = highscore[score_level][i][1];
         }
         if (score_level < 17)
            ++score_level;
         else
            score_level = 0;
         changeIndex = 0;
         byFlash = 2;
         JAgamecanvas.resetKeybuff();
         kStates = 0;
         final long curTime = JAgamecanvas.getTime();
         scoreTime = curTime;
         setMenuTitle(highScoreTitle());
      }
      // No menu navigation while a high score is entered or viewed.
      if (add_record == 1 || show_highscore == 1)
         return;
      // Navigation wraps and skips hidden items. At least one item must be visible, or these loops
      // never end.
      if ((kStates & 0x40) != 0) {
         do {
            menuIdx++;
            if (menuIdx >= theMenu.length) {
               menuIdx = 0;
            }
         } while (hidden[menuIdx] == TRUE);
         JAgamecanvas.resetKeybuff();
      }
      else if ((kStates & 2) != 0) {
         do {
            menuIdx--;
            if (menuIdx < 0) {
               menuIdx = (byte) (theMenu.length - 1);
            }
         } while (hidden[menuIdx] == TRUE);
         JAgamecanvas.resetKeybuff();
      }
   }

   /**
    * Reads the stored text as name,time, pairs in level order, ten rows for each of 18 levels. A
    * missing or empty record keeps the current table, and if the text ends early the rows after
    * that point keep their values.
    */
   private final void loadHighscore() {
      final String highscoreStore = "Elvarex_HS";
      Utils.OpenSG(highscoreStore);
      String data = Utils.loaddata();
      Utils.CloseSG();
      if (data == null || data.equals(""))
         return;
      int off = 0, comma = 0;
      for (int level = 0; level < 18; level++) {
         for (int pos = 0; pos < 10; pos++) {
            comma = data.indexOf(",", off);
            if (comma == -1)
               break;
            highscore[level][pos][0] = data.substring(off, comma);
            off = comma + 1;
            comma = data.indexOf(",", off);
            if (comma == -1)
               break;
            highscore[level][pos][1] = data.substring(off, comma);
            off = comma + 1;
         }
      }
   }

   /**
    * Writes every row as name, comma, time, comma, so two rows give "XYZ,47,ABC,52,". That matches
    * the format loadHighscore reads.
    */
   public final void saveHighscore() {
      String data = "";
      for (int level = 0; level < 18; level++)
         for (int pos=0; pos < 10; pos++)
            data = data + String.valueOf(highscore[level][pos][0]) + "," + String.valueOf(highscore[level][pos][1]) + ",";
      final String highscoreStore = "Elvarex_HS";
      Utils.OpenSG(highscoreStore);
      Utils.savedata(data);
      Utils.CloseSG();
   }

   /**
    * Move the selection bar and the menu item bars towards their target positions and widths.
    */
   public void moveSelectionBars()
   {
      if (JAgamecanvas._a0())
         return;
      int inc = 0;
      // The bar moves three quarters of the gap, rounded down, plus 5 toward the target, and is
      // clamped there. From 79 to 100: 21 × 3/4 gives 15, plus 5 reaches 99, and the next step
      // clamps to 100. The shift by 16 keeps the fraction until the rounding.
      if (iSBY != iSBTargetY)
      {
         inc = ((iSBTargetY-iSBY)<<16)*3>>2;
         inc >>= 16;
         if (iSBTargetY > iSBY)
         {
            inc += 5;
            iSBY += inc;
            if (iSBY > iSBTargetY)
            {
               iSBY = iSBTargetY;
            }
         }
         else // iSBTargetY < iSBY.
         {
            inc -= 5;
            iSBY += inc;
            if (iSBY < iSBTargetY)
            {
               iSBY = iSBTargetY;
            }
         }
      }
      if (iSBW != iSBTargetW)
      {
         // The width moves two thirds of the gap plus 1. From 40 to 70 it goes to 61, then 68,
         // then 70.
         inc = ((iSBTargetW - iSBW)<<16<<1)/3>>16;
         if (iSBTargetW > iSBW)
         {
            inc++;
            iSBW += inc;
            if (iSBW > iSBTargetW)
            {
               iSBW = iSBTargetW;
            }
         }
         else
         {
            inc--;
            iSBW += inc;
            if (iSBW < iSBTargetW)
            {
               iSBW = iSBTargetW;
            }
         }
      }
      // The bar is centred again on every call. drawSelectionBar moves it to x 0 when it is not
      // centred.
      iSBX = (width - iSBW) >> 1;
      for (int i=0; i < barWidths.length; i++)
      {
         if (barWidths[i][0] != barWidths[i][1])
         {
            // Bar widths close half the gap per call and x positions a quarter of it.
            // The ±1 ensures a gap of 1 still closes, and the clamps stop the value crossing its
            // target.
            inc = (barWidths[i][1] - barWidths[i][0]) >> 1;
            // From width 0 to 50 the bar goes 26, 39, 45, 48, 50.
            if (barWidths[i][1] > barWidths[i][0])
            {
               inc++;
               barWidths[i][0] += inc;
               if (barWidths[i][0] > barWidths[i][1])
               {
                  barWidths[i][0] = barWidths[i][1];
               }
            }
            else
            {
               inc--;
               barWidths[i][0] += inc;
               if (barWidths[i][0] < barWidths[i][1])
               {
                  barWidths[i][0] = barWidths[i][1];
               }
            }
         }
         // Now for the x position.
         if (barWidths[i][2] != barWidths[i][3])
         {
            // From x 2 to 7 it goes 4, 5, 6, 7.
            inc = (barWidths[i][3] - barWidths[i][2]) >> 2;
            if (barWidths[i][3] > barWidths[i][2])
            {
               inc++;
               barWidths[i][2] += inc;
               if (barWidths[i][2] > barWidths[i][3])
               {
                  barWidths[i][2] = barWidths[i][3];
               }
            }
            else
            {
               inc--;
               barWidths[i][2] += inc;
               if (barWidths[i][2] < barWidths[i][3])
               {
                  barWidths[i][2] = barWidths[i][3];
               }
            }
         }
      }
   }

   /**
    * Draw the selection bar at its current position and width; with center set
    * it gets a tail on both sides.
    */
   public void drawSelectionBar(final Graphics g, boolean center)
   {
      // First draw the highlighted part of the bar.
      final int h = JAgamecanvas.fonts.getHeight() + 6;
      // iSBY is raised 2 pixels before drawing, and moveSelectionBars pulls it back to the target,
      // so a settled bar is drawn 2 pixels above iSBTargetY.
      iSBY -= 2;
      // Without centring, the bar starts at the left screen edge with a tail only on its right.
      if (!center) iSBX = 0;
      g.setColor(0xFF9900);
      g.fillRect(iSBX, iSBY, iSBW, h);
      // The colored tail of the selection bar.
      g.fillTriangle(iSBX + iSBW, iSBY, iSBX + iSBW + tail, iSBY + h, iSBX + iSBW, iSBY + h);
      if (center) g.fillTriangle(iSBX - tail, iSBY, iSBX, iSBY, iSBX, iSBY + h);
      // Draw the darker outline at last, after the filling is done.
      g.setColor(0x000000);
      g.drawLine(iSBX, iSBY, iSBX + iSBW, iSBY);
      g.drawLine(iSBX, iSBY + h, iSBX + iSBW + tail, iSBY + h);
      g.drawLine(iSBX + iSBW, iSBY, iSBX + iSBW + tail, iSBY + h);
      if (center)
      {
         g.drawLine(iSBX - tail, iSBY, iSBX, iSBY);
         g.drawLine(iSBX - tail, iSBY, iSBX, iSBY + h);
      }
      // Draw the shadows.
      // First: light
      g.setColor(0xFFBA91);
      // Light rows across the top and dark rows along the bottom and the tail edge give the bar
      // its bevel.
      g.fillRect(iSBX, iSBY + 1, iSBW + 1, 2);
      if (center)
      {
         g.drawLine(iSBX, iSBY + 1, iSBX - tail + 2, iSBY + 1);
         g.drawLine(iSBX, iSBY + 2, iSBX - tail + 3, iSBY + 2);
         g.setColor(0xFFA061);
         g.drawLine(iSBX - tail + 6, iSBY + 3, iSBX, iSBY + h - 3);
      }
      // Second : dark
      g.setColor(0xFF6000);
      g.drawLine(iSBX, iSBY + h - 2, iSBX + iSBW + tail - 3, iSBY + h - 2);
      g.drawLine(iSBX, iSBY + h - 1, iSBX + iSBW + tail - 2, iSBY + h - 1);
      g.setColor(0xFF6B12);
      g.drawLine(iSBX + iSBW, iSBY + 3, iSBX + iSBW + tail - 6, iSBY + h - 3);
   }

    /**
     * Draws the bottom-left label box: as wide as the text plus 2, with a slant on its right end
     * as wide as the box is high, a light top edge and a dark bottom line. The text sits 2 pixels
     * in from the left.
     */
    public void drawLeftMiniBar(Graphics g, String curItem)
    {
      final int X = 2;
      final int Y = height - JAgamecanvas.smallFonts.getHeight() + 2 - 3;
      final int W = JAgamecanvas.smallFonts.stringWidth(curItem) + 2;
      final int H = JAgamecanvas.smallFonts.getHeight() - 2 + 3;
      // Draw the outline of the information bar.
      g.setColor(0x000000);
      g.drawRect(0, Y - 1, W, H);
      g.drawLine(W, Y - 1, W + H + 1, Y + H);
      // Draw the highlight part for the new label.
      g.setColor(0xFF9900);
      g.fillRect(0, Y, W + 1, H);
      g.fillTriangle(W+1, Y, W+1, Y + H, W + H + 1, Y + H);
      g.setColor(0xFFF3EB);
      // Draw the shadow.
      g.drawLine(0, Y, W, Y);
      g.drawLine(W, Y, W + H + 1, Y + H + 1);
      g.setColor(0x9F4000);
      g.drawLine(0, Y + H - 1, W + H - X, Y + H - 1);
      //Finally draw the new item.
      JAgamecanvas.smallFonts.drawString(g,
                                         curItem,
                                         2,
                                         height - JAgamecanvas.smallFonts.getHeight() + 1 - 3);
   }

   /**
    * Mirror of the left bar, anchored to the right edge with the slant on its left end.
    */
   public void drawRightMiniBar(Graphics g, String curItem)
   {
      final int X = width - JAgamecanvas.smallFonts.stringWidth(curItem) - 2;
      final int Y = height - JAgamecanvas.smallFonts.getHeight() + 2 - 3;
      final int W = JAgamecanvas.smallFonts.stringWidth(curItem) + 2;
      final int H = JAgamecanvas.smallFonts.getHeight() - 2 + 3;
      // Draw the outline of the information bar.
      g.setColor(0x000000);
      g.drawRect(X, Y - 1, W+1, H);
      g.drawLine(X, Y - 1, X - H - 1, Y + H);
      // Draw the highlight part for the new label.
      g.setColor(0xFF9900);
      g.fillRect(X, Y, W, H);
      g.fillTriangle(X, Y, X, Y + H, X - H, Y + H);
      // Draw the shadow.
      g.setColor(0xFFF3EB);
      g.drawLine(X, Y, X + W, Y);
      g.drawLine(X, Y, X - H - 1, Y + H + 1);
      g.setColor(0x9F4000);
      g.drawLine(X - H + 2, Y + H - 1, X + W + H, Y + H - 1);
      //Finally draw the new item.
      JAgamecanvas.smallFonts.drawString(g,
                                         curItem,
                                         width - JAgamecanvas.smallFonts.stringWidth(curItem) - 2,
                                         height - JAgamecanvas.smallFonts.getHeight() + 1 - 3);
   }

    /**
     * Just like drawRightMiniBar with the difference it is for top of the screen.
     */
     public void drawTopMiniBar(Graphics g, String curItem)
    {
      if (JAgamecanvas._a1())
         return;
      // The same box at the top right, with a height of the small-font height minus 2 and a slant
      // that narrows toward the bottom.
      final int X = width - JAgamecanvas.smallFonts.stringWidth(curItem) - 2;
      final int Y = 0;
      final int W = JAgamecanvas.smallFonts.stringWidth(curItem) + 2;
      final int H = JAgamecanvas.smallFonts.getHeight() - 2;
      // Draw the outline of the information bar.
      g.setColor(0x000000);
      g.drawRect(X, Y - 1, W+1, H + 1);
      g.drawLine(X-H-2, Y - 1, X - 1, Y + H);
      // Draw the highlight part for the new label.
      g.setColor(0xFF9900);
      g.fillRect(X, Y, W, H);
      g.fillTriangle(X, Y, X, Y + H, X - H, Y);
      // Draw the shadow.
      g.setColor(0xFFF3EB);
      g.drawLine(X-H, Y, X + W, Y);
      g.drawLine(X-H, Y, X - 1, Y+H-1);
      g.setColor(0x9F4000);
      g.drawLine(X, Y + H - 1, X + W + H, Y + H - 1);
      //Finally draw the new item.
      JAgamecanvas.smallFonts.drawString(g,
                                         curItem,
                                         width - JAgamecanvas.smallFonts.stringWidth(curItem) - 2,
                                         -1);
    }// End of drawTopMiniBar above.

    /**
     * Draw the menu title bar for the current menu on the top, sliding titles in from the left.
     */
    private void drawMenuTitle(Graphics g, final int startY)
    {
       // First we use the data structure to remember title changes.
       Object[] curItem  = (Object[])titleBar.elementAt(0);
       // Element 0 is the title sliding in, and its stored x is advanced here on every frame.
       String curTitle = (String)curItem[0];
       int startX        = ((Integer)curItem[1]).intValue();
       // A non-empty title closes half the gap plus 1 each frame. From −176 it reaches −87, −43,
       // −21, −10, −4, −1 and then 0, when all older titles are removed.
       if (!curTitle.equals("") && startX < 0)
       {
          startX += (-startX / 2) + 1;
          if (startX >= 0)
          {
             startX = 0;
             for (int i = titleBar.size() - 1; i > 0; --i)
                titleBar.removeElementAt(i);
          }
       }
       else if (curTitle.equals("") && startX < JAgamecanvas.bigFonts.getHeight() + 2)
       {
          // An empty title runs a separate slide that ends when x reaches the big-font height plus
          // 2. With a height of 14, the values go −176, −71, −19, 7, 21, and then x is set to 0
          // and the older titles are removed.
          startX += (JAgamecanvas.bigFonts.getHeight() + 2) - ((startX) / 2) + 1;
          if (startX >= JAgamecanvas.bigFonts.getHeight() + 2)
          {
             startX = 0;
             for (int i = titleBar.size() - 1; i > 0; --i)
                titleBar.removeElementAt(i);
          }
          
       }
       curItem[1] = new Integer(startX);
       titleBar.setElementAt(curItem, 0);
       // Now place the rest of the elements behind the first one.
       for (int j=1; j < titleBar.size(); j++)
       {
          // Older titles follow at one screen width apart to the right of the head, so they are
          // pushed off screen as it slides in. Any title placed at width + 50 or beyond is
          // removed.
          Object[] tempItem = (Object[])titleBar.elementAt(j);
          startX += width;
          tempItem[1] = new Integer(startX);
          titleBar.setElementAt(tempItem, j);
          if (startX >= width + 50)
             titleBar.removeElementAt(j);
       }
       // Then draw all the titles.
       for (int i=0; i < titleBar.size(); i++)
       {
          curItem = (Object[])titleBar.elementAt(i);
          curTitle = (String)curItem[0];
          startX  = ((Integer)curItem[1]).intValue();
          drawSingleItem(g, curTitle, startX, startY);
          if (!curTitle.equals(""))
          {
             // Tails are drawn only at the ends of a run of non-empty titles, so adjacent titles
             // look like one bar.
             if (i == 0
                 || ((String)((Object[])titleBar.elementAt(i-1))[0]).equals(""))
                drawLeftTail(g, startX, startY);
             if (i == titleBar.size() - 1 
                 || ((String)((Object[])titleBar.elementAt(i+1))[0]).equals(""))
                drawRightTail(g, startX + width, startY);
          }
       }
    }// End of drawMenuTitle.
    /**
     * Set a new menu title.
     * @param string for the menu title.
     */
    private void setMenuTitle(final String title)
    {
       // A title equal to the current one, ignoring case, is not queued again, so repeated init
       // calls for the same menu do not restart the slide.
       if (menuTitle != null && menuTitle.toLowerCase().equals(title.toLowerCase()))
          return;
       menuTitle = title;
       Object[] curItem  = null;
       int itemX;
       if (titleBar.size() == 0)
          itemX = -width;
       else
       {
          curItem = (Object[])titleBar.elementAt(0);
          itemX     = ((Integer)curItem[1]).intValue() - width;
       }
       // The new title enters one screen width left of the current head, or at −width when the bar
       // is empty, and drawMenuTitle slides it in.
       titleBar.insertElementAt(new Object[]{title, new Integer(itemX)}, 0);
    }
    /**
     * Draw a single menu item.
     */
    public void drawSingleItem(Graphics g, String curTitle, int startX, int startY)
    {
       // The big font is used unless the text is within 16 pixels of the screen width or a score
       // table is showing. Text with '|' switches to the small font below.
       JAFont curFont   = JAgamecanvas.bigFonts;
       if (JAgamecanvas.bigFonts.stringWidth(curTitle) >= width - 16)
          curFont = JAgamecanvas.fonts;
       if (show_highscore == 1 || add_record == 1)
          curFont = JAgamecanvas.fonts;
       int rows = 1;
       if (curTitle.indexOf("|") != -1)
          rows++;
       final int itemH  = JAgamecanvas.bigFonts.getHeight() + 6;
       final String[] lines = Utils.split(curTitle, "|");
       if (rows == 2 || lines.length == 3)
          curFont = JAgamecanvas.smallFonts;
       int textX = ((width - curFont.stringWidth(lines[0])) >> 1) + startX;
       // An empty first line draws nothing, which is how the main menu's empty title shows no bar.
       if (!lines[0].equals(""))
       {
           /**
            * Draw a shadow effect for the title; three lines get a taller bar,
            * otherwise one or two lines are drawn in the normal bar.
            */
           if (lines.length == 3)
           {
              // Highlight part of title.
              g.setColor(0x4499);
              // The three-line bar is 10 pixels taller. Its lines are stacked half a small-font
              // height plus 2 or 3 pixels apart.
              g.fillRect(startX, startY + 1, width, itemH - 2 + 10);
              // The super highlight part of menu title first.
              g.setColor(0x6C89C4);
              g.fillRect(startX, startY - 1, width, 2);
              // Dark shadow of title.
              g.setColor(0x2675);
              g.fillRect(startX, startY + itemH - 1 + 10, width, 2);
              // Now draw the title after you are done with the background. otherwise title will be hidden.
              if (lines.length == 3)
              {
                curFont.drawString(g, lines[0], textX, startY - 2);
                startY += JAgamecanvas.smallFonts.getHeight() / 2;
                startY += 2;
                textX = ((width - curFont.stringWidth(lines[1])) >> 1) + startX;
                curFont.drawString(g, lines[1], textX, startY);
                startY += JAgamecanvas.smallFonts.getHeight() / 2;
                startY += 3;
                textX = ((width - curFont.stringWidth(lines[2])) >> 1) + startX;
                curFont.drawString(g, lines[2], textX, startY);
              }
           }
           else
           {
              g.setColor(0x4499);
              g.fillRect(startX, startY + 1, width, itemH - 2);
              // The super highlight part of menu title first.
              g.setColor(0x6C89C4);
              g.fillRect(startX, startY - 1, width, 2);
              // Dark shadow of title.
              g.setColor(0x2675);
              g.fillRect(startX, startY + itemH - 1, width, 2);
              if (lines.length == 2)
              {
                 curFont.drawString(g, lines[0], textX, startY - 2);
                 startY += JAgamecanvas.smallFonts.getHeight() / 2;
                 startY += 2;
                 textX = ((width - curFont.stringWidth(lines[1])) >> 1) + startX;
                 curFont.drawString(g, lines[1], textX, startY);
              }
              else
                 curFont.drawString(g,
                                    lines[0],
                                    textX,
                                    startY + (itemH - curFont.getHeight()) / 2);
           }
       } // End lines[0].equals("").
    }// End drawSingleItem.

    /**
     * Return the new String to be used for the highscore of the menu title.
     */
    private String highScoreTitle()
    {
       String newTitle = "";
       // Levels 15 to 17 use string 39 followed by a label counted from string 26, so level 16
       // gives strings 39 and 27.
       if (score_level >= 15)
       {
          newTitle += Utils.getStringFromVect(39) + " " + 
          Utils.getStringFromVect(score_level - 15 + 26);
       }
       else //Values from 0 - 14 Locations with different difficulties.
       {
          // Levels 0 to 14 undo tableIndex: the location is level / 3 and the difficulty is level
          // % 3, so level 7 gives location 2 and difficulty 1. This also overwrites
          // record_location and record_difficulty.
          if (score_level >= 0 && score_level <= 2)
             record_location = 0;
          else if (score_level >= 3 && score_level <= 5)
             record_location = 1;
          else if (score_level >= 6 && score_level <= 8)
             record_location = 2;
          else if (score_level >= 9 && score_level <= 11)
             record_location = 3;
          else if (score_level >= 12 && score_level <= 14)
             record_location = 4;
          if (score_level == 0 || score_level == 3 || score_level == 6 ||
              score_level == 9 || score_level == 12)
             record_difficulty = 0;
          else if (score_level == 1 || score_level == 4 || score_level == 7 ||
                   score_level == 10 || score_level == 13)
          record_difficulty = 1;
          else if (score_level == 2 || score_level == 5 || score_level == 8 ||
                   score_level == 11 || score_level == 14)
             record_difficulty = 2;
          // The title reads string 182, a dash, the location's name string, and the difficulty
          // label counted from string 26.
          newTitle = Utils.getStringFromVect(182) + "-" +
          Utils.getStringFromVect(JAgamecanvas.locationsNames[record_location]) + " " +
          Utils.getStringFromVect(record_difficulty + 26);
       }
       return newTitle;
    }

    private void drawLeftTail(Graphics g, int startX, int startY)
    {
       // The tail is as tall as the title bar, the big-font height plus 6. The left tail widens
       // toward the bottom, and the right tail toward the top.
       final int itemH  = JAgamecanvas.bigFonts.getHeight() + 6;
       g.setColor(0x4499);
       g.fillTriangle(startX, startY, startX, startY + itemH + 1, startX - itemH - 1, startY + itemH + 1);
       // The super highlight part of menu title first.
       g.setColor(0x6C89C4);
       g.drawLine(startX, startY - 1, startX - itemH - 1, startY + itemH);
       g.drawLine(startX - 1, startY - 1, startX - itemH - 2, startY + itemH);
       // Dark shadow of title.
       g.setColor(0x2675);
       g.drawLine(startX, startY + itemH, startX - itemH, startY + itemH);
       g.drawLine(startX, startY + itemH - 1, startX - itemH + 1, startY + itemH - 1);
    }
    private void drawRightTail(Graphics g, int startX, int startY)
    {
       final int itemH  = JAgamecanvas.bigFonts.getHeight() + 6;
       g.setColor(0x4499);
       g.fillTriangle(startX, startY, startX + itemH + 1, startY, startX, startY + itemH + 1);
       // Dark shadow of title.
       g.setColor(0x2675);
       g.drawLine(startX, startY + itemH, startX + itemH + 1, startY - 1);
       g.drawLine(startX, startY + itemH - 1, startX + itemH, startY - 1);
       // The super highlight part of menu title.
       g.setColor(0x6C89C4);
       g.drawLine(startX, startY - 1, startX + itemH - 1, startY - 1);
       g.drawLine(startX, startY, startX + itemH - 2, startY);
    }
    
    /**
     * Draws the item bars, the selection bar, the title and the items of the current menu.
     */
    private void drawMenuItems(Graphics g)
    {
       // Rows are fontH + 8 apart, which is the font height plus 11.
       final int fontH = JAgamecanvas.fonts.getHeight() + 3;
       int startY = 0;
       // In portrait the list starts at y 124 with its bars at 125. The confirmation menus in
       // language 2 start 10 pixels lower.
       if (width < height) startY = 124;
       if(menumode==CONFCAREERMENUMODE && chosenLang==2 || menumode==CONFFREEPLAYMENUMODE && chosenLang==2)
          startY=134;
       
       //playing menu music 
       if (menumode == MAINMENUMODE && startMenuMusic) {
          musicstate = TRUE;
          JAgamecanvas.sound.bgm(0);
          startMenuMusic = false;
       }
       
       int startX         = 2;
       byte expand        = 0;
       int tempStartY     = 0;
       
       //------------Draw the menu items themselves--------------
       if (width < height) tempStartY = 125;
       if(menumode==CONFCAREERMENUMODE && chosenLang==2 || menumode==CONFFREEPLAYMENUMODE && chosenLang==2)
          tempStartY=135;
       // In the language prompt the list starts 25 pixels below the big-font height, under the
       // prompt title.
       if (ask4lang == TRUE)
       {
          startY   = JAgamecanvas.bigFonts.getHeight() + 25;
          tempStartY     = startY + 1;
       }
       if (menumode != CUSTOMCLASSICMENUMODE)
       {
       int length = theMenu.length;
          // The options menu does not draw its last item; the item text loop moves a selection on it
          // back to item 0.
          if (menumode == OPTIONMENUMODE)
             --length;
          if (menumode == PAUSEMENUMODE && menumode == OPTIONMENUMODE) {
             if (soundstate == TRUE && musicstate == TRUE) {
                GS.playSoundFX(2);
                GS.bgm(0);
             }
             if (soundstate == FALSE && musicstate == TRUE) {
                GS.bgm(0);
             }
             musicflag = false;
          }

       for (int i=0; i < length; i++)
       {
          if (hidden[i] != TRUE)
          {
             // A completed career level (byCompleted 1) gets room for the arrows image after its
             // text.
             expand = (byte)((menumode == CAREERLEVELMENUMODE && canvas.byCompleted[i] == 1)?1:0);
             String curItem = Utils.getStringFromVect(theMenu[i]);
             // Target widths are the text width plus 5, plus the arrow image width and 4 for
             // completed levels. The selected row gets 5 more and moves its target x from 2 to 7,
             // so it sticks out.
             barWidths[i][1] = JAgamecanvas.fonts.stringWidth(curItem) + 5;
             if (arrows != null && expand == 1) barWidths[i][1] += arrows.getWidth() + 4;
             barWidths[i][3] = startX;
             if (i == menuIdx) 
             {
                barWidths[i][1] += 5;
                barWidths[i][3] = 7;
             }
             // Label items with action -1 use bar style 0, and selectable items use style 1.
             if(theMenuEvents[i] == -1)
               canvas.drawBar(g,tempStartY-3,barWidths[i][0],3,JAgamecanvas.fonts.getHeight() + 3,19,null,0,0,0,0,(byte)0,true);
             else
               canvas.drawBar(g,tempStartY-3,barWidths[i][0],3,JAgamecanvas.fonts.getHeight() + 3,19,null,0,0,0,0,(byte)1,true);
          // Hidden items take no row, so the visible ones close up.
          tempStartY += fontH + 8;
          }
       }
       }
       // Rows past this menu's length get a target width of 0, so bars left over from a longer
       // menu shrink away.
       for (int i=theMenu.length; i < barWidths.length; i++)
          barWidths[i][1] = 0; 
       // Always do this chore.
       drawSelectionBar(g, (menumode == CUSTOMCLASSICMENUMODE));
       // Moving after drawing means each frame shows the position eased on the frame before.
       moveSelectionBars();
       // In portrait the title bar is drawn at y 92, above the list.
       if (width < height) drawMenuTitle(g, 92);
       int length = theMenu.length;
       if (menumode == OPTIONMENUMODE)
          --length;
       for (int i=0; i < length; i++)
       {
          if (hidden[i] != TRUE)
          {
             expand = (byte)((menumode == CAREERLEVELMENUMODE && canvas.byCompleted[i] == 1)?1:0);
             String curItem = Utils.getStringFromVect(theMenu[i]);
             // The selected item sets the bar's target row and width. The options menu moves a
             // selection on its undrawn fourth item back to item 0.
             if (menuIdx == i)
             {
                iSBTargetY = startY - 1;
                iSBTargetW = JAgamecanvas.fonts.stringWidth(curItem) + 10;
                if (expand == 1) iSBTargetW += arrows.getWidth() + 4;
             }
             if (menumode == OPTIONMENUMODE && menuIdx == 3)
                menuIdx = 0;
             // Text is drawn at its bar's current x, so it slides with the bar. In the custom menu
             // it is centred instead.
             if (menumode == CUSTOMCLASSICMENUMODE) startX = (width - JAgamecanvas.fonts.stringWidth(curItem)) >> 1;
            else startX = barWidths[i][2];
             JAgamecanvas.fonts.drawString(g, curItem, startX, startY);
             // Each custom value gets a second row: the left arrow, a 24-pixel field and the right
             // arrow, taken from fixed regions of custom.png, with the number centred over the
             // field. Each item therefore uses two text rows.
             if (menumode == CUSTOMCLASSICMENUMODE)
             {
                startY += fontH + 2;
                g.drawRegion(arrows, 0, 0, 13, 13, 0, ((width - 24) >> 1) - 16, startY + 2, 0);
                g.drawRegion(arrows, 37, 0, 13, 13, 0, ((width - 24) >> 1) + 27, startY + 2, 0);
                g.drawRegion(arrows, 13, 0, 24, 13, 0, (width - 24) >> 1, startY + 2, 0);
                JAgamecanvas.fonts.drawString(g,
                                               params[i] + "",
                                               (width - JAgamecanvas.fonts.stringWidth(params[i] + "")) >> 1,
                                               startY);
                startY -= 2;
             }
             if (menumode == CAREERLEVELMENUMODE && canvas.byCompleted[i] == 1)
             {
                // Completed career levels show the arrows image 3 pixels after their text.
                g.drawImage(arrows, startX + JAgamecanvas.fonts.stringWidth(curItem) + 3, startY + 2, 0);
             }
             startY += fontH + 8;
          }
       }
    }// End of drawMenuItems.

    private void endScreen(Graphics g)
    {
       // The ending image is chosen by canvas.byCurrentCharacter and loaded once.
       if (end == null)
          end = Utils.createImage(gfxPath + "ending"+canvas.byCurrentCharacter+".png");
       g.setColor(0x0000);
       g.fillRect(0, 0, width, height);
       String text = Utils.getStringFromVect(155);
       int tY = 0;
       JAgamecanvas.fonts.drawString(g, text, (width - JAgamecanvas.fonts.stringWidth(text)) >> 1, tY);
       tY += JAgamecanvas.fonts.getHeight() ;
       text = Utils.getStringFromVect(156);
       JAgamecanvas.fonts.drawString(g, text, (width - JAgamecanvas.fonts.stringWidth(text)) >> 1, tY);
       tY += JAgamecanvas.fonts.getHeight();
       g.drawImage(end, 0, tY, 0);
       tY += end.getHeight();
       final long curTime = JAgamecanvas.getTime();
       // Only values 0 and 1 show an unlock text. String 157 + byUnlocked is split at '|', and its
       // second part blinks with canvas.byBlink for 4 seconds and then stays.
       if (byUnlocked < 2)
       {
          text = Utils.getStringFromVect(157 + byUnlocked);
          text = text.substring(0, text.indexOf("|"));
          // In language 2 the first part blinks for the first 4 seconds as well.
          if (chosenLang != 2
                || (chosenLang == 2 && canvas.byBlink == 1 && curTime
                      - scoreTime < 4000)
                || (curTime - scoreTime >= 4000))
             JAgamecanvas.fonts.drawString(g, text, (width - JAgamecanvas.fonts.stringWidth(text)) >> 1, tY);
          tY += JAgamecanvas.fonts.getHeight();
          if ((canvas.byBlink == 1 && curTime - scoreTime < 4000)
                || (curTime - scoreTime >= 4000)) {
             text = Utils.getStringFromVect(157 + byUnlocked);
             text = text.substring(text.indexOf("|") + 1);
             JAgamecanvas.fonts.drawString(g, text, (width - JAgamecanvas.fonts.stringWidth(text)) >> 1, tY);
          }
       }
       // After 4 seconds, string 29 blinks at the bottom, when userinput starts to accept 0x100.
       if (curTime - scoreTime >= 4000 && canvas.byBlink == 1) {
          text = Utils.getStringFromVect(29);
          JAgamecanvas.fonts.drawString(g,
                                        text,
                                        (width - JAgamecanvas.fonts.stringWidth(text)) >> 1,
                                        height - JAgamecanvas.fonts.getHeight() - 1);
       }
    }// End endScreen.

    /**
     * Runs the selected item's action id. -1 marks a label and does nothing, and a menuIdx past
     * the current menu is ignored. Most actions switch mode through init with the current mode as
     * origin, open a message box, or leave for a game through the canvas.
     */
    private void executeAction(final int actionId)
    {
      if (actionId == -1 || menuIdx >= theMenu.length)
         return;
      switch (actionId)
      {
         case 0: // Main Menu - Play
            init(gfxPath, null, null, PLAYMENUMODE, menumode);
            break;
         case 1: //Main Menu - Options
            init(gfxPath, null, null, OPTIONMENUMODE, menumode);
            break;
         case 2: //Help
            // A box is opened only when none is open.
            if (message == null)
            {
               boxTitle = Utils.getStringFromVect(52);
               message = new MessageBox(Utils.getStringFromVect(theHelp), 0,
                     0, width, height, 1, mBoxY, 20,
                     MessageBox.MB_SYSTEM_NOBOX, JAgamecanvas.fonts);
            }
            break;
         case 3: //Credits
            if (message == null)
            {
               // The credits box gets a fixed literal title. The credits text, string 162, must
               // contain '#', and only the first one is removed.
               boxTitle = "\u75af\u72c2\u626b\u96f7";
               String tempText = Utils.getStringFromVect(tCredits);
               ((MIDlet) JAgamecanvas.midlet).getAppProperty("MIDlet-Version");
               int versionIndex = tempText.indexOf("#");
               // The '#' marker is removed from the credits text.
               String aboutText = tempText.substring(0, versionIndex)
                     + tempText.substring(versionIndex + 1, tempText.length());
               message = new MessageBox(aboutText, 0, 0, width, height,
                     1, mBoxY, 20, MessageBox.MB_SYSTEM_NOBOX, JAgamecanvas.fonts);
            }
            break;
         case 4: //Games
            // Without the GMG-URL property this action does nothing.
            if (((MIDlet) JAgamecanvas.midlet).getAppProperty("GMG-URL") != null) {
               // Reset the keys so the URL is not launched more than once.
               JAgamecanvas.resetKeybuff();
               try {
                  // If GMG successful, give the user a chance to cancel
                  if (((MIDlet) JAgamecanvas.midlet)
                        .platformRequest(((MIDlet) JAgamecanvas.midlet)
                              .getAppProperty("GMG-URL"))) {
                     // platformRequest returns true when the MIDlet has to exit before the request
                     // can be served, so the games prompt asks whether to exit.
                     ask4games = TRUE;
                  }
               }
               catch (ConnectionNotFoundException ex)
               {
                  // GMG could not be launched, so show the URL instead.
                  GMGString = ((MIDlet) JAgamecanvas.midlet)
                        .getAppProperty("GMG-URL");
                  // If the platform cannot open the URL, the URL is shown as text instead.
                  showGMG = TRUE;
               }
            }
            break;
         case 5: //User hits Career.
            init(gfxPath, null, null, CAREERMENUMODE, menumode);
            break;
         case 6: //User hits Free Play.
            init(gfxPath, null, null, FREEPLAYMENUMODE, menumode);
            break;
         case 7:
            // String 23 of the play menu starts mode 0 with multimode set, without any further
            // menu.
            newGame(false,(byte)0,true);
            break;
         case 8: // Tutorial menu.
            init(gfxPath, null, null, TUTORIALMENUMODE, menumode);
            break;
         case 9: // High scores.
            // The table opens at the level last set by restart or by browsing, and the old title
            // is kept for back.
            oldMenuTitle = menuTitle;
            setMenuTitle(highScoreTitle());
            show_highscore = 1;
            break;
         case 10: // Continue the career.
         {
            game_started = true;
            bgImage            = null;
            JAmain.Systemgc();
            // Resumes the saved career: the background is dropped and the canvas loader is created
            // with the fixed arguments 0, −1, −1 and 2.
            canvas.createLoader((byte)0, (byte)-1, (byte)-1, (byte)2);
            break;
         }
         case 11: // New career.
            // With a saved career, the player confirms the overwrite first. Otherwise the level
            // menu opens directly.
            if (continueEnabled == TRUE)
               init(gfxPath, null, null, CONFCAREERMENUMODE, menumode);
            else
               init(gfxPath, null, null, CAREERLEVELMENUMODE, menumode);
            break;
         case 12:
            if (message == null)
            {
               boxTitle = Utils.getStringFromVect(6);
               message  = new MessageBox(Utils.getStringFromVect(97),
                                         0, 0,
                                         width, height,
                                         1,
                                         mBoxY, 20, MessageBox.MB_SYSTEM_NOBOX,
                                         JAgamecanvas.fonts);
            }
            break;
         case 13:
            // The classic presets pass columns, rows and mines in the order of params: 9 by 9 with
            // 10 mines, 16 by 16 with 40, and 16 by 30 with 99.
            game_started = true;
            bgImage            = null;
            JAmain.Systemgc();
            canvas.fadeOut();
            canvas.createLoader(9, 9, 10, (byte)1);
            break;
         case 14:
            game_started = true;
            bgImage            = null;
            JAmain.Systemgc();
            canvas.fadeOut();
            canvas.createLoader(16, 16, 40, (byte)1);
            break;
         case 15:
            game_started = true;
            bgImage            = null;
            JAmain.Systemgc();
            canvas.fadeOut();
            canvas.createLoader(16, 30, 99, (byte)1);
            break;
         case 16: // Custom classic game.
            init(gfxPath, null, null, CUSTOMCLASSICMENUMODE, menumode);
            // custom.png is loaded after init, and drawMenuItems draws each value's arrows from
            // it.
            arrows = Utils.createImage(gfxPath + "custom.png");
            break;
         case 17: // Start the custom classic game.
            game_started = true;
            bgImage      = null;
            JAmain.Systemgc();
            canvas.fadeOut();
            arrows = null;
            canvas.createLoader(params[0], params[1], params[2], (byte)1);
            break;
         case 18:
            // Career level selected: the menu index is the difficulty passed to newGame, unless
            // tutorial 0 is still flagged.
            if (canvas.startTutorial[0] == 1)
               ask4tutorial = 0;
            else {
               newGame(false, (byte) 0, false, menuIdx);
               arrows = null;
            }
            break;
         case 19:
            // The free-play starts go through the overwrite confirmation when a saved game exists.
            // freePlayMode records which start to make: 1 single, 3 multi, 10 the classic menu.
            if (continueEnabled == TRUE)
            {
               freePlayMode = 1;
               init(gfxPath, null, null, CONFFREEPLAYMENUMODE, menumode);
            }
            else if (canvas.startTutorial[1] == 1)
               ask4tutorial = 1;
            else
               newGame(false, (byte) 1, false);
            break;
         case 20:
            if (continueEnabled == TRUE)
            {
               freePlayMode = 3;
               init(gfxPath, null, null, CONFFREEPLAYMENUMODE, menumode);
            }
            else
               newGame(false, (byte) 1,true);
            break;
         case 21:
            if (continueEnabled == TRUE)
            {
               freePlayMode = 10;
               init(gfxPath, null, null, CONFFREEPLAYMENUMODE, menumode);
            }
            else
               init(gfxPath, null, null, CLASSICMENUMODE, menumode);
            break;
         case 22: // Continue the free play game.
         {
            game_started = true;
            bgImage = null;
            JAmain.Systemgc();
            Utils.OpenSG("MS_FreePlay");
            byte[] saved = Utils.loadByteData();
            Utils.CloseSG();
            // The first saved byte chooses the loader call: 1 uses the four-argument form, and
            // anything else the plain one.
            if (saved[0] == 1)
               canvas.createLoader((byte)1, (byte)-1, (byte)-1, (byte)2);
            else
               canvas.createLoader();
            saved = null;
            break;
         }
         case 23:
            if (message == null)
            {
               boxTitle = Utils.getStringFromVect(6);
               message  = new MessageBox(Utils.getStringFromVect(98),
                                         0, 0,
                                         width, height,
                                         1,
                                         mBoxY, 20, MessageBox.MB_SYSTEM_NOBOX,
                                         JAgamecanvas.fonts);
            }
            break;
         //From the ask restart/return game.
         case 24:
            // The no answer returns to the menu behind the question, without acting.
            if (menumode == QUITMENUMODE)
               init(gfxPath, null, null, comingfrom, -1);
            else if (menumode == RESTARTMENUMODE)
               init(gfxPath, "sf_menu.png", null, PAUSEMENUMODE,
                     menumode);
            else if (menumode == CONFCAREERMENUMODE)
               init(gfxPath, null, null, CAREERMENUMODE, menumode);
            else if (menumode == CONFFREEPLAYMENUMODE)
               init(gfxPath, null, null, FREEPLAYMENUMODE, menumode);
            break;
         //Confirm current choice.
         case 25: // Sub Menus.
            if (menumode == QUITMENUMODE)
            {
               // Quit from the main menu exits the application; from a game, it quits that game.
               if (comingfrom == MAINMENUMODE)
                  canvas.exitApplication();
               else
                  canvas.quitCurrentGame();
               // startMenuMusic is set again so the theme restarts the next time the main menu is
               // drawn.
               startMenuMusic=true;
            } else if (menumode == CONFFREEPLAYMENUMODE) {
               // The tutorial check applies only when freePlayMode is a valid index into
               // startTutorial. Otherwise 1 starts single free play, 10 opens the classic menu and
               // 3 starts multi free play.
               if ((freePlayMode < canvas.startTutorial.length && canvas.startTutorial[freePlayMode] == 1)) {
                  ask4tutorial = freePlayMode;
               } else if (freePlayMode == 1) {
                  newGame(false, (byte) 1,false);
               } else if(freePlayMode==10)
                  init(gfxPath, null, null, CLASSICMENUMODE, menumode);
               else
                  newGame(false, (byte) 1,true);
            } else if (menumode == RESTARTMENUMODE)
               canvas.restart((byte)0);
            else if (menumode == CONFCAREERMENUMODE)
               init(gfxPath, null, null, CAREERLEVELMENUMODE, menumode);
            break;
         case 26: //Options
            init(gfxPath, null, null, OPTIONMENUMODE, menumode);
            break;
         case 27: // Help
            if (message == null)
            {
               boxTitle = Utils.getStringFromVect(52);
               message = new MessageBox(Utils.getStringFromVect(theHelp), 0,
                     0, width, height, 1, mBoxY, 20,
                     MessageBox.MB_SYSTEM_NOBOX, JAgamecanvas.fonts);
            }
            break;
         case 28:
            init(gfxPath, null, null, RESTARTMENUMODE, menumode);
            break;
         case 29:
            init(gfxPath,null, null, QUITMENUMODE, menumode);
            break;
         case 31:
            // Playing a tutorial from its menu marks a flag of 0 as 2 before loading it.
            if (canvas.startTutorial[0] == 0)
               canvas.startTutorial[0] = 2;
            bgImage = null;
            JAmain.Systemgc();
            canvas.createLoader((byte) 0);
            break;
         case 32:
            if (canvas.startTutorial[1] == 0)
               canvas.startTutorial[1] = 2;
            bgImage = null;
            JAmain.Systemgc();
            canvas.createLoader((byte) 1);
            break;
         case 33: // Sets the new language index.
            // The selected item index is the language index into sLangs, and string 164 is read
            // again in the new language.
            chosenLang = menuIdx;
            JAgamecanvas.strings = Utils.catchLanguage(gfxPath
                  + sLangs[chosenLang]);
            canvas.lString = Utils.getStringFromVect(164);
            // Choosing a language returns to the options menu with its back target kept.
            init(gfxPath, null, null, OPTIONMENUMODE, langFrom);
            break;
         case 34: // Toggle the controls and save the prefs.
            // Controls flip between 0 and 1 and are saved at once.
            JAgamecanvas.byControls = JAgamecanvas.byControls == 0 ? (byte) 1
                  : (byte) 0;
            final String settingsStore = "MS_Settings";
            Utils.OpenSG(settingsStore);
            Utils.savedata("" + JAgamecanvas.byStopAnimation
                  + JAgamecanvas.byVibration + chosenLang
                  + canvas.startTutorial[0]
                  + canvas.startTutorial[1]
                  + canvas.startTutorial[2]
                  + canvas.startTutorial[3] + JAgamecanvas.byControls);
            Utils.CloseSG();
            break;
         // Toggle sound options.
         case 35:
            // The sound setting cycles 0, 1, 2, 3 and back to 0.
            sound_status++;
            if (sound_status > 3) sound_status = 0;
            setSoundStatus();
            break;
         case 36:
            // A return of 1 from skipanims selects the skip label, and anything else the play
            // label.
            if (canvas.skipanims() == 1)
               menus[OPTIONMENUMODE][0][1] = tSkipAnim;
            else
               menus[OPTIONMENUMODE][0][1] = tPlayAnim;
            break;
         case 37:
            // Turning vibration on also vibrates for 600 ms.
            if (canvas.setVibration() == 1)
            {
               menus[OPTIONMENUMODE][0][2] = tVibrationOn;
               JAmain.vibrate(600);
            }
            else
               menus[OPTIONMENUMODE][0][2] = tVibrationOff;
            break;
         case 38:
            // Keeps options' origin, so the language menu can restore it when it returns to
            // options.
            langFrom = comingfrom;
            init(gfxPath, null, null, LANGMENUMODE, menumode);
            break;
         case 39:
            // Only records options' origin and opens nothing.
            langFrom = comingfrom;
            break;
         default:
            break;
      }
    }


}
// End of MainMenu
