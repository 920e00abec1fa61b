import javax.microedition.lcdui.Graphics;

/**
 * Base for track sprites: a bounding box, a visible flag and list links. The links are reached
 * only through the accessors below.
 */
public abstract class Sprite
{
/**
 * Must be always set before we can use the sprite
 */
	protected TrackScreen game;

/**
 * Sprite parameters
 */
	protected int x, y, width, height;

	/**
	 * Subclasses set this. ChargeSprite times its 1500 ms recovery from it.
	 */
	protected long startTime;

/**
 * Linked list references
 */
	private Sprite next, prev;

/**
 * Is sprite currently rendered
 */
	protected boolean visible;

/**
 ************************************************************************************************************
 * Retrieves the next linked list entry
 *
 * @return next linked list entry
 ************************************************************************************************************
 */
	public final Sprite getNext() { return next; }

/**
 ************************************************************************************************************
 * Sets the next linked list entry
 *
 * @param next    Next linked list entry
 ************************************************************************************************************
 */
	public final void setNext(Sprite next) { this.next = next; }

/**
 ************************************************************************************************************
 * Retrieves the previous linked list entry
 *
 * @return previous linked list entry
 ************************************************************************************************************
 */
	public final Sprite getPrev() { return prev; }

/**
 ************************************************************************************************************
 * Sets the previous linked list entry
 *
 * @param prev    Previous linked list entry
 ************************************************************************************************************
 */
	public final void setPrev(Sprite prev) { this.prev = prev; }

	/**
	 * No-op by default; subclasses override update and draw.
	 */
	public void update(long timeDelta) { }

	public void draw(Graphics g) { }

	public final int getWidth() { return width; }

	public final int getHeight() { return height; }

	public final int getX() { return x; }

	public final int getY() { return y; }

/**
 * Determines if an x and y coordinate is within a rectangle
 */
	public final boolean containsPoint(int pointX, int pointY)
	{
		// Bounds are half-open: x through x + width - 1. A width of 0 contains no point.
		if (pointX < getX() || pointX >= getX() + getWidth())
			return false;
		// The same half-open rule applies vertically.
		if (pointY < getY() || pointY >= getY() + getHeight())
			return false;
		return true;
	}

/**
 * Determines if any corner of another sprite, inset horizontally by an offset, lies inside this sprite
 */
	public final boolean overlapsCorners(Sprite s, int offset)
	{
		// If any of the corners is inside the bounding box
		return (containsPoint(s.getX()+offset, s.getY()) /* Top left, inset by the offset */ ||
			containsPoint(s.getX()+s.getWidth()-1-offset, s.getY()) /* Top right, inset by the offset */
			|| containsPoint(s.getX()+offset, s.getY()+s.getHeight()-1) /* Bottom left, inset by the offset */
			|| containsPoint(s.getX()+s.getWidth()-1-offset, s.getY()+s.getHeight()-1)) /* Bottom right, inset by the offset */;
	}
}
