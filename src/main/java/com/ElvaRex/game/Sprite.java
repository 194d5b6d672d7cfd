package com.ElvaRex.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A small sprite built on Layer. Its frames are cut from the image in equal-sized cells, and only
 * TRANS_NONE and TRANS_MIRROR are drawn.
 */
public class Sprite extends Layer {

    /**
     * No transformation
     */
    public static final int TRANS_NONE = 0;
    /**
     * Mirror
     */
    public static final int TRANS_MIRROR = 2;
    public int refX, refY;
    public int frames;
    public int[] rawFrameSequence;
    public int[] customFrameSequence;
    public int currentFrameIndex;
    public int transform = TRANS_NONE;
    public int rawHeight, rawWidth;
    public int collisionX, collisionY, collisionWidth, collisionHeight;
    private Image sourceImage;

    public Sprite(Sprite base) {

    }

    public Sprite(Image modelImage) {
        this(modelImage, modelImage.getWidth(), modelImage.getHeight());
    }


    public Sprite(Image modelImage, int iWidth, int iHeight) {
        setImage(modelImage, iWidth, iHeight);
    }

    public Sprite getSprite() {
        return this;
    }

    public final void paint(Graphics g) {
        // Needs a frame sequence, either the custom one or rawFrameSequence. paint reads the frames
        // row by row from the image: frame number f sits in column f % columns, row f / columns.
        int frame = getFrameSequence()[currentFrameIndex];
        int frameY = rawHeight * (frame / (sourceImage.getWidth() / rawWidth));
        if (transform == TRANS_MIRROR) {
            // Mirrors the frame around the reference pixel column: x=100, refX=10, rawWidth=32
            // draws at 88. Transform 2 is the MIDP mirror transform.
            g.drawRegion(sourceImage, rawWidth * (frame % (sourceImage.getWidth() / rawWidth)), frameY, rawWidth, rawHeight, TRANS_MIRROR, getX() + refX + refX - rawWidth, getY(), 0);
        } else {
            g.drawRegion(sourceImage, rawWidth * (frame % (sourceImage.getWidth() / rawWidth)), frameY, rawWidth, rawHeight, TRANS_NONE, getX(), getY(), 0);
        }
    }


    /**
     * Collision detection is not supported; always returns false.
     */

    public final boolean collidesWith(Sprite tester, boolean pixelPerfect) {
        return false;
    }


    /**
     * Defines a collision rectangle for the Sprite that is smaller  (or larger)
     * than the image.
     *
     * @param x      the X position of the collision rectangle
     * @param y      the Y position of the collision rectangle
     * @param width  the collision rectangle's width
     * @param height the collision rectangle's height
     */
    public void defineCollisionRectangle(int x,
                                         int y,
                                         int width,
                                         int height) {
        collisionX = x;
        collisionY = y;
        collisionWidth = width;
        collisionHeight = height;
    }


    /**
     * Gets the X position of the Sprite's reference pixel.
     *
     * @return the X position of the reference pixel
     */
    public int getRefPixelX() {
        return getX() + refX;
    }


    /**
     * Gets the Y position of the Sprite's reference pixel.
     *
     * @return the Y position of the reference pixel
     */
    public int getRefPixelY() {
        return getY() + refY;
    }


    /**
     * Defines a reference pixel (X, Y) for the Sprite. The reference pixel
     * is a point in the sprite that can be set at a given position.
     * <p>By default, the reference pixel is located at the top-left corner of
     * the Sprite (0, 0).</p>
     *
     * @param x the x coordinate of the reference pixel
     * @param y the y coordinate of the reference pixel
     */
    public void defineReferencePixel(int x, int y) {
        refX = x;
        refY = y;
    }


    /**
     * Sets the Sprite's reference pixel position on the screen.
     *
     * @param x the new X position of the Sprite
     * @param y the new Y position of the Sprite
     */
    public void setRefPixelPosition(int x, int y) {
        // With reference pixel (8,4), placing it at (50,60) moves the top-left to (42,56).
        setPosition(x - refX, y - refY);
    }


