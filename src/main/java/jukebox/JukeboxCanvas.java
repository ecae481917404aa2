/*
 * Runs a launcher menu on a 176x220 canvas whose single background thread runs the whole program
 * in frames of about 83 ms. Each frame samples the keys, then paints into an offscreen buffer. The
 * paint step dispatches on screenState to a routine that draws that screen and, in the same call,
 * handles its input. Screens are entered and left through a fixed stack that saves the state,
 * substate and cursor. Layout tables, strings, the bitmap font, pictures and sounds come from
 * packed resource files, which loadAssets unpacks and drawGroup renders. Picking an entry either
 * constructs and launches one of five games or asks the platform to open a URL taken from the
 * application properties.
 */
package jukebox;

import ASP3.Asp3Game;
import game.Launcher;
import PETZ.PetzGame;
import PSOL.PsolGame;
import RF08.Rf08Game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the same object is both the drawing surface and the frame loop's target.
 * Nearly all state is static, so every instance would share it.
 */
public final class JukeboxCanvas extends Canvas implements Runnable {

	/**
	 * Settings are read before the thread starts, so savedSelection and saveData are set before
	 * the first frame loads the string table chosen by savedSelection.
	 */
	public JukeboxCanvas()
	{
		loadSettings();
		startThread();
	}

	// -----------------------------------------------------------------
	// Layout, spacing and color constants from the layout resources
	// -----------------------------------------------------------------
	static int sideMargin      =  0;
	static int barHeight       =  0;
	static int gapC            =  0;
	static int unitSize        =  0;
	static int rowGap          =  0;
	static int itemWidth       =  0;
	static int listTop         =  0;
	static int itemPad         =  0;
	static int panelHeight     =  0;
	static int selectWidth     =  0;
	static int textStyle       =  0;
	static int menuTopY        =  0;
	static int boxWidth        =  0;
	static int highlightStyle  =  0;
	/**
	 * Derived in loadAssets(7) as itemWidth + unitSize + itemPad rather than read from the
	 * resource. For example, itemWidth 100, unitSize 20 and itemPad 4 give 124.
	 */
	static int itemBoxWidth    =  0;
	static int itemBoxHeight   =  0;
	static int boxInnerW       =  0;
	/**
	 * Works out to itemWidth, the width of the text column beside each item icon. drawGameList
	 * uses it to decide how far a long label must scroll.
	 */
	static int textColumnWidth    =  0;
	static int rowHeight       =  0;
	static int lineHeight      =  0;
	/**
	 * 0 draws a one-pixel frame around the selected list item; any other value draws two offset
	 * rectangles that form a thicker, cut-corner frame.
	 */
	public static int cursorShape = 0;
	public static int frameColor     = 0;
	public static int bgColor        = 0;
	public static int borderColor    = 0;
	public static int highlightColor = 0;
	public static int shadowColor    = 0;
	public static int selectColor    = 0;
	/**
	 * Palette entry that recolorImage searches for in the font image and replaces with paletteColor
	 * to make the second font page.
	 */
	public static int keyColor       = 0;
	public static int paletteColor   = 0;
	public static int splashColor    = 0;

	// -----------------------------------------------------------------
	// Runtime state for timing, navigation and input
	// -----------------------------------------------------------------
	public static int screenState = -1;
	/**
	 * Its meaning depends on the screen: a load-step counter on the loading and intro screens, the
	 * shown panel index on screen 5 (or -1 while a fade runs), and the list row on screen 10.
	 */
	public static int subState;
	/**
	 * Counts painted frames. It drives blink and the loading screen's progress, and pushScreen
	 * resets it to 0.
	 */
	public static int tick        =  0;
	public static Thread thread;
	
	public static Graphics screenGraphics;
	
	public static boolean paused = false;
	public static boolean quit   = false;
	public static long lastTime  = System.currentTimeMillis();
	public static long stateTime  = 0;
	/**
	 * Milliseconds between the last two frames, as measured at the end of each loop pass. Timers
	 * such as stateTime add it during the next paint.
	 */
	public static long frameDelta = 0;
	public static long sleepMs;

	public static Image backBuffer = null;
	public static Graphics backGraphics = null;
		
	private static String urlTarget;
	
	/**
	 * Set just before platformRequest, so a hideNotify raised while a URL request is pending does
	 * not push a pause menu.
	 */
	public static boolean urlRequested 	= false;
	public static boolean openUrlPending  	= false;
	public static boolean pendingLink  	= false;	
	public static int scrollStart  	= 0;
	/**
	 * Holds only the keys pressed since the previous frame, because updateInput clears pendingKeys
	 * each frame and keyReleased and keyRepeated do nothing. A movement key therefore acts once
	 * per press.
	 */
	public static int frameKeys;
	public static int prevKeys;
	public static int pendingKeys;
	/**
	 * Keys in frameKeys that were not also in the previous frame's set. Pressing fire in two frames
	 * in a row yields an edge only in the first.
	 */
	public static int pressedEdge;
	
	// -----------------------------------------------------------------
	// UI and game assets
	// -----------------------------------------------------------------
	public static Image[] images;
	
	public static boolean soundOn;

	/**
	 * Shared by every screen and saved by pushScreen. loadAssets(6) also uses it as its picture
	 * counter, and fadeTransition uses it to carry the direction and panel index.
	 */
	public static int cursor;
	/**
	 * True during the second half of each 1400 ms period, as computed in paint from tick.
	 */
	public static boolean blink;
	public static boolean needsRedraw 	= true;
	
	// -----------------------------------------------------------------
	// Persistent records and media playback objects
	// -----------------------------------------------------------------
	public static byte[] saveData = new byte[5];
	/**
	 * -1 means no choice saved; otherwise it selects the string table at /str entry 2 +
	 * savedSelection.
	 */
	public static byte   savedSelection;
	/**
	 * Per-panel bit flags. Bits 1, 2, 4 and 8 replace text 18 with texts 31 to 34, and since the
	 * checks run in that order the highest set bit wins.
	 */
	public static byte[] unlockFlags = {0,0,0,0,0,0};
	public static int langIndex;
	/**
	 * Slot 0 is played on confirm actions and slot 1 on cursor movement, both through playTrack.
	 */
	public static Player[] players = new Player[2];
	/**
	 * Each row lists the string ids of one menu. The last element is not shown: it is
	 * firstSelectableRow, the row the cursor wraps to. In {20,21,22,1}, three rows are drawn but up
	 * and down only cycle between rows 1 and 2.
	 */
	public static final int[][] menuItems = {{24,25,27,0},{24,25,26,27,0},{20,21,22,1}};
	public static boolean exiting = false;
	
	/**
	 * Screen to return to when the display turns back from landscape.
	 */
	int prevState = 0;
	
	/**
	 * Scroll state for the selected label on screen 4. [0] is the current pixel shift, [1] the
	 * shift at which scrolling stops, [2] a pause countdown in frames, and [3..8] the measured
	 * label widths.
	 */
	public static int[] labelScroll;
	/**
	 * [0] holds the move direction (-1 or 1), [2] the panel being left and [3] the panel being
	 * entered, as set up in fadeTransition.
	 */
	public static int[] transitionState;
	/**
	 * Only slot 1 is filled: the ARGB pixels of the panel being entered, whose alpha setAlpha
	 * raises each frame.
	 */
	public static int[][] transitionPixels = null;
	public static Image  transitionImage = null;
	public static Graphics transitionGraphics = null;
	/**
	 * Alpha for the fade, starting at 31 and rising by 31 per frame, capped at 255.
	 */
	public static int    fadeValue = 0;

	public final void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * States 15 and 16 are ignored here; runAction sets 15 once a game has been launched.
	 */
	public final void activate() {		
		if (screenState == 15 || screenState == 16) return;
		Display.getDisplay(CMIDlet.midlet).setCurrent(this);
		this.setFullScreenMode(true);
		paused = false;
		needsRedraw = true;
	}

	public final void deactivate() {
		if (screenState == 15 || screenState == 16) return;
		hideNotify();
		paused = true;
		needsRedraw = true;
	}

	/**
	 * When the canvas is hidden, the current screen is moved to its pause menu, so showing it
	 * again lands on a menu. For example, list screen 4 pushes menu 6.
	 */
	public final void hideNotify() {
		if (screenState == 17) return;
		// Nothing happens if the canvas is already paused or a URL request is in flight, so such
		// requests do not stack extra menus.
		if ( paused || (openUrlPending || pendingLink) && urlRequested ) return;
		
		switch (screenState) {
			case 4		: pushScreen(6, 0, 0); break;
			case 5 : case 10	: if (subState != -1) pushScreen(7, subState, 0); break;
			case 6 : case 7	: cursor = 0; break;
			case 13		: cursor = 2; break;
			// exiting is set by openUrl and openLink, so the menu is not pushed while the
			// application is leaving.
			case 12		: if (!exiting) pushScreen(13, 0, 2); break;
			default		: break;
		}
		paused = true;				
		// Keys pressed before hiding must not act once the canvas returns.
		clearInput();
	}

	public final void showNotify() {
		
		if (screenState == 17) return;
		
		paused = false;
		
		// Draw routines often leave a narrow clip set, so the full screen is reopened before the
		// next frame.
		if (screenGraphics != null) screenGraphics.setClip(0, 0, 176, 220);
		clearInput();
		// Zeroing the delta keeps timers from jumping by the time spent hidden.
		frameDelta = 0;
		needsRedraw = true;
	}    

	/**
	 * A landscape size swaps in a 220x176 buffer and state 17, which shows only a message.
	 * Returning to portrait restores the previous state and buffer, then runs hideNotify and
	 * showNotify so the restored screen opens on its pause menu.
	 */
	protected final void sizeChanged(int w, int h) {
		if (w > h) {
			
			// Without this check a second landscape event would store 17 as the screen to return
			// to.
			if (screenState != 17) prevState = screenState;
			
			backBuffer = Image.createImage(220, 176);
			backGraphics = backBuffer.getGraphics();
			screenState = 17;
			needsRedraw = true;
			
			return;
		} else {
				
			if (screenState == 17)	{
				
				screenState = prevState;
				needsRedraw = true;
				
				backBuffer = Image.createImage(176, 220);
				backGraphics = backBuffer.getGraphics();
				
				hideNotify();
				showNotify();				
			}
		}
	}
	
	/**
	 * Runs on the frame thread before the loop. If the buffer cannot be created, backBuffer stays
	 * null and paint has no offscreen target.
	 */
	private static void init() {
		// A start state of -1 is replaced by 0, so the first frame draws the intro sequence.
		if (screenState == -1) screenState = 0;
			
		try {								
			backBuffer  = Image.createImage(176, 220);
			backGraphics = backBuffer.getGraphics();	
		} catch (Exception e) { /* ignore */ }	
		
		lastTime  = System.currentTimeMillis();
		frameDelta = 0;
		subState  = 0;
		cursor    = 0;
	}

