/*
 * Reads a text script of tagged sections with a StreamTokenizer and fills this loader's public
 * tables. Images come from single files or packed .bin files, are keyed by name in m_hshImages and
 * are registered with the MediaTracker. Sounds, numeric data and strings fill arrays. Sprite
 * entries look images up by name and are built by the canvas's loadObject. Construct the loader,
 * then call doLoad, which resets the sprite and image tables. An <images> section must come before
 * any <sprites> section that names its images.
 */
package sprite;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class DataLoader
{

	/**
	 * Capacity of the temporary buffer for one <data> section.
	 */
	private final int m_nMaxData = 1000;
	private MediaTracker m_tracker;
	private Applet m_applet;
	private GameCanvas2 m_canvas;
	private URL m_urlCodeBase;
	/**
	 * One entry per sound name longer than two characters, in file order; an entry is null when
	 * that clip failed to load.
	 */
	public Object m_clips[];
	public String m_strStrings[];
	/**
	 * Holds exactly as many numbers as the last <data> section supplied.
	 */
	public int m_nDataFile[];
	public Vector m_vecSprites;
	/**
	 * Holds only sprites with a non-empty name; a repeated name replaces the earlier sprite,
	 * though both stay in m_vecSprites.
	 */
	public Hashtable m_hshSprites;
	public Hashtable m_hshImages;

	/**
	 * Resolves the name against the code base and plays the clip at once if requested and a canvas
	 * exists. Any failure returns null; only exceptions other than NullPointerException are
	 * printed.
	 */
	public AudioClip loadAudio(String fileName, boolean bToPlay)
	{
		try
		{
			AudioClip audio_clip = m_applet.getAudioClip(m_urlCodeBase, fileName);
			if (bToPlay && m_canvas != null)
				m_canvas.playSound(audio_clip);
			return audio_clip;
		} catch (NullPointerException nullpointerexception)
		{
		} catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return null;
	}

	public DataLoader(MediaTracker mediatracker, Applet applet, GameCanvas2 canvas)
	{
		m_clips = null;
		m_strStrings = null;
		m_nDataFile = null;
		m_vecSprites = null;
		m_tracker = mediatracker;
		m_applet = applet;
		m_canvas = canvas;
		// The applet must be non-null, and its code base is read once here.
		m_urlCodeBase = m_applet.getCodeBase();
	}

	public Image loadImage(String fileName)
	{
		try
		{
			// With no code base, as in doLoad, the name is a local file path.
			if (m_urlCodeBase == null)
				return Toolkit.getDefaultToolkit().getImage(fileName);
			// A malformed name raises MalformedURLException, an IOException, so the method returns
			// null.
			URL url = new URL(m_urlCodeBase, fileName);
			return Toolkit.getDefaultToolkit().getImage(url);
		} catch (java.io.IOException ioexception)
		{
		}
		return null;
	}

	protected void loadImage(String strName, String fileName)
	{
		Image image = loadImage(fileName);
		m_hshImages.put(strName, image);
		if (m_tracker != null && image != null)
		{
			// The third distinct name inserted gets ID 3. A repeated name does not grow the table,
			// so it reuses the previous ID.
			int id = m_hshImages.size();
			m_tracker.addImage(image, id);
			// The table size after insertion serves as the tracker ID; with load set, this starts
			// loading.
			int status = m_tracker.statusID(id, true);
			if (status == MediaTracker.COMPLETE)
				imageLoaded();
		}
	}

	/**
	 * Called when an image is already complete at registration. It does nothing here but can be
	 * overridden.
	 */
	public void imageLoaded()
	{
	}

	/**
	 * Returns true once parsing stops at <end>, end of input or a null tag. Returns false on an
	 * I/O error or an interrupted image wait.
	 */
	public boolean doLoad(String fileName)
	{
		m_vecSprites = new Vector();
		try
		{
			m_hshImages = new Hashtable();
			m_hshSprites = new Hashtable();
			InputStream inputstream;
			if (m_urlCodeBase == null)
				inputstream = new FileInputStream(fileName);
			else
				inputstream = (new URL(m_urlCodeBase, fileName)).openStream();
			StreamTokenizer streamtokenizer = new StreamTokenizer(inputstream);
			streamtokenizer.eolIsSignificant(false);
			streamtokenizer.commentChar(';');
			streamtokenizer.quoteChar('"');
			streamtokenizer.parseNumbers();
			// Making '<' and '>' word characters keeps a tag such as <images> as one word token.
			streamtokenizer.wordChars('>', '>');
			streamtokenizer.wordChars('<', '<');
			String tag = null;
			int data[] = null;
			Vector vector = new Vector();
			// Each section leaves the next section's tag (or null) in tag
			for (tag = readString(streamtokenizer); tag != null;)
			{
				if (tag.equalsIgnoreCase("<end>"))
					break;
				if (tag.equalsIgnoreCase("<images>"))
				{
					String key = null;
					do
					{
						key = readString(streamtokenizer);
						if (key == null || key.startsWith("<"))
							break;
						// Any other entry is a pair, such as "hero hero.gif", giving the key and
						// then the file.
						if (key.endsWith(".bin"))
							loadCompound(key);
						else
							loadImage(key, readString(streamtokenizer));
					} while (true);
					tag = key;
					// Waiting here means images are finished before later sections build sprites
					// from them.
					try
					{
						if (m_tracker != null)
							m_tracker.waitForAll();
					} catch (InterruptedException interruptedexception)
					{
						inputstream.close();
						return false;
					}
				} else
				if (tag.equalsIgnoreCase("<sounds>"))
				{
					vector.removeAllElements();
					String name = null;
					do
					{
						name = readString(streamtokenizer);
						if (name == null || name.startsWith("<"))
							break;
						// Names of two characters or fewer are dropped, which shifts the indices
						// of later clips. A leading '*' loads a clip without playing it.
						if (name.length() > 2)
						{
							AudioClip audioclip;
							if (name.charAt(0) == '*')
								audioclip = loadAudio(name.substring(1), false);
							else
								audioclip = loadAudio(name, true);
							vector.addElement(audioclip);
						}
					} while (true);
					tag = name;
					m_clips = new Object[vector.size()];
					vector.copyInto(m_clips);
				} else
				if (tag.equalsIgnoreCase("<data>"))
				{
					data = new int[m_nMaxData];
					int eof = 0;
					int count = 0;
					String nextTag = null;
					do
					{
						// After 1000 numbers the section ends with tag null, which ends the parse.
						if (eof != 0 || count >= m_nMaxData)
							break;
						try
						{
							eof = streamtokenizer.nextToken() != StreamTokenizer.TT_EOF ? 0 : 1;
						} catch (IOException ioexception)
						{
							eof = 1;
						}
						if (eof != 0)
							break;
						// A non-number token ends the section, and its text becomes the next tag.
						if (streamtokenizer.ttype != StreamTokenizer.TT_NUMBER)
						{
							nextTag = streamtokenizer.sval;
							break;
						}
						data[count++] = (int)streamtokenizer.nval;
					} while (true);
					m_nDataFile = new int[count];
					System.arraycopy(data, 0, m_nDataFile, 0, count);
					tag = nextTag;
				} else
				if (tag.equalsIgnoreCase("<strings>"))
				{
					String str = null;
					vector.removeAllElements();
					do
					{
						str = readString(streamtokenizer);
						if (str == null || str.startsWith("<"))
							break;
						vector.addElement(str);
					} while (true);
					tag = str;
					m_strStrings = new String[vector.size()];
					vector.copyInto(m_strStrings);
				} else
				if (tag.equalsIgnoreCase("<sprites>"))
				{
					String nextTag = null;
					// An entry looks like "ship Ship ship1 ship2 10 20": name, type, image names,
					// then numbers. Only a number ends the image list, so an entry without numbers
					// absorbs the following words as image names.
					String spriteName = readString(streamtokenizer);
					do
					{
						if (spriteName == null)
							break;
						String type = null;
						if (spriteName.startsWith("<"))
						{
							nextTag = spriteName;
							break;
						}
						type = readString(streamtokenizer);
						vector.removeAllElements();
						do
						{
							String imageName = readString(streamtokenizer);
							if (imageName == null || streamtokenizer.ttype == StreamTokenizer.TT_NUMBER)
								break;
							// An unknown image name adds a null element.
							vector.addElement(m_hshImages.get(imageName));
						} while (true);
						// Pushing back the first number lets readNumber read it again as the first
						// parameter.
						streamtokenizer.pushBack();
						Image images[] = new Image[vector.size()];
						vector.copyInto(images);
						vector.removeAllElements();
						do
						{
							int number = readNumber(streamtokenizer);
							if (streamtokenizer.ttype == StreamTokenizer.TT_NUMBER)
							{
								vector.addElement(new Integer(number));
							} else
							{
								// The non-number that ends the parameters is the next sprite name
								// or a section tag.
								nextTag = streamtokenizer.sval;
								break;
							}
						} while (true);
						int params[] = new int[vector.size()];
						for (int i = 0; i < params.length; i++)
							params[i] = ((Integer)vector.elementAt(i)).intValue();

						// This needs a non-null canvas; a null result means no sprite is recorded.
						SpriteBase spritebase = m_canvas.loadObject(type, params, images, this);
						if (spritebase != null)
						{
							m_vecSprites.addElement(spritebase);
							if (spriteName.length() > 0)
								m_hshSprites.put(spriteName, spritebase);
						}
						spriteName = nextTag;
					} while (true);
					tag = nextTag;
				} else
				{
					// An unknown tag is skipped one token at a time until a known tag appears.
					tag = readString(streamtokenizer);
				}
			}

			inputstream.close();
			return true;
		} catch (IOException ioexception)
		{
			return false;
		}
	}

	/**
	 * Returns 0 for a non-number and leaves ttype for the caller to check. A fractional number is
	 * truncated.
	 */
	protected int readNumber(StreamTokenizer streamtokenizer)
	{
		try
		{
			if (streamtokenizer.nextToken() == StreamTokenizer.TT_EOF)
				streamtokenizer.ttype = StreamTokenizer.TT_EOF;
		} catch (IOException ioexception)
		{
			streamtokenizer.ttype = StreamTokenizer.TT_EOF;
			return 0;
		}
		if (streamtokenizer.ttype != StreamTokenizer.TT_NUMBER)
			return 0;
		else
			return (int)streamtokenizer.nval;
	}

	private int readInt(InputStream inputstream) throws IOException
	{
		// Big-endian 32-bit read. At end of stream every read gives -1, so the result is -1.
		return inputstream.read() << 24 | inputstream.read() << 16 | inputstream.read() << 8 | inputstream.read();
	}

	/**
	 * Format: entry count, total size, then for each entry a length, a length-prefixed name and
	 * the data bytes. A negative count is accepted, negated, only when the code base has no host.
	 */
	protected void loadCompound(String fileName)
	{
		try
		{
			URL url = new URL(m_urlCodeBase, fileName);
			BufferedInputStream bufferedinputstream = new BufferedInputStream(url.openStream());
			int count = readInt(bufferedinputstream);
			if (count < 0)
			{
				String host = m_urlCodeBase.getHost();
				if (host == null || host.length() == 0)
					count = -count;
			}
			int size = readInt(bufferedinputstream);
			if (count < 1 || size > 2000000 || size < count * 4)
				return;
			// The two header integers account for 8 bytes. Each entry adds 4 bytes plus its name
			// and length byte; "a.gif" adds 6. An entry longer than the declared size left stops
			// the load.
			int consumed = 8;
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			for (int n = 0; n < count; n++)
			{
				int length = readInt(bufferedinputstream);
				consumed += 4;
				String name = readString(bufferedinputstream);
				consumed += name.length() + 1;
				if (length > size - consumed)
					return;
				if (length != 0)
				{
					byte bytes[] = new byte[length];
					int filled = 0;
					while (filled < length)
					{
						int got = bufferedinputstream.read(bytes, filled, length - filled);
						if (got == -1)
							break;
						filled += got;
						consumed += got;
						if (m_canvas != null)
							m_canvas.setPercent((consumed * 100) / size, 0);
					}
					// Only a fully read entry becomes an image; a short read leaves no table
					// entry.
					if (filled == length)
					{
						// Image data is stored XOR-ed with 0x55
						for (int b = 0; b < bytes.length; b++)
							bytes[b] ^= 0x55;

						Image image = toolkit.createImage(bytes);
						m_hshImages.put(name, image);
						if (m_tracker != null && image != null)
						{
							// Uses the same ID scheme as the single-image path, sharing the same
							// table.
							int id = m_hshImages.size();
							m_tracker.addImage(image, id);
							int status = m_tracker.statusID(id, true);
							if (status == MediaTracker.COMPLETE)
								imageLoaded();
						}
					}
				}
			}

			bufferedinputstream.close();
		} catch (IOException ioexception)
		{
			System.out.println("ld compound:" + ioexception.toString());
		}
	}

	private String readString(InputStream inputstream) throws IOException
	{
		// A single leading byte gives the length, 0 to 255. A truncated string throws
		// EOFException.
		int length = inputstream.read();
		if (length < 0)
			throw new EOFException();
		byte bytes[] = new byte[length];
		for (int pos = 0, got; pos < length; pos += got)
			if ((got = inputstream.read(bytes, pos, length - pos)) < 0)
				throw new EOFException();
		return new String(bytes);
	}

	/**
	 * Returns null at end of input or on error. Numbers come back as text: 3.0 gives "3" and 2.5
	 * gives "2.5".
	 */
	protected String readString(StreamTokenizer streamtokenizer)
	{
		try
		{
			if (streamtokenizer.nextToken() == StreamTokenizer.TT_EOF)
			{
				streamtokenizer.ttype = StreamTokenizer.TT_EOF;
				return null;
			}
		} catch (IOException ioexception)
		{
			streamtokenizer.ttype = StreamTokenizer.TT_EOF;
			return null;
		}
		if (streamtokenizer.ttype == StreamTokenizer.TT_NUMBER)
			return streamtokenizer.nval == (int)streamtokenizer.nval ? String.valueOf((int)streamtokenizer.nval) : String.valueOf(streamtokenizer.nval);
		else
			return streamtokenizer.sval;
	}
}
