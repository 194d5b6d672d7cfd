/*
 * Stand-in for the advert SDK that the MIDlet is built against (the SDK itself cannot be had).
 * It shows no advert: a plain screen that says it is the advert. A key press on it ends the advert
 * and hands the phone back to the MIDlet through startOriginApp(); the right soft key is the SDK's
 * quit, through destroyOriginApp().
 */

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdvertTorpedoLi extends Canvas {
	private static AdvertTorpedoLi instance;
	private final ExtendTorpedoMidlet midlet;
	private boolean shown;

	private AdvertTorpedoLi(MIDlet midlet) {
		this.midlet = (ExtendTorpedoMidlet) midlet;
	}

	public static AdvertTorpedoLi Instance(MIDlet midlet) {
		if (instance == null) {
			instance = new AdvertTorpedoLi(midlet);
		}
		return instance;
	}

	/** The advert opens the MIDlet once; later starts go straight to the game. */
	public boolean isStartScreen() {
		return !shown;
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString("Advert", getWidth() / 2, getHeight() / 2 - 20, Graphics.HCENTER | Graphics.TOP);
		g.drawString("Press a key", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == -7) {
			midlet.destroyOriginApp();
			return;
		}
		shown = true;
		// the hand-back runs on the event thread, as from a command handler
		midlet.startOriginApp();
	}
}
