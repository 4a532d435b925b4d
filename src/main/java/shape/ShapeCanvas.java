/*
 * Runs a timed shape-matching game on a sprite canvas: rows of target slots scroll endlessly
 * across a board, a tray of six spare shapes slides in from the right, and the player moves a
 * picked shape onto a slot showing the same silhouette. setData reads the layout numbers and
 * builds fixed pools of sprites once; startLevel then deals each level's slot pieces and tray
 * deck, and setState drives a small state machine (start, playing, level done, time up, paused,
 * end prompt). processEvent hands saved mouse events to the mouse handlers, while nextFrame
 * advances the shown score, animations, row scrolling, the countdown and level or game end.
 * keyDown, onMouseDown, onMouseUp and nextFrame are synchronized on the canvas, and their
 * play-state branches also take pauseLock.
 */
package shape;

import inknet.User;

import java.awt.Event;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.Random;

import sprite.AnimateSprite;
import sprite.ButtonSprite;
import sprite.DataLoader;
import sprite.FancyHelper;
import sprite.GameCanvas2;
import sprite.NumberSprite;
import sprite.Sprite;
import sprite.SpriteBase;

/**
 * All board, tray and scoring state lives in fields; slots[k] and shapes[k] pair by index, with
 * row k / groupSize, and only the first slotCount of the 100 pooled entries are in play each
 * level.
 */
public class ShapeCanvas extends GameCanvas2
{
	private final boolean debugFlag = false;
	private int cfg0=0;
	private int cfg1=0;
	private int cfg2=0;
	private int cfg3=0;
	private int pieceTypes=0; // number of different shape types
	private int boardLeft=0,boardTop=0; // slots
	private int boardWidth=0,boardHeight=0;
	private int boardRight=0,boardBottom=0;
	private int trayX=0,trayY=0; // spare shapes
	private int trayWidth=0,trayHeight=0;
	private int trayRight=0,trayBottom=0;
	private int shapeWidth=0,shapeHeight=0; // slots
	private int hotWidth=0,hotHeight=0; // tray
	/**
	 * Game phase: 0 start screen, 1 playing, 2 level complete, 3 time-up countdown, 4 paused, 5
	 * end prompt with yes and no buttons; it is written only by setState, after that method's
	 * entry actions.
	 */
	volatile int state = 0;
	private int bonusIndex=0;
	private int bonusDx[],bonusDy[];
	private int lastMatchedPiece,matchStreak; // consecutive matches of the same shape
	private int cycleTimer,spawnCount; // cycling the special tiles
	private int doubleCount,tripleCount; // for level generation
	private int typeAEvery,typeBEvery; // type A=animated, B=cycling
	private int bonusTimers[]; // floating scores, bonus time
	private int groupDrop[]; // lower groups after clearing
	private int deck[]; // nextone tray, nonspecial tiles
	private int deckPos; // position in shape deck
	/**
	 * Frames of each type are contiguous: typeStart is the prefix sum of typeLength, e.g. lengths
	 * 3, 4, 2 give starts 0, 3, 7; frames at or past the last type's start are the wildcard whole
	 * shape.
	 */
	private int typeStart[]; // shapes types and positions
	private int typeLength[]; // shapes types and positions
	/**
	 * specialFrames holds the level's deckKinds piece frames, which fill the slots and the deck
	 * and are cycled by special tray tiles; timeLeft drops by one each time timerTick counts down
	 * 28 frames.
	 */
	private int specialFrames[],timeLeft,timerTick,trashTimer;
	/**
	 * Scroll step factor: rows move moveUnit*2 pixels every second frame, raised to 2 and then 4
	 * as rows are cleared.
	 */
	private int moveUnit;
	/**
	 * Slots filled this level; reaching slotCount completes the level, and a cleared row hiding
	 * its shapes does not lower it.
	 */
	private int filledCount;
	private int dealtTypes[];
	private int deckKinds,slotCount;
	private int bonusPercent=0;	// bonus percentage for current shape
	private int groupSize,clearedGroups=0; // stats
	/**
	 * Pool indices of the leftmost and rightmost slot in each row; both stay within that row's
	 * range g*groupSize to (g+1)*groupSize-1 and wrap as slots are recycled.
	 */
	private int groupHead[],groupTail[]; // ends of each scrolling row
	private int groupCount,score=0,level=0,endTimer=0;
	private boolean bonusShown,trashReturning,pickedSpecial;
	private boolean specialTile[],slotWasVisible[],shapeWasVisible[],rowMovesLeft[];
	private boolean clearSoundPlayed, rowCleared[], dragging;
	private Random random;
	private long lastClickTime;
	private Sprite spareSprite = null;
	private Sprite bonusTexts[];
	private Sprite endGameDialog,dialogBackground,startDialog;
	private NumberSprite bonusNumbers[],scoreNumbers,levelNumbers,timerNumbers;
	private AnimateSprite dialogMessages,hotShape,shapes[],spareShapes[],trash;
	private SlotSprite slots[];
	private ButtonSprite continueButton,startButton,pauseButton,resumeButton,
		yesButton,noButton;
	/**
	 * Taken by keyDown, onMouseDown and nextFrame during play so pausing, picking and scrolling do
	 * not interleave.
	 */
	private Object pauseLock = new Object();
	private boolean handCursorOn = false;
	private Rectangle slotBounds = new Rectangle();
	private Rectangle trashBounds = new Rectangle();

	/**
	 * Points for any fill before the percentage bonus: level 1 gives (7+3)*10 = 100, level 5 gives
	 * 220.
	 */
	private int basePoints()
	{
		return (7+level*3)*10;
	}

	/**
	 * Acts only in states 1 and 4. Pausing hides the in-play slots and shapes and records which
	 * were shown, so resuming restores exactly that set rather than the whole pool.
	 */
	private void togglePause()
	{
		if (state == 1)
		{
			for (int i=0;i<slotCount;i++)
			{
				if (slots[i].visible())
				{
					slots[i].show(false);
					slotWasVisible[i] = true;
				}
				else
				{
					slotWasVisible[i] = false;
				}

				if (shapes[i].visible())
				{
					shapes[i].show(false);
					shapeWasVisible[i] = true;
				}
				else
				{
					shapeWasVisible[i] = false;
				}
			}
			setState(4);
			return;
		}

		if (state == 4)
		{
			for (int i=0;i<slotCount;i++)
			{
				if (slotWasVisible[i])
					slots[i].show(true);
				if (shapeWasVisible[i])
					shapes[i].show(true);
			}
			setState(1);
			return;
		}
	}