	public final void run() {
		
		init();
		
		while (!quit) {
			
			// A negative delta (the clock moved back) or one over 700 ms (for example after a 5 s
			// pause) is replaced by 100, so no timer jumps by more than 100 ms in a frame.
			if (frameDelta < 0) frameDelta = 100;
			
			if (frameDelta > 700) frameDelta = 100;

			// While paused the loop only polls every 50 ms. lastTime is not updated, so the first
			// delta after resuming is large and gets clamped at the next pass.
			if (paused) {
				try { Thread.sleep(50); } catch (Exception ex) { /* ignore */ }
				continue;
			}

			// Input must be sampled before painting, because each screen's draw routine calls
			// handleInput. serviceRepaints blocks until paint has run, so URL flags set during
			// paint are seen below in the same pass.
			updateInput();
			repaint();
			serviceRepaints();

			// The URL request and app shutdown happen on the loop thread, outside paint.
			if (openUrlPending)  {
				openUrl();
				openUrlPending = false;
			}
			
			if (pendingLink)  {
				openLink(null);
				pendingLink = false;
			}									
			
			// The old timestamp is parked in frameDelta so that one variable gives the elapsed
			// time without a temporary.
			frameDelta = lastTime;
			lastTime = System.currentTimeMillis();
			frameDelta = lastTime - frameDelta;

			// 83 ms is the frame budget. A 30 ms frame sleeps 53 ms, and a 100 ms frame gives -17,
			// which is raised to 10. A negative delta could exceed 200, hence the upper cap.
			sleepMs = 83;
			sleepMs -= frameDelta;
									
			if (sleepMs > 200) sleepMs = 200;
			if (sleepMs < 10) sleepMs = 10;
			
			try { Thread.sleep(sleepMs); } catch (Exception ex) { /* ignore */ }

		}
		
		// Flags set in the last frame before quit are still served before shutdown.
		if (openUrlPending) {
			openUrl();
			openUrlPending = false;
		}
		
		if (pendingLink)  {
			openLink(null);
			pendingLink = false;
		}		

		// release buffers before exiting
		labelScroll     		= null;
		backBuffer		= null;
		backGraphics	= null;
		System.gc();

		CMIDlet.midlet.destroyApp(true);
	}

	// ---- MAIN PAINT ----------------------------------------------------

	public final void paint(Graphics g) {
		
		// Every draw routine writes through screenGraphics, which points at the offscreen buffer.
		// The buffer is copied to the real Graphics in one drawImage at the end.
		if (backGraphics != null) screenGraphics = backGraphics;
						
		tick++;
		// The time is estimated as tick * 83 ms, not measured. For example, tick 9 gives 747 %
		// 1400 = 747, so blink is on; tick 17 gives 1411 % 1400 = 11, so it is off.
		if (tick * 83 % 1400 > 700) blink = true; else blink = false; 
			
		switch (screenState) {
			case -1		: drawSplash();		 break;
		    case 0		: drawIntro();	     break;
			case 1		: drawLanguageList();    break;
			case 2		: drawSoundPrompt();    break;
			case 3		: drawPictureLoading();     break;
			case 4		: drawGameList();  break;
			case 5		: fadeTransition();  break;
			case 6		: drawMenuScreen(0); break;
			case 7		: drawMenuScreen(1); break;
			case 8		: drawLanguageMenu();  break;
			case 9		: drawAboutPage();  break;
			case 10		: drawOptionRow(true);  break;
			case 11		: drawLoadingScreen();  break;
			case 12		: drawRefresh(); break;
			case 13		: drawMenuScreen(2); break;
			case 14		: drawAboutScreen(); break;
			// needsRedraw is passed so the landscape message is drawn only once.
			case 17		: drawLandscapeMessage(screenGraphics, needsRedraw); break;
			default		: break;					
		}
		if (backBuffer != null) g.drawImage(backBuffer, 0, 0, 0);
	}

	private static boolean timeReached(long elapsed, long target) {
		if (elapsed >= target) {
			return true;
		}
		return false;
	}

	/**
	 * Substate 0 loads the layout tables and sprites, substate 1 shows picture 27 on splashColor
	 * until 3000 ms of frame time pass, and substate 2 hands over to the intro screen.
	 */
	private static void drawSplash() {
		switch (subState) {
			case 0 : loadAssets(7, true); 
					 loadAssets(3, true);
					 stateTime  = 0;
					 subState++;
					 break;
			case 1 : // splash art + timer
			         screenGraphics.setColor(splashColor);
					 screenGraphics.fillRect(0, 0, 176, 220);
					 screenGraphics.drawImage(images[27], 88, 110, 3);

					 stateTime += frameDelta;
					 if (timeReached(stateTime, 3000)) subState++;
					 break;
			case 2 : subState = 0; screenState = 0; 
					 break;
		}
	}
	
	/**
	 * Spreads loading over one asset group per frame while picture 26 is shown. Picture 26 is
	 * among the sprites loaded in step 0, so it exists before step 1 first draws it. Step 5 holds
	 * until 3000 ms have passed since step 0, then the sound prompt (state 2) takes over.
	 */
	private static void drawIntro() {
		
		if (subState > 0) {
			
			stateTime += frameDelta;

			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			screenGraphics.drawImage(images[26], 88, 110, 3);
		}
		
		switch (subState) {
			case 0 : loadAssets(7, true);
					 loadAssets(3, true); stateTime  = 0;
					 subState++;
					 break;
			case 1 : loadAssets(5, true);
				 	 subState++;
					 break;					 	
			case 2 : loadAssets(1, true);
					 subState++;
					 break;
			case 3 : subState++;
					 break;
			case 4 : loadAssets(2, true);
					 subState++;
					 break;
			case 5 : if (!timeReached(stateTime, 3000)) break;
					 subState++;
					 break;			 
			case 6 : subState = 0;
					 screenState = 2;
					 break;
		}
	}

	/**
	 * Draws every layer of layout group 0 each frame.
	 */
	private static void drawSoundPrompt() {
	
		drawGroup(0, 31, -1, 0, 0);
		handleInput();
	}

	/**
	 * loadAssets(6) loads one picture per call and returns false until all 15 are in, so this
	 * screen shows a progress bar with cursor as the count. For example, 6 of 15 on a 120 px bar
	 * fills 48 px. Once loading finishes, image 20 is freed, sounds are loaded and the item list
	 * (state 4) is pushed.
	 */
	private static void drawPictureLoading() {
	
		if (!loadAssets(6, true)) {
			drawGroup(1, 31, -1, 15, cursor);
		} else {
			loadAssets(5, false);
			loadAssets(4, true);
		
			pushScreen(4, 0, 0);
		}
	}

	/**
	 * Menu row count, the string id under the cursor, and the row the cursor wraps to.
	 * drawMenuScreen and the list screens set them just before handleInput reads them.
	 */
	static int itemCount;
	static int selectedId;	
	static int firstSelectableRow;
						
	/**
	 * Substate 0 measures all six labels once, substate 1 restarts the scroll for the current row,
	 * and later frames advance it. handleInput sets substate back to 1 on every move, so a newly
	 * selected label starts unscrolled.
	 */
	private static void drawGameList() {
		
		if (subState == 0) {
			labelScroll = new int[9];
			setPage(0);
			// measure each label width without drawing it
			for (int i = 0; i < 6; i++) {
				// drawLabelBytes clears skipDraw after measuring, so it must be set again for
				// every label. maxLineWidth then holds that label's width.
				skipDraw = true;
				if (i < 5) {
					drawLabelById(53 + i * 2, screenGraphics, 176, 220, 0);
				} else {
					drawLabelById(35, screenGraphics, 176, 220, 0);
				}
				labelScroll[3 + i] = maxLineWidth;
			}
			subState++;
		}
		if (subState == 1) {
			// The label must slide left by its width minus the text column width to show its end.
			// A label that fits gives zero or less, so the check below pauses at once and it never
			// moves.
			labelScroll[1] = labelScroll[3 + cursor] - textColumnWidth;
			labelScroll[0] = 0;
			labelScroll[2] = 12;
			subState++;
		}
		
		drawItemList(true);
		
		// Pauses for 12 frames at the start, shifts one pixel per frame, pauses 12 frames at the
		// end, then snaps back with another 12-frame pause. For example, a 130 px label in a 100
		// px column scrolls over 30 frames.
		if (labelScroll[2] > 0) {
			labelScroll[2]--;
			if (labelScroll[2] == 0 && labelScroll[0] != 0) {
				labelScroll[2] = 12;
				labelScroll[0] = 0;
			}
		} else if (labelScroll[0] >= labelScroll[1]) {
			labelScroll[2] = 12;
		} else labelScroll[0]++;
		
		needsRedraw = false;
		handleInput();
	}

	/**
	 * Image 29 holds two arrow frames side by side, and a clip of half its width picks one. The up
	 * arrow sits above the list and the down arrow below the fifth row. At the first or last item
	 * the arrow is erased by redrawing group 2's background under that clip.
	 */
	private static void drawSelectorFrame()
	{
		int x, y;
		
		int arrowW = images[29].getWidth() >> 1;
		
		x = (176 - arrowW) >> 1;
		y = listTop - images[29].getHeight() - 5;
		screenGraphics.setClip(x, y, images[29].getWidth() >> 1, images[29].getHeight());
		
		if (cursor != 0)
			screenGraphics.drawImage(images[29], x, y, 0);
		else drawGroup(2, 1, -1, 0, 0);		
		
		x = (176 - (images[29].getWidth() >> 1)) >> 1;
		// Bottom edge of five rows (each row height plus gap, minus the trailing gap), plus 5 px.
		y = (listTop + 5 * (itemBoxHeight + rowGap) - rowGap) + 5;		
		
		screenGraphics.setClip(x, y, images[29].getWidth() >> 1, images[29].getHeight());

		if (cursor != 5) screenGraphics.drawImage(images[29], x - (images[29].getWidth() >> 1), y, 0);		
		else			 drawGroup(2, 1, -1, 0, 0);
		
		screenGraphics.setClip(0, 0, 176, 220);
	}
	
	/**
	 * With redraw false, as when a menu overlay repaints the list behind it, nothing is drawn
	 * unless needsRedraw is set. With needsRedraw set, the whole background is repainted first.
	 */
	private static void drawItemList(boolean redraw) {

		if (!redraw && !needsRedraw) return;

		if (needsRedraw) {
			screenGraphics.setClip(0, 0, 176, 220);			
			drawGroup(2, 31, -1, 0, 0);			
		}
					
		drawSelectorFrame();
				
		int x, y;
		// Five rows are visible from scrollStart. Items 0 to 4 use images 0 to 4 and labels 53,
		// 55, …, 61; item 5 uses image 30 and label 35.
		for (int i = scrollStart; i < scrollStart + 5; i++) {
			x = (176 - itemBoxWidth) / 2;
			y = (listTop + (i - scrollStart) * (itemBoxHeight + rowGap));
			int w = itemBoxWidth;
			int h = itemBoxHeight, labelShift = 0;
		
			// The clip is widened by 3 px to cover the selection frame, and redrawing the
			// background inside it erases the frame left from the previous frame.
			screenGraphics.setClip(x - 3, y - 3, w + 6, h + 6);			
			drawGroup(2, 1, -1, 0, 0);
			
			screenGraphics.setColor(frameColor);
						
			if (cursor == i && redraw) {
				// Only the selected row is shifted by the scroll amount, and only when the list is
				// the active screen.
				labelShift = 0 - labelScroll[0];
				if (cursorShape == 0) {
					screenGraphics.drawRect(x - 2, y - 2, w + 3, h + 3);
				} else {
					screenGraphics.drawRect(x - 3, y - 2, w + 5, h + 3);
					screenGraphics.drawRect(x - 2, y - 3, w + 3, h + 5);
				}
			}
			
			screenGraphics.setClip(x - 1, y - 1, w + 2, h + 2);
			
			if (i < 5) screenGraphics.drawImage(images[0 + i], x + (boxInnerW - images[0 + i].getWidth()) / 2, y + (itemBoxHeight - images[0 + i].getHeight()) / 2, 0);
			else
				screenGraphics.drawImage(images[30], x + (boxInnerW - images[30].getWidth()) / 2, y + (itemBoxHeight - images[30].getHeight()) / 2, 0);

			x += boxInnerW + itemPad;
			
			// The label is clipped to the text column, so a scrolled label is cut at the column
			// edges.
			screenGraphics.setClip(x, y, itemWidth + 1, h + 1);
			
			setPage(0);
	
			if (i < 5) drawLabelById(53 + i * 2, screenGraphics, x + labelShift, y + (itemBoxHeight - lineAscent) / 2, 0);
			else
				drawLabelById(35, screenGraphics, x + labelShift, y + (itemBoxHeight - lineAscent) / 2, 0);
			
		}
	}
					
