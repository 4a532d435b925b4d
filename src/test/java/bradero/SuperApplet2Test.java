/*
 * Runs a SuperApplet2 on a TestHost and checks what reaches the host: init's parameter handling,
 * handing over a game canvas through action, link and casino actions, refresh, mouse clicks, sound
 * and the stop, start and destroy cycle. Each test makes its own host; TestHost.handOver waits for
 * a canvas loop to start and TestHost.out captures what a call prints.
 */
package bradero;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Event;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;

import org.junit.Test;

import shape.ShapeCanvas;
import sprite.GameCanvas2;

/**
 * What the applet does, as its host runs it.
 */
public class SuperApplet2Test
{
	@Test
	public void initReadsParametersAndStopsAtLicence() throws Exception
	{
		// With no licence parameters init is expected to print the contact message and add no
		// canvas, yet still take the colours.
		final TestHost host = new TestHost("CANVAS", "shape.ShapeCanvas", "BGCOLOR", "336699", "TEXTCOLOR", "ffff00");
		final SuperApplet2[] applet = new SuperApplet2[1];
		assertTrue(TestHost.out(() -> applet[0] = host.applet()).contains("Please Contact PlayDen, Inc. for configuration instructions."));
		assertEquals(new Color(0x336699), applet[0].getBackground());
		assertEquals(new Color(0xffff00), applet[0].getForeground());
		assertEquals(0, applet[0].getComponentCount());

		// Equal colours are expected to fall back to black on white.
		SuperApplet2 same = new TestHost("BGCOLOR", "123456", "TEXTCOLOR", "123456").applet();
		assertEquals(Color.black, same.getBackground());
		assertEquals(Color.white, same.getForeground());

		final TestHost bad = new TestHost("ADSECS", "five");
		assertTrue(TestHost.out(() -> bad.applet()).contains("Invalid params"));
	}

	@Test
	public void handedCanvasFillsAppletLoadsAndRuns() throws Exception
	{
		SuperApplet2 applet = new TestHost("POINTMODE", "yes", "XTRACOPY", "more").applet();
		GameCanvas2 canvas = TestHost.handOver(applet, new ShapeCanvas(), "shape.dat");
		assertSame(applet, canvas.getParent());
		assertEquals(applet.bounds(), canvas.bounds());
		assertTrue(canvas.isLoaded());
		assertFalse(canvas.isStopped());
		assertTrue(canvas.m_bLicensed);
		assertFalse(canvas.m_bPrivateLabel);
		assertFalse(canvas.m_bDollarMode);
		assertEquals("more", canvas.m_strXtraCopy);

		final String[] fatal = new String[1];
		// This canvas throws from initGameCanvas2 and only records the fatal message, so the
		// handover's error path runs without painting anything.
		GameCanvas2 failing = new GameCanvas2()
		{
			public boolean initGameCanvas2(MediaTracker tracker, String adImage)
			{
				throw new IllegalStateException();
			}

			public void setFatalMessage(String message)
			{
				fatal[0] = message;
			}
		};
		TestHost.out(() -> applet.action(new Event(applet, Event.ACTION_EVENT, failing), failing));
		for (int i = 0; i < 100 && failing.isStopped(); i++)
			Thread.sleep(50);
		// Handing over a second canvas stops the first; the failing one keeps its loop running but
		// never loads.
		assertTrue(canvas.isStopped());
		assertFalse(failing.isLoaded());
		assertFalse(failing.isStopped());
		assertEquals("An unexpected error occured while loading game.\n", fatal[0]);
	}

	@Test
	public void casinoActionOpensTheCasinoLink() throws Exception
	{
		TestHost host = new TestHost("BUYURL", "buy.html", "TARGET", "_top");
		SuperApplet2 applet = host.applet();
		applet.action(new Event(applet, Event.ACTION_EVENT, "casino"), "casino");
		assertEquals(host.codeBase + "buy.html _top", host.shown.lastElement());

		host = new TestHost("CASINO", "casino.html");
		applet = host.applet();
		applet.action(new Event(applet, Event.ACTION_EVENT, "casino"), "casino");
		// With CASINO set but no BUYURL, the expected document is a fixed page in the _self frame
		// rather than the CASINO value.
		assertEquals("http://www.playden.example _self", host.shown.lastElement());
	}

