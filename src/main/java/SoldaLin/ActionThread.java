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
     * for the state and level threads
     */
    private byte difficulty;
    private byte bonusType;
    private byte bonusKind;
    private byte continueMode;
    private byte option=0;

    private int boardCols;
    private int boardRows;
    private int mineCount;
    private byte mode=0; 
    /*
     * taskType decides runing method of thread
     * 0=state, 1=level, 2=board, 3=restart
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
    
    public ActionThread(FontCache owner, byte difficulty)
    {
    	this(owner);
        this.difficulty = difficulty;
        this.taskType = 1;
    }
    
    public ActionThread(FontCache owner, byte difficulty, byte bonusType,
                byte bonusKind, byte continueMode)
    {
        // option defaults to 0, which lets run call onIdle unless the idle rule overrides it.
        this(owner, difficulty, bonusType, bonusKind, continueMode, (byte) 0);
    }
    
    public ActionThread(FontCache owner, byte difficulty, byte bonusType,
                byte bonusKind, byte continueMode, byte option)
    {
    	this(owner);
        this.difficulty = difficulty;
        this.bonusType = bonusType;
        this.bonusKind = bonusKind;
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
        FontCache.resetTextCursor(owner);
        owner.cursorImage = StorageUtil.loadImage(FontCache.getResourcePrefix() + "a_x6y0.png");
        JAmain.collectGarbage();
    }

    public final void run()
    {
       
        switch (this.taskType) {
			case 0:
		        this.owner.enterState(this.difficulty, this.bonusType, this.bonusKind, this.continueMode);
				break;
			case 1:
		        this.owner.startLevel2(this.difficulty);
				break;
			case 2:	
		        this.owner.initBoard(this.boardCols, this.boardRows, this.mineCount, this.mode);
				break;
			case 3: 
				this.owner.restart();
				break;
		}

        // Every task writes option to the shared static pendingOption. Only the state
        // constructors set option; the others leave it at 0.
        FontCache.pendingOption = this.option;
        // With difficulty 0 in the idle state, pendingOption becomes 3, which skips onIdle.
        if (FontCache.getBonusCount()==FontCache.idleState && this.difficulty == 0)
        {
            FontCache.pendingOption = 3;
        }
        if (FontCache.pendingOption == 0)
        {
            this.owner.onIdle();
        }
        JAmain.collectGarbage();

        this.finished = true;
    }
}