	private static void resetSubState() { subState = 0; }

	/**
	 * Keeps each pixel's RGB and gives it the new alpha. Fully transparent pixels (alpha 0) are left
	 * alone, so the panel's transparent parts stay transparent.
	 */
	private static void setAlpha(int slot, int alpha) {
		if (transitionPixels[slot] == null) {
			return;
		}
		for (int i = 0; i < transitionPixels[slot].length; i++) {
			int pixel = transitionPixels[slot][i] & 0xffffff;
			// only pixels that are not fully transparent get the new alpha
			if ((transitionPixels[slot][i] & ~0xffffff) != 0) {
				transitionPixels[slot][i] = pixel + (alpha << 24);
			}
		}
	}
	
	/**
	 * handleInput sets cursor to -1 or 1 on a left or right move after changing subState. The
	 * setup branch then draws the entered panel offscreen, grabs its pixels, draws the left panel
	 * over it, and sets subState to -1. The fade branch then draws the left panel and blends the
	 * entered one on top at rising alpha.
	 */
	private static void fadeTransition() {
		if (subState == -1) {
			if (fadeValue == 255) {
				// cursor carries a panel index through the fade. On a left move it already holds
				// the entered panel. On a right move it holds the left panel, so one is added
				// modulo 6. Either way subState ends on the entered panel.
				subState = cursor;
				if (transitionState[0] > 0) {
					subState++;
					subState %= 6;
				}
				cursor = 0;
				transitionState = null;				
				transitionPixels = null;
			}
			else 
			{
				screenGraphics.setClip(0, 0, 176, 220);
				screenGraphics.drawImage(transitionImage, 0, 0, 0);
				setAlpha(1, fadeValue);
				
				// Alphas drawn are 31, 62, …, 248 and then 255, which gives nine blended frames
				// before the next frame sees 255 and finishes.
				fadeValue += 31;
				if (fadeValue > 255) {
					fadeValue = 255;
				}
				screenGraphics.drawRGB(transitionPixels[1], 0, transitionImage.getWidth(), 0, 0, transitionImage.getWidth(), transitionImage.getHeight(), true);
			}
		} else {
			if (cursor != 0) {
				transitionState = new int[4];
				transitionState[0] = cursor;
				transitionState[1] -= 22;
				// subState already holds the entered panel. For a right move it is decremented and
				// wrapped, so from panel 0 it gives (0 - 1 + 6) % 6 = 5 for the panel being left.
				cursor = subState;
				if (transitionState[0] > 0) {
					transitionState[3] = cursor;
					cursor--;
					cursor = (cursor + 5 + 1) % 6;
					transitionState[2] = cursor;
				} else {
					transitionState[3] = cursor;
					transitionState[2] = (cursor + 1) % 6;
				}
				if (backBuffer != null && transitionImage != null) {
					screenGraphics.setClip(0, 0, 176, 220);					
					fadeValue = 31;
					transitionPixels = new int[2][];

					// render the old panel off screen and grab its pixels, then render the new one
					Graphics savedGraphics = screenGraphics;
					
					// Drawing routines always target screenGraphics, so it is pointed at the
					// transition image while the two panels are rendered and then restored.
					screenGraphics = transitionGraphics;
							
					transitionPixels[1] = new int[transitionImage.getWidth() * transitionImage.getHeight()];

					if (transitionPixels[1] == null) {
						fadeValue = 255;
						return;
					}

					// Panels 0 to 4 use layout group 3 with the panel index as substitution; panel
					// 5 uses group 4. Mask 7 leaves out the soft-key and bar layers.
					if (transitionState[3] < 5)
						drawGroup(3, 7, transitionState[3], 0, 0);
					else
						drawGroup(4, 7, 0, 0, 0);

					transitionImage.getRGB(transitionPixels[1], 0, transitionImage.getWidth(), 0, 0, transitionImage.getWidth(), transitionImage.getHeight());

					if (transitionState[2] < 5)
						drawGroup(3, 7, transitionState[2], 0, 0);
					else
						drawGroup(4, 7, 0, 0, 0);					
					
					screenGraphics = savedGraphics;
					screenGraphics.drawImage(transitionImage, 0, 0, 0);
				} else fadeValue = 255;
				subState = -1;
			} else {
				drawPlayPanel(true);
				handleInput();
			}
		}
	}

	/**
	 * The types mask 31 draws all layers. Mask 15 leaves out the 0x10 layer (bars, sliders,
	 * blinking button) when the panel only shows behind a menu.
	 */
	private static void drawPlayPanel(boolean redraw) {
		int types = 31;
		if (!redraw) types = 15;
		if (subState < 5) {
			drawGroup(3, types, subState, 0, 0);
		} else {
			drawGroup(4, types, -1, 0, 0);
		}
	}

	/**
	 * Redraws the screen under the menu from the saved stack frame. stack[stackTop] holds the
	 * screen that pushed this menu; if that is itself menu 6 or 7, the one below it is used. A
	 * panel of rows is then drawn over it.
	 */
	private static void drawMenuScreen(int type) {
		itemCount = menuItems[type].length - 1;
		int t = 0;
		if (stack[stackTop - 0][0] == 6 || stack[stackTop - 0][0] == 7) t++;
		firstSelectableRow = menuItems[type][itemCount];

		if (stack[stackTop - t][0] == 4)
			drawItemList(false);
		else if (stack[stackTop - t][0] == 5)
			drawPlayPanel(false);
		else if (stack[stackTop - t][0] == 10)
			drawOptionRow(false);
		else if (stack[stackTop - t][0] == 12)
			redrawIfDirty();
		
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(bgColor);
		screenGraphics.fillRect(0, (220 - panelHeight) / 2, 176, panelHeight);
		
		screenGraphics.setColor(borderColor);
		screenGraphics.drawRect(0, (220 - panelHeight) / 2, 175, panelHeight);
				
		// Rows are centred vertically; three rows of 20 px start at (220 - 60) / 2 = 80.
		int y = (220 - itemCount * rowHeight) / 2;
		for (int i = 0; i < itemCount; i++) {
			if (cursor == i) {
				screenGraphics.setColor(highlightColor);
				screenGraphics.fillRect((176 - selectWidth) / 2, y + i * rowHeight, selectWidth, rowHeight);
			}
			setPage(textStyle);
			drawLabelById(menuItems[type][i], screenGraphics, 176 >> 1, y + i * rowHeight, 17);
		}
 
		selectedId = menuItems[type][cursor];
		needsRedraw = false;
		handleInput();
	}

	/**
	 * Rows come from languageRows, each an index into languageNameIds, whose value is the string id to draw.
	 * Label 30 sits at the bottom-left above the soft-key bar.
	 */
	private static void drawLanguageList() {
		itemCount = languageRows.length;

		screenGraphics.setColor(bgColor);
		screenGraphics.fillRect(0, 0, 176, 220);
		int y = (220 - itemCount * rowHeight) / 2;
		for (int i = 0; i < itemCount; i++) {
			if (cursor == i) {
				screenGraphics.setColor(highlightColor);
				screenGraphics.fillRect((176 - selectWidth) / 2, y + i * rowHeight, selectWidth, rowHeight);
			}
			setPage(textStyle);
			drawLabelById(languageNameIds[languageRows[i]], screenGraphics, 176 >> 1, y + i * rowHeight, 17);
		}

		drawLabelById(30, screenGraphics, 2, 220 - barHeight, 36);

		selectedId = languageNameIds[languageRows[cursor]];
		needsRedraw = false;
		handleInput();
	}

	/**
	 * Screen 8 is pushed from a menu, so stack[stackTop] is that menu and the screen to repaint
	 * underneath is one frame deeper, or two if that is also a menu.
	 */
	private static void drawLanguageMenu() {
		itemCount = languageRows.length;

		int t = 0;
		if (stack[stackTop - 1 - 0][0] == 6 || stack[stackTop - 1 - 0][0] == 7) t++;

		if (stack[stackTop - 1 - t][0] == 4)
			drawItemList(false);
		else if (stack[stackTop - 1 - t][0] == 5)
			drawPlayPanel(false);
		else if (stack[stackTop - 1 - t][0] == 10)
			drawOptionRow(false);
		else if (stack[stackTop - 1 - t][0] == 12)
			redrawIfDirty();

		screenGraphics.setClip(0, 0, 176, 220);		
		screenGraphics.setColor(bgColor);
		screenGraphics.fillRect(0, (220 - panelHeight) / 2, 176, panelHeight);
		screenGraphics.setColor(borderColor);
		
		screenGraphics.drawRect(0, (220 - panelHeight) / 2, 175, panelHeight);

		int y = (220 - itemCount * rowHeight) / 2;
		for (int i = 0; i < itemCount; i++) {
			if (cursor == i) {
				screenGraphics.setColor(highlightColor);
				screenGraphics.fillRect((176 - selectWidth) / 2, y + i * rowHeight, selectWidth, rowHeight);
			}
			setPage(textStyle);
			drawLabelById(languageNameIds[languageRows[i]], screenGraphics, 176 >> 1, y + i * rowHeight, 17);
		}
		selectedId = languageNameIds[languageRows[cursor]];
		needsRedraw = false;
		handleInput();
	}

	/**
	 * The background is drawn only on entry. handleInput pops twice on the 0x40 key, returning
	 * past the menu that opened it.
	 */
	private static void drawAboutPage() {
		if (subState == 0) {
			drawGroup(8, 31, -1, 0, 0);
			subState++;
		}
		handleInput();
	}

	/**
	 * active is true when the screen is current (state 10) and false when it only shows behind a
	 * menu. When active and not marked dirty, the clip is cut to the two rows so each frame
	 * redraws only them.
	 */
	private static void drawOptionRow(boolean active) {
		if (!needsRedraw && !active) return;

		if (!needsRedraw) {
			screenGraphics.setClip(88 - boxWidth / 2 - 1, menuTopY, boxWidth + 2, lineHeight * 2);
		}
		else
			screenGraphics.setClip(0, 0, 176, 220);

		drawGroup(5, 31, subState, 0, 0);

		if (active) {
			screenGraphics.setColor(selectColor);
			// The highlight is two fills: selectColor for the whole row, then shadowColor inset by
			// 2 px at top and bottom.
			screenGraphics.fillRect(88 - boxWidth / 2, cursor * lineHeight + menuTopY, boxWidth, lineHeight);
			screenGraphics.setColor(shadowColor);
			screenGraphics.fillRect(88 - boxWidth / 2, cursor * lineHeight + menuTopY + 2, boxWidth, lineHeight - 4);
		}

		setPage(highlightStyle);
		int y = menuTopY + (lineHeight - lineAscent) / 2;			
		
		int l = 11;
		// Panel 1 shows string 50 in the first row instead of 11.
		if (1 == subState) l = 50;
		
		drawLabelById(l, screenGraphics, 176 >> 1, y, 17);
		y += lineHeight;
		drawLabelById(12, screenGraphics, 176 >> 1, y, 17);

		needsRedraw = false;
		if (active) handleInput();
	}

