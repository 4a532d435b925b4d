// Stand-in for the casino network's player account (inknet), which can't be had.
// Commands go to the applet; the account server's part only prints what it would send.
package inknet;

import java.applet.Applet;
import java.awt.Event;

public class User
{
	private Applet m_applet;

	public User(Applet applet)
	{
		m_applet = applet;
	}

	/**
	 * Hands the command to the applet as an action event.
	 */
	public void runCommand(String cmd)
	{
		m_applet.postEvent(new Event(m_applet, Event.ACTION_EVENT, cmd));
	}

	public void cashOut(int nAmount)
	{
		System.out.println("cashOut " + nAmount);
	}

	public void endGame()
	{
		System.out.println("endGame");
	}
}
