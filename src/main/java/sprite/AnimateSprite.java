package sprite;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A sprite whose image holds its frames in rows of getCols() frames: frame f lies at column
 * f % cols and row f / cols. Its data-file numbers are x, y, the columns and the frames.
 */
public class AnimateSprite extends Sprite
{
	protected int m_nCols;
	protected int m_nFrames;
	protected int m_nFrame;
	protected FancyHelper m_fancy;

	public AnimateSprite()
	{
		m_nCols = 1;
		m_nFrames = 1;
		m_nFrame = 0;
		m_fancy = null;
	}

	public void load(int params[], Image images[])
	{
		super.load(params, images);
		m_nCols = params[2];
		m_nFrames = params[3];
		m_nWidth /= m_nCols;
		m_nHeight /= (m_nFrames + m_nCols - 1) / m_nCols;
	}

	/**
	 * Fills the given sprite with this sprite's frame fields and base-class fields.
	 */
	public void copy(AnimateSprite sprite)
	{
		sprite.m_nCols = m_nCols;
		sprite.m_nFrames = m_nFrames;
		sprite.m_nFrame = m_nFrame;
		sprite.m_fancy = m_fancy;
		super.copy(sprite);
	}

	public Sprite copy()
	{
		AnimateSprite sprite = new AnimateSprite();
		copy(sprite);
		return sprite;
	}

	public int getCols()
	{
		return m_nCols;
	}

	public int getFrame()
	{
		return m_nFrame;
	}

	public void setFrame(int nFrame)
	{
		m_nFrame = nFrame;
	}

	public int getNumFrames()
	{
		return m_nFrames;
	}

	/**
	 * The pixels of the whole image, grabbed once.
	 */
	public FancyHelper getFancy()
	{
		if (m_fancy == null)
			m_fancy = new FancyHelper(m_image);
		return m_fancy;
	}

	protected void drawImage(Graphics g)
	{
		int sx = m_nFrame % m_nCols * m_nWidth;
		int sy = m_nFrame / m_nCols * m_nHeight;
		g.drawImage(m_image, m_nX, m_nY, m_nX + m_nWidth, m_nY + m_nHeight, sx, sy, sx + m_nWidth, sy + m_nHeight, null);
	}
}
