/*
 * Draws one frame from a horizontal-strip sprite sheet at the position held by Placeable, using an
 * offset point as the anchor for moving and mirroring. setFrames must be called before draw,
 * nextFrame or getFrameCount, because they index the frame sequence.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite extends Placeable
{
    public int transform = Sprite.TRANS_NONE;

	private int offsetX;
	private int offsetY;

	private int frameWidth;
	private int frameHeight;

	private Image sheet;

	public AnimatedSprite(
        Image image,
        int w,
        int h)
    {
		setSheet(image, w, h);
	}

	public final void draw(
	    Graphics g)
    {
		// frame indexes the sequence, and the sequence value picks a sheet column: column n starts
		// at n * frameWidth with y 0.
		int frame = getFrames()[this.frame];
		if(transform == Sprite.TRANS_MIRROR)
        {
			// Mirrors about the offset point. For example, x=10, offsetX=4 and frameWidth=16 draw
			// at 2, which keeps the point at 14.
			g.drawRegion(sheet, frame * frameWidth, 0, frameWidth,
                    frameHeight, Sprite.TRANS_MIRROR, getX() + offsetX + offsetX
					- frameWidth, getY(), 0);
		}
        else
        {			
			g.drawRegion(sheet, frame * frameWidth, 0, frameWidth,
                    frameHeight, Sprite.TRANS_NONE, getX(), getY(),
                    0);
        }
	}

	public final void setOffset(
        int x,
        int y)
    {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * The offset point's position, the point moveTo places.
	 */
	public final int getOffsetX()
    {
		return getX() + offsetX;
	}

	public final int getOffsetY()
    {
		return getY() + offsetY;
	}

	/**
	 * Positions the sprite so that its offset point lands on (x, y).
	 */
	public final void moveTo(
        int x,
        int y)
    {
		setPosition(x - offsetX, y - offsetY);
	}

	public final void setSheet(
        Image sheet,
        int frameW,
        int frameH)
    {
		frameWidth = frameW;
		frameHeight = frameH;
		// The Placeable size is one frame, not the whole sheet.
		setWidth(frameWidth);
		setHeight(frameHeight);
		if(sheet != null)
        {
			sheet.getWidth();
			sheet.getHeight();
		}
		this.sheet = sheet;
	}

	private int[] frames;

	private int[] getFrames()
    {
		return (frames != null) ? frames : null;
	}

    public final int getFrameCount()
    {
        return getFrames().length;
    }

    public int frame;

    /**
     * Only stored here; this class never advances frames on its own.
     */
    private boolean playing;

    public final void setAnimating(
        boolean playing)
    {
        this.playing = playing;
    }

    public final boolean isPlaying()
    {
        return playing;
    }

    public final void nextFrame()
    {
        // Wraps around: with 3 frames, frame 2 goes to 0.
        frame = (frame + 1) % getFrames().length;
    }

    /**
     * Copies the sequence so later changes to the caller's array have no effect, and restarts at
     * its first entry.
     */
    public final void setFrames(
        int[] frames)
    {
        frame = 0;
        this.frames = new int[frames.length];
        System.arraycopy(frames, 0, this.frames, 0, frames.length);
    }
}
