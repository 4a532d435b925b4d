/*
 * Tests loading of a sectioned data file and an XOR-masked image archive, and the drawing, hit
 * testing and input handling of sprites. loader() writes the data file into a temporary folder and
 * makes that folder the applet's code base, so relative names in the data file resolve there.
 * archive() writes pics.bin into the same folder for the archive tests. The anonymous canvas keeps
 * the last reported progress in a shared field, so a test can check that loading reached 100. The
 * sprite tests build banded images with image() and read painted pixels back.
 */
package sprite;

import static org.junit.Assert.*;

import bradero.TestHost;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the engine does: the data file, the image archive and the sprites.
 */
public class DataLoaderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Stays -1 until the canvas reports progress.
	 */
	private int percent = -1;

	private GameCanvas2 canvas = new GameCanvas2()
	{
		public void setPercent(int nPercent, int nPart)
		{
			percent = nPercent;
		}
	};

	/**
	 * Writes the given text as test.dat and copies slot.png as pic.png, both into the temporary
	 * folder, so the data file can name pic.png.
	 */
	private DataLoader loader(String dataFile) throws Exception
	{
		Files.write(new File(folder.getRoot(), "test.dat").toPath(), dataFile.getBytes());
		Files.copy(new File("src/main/applet/slot.png").toPath(), new File(folder.getRoot(), "pic.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		TestHost host = new TestHost();
		host.codeBase = folder.getRoot().toURI().toURL();
		Applet applet = new Applet();
		applet.setStub(host);
		return new DataLoader(new MediaTracker(canvas), applet, canvas);
	}

	/** An archive of the entries (name, bytes) with the given count and declared size. */
	private void archive(int count, int size, Object... entries) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(count);
		out.writeInt(size);
		for (int i = 0; i < entries.length; i += 2)
		{
			byte data[] = (byte[]) entries[i + 1];
			out.writeInt(data.length);
			out.writeByte(((String) entries[i]).length());
			out.writeBytes((String) entries[i]);
			for (int k = 0; k < data.length; k++)
				out.write(data[k] ^ 0x55);
		}
		Files.write(new File(folder.getRoot(), "pics.bin").toPath(), bytes.toByteArray());
	}

	/**
	 * Splits the width into equal vertical bands, one per colour, and the last band takes any
	 * remainder through Math.min. For example, width 20 with two colours gives w=10, so x=15 gets
	 * colours[1].
	 */
	private static BufferedImage image(int width, int height, int... colours)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int w = width / colours.length;
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, colours[Math.min(x / w, colours.length - 1)]);
		return image;
	}

	@Test
	public void doLoadReadsEachSection() throws Exception
	{
		// The assertions expect reading to stop at <end>, so the trailing "<data> 9" is ignored.
		// They also expect the Missing sprite to be dropped and the sprite with the empty name to
		// be listed but left out of the name table.
		DataLoader loader = loader("; a comment\n<images> pic pic.png\n<fonts> skipped words\n<sounds> \"*tick.au\" ab\n"
			+ "<data> 1 2 -3\n<strings> hello \"two words\"\n<sprites>\none sprite.Sprite pic 5 6\n"
			+ "\"\" sprite.NumberSprite pic 7 8\nbad sprite.Missing pic 0 0\n<end> <data> 9");
		assertTrue(loader.doLoad("test.dat"));
		assertArrayEquals(new int[] {1, 2, -3}, loader.m_nDataFile);
		assertEquals(1, loader.m_clips.length);
		assertArrayEquals(new String[] {"hello", "two words"}, loader.m_strStrings);
		assertEquals(2, loader.m_vecSprites.size());
		assertEquals(1, loader.m_hshSprites.size());
		Sprite one = (Sprite) loader.m_hshSprites.get("one");
		// slot.png is 60 pixels wide, as the archive test checks, and the sprite is placed at its
		// given 5, 6.
		assertEquals(new Rectangle(5, 6, 60, 60), one.getBounding());

		// With no code base the files are local paths, and with no tracker no image wait is made.
		TestHost local = new TestHost();
		local.codeBase = null;
		Applet applet = new Applet();
		applet.setStub(local);
		loader = new DataLoader(null, applet, canvas);
		assertTrue(loader.doLoad(new File(folder.getRoot(), "test.dat").getPath()));
		assertNotNull(loader.m_hshImages.get("pic"));

		assertFalse(loader("").doLoad("missing.dat"));
	}

	@Test
	public void archiveEntriesAreUnmaskedImages() throws Exception
	{
		byte png[] = Files.readAllBytes(new File("src/main/applet/slot.png").toPath());
		DataLoader loader = loader("<images> pics.bin <end>");
		// 8 header bytes, a 4-byte length, a 1-byte name length and 3 name bytes make the declared
		// size exactly the file's length.
		archive(1, 8 + 4 + 4 + png.length, "arc", png);
		assertTrue(loader.doLoad("test.dat"));
		assertEquals(60, ((Image) loader.m_hshImages.get("arc")).getWidth(null));
		assertEquals(100, percent);
	}

	@Test
	public void archiveSizeChecksRejectIt() throws Exception
	{
		byte png[] = Files.readAllBytes(new File("src/main/applet/slot.png").toPath());
		DataLoader loader = loader("<images> pics.bin <end>");
		// Archives with a count of 0, or a declared size of 2000001, are expected to yield no
		// images.
		archive(0, 100);
		loader.doLoad("test.dat");
		assertTrue(loader.m_hshImages.isEmpty());
		archive(1, 2000001, "arc", png);
		loader.doLoad("test.dat");
		assertTrue(loader.m_hshImages.isEmpty());
		// The declared size covers only "arc" and 8 more bytes, so the assertions expect "big" to
		// be dropped.
		archive(2, 8 + 4 + 4 + png.length + 8, "arc", png, "big", png);
		loader.doLoad("test.dat");
		assertEquals("[arc]", loader.m_hshImages.keySet().toString());
	}

	@Test
	public void spritesDrawInListOrderWithinClipAndFrames() throws Exception
	{
		Sprite red = new Sprite();
		red.load(new int[] {0, 0}, new Image[] {image(10, 10, 0xffff0000)});
		AnimateSprite sheet = new AnimateSprite();
		sheet.load(new int[] {0, 0, 2, 3}, new Image[] {image(20, 20, 0xff0000ff, 0xff00ff00)});
		assertEquals(10, sheet.getWidth());
		assertEquals(10, sheet.getHeight());
		canvas.addSprite("red", red, 0);
		// Inserting at red's depth pushes red to depth 1, and the null name keeps the sheet out of
		// the name table.
		canvas.addSprite(null, sheet, canvas.getSpriteZ(red));
		assertEquals(1, canvas.getSpriteZ(red));
		assertEquals(1, canvas.m_hshSprites.size());
		// The right edge is exclusive, so x=9 hits a 10-wide sprite and x=10 misses.
		assertTrue(red.hittest(9, 9));
		assertFalse(red.hittest(10, 9));

		Frame frame = new Frame();
		frame.add(canvas);
		frame.addNotify();
		canvas.setSize(20, 20);
		canvas.setData(null);
		sheet.setFrame(1);
		red.setClip(new Rectangle(0, 0, 5, 10));
		BufferedImage screen = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		canvas.paint(screen.getGraphics());
		// Red is clipped to 5 pixels wide, so (2,2) shows red, while (7,2) shows frame 1 of the
		// sheet, which is the green band.
		assertEquals(0xffff0000, screen.getRGB(2, 2));
		assertEquals(0xff00ff00, screen.getRGB(7, 2));
	}

	@Test
	public void numbersAndButtons() throws Exception
	{
		NumberSprite number = new NumberSprite();
		int digits[] = new int[10];
		for (int i = 0; i < 10; i++)
			digits[i] = 0xff000000 + i;
		// Ten 10-pixel bands, where band i has colour 0xff000000+i, so a pixel's colour names its
		// digit.
		number.load(new int[] {0, 0}, new Image[] {image(100, 10, digits)});
		number.setNumber(42);
		assertEquals(20, number.getWidth());
		BufferedImage screen = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
		number.draw(screen.getGraphics());
		// 42 draws as two 10-pixel digits: x=5 falls in the "4" and x=15 in the "2".
		assertEquals(0xff000004, screen.getRGB(5, 5));
		assertEquals(0xff000002, screen.getRGB(15, 5));

		ButtonSprite button = new ButtonSprite();
		button.load(new int[] {10, 10, 2, 2}, new Image[] {image(40, 10, 0xff000000)});
		// The pointer at (15,15) is inside the button at (10,10), so the frame switches to 1, and
		// it drops back to 0 at x=35.
		assertTrue(button.onMouseMove(15, 15));
		assertEquals(1, button.getFrame());
		assertFalse(button.onMouseMove(35, 15));
		assertEquals(0, button.getFrame());
		button.enable(false);
		assertFalse(button.visible());
	}
}
