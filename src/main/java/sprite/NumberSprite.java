package sprite;

import java.awt.Graphics;
import java.awt.Image;

/**
 * Shows a number as digits cut from its image, which holds 0 to 9 in one row.
 */
public class NumberSprite extends Sprite
{
	protected int m_nNumber;

	public NumberSprite()
	{
		m_nNumber = 0;
	}

	public void load(int params[], Image images[])
	{
		super.load(params, images);
		m_nWidth /= 10;
	}

	/**
	 * Fills the given sprite with this sprite's number and base-class fields.
	 */
	public void copy(NumberSprite sprite)
	{
		sprite.m_nNumber = m_nNumber;
		super.copy(sprite);
	}

	public Sprite copy()
	{
		NumberSprite sprite = new NumberSprite();
		copy(sprite);
		return sprite;
	}

	public void setNumber(int nNumber)
	{
		m_nNumber = nNumber;
	}

	public int getNumber()
	{
		return m_nNumber;
	}

	/**
	 * The width of the number as drawn.
	 */
	public int getWidth()
	{
		return String.valueOf(m_nNumber).length() * m_nWidth;
	}

	protected void drawImage(Graphics g)
	{
		String strDigits = String.valueOf(m_nNumber);
		for (int i = 0; i < strDigits.length(); i++)
		{
			int x = m_nX + i * m_nWidth;
			int sx = Character.digit(strDigits.charAt(i), 10) * m_nWidth;
			g.drawImage(m_image, x, m_nY, x + m_nWidth, m_nY + m_nHeight, sx, 0, sx + m_nWidth, m_nHeight, null);
		}
	}
}
