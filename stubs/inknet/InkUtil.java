// Stand-in for the casino network's account and licence library (inknet), which can't be had.
// The licence check always refuses; no key, setting, parameter or start passes it.
package inknet;

import java.applet.Applet;

public class InkUtil
{
	/**
	 * The licence check: returns the licence flags for the canvas, 0 when it is not licensed.
	 * This stand-in always refuses.
	 */
	public static int getGameCanvasType(Applet applet, String canvasClassName)
	{
		return 0;
	}

	/**
	 * Returns the player's account for this applet.
	 */
	public static User getUser(Applet applet, String host, int flags)
	{
		return new User(applet);
	}
}
