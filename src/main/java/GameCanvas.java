import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	// Data table read from the application's resources.
	public static byte[] dataTable;

	private int            screenNumber;
	private long           frameTime,     lastFrameTime;
	private boolean        needsInit,     needsBackground;
	private GameScreen     gameScreen;
	private SolitaireScreen solitaireScreen;
	private volatile Thread gameThread = null;
	private static int     frameDelay = 25;
	private int            canvasWidth,   canvasHeight;
	public  int 	       pendingRedraws;

	// Drawing offset and border margins.
	public int            offsetX,       offsetY;
	public static int      marginX = 32,  marginY = 56;

	// Hit test area.
	public int             pointerX,      pointerY;
	public boolean         tapped, overLeftButton, overRightButton, pointerDown;
	public  int            button1X, button1Y, button1W, button1H;
	public  int            button2X, button2Y, button2W, button2H;

	// Border sprite sheets.
	public SpriteSheet     mainSheet, topRightSheet, bottomLeftSheet, bottomRightSheet;
	public static boolean spritesLoaded;

	// Whether the data table defines a custom layout.
	public static boolean customLayout;

	// Key codes read from the data table.
	public static final int leftKey   = readByte(20);
	public static final int rightKey  = readByte(21);
	public static final int backKey  = readByte(29);
	public static final int fireKey  =readByte(30);

	// Defined coordinates
	public static final int presetX = readByte(34) & 0xff;
	public static final int presetY = readByte(35) & 0xff;

	// Level picture count and the menus' backdrop picture number.
	public static final int pictureCount = readByte(31);
	public static final int backdropNumber = readByte(32);


	// Constructor.
	public GameCanvas(int screenNumber) {
		this.screenNumber = screenNumber;
		needsInit       = true;
		needsBackground = true;

		// Initialize game parameters.
		gameScreen      = null;
		solitaireScreen = null;
		frameTime       = 0;
		lastFrameTime   = 0;
		canvasWidth     = 0;
		canvasHeight    = 0;
		offsetX         = 0;
		offsetY         = 0;
		pendingRedraws  = 1;
		pointerX        = 0;
		pointerY        = 0;
		overLeftButton = false;
		button1X        = 0;
		button1Y        = 0;
		button1W        = 0;
		button1H        = 0;
		overRightButton = false;
		button2X        = 0;
		button2Y        = 0;
		button2W        = 0;
		button2H        = 0;
		pointerDown     = false;
		tapped = false;

		setFullScreenMode(true);
	}

	// Pointer button hit test.
	protected final void updateHover() {
		// Strict comparisons, so points on a button's edge do not count as over it.
		overLeftButton = (pointerX > button1X && pointerY > button1Y && pointerX < button1X+button1W && pointerY < button1Y+button1H);
		overRightButton = (pointerX > button2X && pointerY > button2Y && pointerX < button2X+button2W && pointerY < button2Y+button2H);
	}

	// Forward a key event to the active screen.
	private void dispatchAction( boolean isKeyPress, int keyCode, int gameKeyCode ) {
		if ( solitaireScreen != null ) {
			if ( isKeyPress ) {
				solitaireScreen.handleKeyPress( keyCode, gameKeyCode );
			} else {
				solitaireScreen.handleKeyRelease( keyCode, gameKeyCode );
			}
		}
		if ( gameScreen != null ) {
			if ( isKeyPress ) {
				gameScreen.handleKey( keyCode, gameKeyCode );
			} else {
				gameScreen.handleKeyRelease( keyCode, gameKeyCode );
			}
		}
	}

	public static final int getFrameDelay () {
		return frameDelay;
	}

	/**
	 * Big-endian unsigned 16-bit value: bytes 0x01, 0x40 give 320.
	 */
	public static final int readShort(int byteOffset) {
        return ((readByte(byteOffset) & 0xFF) << 8) + (readByte(byteOffset + 1) & 0xFF);
    }

	/**
	 * Offsets past the end of the table read as 0. The table is loaded on first use, which happens
	 * during class initialization because the static key and layout fields call this.
	 */
	public static final int readByte(int i) {
        if (dataTable == null) {
            dataTable = GameMidlet.readDataTable();
        }
        return i < dataTable.length ? dataTable[i] : 0;
    }
     // Translate the key code to a game action and forward it.
        private void dispatchKey( boolean isKeyPress, int keyCode ) {
		  	int gameKeyCode = 0;
			try {
				// getGameAction can throw for codes that map to no action; the game action then
				// stays 0.
				gameKeyCode = getGameAction(keyCode);
			} catch(Exception e) {
			}
			dispatchAction( isKeyPress, keyCode, gameKeyCode );
        }

	private void loadSheets() {
		mainSheet = new SpriteSheet(0, "/k78.hex");
		// The other three sheets are loaded only when the main sheet has frames.
		if (mainSheet.getFrameCount() > 0) {
			spritesLoaded = true;
			topRightSheet = new SpriteSheet(0, "/k79.hex");
			bottomLeftSheet = new SpriteSheet(0, "/k80.hex");
			bottomRightSheet = new SpriteSheet(0, "/k81.hex");
		}
	}

	// Draw the border sprites: the four corner quarters, or a custom layout.
	public final void drawBorder( Graphics g ) {
		if ( mainSheet.getFrame( 0 ) != null ) {
		   if ( !customLayout && !spritesLoaded) {
				// Draw the four corner quarters, two frames each.
				mainSheet.drawFrame(g, 0, -marginX, -marginY);
				mainSheet.drawFrame(g, 1, -marginX, -marginY);
				// 88 and 104 are half of the 176x208 play area.
				topRightSheet.drawFrame(g, 0, 88, -marginY);
				topRightSheet.drawFrame(g, 1, 88, -marginY);
				bottomLeftSheet.drawFrame(g, 0, -marginX, 104);
				bottomLeftSheet.drawFrame(g, 1, -marginX, 104);
				bottomRightSheet.drawFrame(g, 0, 88, 104);
				bottomRightSheet.drawFrame(g, 1, 88, 104);
			} else {
				// Draw game background image in a customized way.
				mainSheet.drawFrame(g, 0, 0-marginX, 0-marginY);
				topRightSheet.drawFrame(g, 0, mainSheet.getFrameWidth()-marginX, 0-marginY);
				bottomLeftSheet.drawFrame(g, 0, 0-marginX, mainSheet.getFrameHeight()-marginY);
				bottomRightSheet.drawFrame(g, 0, mainSheet.getFrameWidth()-marginX, mainSheet.getFrameHeight()-marginY);
			}
		}
	}

	// Set frame sleep time.
	public static final void setFrameDelay (final int time) {
		frameDelay = time;
	}

	// Set left button rectangle.
	protected final void setButton1(int x, int y, int w, int h) {
		button1X = x; button1Y = y; button1W = w; button1H = h;
	}

	// Set right button rectangle.
	protected final void setButton2(int x, int y, int w, int h) {
		button2X = x; button2Y = y; button2W = w; button2H = h;
	}

	// Switch to the screen with the given index; 0 keeps the current one.
	protected final void switchScreen(int index) {
		// Both screens are cleared before one is created, so at most one is non-null. Index 5
		// selects the solitaire screen.
		if ( index != 0 ) {
			GameMidlet.clearCache();
			// Drop the old screens and release memory.
			solitaireScreen = null;
			gameScreen = null;
			System.gc();
			setFrameDelay(25);

			this.screenNumber = index;
			if ( screenNumber == 5 ) {
				solitaireScreen = new SolitaireScreen( );
			} else {
				gameScreen = new GameScreen( screenNumber );
			}

			frameTime = System.currentTimeMillis();

			// Redraw the border on the next frames.
			pendingRedraws += 2;
		}
	}

	// Save the game state when the canvas is hidden.
	protected final void hideNotify () {
		GameMidlet.saveState();
	}

	// Receive key press event.
	protected final void keyPressed (int keyCode) {
		dispatchKey(true, keyCode);
	}

	protected final void keyReleased (int keyCode) {
		dispatchKey(false, keyCode);
	}

	// Paint the current frame.
	protected final void paint (Graphics g) {
		// Clears the screen once, with a fill large enough for any canvas.
		if (this.needsBackground) {
			this.needsBackground = false;
			g.setColor(0);
			g.fillRect(0, 0, 1024, 1024);
		}
		if (needsInit) {
			needsInit = false; // Set to prevent re-entering.
			canvasWidth     = readShort(36); // Screen size from the data table; zero means use the canvas size.
			canvasHeight    = readShort(38);
			// Only the width is tested; a zero width replaces the height too.
			if ( canvasWidth == 0 ) {
				canvasWidth = this.getWidth();
				canvasHeight= this.getHeight();
			}
			// The data table defines a custom layout.
			if ( presetX > 0 || presetY > 0 ) {
				customLayout = true;
				marginX= presetX;
				marginY = presetY;

				loadSheets();
			}
			// Default layout.
			else {
				// Load the corner quarters; without them, use parts of the last sheet.
				loadSheets();
				// Without the separate corner sheets, four sheets are built from one file at
				// different starting values.
				if (!spritesLoaded) {
					mainSheet = new SpriteSheet(0, "/k81.hex");
					topRightSheet = new SpriteSheet(32, "/k81.hex");
					bottomLeftSheet = new SpriteSheet(1024, "/k81.hex");
					bottomRightSheet = new SpriteSheet(1056, "/k81.hex");
				}
			}

			switchScreen(screenNumber);

			// Calculate the offset coordinates.
			if ( customLayout ) {
				offsetX = presetX;
				offsetY = presetY;
			} else {
				// Centres the 176x208 play area. A 240x320 canvas gives offsets 32 and 56, the
				// default margins. A canvas smaller than the play area gives negative offsets.
				offsetX = ( canvasWidth-176 )>>1;
				offsetY = ( canvasHeight-208 )>>1;
			}
		}
		g.translate( offsetX, offsetY );
		try {
			int nextScreen = 0;

			if ( gameScreen != null ) {
				++gameScreen.frameCounter;
			}

			if (gameScreen != null) {
				nextScreen = gameScreen.getNextScreen();
			}

			if ( solitaireScreen != null ) {
				nextScreen = solitaireScreen.getPendingAction();
			}

			switchScreen( nextScreen ); // Switch screens if requested.

			// Redraw the border if needed.
			if (pendingRedraws > 0) {
				--pendingRedraws;
				// After the translate, this clip covers the whole canvas, so the border can draw
				// into the margins.
				g.setClip( -offsetX, -offsetY, canvasWidth, canvasHeight );
				drawBorder( g );
			}

			// Screens draw only inside the 176x208 play area.
			g.setClip( 0, 0, 176, 208 );
			if ( gameScreen != null ) {
				gameScreen.render( g );
			}
			if ( solitaireScreen != null ) {
				solitaireScreen.paint( g );
			}
  		} catch (Exception e) {
        }
        g.translate( -offsetX, -offsetY );
	}

	protected final void pointerDragged(int x, int y) {
		updatePointer(x, y);
	}

	protected final void updatePointer (int x, int y) {
		pointerX = x-offsetX;
		pointerY = y-offsetY;
		updateHover();
	}

	protected final void pointerPressed (int x, int y) {
			pointerX = x-offsetX; pointerY = y-offsetY;

			updateHover();
			if (solitaireScreen != null) {
				solitaireScreen.onPointerDown(pointerX, pointerY, overLeftButton || overRightButton);
			}
			pointerDown = true;
	}

	protected final void pointerReleased (int x, int y) {
		// Hover flags are not recomputed here; they keep the values from the last press or drag.
		pointerX = x - offsetX; pointerY = y - offsetY;
		// The solitaire screen handles the release first. Only when it returns false does a tap on
		// a button act as that soft key.
		if (solitaireScreen != null && !solitaireScreen.onPointerReleased(pointerX, pointerY, overLeftButton || overRightButton)) {


			if ( overLeftButton ) {
				// Tapping a button area acts as its soft key.
				keyPressed( leftKey );   keyReleased( leftKey );
			} else if ( overRightButton ) {
				keyPressed( rightKey );  keyReleased( rightKey );
			}
		}
		if (gameScreen != null) {
			if (overLeftButton) {
				keyPressed(leftKey);
				keyReleased(leftKey);
			} else if (overRightButton) {
				keyPressed(rightKey);
				keyReleased(rightKey);
			}
		}
		pointerDown = false;
		tapped = true;
	}


	// Game loop.
	public final void run () {
		boolean ran = false;
		try {
			final Thread currentThread = Thread.currentThread();
			// The loop ends once stop() clears gameThread or start() replaces it. The old thread
			// finishes its current wait first.
			while ( currentThread == gameThread ) {
				ran = true;
				frameTime = System.currentTimeMillis();
				long spareTime = 0;
				// A gap over 2.5 s between frames saves the state before continuing.
				if (lastFrameTime != 0 && frameTime-lastFrameTime > 2500) {
					GameMidlet.saveState();
				}
				lastFrameTime = frameTime;
				if (gameThread != null) {
					// Execute drawing process.
					repaint();
					serviceRepaints();
				}
				spareTime = (frameTime+frameDelay)-System.currentTimeMillis();
				if (spareTime <= 0) spareTime = 2;
				synchronized (this) {
                    // Sleep until the next frame.
					wait( spareTime );
				}
			}
		} catch (Exception e) {
        }
        // Quits only if at least one frame ran, so a thread that was already replaced exits
        // quietly.
        if (ran) GameMidlet.quit();
	}

	protected final void sizeChanged (int w, int h) {
		// Offsets are not recomputed on resize; only the border is redrawn.
		pendingRedraws+=3;
		GameMidlet.saveState();
	}

	// Start running game.
	public final synchronized void start() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final synchronized void stop() {
		try { if (solitaireScreen != null) solitaireScreen.resetGameEngine(); } catch (Exception e) { }
		gameThread = null;
	}
}
