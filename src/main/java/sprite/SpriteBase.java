package sprite;

import java.awt.Graphics;
import java.awt.Image;

/**
 * What the sprite list holds: the engine loads it from its data-file line and draws it while it
 * is visible.
 */
public abstract class SpriteBase
{
	protected boolean m_bVisible = true;

	public void show(boolean bShow)
	{
		m_bVisible = bShow;
	}

	public boolean visible()
	{
		return m_bVisible;
	}

	/**
	 * Takes the numbers and images of the sprite's data-file line.
	 */
	public abstract void load(int params[], Image images[]);

	public abstract void draw(Graphics g);
}
