/*
 * Sprite that also carries an integer piece value, which copy transfers to the target before the
 * base sprite state.
 */
package shape;

import sprite.Sprite;

public class SlotSprite extends Sprite
{
	public int m_nPiece;

	public SlotSprite()
	{
		m_nPiece = 0;
	}

	public void copy(SlotSprite slotsprite)
	{
		slotsprite.m_nPiece = m_nPiece;
		super.copy(slotsprite);
	}

	public Sprite copy()
	{
		SlotSprite slotsprite = new SlotSprite();
		copy(slotsprite);
		return slotsprite;
	}
}
