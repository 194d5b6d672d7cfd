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
			
			originCanvas = Display.getDisplay(this).getCurrent();
			while (originCanvas == advSlip) {
				originCanvas = Display.getDisplay(this).getCurrent();
				// wait until the advert screen is no longer the current one
			}
		}
		// A stored origin screen is shown again without restarting the game.
		Display.getDisplay(this).setCurrent(originCanvas);	

		if (!originCanvas.isShown()) { 
		    // the original screen did not come up, start the game again
		    super.startApp();
		}  
	}
	
	public void destroyOriginApp() {
		destroyApp(true);
	}
}