	/**
	 * Frees asset groups 6, 4, 3, 2 and 1 over successive frames while a progress bar of tick out
	 * of 24 fills. After tick reaches 24 the game is constructed, and 3000 ms of frame time later
	 * it is launched. From substate 3 the types mask drops to 16, so only the bar layer is redrawn
	 * while assets are freed.
	 */
	private static void drawLoadingScreen() {
		screenGraphics.setClip(0, 0, 176, 220);
		if (subState < 3) {
			drawGroup(6, 31, tick, 24, tick);						
		}
		else 
		if (subState < 5) {
			drawGroup(6, 16, tick, 24, tick);
		}
					
		switch (subState) {
			case 0 : subState++;
					 loadAssets(6, false);
					 break;				
			case 1 : subState++;
					 loadAssets(4, false);
					 break;
			case 2 : subState++;
					 loadAssets(3, false);
					 break;
			case 3 : subState++;
					 loadAssets(2, false);
					 // The URL must be read before group 1 frees the text data, because getString
					 // returns "" once textData is null. openUrl falls back to this value.
					 urlTarget = ((MIDlet) CMIDlet.midlet).getAppProperty("Full-Version-URL-" + getString(63 + langIndex));
					 loadAssets(1, false);
					 break;
			case 4 : if (tick < 24) break;
					 subState++;
					 stateTime  = 0;
					 runAction(0);
					 break;
			case 5 : stateTime += frameDelta;
					 if (timeReached(stateTime, 3000)) {
						 subState++;
						 screenGraphics.setColor(0);
						 screenGraphics.fillRect(0, 0, 176, 220);
					 }
					 break;
			case 6 : runAction(1);
					 break;
		}
	}

