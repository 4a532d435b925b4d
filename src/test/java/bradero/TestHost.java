/*
 * Serves as both stub and context of a SuperApplet2 in tests: parameters come from name, value
 * pairs, the code base is the src/main/applet directory, and documents shown, clips played and
 * action arguments are appended to shown, played and actions. applet builds an applet in a visible
 * Frame and calls init; handOver then passes it a canvas, and out captures what a run prints.
 */
package bradero;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import sprite.GameCanvas2;

/**
 * The host's part for tests: page parameters, a code base at the shipped data file, and the
 * actions, documents shown and clips played, recorded.
 */
public class TestHost implements AppletStub, AppletContext
{
	public Hashtable params = new Hashtable();
	public URL codeBase;
	public Vector shown = new Vector();
	public Vector played = new Vector();
	public Vector actions = new Vector();

	public TestHost(String... nameValues) throws Exception
	{
		// A relative path, resolved against the working directory, so tests must run from the
		// project root.
		codeBase = new File("src/main/applet/").toURI().toURL();
		// An odd count of arguments throws on the last name.
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
	}

	/** A SuperApplet2 on this host, shown in a window, after init() as the host calls it. */
	public SuperApplet2 applet()
	{
		SuperApplet2 applet = new SuperApplet2()
		{
			public boolean action(Event evt, Object arg)
			{
				actions.addElement(arg);
				return super.action(evt, arg);
			}
		};
		applet.setStub(this);
		Frame frame = new Frame();
		frame.setLayout(null);
		frame.add(applet);
		// Bounds are set by hand because the Frame has no layout manager.
		applet.setBounds(0, 0, 640, 480);
		frame.setSize(640, 480);
		frame.setVisible(true);
		applet.init();
		return applet;
	}

	/** Hands the canvas to the applet, as init() does once licensed, and waits for its loop. */
	public static GameCanvas2 handOver(SuperApplet2 applet, GameCanvas2 canvas, String dataFile) throws Exception
	{
		canvas.InitCanvas(applet.getCodeBase(), applet.getUserObject(), dataFile, 1);
		applet.action(new Event(applet, Event.ACTION_EVENT, canvas), canvas);
		// Up to 100 polls 50 ms apart, about five seconds; the canvas is returned even if its loop
		// never started.
		for (int i = 0; i < 100 && canvas.isStopped(); i++)
			Thread.sleep(50);
		return canvas;
	}

	/** What the run prints. */
	public static String out(Runnable r)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush, and the finally block restores System.out even when the run throws.
		System.setOut(new PrintStream(buffer, true));
		try
		{
			r.run();
		} finally
		{
			System.setOut(old);
		}
		return buffer.toString();
	}

	public String getParameter(String name)
	{
		return (String) params.get(name);
	}

	public URL getCodeBase()
	{
		return codeBase;
	}

	public URL getDocumentBase()
	{
		return codeBase;
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public boolean isActive()
	{
		return true;
	}

	public void appletResize(int width, int height)
	{
	}

	public AudioClip getAudioClip(final URL url)
	{
		// Only the file name is kept, so tests compare clips as names like place.au.
		final String name = new File(url.getPath()).getName();
		return new AudioClip()
		{
			public void play()
			{
				played.addElement(name);
			}

			public void loop()
			{
			}

			public void stop()
			{
			}
		};
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration getApplets()
	{
		return null;
	}

	public void showDocument(URL url)
	{
		shown.addElement(url.toString());
	}

	public void showDocument(URL url, String target)
	{
		// Recorded as URL, a space and the target, the form the tests compare against.
		shown.addElement(url + " " + target);
	}

	public void showStatus(String status)
	{
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator getStreamKeys()
	{
		return null;
	}
}
