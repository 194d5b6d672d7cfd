package SoldaLin;

import app.storage.StorageUtil;

/**
 * Runs one board command on its own thread.
 * finished is set once the command has been run.
 */
public final class ActionThread extends Thread
{
    private final FontCache owner;
    public boolean finished; // thread is over
    /*
     * for level thread
     */
    private byte gameMode;
    private byte world;
    private byte difficultyLevel;
    private byte continueMode;
    private byte option=0;

    private int boardCols;
    private int boardRows;
    private int mineCount;
    private byte mode=0; 
    /*
     * taskType decides runing method of thread
     * 0=loadIsometricGame, 1=loadTutorial, 2=initBoard, 3=loadSavedClassicGame
     */
    private byte taskType=0;
    
    public ActionThread(
        FontCache owner, int boardCols, int boardRows, int mineCount, byte mode )
    {
        this(owner);
        this.boardCols = boardCols;
        this.boardRows = boardRows;
        this.mineCount = mineCount;
        this.mode = mode;
        this.taskType = 2;
    }
    
    public ActionThread(FontCache owner, byte gameMode)
    {
    	this(owner);
        this.gameMode = gameMode;
        this.taskType = 1;
    }
    
    public ActionThread(FontCache owner, byte gameMode, byte world,
                byte difficultyLevel, byte continueMode)
    {
        // option defaults to 0, which lets run call onLoadFinished unless the idle rule overrides it.
        this(owner, gameMode, world, difficultyLevel, continueMode, (byte) 0);
    }
    
    public ActionThread(FontCache owner, byte gameMode, byte world,
                byte difficultyLevel, byte continueMode, byte option)
    {
    	this(owner);
        this.gameMode = gameMode;
        this.world = world;
        this.difficultyLevel = difficultyLevel;
        this.continueMode = continueMode;
        this.option = option;
        this.taskType = 0;
    }

    /**
     * Every other constructor calls this one first, so each must assign taskType after it. The
     * image load and garbage collection run on the creating thread, before start.
     */
    public ActionThread(FontCache owner)
    {
    	this.owner = owner;
        this.finished = false;
        this.taskType = 3;
        FontCache.resetLoadingWave(owner);
        owner.cursorImage = StorageUtil.loadImage(FontCache.getResourcePrefix() + "a_x6y0.png");
        JAmain.collectGarbage();
    }

    public final void run()
    {
       
        switch (this.taskType) {
			case 0:
		        this.owner.loadIsometricGame(this.gameMode, this.world, this.difficultyLevel, this.continueMode);
				break;
			case 1:
		        this.owner.loadTutorial(this.gameMode);
				break;
			case 2:	
		        this.owner.initBoard(this.boardCols, this.boardRows, this.mineCount, this.mode);
				break;
			case 3: 
				this.owner.loadSavedClassicGame();
				break;
		}

        // Every task writes option to the shared static pendingOption. Only the loadIsometricGame
        // constructors set option; the others leave it at 0.
        FontCache.pendingOption = this.option;
        // With gameMode 0 in the shopFirst state, pendingOption becomes 3, which skips onLoadFinished.
        if (FontCache.getStayInWorld()==FontCache.shopFirst && this.gameMode == 0)
        {
            FontCache.pendingOption = 3;
        }
        if (FontCache.pendingOption == 0)
        {
            this.owner.onLoadFinished();
        }
        JAmain.collectGarbage();

        this.finished = true;
    }
}
