package sprite;

/**
 * A button: frame 0 is its face and frame 1, when it has one, shows while the pointer is over
 * it. A disabled button is hidden.
 */
public class ButtonSprite extends AnimateSprite
{
	protected boolean m_bEnabled = true;

	public void enable(boolean bEnable)
	{
		m_bEnabled = bEnable;
		show(bEnable);
	}

	public boolean enabled()
	{
		return m_bEnabled;
	}

	public boolean onMouseMove(int x, int y)
	{
		boolean bOver = hittest(x, y);
		if (m_nFrames > 1)
			setFrame(bOver ? 1 : 0);
		return bOver;
	}
}
