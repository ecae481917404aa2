/*
 * Draws and drives a 128x160 game canvas whose static fields, shared across the game, hold the
 * current screen, sub-state, score, ranks and timers. Every press goes through keyPressed, which
 * also follows two six-key sequences, into a two-slot synchronised queue that pollKey drains
 * according to the current screen. hideNotify stops sound and, through advanceState, saves the
 * screen into returnScreen and savedStepCounter before switching to a pause sub-state. showNotify clears keys and
 * marks the screen dirty on return. Helpers cover word-wrapped text, a countdown timer,
 * little-endian shorts and integer powers.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

	// Word-wraps text to maxWidth and draws it in white, centred on x = 64;
	// bit 0x2 of anchor centres the block vertically on y
	public static final void drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, int anchor) {
		int row, col, lineStart, lineEnd, lineCount, rowSpacing, lineWidth;
		String[] lines = new String[100];
		lineStart = 0;
		lineEnd = 0;
		lineCount = 0;
		lineWidth = 0;
		// Font.getFont(64, 0, 8) picks the proportional face, plain style and small size, and
		// every width below is measured with it.
		g.setFont(Font.getFont(64, 0, 8));
		Font font = g.getFont();
		// Adds each character's width in turn and remembers the last space as the break point, so
		// a line ends at a word boundary once the running width reaches maxWidth.
		for (col = 0; col < text.length(); col++) {
			char ch = text.charAt(col);
			lineWidth += font.charWidth(ch);
			if (ch == ' ') {
				lineEnd = col;
			}
			// The final character also forces a cut, with the break moved to the end of the text
			// so the tail is kept.
			if (lineWidth >= maxWidth || col == text.length() - 1) {
				if (col == text.length() - 1) {
					lineEnd = text.length();
				}
				lines[lineCount++] = text.substring(lineStart, lineEnd);
				// The next line starts after the break space, and the width of text already
				// scanned past it is carried over. Example: a break at 10 with col at 14 carries
				// the width of characters 11 to 13.
				lineStart = lineEnd + 1;
				lineEnd = 0;
				if (lineStart <= col) {
					lineWidth = font.stringWidth(text.substring(lineStart, col));
				} else {
					lineWidth = 0;
				}
			}
		}
		// The 0 * (lineCount - 1) term adds no gap, matching rowSpacing of 0.
		int totalHeight = font.getHeight() * lineCount + 0 * (lineCount - 1);
		rowSpacing = 0;
		int drawY = y;
		// With bit 0x2 set the block starts half its height above y; drawDisclaimer passes 0x3 and
		// y = 80, which centres the text on the 160-pixel screen.
		if ((anchor & 0x2) != 0) {
			drawY = y - (totalHeight >> 1);
		}
		for (row = 0; row < lineCount; row++) {
			g.setColor(0xffffff);
			// Anchor 17 is HCENTER | TOP, so each line is centred on x = 64 and hangs below drawY.
			g.drawString(lines[row], 64, drawY, 17);
			drawY += font.getHeight() + rowSpacing;
		}
	}

	// Disclaimer screen
	public static final void drawDisclaimer(Graphics g) {
		// Resets the clip to the full screen and clears it to black before the white text goes on.
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		drawWrappedText(g, "You are about to use a third party application that is not owned or developed by Nokia. Nokia shall have no liability for any aspect of the application whatsoever, including without limitation its performance, intellectual property rights or support. By continuing to play the game you acknowledge that you have read and understand, and that you agree to be bound by the terms above.", 64, 80, 108, 160, 0x3);
	}

	// Play timer updater
	public static final void updateTimer() {
		// While running, subtracts the time since the previous call from timeLeftMs and stores now
		// in bestTime for the next call. Example: 1000 ms left and 1200 ms elapsed gives -200,
		// which requests a redraw, dispatches event 63 and stops the countdown.
		if (GameScreen.isLoaded) {
			long now = System.currentTimeMillis();
			GameScreen.timeLeftMs -= now - GameScreen.bestTime;
			GameScreen.bestTime = now;
			if (GameScreen.timeLeftMs < 0) {
				GameScreen.needsRedraw = true;
				dispatchEvent(63);
				GameScreen.isLoaded = false;
			}
		} else {
			// When stopped, only the timestamp moves, so time spent stopped is not deducted once
			// isLoaded is true again.
			GameScreen.bestTime = System.currentTimeMillis();
		}
	}

	// Opens the full version URL from the application properties and exits
	public static final void openFullVersionUrl() {
		// platformRequest asks the device to open the property's URL, then the MIDlet is
		// destroyed; any exception is swallowed and skips the destroy.
		String url = ((MIDlet) GloftPSOL.midlet).getAppProperty("MIDLET-FULLVERSION-URL");
		try {
			((MIDlet) GloftPSOL.midlet).platformRequest(url);
			midlet.destroyApp(false);
		} catch (Exception e) {
		}
	}

	// Constructor
	public GameScreen() {
		// Passing false keeps ordinary key events delivered to keyPressed.
		super(false);
		setFullScreenMode(true);
		// Two slots match the limit pushKey enforces.
		keyQueue = new int[2];
		// The canvas's own run loop starts on a new thread as soon as it is built.
		new Thread(this).start();
		Display.getDisplay(GloftPSOL.midlet);
	}

	// Switches to game canvas and starts the game
	public final void showGameCanvas() {
		AudioManager.init(GloftPSOL.midlet, GloftPSOL.soundEnabled, 128, 160);
		// Slot 0 of the row tables depends on whether AudioManager reports a music player.
		if (!AudioManager.hasMusicPlayer()) {
			GameScreen.cardGroups[0] = GameScreen.cardRanks;
			GameScreen.activeTileRows[0] = GameScreen.rowStart;
		} else {
			GameScreen.activeTileRows[0] = GameScreen.rowEnd;
		}
		// The game starts at most once; the first start also needs hidden true, its initial value
		// or one set by allowRedraw or hideNotify, and later calls only redraw.
		if (GloftPSOL.started) {
			return;
		}
		if (hidden) {
			GloftPSOL.started = true;
			Display.getDisplay(GloftPSOL.midlet).setCurrent(this);
			init(GloftPSOL.midlet);
		}
		needsRedraw = true;
		repaint();
	}

	// Sets the hidden flag
	public final void allowRedraw() {
		hidden = true;
	}

	// Remembers the current state and switches to the pause menu
	private final void advanceState() {
		// Nothing happens while idleTicks is non-zero or on any listed screen or sub-state; those
		// are left as they are when the canvas is hidden.
		if (idleTicks != 0) {
			return;
		}
		if (GameScreen.screenState == 29) {
			return;
		}
		if (GameScreen.screenState == 11) {
			return;
		}
		if (GameScreen.screenState == 12) {
			return;
		}
		if (GameScreen.screenState == 30) {
			return;
		}
		if (GameScreen.screenState == 3) {
			return;
		}
		if (GameScreen.screenState == 25) {
			return;
		}
		if (GameScreen.screenState == 43) {
			return;
		}
		if (GameScreen.screenState == 44) {
			return;
		}
		if (GameScreen.screenState == 46) {
			return;
		}
		if (GameScreen.screenState == 28) {
			return;
		}
		if (GameScreen.screenState == 14) {
			return;
		}
		if (GameScreen.screenState == 15) {
			return;
		}
		if (GameScreen.screenState == 16) {
			return;
		}
		if (GameScreen.screenState == 17) {
			return;
		}
		if (GameScreen.screenState == 18) {
			return;
		}
		if (GameScreen.screenState == 19) {
			return;
		}
		if (GameScreen.screenState == 20) {
			return;
		}
		if (GameScreen.subState == 25) {
			return;
		}
		if (GameScreen.subState == 31) {
			return;
		}
		if (GameScreen.screenState == 35) {
			return;
		}
		if (GameScreen.screenState == 36) {
			return;
		}
		if (GameScreen.screenState == 37) {
			return;
		}
		if (GameScreen.screenState == 38) {
			return;
		}
		if (GameScreen.screenState == 51) {
			return;
		}
		if (GameScreen.screenState == 39) {
			return;
		}
		if (GameScreen.screenState == 40) {
			return;
		}
		if (GameScreen.screenState == 26) {
			return;
		}
		if (GameScreen.screenState == 55) {
			return;
		}
		if (GameScreen.screenState == 42) {
			return;
		} else {
			// Keeps the screen in returnScreen and stepCounter in savedStepCounter so they can be brought back after
			// the pause sub-state.
			GameScreen.returnScreen = GameScreen.screenState;
			GameScreen.savedStepCounter = GameScreen.stepCounter;
			GameScreen.needsRepaint = true;
			if (idleTicks != 0) {
				return;
			}
			if (GameScreen.screenState == 29) {
				return;
			}
			// A cleared stage selects gridFlags 5 with sub-state 32; otherwise gridFlags 2 with
			// sub-state 12, the same sub-state hideNotify forces when gridFlags is already 2.
			if (GameScreen.stageCleared) {
				GameScreen.gridFlags = 5;
				GameScreen.subState = 32;
			} else {
				GameScreen.gridFlags = 2;
				GameScreen.subState = 12;
			}
			needsRedraw = true;
			GameScreen.dirtyFlag = 1;
			return;
		}
	}

	public final void showNotify() {
		// Returning to screen 38 with gridFlags 0 redraws the stored background into
		// screenGraphics before the menu.
		if (GameScreen.gridFlags == 0 && GameScreen.screenState == 38) {
			GameScreen.screenGraphics.drawImage(GameScreen.backgroundImage2, 0, 0, 0);
			paintMenu();
		}
		if (GameScreen.screenState == 1) {
			dispatchEvent(21);
			GameScreen.logoImage = null;
		}
		// Keys pressed while hidden are dropped, and dirtyFlag 1 requests a full redraw.
		clearKeys();
		hidden = false;
		GameScreen.dirtyFlag = 1;
		if (GameScreen.screenState == 2) {
			paused = true;
		}
		blinkTick = 0;
	}

	public final void hideNotify() {
		hidden = true;
		// Sound stops before state is saved; keys are cleared so none carry into the resumed game.
		stopMusic();
		if (GameScreen.gridFlags == 2) {
			GameScreen.subState = 12;
		}
		advanceState();
		hidden = true;
		blinkTick = 0;
		clearKeys();
	}

	public static final int readShortLE(byte[] data) {
		// Combines two bytes low byte first; masking with 0xFF stops sign extension. Example:
		// {0x34, 0x12} gives 0x1234.
		return (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
	}

	public static final int readShortLEAt(byte[] data, int offset) {
		// Same as readShortLE from offset; offset + 1 must lie inside the array.
		return (data[offset + 0] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	public static int blinkTick = 0;
	public static boolean paused = false;
	public static int[] valueBuffer = new int[8];
	public static boolean needsRepaint = false;

	// Key event queue
	public static int[] keyQueue;
	public static int keyCount = 0;

	// Per screen state: whether queued keys are kept after one is read
	public static final boolean[] isSpecialCard;

	// Returns the oldest queued key, or -9999 when the queue is empty
	public static final synchronized int pollKey() {
		int i;
		if (keyCount > 0) {
			int key = keyQueue[0];
			// On screens flagged in isSpecialCard the queue shifts down so the second key is read
			// next; elsewhere the queue empties, dropping a pending second key. Example: queue {A,
			// B} returns A and leaves {B} when flagged, nothing otherwise.
			if (isSpecialCard[GameScreen.screenState]) {
				for (i = 1; i < keyCount; i++) {
					keyQueue[i - 1] = keyQueue[i];
				}
				if (keyCount > 0) {
					keyCount--;
				}
			} else {
				keyCount = 0;
			}
			return key;
		}
		return -9999;
	}

	public static final synchronized boolean hasKey() {
		if (keyCount > 0) {
			return true;
		}
		return false;
	}

	public static final synchronized void clearKeys() {
		keyCount = 0;
	}

	// Queues a key; at most two keys are held
	public static final synchronized void pushKey(int key) {
		// A third key arriving before one is polled is dropped.
		if (keyCount < 2) {
			keyQueue[keyCount] = key;
			keyCount++;
		}
	}

	/**
	 * Held keys add nothing; only separate presses reach the queue.
	 */
	public final void keyRepeated(int keyCode) {
	}

	public static int columnCount = 0;
	public static boolean hidden = true;

	public static int returnScreen = 2;

	public static int savedStepCounter;

	public static boolean needsRedraw;

	public static int level;

	public static int rank = 0;

	public static boolean stageCleared;

	public static boolean newRankFound;

	public static boolean finished;

	public static Sprite fontSprite;
	public static Sprite highlightFont;
	public static Sprite bannerSprite;

	public static Image logoImage;

	public static Image backgroundImage2;

	public static Graphics screenGraphics;

	public static boolean[] unlocked;

	public static int[] scoreMultipliers;

	public static int currentStage;

	public static int[] stageMultipliers;

	public static int[] cardRanks;

	public static int[] cardGroups[];

	public static int[] rowStart;

	public static int[] rowEnd;

	public static int activeTileRows[][];

	public static int screenState;
	public static GloftPSOL midlet;

	public static int subState;
	public static int stepCounter;
	public static int cursorRow;
	public static int drawMode;
	public static int coins;

	public static int heldCount;

	public static int autoFlip;
	public static int actionMode;
	public static int hintCount;
	public static int animSpeed;

	public static int scoreValue;

	public static int dirtyFlag;

	public static int gridFlags;
	public static int idleTicks;
	public static int blinkCounter;

	public static long bestTime;

	public static long timeLeftMs;

	public static boolean isLoaded;

	public static int cheatStepA;
	public static int cheatStepB;

	public static final int powerOf(int base, int exp) {
		// Repeated multiplication: exp of 0 or less returns 1, and large results wrap around int.
		// Example: powerOf(10, 3) = 1000.
		int result = 1;
		for (int i = 0; i < exp; i++) {
			result *= base;
		}
		return result;
	}

	public final void keyPressed(int keyCode) {
		// Cheat code 7-9-2-8-1-3: sets the score and switches to state 43
		if (cheatStepA == 6) {
			// After a completed sequence the step sits at 6 and is reset on the next key.
			cheatStepA = 0;
		}
		// Each step needs the next expected key on screen 2, 6 or 7 with the stage not cleared;
		// any other key resets to 0 without being tested as a first key, so a stray 7 does not
		// restart the sequence.
		if (cheatStepA == 0 && keyCode == 55 && (screenState == 2 || screenState == 6 || screenState == 7) && !stageCleared) {
			cheatStepA++;
		} else if (cheatStepA == 1 && keyCode == 57 && (screenState == 2 || screenState == 6 || screenState == 7) && !stageCleared) {
			cheatStepA++;
		} else if (cheatStepA == 2 && keyCode == 50 && (screenState == 2 || screenState == 6 || screenState == 7) && !stageCleared) {
			cheatStepA++;
		} else if (cheatStepA == 3 && keyCode == 56 && (screenState == 2 || screenState == 6 || screenState == 7) && !stageCleared) {
			cheatStepA++;
		} else if (cheatStepA == 4 && keyCode == 49 && (screenState == 2 || screenState == 6 || screenState == 7) && !stageCleared) {
			cheatStepA++;
		} else if (cheatStepA == 5 && keyCode == 51 && (screenState == 2 || screenState == 6 || screenState == 7) && !stageCleared) {
			cheatStepA++;
			// Example: a stage multiplier of 2 at level 1 gives 52 * 2 * 10 = 1040.
			GameScreen.scoreValue = 52 * GameScreen.stageMultipliers[GameScreen.currentStage] * powerOf(10, level);
			// The queue is cleared before event 43, yet this final key is still pushed below.
			clearKeys();
			dispatchEvent(43);
		} else {
			cheatStepA = 0;
		}
		// Cheat code 1-3-8-2-7-9: adds 30000 and unlocks the first reachable rank
		if (cheatStepB == 6) {
			cheatStepB = 0;
		}
		// This sequence only advances on screen 34 and is tracked apart from the first.
		if (cheatStepB == 0 && keyCode == 49 && GameScreen.screenState == 34) {
			cheatStepB++;
		} else if (cheatStepB == 1 && keyCode == 51 && GameScreen.screenState == 34) {
			cheatStepB++;
		} else if (cheatStepB == 2 && keyCode == 56 && GameScreen.screenState == 34) {
			cheatStepB++;
		} else if (cheatStepB == 3 && keyCode == 50 && GameScreen.screenState == 34) {
			cheatStepB++;
		} else if (cheatStepB == 4 && keyCode == 55 && GameScreen.screenState == 34) {
			cheatStepB++;
		} else if (cheatStepB == 5 && keyCode == 57 && GameScreen.screenState == 34) {
			cheatStepB++;
			GameScreen.animSpeed += 30000;
			GameScreen.dirtyFlag = 1;
			boolean done = false;
			// Unlocks at most one rank: the first of ranks 1 to 3 still locked whose
			// scoreMultipliers threshold is no higher than the new animSpeed.
			for (int i = 1; i < 4 && !done; i++) {
				if (!GameScreen.unlocked[i] && GameScreen.scoreMultipliers[i] <= GameScreen.animSpeed) {
					GameScreen.newRankFound = true;
					GameScreen.unlocked[i] = true;
					GameScreen.rank = i;
					done = true;
				}
			}
			// The early return skips the shared push below, so the final key is queued here.
			pushKey(keyCode);
			blinkCounter = 0;
			return;
		} else {
			cheatStepB = 0;
		}
		pushKey(keyCode);
		// Any press resets blinkCounter.
		blinkCounter = 0;
	}
}
