package SoldaLin;

import app.storage.StorageUtil;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JAmain extends MIDlet {
    private static FontCache canvas = null;
	private static Display display;
	private boolean started;
    public static int startCount = 0;
    public static String[] texts = null;
	
	public void startApp() {
        // The first start only builds and initialises a FontCache; startGame runs from the second
        // start on, once that opening canvas has started the game itself (a start while it runs
        // lets it go on).
        if(startCount == 0){
            new FontCache(this, 0, 0, 0).startThread();
            startCount ++;
        }
		else if (canvas != null) {
	       this.startGame();
        }
	}

	public void pauseApp() {
		// Before the game's first start only the opening canvas runs, and there is no game to pause.
		if (canvas != null) {
			canvas.pause();
		}
	}

	public static void vibrate(int time) {
		// Any exception is swallowed, including the one from a null display before startGame has
		// run.
		try {
			display.vibrate(time);
		} catch (Exception ae) {
		}
	}

	public void destroyApp(boolean unconditional) {
		started = false;
		// display is static; clearing it makes the next startGame build a new canvas.
		if (display != null) {
			display.setCurrent(null);
			display = null;
		}
		FontCache.releaseSound();
		notifyDestroyed();
	}

	public static void collectGarbage() {
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}

	public void clearStarted() {
		started = false;
	}

	public void startGame() {
        // On a repeat start the existing canvas is shown again instead of reloading text and
        // graphics. It is still the current screen; showNotify lifts the pause that pauseApp set.
        if (started && display != null) {
            canvas.showNotify();
			canvas.setFullScreenMode(true); 
			return;
        }

		started = true;
		//Display
		texts = TextLoader.loadLines(this, "/text.txt",185);
		display = Display.getDisplay(this);
		//Canvas
		StorageUtil.setResourceClass(this.getClass());
		canvas = new FontCache(this, "/n95/JAMine/gfx/240/",
         								 "/n95/JAMine/");
		if(display.numAlphaLevels() > 64){
			canvas.alphaSupported = true;
		}
		display.setCurrent( canvas );
	}

	public void resetStarted() {
		clearStarted();
	}

	public void resumeGame() {
		startGame();
	}
}
