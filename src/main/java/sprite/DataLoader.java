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

	private final int m_nMaxData = 1000;
	private MediaTracker m_tracker;
	private Applet m_applet;
	private GameCanvas2 m_canvas;
	private URL m_urlCodeBase;
	public Object m_clips[];
	public String m_strStrings[];
	public int m_nDataFile[];
	public Vector m_vecSprites;
	public Hashtable m_hshSprites;
	public Hashtable m_hshImages;

	public AudioClip loadAudio(String fileName, boolean bToPlay)
	{
		try
		{
			AudioClip audio_clip = (m_applet.getAudioClip(m_urlCodeBase, fileName));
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
		m_urlCodeBase = m_applet.getCodeBase();
	}

	public Image loadImage(String fileName)
	{
		try
		{
			// With no code base, as in doLoad, the name is a local file path.
			if (m_urlCodeBase == null)
				return Toolkit.getDefaultToolkit().getImage(fileName);
			URL url = new URL(m_urlCodeBase, fileName);
			Image image = Toolkit.getDefaultToolkit().getImage(url);
			return image;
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
			int j = m_hshImages.size();
			m_tracker.addImage(image, j);
			// The table size after insertion serves as the tracker ID; with load set, this starts
			// loading.
			int i = m_tracker.statusID(j, true);
			if (i == MediaTracker.COMPLETE)
				imageLoaded();
		}
	}

	public void imageLoaded()
	{
	}

	/**
	 * Parses a tagged text file into images, clips, numbers, strings and sprites; returns false on
	 * an I/O error or an interrupted image wait.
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
			// ';' starts a comment, '"' quotes strings, and '<' and '>' are word characters, so
			// tags like <images> arrive as single words.
			streamtokenizer.commentChar(';');
			streamtokenizer.quoteChar('"');
			streamtokenizer.parseNumbers();
			streamtokenizer.wordChars('>', '>');
			streamtokenizer.wordChars('<', '<');
			String s = null;
			int ai[] = null;
			Vector vector = new Vector();
			// Each section leaves the next section tag (or null) in s
			for (s = readString(streamtokenizer); s != null;)
			{
				if (s.equalsIgnoreCase("<end>"))
					break;
				if (s.equalsIgnoreCase("<images>"))
				{
					String s1 = null;
					do
					{
						s1 = readString(streamtokenizer);
						if (s1 == null || s1.startsWith("<"))
							break;
						// A .bin entry is an image archive; any other entry is a key followed by a
						// file name.
						if (s1.endsWith(".bin"))
							loadCompound(s1);
						else
							loadImage(s1, readString(streamtokenizer));
					} while (true);
					s = s1;
					try
					{
						// Blocks until every tracked image has finished; an interrupt aborts the
						// whole load.
						if (m_tracker != null)
							m_tracker.waitForAll();
					} catch (InterruptedException interruptedexception)
					{
						inputstream.close();
						return false;
					}
				} else
				if (s.equalsIgnoreCase("<sounds>"))
				{
					vector.removeAllElements();
					String s2 = null;
					do
					{
						s2 = readString(streamtokenizer);
						if (s2 == null || s2.startsWith("<"))
							break;
						if (s2.length() > 2)
						{
							AudioClip audioclip;
							// A leading '*' loads without playing; names of two characters or
							// fewer add no clip, so later clip indices shift.
							if (s2.charAt(0) == '*')
								audioclip = loadAudio(s2.substring(1), false);
							else
								audioclip = loadAudio(s2, true);
							vector.addElement(audioclip);
						}
					} while (true);
					s = s2;
					m_clips = new Object[vector.size()];
					vector.copyInto(m_clips);
				} else
				if (s.equalsIgnoreCase("<data>"))
				{
					ai = new int[m_nMaxData];
					int i = 0;
					int k = 0;
					String s10 = null;
					do
					{
						// After 1000 numbers the section ends with s null, which ends the parse.
						if (i != 0 || k >= m_nMaxData)
							break;
						try
						{
							i = streamtokenizer.nextToken() != StreamTokenizer.TT_EOF ? 0 : 1;
						} catch (IOException ioexception1)
						{
							i = 1;
						}
						if (i != 0)
							break;
						if (streamtokenizer.ttype != StreamTokenizer.TT_NUMBER)
						{
							s10 = streamtokenizer.sval;
							break;
						}
						ai[k++] = (int)streamtokenizer.nval;
					} while (true);
					m_nDataFile = new int[k];
					System.arraycopy(ai, 0, m_nDataFile, 0, k);
					s = s10;
				} else
				if (s.equalsIgnoreCase("<strings>"))
				{
					String s3 = null;
					vector.removeAllElements();
					do
					{
						s3 = readString(streamtokenizer);
						if (s3 == null || s3.startsWith("<"))
							break;
						vector.addElement(s3);
					} while (true);
					s = s3;
					m_strStrings = new String[vector.size()];
					vector.copyInto(m_strStrings);
				} else
				if (s.equalsIgnoreCase("<sprites>"))
				{
					String s11 = null;
					String s21 = readString(streamtokenizer);
					do
					{
						if (s21 == null)
							break;
						String s22 = null;
						if (s21.startsWith("<"))
						{
							s11 = s21;
							break;
						}
						s22 = readString(streamtokenizer);
						vector.removeAllElements();
						do
						{
							String s23 = readString(streamtokenizer);
							// Image names run until the first number, which pushBack returns for
							// the parameter loop.
							if (s23 == null || streamtokenizer.ttype == StreamTokenizer.TT_NUMBER)
								break;
							// An unknown image name adds null.
							vector.addElement((Image)m_hshImages.get(s23));
						} while (true);
						streamtokenizer.pushBack();
						Image aimage[] = new Image[vector.size()];
						vector.copyInto(aimage);
						vector.removeAllElements();
						do
						{
							// The first non-number token ends the parameters and becomes the next
							// sprite name or tag.
							int obj = readNumber(streamtokenizer);
							if (streamtokenizer.ttype == StreamTokenizer.TT_NUMBER)
							{
								vector.addElement(new Integer(obj));
							} else
							{
								s11 = streamtokenizer.sval;
								break;
							}
						} while (true);
						int ai1[] = new int[vector.size()];
						for (int k1 = 0; k1 < ai1.length; k1++)
							ai1[k1] = ((Integer)vector.elementAt(k1)).intValue();

						SpriteBase spritebase = m_canvas.loadObject(s22, ai1, aimage, this);
						if (spritebase != null)
						{
							m_vecSprites.addElement(spritebase);
							// A sprite with an empty name is listed but not keyed.
							if (s21.length() > 0)
								m_hshSprites.put(s21, spritebase);
						}
						s21 = s11;
					} while (true);
					s = s11;
				} else
				{
					// Skips an unrecognised tag.
					s = readString(streamtokenizer);
				}
			}

			inputstream.close();
			return true;
		} catch (IOException ioexception)
		{
			return false;
		}
	}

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
		// Reads a big-endian 32-bit int; at end of stream every read() gives -1, so the result is
		// -1.
		return inputstream.read() << 24 | inputstream.read() << 16 | inputstream.read() << 8 | inputstream.read();
	}

	protected void loadCompound(String fileName)
	{
		try
		{
			URL url = new URL(m_urlCodeBase, fileName);
			BufferedInputStream bufferedinputstream = new BufferedInputStream(url.openStream());
			int i = readInt(bufferedinputstream);
			// A negative count is negated only when the code base has no host; otherwise the check
			// below rejects it.
			if (i < 0)
			{
				String s = m_urlCodeBase.getHost();
				if (s == null || s.length() == 0)
					i = -i;
			}
			int j = readInt(bufferedinputstream);
			// Rejects a count below 1, a total size above 2000000, or a size too small for four
			// bytes per entry.
			if (i < 1 || j > 2000000 || j < i * 4)
				return;
			// Counts bytes consumed, starting after the two 4-byte header ints; it drives the
			// bounds check and the progress percent.
			int k = 8;
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			for (int i2 = 0; i2 < i; i2++)
			{
				int j1 = readInt(bufferedinputstream);
				k += 4;
				String s1 = readString(bufferedinputstream);
				k += s1.length() + 1;
				// Abandons the rest of the archive if an entry claims more bytes than remain in
				// the declared size.
				if (j1 > j - k)
					return;
				if (j1 != 0)
				{
					byte abyte0[] = new byte[j1];
					int l1 = 0;
					while (l1 < j1)
					{
						int k2 = bufferedinputstream.read(abyte0, l1, j1 - l1);
						if (k2 == -1)
							break;
						l1 += k2;
						k += k2;
						if (m_canvas != null)
							m_canvas.setPercent((k * 100) / j, 0);
					}
					// Only a fully read entry becomes an image.
					if (l1 == j1)
					{
						// Image data is stored XOR-ed with 0x55
						for (int i1 = 0; i1 < abyte0.length; i1++)
							abyte0[i1] ^= 0x55;

						Image image = toolkit.createImage(abyte0);
						m_hshImages.put(s1, image);
						if (m_tracker != null && image != null)
						{
							int l2 = m_hshImages.size();
							m_tracker.addImage(image, l2);
							int j2 = m_tracker.statusID(l2, true);
							if (j2 == MediaTracker.COMPLETE)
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

	/**
	 * One unsigned length byte (0 to 255), then that many bytes in the platform charset.
	 */
	private String readString(InputStream inputstream) throws IOException
	{
		int i = inputstream.read();
		if (i < 0)
			throw new EOFException();
		byte abyte0[] = new byte[i];
		for (int j = 0, k; j < i; j += k)
			if ((k = inputstream.read(abyte0, j, i - j)) < 0)
				throw new EOFException();
		return new String(abyte0);
	}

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