    /**
     * Defines a transform to be applied to the Sprite before rendering.
     *
     * @param ptransform either of TRANS_NONE or TRANS_MIRROR
     */
    public void setTransform(int ptransform) {
        transform = ptransform;
    }


    /**
     * Defines a new image for this sprite.
     *
     * @param image        Image object to be used as the sprite source
     * @param iframeWidth  the width in pixels of a single frame
     * @param iframeHeight the height in pixels of a single frame
     */
    public void setImage(Image image, int iframeWidth, int iframeHeight) {
        rawWidth = iframeWidth;
        rawHeight = iframeHeight;
        setWidth(iframeWidth);
        setHeight(iframeHeight);

        // This resets any collision rectangle defined earlier to the full frame.
        defineCollisionRectangle(0, 0, iframeWidth, iframeHeight);
        if (image != null)
            frames = (image.getWidth() / rawWidth) * (image.getHeight() / rawHeight);
        // Without setFrameSequence the frames are shown in order: 0, 1, ..., frames - 1.
        rawFrameSequence = new int[frames];
        for (int i = 0; i < frames; i++)
            rawFrameSequence[i] = i;
        sourceImage = image;
    }


    /* ***** frame sequence control ***** */

    private int[] getFrameSequence() {
        // A sequence set with setFrameSequence takes priority over rawFrameSequence.
        if (customFrameSequence != null) {
            return customFrameSequence;
        }

        return rawFrameSequence;
    }

    public int getFrameSequenceLength() {
        return getFrameSequence().length;
    }

    /**
     * Gets the current frame index.
     *
     * @return Current frame index in the frame sequence
     */
    public final int getFrame() {
        return currentFrameIndex;
    }

    /**
     * Advances to the next frame of the Sprite, wrapping to the first one
     * after the end of the frame sequence.
     */
    public void nextFrame() {
        // Wraps to the start: with length 4, index 3 becomes 0. An empty sequence makes the modulo
        // throw ArithmeticException.
        currentFrameIndex = (currentFrameIndex + 1) % getFrameSequenceLength();
    }

    /**
     * Moves to the previous frame of the Sprite, wrapping to the last one
     * before the start of the frame sequence.
     */
    public void prevFrame() {
        currentFrameIndex--;
        if (currentFrameIndex < 0) {
            currentFrameIndex = getFrameSequenceLength() - 1;
        }
    }

    /**
     * Sets the current frame for the Sprite.
     * <p>The value of <CODE>sequenceIndex</CODE> specifies the frame <EM>index</EM>
     * to be assigned. The frame <EM>index</EM> is translated by the sprite's
     * frame sequence to obtain the frame number which will actually be displayed.</p>
     * <p>For example, assuming that the sprite's frame sequence is set to:</p>
     * <P>
     * <code>
     * { 0, 1, 2, 0, 1, 3 }
     * </code>
     * </p>
     * <p>Setting the frame <EM>index</EM> to 1, setFrame(1), will cause frame
     * <EM>number</EM> 1 to be displayed.</p>
     * <p>Setting the frame <EM>index</EM> to 3, setFrame(3), will cause frame
     * <EM>number</EM> 0 to be displayed. Specifying a frame <EM>index</EM> of 4 will
     * cause frame <EM>number</EM> 1 to be again displayed, and so on.</p>
     *
     * @param sequenceIndex a valid frame index (i.e., 0 &lt;= index &lt; sequenceLength)
     * @see #getFrame
     * @see #setFrameSequence
     */
    public void setFrame(int sequenceIndex) {
        // No range check is made here; an index outside the sequence fails in paint.
        currentFrameIndex = sequenceIndex;
    }


    /**
     * Sets the frame sequence to be used by the sprite. After setting the frame sequence,
     * the frame index is reset to the first element in the sequence.
     *
     * @param sequence the sequence of frames, where frames are numbered starting at 0.
     * @see #getFrameSequence
     */
    public void setFrameSequence(int[] sequence) {
        currentFrameIndex = 0;
        customFrameSequence = new int[sequence.length];
        // Copies the array so later changes to the caller's array do not alter the sequence. The
        // frame numbers are not checked against the frame count.
        System.arraycopy(sequence, 0, customFrameSequence, 0, sequence.length);
    }

}
