package sprite;

import inknet.User;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game canvas: loads the data file, holds the sprites and clips, hands mouse events to
 * processEvent, and draws the sprites, or the loading screen until the game is loaded.
 */
public class GameCanvas2 extends GameCanvas
{
	public Event m_saveEvent = null;
	public Vector m_vecSprites = new Vector();
	public Hashtable m_hshSprites = new Hashtable();
	public Object m_clips[] = null;
	public String m_strDataFile = null;
	public int m_nDataFile[] = null;
	public User m_user = null;
	public int m_nGameID = -1;
	public URL m_urlCodeBase = null;
	public boolean m_bLicensed = false;
	public boolean m_bPrivateLabel = false;
	public boolean m_bDollarMode = true;
	public String m_strXtraCopy = null;
	private Image m_imgBuffer = null;
	private Image m_imgAd = null;
	private String m_strFatal = null;
	private int m_nPercent = 0;

	public void InitCanvas(URL baseURL, User user, String strDataFile, int nGameID)
	{
		m_user = user;
		m_strDataFile = strDataFile;
		m_nGameID = nGameID;
	}

	/**
	 * Keeps the code base; the data file is loaded by initGameCanvas2 once the canvas is in the
	 * applet.
	 */
	public void loadDataFile(URL baseURL)
	{
		m_urlCodeBase = baseURL;
	}

	public void setLicensed()
	{
		m_bLicensed = true;
	}

	public void setPrivateLabel()
	{
		m_bPrivateLabel = true;
	}

	public void SetDollarMode(boolean bDollarMode)
	{
		m_bDollarMode = bDollarMode;
	}

	public void setXtraCopy(String strXtraCopy)
	{
		m_strXtraCopy = strXtraCopy;
	}

	public boolean isLoaded()
	{
		return m_bInitDone;
	}

	public boolean initGame()
	{
		return true;
	}

	/**
	 * Loads the data file through the applet that holds this canvas, shows the ad image while it
	 * loads, and hands the result to setData; returns false when the data file can't be read.
	 */
	public boolean initGameCanvas2(MediaTracker tracker, String adImage)
	{
		if (adImage != null)
		{
			try
			{
				m_imgAd = getToolkit().getImage(new URL(m_urlCodeBase, adImage));
				tracker.addImage(m_imgAd, 0);
			} catch (MalformedURLException e)
			{
			}
		}
		DataLoader loader = new DataLoader(tracker, (Applet) getParent(), this);
		if (!loader.doLoad(m_strDataFile))
			return false;
		m_nDataFile = loader.m_nDataFile;
		m_vecSprites = loader.m_vecSprites;
		m_hshSprites = loader.m_hshSprites;
		m_clips = loader.m_clips;
		setData(loader);
		return true;
	}

	/**
	 * The game builds its board here and chains to this, which marks the game loaded.
	 */
	public void setData(DataLoader loader)
	{
		m_bInitDone = true;
	}

	public void setFatalMessage(String strMessage)
	{
		m_strFatal = strMessage;
		repaint();
	}

	public void setPercent(int nPercent, int nPart)
	{
		m_nPercent = nPercent;
		repaint();
	}

	/**
	 * Makes the sprite of a data-file line: type is its class name.
	 */
	public SpriteBase loadObject(String type, int params[], Image images[], DataLoader loader)
	{
		try
		{
			SpriteBase sprite = (SpriteBase) Class.forName(type).newInstance();
			sprite.load(params, images);
			return sprite;
		} catch (Exception e)
		{
			System.out.println(type + ": " + e.toString());
		}
		return null;
	}

	public SpriteBase getSprite(int i)
	{
		return (SpriteBase) m_vecSprites.elementAt(i);
	}

	public SpriteBase getSprite(String strName)
	{
		return (SpriteBase) m_hshSprites.get(strName);
	}

	public int getSpriteZ(SpriteBase sprite)
	{
		return m_vecSprites.indexOf(sprite);
	}

	public void addSprite(String strName, SpriteBase sprite, int z)
	{
		m_vecSprites.insertElementAt(sprite, z);
		if (strName != null)
			m_hshSprites.put(strName, sprite);
	}

	public void playSound(int n)
	{
		if (m_clips != null && n < m_clips.length)
			playSound((AudioClip) m_clips[n]);
	}

	public void playSound(AudioClip clip)
	{
		if (!m_bSoundEnabled || clip == null)
			return;
		try
		{
			clip.play();
		} catch (Throwable e)
		{
		}
	}

	public void handCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void normalCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public void waitCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Keeps the event in m_saveEvent and has processEvent handle it; until the game is loaded the
	 * event is left unhandled, so that it reaches the applet.
	 */
	public boolean setEvent(Event evt)
	{
		if (!m_bInitDone)
			return false;
		m_saveEvent = evt;
		processEvent();
		return true;
	}

	public boolean processEvent()
	{
		return true;
	}

	public boolean mouseDown(Event evt, int x, int y)
	{
		return setEvent(evt);
	}

	public boolean mouseMove(Event evt, int x, int y)
	{
		return setEvent(evt);
	}

	public boolean mouseDrag(Event evt, int x, int y)
	{
		return setEvent(evt);
	}

	public void destroy()
	{
		super.destroy();
		m_imgBuffer = null;
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		Dimension d = size();
		if (d.width <= 0 || d.height <= 0)
			return;
		Image img = m_imgBuffer;
		if (img == null || img.getWidth(null) != d.width || img.getHeight(null) != d.height)
			m_imgBuffer = img = createImage(d.width, d.height);
		Graphics gBuffer = img.getGraphics();
		gBuffer.setColor(getBackground());
		gBuffer.fillRect(0, 0, d.width, d.height);
		if (m_bInitDone)
		{
			for (int i = 0; i < m_vecSprites.size(); i++)
				if (getSprite(i).visible())
					getSprite(i).draw(gBuffer);
		} else
			drawLoading(gBuffer, d);
		gBuffer.dispose();
		g.drawImage(img, 0, 0, this);
	}

	/**
	 * The loading screen: the ad image, the percent loaded and the fatal message, if any.
	 */
	private void drawLoading(Graphics g, Dimension d)
	{
		if (m_imgAd != null)
			g.drawImage(m_imgAd, (d.width - m_imgAd.getWidth(this)) / 2, (d.height - m_imgAd.getHeight(this)) / 2, this);
		g.setColor(getForeground());
		g.drawString("Loading " + m_nPercent + "%", 10, d.height - 10);
		if (m_strFatal != null)
		{
			int y = 20;
			for (String strLine : m_strFatal.split("\n"))
			{
				g.drawString(strLine, 10, y);
				y += 20;
			}
		}
	}
}
