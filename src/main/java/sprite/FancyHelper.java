package sprite;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;

/**
 * The ARGB pixels of an image, row by row, for building new images from it.
 */
public class FancyHelper
{
	private int m_nWidth;
	private int m_nPixels[];

	public FancyHelper(Image image)
	{
		m_nWidth = image.getWidth(null);
		int nHeight = image.getHeight(null);
		m_nPixels = new int[m_nWidth * nHeight];
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, m_nWidth, nHeight, m_nPixels, 0, m_nWidth);
		try
		{
			grabber.grabPixels();
		} catch (InterruptedException e)
		{
		}
	}

	public int getWidth()
	{
		return m_nWidth;
	}

	public int[] getPixels()
	{
		return m_nPixels;
	}

	public ColorModel getColorModel()
	{
		return ColorModel.getRGBdefault();
	}
}