	@Test
	public void linkActionShowsTheDocumentInItsTarget() throws Exception
	{
		TestHost host = new TestHost();
		SuperApplet2 applet = host.applet();
		// An action string is read as a URL with an optional target after a space; all three are
		// handled, but the malformed third one is never shown, and a string that is no URL is left
		// unhandled.
		assertTrue(applet.action(null, "http://example.com/a _blank"));
		assertTrue(applet.action(null, "http://example.com/b"));
		assertTrue(applet.action(null, "http//example.com/c"));
		assertEquals("[http://example.com/a _blank, http://example.com/b]", host.shown.toString());
		assertFalse(applet.action(null, "LEVEL 1"));
	}

	@Test
	public void refreshStopsTheCanvasAndStartsAgain() throws Exception
	{
		final SuperApplet2 empty = new TestHost().applet();
		assertTrue(TestHost.out(() -> empty.action(null, "refresh")).contains("Init Super2 2.4"));

		SuperApplet2 applet = new TestHost().applet();
		GameCanvas2 canvas = TestHost.handOver(applet, new ShapeCanvas(), "shape.dat");
		Object user = applet.getUserObject();
		assertTrue(TestHost.out(() -> applet.action(null, "refresh")).contains("Init Super2 2.4"));
		assertTrue(canvas.isStopped());
		// A new user object shows that refresh ran init afresh.
		assertNotSame(user, applet.getUserObject());
	}

	@Test
	public void clickReachingTheAppletOpensTheAd() throws Exception
	{
		TestHost host = new TestHost("ADURL", "http://example.com/ad");
		SuperApplet2 applet = host.applet();
		GameCanvas2 loading = TestHost.handOver(applet, new ShapeCanvas(), "missing.dat");
		assertFalse(loading.isLoaded());
		// While loading, the canvas's setEvent returns false, so the press goes on to the applet,
		// which is expected to open ADURL in a _blank window.
		loading.dispatchEvent(new MouseEvent(loading, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
		assertEquals("[http://example.com/ad _blank]", host.shown.toString());

		GameCanvas2 loaded = TestHost.handOver(applet, new ShapeCanvas(), "shape.dat");
		loaded.dispatchEvent(new MouseEvent(loaded, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
		// Once loaded, the canvas handles the press itself, so nothing more is shown; with no
		// ADURL a press on the applet shows nothing.
		assertEquals(1, host.shown.size());

		host = new TestHost();
		applet = host.applet();
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
		assertTrue(host.shown.isEmpty());
	}

	@Test
	public void soundEnableSwitchesTheCanvasSound() throws Exception
	{
		TestHost host = new TestHost();
		SuperApplet2 applet = host.applet();
		applet.soundEnable(false);
		GameCanvas2 canvas = TestHost.handOver(applet, new ShapeCanvas(), "shape.dat");
		// Sound is switched off again once the canvas exists, so the check doesn't rest on the
		// state the canvas starts in; clip 1 is place.au.
		applet.soundEnable(false);
		canvas.playSound(1);
		assertTrue(host.played.isEmpty());
		applet.soundEnable(true);
		canvas.playSound(1);
		assertEquals("[place.au]", host.played.toString());
	}

	@Test
	public void stopStartAndDestroyDriveTheCanvas() throws Exception
	{
		final SuperApplet2 empty = new TestHost().applet();
		empty.stop();
		// With no canvas, stop has no visible effect and destroy still prints endGame.
		assertTrue(TestHost.out(() -> empty.destroy()).contains("endGame"));

		SuperApplet2 applet = new TestHost().applet();
		GameCanvas2 canvas = TestHost.handOver(applet, new ShapeCanvas(), "shape.dat");
		Object sprites = canvas.m_vecSprites;
		applet.stop();
		assertTrue(canvas.isStopped());
		// The loop may still be in its last frame at stop, hence the wait before sampling the
		// counter twice 100 ms apart.
		Thread.sleep(100);
		int frame = canvas.m_nFrameCount;
		Thread.sleep(100);
		assertEquals(frame, canvas.m_nFrameCount);

		applet.start();
		Thread.sleep(300);
		assertFalse(canvas.isStopped());
		assertTrue(canvas.m_nFrameCount > frame);
		// start resumes on the same sprites rather than reloading the data file.
		assertSame(sprites, canvas.m_vecSprites);

		assertTrue(TestHost.out(() -> applet.destroy()).contains("endGame"));
		assertTrue(canvas.isStopped());
	}
}