	/**
	 * Dispatches m_saveEvent, stored through setEvent (which mouseUp calls only while dragging),
	 * to the handler for its type; other event kinds are ignored and the result is always true.
	 */
	public boolean processEvent()
	{
		if (m_saveEvent != null)
		{
			Event evt = m_saveEvent;
			if (evt.id == Event.MOUSE_DOWN)
				onMouseDown(evt);
			else if (evt.id == Event.MOUSE_UP)
				onMouseUp(evt);
			else if (evt.id == Event.MOUSE_MOVE || evt.id == Event.MOUSE_DRAG)
				onMouseMove(evt);
		}
		return true;
	}

	/**
	 * Lets the shown score roll toward the real one in steps scaled to the gap, then drifts and
	 * expires the floating bonus labels.
	 */
	private void updateBonusEffects()
	{
		int base = scoreNumbers.getNumber();
		if (score > base)
		{
			// Example: shown 0, score 250: a gap over 100 adds 91 twice to 182, then 9 per frame
			// up to 245, and the last gap of 5 snaps to 250.
			if (score > base + 10000)
				base += 9111;
			else if (score > base + 1000)
				base += 911;
			else if (score > base + 100)
				base += 91;
			else if (score > base + 10)
				base += 9;
			else if (score > base)
				base = score;
			scoreNumbers.setNumber(base);
		}

		// Each of the five pooled labels moves by its own dx, dy per frame until the 50-frame
		// timer set by showBonus runs out.
		for (int i = 0; i < 5; i++)
			if (bonusTexts[i].visible())
			{
				bonusTimers[i]--;
				bonusTexts[i].setPosition(bonusTexts[i].getX()+bonusDx[i],bonusTexts[i].getY()+bonusDy[i]);
				bonusNumbers[i].setPosition(bonusNumbers[i].getX()+bonusDx[i],bonusNumbers[i].getY()+bonusDy[i]);
				if (bonusTimers[i] <= 0)
				{
					bonusTexts[i].show(false);
					bonusNumbers[i].show(false);
				}
			}
	}

	/**
	 * With nothing held, updates button hover and the hand cursor; while holding, the held shape
	 * follows the pointer.
	 */
	private boolean onMouseMove(Event evt)
	{
		boolean hotSpot = false;


		if (!hotShape.visible())
		{
			SpriteBase btn;
			for (int i = 0; i < m_vecSprites.size(); i++)
			{
				btn = getSprite(i);
				if (btn instanceof ButtonSprite && ((ButtonSprite)btn).enabled())
					hotSpot = ((ButtonSprite)btn).onMouseMove(evt.x,evt.y) || hotSpot;
			}
		}
		else
		{
			boolean wholeShape = hotShape.getFrame() >= typeStart[pieceTypes-1];
			// A wildcard whole shape is placed with its corner at the pointer; other shapes are
			// centred on it by half the hot size.
			if (wholeShape)
				hotShape.setPosition(evt.x,evt.y);
			else
				hotShape.setPosition(evt.x-hotWidth/2,evt.y-hotHeight/2);
		}

		if (hotSpot != handCursorOn)
		{
			handCursorOn = hotSpot;
			if (handCursorOn)
				handCursor();
			else
				normalCursor();
		}
		return true;
	}

	/**
	 * Falls back to the data file shape.dat when no parameter data is given, then loads from
	 * baseURL.
	 */
	public void InitCanvas(URL baseURL, User user, String paramData, int nGameID)
	{
		super.InitCanvas(baseURL,user,paramData,nGameID);

		if (paramData == null || paramData.length() == 0)
			m_strDataFile = "shape.dat";

		loadDataFile(baseURL);
	}

	/**
	 * Runs every frame in any state: steps the trash can, loops wildcard frames and cycles special
	 * tray tiles.
	 */
	private void updateAnimations()
	{
		int frameNum;
		// trashTimer is set back to 1 after each step so the animation advances once per frame.
		// While trashReturning, the can steps forward to its last frame, then the dropped tile
		// passes from the front sprite to the back one; afterwards the can steps back to frame 0
		// and the back sprite is hidden.
		if (trashTimer > 0)
		{
			trashTimer--;
			frameNum = trash.getFrame();

			if (trashReturning)
			{
				if (frameNum == trash.getNumFrames()-1)
				{
					trash.setFrame(trash.getNumFrames()-1);
					((AnimateSprite) getSprite("trashback")).setFrame(((AnimateSprite) getSprite("trashfront")).getFrame());
					getSprite("trashfront").show(false);
					getSprite("trashback").show(true);
					trashReturning = false;
				}
				else
				{
					trash.setFrame(frameNum+1);
				}
				trashTimer = 1;
			}
			else
			{
				if (frameNum > 0)
				{
					trash.setFrame(frameNum-1);
					trashTimer = 1;
				}
				else
				{
					getSprite("trashback").show(false);
				}
			}
		}

		// Wildcard tiles loop through the last type's frames, wrapping from its last frame back to
		// its first.
		for (int i = 0; i < 6; i++)
			if (spareShapes[i].visible())
			{
				frameNum = spareShapes[i].getFrame();if (frameNum >= typeStart[pieceTypes-1])//whole shape
				{
					if (frameNum == typeStart[pieceTypes-1]+typeLength[pieceTypes-1] - 1)
						spareShapes[i].setFrame(typeStart[pieceTypes-1]);
					else
						spareShapes[i].setFrame(frameNum + 1);
				}
			}

		if (hotShape.visible())
		{
			frameNum = hotShape.getFrame();if (frameNum >= typeStart[pieceTypes-1])//whole shape
			{
				if (frameNum == typeStart[pieceTypes-1]+typeLength[pieceTypes-1] - 1)
					hotShape.setFrame(typeStart[pieceTypes-1]);
				else
					hotShape.setFrame(frameNum + 1);
			}
		}

		// Every 15 frames each visible special tile advances to the next entry of specialFrames,
		// wrapping with modulo deckKinds; a frame not found in the list is left as is.
		cycleTimer--;
		if (cycleTimer == 0)
		{
			cycleTimer = 15;
			for (int i = 0; i < 6; i++)
				if (spareShapes[i].visible() && specialTile[i])
				{
					frameNum = spareShapes[i].getFrame();
					for (int j = 0; j < deckKinds; j++)
						if (specialFrames[j] == frameNum)
						{
							spareShapes[i].setFrame(specialFrames[(j+1) % deckKinds]);
							break;
						}
				}//spareShapes[i].visible()
		}//cycleTimer == 0
	}

