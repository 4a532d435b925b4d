package shape;

import static org.junit.Assert.*;

import bradero.SuperApplet2;
import bradero.TestHost;

import java.awt.Event;
import org.junit.Before;
import org.junit.Test;

public class ShapeCanvasTest
{
	private TestHost host;
	private SuperApplet2 applet;
	private ShapeCanvas canvas;

	@Before
	public void load() throws Exception
	{
		host = new TestHost();
		applet = host.applet();
		canvas = new ShapeCanvas();
		canvas.InitCanvas(host.codeBase, applet.getUserObject(), "shape.dat", 1);
		applet.action(new Event(applet, Event.ACTION_EVENT, canvas), canvas);
		for (int i = 0; i < 200 && canvas.isStopped(); i++)
			Thread.sleep(50);
		canvas.stop();
		Thread.sleep(100);
	}

	@Test
	public void loads()
	{
		assertTrue(canvas.isLoaded());
	}
}
