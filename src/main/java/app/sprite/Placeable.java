/*
 * Base for drawable objects that holds a top-left position, a size and a visibility flag. Position
 * and visibility are public, while only subclasses such as AnimatedSprite can set the size.
 */
package app.sprite;

public abstract class Placeable
{
    /**
     * Objects start at the origin and visible.
     */
    private int x = 0, y = 0;
    private boolean visible = true;

    private int height;
    private int width;

    public final int getHeight()
    {
        return height;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public final void setPosition(
        int x,
        int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void setVisible(
        boolean visible)
    {
        this.visible = visible;
    }

    protected final void setWidth(
        int width)
    {
        this.width = width;
    }

    protected final void setHeight(
        int height)
    {
        this.height = height;
    }
}
