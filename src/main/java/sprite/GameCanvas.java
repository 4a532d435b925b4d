package sprite;

import java.awt.Canvas;

/**
 * The game's canvas and its loop: a thread that plays m_nFrameRate frames a second once the game
 * is loaded, and only repaints before that.
 */
public class GameCanvas extends Canvas
	implements Runnable
{
	private Thread m_thread = null;
	public int m_nFrameRate = 20;
	public int m_nFrameCount = 0;
	public boolean m_bSoundEnabled = true;
	public boolean m_bInitDone = false;

	public void start()
	{
		if (m_thread == null)
		{
			m_thread = new Thread(this);
			m_thread.start();
		}
	}

	public void stop()
	{
		m_thread = null;
	}

	public boolean isStopped()
	{
		return m_thread == null;
	}

	public void destroy()
	{
		stop();
	}

	public void enableSound(boolean bEnable)
	{
		m_bSoundEnabled = bEnable;
	}

	public void run()
	{
		Thread thread = Thread.currentThread();
		while (m_thread == thread)
		{
			long lNext = System.currentTimeMillis() + 1000 / m_nFrameRate;
			if (m_bInitDone)
				nextFrame();
			else
				repaint();
			try
			{
				Thread.sleep(Math.max(1, lNext - System.currentTimeMillis()));
			} catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * One frame of the game; the game chains to this, which counts it and repaints.
	 */
	public void nextFrame()
	{
		m_nFrameCount++;
		repaint();
	}
}
