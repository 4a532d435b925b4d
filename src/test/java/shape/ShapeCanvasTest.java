/*
 * Plays a ShapeCanvas handed to a SuperApplet2 by sending it real AWT mouse and key events and
 * calling nextFrame by hand, its own loop stopped in load. Private game state such as state,
 * score, level, the slots and shapes arrays and the timers is read and set by reflection through
 * field, set and num, so tests can put the game into a chosen state rather than play towards it.
 * slotFor and slotNot find empty board slots for a piece, and placeFirstTile picks up the front
 * tray tile and drops it on one that takes it.
 */
package shape;

import static org.junit.Assert.*;

import bradero.SuperApplet2;
import bradero.TestHost;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import sprite.AnimateSprite;
import sprite.ButtonSprite;
import sprite.NumberSprite;
import sprite.Sprite;

/**
 * What the game does, behind the licence check: a ShapeCanvas handed to the applet as init()
 * would, its loop stopped so that the test plays the frames.
 */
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
		canvas = (ShapeCanvas) TestHost.handOver(applet, new ShapeCanvas(), "shape.dat");
		// The loop is stopped and given 100 ms to finish its last frame, so only calls to frames
		// advance the game.
		canvas.stop();
		Thread.sleep(100);
	}

	private void mouse(int id, int x, int y)
	{
		// dispatchEvent handles the event on the test thread before returning, so its effects can
		// be asserted at once.
		canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private void press(Sprite s)
	{
		mouse(MouseEvent.MOUSE_PRESSED, s.getX() + 5, s.getY() + 5);
	}

	private void key(char ch)
	{
		canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.getExtendedKeyCodeForChar(ch), ch));
	}

	private void frames(int n)
	{
		for (int i = 0; i < n; i++)
			canvas.nextFrame();
	}

	private Object field(String name) throws Exception
	{
		Field f = ShapeCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	private void set(String name, Object value) throws Exception
	{
		Field f = ShapeCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas, value);
	}

	private int num(String name) throws Exception
	{
		return ((Integer) field(name)).intValue();
	}

	private Sprite sprite(String name)
	{
		return (Sprite) canvas.getSprite(name);
	}

	private AnimateSprite tile(int i) throws Exception
	{
		return ((AnimateSprite[]) field("spareShapes"))[i];
	}

	private AnimateSprite hot()
	{
		return (AnimateSprite) sprite("hotShape");
	}

	private SlotSprite slot(int i) throws Exception
	{
		return ((SlotSprite[]) field("slots"))[i];
	}

	private AnimateSprite shape(int i) throws Exception
	{
		return ((AnimateSprite[]) field("shapes"))[i];
	}

	private int visibleSlots() throws Exception
	{
		int n = 0;
		for (int i = 0; i < 100; i++)
			if (slot(i).visible())
				n++;
		return n;
	}

	/** An empty slot on the board that takes the piece. */
	private int slotFor(int piece) throws Exception
	{
		for (int i = 0; i < num("slotCount"); i++)
			if (slot(i).m_nPiece == piece && slot(i).visible() && !shape(i).visible() && slot(i).getX() > -37 && slot(i).getX() < 416)
				return i;
		return -1;
	}

	/** An empty slot on the board that takes another piece. */
	private int slotNot(int piece) throws Exception
	{
		for (int i = 0; i < num("slotCount"); i++)
			if (slot(i).m_nPiece != piece && slotFor(slot(i).m_nPiece) >= 0)
				return slotFor(slot(i).m_nPiece);
		return -1;
	}

	private void startGame()
	{
		press(sprite("startButton"));
	}

	/** Picks up the first tray tile and places it in a matching slot; returns the slot. */
	private int placeFirstTile() throws Exception
	{
		press(tile(0));
		int i = slotFor(hot().getFrame());
		// If no slot takes the piece, i is -1 and slot(-1) throws.
		mouse(MouseEvent.MOUSE_RELEASED, slot(i).getX() + 30, slot(i).getY() + 30);
		return i;
	}

	@Test
	public void loadShowsStartDialogAndKeysWaitForIt() throws Exception
	{
		assertTrue(canvas.isLoaded());
		assertTrue(sprite("startDialog").visible());
		assertTrue(((ButtonSprite) sprite("startButton")).enabled());
		assertFalse(sprite("slot").visible());

		ShapeCanvas unloaded = new ShapeCanvas();
		assertFalse(unloaded.keyDown(new Event(unloaded, Event.KEY_PRESS, null), 'p'));
	}

	@Test
	public void startButtonDealsLevelOne() throws Exception
	{
		mouse(MouseEvent.MOUSE_PRESSED, 5, 5);
		assertEquals(0, num("state"));

		startGame();
		assertEquals(1, num("state"));
		assertEquals(35, visibleSlots());
		assertEquals(1, num("level"));
		for (int i = 0; i < 6; i++)
			assertTrue(tile(i).visible());
		assertEquals(100, ((NumberSprite) sprite("timerNumbers")).getNumber());
		assertEquals(0, num("score"));
		assertTrue(host.actions.contains("LEVEL 1"));
		assertFalse(((ButtonSprite) sprite("startButton")).visible());
	}

	@Test
	public void pressOnTrayTilePicksItUp() throws Exception
	{
		startGame();
		mouse(MouseEvent.MOUSE_PRESSED, 600, 20);
		assertFalse(hot().visible());
		int first = tile(0).getFrame();
		int second = tile(1).getFrame();
		press(tile(0));
		assertTrue(hot().visible());
		assertEquals(first, hot().getFrame());
		// Picking up shifts the tray: tile 1 moves to the front and a new last tile appears at x
		// 419.
		assertEquals(second, tile(0).getFrame());
		assertTrue(tile(5).visible());
		assertEquals(419, tile(5).getX());
		assertTrue(host.played.contains("pickup.au"));

		mouse(MouseEvent.MOUSE_DRAGGED, 200, 150);
		// The held shape follows the pointer 30 pixels up and left: (200, 150) puts it at (170,
		// 120).
		assertEquals(170, hot().getX());
		assertEquals(120, hot().getY());
	}

	@Test
	public void placingPaysBaseStreakWholeShapeAndSpecial() throws Exception
	{
		startGame();
		int i = placeFirstTile();
		assertTrue(shape(i).visible());
		assertEquals(slot(i).m_nPiece, shape(i).getFrame());
		// A first placement pays the base 240.
		assertEquals(240, num("score"));
		assertTrue(host.played.contains("place.au"));

		// the same piece again, placed by a second click
		press(tile(0));
		hot().setFrame(slot(i).m_nPiece);
		// A release over nothing keeps the shape held, and the next press on slot j places it; the
		// same piece twice adds 250, 730 in all.
		mouse(MouseEvent.MOUSE_RELEASED, 600, 20);
		int j = slotFor(slot(i).m_nPiece);
		mouse(MouseEvent.MOUSE_PRESSED, slot(j).getX() + 30, slot(j).getY() + 30);
		assertTrue(shape(j).visible());
		assertEquals(240 + 240 + 250, num("score"));

		// the whole shape fits any slot and takes its piece
		press(tile(0));
		// Frame 28 fits any slot and takes that slot's piece; a different piece breaks the run, so
		// it pays only 240.
		hot().setFrame(28);
		int k = slotNot(slot(i).m_nPiece);
		mouse(MouseEvent.MOUSE_RELEASED, slot(k).getX() + 30, slot(k).getY() + 30);
		assertTrue(shape(k).visible());
		assertEquals(slot(k).m_nPiece, shape(k).getFrame());
		assertEquals(730 + 240, num("score"));

		((boolean[]) field("specialTile"))[0] = true;
		set("lastMatchedPiece", Integer.valueOf(-1));
		placeFirstTile();
		// A special tray tile with no run pays 240 plus 1500.
		assertEquals(970 + 240 + 1500, num("score"));
	}

	@Test
	public void releaseOverNoMatchingSlotKeepsTheShape() throws Exception
	{
		startGame();
		press(tile(0));
		int piece = hot().getFrame();
		int other = slotNot(piece);
		mouse(MouseEvent.MOUSE_RELEASED, slot(other).getX() + 30, slot(other).getY() + 30);
		assertTrue(hot().visible());
		assertFalse(shape(other).visible());
		assertFalse(host.played.contains("miss.au"));

		press(tile(0));
		mouse(MouseEvent.MOUSE_PRESSED, 600, 20);
		assertTrue(host.played.contains("miss.au"));
		host.played.clear();

		press(tile(1));
		// Held for 510 ms, a release over nothing plays miss.au, while the quick release over a
		// wrong slot above did not; the shape stays held either way.
		Thread.sleep(510);
		mouse(MouseEvent.MOUSE_RELEASED, 600, 20);
		assertTrue(hot().visible());
		assertTrue(host.played.contains("miss.au"));
	}

	@Test
	public void discardSendsTileOrHeldShapeToTrash() throws Exception
	{
		startGame();
		AnimateSprite trash = (AnimateSprite) sprite("trash");
		AnimateSprite front = (AnimateSprite) sprite("trashfront");
		// Space discards the front tile only while it lies left of x 270: at 270 nothing goes to
		// the trash, at 269 it does.
		tile(0).setPosition(20 + 250, 350);
		key(' ');
		assertFalse(front.visible());

		tile(0).setPosition(20 + 249, 350);
		int first = tile(0).getFrame();
		int second = tile(1).getFrame();
		key(' ');
		assertTrue(front.visible());
		assertEquals(first, front.getFrame());
		assertEquals(second, tile(0).getFrame());
		assertTrue(tile(5).visible());
		assertEquals(1, trash.getFrame());
		assertTrue(host.played.contains("trash.au"));

		// The trash then animates frame by frame: frame 3 with its back shown three frames on,
		// frame 0 four frames after that.
		frames(3);
		assertEquals(3, trash.getFrame());
		assertTrue(sprite("trashback").visible());
		assertFalse(front.visible());
		frames(4);
		assertEquals(0, trash.getFrame());
		assertFalse(sprite("trashback").visible());

		press(tile(0));
		int held = hot().getFrame();
		// A press on the trash discards the held shape instead.
		mouse(MouseEvent.MOUSE_PRESSED, 480, 380);
		assertFalse(hot().visible());
		assertEquals(held, front.getFrame());
	}

	@Test
	public void fullRowPaysTierBonusAndRowsAboveDrop() throws Exception
	{
		startGame();
		// Showing shapes 7 to 12 and dropping a whole shape on 13 fills one row: 240 plus 6 times
		// 120 times 19 = 13680, 13920 in all.
		for (int k = 7; k < 13; k++)
			shape(k).show(true);
		press(tile(0));
		hot().setFrame(28);
		mouse(MouseEvent.MOUSE_RELEASED, slot(13).getX() + 30, slot(13).getY() + 30);
		assertEquals(240 + 6 * 120 * 19, num("score"));
		assertTrue(host.played.contains("cleared.au"));
		for (int k = 7; k < 14; k++)
			assertFalse(slot(k).visible() || shape(k).visible());
		assertEquals(1, num("moveUnit"));
		// Twelve frames later slot 0 sits at y 100 and slot 14 at y 160.
		frames(12);
		assertEquals(40 + 60, slot(0).getY());
		assertEquals(40 + 120, slot(14).getY());

		for (int k = 14; k < 20; k++)
			shape(k).show(true);
		press(tile(0));
		hot().setFrame(28);
		mouse(MouseEvent.MOUSE_RELEASED, slot(20).getX() + 30, slot(20).getY() + 30);
		assertFalse(slot(20).visible());
		// A second full row, slots 14 to 20, raises moveUnit to 2.
		assertEquals(2, num("moveUnit"));
	}

	@Test
	public void pauseHidesBoardAndResumeRestoresIt() throws Exception
	{
		startGame();
		int i = placeFirstTile();
		// p pauses into state 4, hiding every slot and shape behind dialog message frame 1; x
		// resumes to state 1 and shows them again.
		key('p');
		assertEquals(4, num("state"));
		assertEquals(0, visibleSlots());
		assertFalse(shape(i).visible());
		assertTrue(sprite("dialogMessages").visible());
		assertEquals(1, ((AnimateSprite) sprite("dialogMessages")).getFrame());

		key('x');
		assertEquals(1, num("state"));
		assertEquals(35, visibleSlots());
		assertTrue(shape(i).visible());
		assertFalse(shape(i + 1).visible() && slot(i + 1).m_nPiece != slot(i).m_nPiece);

		press(sprite("pauseButton"));
		assertEquals(4, num("state"));
		mouse(MouseEvent.MOUSE_PRESSED, 5, 5);
		assertEquals(4, num("state"));
		press(sprite("resumeButton"));
		assertEquals(1, num("state"));
	}

	@Test
	public void soundKeySwitchesSound() throws Exception
	{
		// s switches sound off and S on, so the pickup between them plays nothing.
		key('s');
		assertFalse(canvas.m_bSoundEnabled);
		startGame();
		press(tile(0));
		assertFalse(host.played.contains("pickup.au"));
		key('S');
		assertTrue(canvas.m_bSoundEnabled);
	}

	@Test
	public void levelDonePaysTimeBonusAndContinues() throws Exception
	{
		startGame();
		set("filledCount", Integer.valueOf(35));
		frames(1);
		assertEquals(2, num("state"));
		assertEquals(6 * 2500 + 250 * 100, num("score"));
		assertTrue(host.played.contains("done.au"));

		mouse(MouseEvent.MOUSE_PRESSED, 5, 5);
		assertEquals(2, num("state"));
		press(sprite("continueButton"));
		assertEquals(1, num("state"));
		assertEquals(2, num("level"));
		assertEquals(40, visibleSlots());
		assertTrue(host.actions.contains("LEVEL 2"));
	}

	@Test
	public void timeUpCashesOutAndAsksForTheCasino() throws Exception
	{
		startGame();
		set("score", Integer.valueOf(1234));
		set("timeLeft", Integer.valueOf(11));
		set("timerTick", Integer.valueOf(1));
		// From timeLeft 11 the frame plays tick.au; from 1 it reaches time up, state 3.
		frames(1);
		assertTrue(host.played.contains("tick.au"));
		set("timeLeft", Integer.valueOf(1));
		set("timerTick", Integer.valueOf(1));
		frames(1);
		assertEquals(3, num("state"));
		assertTrue(host.played.contains("timeup.au"));

		// Within 60 frames the score is printed as cashed out; 90 frames later the game waits in
		// state 5, where a press away from yes and no shows nothing.
		assertTrue(TestHost.out(() -> frames(60)).contains("cashOut 1234"));
		frames(90);
		assertEquals(5, num("state"));
		mouse(MouseEvent.MOUSE_PRESSED, 5, 5);
		assertTrue(host.shown.isEmpty());
		press(sprite("yesButton"));
		assertTrue(host.actions.contains("casino"));
		assertTrue(host.shown.contains("http://www.playden.example _self"));
		press(sprite("noButton"));
		assertEquals(0, num("state"));
		assertTrue(sprite("startDialog").visible());
	}

	@Test
	public void framesScrollRowsAnimateAndCatchUp() throws Exception
	{
		mouse(MouseEvent.MOUSE_MOVED, sprite("startButton").getX() + 5, sprite("startButton").getY() + 5);
		assertEquals(Cursor.HAND_CURSOR, canvas.getCursor().getType());
		assertEquals(1, ((AnimateSprite) sprite("startButton")).getFrame());
		mouse(MouseEvent.MOUSE_MOVED, 5, 5);
		assertEquals(Cursor.DEFAULT_CURSOR, canvas.getCursor().getType());

		startGame();
		int left = slot(3).getX();
		int right = slot(10).getX();
		frames(2);
		// The first two rows scroll apart at 1 pixel a frame: slot 3 left, slot 10 right.
		assertEquals(left - 2, slot(3).getX());
		assertEquals(right + 2, slot(10).getX());
		frames(100);
		int maxRight = 0;
		int minLeft = 1000;
		for (int k = 0; k < 7; k++)
		{
			maxRight = Math.max(maxRight, slot(k).getX() + 60);
			minLeft = Math.min(minLeft, slot(k + 7).getX());
		}
		assertTrue(maxRight > 419);
		assertTrue(minLeft <= 20);

		tile(0).setFrame(28);
		frames(1);
		// Frame 28 alternates with 29 on each frame.
		assertEquals(29, tile(0).getFrame());
		frames(1);
		assertEquals(28, tile(0).getFrame());

		int kinds[] = (int[]) field("specialFrames");
		((boolean[]) field("specialTile"))[1] = true;
		tile(1).setFrame(kinds[0]);
		set("cycleTimer", Integer.valueOf(1));
		// With cycleTimer at 1, one frame steps a special tile from specialFrames[0] to
		// specialFrames[1].
		frames(1);
		assertEquals(kinds[1], tile(1).getFrame());

		set("score", Integer.valueOf(150));
		frames(1);
		// The shown score climbs towards the real one: 91 after one frame on the way to 150, exact
		// ten frames later.
		assertEquals(91, ((NumberSprite) sprite("scoreNumbers")).getNumber());
		frames(10);
		assertEquals(150, ((NumberSprite) sprite("scoreNumbers")).getNumber());

		Method bonus = ShapeCanvas.class.getDeclaredMethod("showBonus", int.class, int.class, int.class, int.class, int.class);
		bonus.setAccessible(true);
		bonus.invoke(canvas, 500, 100, 200, 0, -5);
		Sprite text = ((Sprite[]) field("bonusTexts"))[0];
		frames(1);
		// Text 0 of showBonus rises 5 pixels a frame from y 200 and is hidden within 50 frames.
		assertEquals(195, text.getY());
		frames(49);
		assertFalse(text.visible());
	}
}
