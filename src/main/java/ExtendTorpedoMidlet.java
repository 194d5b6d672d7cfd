import SoldaLin.JAmain;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends JAmain {
	AdvertTorpedoLi advSlip;
	Displayable originCanvas;

	public ExtendTorpedoMidlet() {
		this.advSlip = AdvertTorpedoLi.Instance(this);
		this.originCanvas = Display.getDisplay(this).getCurrent();
	}

	public void destroyApp(boolean unconditional) {
		super.destroyApp(unconditional);
	}
	
	public void pauseApp() {
		super.pauseApp();
	}

	public void startApp() {
		Displayable current = Display.getDisplay(this).getCurrent();
		// Once the advert screen has been captured as the origin, it is bypassed and the game
		// starts directly.
		if (originCanvas == advSlip) {
			super.startApp();
		} else {
			// Only the first non-null current screen is kept as the origin.
			if ((current != null) && (originCanvas == null)) {
				originCanvas = current;
			}
			if (advSlip.isStartScreen()) {
				Display.getDisplay(this).setCurrent(advSlip);
			} else {
				super.startApp();
			}
		}
	}	
	
	public void startOriginApp() {
		if (originCanvas == null) {
			super.startApp();
			
			// the display shows the game's first screen after this call, on its own thread, which
			// may be this one: the screen it shows then is kept as the origin
			Display.getDisplay(this).callSerially(new Runnable() {
				public void run() {
					originCanvas = Display.getDisplay(ExtendTorpedoMidlet.this).getCurrent();
				}
			});
			return;
		}
		// A stored origin screen is shown again without restarting the game.
		Display.getDisplay(this).setCurrent(originCanvas);	

		// it is shown once the display has handled the change
		Display.getDisplay(this).callSerially(new Runnable() {
			public void run() {
				if (!originCanvas.isShown()) { 
				    // the original screen did not come up, start the game again
				    ExtendTorpedoMidlet.super.startApp();
				}  
			}
		});
	}
	
	public void destroyOriginApp() {
		destroyApp(true);
	}
}
