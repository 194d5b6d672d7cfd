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
     * for place thread
     */
    private byte cellX;
    private byte cellY;
    private byte spanX;
    private byte spanY;
    private byte option=0;

    private int startRow;
    private int startCol;
    private int extent;
    private byte mode=0; 
    /*
     * taskType decides runing method of thread
     * 0=placeShape, 1=selectCell, 2=setFasterPlace, 3=buildBoard
     */
    private byte taskType=0;
    
    public ActionThread(
        FontCache owner, int startRow, int startCol, int extent, byte mode )
    {
        this(owner);
        this.startRow = startRow;
        this.startCol = startCol;
        this.extent = extent;
        this.mode = mode;
        this.taskType = 2;
    }
    
    public ActionThread(FontCache owner, byte cellX)
    {
    	this(owner);
        this.cellX = cellX;
        this.taskType = 1;
    }
    
    public ActionThread(FontCache owner, byte cellX, byte cellY,
                byte spanX, byte spanY)
    {
        // option defaults to 0, which lets run call onLoadFinished unless the idle rule overrides it.
        this(owner, cellX, cellY, spanX, spanY, (byte) 0);
    }
    
    public ActionThread(FontCache owner, byte cellX, byte cellY,
                byte spanX, byte spanY, byte option)
    {
    	this(owner);
        this.cellX = cellX;
        this.cellY = cellY;
        this.spanX = spanX;
        this.spanY = spanY;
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
		        this.owner.enterState(this.cellX, this.cellY, this.spanX, this.spanY);
				break;
			case 1:
		        this.owner.loadTutorial(this.cellX);
				break;
			case 2:	
		        this.owner.initBoard(this.startRow, this.startCol, this.extent, this.mode);
				break;
			case 3: 
				this.owner.loadSavedClassicGame();
				break;
		}

        // Every task writes option to the shared static pendingOption. Only the placeShape
        // constructors set option; the others leave it at 0.
        FontCache.pendingOption = this.option;
        // With cellX 0 in the idle state, pendingOption becomes 3, which skips onLoadFinished.
        if (FontCache.getStayInWorld()==FontCache.shopFirst && this.cellX == 0)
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