	/**
	 * Reloads text and font, then loads each sprite image used by layout group 7, picking the
	 * variant for langIndex. Image slots under 15 come from /pic at the same index; others come
	 * from /spr at index minus 20, since image 20 and images 21 to 35 are /spr entries 0 and 1 to
	 * 15.
	 */
	private static void drawAboutScreen() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 220);
			
		switch (subState) {
			case 0: 
				loadAssets(1, true);
				subState++;
				break;				
			case 1 : loadAssets(2, true);
					 subState++;
					 break;
			case 2 : 
					 loadResource("/spr", true);
						for (int i = 9; i < 9 + layoutGroups[7][8]; i++) 
						{
							int imageIndex = spriteFrames[layoutGroups[7][i]][0];
							if (langIndex != -1 && imageIndex < 15)
							{
								// Pictures are grouped in fives, one per panel. For example, index
								// 7 with langIndex 3 becomes 5 + 3 = 8.
								imageIndex = imageIndex / 5 * 5 + langIndex;
							}
							if (imageIndex < 15) {
								loadResource("/pic", true);
								images[imageIndex] = loadImage(imageIndex);
								clearResource();
							} else {
								loadResource("/spr", true);
								images[imageIndex] = loadImage(imageIndex - 20);
								clearResource();
							}
						}
						clearResource();	
					subState++;
					break;
			case 3 : subState++;
					 break;
			case 4 : pushScreen(12, 0, 0);
					 break;
		}
	}

	private static void drawRefresh() {
		redrawIfDirty();
		needsRedraw = false;
		handleInput();
	}

	/**
	 * Draws layout group 7 with langIndex substitution only when a full redraw is pending.
	 */
	private static void redrawIfDirty() {
		if (needsRedraw) {
			screenGraphics.setClip(0, 0, 176, 220);			
			drawGroup(7, 31, langIndex, 0, 0);
		}
	}

	/**
	 * Shows the landscape message once per forced redraw. It reloads the font and text if the
	 * loading screen freed them, then draws strings 48 and 49 wrapped to 165 px from x 0 and
	 * centred on y 88 by flag 2.
	 */
	private static void drawLandscapeMessage(Graphics g, boolean force) {
					
		if (force)
		{
			if (pageImages == null) loadAssets(2, true);
			if (textData == null) loadAssets(1, true);
		
			g.setColor(0);
	
			g.setClip(0, 0, 220, 176);	
			g.fillRect(0, 0, 220, 176);							

			String message = getString(48) + " " + getString(49);
				
			drawWrappedString(message, g, 0, 88, 165, 6);															
			
			needsRedraw = false;
		}
	}

	/**
	 * A layoutGroups row holds: [0..2] the gradient mode and colours; [3], [4] soft-key slots; [5]
	 * bar, [6] slider and [7] button indices (255 means none); [8] the sprite count n; then n
	 * spriteFrames indices; then a text count and that many textRecords indices. The types bits 1,
	 * 2, 4, 8 and 16 select gradient, sprites, texts, soft keys and bars. The langIndex parameter
	 * shadows the field and receives a panel index, tick, or -1.
	 */
	private static void drawGroup(int id, int types, int langIndex, int barMax, int barValue) {
		
		if ((types & 1) != 0) {
			drawGradient(screenGraphics, layoutGroups[id][0], layoutGroups[id][1], layoutGroups[id][2]);
		}

		if ((types & 2) != 0) {
			for (int i = 9; i < 9 + layoutGroups[id][8]; i++) {
				// A spriteFrames row is image index, x, y and Graphics anchor.
				int imageIndex = spriteFrames[layoutGroups[id][i]][0];
				// Picks the same slot within the group of five for the given panel. For example,
				// image 12 with parameter 3 becomes 13.
				if (langIndex != -1 && imageIndex < 15)
					imageIndex = imageIndex / 5 * 5 + langIndex;
				
				screenGraphics.drawImage(imageAt(imageIndex), spriteFrames[layoutGroups[id][i]][1], spriteFrames[layoutGroups[id][i]][2], spriteFrames[layoutGroups[id][i]][3]);
			}
		}		
		
		if ((types & 4) != 0) {
			
			for (int i = layoutGroups[id][8] + 9 + 1; i < layoutGroups[id][8] + 9 + 1 + layoutGroups[id][layoutGroups[id][8] + 9]; i++) {			
				// A textRecords row is string id, x, y, wrap width (0 means one line), anchor
				// flags and font page.
				setPage(textRecords[layoutGroups[id][i]][5]);			
								
				int currentTextIndex;				
				
				// Ids of 1000 and up become per-panel strings: an even offset maps to 54 + 2 *
				// index, an odd one to 53 + 2 * index. For index 0 that gives 54 or 53, matching
				// the list labels 53, 55, ….
				if ((currentTextIndex = textRecords[layoutGroups[id][i]][0]) >= 1000) {
					int j = currentTextIndex - 1000;					
					int k = j % 2 == 0 ? 2 : 1;
					currentTextIndex = k + (52 + langIndex * 2);
				}
				
				// String 5 gets the MIDlet-Version property appended, and string 13 gets the
				// panel's saveData counter.
				if (currentTextIndex == 5) {
					String versionText = getString(5);
					versionText += " " + CMIDlet.midlet.getAppProperty("MIDlet-Version");			
					drawLabelString(versionText, screenGraphics, textRecords[layoutGroups[id][i]][1], textRecords[layoutGroups[id][i]][2], textRecords[layoutGroups[id][i]][4]);
				} else if (currentTextIndex == 13) {
					String rsm = getString(13);
					rsm += " " + saveData[langIndex];
					drawLabelString(rsm, screenGraphics, textRecords[layoutGroups[id][i]][1], textRecords[layoutGroups[id][i]][2], textRecords[layoutGroups[id][i]][4]);
				} else {
					if (currentTextIndex == 18) {
						if ((unlockFlags[langIndex] & 1) == 1) { 
							currentTextIndex = 31; 
						}
						if (((unlockFlags[langIndex] & 2) >> 1) == 1) {
							currentTextIndex = 32; 
						}
						if (((unlockFlags[langIndex] & 4) >> 2) == 1) {
							currentTextIndex = 33; 
						}
						if (((unlockFlags[langIndex] & 8) >> 3) == 1) {
							currentTextIndex = 34;							
						}
					} else if (currentTextIndex == 29) {
						// fill the %1 and %2 placeholders from the application properties
						String price = CMIDlet.midlet.getAppProperty(getString(69 + JukeboxCanvas.langIndex));
						String currency = CMIDlet.midlet.getAppProperty(getString(74));
						String template = getString(29);
						String filledText = new String();
						int k = template.indexOf("%1");
						int p = template.indexOf("%2");
						if (k != -1 && p != -1)								
							filledText = template.substring(0, k) + price + template.substring(k + 2, p) + currency + template.substring(p + 2);

						drawWrappedString(filledText, screenGraphics, textRecords[layoutGroups[id][i]][1], textRecords[layoutGroups[id][i]][2], textRecords[layoutGroups[id][i]][3], textRecords[layoutGroups[id][i]][4]);
						continue;
					} else if (currentTextIndex == 15 && 1 == langIndex) {
						currentTextIndex = 51;
					}
					if (textRecords[layoutGroups[id][i]][3] > 0) {
						drawTextById(currentTextIndex, screenGraphics, textRecords[layoutGroups[id][i]][1], textRecords[layoutGroups[id][i]][2], textRecords[layoutGroups[id][i]][3], textRecords[layoutGroups[id][i]][4]);
					} else 
					{
						drawLabelById(currentTextIndex, screenGraphics, textRecords[layoutGroups[id][i]][1], textRecords[layoutGroups[id][i]][2], textRecords[layoutGroups[id][i]][4]);
					}
				}
			}
		}		
		
		// An iconSlots row is kind (0 = text), string id or image index, and font page. Anchors 36
		// and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, placing the items in the bottom corners above
		// barHeight.
		if ((types & 8) != 0) {
			if (layoutGroups[id][3] != 255) {
				if (iconSlots[layoutGroups[id][3]][0] == 0) {
					setPage(iconSlots[layoutGroups[id][3]][2]);
					drawLabelById(iconSlots[layoutGroups[id][3]][1], screenGraphics, sideMargin, 220 - barHeight, 36);
				} else {
					screenGraphics.drawImage(imageAt(iconSlots[layoutGroups[id][3]][1]), sideMargin, 220 - barHeight, 36);
				}
			}

			if (layoutGroups[id][4] != 255) {
				if (iconSlots[layoutGroups[id][4]][0] == 0) {
					setPage(iconSlots[layoutGroups[id][4]][2]);
					drawLabelById(iconSlots[layoutGroups[id][4]][1], screenGraphics, 176 - sideMargin, 220 - barHeight, 40);
				} else {
					screenGraphics.drawImage(imageAt(iconSlots[layoutGroups[id][4]][1]), 176 - sideMargin, 220 - barHeight, 40);
				}
			}
		}
				
		// A progressBars row is y, width, height, frame colour and fill colour; the bar is centred
		// on x 88. barMax > 0 guards the division. For example, barValue 12 of barMax 24 on 100 px
		// fills 50 px.
		if ((types & 0x10) != 0) {
									
			if (layoutGroups[id][5] != 255 && barMax > 0) {
				int barX = 88 - progressBars[layoutGroups[id][5]][1] / 2;
				int barY = progressBars[layoutGroups[id][5]][0];
				int barW = progressBars[layoutGroups[id][5]][1];
				int barH = progressBars[layoutGroups[id][5]][2];
				
				screenGraphics.setColor(progressBars[layoutGroups[id][5]][3]);
				screenGraphics.fillRect(barX - 1, barY - 1, barW + 2, barH + 2);
				screenGraphics.setColor(progressBars[layoutGroups[id][5]][4]);
				screenGraphics.fillRect(barX, barY, barW * barValue / barMax, barH);
			}

			if (layoutGroups[id][6] != 255) {
			
				// shakeOffset bounces between 0 and the slider row's [1] in steps of [2]. On the
				// frame it reaches a limit it only flips direction, so the arrows pause there for
				// a frame.
				if ((shakeDir == 1) && (shakeOffset < sliderBars[layoutGroups[id][6]][1])) {
					shakeOffset += sliderBars[layoutGroups[id][6]][2];
				} else if ((shakeDir == -1) && (shakeOffset > 0)) {
					shakeOffset -= sliderBars[layoutGroups[id][6]][2];
				} else {
					shakeDir = -shakeDir;
				}
				
				// The right arrow mirrors the left about the screen width. The alternate images
				// show while the matching key was pressed this frame.
				int baseX = sliderBars[layoutGroups[id][6]][0] + shakeOffset;
				// left arrow: left key or 4
				if ((frameKeys & 0x401) != 0) {
					screenGraphics.drawImage(images[25], baseX, 110, 6);
				} else
					screenGraphics.drawImage(images[24], baseX, 110, 6);

				// right arrow: right key or 6
				if ((frameKeys & 0x1002) != 0) {
					screenGraphics.drawImage(images[23], 176 - baseX, 110, 10);
				} else
					screenGraphics.drawImage(images[22], 176 - baseX, 110, 10);
			}
			// A buttonRects row is string id, font page, centre y, width, height, border colour
			// and fill colour. The button shows only while blink is on; anchor 3 centres the text
			// both ways.
			if (blink && (layoutGroups[id][7] != 255)) {
				int x = 88 - buttonRects[layoutGroups[id][7]][3] / 2;
				int y = buttonRects[layoutGroups[id][7]][2] - buttonRects[layoutGroups[id][7]][4] / 2;
				int w = buttonRects[layoutGroups[id][7]][3];
				int h = buttonRects[layoutGroups[id][7]][4];
				
				screenGraphics.setColor(buttonRects[layoutGroups[id][7]][6]);
				screenGraphics.fillRect(x, y, w, h);
				screenGraphics.setColor(buttonRects[layoutGroups[id][7]][5]);
				screenGraphics.drawRect(x, y, w, h);
				
				setPage(buttonRects[layoutGroups[id][7]][1]);
									
				drawTextById(buttonRects[layoutGroups[id][7]][0], screenGraphics, 88, buttonRects[layoutGroups[id][7]][2], w - 4, 3);
			}
		}
	}

	private static Image imageAt(int index) { return images[index]; }	

	/**
	 * Mode 0 fills solid, 1 blends top to bottom, and 2 blends from
	 * both edges to the middle. Mode 2 doubles the per-line step, so the target colour is reached
	 * at row 110.
	 */
	private static void drawGradient(Graphics g, int mode, int from, int to) {
		
		if (mode == 0) {
			g.setColor(from);			
			g.fillRect(0, 0, 176, 220);
			return;
		}

		if (mode == 1 || mode == 2) {
			// channels are kept in 16.16 fixed point
			int red = (from >> 16 & 255) << 16;
			int green = (from >> 8 & 255) << 16;
			int blue = (from >> 0 & 255) << 16;
			int toRed = (to >> 16 & 255) << 16;
			int toGreen = (to >> 8 & 255) << 16;
			int toBlue = (to >> 0 & 255) << 16;
			
			int rStep = (toRed - red) * mode / 220;
			int gStep = (toGreen - green) * mode / 220;
			int bStep = (toBlue - blue) * mode / 220;

			for (int i = 0; i <= 220 / mode; i++) {
				// Red already sits in bits 16 to 23; green is shifted down 8 and blue 16 so each
				// whole part lands in its colour byte.
				g.setColor((red + i * rStep >> 0 & 0xff0000) +
						(green + i * gStep >> 8 & 0xff00) +
						(blue + i * bStep >> 16 & 0xff));
				g.drawLine(0, i, 176, i);
				if (mode == 2) {
					g.drawLine(0, 220 - i, 176, 220 - i);
				}
			}
		}
	}

	/**
	 * Uses frameKeys for movement and pressedEdge for actions. Each mask pairs a direction bit with
	 * a digit bit from mapKey: 0x104 is 4|256, 0x4008 is 8|16384, 0x810 is 16|2048. The draw
	 * routine has set itemCount, firstSelectableRow and selectedId earlier in the same frame.
	 */
	private static void handleInput() {
		switch (screenState) {
			case 4 : 
				// up or 2
				if ((frameKeys & 0x104) != 0) {
					playTrack(1);
					// Setting subState to 1 restarts the label scroll for the new row. scrollStart
					// keeps the cursor inside the five visible rows, so it only takes 0 or 1 for
					// items 0 to 5.
					subState = 1;
					if (cursor > 0) {
						cursor--;
						if (cursor < scrollStart) scrollStart = cursor;
					}
				}
				// down or 8
				if ((frameKeys & 0x4008) != 0) {
					playTrack(1);
					subState = 1;
					if (cursor < 5) {
						cursor++;
						if (cursor >= scrollStart + 5) scrollStart++;
					}
				}
				// fire or 5
				if ((pressedEdge & 0x810) != 0) {
					playTrack(0);
					resetSubState();
					// Panel screen 5 opens on the chosen item with cursor 0, which fadeTransition
					// treats as no fade pending.
					pushScreen(5, cursor, 0);
					cursor = 0;
				}
				if ((pressedEdge & 0x40) != 0) {
					// subState is cleared before the push, so returning from the menu remeasures
					// the labels.
					resetSubState();
					pushScreen(6, subState, 0);
					return;
				}				
				break;
			case 5 :
				// left or 4
				if ((frameKeys & 0x401) != 0) {
					playTrack(1);
					cursor = -1;
					// Six panels wrap 0 to 5. cursor -1 or 1 tells fadeTransition which way to
					// fade on the next frame.
					subState = (subState > 0) ? --subState : 5;
				}
				// right or 6
				if ((frameKeys & 0x1002) != 0) {
					playTrack(1);
					cursor = 1;
					subState = (subState < 5) ? ++subState : 0;
				}
				if ((pressedEdge & 0x40) != 0) {					
					pushScreen(7, subState, 0);
				}			
				if ((pressedEdge & 0x810) != 0) {
					playTrack(0);
					if (subState < 5) {
						pushScreen(10, subState, 0);
						return;
					}
					// Panel 5 has no option screen; the run loop calls openLink(null) after this
					// paint.
					pendingLink = true;
					return;
				}				
				break;
			case 6 : case 7 : case 13 : 
				if ((frameKeys & 0x104) != 0) {
					playTrack(1);
					// Up wraps from firstSelectableRow to the last row, and down wraps from the last row
					// to firstSelectableRow.
					cursor = (cursor > firstSelectableRow) ? --cursor : itemCount - 1;
				}
				if ((frameKeys & 0x4008) != 0) {
					playTrack(1);
					cursor = (cursor < itemCount - 1) ? ++cursor : firstSelectableRow;
				}				
				if ((pressedEdge & 0x810) != 0) {
					playTrack(0);
					switch (selectedId) {
					
					case 21 : quit = true;   
							  break;
					
					case 22 : popScreen();
							  break;
									
					case 24 : popScreen();
							  break;
									
					case 25 : pushScreen(9, 0, 0);
							  break;
									
					// popScreen never restores the bottom stack entry, so this loop unwinds only
					// frames above it until the list screen 4 is current.
					case 26 : do {
								 popScreen();
							  } while (screenState != 4);
							  break;
						
					case 27 : pushScreen(13, subState, 2);
							  break;

					case 36 : pushScreen(8, subState, (savedSelection != -1 ? savedSelection : 0));						
							  break;
					}
					return;
				}
				break;
			case 8 :
			case 1 :
				if ((frameKeys & 0x104) != 0) {
					playTrack(1);
					cursor = (cursor > firstSelectableRow) ? --cursor : itemCount - 1;
					
					// setTextData ignores new data while textData is set, so the old table is
					// dropped first. The table for the new row is loaded at once, so the labels
					// redraw in it on this frame.
					textData = null;
					textOffsets = null;
					
					loadResource("/str", true);
					savedSelection = (byte) cursor;
					setTextData(readResource(2 + (savedSelection != -1 ? savedSelection : 0), false), null);
					clearResource();
					
					needsRedraw = true;
				}
				if ((frameKeys & 0x4008) != 0) {
					playTrack(1);
					cursor = (cursor < itemCount - 1) ? ++cursor : firstSelectableRow;
					
					textData = null;
					textOffsets = null;
					
					loadResource("/str", true);
					savedSelection = (byte) cursor;
					setTextData(readResource(2 + (savedSelection != -1 ? savedSelection : 0), false), null);
					clearResource();
					
					needsRedraw = true;
				}
				// 0x830 adds the 0x20 soft key to fire and '5'. State 1 returns straight to the
				// sound prompt; the list screen pops back to what pushed it.
				if ((pressedEdge & 0x830) != 0) {
					savedSelection = (byte) cursor;
					saveSettings();
					playTrack(0);
					if (screenState == 1) screenState = 2; else popScreen();
					return;
				}
				
				break;
			case 9 :
				// Two pops return past the menu that pushed this screen.
				if ((pressedEdge & 0x40) != 0) { popScreen(); popScreen(); return; }
				break;
			case 10 :
				if ((frameKeys & 0x104) != 0) {
					playTrack(1);
					cursor = (cursor > 0) ? --cursor : 1;
				}
				if ((frameKeys & 0x4008) != 0) {
					playTrack(1);
					cursor = (cursor < 1) ? ++cursor : 0;
				}				
				if ((pressedEdge & 0x40) != 0) {
					pushScreen(7, subState, 0);
				}			
				if ((pressedEdge & 0x810) != 0) {
					playTrack(0);
					// The shown panel becomes the game choice that runAction and the URL property
					// names use.
					langIndex = subState;
					if (cursor == 0) {
						openUrlPending = true;
						return;
					}
					pushScreen(11, 0, 0);
					return;
				}				
				break;
			case 12 :
				if ((pressedEdge & 0x40) != 0) { pushScreen(13, 0, 2); }
				if ((pressedEdge & 0x830) != 0) {
					playTrack(0);					
					openUrlPending = true;
				}				
				break;
			case 2 :
				// either soft key; the left one turns sound on
				if ((frameKeys & 0x20) != 0 || (frameKeys & 0x40) != 0) {
					soundOn = (pressedEdge & 0x20) != 0;
					pushScreen(3, 0, 0);
					return;
				}
				break;
			default : break;
		}
	}
	
	/**
	 * The property name uses string 63 + langIndex. If that lookup yields null, the URL captured
	 * on the loading screen is used. The app is destroyed whether or not the request throws.
	 */
	private static void openUrl() {
	
		exiting = true;
		String ls = ((MIDlet) CMIDlet.midlet).getAppProperty(
				"Full-Version-URL-" + getString(63 + langIndex));
			
		if (ls != null) urlTarget = ls;
					
		try
		{				
			// Set before platformRequest, so hideNotify calls raised by the platform during the
			// request do not push menus.
			urlRequested = true;
			((MIDlet) CMIDlet.midlet).platformRequest(urlTarget);
		}
		catch (Exception ex) { /* ignore */ }
		CMIDlet.midlet.destroyApp(true);
	}
	
	/**
	 * With null the property is named by string 68; otherwise s names the property directly.
	 */
	private static void openLink(String s) {
		exiting = true;
		
		if (s == null)
		{
			urlTarget = CMIDlet.midlet.getAppProperty(getString(68));
		}
		else
			urlTarget = CMIDlet.midlet.getAppProperty(s);
		
		try
		{				
			urlRequested = true;
			CMIDlet.midlet.platformRequest(urlTarget);
		}
		catch (Exception ex) { /* ignore */ }
		CMIDlet.midlet.destroyApp(true);				
	}

	/**
	 * The case index is langIndex * 2 + action, with even cases constructing a game and odd ones
	 * launching it. For example, langIndex 2 and action 1 give 5, Rf08Game.launch(). Action 1 also
	 * clears the screen, stops the frame loop and sets state 15, which activate and deactivate
	 * ignore.
	 */
	private static void runAction(int action) {
		
		if (action == 1) { 
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			quit = true;
			screenState = 15; 
		}
		// two actions per entry: construct, then launch
		switch (langIndex * 2 + action) {
			case 0 : psolGame = new PsolGame();     break;
			case 1 : PsolGame.launch();             break;
			case 2 : asp3Game = new Asp3Game();     break;
			case 3 : Asp3Game.launch();             break;
			case 4 : rf08Game = new Rf08Game();     break;
			case 5 : Rf08Game.launch();             break;
			case 6 : bbrk15Game = new Launcher();   break;
			case 7 : Launcher.start();              break;
			case 8 : petzGame = new PetzGame();     break;
			case 9 : PetzGame.launch();             break;
			default : break;
		}
	}

	/**
	 * Entry point for external callers. State 14 reloads text and pictures before showing screen
	 * 12.
	 */
	public static void goToAbout() {
		screenState = 14;
		subState = 0;
	}

	/**
	 * Moves to screen 12 and opens the URL at once, clearing urlRequested first so the call is
	 * treated as fresh.
	 */
	public static void goToLink() { 
		screenState = 12; 
		urlRequested = false;
		openUrl();
	}	

	/**
	 * Each entry holds a screen state, substate and cursor; there is room for 20.
	 */
	static int[][] stack = new int[20][3];
	static int stackTop = -1;

	/**
	 * Resetting tick restarts blink and loading progress. needsRedraw and the full clip make the
	 * new screen repaint everything.
	 */
	private static void pushScreen(int child, int sub, int sel) {
		stack[++stackTop][0] = screenState;
		stack[stackTop][1] = subState;
		stack[stackTop][2] = cursor;
		screenState = child;
		subState = sub;
		cursor = sel;
		tick = 0;
		needsRedraw = true;
		screenGraphics.setClip(0, 0, 176, 220);
	}

	/**
	 * Restores state, substate and cursor but not tick. Entry 0 is never popped, because the check
	 * needs stackTop above 0.
	 */
	private static boolean popScreen() { 
		
		if (stackTop > 0) {
			screenState = stack[stackTop][0];
			subState = stack[stackTop][1];
			cursor = stack[stackTop--][2];
			needsRedraw = true;
			screenGraphics.setClip(0, 0, 176, 220);		
			return true;
		} else return false;
	}

	/**
	 * With load true a group is loaded; with false it is freed. Groups: 1 string table, 2
	 * font pages and glyphs, 3 sprites 21–35, 4 sounds, 5 image 20, 6 pictures 0–14 (one per
	 * call), 7 layout tables. Only group 6 can return false. readPos is reset because all readers
	 * share it.
	 */
	private static boolean loadAssets(int which, boolean load) {
		if (load) {
			readPos = 0;
			switch (which) {
				case 1 :					
					loadResource("/str", true);
					// With savedSelection -1 this loads /str entry 2.
					setTextData(readResource(2 + (savedSelection != -1 ? savedSelection : 0), false), null);
					clearResource();										
					break;

				case 2 :				
					lineWidths = new int[30];

					loadResource("/str", true);
					
					pageImages = new Image[2];
					glyphs = new char[256][4];

					byte[] fontData;
					// /str entry 0 begins with a 16-bit length of the first PNG, read here and
					// read again by readImage. Page 0 is built from the original bytes before
					// recolorImage edits the palette in place, so page 1 is the same font with
					// keyColor replaced by paletteColor.
					int pngLength = readShort(fontData = readResource(0, false));					
					
					readPos = 0;
					pageImages[0] = readImage(fontData);

					pageImages[1] = recolorImage(fontData, 2, pngLength, paletteColor);																					
					
					// Glyph records are 5 bytes: character code, then x, y, width and height
					// within the font page.
					int count = readShort(fontData) / 5;

					for (int i = 0; i < count; i++) {
						int code = readChar(fontData) & 0xff;
						glyphs[code][0] = readChar(fontData);
						glyphs[code][1] = readChar(fontData);
						glyphs[code][2] = readChar(fontData);
						glyphs[code][3] = readChar(fontData);
						// lineAscent only ever grows, so it holds the tallest glyph loaded so far.
						lineAscent = glyphs[code][3] > lineAscent ? glyphs[code][3] : lineAscent;
					}
					
					setPage(0);
					clearResource();
					break;

				case 3 :
					loadResource("/spr", true);
					if (images == null)
						images = new Image[36];
					// /spr entries 1 to 15 become images 21 to 35; entry 0 is image 20, loaded by
					// group 5.
					for (int i = 1; i <= 15; i++) {
						images[20 + i] = loadImage(i);
					}
					clearResource();
					break;

				case 4 : loadSounds();
						 break;

				case 5 :
					loadResource("/spr", true);
					images[20] = loadImage(0);												
					clearResource();						
					break;
					
				// Each call loads picture number cursor and increments it. The resource is opened
				// on the first call and released after the fifteenth, which still returns false;
				// the sixteenth call returns true. The caller must leave cursor untouched between
				// calls.
				case 6 :
					if (transitionImage == null)
					{
						// The transition image matches the back buffer and is created once, reused
						// by every fade.
						transitionImage = Image.createImage(backBuffer.getWidth(), backBuffer.getHeight());
					}
					if (transitionGraphics == null && transitionImage != null)
					{
						transitionGraphics = transitionImage.getGraphics();
					}
					
					if (cursor == 0)
					{
						if (images == null) 
							images = new Image[36];							
						loadResource("/pic", true);
					}
						
					if (cursor < 15) images[0 + cursor] = loadImage(cursor);
						
					// one picture per call; reports false until all are loaded
					if (cursor < 15) {
						cursor++;
						if (cursor == 15) clearResource();
						return false;
					}
					break;

				// /str entry 1 is little-endian ints: two skipped ints, a group count, each
				// group's length, and then the group contents. Then come counted tables of 4, 6,
				// 3, 5, 3 and 7 ints per row, followed by 27 single values, one of which is
				// skipped.
				case 7 : 
					loadResource("/str", true);
					byte[] buffer = readResource(1, false);
					readPos = 0;
						
					readInt(buffer);
					readInt(buffer);
						
					int length = readInt(buffer);
					int[] groupLengths = new int[length];
					layoutGroups = new int[length][];
					for (int i = 0; i < length; i++) {
						int groupLength = readInt(buffer);
						layoutGroups[i] = new int[groupLength];
						groupLengths[i] = groupLength;
					}
					for (int i = 0; i < length; i++) {
						for (int j = 0; j < groupLengths[i]; j++) {
							layoutGroups[i][j] = readInt(buffer);
						}
					}
					
					length = readInt(buffer);
					spriteFrames = new int[length][4];
					for (int i = 0; i < length; i++) {
						for (int j = 0; j < 4; j++) {
							spriteFrames[i][j] = readInt(buffer);
						}
					}
					
					length = readInt(buffer);
					textRecords = new int[length][6];
					for (int i = 0; i < length; i++) {
						for (int j = 0; j < 6; j++) {
							textRecords[i][j] = readInt(buffer);
						}
					}
	
					length = readInt(buffer);
					iconSlots = new int[length][3];
					for (int i = 0; i < length; i++) {
						for (int j = 0; j < 3; j++) {
							iconSlots[i][j] = readInt(buffer);
						}
					}
					
					length = readInt(buffer);
					progressBars = new int[length][5];
					for (int i = 0; i < length; i++) {
						for (int j = 0; j < 5; j++) {
							progressBars[i][j] = readInt(buffer);
						}
					}
					
					length = readInt(buffer);
					sliderBars = new int[length][3];
					for (int i = 0; i < length; i++) {
						for (int j = 0; j < 3; j++) {
							sliderBars[i][j] = readInt(buffer);
						}
					}
					
					length = readInt(buffer);
					buttonRects = new int[length][7];
					for (int i = 0; i < length; i++) {
						for (int j = 0; j < 7; j++) {
							buttonRects[i][j] = readInt(buffer);
						}
					}
					
					sideMargin = readInt(buffer);
					barHeight = readInt(buffer);
					gapC = readInt(buffer);
					unitSize = readInt(buffer);
					rowGap = readInt(buffer);
					itemWidth = readInt(buffer);
					listTop = readInt(buffer);
					itemPad = readInt(buffer);
					panelHeight = readInt(buffer);
					selectWidth = readInt(buffer);
					textStyle = readInt(buffer);										
					menuTopY = readInt(buffer);
					boxWidth = readInt(buffer);					
					highlightStyle = readInt(buffer);
					lineSpacing = readInt(buffer);
					charSpacing = readInt(buffer);
					cursorShape = readInt(buffer);
					frameColor = readInt(buffer);
					bgColor = readInt(buffer);
					borderColor = readInt(buffer);
					highlightColor = readInt(buffer);
					readInt(buffer);
					shadowColor = readInt(buffer);
					selectColor = readInt(buffer);
					keyColor = readInt(buffer);
					paletteColor = readInt(buffer);
					splashColor = readInt(buffer);
					
					// Rows, item boxes and icon cells are all unitSize tall; lineHeight adds 2 px
					// for the option highlight's inset.
					itemBoxWidth = itemWidth + unitSize + itemPad;
					itemBoxHeight = unitSize;
					boxInnerW = unitSize;
					textColumnWidth = itemBoxWidth - boxInnerW - itemPad;
					rowHeight = unitSize;
					lineHeight = unitSize + 2;
					
					clearResource();				
					break;

				default : break;
			}
		} else {
			// Freeing only drops references, except group 4, which closes the players; they must
			// be reloaded with loadAssets(4, true) to play again.
			switch (which) {
				case 1 :  textData = null; textOffsets = null;
						 break;
				case 2 :  pageImages = null;
						  glyphs = null;
						  lineWidths = null;
						 break;
				case 3 : for (int i = 21; i <= 35; i++) images[i] = null;
						 break;
				case 4 : for (int i = 0; i < players.length; i++) { if (players[i] != null) players[i].close(); players[i] = null; }
						 break;
				case 5 : images[20] = null;
						 break;
				case 6 : readPos = 0; for (int i = 0; i <= 14; i++) images[i] = null; transitionImage = null; transitionGraphics = null;
						 break;
				default : break;
			}
		}
		
		System.gc();		
		
		return true;
	}
	
	// Replaces the key color in a PNG palette and rebuilds the PLTE chunk CRC.
	private static Image recolorImage(byte[] imageData, int offs, int length, int newColor) {
	    byte[] png = imageData;
	    int p = 0;
	    
	    // locate the PLTE chunk
	    for (int i = offs; p == 0 && i < offs + length; i++) {
	      if ((png[i] & 0xff) == 80 && (png[i + 1] & 0xff) == 76 && 
	        (png[i + 2] & 0xff) == 84 && (png[i + 3] & 0xff) == 69) {
	        p = i;
	      }
	    }
	    // The 4 bytes before the chunk type hold the big-endian data length, so len / 3 is the
	    // number of RGB palette entries.
	    int len = (png[p - 4] << 24 & ~0xffffff) + (png[p - 3] << 16 & 0xff0000) +
	      (png[p - 2] << 8 & 0xff00) + (png[p - 1] << 0 & 0xff);
	    for (int i = 0; i < len / 3; i++) {
	      if (png[p + 4 + 3 * i] == (byte) ((JukeboxCanvas.keyColor & 0xff0000) >> 16) && 
	        png[p + 4 + 3 * i + 1] == (byte) ((JukeboxCanvas.keyColor & 0xff00) >> 8) &&
	        png[p + 4 + 3 * i + 2] == (byte) (JukeboxCanvas.keyColor & 0xff)) {
	        png[p + 4 + 3 * i] = (byte) ((newColor & 0xff0000) >> 16);
	        png[p + 4 + 3 * i + 1] = (byte) ((newColor & 0xff00) >> 8);
	        png[p + 4 + 3 * i + 2] = (byte) (newColor & 0xff);
	      }
	    }
	    
	    // The PNG chunk CRC covers the 4 type bytes plus the data. It is recomputed with the
	    // standard CRC-32 table (reflected polynomial 0xEDB88320) and written big-endian right
	    // after the data, so the edited palette still decodes.
	    byte[] chunk = new byte[len + 4];
	    System.arraycopy(png, p, chunk, 0, len + 4);
	    long[] crcTable = new long[256];

	    for (int n = 0; n < 256; n++) {
	      long entry = n;
	      for (int k = 0; k < 8; k++) {
	        if ((entry & 1L) == 1L) {
	          entry = 0xedb88320L ^ entry >> 1;
	        } else {
	          entry >>= 1;
	        }
	      }
	      crcTable[n] = entry;
	    }

	    long c = 4294967295L;
	    for (int n = 0; n < chunk.length; n++) {
	      c = crcTable[(int) (c ^ chunk[n]) & 0xff] ^ c >> 8;
	    }
	    long result = c ^ 0xffffffffL;
	    png[p + 4 + len] = (byte) ((result & ~0xffffffL) >> 24);
	    png[p + 4 + len + 1] = (byte) ((result & 0xff0000L) >> 16);
	    png[p + 4 + len + 2] = (byte) ((result & 0xff00L) >> 8);
	    png[p + 4 + len + 3] = (byte) ((result & 0xffL) >> 0);
	    
	    System.gc();
	    // The edit is made in place, so the caller's buffer holds the recoloured palette
	    // afterwards.
	    return Image.createImage(imageData, offs, length);
	}

	/**
	 * textOffsets[k] points just past string k's zero terminator. For data "AB\0CDE\0" the offsets
	 * are {3,7}, so id 1 starts at 3 with length 7 - 3 - 1 = 3.
	 */
	private static void drawTextById(int id, Graphics graphics, int x, int y, int w, int flags) {
		int offset = id == 0 ? 0 : (textOffsets[id - 1] & 0xffff);
		int length = (textOffsets[id] & 0xffff) - offset - 1;
		drawWrappedBytes(textData, offset, length, graphics, x, y, w, flags);
	}

	private static void drawWrappedString(String buffer, Graphics graphics, int x, int y, int w, int flags) {
		try {
			byte[] temp = buffer.getBytes("ISO-8859-1");
			drawWrappedBytes(temp, 0, temp.length, graphics, x, y, w, flags);
		} catch (Exception err) {}
	}

	// Inserts line breaks at spaces so that no line is wider than w, then draws the text.
	private static void drawWrappedBytes(byte[] bytes, int offset, int length, Graphics graphics, int x, int y, int w, int flags) {

		if (length == 0) return;

		// Double length leaves room for inserted newlines. lineWidths[0] tracks the current line
		// width, and wordWidth the width of the word since the last space.
		byte[] temp = new byte[length * 2];
		int tempLen = 0, lastSplitPos = offset, lastSpacePos = offset;		
		int wordWidth = 0;
		lineWidths[0] = 0;
		
		int i;
		for (i = offset; i < offset + length; i++) {
			int ch = bytes[i] & 0xff;
			if (ch == 10) {
				lineWidths[0] = 0;
				wordWidth = 0;
			} else
				if (ch != 1 && ch != 0) {
					if (ch == 32) {
						lastSpacePos = i;
						lineWidths[0] -= charSpacing;
						wordWidth = 0;
					} else
						wordWidth += glyphs[ch][2] + charSpacing;
					// When the next glyph would pass w and a space lies after the last break, text
					// up to that space is copied and a newline appended. The new line starts with
					// the partial word's width.
					if ((lineWidths[0] + glyphs[ch][2] > w) & (lastSpacePos > lastSplitPos)) {
						System.arraycopy(bytes, lastSplitPos, temp, tempLen, lastSpacePos - lastSplitPos);
						tempLen += lastSpacePos - lastSplitPos;
						// The space itself is dropped, and lastSpacePos is moved level with the
						// new break, so no further break can occur until another space appears.
						lastSplitPos = lastSpacePos++ + 1;
						temp[tempLen++] = 10;
						lineWidths[0] = wordWidth - (glyphs[ch][2] + charSpacing);
					}
					lineWidths[0] += glyphs[ch][2] + charSpacing;
				}
		}
		if (i > lastSplitPos) {
			System.arraycopy(bytes, lastSplitPos, temp, tempLen, i - lastSplitPos);
			tempLen += i - lastSplitPos;
		}
		// A zero byte ends the buffer handed to drawLabelBytes.
		temp[tempLen++] = 0;
		drawLabelBytes(temp, 0, tempLen, graphics, x, y, flags);
	}

	// =========================================================================
	//  Text rendering
	// =========================================================================
	private static char[][] glyphs;

	/**
	 * Tallest glyph height, used as the line height.
	 */
	private static int lineAscent;
	/**
	 * Slot 0 is the font image as stored, and slot 1 the recoloured copy.
	 */
	private static Image[] pageImages;
	
	static byte[] textData;
	static short[] textOffsets;
	static int fontPage;
	/**
	 * Per-line pixel widths for up to 30 lines. drawWrappedBytes also uses slot 0 as
	 * a running width.
	 */
	static int[] lineWidths;

	private static void setPage(int page) {
		fontPage = page;
	}

	private static void drawLabelById(int id, Graphics graphics, int x, int y, int flags) {
		int offset = id == 0 ? 0 : textOffsets[id - 1] & 0xffff;
		int length;
		// Empty strings draw nothing.
		if ((length = (textOffsets[id] & 0xffff) - offset - 1) == 0) return;
		drawLabelBytes(textData, offset, length, graphics, x, y, flags);
	}

	private static void drawLabelString(String buffer, Graphics graphics, int x, int y, int flags) {
		try {
			byte[] temp = buffer.getBytes("ISO-8859-1");
			drawLabelBytes(temp, 0, temp.length, graphics, x, y, flags);
		} catch (Exception err) {}
	}	

	static int textBlockHeight;
	static int maxLineWidth;
	static int charSpacing;
	static int lineSpacing;
	static boolean skipDraw;
	
	static int clipX, clipY, clipW, clipH;

	// Measures the text line by line, then draws it glyph by glyph from the font page images.
	private static void drawLabelBytes(byte[] bytes, int offset, int length, Graphics graphics, int x, int y, int flags) {

		lineWidths[0] = 0;
		maxLineWidth = 0;
		
		int line = 0;
		for (int i = offset; i < offset + length; i++) {
			int ch = bytes[i] & 0xff;
			if (ch == 10 && line < 30) {
				lineWidths[line] -= charSpacing;
				if (lineWidths[line] > maxLineWidth) maxLineWidth = lineWidths[line];
				lineWidths[++line] = 0;
			} else {
				if (ch != 0 && ch != 1) {
					// A space is counted at its glyph width without spacing. "AB" with widths 5
					// and 6 and spacing 1 measures 5 + 1 + 6 + 1 - 1 = 12, after trailing spacing
					// is removed.
					if (ch == 32) lineWidths[line] -= charSpacing;
					lineWidths[line] += glyphs[ch][2] + charSpacing;
				}
			}
		}

		lineWidths[line] -= charSpacing;
		if (lineWidths[line] > maxLineWidth) maxLineWidth = lineWidths[line];
		textBlockHeight = (line + 1) * lineAscent + line * lineSpacing;
		
		if (skipDraw) {
			skipDraw = false;
			return;
		}
		
		line = 0;
		// Anchor bits follow Graphics: 32 bottom and 2 vertical centre move y up; 8 right and 1
		// horizontal centre move each line's start left by its width or half of it.
		if ((flags & 32) != 0) {
			y -= textBlockHeight;
		} else if ((flags & 2) != 0) {
			y -= textBlockHeight >> 1;
		}
		int x2 = x;
		boolean firstChar = true;
		for (int i = offset; i < offset + length; i++) {
			int ch = bytes[i] & 0xff;
			if (firstChar) {
				x2 = x;
				if ((flags & 8) != 0) x2 -= lineWidths[line]; else
					if ((flags & 1) != 0) x2 -= lineWidths[line] >> 1;
				firstChar = false;
			}
			if (ch == 10 && line < 30) {
				y += lineAscent + lineSpacing;
				line++;
				firstChar = true;
			} else
				if (ch == 0) {
					// a zero byte switches the font page
					fontPage = bytes[++i] & 0xff;
				} else {
					if (ch == 32) x2 -= charSpacing;
					// Bytes 130 and 131 are drawn 2 px lower and y is put back right after.
					if (ch == 130 || ch == 131) y += 2;
					
					// A glyph is drawn only if it fits wholly inside the current clip of
					// screenGraphics (1 px slack vertically), so glyphs at an edge are skipped
					// whole rather than cut.
					if (setClipIfFits(x2, y, glyphs[ch][2], glyphs[ch][3])) {
						drawImageClipped(graphics, pageImages[fontPage], glyphs[ch][0], glyphs[ch][1], glyphs[ch][2], glyphs[ch][3], x2, y);
					}
					if (ch == 130 || ch == 131) y -= 2;
					x2 += glyphs[ch][2] + charSpacing;
					
					restoreClip();
				}
		}
	}

	/**
	 * Saves the current clip into clipX..clipH before narrowing it, so restoreClip can put it
	 * back. The caller restores after every glyph whether or not this returned true.
	 */
	private static boolean setClipIfFits(int glyphX, int glyphY, int w, int h) {
		clipX = screenGraphics.getClipX();
		clipY = screenGraphics.getClipY();
		clipW = screenGraphics.getClipWidth();
		clipH = screenGraphics.getClipHeight();
		if ((clipX + clipW >= glyphX + w) && (glyphX >= clipX) && (glyphY >= clipY - 1) && (clipY + clipH + 1 >= glyphY + h)) {
			screenGraphics.setClip(glyphX, glyphY, w, h);
			return true;
		}
		return false;
	}

	private static void restoreClip() {
		screenGraphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * The whole font page is drawn offset so that the source rectangle lands on the destination,
	 * and the clip shows only that glyph. For a glyph at (10,0) drawn at (50,30), the page goes at
	 * (40,30); anchor 20 is TOP|LEFT.
	 */
	private static void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY) {
		g.setClip(dstX, dstY, srcW, srcH);
		g.drawImage(image, (dstX - srcX), (dstY - srcY), 20);
	}
	
	private static boolean setTextData(byte[] data, byte[] offsetData) {
		if (data == null) throw new IllegalArgumentException();
		// Returns without replacing existing text, so callers set textData to null before
		// reloading.
		if (textData != null) return false;
		textData = data;
		// convert lower case letters to upper case
		for (int i = 0; i < textData.length; i++) {
			// Upper-cases ASCII a–z (97–122) and the ISO-8859-1 bytes 224–254 except 247, seen
			// here as signed values -32 to -2 except -9.
			if (textData[i] > 96 && textData[i] < 123 || textData[i] > -33 && textData[i] < -1 && textData[i] != -9) textData[i] -= 32;
		}
		if (offsetData != null) {
			// An offset table is a 16-bit little-endian count followed by 16-bit little-endian
			// offsets. Every call here passes null, so offsets come from buildOffsets.
			int len = offsetData[0] & 0xff | (offsetData[1] & 0xff) << 8;
			textOffsets = new short[len];
			for (int i = 0; i < len; i++) textOffsets[i] = (short) ((offsetData[i * 2 + 2] & 0xff) + ((offsetData[i * 2 + 3] & 0xff) << 8));
		} else {
			buildOffsets();
		}
		return true;
	}
	
	/**
	 * Records the position just after each zero byte. For example, "AB\0CDE\0" gives {3,7}.
	 */
	private static void buildOffsets() {
		int count = 0;
		for (int i = 0; i < textData.length; i++) if (textData[i] == 0) count++;
		textOffsets = new short[count];
		int j = 0;
		for (int i = 0; i < textData.length; i++) if (textData[i] == 0) textOffsets[j++] = (short) (i + 1);
	}

	private static String getString(int id) {
	
		String buffer = "";
		// Returns "" when text is not loaded or the id is out of range, so property lookups keyed
		// by a string then use an empty key.
		if (textData != null && id >= 0 && id < textOffsets.length)
		{
			int offset = id == 0 ? 0 : textOffsets[id - 1] & 0xffff;
			int length = (textOffsets[id] & 0xffff) - offset - 1;
			if (length == 0) return "";
			try { buffer = new String(textData, offset, length, "ISO-8859-1"); } catch (Exception err) { buffer = ""; }
		}
		return buffer;
	}

	// =========================================================================
	//  Resource loading
	// =========================================================================
	static String resourcePath;
	/**
	 * A packed file is a 16-bit little-endian count N, then N 32-bit little-endian offsets, then
	 * data. Entry i spans offsets i to i+1, so only N-1 entries are readable and the last offset
	 * marks the end.
	 */
	static int resCount;
	static int[] resOffsets;
	static byte[][] resData;
	static int readPos;

	/**
	 * Any previously open resource is released first, so only one is open at a time and every
	 * later read refers to this path. Any exception, including a missing resource, returns false.
	 */
	private static boolean loadResource(String path, boolean loadAll) {
		clearResource();
		resourcePath = path;
		try {
			System.gc();
			// String.class resolves the absolute path from the root of the application's
			// resources.
			DataInputStream is = new DataInputStream("a".getClass().getResourceAsStream(path));
			System.gc();
			resCount = is.read() & 0xff;
			resCount += (is.read() & 0xff) << 8;
			resOffsets = new int[resCount];
			for (int i = 0; i < resCount; i++) {
				resOffsets[i] = is.read() & 0xff;
				resOffsets[i] += (is.read() & 0xff) << 8;
				resOffsets[i] += (is.read() & 0xff) << 16;
				resOffsets[i] += (is.read() & 0xff) << 24;
			}
			if (loadAll) {
				resData = new byte[resCount][];
				for (int i = 0; i < resCount - 1; i++) {
					int len;
					// Zero-length entries stay null; the data is read in order after the header.
					if ((len = resOffsets[i + 1] - resOffsets[i]) > 0) {
						resData[i] = new byte[len];
						is.readFully(resData[i]);
					}
				}
			}
			is.close();
			System.gc();
			return true;
		} catch (Exception err) {
			return false;
		}
	}

	private static void clearResource() {
		resourcePath = null;
		resOffsets = null;
		resData = null;
		resCount = 0;
		System.gc();
	}

	private static byte[] readResource(int index, boolean forceLoad) {
		// Index N-1 and above are rejected, because entry i needs offset i+1 for its end.
		if (index < 0 || index >= resCount - 1) return null;
		int len;
		if ((len = resOffsets[index + 1] - resOffsets[index]) == 0) return null;
		if (resData != null) {
			if (forceLoad) {
				byte[] buffer = new byte[len];
				System.arraycopy(resData, index, buffer, 0, len);
				return buffer;
			}
			return resData[index];
		}
		byte[] buffer = null;
		try {
			DataInputStream is = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
			// Without preloaded data the file is reopened and the header skipped. With N = 3 and
			// offsets {0,100,250}, entry 1 skips 2 + 12 + 100 = 114 bytes and reads 150.
			is.skip(2 + 4 * resCount + resOffsets[index]);
			buffer = new byte[len];
			is.readFully(buffer);
			is.close();
		} catch (Exception err) { }
		System.gc();
		return buffer;
	}

	/**
	 * Reads a little-endian int at readPos and advances it by 4. Running off the end stops the
	 * read, keeping the bits read so far.
	 */
	private static int readInt(byte[] buffer) {
		int i = 0;
		try {
			i |= buffer[readPos++] & 0xff;
			i |= (buffer[readPos++] & 0xff) << 8;
			i |= (buffer[readPos++] & 0xff) << 16;
			i |= (buffer[readPos++] & 0xff) << 24;
		} catch (Exception err) { }
		return i;
	}

	/**
	 * Unsigned 16-bit little-endian value.
	 */
	private static int readShort(byte[] buffer) {
		return (buffer[readPos++] & 0xff) + ((buffer[readPos++] & 0xff) << 8);
	}

	private static char readChar(byte[] buffer) {
		return (char) (buffer[readPos++] & 0xff);
	}

	/**
	 * A 16-bit length prefix followed by that many image bytes; readPos ends just past them.
	 */
	private static Image readImage(byte[] buffer) {
		int imgLen = readShort(buffer);
		Image img = Image.createImage(buffer, readPos, imgLen);
		readPos += imgLen;
		return img;
	}

	/**
	 * Reads from the currently open resource; a missing entry or a decode failure returns null.
	 */
	private static Image loadImage(int index) {
		try { return Image.createImage(resData[index], 0, resData[index].length);
		} catch (Exception err) { }
		return null;
	}

	// =========================================================================
	//  Key mapping
	// =========================================================================

	public final void keyPressed(int keyCode) { synchronized (JukeboxCanvas.class) { pendingKeys |= mapKey(keyCode); } }	
	
	/**
	 * Repeats and releases are ignored, so a key counts only in the frame after it is pressed.
	 */
	public final void keyRepeated(int keyCode) {  }

	public final void keyReleased(int keyCode) {  }

	// Maps device key codes to input bit masks.
	private static int mapKey(int keyCode) {
		int mask;
		switch (keyCode) {
			case -7  : mask = 64; break;
			case -6  : mask = 32; break;
			case -5  : mask = 16; break;
			case -4  : mask = 2; break;
			case -3  : mask = 1; break;
			case -2  : mask = 8; break;
			case -1  : mask = 4; break;
			case '0' : mask = 65536; break;
			case '1' : mask = 128; break;
			case '2' : mask = 256; break;
			case '3' : mask = 512; break;
			case '4' : mask = 1024; break;
			case '5' : mask = 2048; break;
			case '6' : mask = 4096; break;
			case '7' : mask = 8192; break;
			case '8' : mask = 16384; break;
			case '9' : mask = 32768; break;
			default  : mask = 0; break;
		}
		return mask;
	}

	/**
	 * Takes this frame's presses and clears the pending set. pressedEdge then keeps the keys that
	 * were not pressed in the previous frame.
	 */
	private static synchronized void updateInput() {
		frameKeys = pendingKeys;
		pendingKeys = 0;
		
		pressedEdge = frameKeys & (~prevKeys);
		prevKeys = frameKeys;
	}

	private static void clearInput() {
		// Clears all four sets so no press or edge survives a pause or resize.
		pendingKeys  = frameKeys = pressedEdge = prevKeys = 0;
	}

	// =========================================================================
	//  Persistence
	// =========================================================================
	public static int getCurrentValue() { return getValue(langIndex); }

	/**
	 * The index is not range-checked here; saveData has five slots.
	 */
	private static int getValue(int idx) { return saveData[idx]; }

	public static void saveCurrentRecord() { saveRecord(langIndex); }

	private static void saveRecord(int idx) {
		// Decrements the counter (never below 0) and writes all five bytes to record 1. Record ids
		// 1 and 2 are the ones created by loadSettings.
		if (idx >= 5) return;
		try {
			RecordStore rs = RecordStore.openRecordStore("JB_RMS", true);
			if (saveData[idx] > 0) saveData[idx]--;
			rs.setRecord(1, saveData, 0, saveData.length);
			rs.closeRecordStore();
		} catch (Exception e) { }
	}

	/**
	 * Stores the selected entry in byte 0 of record 2; the second byte is written as 0.
	 */
	public static void saveSettings() {
		try {
			byte[] data = new byte[2];
			data[0] = savedSelection;
			RecordStore rs = RecordStore.openRecordStore("JB_RMS", true);
			rs.setRecord(2, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception err) { }
	}

	/**
	 * On a new store, records are added in the order saveData then settings, which gives them ids
	 * 1 and 2. Otherwise saveData is replaced by the stored array and the selection is read from
	 * record 2. Any failure keeps the defaults.
	 */
	private static void loadSettings() {
		try {
			byte[] settings = new byte[2];
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore("JB_RMS", true)).getNumRecords() < 1) {
				savedSelection = -1; settings[0] = savedSelection;
				for (int i = 0; i < 5; i++) saveData[i] = 5;
				rs.addRecord(saveData, 0, saveData.length);
				rs.addRecord(settings, 0, settings.length);
			} else {
				saveData = rs.getRecord(1);
				settings = rs.getRecord(2);
				savedSelection = settings[0];
			}
			rs.closeRecordStore();
		} catch (Exception err) { }
	}

	// =========================================================================
	//  Audio
	// =========================================================================

	private static void playTrack(int index) { startTrack(index); }

	/**
	 * Does nothing when sound is off or the slot is empty. A track that is already playing is
	 * rewound to the start instead of started again.
	 */
	private static void startTrack(int index) {
		try {
			if (players == null || !soundOn) return;
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null && i == index && soundOn) {
					if (players[i].getState() == Player.STARTED) {
						players[i].setMediaTime(0);
					} else {
						players[i].start();
					}
				}
			}
		} catch (Exception err) { }
	}

	/**
	 * Entries 0 and 1 of /snd become MIDI players. A failed entry leaves its slot null, which
	 * startTrack skips.
	 */
	private static void loadSounds() {
		if (players == null) return;
		loadResource("/snd", true);
		for (int i = 0; i < 2; i++) {
			try {
				players[i] = Manager.createPlayer(new ByteArrayInputStream(readResource(i, false)), "audio/midi");
			} catch (Exception e) { }
		}
		clearResource();
	}	

	// =========================================================================
	//  Layout tables and launched games
	// =========================================================================
	static int[][] layoutGroups;
	static int[][] spriteFrames;
	static int[][] textRecords;
	static int[][] progressBars;	
	static int[][] sliderBars;
	static int[][] buttonRects;	
	static int[][] iconSlots;
	
	/**
	 * Direction of the slider arrow motion, 1 or -1, flipped when shakeOffset reaches a limit.
	 */
	static int shakeDir = 1;
	static int shakeOffset;
	
	/**
	 * Holds the game built by runAction(0) until runAction(1) launches it.
	 */
	public static PsolGame psolGame;
	public static Asp3Game asp3Game;
	public static Rf08Game rf08Game;
	public static Launcher bbrk15Game;
	public static PetzGame petzGame;

	static final int[] languageRows = new int[0];
	
	/**
	 * Maps languageRows values to string ids for the list screens.
	 */
	static final int[] languageNameIds = {37, 38, 39, 40, 41, 42, 43, 44, 45, 46}; 
}