	/**
	 * Reads the integer data in a fixed order: four config values, board x, y, width, height, tray
	 * x, y, width, height, the type count, then one frame count per type. It then builds sprite
	 * pools by copying template sprites at the template's z position, hides the templates, and
	 * ends in the start state before handing on to the parent.
	 */
	public void setData(DataLoader data)
	{
		int i,dex = 0;

		// Without loaded data nothing is built and the parent is not called.
		if (m_nDataFile == null)
			return;

		random = new Random();
		cfg0 = m_nDataFile[dex++];
		cfg1 = m_nDataFile[dex++];
		cfg2 = m_nDataFile[dex++];
		cfg3 = m_nDataFile[dex++];
		boardLeft = m_nDataFile[dex++];
		boardTop = m_nDataFile[dex++];
		boardWidth = m_nDataFile[dex++];
		boardHeight = m_nDataFile[dex++];
		// Right and bottom are inclusive: a board at x 10 with width 600 ends at 609.
		boardRight = boardLeft+boardWidth-1;
		boardBottom = boardTop+boardHeight-1;
		trayX = m_nDataFile[dex++];
		trayY = m_nDataFile[dex++];
		trayWidth = m_nDataFile[dex++];
		trayHeight = m_nDataFile[dex++];
		trayRight = trayX+trayWidth-1;
		trayBottom = trayY+trayHeight-1;
		pieceTypes = m_nDataFile[dex++];
		specialTile = new boolean[6];
		typeLength = new int[pieceTypes];
		typeStart = new int[pieceTypes];

		i = 0;
		for (int k = 0; k < pieceTypes; k++)
		{
			typeLength[k] = m_nDataFile[dex];
			typeStart[k] = i;
			i += typeLength[k];
			dex++;
		}

		slotWasVisible = new boolean[100];
		shapeWasVisible = new boolean[100];
		getSprite("trashback").show(false);
		getSprite("trashfront").show(false);
		scoreNumbers = (NumberSprite) getSprite("scoreNumbers");
		scoreNumbers.show(false);
		levelNumbers = (NumberSprite) getSprite("levelNumbers");
		levelNumbers.show(false);
		timerNumbers = (NumberSprite) getSprite("timerNumbers");
		timerNumbers.show(false);
		Rectangle boardRect = new Rectangle();
		boardRect.x = boardLeft;
		boardRect.y = boardTop;
		boardRect.width = boardWidth;
		boardRect.height = boardHeight;
		trash = (AnimateSprite) getSprite("trash");
		// The trash drop area is the trash sprite's bounds moved down 10 px and made 10 px
		// narrower.
		trashBounds.setBounds(trash.getBounding());
		trashBounds.y += 10;
		trashBounds.width -= 10;
		AnimateSprite shapeSprite = (AnimateSprite) getSprite("shape");
		SlotSprite testSlot = (SlotSprite) getSprite("slot");
		shapeWidth = shapeSprite.getWidth();
		shapeHeight = shapeSprite.getHeight();
		testSlot.show(false);
		slots = new SlotSprite[100];
		i = getSpriteZ(testSlot);
		// 100 slots and 100 shapes cap slotCount; five rows of the level table's largest size, 12,
		// use 60.
		for (int j = 0; j < 100; j++)
		{
			SlotSprite tmp = (SlotSprite) testSlot.copy();
			addSprite(null,tmp,i);
			slots[j] = tmp;
			slots[j].setClip(boardRect);
			slots[j].show(false);
		}
		hotWidth = shapeSprite.getWidth();
		hotHeight = shapeSprite.getHeight();
		shapeSprite.show(false);
		shapes = new AnimateSprite[100];
		spareShapes = new AnimateSprite[6];
		for (i = 0; i < 100; i++)
		{
			AnimateSprite tmp = (AnimateSprite) shapeSprite.copy();
			addSprite(null,tmp,getSpriteZ(shapeSprite));
			shapes[i] = tmp;
			shapes[i].setClip(boardRect);
			shapes[i].show(false);
		}
		for (i = 0; i < 6; i++)
		{
			AnimateSprite tmp = (AnimateSprite) shapeSprite.copy();
			addSprite(null,tmp,getSpriteZ(shapeSprite));
			spareShapes[i] = tmp;
			spareShapes[i].setClip(boardRect);
			spareShapes[i].show(false);
		}
		hotShape = (AnimateSprite) getSprite("hotShape");
		hotShape.show(false);
		Sprite testBonus = (Sprite) getSprite("bonusText"); //load text
		testBonus.show(false);
		NumberSprite testNumbers = (NumberSprite) getSprite("bonusNumbers"); //load numbers copy
		testNumbers.show(false);
		// Five label and number pairs form a ring reused by showBonus.
		bonusTexts = new Sprite[5];
		bonusNumbers = new NumberSprite[5];
		bonusDx = new int[5];
		bonusDy = new int[5];
		bonusTimers = new int[5];
		for (i = 0; i < 5; i++)
		{
			Sprite tmp = testBonus.copy();
			addSprite(null,tmp,getSpriteZ(testBonus));
			bonusTexts[i] = tmp;
			bonusTexts[i].setClip(boardRect);
			bonusTexts[i].show(false);
			NumberSprite tmpNumbers = (NumberSprite) testNumbers.copy();
			addSprite(null,tmpNumbers,getSpriteZ(testNumbers));
			bonusNumbers[i] = tmpNumbers;
			bonusNumbers[i].setClip(boardRect);
		}
		pauseButton = (ButtonSprite) getSprite("pauseButton");
		pauseButton.enable(false);
		resumeButton = (ButtonSprite) getSprite("resumeButton");
		resumeButton.enable(false);
		dialogBackground = (Sprite) getSprite("dialogBackground");
		dialogBackground.show(false);
		endGameDialog = (Sprite) getSprite("endGameDialog");
		endGameDialog.show(false);
		dialogMessages = (AnimateSprite) getSprite("dialogMessages");
		dialogMessages.show(false);
		// Dialog message and button positions in the data are offsets from their dialog, so they
		// are turned into canvas coordinates here once.
		dialogMessages.setPosition(dialogBackground.getX()+dialogMessages.getX(),dialogBackground.getY()+dialogMessages.getY());
		startDialog = (Sprite) getSprite("startDialog");
		continueButton = (ButtonSprite) getSprite("continueButton");
		continueButton.enable(false);
		continueButton.setPosition(continueButton.getX()+dialogMessages.getX(),continueButton.getY()+dialogMessages.getY());
		startButton = (ButtonSprite) getSprite("startButton");
		startButton.enable(false);
		startButton.setPosition(startButton.getX()+startDialog.getX(),startButton.getY()+startDialog.getY());
		yesButton = (ButtonSprite) getSprite("yesButton");
		yesButton.enable(false);
		yesButton.setPosition(yesButton.getX()+endGameDialog.getX(),yesButton.getY()+endGameDialog.getY());
		noButton = (ButtonSprite) getSprite("noButton");
		noButton.enable(false);
		noButton.setPosition(noButton.getX()+endGameDialog.getX(),noButton.getY()+endGameDialog.getY());

		setState(0);

// tell parent
		super.setData(data);
	}

