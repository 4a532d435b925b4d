/*
 * Draws one image at (m_nX, m_nY), sized by load from the image, inside m_rcClip when that is set.
 * draw skips a sprite with no image, clips a copy of the Graphics and calls drawImage, which
 * subclasses override to draw part of the image; getBounding and hittest go through getWidth and
 * getHeight, so overrides of those move the hit box too.
 */
package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * One image at a position, drawn only inside its clip. Its data-file numbers are x and y.
 */
public class Sprite extends SpriteBase
{
	protected int m_nX;
	protected int m_nY;
	protected int m_nWidth;
	protected int m_nHeight;
	protected Image m_image;
	protected Rectangle m_rcClip;

	public Sprite()
	{
		m_nX = 0;
		m_nY = 0;
		m_image = null;
		m_rcClip = null;
	}

	public void load(int params[], Image images[])
	{
		m_nX = params[0];
		m_nY = params[1];
		m_image = images[0];
		if (m_image != null)
		{
			// With a null image the size is left as it was, 0 for a new sprite.
			m_nWidth = m_image.getWidth(null);
			m_nHeight = m_image.getHeight(null);
		}
	}

	/**
	 * Fills the given sprite with this sprite's fields.
	 */
	public void copy(Sprite sprite)
	{
		sprite.m_bVisible = m_bVisible;
		sprite.m_nX = m_nX;
		sprite.m_nY = m_nY;
		sprite.m_nWidth = m_nWidth;
		sprite.m_nHeight = m_nHeight;
		sprite.m_image = m_image;
		// The copy shares the same Rectangle, so changing it in place changes the clip of both
		// sprites.
		sprite.m_rcClip = m_rcClip;
	}

	public Sprite copy()
	{
		Sprite sprite = new Sprite();
		copy(sprite);
		return sprite;
	}

	public void setPosition(int x, int y)
	{
		m_nX = x;
		m_nY = y;
	}

	public int getX()
	{
		return m_nX;
	}

	public int getY()
	{
		return m_nY;
	}

	public int getWidth()
	{
		return m_nWidth;
	}

	public int getHeight()
	{
		return m_nHeight;
	}

	public void setClip(Rectangle rc)
	{
		m_rcClip = rc;
	}

	/**
	 * Replaces the image; the sprite keeps its size.
	 */
	public void setImage(Image image)
	{
		m_image = image;
	}

	public Rectangle getBounding()
	{
		return new Rectangle(m_nX, m_nY, getWidth(), getHeight());
	}

	public boolean hittest(int x, int y)
	{
		return getBounding().inside(x, y);
	}

	public void draw(Graphics g)
	{
		if (m_image == null)
			return;
		Graphics gClip = g.create();
		if (m_rcClip != null)
			gClip.clipRect(m_rcClip.x, m_rcClip.y, m_rcClip.width, m_rcClip.height);
		drawImage(gClip);
		gClip.dispose();
	}

	protected void drawImage(Graphics g)
	{
		g.drawImage(m_image, m_nX, m_nY, null);
	}
}
