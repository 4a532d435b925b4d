/*
 * Hosts a game canvas inside an applet: init reads applet parameters, loads the canvas class named
 * by CANVAS through reflection, configures it and lays it out over the applet. start launches a
 * thread whose run loads the canvas's game data once and then starts the canvas. stop, destroy and
 * refresh tear the canvas down, and refresh rebuilds everything through init and start. The
 * canvas, thread and volatile stopped flag are shared between the AWT event thread and that loader
 * thread. Action events open links, reload the game, or swap in a new canvas.
 */
package bradero;

import inknet.InkUtil;
import inknet.User;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URL;

import sprite.GameCanvas;
import sprite.GameCanvas2;

public class SuperApplet2 extends Applet
	implements Runnable {
	private Thread        thread = null;
	/**
	 * Starts true so the first start() launches a loader; run() checks it after loading so a
	 * canvas stopped meanwhile is never started.
	 */
	private volatile boolean stopped = true;
	private GameCanvas2   canvas = null;
	private boolean		flag=false;

	private boolean	loadFailed = false;
	/**
	 * Stays true unless POINTMODE is "true" or "yes" in any case, or "1"; goCanvas passes it to
	 * every canvas.
	 */
	private boolean	dollarMode = true;

	private User    user = null;
	private String  adUrl = null;
	private String  adImage = null;
	private int		adSecs = 5;
	private String  xtraCopy = null;

	//  ----------------- Licensing Variables ----------------------
	private int       flags = 0;
	// -----------------------------------------------


	public SuperApplet2() {
		super();
	}

	/**
	 * The loader thread is not joined here; start() joins it before launching a new one.
	 */
	public void stop() {
		if(canvas != null ) {
			canvas.stop();
		}
		stopped = true;
		super.stop();
		System.out.println("");
	}

	/**
	 * Returns the user object.
	 */
	public User getUserObject() { 
		return user;
	}

	/**
	 * The link is chosen in order: BUYURL, then the default from getCasinoLink, then CASINO. A
	 * relative value resolves against the page, and the target defaults to "_self". A malformed
	 * URL is an IOException and is ignored, as is a NullPointerException.
	 */
	protected void goMainLink() {

		String linkToGo = null;

		try {

		// see if applet params override them
		linkToGo =			getParameter( "BUYURL" );

		if (linkToGo == null)
			linkToGo = getCasinoLink(); 

		if (linkToGo == null)
			linkToGo = getParameter( "CASINO");

		if (linkToGo == null)
			return;

		String target = getParameter( "TARGET");
		if (target==null)
			target="_self";
		URL url = new URL(getDocumentBase(), linkToGo );

		getAppletContext().showDocument(url, target);
		
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}
	}

	private final Color readColor( String parm, Color def) {
		String str = this.getParameter(parm);
		if (str==null) 
			return def;
		// Reads the value as hex RGB, so "FF0000" gives 16711680, which is red; a non-hex value
		// throws NumberFormatException, which init catches.
		return new Color(Integer.parseInt(str,16));
	}

	public void destroy() {

		GameCanvas2 c = canvas;
		System.out.println("destroy v2.4");

		// Stops the canvas only when it is still running, but always destroys it.
		if (c!=null && !c.isStopped()) {
			c.stop();
			thread = null;
		}

		if (c!=null) {
			c.destroy();
		}

		if ( user != null )  {
			user.endGame();
		}

		super.destroy();
	}

	/**
	 * Replaces any current canvas after stopping and destroying it, so only one canvas runs at a
	 * time. The new canvas is not started here; the caller must call start().
	 */
	protected void goCanvas( GameCanvas2 canvas2 ) {
		if (canvas!=null) {
			GameCanvas c = canvas;
			stopped = true;
			c.stop();
			thread  = null;
			
			c.destroy();
		}

		canvas = canvas2; 

		canvas.setLicensed();
		// private label flag
		if ((flags & 4 ) != 0) 
			canvas.setPrivateLabel();

		canvas.SetDollarMode(dollarMode);
		if (xtraCopy!=null)
			canvas.setXtraCopy(xtraCopy);

		layoutCanvas();
	}

	public void start() {
		if(stopped) {
			if(thread != null) {
				try {
					thread.join();
				} catch(InterruptedException ie) {
				}
				thread = null;
			}
			stopped = false;
			thread = new Thread(this);
			thread.start();
		}
	}

	public String getAppletInfo() {
		return "Copyright (c) 2003 PlayDen, Inc\r\n";
	}

	private void layoutCanvas() {
		removeAll();

		Rectangle r = bounds();
		setLayout(null);

		add(canvas);
		canvas.reshape(r.x, r.y, r.width, r.height);
	}

	public boolean action (Event evt, Object arg) {
		if (arg instanceof String) {
			if (((String) arg).equals("casino")) {
				goMainLink();
			}
			else 
			if (((String) arg).startsWith("http")) {
				// an optional target window follows the URL after a space
				String urlString = (String) arg;
				String target =  null;
				int ix = urlString.indexOf( ' ' );
				if (ix != -1) {
					target = urlString.substring( ix + 1 );
					urlString = urlString.substring( 0, ix );
				}

				try {
					URL url = new URL(urlString);

					if (target==null)
					  getAppletContext().showDocument(url);
					else
					  getAppletContext().showDocument(url, target );
				} catch (IOException e) {
				} catch (NullPointerException e) {
				}
			} else 
			if (((String) arg).equals("refresh"))  {
				refresh();
			} else {
				return super.action(evt, arg);
			}
			// Every string handled above consumes the event.
			return true;
		}

		if (arg instanceof GameCanvas2) {
			// goCanvas sets stopped when it replaces a canvas, so start() launches a fresh loader
			// for the new one.
			goCanvas((GameCanvas2) arg);
			start();
			return true;
		}

		return super.action(evt, arg);
	}

	public boolean mouseDown(Event evt, int iX, int iY){
		if (adUrl != null) {
			try {        
				URL url = new URL(adUrl);
				getAppletContext().showDocument(url, "_blank");
			} catch (IOException e) {
			}
		}
		// Clicks are always consumed, whether or not an ad URL is set.
		return true;
	}


	protected void refresh() {

    GameCanvas2 c = canvas;
	if (c!=null) {
		c.stop();
		c.destroy();

		thread = null;
	  }

      // init rereads every parameter and builds a new canvas. start() relaunches the loader only
      // if stopped is true.
      init();
	  start();
	}


	public void run() {

		// Works on a snapshot, so a concurrent goCanvas swap cannot change which canvas this
		// thread loads and starts.
		GameCanvas2 c = canvas;
		if (c == null) {
			thread = null;
			return;
		}

		try {
	
		if (!c.isLoaded()) {
			MediaTracker tracker = new MediaTracker(this);
			repaint();

			// If either load step fails, loadFailed is set and the thread returns without starting
			// the canvas.
			if( !c.initGame() || !c.initGameCanvas2( tracker, adImage ) ) {
				loadFailed=true;
				return;
			} else {
				if (stopped)
					return;
			}
		}

	  } catch (Throwable e) {
		// After an unexpected error the code falls through, so the canvas is still started unless
		// the applet was stopped.
		c.setFatalMessage("An unexpected error occured while loading game.\n"); 
		System.out.println(e.toString());
		e.printStackTrace();
	  }


		// stop() may have run while loading was in progress.
		if (stopped)
			return;

		repaint();

		c.normalCursor();

		c.start();
	}

	public void init() {
		URL codeBase = null;

		Class cls = null;
		GameCanvas2 c2 = null;

		String gameClsPath = null;
		String gameData = null;

		int gameID = -1;

		String host = getCodeBase().getHost();

		setBackground(Color.black);
		setForeground(Color.white);

		System.out.println("Init Super2 2.4");

		{
			try {
				codeBase = getCodeBase();

				// GAMEID is parsed first, so a bad value such as "abc" skips the rest of this
				// block and leaves the later settings at their defaults.
				String sGameID = getParameter("GAMEID");
				if (sGameID != null) {
					gameID = Integer.parseInt(sGameID);
				} 

				
				gameData = getParameter("DATAFILE");

				String sCanvas = getParameter("CANVAS");
				if (sCanvas != null) {
					flags = InkUtil.getGameCanvasType(this,sCanvas);
					if (flags != 0) 
						gameClsPath = sCanvas;
				}

				String sPoint  = getParameter("POINTMODE");
				if (sPoint!=null) {
					dollarMode = !(sPoint.equalsIgnoreCase("true") ||
								   sPoint.equalsIgnoreCase("yes") ||
								   sPoint.equals("1"));
				}

				
				xtraCopy = getParameter("XTRACOPY");
				
				// advertising: clicking the applet opens the ad URL
				adUrl = getParameter("ADURL");
				adImage = getParameter("ADIMAGE");
				String sAdSecs = getParameter("ADSECS");
				if (sAdSecs!=null)
					adSecs = Integer.parseInt(sAdSecs);

				Color bc = readColor("BGCOLOR", Color.black);
				Color fc = readColor("TEXTCOLOR", Color.white);
				// Identical background and text colors would make text invisible, so both revert
				// to white on black.
				if (bc.equals(fc)) {
					bc = Color.black;
					fc = Color.white;
				}
				setBackground(bc);
				setForeground(fc);
	
				
			} catch(NumberFormatException e) {
				System.out.println("Invalid params");
			}
		}
		
		// no host: running locally
		if ( host==null || host.length() == 0 )
			flags = 1;

		// create the user object 
		user = InkUtil.getUser( this, host, flags );

		// now redo flags..
		if (flags == 0)
			gameClsPath = null;
		
		// Without a CANVAS class, or with flags ending at zero, only a message is printed and no
		// game canvas exists.
		if (gameClsPath == null) {
			System.out.println( "Please Contact PlayDen, Inc. for configuration instructions." );
		} else {
			try {
				cls = Class.forName(gameClsPath);
				c2 = (GameCanvas2) cls.newInstance();
				// initialize, immediately the correct canvas
				c2.InitCanvas( codeBase, user, gameData, gameID );

				goCanvas( c2 );
			} catch(ClassNotFoundException e) {
				// fall back to the buy link
				e.printStackTrace();
				// Posting "casino" makes action() send the browser to the buy link.
				postEvent(new Event(this, Event.ACTION_EVENT, "casino"));
			} catch(InstantiationException e) {
				e.printStackTrace();
				postEvent(new Event(this, Event.ACTION_EVENT, "casino"));
			} catch(IllegalAccessException e) {
				e.printStackTrace();
				postEvent(new Event(this, Event.ACTION_EVENT, "casino"));
			}
		}
	}

	/**
	 * Flag value 2 suppresses the default link, so goMainLink falls through to CASINO. For
	 * example, flags 6 returns null, while flags 1 returns the default link.
	 */
	protected final String getCasinoLink() {
		if ((flags & 2 )==0) 
			return "http://www.playden.example";
		return null;
	}
	
	public void soundEnable(boolean tf) {
		GameCanvas c = canvas;
		if (c!=null) {
		  // Does nothing when no canvas has been installed.
		  c.enableSound( tf ); 
		}
	}   
} // end of class
