package SoldaLin;

import app.audio.MusicPlayer;
import app.font.BitmapFont;
import app.font.MenuScreen;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class FontCache extends GameCanvas implements Runnable
{
	private static int screenWidth;
	private static int screenHeight;
	private byte phase;
	private ActionThread overlay;
	public static MusicPlayer soundPlayer;
	public static final Random random;
	public static byte ON;
	public static JAmain midlet2;
	private static int frameCounter;
	private static boolean active;
	public static boolean paused2;
	private static final int[] keyCodesLeft;
	public static byte cursor2;
	public static byte gameState;
	private byte fadeState;
	private byte fadeSteps;
	private byte cursorRow;
	public String title;
	private byte loadProgress;
	public long idleTicks;
	private static String resourcePath;
	public static BitmapFont dialogFont;
	public static BitmapFont alertIcon;
	public static BitmapFont font;
	public static Font font2;
	public byte blinkPhase;
	private byte activeIndex;
	private byte[] frameStates;
	private int tileIndex;
	private boolean bonusCollected;
	private int animTick;
	private int animFrame2;
	private byte hintShown;
	private byte lastMenuIndex;
	private Vector[] bonusGroups;
	private Vector[] menuLabels;
	private Vector keyBuffer2;
	private byte screenMode;
	private byte hintState2;
	public byte[] saveData;
	private byte active2;
	private static Image[] tileImages;
	private byte fadeState2;
	private byte helpState;
	private int markCount;
	private byte pendingRedraw;
	private String[] levelFiles;
	private byte[][] itemQuantities;
	private byte[][] itemPrices;
	private int[] cursorHome;
	private static byte baseLives;
	private long timerStart;
	private byte bonusState;
	public static byte screenState;
	private static AnimatedSprite audioBank;
	private static byte bonusCount;
	private byte difficulty;
	private byte difficulty2;
	public static final int[] ITEM_TEXT_IDS;
	private boolean showNumbers;
	private byte[][] cellFlags;
	private byte[][][] cellTiles;
	private byte activeLayer;
	private int boardWidth;
	private int boardHeight;
	private int boardCols;
	private int boardOffsetX;
	private int boardRows;
	private int boardOffsetY;
	private int mineCount;
	private int clearThreshold;
	private int timeBase;
	private byte actionType;
	private static AnimatedSprite boardView;
	private static AnimatedSprite detectorSprite;
	private byte pendingInput;
	private byte direction;
	private int messageTimer;
	private static byte bonusMode;
	private byte[] bonusCounts;
	private byte flagAction;
	private int coins;
	public byte lastDirection;
	private byte savedDifficulty;
	private byte bonusType;
	private byte effectsOn;
	private byte explosionKind;
	boolean animating;
	private int scrollMaxY;
	private int scrollMinY;
	public byte careerRank;
	public byte[] keyBuffer3;
	private byte bonusKind;
	private long elapsedTicks;
	private int cameraIndex;
	private int scrollY;
	private int shakeX;
	private int shakeY;
	private byte blinkCounter;
	private byte autoMode;
	private boolean hintActive;
	private int[] bonusCounts2;
	private int targetX;
	private int targetY;
	private int[] frameStarts;
	private Image bgImage2;
	private Image coinImage;
	private int digitWidth;
	private int digitHeight;
	private long nextTick;
	private byte tickFlag;
	private int scoreCounter;
	private int displayCoins;
	private byte invBarState;
	private byte invSelected;
	private int[] backBuffer2;
	private byte explosionReset;
	private Image arrowImage;
	Image cursorImage;
	private Image highlightImage;
	private short canvasSize;
	private short tileWidth;
	private short tileHeight;
	private short offsetXFine;
	private short offsetYFine;
	private byte margin2;
	private int hash3;
	private int frameCounter2;

	public final void startLevel2( final byte levelId )
	{
		difficulty = levelId;
		MenuScreen.splash = null;
		resetGame();
		bonusCount = 0;
		effectsOn = 0;
		phase = ON;
		loadProgress = 0;
		flushGraphics();
		lastDirection = 0;
		savedDifficulty = 1;
		bonusType = 0;
		bonusKind = 0;
		activeIndex = 0;
		elapsedTicks = ( long ) 0;
		coins = baseLives;
		// Both locals point at the same array as bonusCounts, so the four stores clear entries 0
		// to 3 of that one array.
		final byte[] counts = bonusCounts;
		final byte[] countsCopy = bonusCounts;
		bonusCounts[3] = 0;
		countsCopy[2] = 0;
		countsCopy[1] = 0;
		counts[0] = 0;
		{
			//--- open resource + parse level file ---
			String str = "/t" + difficulty + ".dat";
			loadProgress = 2;
			flushGraphics();
			InputStreamReader isr = new InputStreamReader(openResource(getClass(), str));

			loadProgress = 5;
			flushGraphics();
			int counter = 0;
			int mode = 1; // 1 = bonuses, 0 = labels

			StringBuffer temp = new StringBuffer();
			char[] c = new char[1];
			try
			{
				// A line is handled only when its '\n' is read, so text after the last newline is
				// never parsed.
				while (isr.read(c, 0, 1) != -1)
				{
					if (c[0] != '\n')
					{
						temp.append(c);
					}
					else
					{
						//--- is comment?
						if (temp.charAt(0) == '/' && temp.charAt(1) == '/')
						{
							temp.setLength( 0 );
							continue;
						}

						String line = temp.toString();
						int index;
						
						//--- is @ count?
						if ((index = line.indexOf("@")) != -1)
						{
							int count = Integer.parseInt(line.substring(index + 1));
							bonusGroups = new Vector[count];
							menuLabels = new Vector[count];
						}
						
						//--- bonuses
						else if (mode == 1)
						{
							String[] str2 = StorageUtil.splitString(line, "\t");
							Vector cur = new Vector();
							for (int i=0; i<str2.length; i++)
							{
								String str3 = str2[i];
								cur.addElement(str3);
								
								//--- "I" is followed by its value
								if (str3.equals("I"))
								{
									i++;
									String onoff = str2[i];
									cur.addElement(onoff);
								}
							}
							bonusGroups[counter] = cur;
							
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
							menuLabels[ counter ] = dataset;
							counter++;
							mode = mode==1 ? 0 : 1;
						}
						
						temp.setLength( 0 );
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
			screenMode = 0;
			lastMenuIndex = 0;
			hintState2 = 0;
			// A saved value of 2 is cleared here, so the "-4" replacement of the last label
			// group's first element applies to one load only.
			if (saveData[difficulty] == 2)
			{
				saveData[difficulty] = 0;
				menuLabels[(menuLabels.length - 1)].setElementAt("-4", 0);
			}
		}
		active2 = ON;
		Runtime.getRuntime().gc();
		// Fade state 0 moves to 1 with cursorRow two below fadeSteps, and state 2 moves to 4.
		// Other states are left alone.
		if (this.fadeState == 0)
		{
			this.cursorRow = ((byte) (this.fadeSteps - 2));
			this.fadeState = 1;
		}
		else if (this.fadeState == 2)
		{
			this.fadeState = 4;
		}
		loadProgress = 20;
		flushGraphics();
		// Each itemQuantities row holds columns then rows. The mine count is picked by bonusKind,
		// which was reset to 0 above.
		boardCols = itemQuantities[bonusType][0];
		boardRows = itemQuantities[bonusType][1];
		scrollMinY = (boardOffsetY - 1);
		scrollMaxY = (boardOffsetY + boardRows);
		loadProgress = 30;
		flushGraphics();
		mineCount = itemPrices[bonusType][bonusKind];
		// Worked example: 10×10 cells with 20 mines gives 65536 - 26214 = 39322, times 30 and
		// shifted back is 18, and 18 * 91749 / 65535 is 25. The shift binds after the multiply, so
		// this is (2 * mineCount) << 16. A board with no cells divides by zero.
		clearThreshold = ((65536 - (2 * mineCount << 16) / (boardCols * boardRows)) * 30 >> 16) * 91749 / 65535;
		timeBase = mineCount * 20;
		loadProgress = 35;
		flushGraphics();
		if ((bonusType == 1) && (effectsOn == ON))
		{
			loadMap("2l_10_15_r.mim");
		}
		else
		{
			loadMap(levelFiles[bonusType]);
		}
		cellFlags = new byte[boardCols][boardRows];
		placeMines(boardCols, boardRows);
		loadProgress = 70;
		flushGraphics();
		getElapsed(1);
		// frameStates keeps the two values reset at the top of this method.
		frameStates[0] = lastDirection;
		frameStates[1] = savedDifficulty;
		if (boardView == null)
		{
			loadLevelSprite(frameStates[activeIndex]);
		}
		loadProgress = 80;
		flushGraphics();
		loadMenuImages();
		loadProgress = 90;
		flushGraphics();
		if (MenuScreen.soundOn == 1)
		{
			soundPlayer.playMusic(bonusType);
		}
		JAmain.collectGarbage();
		loadProgress = 100;
		flushGraphics();
		// phase stays ON for the whole load and returns to 0 only here.
		phase = 0;
		resetCounters();
		screenState = 0;
	}
	
	private void useTool()
	{
		// Tool 1 is never used here. Tool 2 only arms flagAction and does not decrement its count.
		if ( invSelected != 1 && bonusCounts[ invSelected ] > 0 )
		{
			if ( hintShown == 1 )
				hintShown = 0;
			else if ( hintShown == 2 )
			{
				hintShown = 0;
				invBarState = ON;
			}
			switch ( invSelected )
			{
				// point the cursor at a random cell flagged 0x10 but not 0x20
				case 0:
				{
					if ( bonusCounts2[0]+bonusCounts2[1] < mineCount )
					{
						bonusCounts[0]--;
						
						// The guard above keeps this modulus positive while the counts are not
						// negative. t picks the (t+1)th cell with 0x10 set and 0x20 clear,
						// scanning column by column.
						int t = Math.abs( random.nextInt() % ( mineCount - bonusCounts2[activeIndex] ) );
						
						boolean b = false;
						for ( int i=0; i<boardCols && !b; i++ )
						{
							for ( int j=0; j<boardRows && !b; j++ )
							{
								if ( hasFlag( cellFlags[ i ][ j ], 0x10 ) && !hasFlag( cellFlags[ i ][ j ], 0x20 ) )
									t--;
								
								if ( t < 0 )
								{
									b = true;
									cursorHome[ 0 ] = i + boardOffsetX;
									cursorHome[ 1 ] = j + boardOffsetY;
									updateViewport( cursorHome[0], cursorHome[1] );
									
									bonusState = ON;

									//--- sound
                                    if ( MenuScreen.musicOn == 1 )
                                    {
                                        if ( MenuScreen.soundOn == 0 )
                                        {
					  						soundPlayer.queueEffect( 4 );
                                        }
                                    }
								}
							}
						}
						
						if ( active2 == ON )
                        {
							keyBuffer2.removeElement( new Character( '0' ) );
                        }
					}
					else
					{
						final String s = StorageUtil.getText( 137 );
						showMessage( s, -1, 2000, font, 0 );
					}
				} break;
				case 2: {
					flagAction = ON;
					hintShown = 0;
				} break;
				// radar
				case 3: {
					if (MenuScreen.musicOn == 1)
					{
						if (MenuScreen.soundOn == 0)
						{
							soundPlayer.queueEffect(5);
						}
					}
					bonusCounts[3] -= 1;
					String msg = null;
					long startTime = 0L;
					msg = null;
					this.timerStart = getTime();
					scrollMinY = scrollMaxY = cursorHome[1];
					this.arrowImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("radar.png").toString());
					this.highlightImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("mina.png").toString());
					this.blinkCounter = 0;
					this.showNumbers = true;
				} break;
			}
		}
		else
		{
			String id = StorageUtil.getText(107);
			showMessage( id, -1, 2000, font, 0 );
		}
	}
	
	public final void restart()
	{
		resetGame();
		loadFreePlay();
        initBoard( boardCols, boardRows, mineCount, (byte)0 );
	}

	/**
	 * With command ON, mines are freshly placed. Otherwise cells come from populateCells, which is
	 * the path restart takes after loading the saved free-play game. The board is saved again at
	 * the end either way.
	 */
	public final void initBoard( final int width, final int height, final int bombs, final byte command )
	{
		final byte b = 11;
		releaseBoard();
		releaseImages();
		if ( command == ON )
		{
			resetGame();
		}
			
        difficulty = 1;
		explosionKind = 0;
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
				cellTiles[ 0 ][ i ][ j ] = b;
			}
		}
		if ( command == ON )
		{
			placeMines( width, height );
			cursorHome[ 0 ] = boardOffsetX;
			cursorHome[ 1 ] = boardOffsetY;
		}
		else
		{
			populateCells( );
			cursorHome[ 0 ] = boardOffsetX;
			cursorHome[ 1 ] = boardOffsetY;
		}
		bgImage2 = StorageUtil.loadImage( new StringBuffer( ).append( resourcePath ).append( "bar_c.png" ).toString( ) );
		coinImage = StorageUtil.loadImage( new StringBuffer( ).append( resourcePath ).append( "clock_num.png" ).toString( ) );
		// clock_num.png holds 11 glyphs of equal width side by side.
		digitWidth = ( this.coinImage.getWidth( ) / 11 );
		digitHeight = coinImage.getHeight();
		int i2 = cursorHome[ 0 ];
		int j2 = cursorHome[ 1 ];
		// Clamps the camera target so it stays margin2 cells inside the playable area.
		if ( i2 < margin2 + boardOffsetX )
			i2 = boardOffsetX + margin2;
		else if ( i2 >= boardOffsetX + boardCols - this.margin2 )
			i2 = boardOffsetX + boardCols - this.margin2 - 1;
		if ( j2 < margin2 + boardOffsetY )
			j2 = boardOffsetY + margin2;
		else if ( j2 >= boardOffsetY + boardRows - this.margin2 )
			j2 = boardOffsetY + boardRows - this.margin2 - 1;
		// This is half the screen width in cells, as 16.16 fixed point. A 176-pixel screen with
		// 16-pixel cells gives 5.5, which is 360448.
		int i3 = ( screenWidth << 16 ) / canvasSize / 2;
		int j3 = ( screenHeight - this.bgImage2.getHeight( ) << 16 ) / this.canvasSize / 2;
		this.cameraIndex = ( i2 - StorageUtil.roundFixed( i3 ) );
		this.scrollY = ( j2 - StorageUtil.roundFixed( j3 ) );
		this.offsetXFine = ( short ) ( ( i3 - ( StorageUtil.roundFixed( i3 ) << 16 ) ) * this.canvasSize / 4 / 65535 );
		this.offsetYFine = ( short ) StorageUtil.roundFixed( ( j3 - ( StorageUtil.roundFixed( j3 ) << 16 ) ) * this.canvasSize );
		this.offsetYFine = ( short ) ( ( ( this.offsetYFine << 16 ) + ( this.canvasSize << 16 ) / 2 ) / 65535 );
		Image image2 = StorageUtil.loadImage( new StringBuffer( ).append( resourcePath ).append( "curs_classic.png" ).toString( ) );
		audioBank = new AnimatedSprite( image2, image2.getWidth( ) / 2, image2.getHeight( ) );
		audioBank.setFrames( new int[]{ 0, 0, 0, 0, 1, 1, 1, 1 } );
		// If the board is narrower than the screen, it is centred instead. For example, 176
		// pixels, 16-pixel cells and 9 columns leave (11 - 9) / 2 = 1 cell on each side.
		if ( screenWidth > width * canvasSize )
		{
			cameraIndex = ( ( screenWidth << 16 ) / canvasSize - ( width << 16 ) ) / 2;
			offsetXFine = ( short ) - ( ( cameraIndex - ( StorageUtil.roundFixed( cameraIndex ) << 16 ) ) * canvasSize >> 16 );
			System.out.println( cameraIndex >> 16 );
			cameraIndex = ( boardOffsetX - StorageUtil.roundFixed( cameraIndex ) );
		}
		// Vertical centring measures cells by tileHeight, while the horizontal case uses
		// canvasSize.
		if ( ( screenHeight - bgImage2.getHeight( ) ) > height * tileHeight )
		{
			scrollY = ( ( ( screenHeight - bgImage2.getHeight( ) ) << 16 ) / tileHeight - ( height << 16 ) ) / 2;
			offsetYFine = ( short ) - ( ( scrollY - ( StorageUtil.roundFixed( scrollY ) << 16 ) ) * tileHeight >> 16 );
			scrollY = ( boardOffsetY - StorageUtil.roundFixed( scrollY ) );
		}
		saveFreePlay( );
		JAmain.collectGarbage( );
		screenState = 0;
		fadeIn( );
	}

	/**
	 * Draws both tile layers, the cursor, the result overlays and the three-frame flash started
	 * when explosionReset is set to 0.
	 */
	private void paintBoard( final Graphics graphics ) {
		checkGameState();
		if(cellFlags == null || this.cellTiles == null || tileImages == null) {
			return;
		}
		updateAnimation( );
		// animFrame2 steps once every 13 calls and cycles 0 to 3.
		animTick += 1;
		if ( animTick > 12 ) {
			animFrame2 += 1;
			animTick = 0;
		}
		if ( animFrame2 > 3 ) {
			animFrame2 = 0;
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
		byte[][][] tileset = cellTiles;
		graphics.setClip( 0, 0, screenWidth, screenHeight );
		graphics.setColor( 0 );
		graphics.fillRect( 0, 0, screenWidth, screenHeight );
		for ( int layer = 0; layer < 2; layer++ ) {
			int startX = -offsetXFine + shakeX - canvasSize;
			int startY = -offsetYFine + shakeY - canvasSize;
			// Drawing starts one cell up and left of the camera, so cells that are only partly on
			// screen still get drawn.
			int xx = cameraIndex - 1;
			for ( int x2 = startX; x2 < screenWidth && xx < boardWidth; x2 += canvasSize, xx += 1 ) {
				int yy = scrollY - 1;
				for ( int y2 = startY; y2 < screenHeight && yy < boardHeight; y2 += canvasSize, yy += 1 ) {
					if ( xx < 0 || yy < 0 ) {
						continue;
					}
					// Cells are drawn tileWidth by tileHeight at a canvasSize pitch. The last
					// column and row are cut to canvasSize so nothing spills past the board edge.
					int cutY = ( yy == boardOffsetY + boardRows - 1 ? tileHeight - canvasSize : 0 );
					int cutX = ( xx == boardOffsetX + boardCols - 1 ? tileWidth - canvasSize : 0 );
					byte tile = tileset[layer][xx][yy];
					int j2 = x2;
					int k2 = y2;
					if ( layer == 0 ) {
						// Tile 11 is skipped on layer 0 and drawn in the layer-1 pass, as frame 9
						// or 10 by blinkPhase when highlighted and as frame 11 otherwise.
						if ( tile == -1 || tile == 11 ) {
							continue;
						}
						graphics.drawRegion( tileImages[ 0 ], tile * this.tileWidth, 0, this.tileWidth - cutX, this.tileHeight - cutY, 0, j2, k2, 0 );
					} else {
						byte isAutoTile = (
							// selected tile
							cursorHome[0] == xx && cursorHome[1] == yy && this.bonusState == 0 ||
							// auto mode
							this.autoMode == ON && xx - boardOffsetX >= 0 && yy - boardOffsetY >= 0 && xx - boardOffsetX < boardCols && yy - boardOffsetY < boardRows && 
							!hasFlag( cellFlags[ xx - boardOffsetX ][ yy - boardOffsetY ], 128 ) && !hasFlag( cellFlags[ xx - boardOffsetX ][ yy - boardOffsetY ], 0x20 ) && !hasFlag( cellFlags[ xx - boardOffsetX ][ yy - boardOffsetY ], 0x40 ) &&
							// auto tile clause
							StorageUtil.isqrt( ( xx - cursorHome[ 0 ] ) * ( xx - cursorHome[ 0 ] ) + ( yy - cursorHome[ 1 ] ) * ( yy - this.cursorHome[ 1 ] ) ) == 1
						) ? ON : (byte)0;
						if ( tileset[ 0 ][ xx ][ yy ] == 11 && isAutoTile == ON ) {
							if ( this.blinkPhase == ON ) {
								graphics.drawRegion( tileImages[ 0 ], 9 * this.tileWidth, 0, this.tileWidth - cutX, this.tileHeight - cutY, 0, j2, k2, 0 );
							} else {
								graphics.drawRegion( tileImages[ 0 ], 10 * this.tileWidth, 0, this.tileWidth - cutX, this.tileHeight - cutY, 0, j2, k2, 0 );
							}
						} else if ( tileset[ 0 ][ xx ][ yy ] == 11 && isAutoTile == 0 ) {
							graphics.drawRegion( tileImages[ 0 ], 11 * this.tileWidth, 0, this.tileWidth - cutX, this.tileHeight - cutY, 0, j2, k2, 0 );
						}
						if ( (this.hintActive || this.showNumbers) && xx >= this.boardOffsetX && yy >= this.boardOffsetY && xx - boardOffsetX < this.cellFlags.length && yy - boardOffsetY < this.cellFlags[ 0 ].length && hasFlag( cellFlags[ xx - boardOffsetX ][ yy - boardOffsetY ], 16 ) ) {
							int mineFrame = 14;
							// Within each 13-tick cycle, frame 14 shows for ticks 0 to 6 and frame
							// 15 after that.
							if ( animTick > 6 ) {
								mineFrame++;
							}
							graphics.drawRegion( tileImages[ 0 ], tileWidth * mineFrame, 0, tileWidth - cutX, tileHeight - cutY, 0, j2, k2, 0 );
						}
						if ( ( hintActive ) && targetX == xx && targetY == yy ) {
							markX = j2;
							markY = k2;
							actionType = 3;
						}
						if ( tile > -1 ) {
							graphics.drawRegion( tileImages[ 0 ], tile * tileWidth, 0, tileWidth - cutX, tileHeight - cutY, 0, j2, k2, 0 );
						}
						if ( xx == cursorHome[ 0 ] && yy == cursorHome[ 1 ] ) {
							audioBank.setPosition( j2, k2 );
						}
					}
				}
			}
		}
		audioBank.draw( graphics );
		audioBank.nextFrame();
		if ( markX != -1 && markY != -1 && !bonusCollected ) {
			bonusCollected = drawExplosion( graphics, markX, markY );
		}
		if ( bonusMode == ON ) {
			drawTimer( graphics );
		}
		if ( fadeState2 == ON ) {
			final String str = StorageUtil.getText( 88 );
			// Text 88 must contain '|'. It is split into two centred lines.
			String s = str.substring( 0, str.indexOf( "|" ) );
			int k = font.stringWidth( s ) >> 1;
			BitmapFont.drawString( graphics, s, ( screenWidth >> 1 ) - k, screenHeight >> 2 );
			final String s2 = StorageUtil.getText( 88 );
			final String text = s2;
			s = s2.substring( s2.indexOf( "|" ) + 1 );
			k = font.stringWidth( s ) >> 1;
			BitmapFont.drawString( graphics, s, ( screenWidth >> 1 ) - k, ( screenHeight >> 2 ) + BitmapFont.getFontHeight( ) + 1 );
		}
		if ( messageTimer >= 80 && helpState == ON && difficulty != 0 ) {
			if ( blinkPhase == ON ) {
				final String str = StorageUtil.getText( 29 );
				// The shift binds after the subtraction, so this centres the text on both axes.
				BitmapFont.drawString( graphics, str, screenWidth - font.stringWidth( str ) >> 1, screenHeight - BitmapFont.getFontHeight( ) >> 1 );
			}
		}
		// Flash sequence: buffer, then white, then buffer again, each with a smaller random shake
		// (up to ±11, ±7, ±5 pixels). -1 stops it.
		if ( explosionReset == 0 ) {
			for ( int row = 0; row < screenHeight; row++ ) {
				graphics.drawRGB( backBuffer2, 0, screenWidth, 0, row, screenWidth, 1, true );
			}
			explosionReset += 1;
			if ( !hintActive ) {
				shakeX = random.nextInt( ) % 12;
				shakeY = random.nextInt( ) % 12;
			}
		} else if ( explosionReset == 1 ) {
			graphics.setColor( 16777215 );
			graphics.fillRect( 0, 0, screenWidth, screenHeight );
			explosionReset += 1;
			if ( !hintActive ) {
				shakeX = random.nextInt( ) % 8;
				shakeY = random.nextInt( ) % 8;
			}
		} else if ( explosionReset == 2 ) {
			for ( int row = 0; row < screenHeight; row++ ) {
				graphics.drawRGB( backBuffer2, 0, screenWidth, 0, row, screenWidth, 1, true );
			}
			explosionReset = -1;
			if ( !hintActive ) {
				shakeX = random.nextInt( ) % 6;
				shakeY = random.nextInt( ) % 6;
			}
		}
	}

	/**
	 * Runs every paint. Both end paths share messageTimer as a frame clock.
	 */
	private void checkGameState()
	{
		if ( helpState == 0 )
		{
			// The end is reached when both players' counts plus markCount cover every cell. The
			// timer stops at 80, so this block runs out once.
			if ( ( bonusCounts2[0] + bonusCounts2[1] + markCount ) == ( boardCols * boardRows ) && ( messageTimer < 80 ) )
			{
				messageTimer++;
				if ( messageTimer == 1 )
				{
					setCursorFrame( 4, direction );
					if ( explosionKind == ON )
						boardView.setVisible( true );
					if ( pendingRedraw == 0 )
						getElapsed( 2 );
				}
				if ( messageTimer == 10 )
				{
					if ( ( difficulty != 2 && difficulty != 3 ) )
					{
						// Message layout in keyCodesLeft: [0] is single player, [1 + player] is
						// difficulty 2, [3 + player] is difficulty 3 and [5] is a draw. The other
						// end path below reads 2 - player and 4 - player.
						final String str = StorageUtil.getText( keyCodesLeft[0] );
						showMessage( str, 0, 2500, dialogFont, 50001 );
					}
					else
					{
						boolean b = false;
						if ( ( bonusCounts2[0] == bonusCounts2[1] ) )	// DRAW
							b = true;
						if ( ( bonusCounts2[0] > bonusCounts2[1] ) )	// VENCE P1
						{
							activeIndex = 0;
							loadLevelSprite( frameStates[ activeIndex ] );
						}
						if ( ( bonusCounts2[0] < bonusCounts2[1] ) )	// VENCE P2
						{
							activeIndex = 1;
							loadLevelSprite( frameStates[ activeIndex ] );
						}
						if ( !b )
						{
							if ( difficulty == 2 )
							{
								final String str = StorageUtil.getText( keyCodesLeft[ 1 + activeIndex ] );
								showMessage( str, 0, 2500, dialogFont, 50001 );
							}
							else if ( difficulty == 3 )
							{
								final String str = StorageUtil.getText( keyCodesLeft[ 3 + activeIndex ] );
								showMessage( str, 0, 2500, dialogFont, 50001 );
							}
						}
						else
						{
							final String str = StorageUtil.getText( keyCodesLeft[ 5 ] );
							showMessage( str, 0, 2500, dialogFont, 50001 );
						}
					}
					if ( explosionKind == ON )
					{
						actionType = 8;
						if ( frameStates[ activeIndex ] == 0 )
						{
							final Image image = StorageUtil.loadImage( new StringBuffer( ).append( resourcePath ).append( "minarotante.png" ).toString( ) );
							final int i = image.getWidth( ) / 4;
							detectorSprite = new AnimatedSprite( image, i, image.getHeight( ) );
							detectorSprite.setOffset( 8, 17 );
							detectorSprite.setFrames( new int[]{ 0, 1, 2, 3 } );
						}
						pendingInput = ON;
					}
				}
				// For difficulty 0 on bonusType 4, the level finishes at tick 50 and skips the
				// timed scoring.
				if ( messageTimer == 50 )
				{
					if ( bonusType == 4 && difficulty == 0 )
					{
						helpState = ON;
						elapsedTicks += getElapsed( 3 );
						finishLevel( );
					}
					else
					{
						bonusMode = ON;
						if ( soundPlayer != null )
                        {
                            MusicPlayer.stopMusic( );
                        }
						tickFlag = 0;
						int elapsed = getElapsed( 3 );
						// The subtraction happens before the shift. With timeBase 400, elapsed 0
						// gives 200, elapsed 400 gives 100 and elapsed 200 gives 150. An elapsed
						// value above 2 * timeBase goes negative, and timeBase 0 divides by zero.
						displayCoins = ( 2 * timeBase - elapsed << 16 ) / timeBase * 100 / 65535;
						scoreCounter = 0;
						String msg = null;
						long startTime = 0L;
						msg = null;
						nextTick = getTime();
					}
				}
				if ( messageTimer >= 80 ) {
					if ( difficulty != 0 ) {
						helpState = ON;
					}
					// Difficulties 1 and 3 drop the saved free-play store, so a finished game
					// cannot be resumed.
					if(difficulty == 1 || difficulty == 3) StorageUtil.deleteStore("MS_FreePlay");
					finishLevel();
				}
			}
		}
		// actionType 3 is set in paintBoard when the hint target cell is drawn.
		if ( actionType == 3 ) {
			if ( messageTimer == 1 ) {
				if ( difficulty == 0 ) {
					saveCareer(ON);
				}
			}
			if ( pendingRedraw == 0)
			{
				getElapsed( 2 );
			}
			messageTimer++;
			if ( this.messageTimer == 60 ) {
				if ( ( difficulty == 0 || difficulty == 1) && explosionKind == ON ) {
					showMessage( StorageUtil.getText( 90 ), -1, 2500, dialogFont, 50001 );
				} else if ( ( difficulty == 0 || difficulty == 1 ) && explosionKind == 0 ) {
					showMessage( StorageUtil.getText( 80 ), -1, 2500, dialogFont, 50001 );
				} else if ( difficulty == 2 ) {
					final String str = StorageUtil.getText( keyCodesLeft[ 2 - activeIndex ] );
					showMessage( str, 0, 2500, dialogFont, 50001 );
				} else if ( difficulty == 3 ) {
					final String str = StorageUtil.getText( keyCodesLeft[ 4 - activeIndex ] );
					showMessage( str, 0, 2500, dialogFont, 50001 );
				}
			}
			// From tick 120 on, paintBoard shows the two-line text 88.
			if ( messageTimer >= 120) {
				fadeState2 = ON;
			}
		}
	}
}