	/**
	 * Refills the tray deck with two copies of each level frame and mixes it with 100 random
	 * swaps, restarting the read position at 0; deck must already have length 2*deckKinds.
	 */
	private void shuffleDeck()
	{
		deckPos = 0;
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < deckKinds; j++)
				deck[i * deckKinds+j] = specialFrames[j];
		for (int i = 0; i < 100; i++)
		{
			int a = Math.abs(random.nextInt()) % deck.length;
			int b = Math.abs(random.nextInt()) % deck.length;
			int c = deck[a];deck[a]=deck[b];deck[b]=c;
		}
	}

	/**
	 * Discards the front tray tile only once it has slid to within 250 px of the tray's left edge;
	 * it breaks the match streak, closes the gap, shows the tile falling into the trash and spawns
	 * a replacement.
	 */
	private void trashFirstTile()
	{
		if (spareShapes[0].getX()-trayX < 250)
		{
			int frame = spareShapes[0].getFrame();
			lastMatchedPiece = -1;
			spareShapes[0].show(false);
			shiftTiles(0);
			startTrashAnim(frame);
			spawnTile();
		}
	}

	/**
	 * Ends a drag by trying to place the held shape. The miss sound plays only if the press was
	 * over 500 ms ago, so a quick click that just picked a shape up leaves it in hand silently for
	 * a later click to place.
	 */
	private synchronized boolean onMouseUp(Event evt)
	{
		dragging = false;

		if (hotShape.visible())
		{
			pickSlot(evt);
			long now = System.currentTimeMillis();
			if (hotShape.visible() && now-lastClickTime > 500)
				playSound(3);
		}
		return true;
	}

	/**
	 * Draws a slot's image from the shape sheet frame it needs: the piece's silhouette in black on
	 * a banded fill whose colour depends on the row.
	 */
	private void buildPieceImage(SlotSprite s,int row)
	{
		AnimateSprite mp = (AnimateSprite) getSprite("shape");
		FancyHelper helper = mp.getFancy();
		int w = mp.getWidth();
		int h = mp.getHeight();
		int f = s.m_nPiece;
		int srcW = helper.getWidth();
		// Index of the frame's top-left pixel: column f % cols times frame width, plus whole sheet
		// lines for the frame row. E.g. 40x40 frames in 4 columns on a 160 px sheet put frame 6 at
		// 2*40 + 160*40 = 6480.
		int srcIx = f % mp.getCols() * mp.getWidth() + srcW * (f / mp.getCols() * mp.getHeight());
		int src[] = helper.getPixels();
		int rowColors[] = {0xFF990000,0xFF000099,0xFF996600,0xFF990099,0xFF009999};
		int colorSteps[] = {0x10000,1,0x10100,0x10001,0x101};
		int dst[] = new int[w*h];

		// The row selects one of five entries, so groupCount must not exceed 5.
		int colorStep = colorSteps[row];
		int color = rowColors[row];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				// A zero alpha byte marks background: the top line is grey, the bottom line white
				// and the rest the row colour; any opaque pixel becomes solid black.
				if ((src[srcIx + srcW * y + x] & ~0xffffff) == 0)//transparent
					dst[y * w + x] = (y==0) ? 0xFF666666 : ((y==h-1) ? 0xffffffff : color);
				else
					dst[y * w + x] = 0xff000000;
			}
			// The colour brightens by one step per pixel line in the channels chosen by colorSteps.
			// A channel starting at 0x99 would carry into the next byte past 103 lines.
			color += colorStep;
		}

		ColorModel cm = helper.getColorModel();
		MemoryImageSource pixelSource = new MemoryImageSource(w,h,cm,dst,0,w);
		s.setImage(Toolkit.getDefaultToolkit().createImage(pixelSource));
	}

	/**
	 * Throws the held shape away: breaks the match streak, plays the trash animation with the held
	 * frame and refills the tray.
	 */
	private void returnHotShape()
	{
		lastMatchedPiece = -1;
		hotShape.show(false);
		startTrashAnim(hotShape.getFrame());
		spawnTile();
	}

	/**
	 * Stores one row of the level table and allocates per-row arrays of size groups and per-kind
	 * arrays of size kinds, so it must run before the board is dealt.
	 */
	private void setLevelParams(int groups,int kinds,int size,int doubles,int triples,int aEvery,int bEvery)
	{
		groupCount = groups;
		groupSize = size;
		deckKinds = kinds;
		doubleCount = doubles;
		tripleCount = triples;
		typeAEvery = aEvery;
		typeBEvery = bEvery;

		groupHead = new int[groupCount];
		groupTail = new int[groupCount];
		rowMovesLeft = new boolean[groupCount];
		dealtTypes = new int[deckKinds];
		specialFrames = new int[deckKinds];
		rowCleared = new boolean[groupCount];
		groupDrop = new int[groupCount];
	}

	/**
	 * S toggles sound in any state once initialised. While paused any other key resumes; in play,
	 * space discards the held shape or else the front tray tile, and P pauses. Unhandled keys
	 * return false.
	 */
	public synchronized boolean keyDown(Event evt, int key)
	{
		if (!m_bInitDone)
			return false;

		switch (key)
		{
			case 's':
			case 'S':
				enableSound(!m_bSoundEnabled);
				return true;
		}

		switch (state)
		{
			case 4://paused
				togglePause();
				return true;
			case 1://level
				synchronized (pauseLock)
				{
					switch (key)
					{
						case ' '://pass
						{
							if (hotShape.visible())
							{
								returnHotShape();
							}
							else
							{
								trashFirstTile();
							}
							return true;
						}//case ' '
						case 'p':
						case 'P':
							togglePause();
							return true;
						default:
							break;
					}//end of switch(key)
				}//end of synchronized
				break;
			default:
				break;
		}//switch(state)

		return false;
	}

	/**
	 * Routes a press by state: the start button begins level 1 via startNewGame(0); in play a
	 * press pauses, trashes the front tile, picks a tray tile up or tries to place a held shape;
	 * continue deals the next level; no returns to the start screen and yes runs the casino
	 * command.
	 */
	private synchronized boolean onMouseDown(Event evt)
	{
		int fr,i;
		lastClickTime = System.currentTimeMillis();

		switch (state)
		{
			case 0:
			{
				if (startButton != null && startButton.hittest(evt.x,evt.y))
					startNewGame(0);
				break;
			}
			case 1:
			{
				synchronized (pauseLock)
				{
					if (pauseButton != null && pauseButton.hittest(evt.x,evt.y))
					{
						togglePause();
					}
					else if (!hotShape.visible() && trashBounds.inside(evt.x,evt.y))
					{
						trashFirstTile();
					}
					else
					{
						if (!hotShape.visible())
						{
							for (i = 0; i < 6; i++)
								if (spareShapes[i].getX() < boardRight && spareShapes[i].hittest(evt.x,evt.y) && spareShapes[i].visible())
								{
									spareShapes[i].show(false);
									fr = spareShapes[i].getFrame();
									hotShape.setFrame(fr);
									hotShape.show(true);
									hotShape.setPosition(evt.x-hotWidth/2,evt.y-hotHeight/2);
									if (specialTile[i])
										pickedSpecial = true;
									else
										pickedSpecial = false;

									dragging = true;
									playSound(0);
									shiftTiles(i);
									spawnTile();
									break;
								}
						}
						else
						{
							// A click while holding places the shape; if it is still held
							// afterwards nothing matched and the miss sound plays.
							pickSlot(evt);
							if (hotShape.visible())
								playSound(3);
						}
					}
				}
				break;
			}
			case 2:
			{
				if (continueButton != null && continueButton.hittest(evt.x,evt.y))
				{
					startLevel(level);
					setState(1);
				}
				break;
			}
			case 4:
			{
				if (resumeButton != null && resumeButton.hittest(evt.x,evt.y))
					togglePause();
				break;
			}
			case 5:
			{
				if (noButton.enabled() && noButton.hittest(evt.x,evt.y))
				{
					setState(0);
				}
				else if (yesButton.enabled() && yesButton.hittest(evt.x,evt.y))
				{
					waitCursor();
					m_user.runCommand("casino");
					normalCursor();
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Closes the gap at index b by moving each next visible tile's position, frame and special
	 * flag one index down; nextFrame then slides each tile to its new home x.
	 */
	private void shiftTiles(int b)
	{
		for (int k = b; k < 5; k++)
			if (spareShapes[k+1].visible())
			{
				specialTile[k] = specialTile[k+1];
				spareShapes[k].setPosition(spareShapes[k+1].getX(),spareShapes[k+1].getY());
				spareShapes[k].setFrame(spareShapes[k+1].getFrame());
				spareShapes[k].show(true);
				spareShapes[k+1].show(false);
			}
	}

	/**
	 * Shows the given frame on the trash front sprite and moves the can one frame forward, clamped
	 * at its last frame; updateAnimations carries on because trashReturning is set.
	 */
	private void startTrashAnim(int item)
	{
		trashTimer = 1;
		trashReturning = true;
		((AnimateSprite) getSprite("trashfront")).setFrame(item);
		getSprite("trashfront").show(true);
		getSprite("trashback").show(false);
		if (trash.getFrame() >= trash.getNumFrames()-1)
		{
			trash.setFrame(trash.getNumFrames() - 1);
		}
		else
		{
			trash.setFrame(trash.getFrame()+1);
		}
		dragging = false;
		playSound(2);
	}

	/**
	 * Only releases during a drag are queued through setEvent, for processEvent to hand to
	 * onMouseUp.
	 */
	public boolean mouseUp(Event evt, int x, int y)
	{
		if (dragging)
			setEvent(evt);

		return true;
	}

	/**
	 * Adds offset to the score and shows it on the next ring entry, centred over a shapeWidth-wide
	 * spot with the number 30 px lower; it lives 50 frames moving dx, dy each frame. A sixth bonus
	 * within that time reuses the oldest entry.
	 */
	private void showBonus(int offset,int x,int y,int dx,int dy)
	{
		bonusShown = true;
		score += offset;
		bonusTexts[bonusIndex].show(true);
		bonusTexts[bonusIndex].setPosition(x-(bonusTexts[0].getWidth()-shapeWidth)/2,y);
		bonusNumbers[bonusIndex].setNumber(offset);
		bonusNumbers[bonusIndex].show(true);
		bonusNumbers[bonusIndex].setPosition(x-(bonusNumbers[bonusIndex].getWidth()-shapeWidth)/2,y+30);
		bonusTimers[bonusIndex] = 50;
		playSound(9);
		bonusDx[bonusIndex] = dx;
		bonusDy[bonusIndex] = dy;
		bonusIndex = (bonusIndex + 1) % 5;
	}

	/**
	 * Every timer in this class counts frames, so their lengths depend on this rate.
	 */
	public boolean initGame()
	{
		m_nFrameRate = 50;

		return true;
	}

	/**
	 * Shared effects run first in every state, then per-state work, then the parent's frame
	 * handling.
	 */
	public synchronized void nextFrame()
	{
		updateBonusEffects();
		updateAnimations();

		switch (state)
		{
			case 1:
				synchronized (pauseLock)
				{
					int i;
					for (i=0;i<6;i++)
					{
						// Tray tiles slide left 15 px per frame to their home x, trayX +
						// shapeWidth*i, and are clamped so they never overshoot it.
						if (spareShapes[i].visible() && spareShapes[i].getX() > trayX+shapeWidth*i)
						{
							spareShapes[i].setPosition(spareShapes[i].getX()-15,trayY);
							if (spareShapes[i].getX() < trayX+shapeWidth*i)
								spareShapes[i].setPosition(trayX+shapeWidth*i,trayY);
						}
					}

					// Rows move only on odd frames. With every on-screen slot filled they scroll
					// 10 px to bring empty slots in; otherwise moveUnit*2.
					if ((m_nFrameCount & 0x01) == 0x01)
					{
						int v;
						if (areSlotsCleared())
						{
							v = 10;
							if (!clearSoundPlayed)
								playSound(7);
							clearSoundPlayed = true;
						}
						else
						{
							v = moveUnit*2;
							clearSoundPlayed = false;
						}

						for (int k=0;k<slotCount;k++)
						{
							int gdrop = 0;
							// A pending drop lowers the row by at most 10 px per step; the loop
							// below reduces groupDrop by the same amount.
							if (groupDrop[k/groupSize]>0)
								gdrop = (groupDrop[k/groupSize] >= 10) ? 10 : groupDrop[k/groupSize];
							if (rowMovesLeft[k/groupSize])
							{
								slots[k].setPosition(slots[k].getX()-v,slots[k].getY()+gdrop);
								shapes[k].setPosition(slots[k].getX(),slots[k].getY());
							}
							else
							{
								slots[k].setPosition(slots[k].getX()+v,slots[k].getY()+gdrop);
								shapes[k].setPosition(slots[k].getX(),slots[k].getY());
							}
						}

						// Rows loop endlessly: in a left-moving row, once the tail's right edge is
						// inside the board, the head slot moves just right of it and becomes the
						// new tail; head wraps within the row, e.g. with groupSize 7 row 1 wraps
						// from 14 back to 7. Right-moving rows do the mirror, moving the tail in
						// front of the head.
						for (int g=0;g<groupCount;g++)
						{
							if (rowMovesLeft[g])
							{
								if (slots[groupTail[g]].getX()+shapeWidth <= boardRight)
								{
									slots[groupHead[g]].setPosition(slots[groupTail[g]].getX()+shapeWidth,slots[groupTail[g]].getY());
									shapes[groupHead[g]].setPosition(slots[groupTail[g]].getX()+shapeWidth,slots[groupTail[g]].getY());
									groupTail[g] = groupHead[g];
									groupHead[g]++;
									if (groupHead[g] >= (g+1)*groupSize)
										groupHead[g] = g*groupSize;
								}
							}
							else//move last one to first slot
							{
								if (slots[groupHead[g]].getX() > boardLeft)
								{
									slots[groupTail[g]].setPosition(slots[groupHead[g]].getX()-shapeWidth,slots[groupHead[g]].getY());
									slots[groupTail[g]].setPosition(slots[groupTail[g]].getX(),slots[groupTail[g]].getY());
									shapes[groupTail[g]].setPosition(slots[groupHead[g]].getX()-shapeWidth,slots[groupHead[g]].getY());
									groupHead[g] = groupTail[g];
									groupTail[g]--;
									if (groupTail[g] < g*groupSize)
										groupTail[g] = (g+1)*groupSize-1;
								}
							}
						}
						for (int g=0;g<groupCount;g++)
						{//lower rows for cleared ones
							if (groupDrop[g]>0)
							{
								groupDrop[g]-=10;
								if (groupDrop[g]<0)
									groupDrop[g]=0;
							}
						}
					}//end of frame%2==1

					// The countdown drops by one every 28 frames; the last ten ticks play a
					// warning and reaching 0 starts the time-up sequence.
					timerTick--;
					if (timerTick == 0)
					{
						timeLeft--;
						if (timeLeft < 11 && timeLeft > 0)
							playSound(6);
						timerNumbers.setNumber(timeLeft);
						timerTick = 28;
						if (timeLeft == 0)
							setState(3);
					}//case timerTick == 0

					if (filledCount == slotCount)
					{
						setState(2);
					}
				}//synchronized
				break;
			// setState(3) sets endTimer to 150: the message shows at 100, the score is cashed out
			// at 90, and at 0 the dialog closes into the end prompt.
			case 3:
				endTimer--;
				if (endTimer == 0)
				{
					dialogBackground.show(false);
					dialogMessages.show(false);
					setState(5);
				}
				else if (endTimer == 90)
					m_user.cashOut(score);
				else if (endTimer == 100)
				{
					dialogMessages.show(true);
					dialogMessages.setFrame(2);
					dialogBackground.show(true);
				}
				break;
			default:
				break;
		}//end of switch (state)

		super.nextFrame();
	}

	/**
	 * Fills the first hidden tray index. A wildcard is given when typeAEvery is non-zero, divides
	 * spawnCount and the tray holds no special or wildcard tile; otherwise a cycling special tile
	 * under the same rule with typeBEvery; otherwise the next deck card. E.g. level 6 (53, 37)
	 * offers a special at spawn 37 and a wildcard at 53 if the tray is clear of both.
	 */
	private void spawnTile()
	{
		for (int i = 0; i < 6; i++)
			if (!spareShapes[i].visible())
			{
				boolean c = false;
				specialTile[i] = false;
				if (typeAEvery != 0 && noSpecialTilesLeft() && spawnCount % typeAEvery == 0)
				{
					spareShapes[i].setFrame(typeStart[pieceTypes-1]);
					c = true;
				}
				if (!c && typeBEvery != 0 && noSpecialTilesLeft() && spawnCount % typeBEvery == 0)
				{
					spareShapes[i].setFrame(specialFrames[0]);
					specialTile[i] = true;
					c = true;
				}
				if (!c)
				{
					spareShapes[i].setFrame(deck[deckPos]);
					deckPos++;
				}
				// The deck is reshuffled as soon as its last card is used, so deckPos stays a
				// valid index.
				if (deckPos == deck.length)
					shuffleDeck();
				spareShapes[i].show(true);
				spawnCount++;
				// A new tile starts at the tray's right edge, or directly behind the previous tile
				// while that one is still within one tile width of the edge, so arriving tiles
				// queue instead of overlapping.
				if (i == 0)
					spareShapes[i].setPosition(trayRight,trayY);
				else if (spareShapes[i-1].getX() < trayRight-hotWidth)
					spareShapes[i].setPosition(trayRight,trayY);
				else
					spareShapes[i].setPosition(spareShapes[i-1].getX()+hotWidth,trayY);
				break;
			}
	}

	/**
	 * Sets up level l+1, where l is the level just finished or 0 for a new game: resets streak,
	 * timer (100 ticks) and cleared count, applies the level table row, and deals a fresh board
	 * and tray.
	 */
	private void startLevel(int l)
	{
		pickedSpecial = false;
		lastMatchedPiece = -1;
		matchStreak = 1;
		clearSoundPlayed = false;
		level = l+1;
		levelNumbers.setNumber(level);

		m_user.runCommand("LEVEL "+level);

		timeLeft = 100;
		timerNumbers.setNumber(timeLeft);
		timerTick = 28;
		clearedGroups = 0;

		resetBonusPercent();

		// Table columns: rows, kinds of piece, slots per row, doubles, triples, wildcard interval,
		// special interval; an interval of 0 turns that tile off. Levels past 25 use the default
		// row.
		switch (level) //levels
		{
			case 1:
				setLevelParams(5,6,7,0,0,0,0);
				break;
			case 2:
				setLevelParams(5,8,8,0,0,0,0);
				break;
			case 3:
				setLevelParams(5,9,9,0,0,0,0);
				break;
			case 4:
				setLevelParams(5,9,10,0,0,0,0);
				break;
			case 5:
				setLevelParams(5,10,11,0,0,0,53);
				break;
			case 6:
				setLevelParams(5,11,11,0,0,53,37);
				break;
			case 7:
				setLevelParams(5,12,11,1,0,53,37);
				break;
			case 8:
				setLevelParams(5,12,12,1,1,53,37);
				break;
			case 9:
				setLevelParams(5,13,12,2,1,53,37);
				break;
			case 10:
				setLevelParams(5,14,12,0,1,53,37);
				break;
			case 11:
				setLevelParams(5,14,12,2,1,53,37);
				break;
			case 12:
				setLevelParams(5,14,12,3,1,53,37);
				break;
			case 13:
				setLevelParams(5,15,12,2,0,53,37);
				break;
			case 14:
				setLevelParams(5,15,12,2,2,53,37);
				break;
			case 15:
				setLevelParams(5,15,12,3,2,53,37);
				break;
			case 16:
				setLevelParams(5,16,12,0,2,53,37);
				break;
			case 17:
				setLevelParams(5,16,12,3,1,53,37);
				break;
			case 18:
				setLevelParams(5,16,12,5,1,53,37);
				break;
			case 19:
				setLevelParams(5,17,12,1,2,53,37);
				break;
			case 20:
				setLevelParams(5,17,12,1,3,53,37);
				break;
			case 21:
				setLevelParams(5,17,12,3,3,53,37);
				break;
			case 22:
				setLevelParams(5,18,12,2,2,53,37);
				break;
			case 23:
				setLevelParams(5,18,12,7,0,53,37);
				break;
			case 24:
				setLevelParams(5,18,12,5,2,53,37);
				break;
			case 25:
				setLevelParams(5,18,12,4,3,53,37);
				break;
			default:
				setLevelParams(5,18,12,6,2,53,37);
				break;
		}

		moveUnit = 1;

		int rowXdelta[] = new int[groupCount];

// reset slots
		slotCount = 0;
		filledCount = 0;
		for (int i = 0; i < 100; i++)
		{
			slots[i].show(false);
			shapes[i].show(false);
		}
// a group is a row of slots that is cleared once all of its slots are filled
		int groupWidth = groupSize*shapeWidth;
		for (int r = 0; r < groupCount; r++)
		{
			rowCleared[r] = false;
			groupDrop[r] = 0;
			groupHead[r] = slotCount;
			slotCount += groupSize;
			groupTail[r] = slotCount-1;
			// Each row starts shifted left by a random amount below groupWidth - boardWidth, so a
			// row must be wider than the board; even rows move left, odd rows right.
			rowXdelta[r] = Math.abs(random.nextInt()) % (groupWidth-boardWidth);
			rowMovesLeft[r] = (r % 2 == 0);
		}//using slotCount from now on

		int selSlots[] = new int[slotCount];

		// Draws frames from distinct random types, excluding the last (wildcard) type. While
		// triples remain, a type needs at least three frames and fills three entries with
		// consecutive frames; otherwise a pending double fills two. E.g. r = 2 in a 4-frame type
		// starting at 10 gives 12, 13, then 10.
		for (int m = 0; m < deckKinds; m++)
		{
			boolean needReGen = true;
			while (needReGen)
			{
				needReGen = false;
				dealtTypes[m] = Math.abs(random.nextInt()) % (pieceTypes-1);
				if (tripleCount > 0 && typeLength[dealtTypes[m]] < 3)
					needReGen = true;
				else
					for (int k = 0; k < m; k++)
						if (dealtTypes[m] == dealtTypes[k])
						{
							needReGen = true;break;
						}
			}
			int r = Math.abs(random.nextInt()) % typeLength[dealtTypes[m]];
			specialFrames[m] = typeStart[dealtTypes[m]]+r;
			if (tripleCount > 0)
			{
				dealtTypes[m+1] = dealtTypes[m];
				specialFrames[m+1] = typeStart[dealtTypes[m]]+(r+1) % typeLength[dealtTypes[m]];
				dealtTypes[m+2] = dealtTypes[m];
				specialFrames[m+2] = typeStart[dealtTypes[m]]+(r+2) % typeLength[dealtTypes[m]];
				m += 2;
				tripleCount--;
			}//makes a triple
			else if (doubleCount > 0)
			{
				dealtTypes[m+1] = dealtTypes[m];
				specialFrames[m+1] = typeStart[dealtTypes[m]]+(r+1) % typeLength[dealtTypes[m]];
				m++;
				doubleCount--;
			}//makes a double
		}

		// Each slot gets specialFrames[k % deckKinds] before shuffling, so counts differ by at
		// most one: level 1 deals 35 slots over 6 kinds, five kinds 6 times and one 5 times.
		for (int k = 0; k < slotCount; k++)
			selSlots[k] = specialFrames[k % deckKinds];

		for (int m = 0; m < 100; m++)
		{
			int a = Math.abs(random.nextInt()) % slotCount;
			int b = Math.abs(random.nextInt()) % slotCount;
			int c = selSlots[a];selSlots[a]=selSlots[b];selSlots[b]=c;
		}
// set up board positions
		int row = 0;
		int col = 0;
		// Slots are laid out row-major, row k / groupSize and column k % groupSize, each row's x
		// starting at its random shift.
		for (int k = 0; k < slotCount; k++)
		{
			slots[k].setPosition(boardLeft-rowXdelta[row]+col*shapeWidth,boardTop+shapeHeight*row);
			slots[k].m_nPiece = selSlots[k];
			buildPieceImage(slots[k],row);
			slots[k].show(true);
			col++;
			if (col == groupSize)
			{
				row++;
				col = 0;
			}
		}
// set up spare shape deck
		deck = new int[2*deckKinds];
		shuffleDeck();
		for (int i = 0; i < 6; i++)
		{
			specialTile[i] = false;
			spareShapes[i].setFrame(deck[deckPos]);
			spareShapes[i].setPosition(trayX+hotWidth*i,trayY);
			spareShapes[i].show(true);
			deckPos++;
		}
		hotShape.show(false);
		spawnCount = 6;
		cycleTimer = 15;
	}

	public boolean keyUp(Event evt, int key)
	{
		return true;
	}

	/**
	 * Enters play before dealing, resets the score and the shown score, and takes keyboard focus.
	 */
	private void startNewGame(int l)
	{
		setState(1);
		score = 0;
		startLevel(l);
		scoreNumbers.setNumber(score);
		levelNumbers.setNumber(level);
		requestFocus();
	}

	/**
	 * True when no visible slot within the board, widened by 15 px each side plus one tile on the
	 * left, is still empty; hidden slots of cleared rows do not count.
	 */
	private boolean areSlotsCleared()
	{
		int i = 0;
		while (i<slotCount)
		{
			if (slots[i].getX() > boardLeft-shapeWidth-15 && slots[i].getX() < boardRight+15 && slots[i].visible() && !shapes[i].visible())
				return false;
			i++;
		}
		return true;
	}

	/**
	 * Every fill earns this 140 percent of basePoints on top, and the value is set back after each
	 * fill.
	 */
	private void resetBonusPercent()
	{
		bonusPercent = 140;
	}

	/**
	 * Tries to drop the held shape into the slot under the pointer. A slot qualifies when it asks
	 * for this frame or the shape is a wildcard, is visible and empty, and lies mostly inside the
	 * board.
	 */
	private void pickSlot(Event evt)
	{
		for (int i = 0; i < slotCount; i++)
		{
			boolean wholeShape = hotShape.getFrame() >= typeStart[pieceTypes-1];
			SlotSprite testSlot = slots[i];
			if ((testSlot.m_nPiece == hotShape.getFrame() || wholeShape) && !shapes[i].visible() && testSlot.visible()
				&& testSlot.getX() > boardLeft-shapeWidth+3 && testSlot.getX() < boardRight-3)
			{//ok to fill
				slotBounds.reshape(testSlot.getX(),testSlot.getY(),testSlot.getWidth(),testSlot.getHeight());
				if (slotBounds.contains(evt.x,evt.y))
				{
					bonusShown = false;
					filledCount++;
					// At level 1: 100 + 140 * 100 / 100 = 240 points.
					score += basePoints() + (bonusPercent * basePoints() / 100);
					resetBonusPercent();
					// Filling the same piece as the last fill pays (4+level)*50 times the streak,
					// and the streak doubles: at level 1, 250, then 500, then 1000. A different
					// piece restarts the streak at 1.
					if (testSlot.m_nPiece == lastMatchedPiece)
					{
						showBonus((4+level)*50*matchStreak,testSlot.getX(),testSlot.getY(),rowMovesLeft[i/groupSize] ? -moveUnit : moveUnit,0);
						matchStreak += matchStreak;
					}
					else
					{
						lastMatchedPiece = testSlot.m_nPiece;
						matchStreak = 1;
					}
					// A tile that was cycling when picked adds (5+level)*250, which is 1500 at
					// level 1.
					if (pickedSpecial)
						showBonus((5+level)*250,testSlot.getX(),testSlot.getY(),rowMovesLeft[i/groupSize] ? -moveUnit : moveUnit,0);
					shapes[i].show(true);
					shapes[i].setPosition(testSlot.getX(),testSlot.getY());
					// The placed shape takes the slot's frame, so a wildcard shows as the slot's
					// piece and counts as that piece for the streak.
					shapes[i].setFrame(testSlot.m_nPiece);
					hotShape.show(false);
					dragging = false;
					if (!bonusShown)
						playSound(1);
					spawnTile();

					checkGroupCleared(i);
					break;
				}//end of hittest(slot)
			}
		}

		// If no slot took it, releasing over the trash discards it.
		if (hotShape.visible() && trashBounds.inside(evt.x,evt.y))
			returnHotShape();
	}

	/**
	 * False while any tray index holds a special flag or a wildcard frame, hidden indices included
	 * by their last frame and flag.
	 */
	private boolean noSpecialTilesLeft()
	{
		int i = 0;
		while (i < 6)
		{
			if (specialTile[i] || spareShapes[i].getFrame() >= typeStart[pieceTypes-1])
				return false;
			i++;
		}
		return true;
	}

	/**
	 * Runs the entry actions of newState (buttons, dialogs, sounds) and then records it; values
	 * outside 0 to 5 are only recorded.
	 */
	private void setState(int newState)
	{
		switch (newState)
		{
			case 0:
				pauseButton.enable(false);
				resumeButton.enable(false);
				yesButton.enable(false);
				noButton.enable(false);
				endGameDialog.show(false);
				startDialog.show(true);
				startButton.enable(true);
				requestFocus();
				break;
			case 1:
				startButton.enable(false);
				pauseButton.enable(true);
				resumeButton.enable(false);
				dialogMessages.show(false);
				scoreNumbers.show(true);
				levelNumbers.show(true);
				timerNumbers.show(true);
				startDialog.show(false);
				dialogBackground.show(false);
				continueButton.enable(false);
				break;
			case 2:
			{
				pauseButton.enable(false);
				resumeButton.enable(false);
				dragging = false;
				dialogBackground.show(true);
				dialogMessages.show(true);
				dialogMessages.setFrame(0);
				hotShape.show(false);
				playSound(4);
				continueButton.enable(true);
				// E.g. finishing level 1 with 40 ticks left adds 6*2500 + 250*40 = 25000.
				int timeBonus = (level+5)*2500+250*timeLeft;
				score += timeBonus;
				break;
			}
			case 3:
				playSound(5);
				hotShape.show(false);
				pauseButton.enable(false);
				endTimer = 150;
				break;
			case 4:
				pauseButton.enable(false);
				resumeButton.enable(true);
				dialogBackground.show(true);
				dialogMessages.show(true);
				dialogMessages.setFrame(1);
				break;
			case 5:
				yesButton.enable(true);
				noButton.enable(true);
				endGameDialog.show(true);
				break;
		}//switch newState
		state = newState;
	}

	/**
	 * Clears the row of the slot just filled once all its shapes are shown.
	 */
	private void checkGroupCleared(int lastFilled)
	{
		int g = (lastFilled/groupSize);
		boolean complete = true;
		for (int i=0;i<groupSize;i++)
			if (!shapes[g*groupSize+i].visible())
				complete = false;

		if (!complete)
			return;
		// groupTier is the row's place from the bottom among rows not yet cleared: with five rows
		// the bottom row is 1 and the top 5, less one per cleared row below.
		int groupTier = 5-g;
		for (int i=g+1;i<groupCount;i++)
			if (rowCleared[i])
				groupTier--;
		rowCleared[g] = true;
		clearedGroups++;
		// Scrolling speeds up after the second and the fourth cleared row.
		if (clearedGroups == 2)
			moveUnit = 2;
		else if (clearedGroups == 4)
			moveUnit = 4;
		playSound(8);
		// Row bonus: level 1, 60 ticks left, tier 1 gives 6*80*(1+3) = 1920; the label appears at
		// that tier's row and rises 5 px per frame.
		showBonus((level+5)*(20+timeLeft)*(groupTier*groupTier+3),boardLeft+3*shapeWidth,boardTop+shapeHeight*(5-groupTier)+shapeHeight/2,0,-5);
		for (int p = 0; p < groupSize; p++)
		{
			shapes[g*groupSize+p].show(false);
			slots[g*groupSize+p].show(false);
		}
		// Uncleared rows above gain a drop of one row height, which nextFrame plays out 10 px per
		// moving step.
		for (int p=0;p<g;p++)//drop the rows above by one row height
			if (!rowCleared[p])//lower the rows that are not cleared
				groupDrop[p]+=shapeHeight;
	}
}
