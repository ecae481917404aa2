/*
 * Advances and draws one frame of the card game's state machine, keyed by the static state field.
 * renderState2 renders into the shared off-screen bufferGraphics and calls applyTransition to
 * choose the next state. Animation and loading states run one step per call while loadStep is
 * non-negative, then pick a follow-up state once it goes negative. All board, menu and option data
 * are static fields shared with the helper methods, so the order of calls inside each case
 * matters. Exceptions from any step are caught and printed, so the frame still ends normally.
 */
package PSOL;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import jukebox.JukeboxCanvas;

/**
 * Canvas that keeps the whole game state in static fields, so every helper reads and writes the
 * same values without passing them around.
 */
public final class SolitaireCanvas extends GameCanvas implements Runnable {
	static boolean loaded=false;
	public static boolean menuRequested=false;
	public static int menuSelection=0;
	/**
	 * State to return to after a menu or overlay; several cases branch on its value (31, 36, 28,
	 * 26, 46) to decide where play continues.
	 */
	public static int previousState=2;
	public static boolean gameWon;
	/**
	 * Indexed by gameType - 6, so gameType must lie in 6..9 wherever this array is read.
	 */
	public static boolean[] showKeysHelp=new boolean[4];
	public static int score=0;
	public static int helpTopic;
	public static int moveCount;
	public static boolean vibrationOn;
	public static int elapsedTime=0;
	public static Sprite keysSprite;
	public static boolean undoAvailable;
	public static boolean tutorialActive;
	public static boolean reloadPending;
	public static boolean pendingHandOver;
	public static boolean dragging;
	public static boolean repeatMove;
	public static boolean autoMoved;
	public static boolean pendingCardTap;
	public static boolean autoFinish;
	public static boolean cardSelected;
	public static boolean resumed;
	public static int queuedPile;
	public static int defaultPile;
	public static Sprite titleFont;
	public static Sprite smallFont;
	public static Sprite buttonSprite;
	public static Sprite cardSprite;
	public static Sprite arrowSprite;
	public static Cursor handCursor;
	public static Cursor dialogAnim;
	public static String[] texts;
	public static int gameType;
	public static Image splashImage;
	public static Image backgroundImage;
	public static Graphics bufferGraphics;
	public static Graphics backgroundGraphics;
	public static int helpPage;
	public static int arrowOffset;
	public static int[][] helpLayout;
	public static boolean[] helpSeen;
	public static int helpCounter;
	public static int[][] menuRanges;
	public static int state;
	public static int inGame;
	public static int nextState;
	public static int menuItem;
	public static int tutorialStep;
	public static int selectedCount;
	public static int[][] tutorialSteps;
	public static int repeatCount;
	public static int[] foundationCounts;
	public static int columnCount;
	public static int menuTop;
	public static int menuScroll;
	public static int[] lastMove;
	public static int dealCount;
	public static int clearedCards;
	public static int touchX;
	public static int frameCounter;
	public static int loadSteps;
	/**
	 * Countdown for multi-frame steps: a case keeps doing its step while it is zero or more, and
	 * moves on once it is negative.
	 */
	public static int loadStep;
	public static int heldCard;
	public static int fullRedraw;
	public static int boardDirty;
	public static int touchY;
	public static int idleTimer;
	public static int tutorialWait;
	public static int targetPile;
	public static int currentPile;
	public static int cursorPile;
	public static int bonus;
	public static int wasteTop;
	public static int cursorPos;
	public static int wasteShown;
	public static int movesLeft;
	public static int dialogDirty;
	public static int overlayDirty;
	/**
	 * Bit flags read here: 1 hides the menu overlay on help screens, 8 sends a fresh deal through
	 * the help screens, 0x10 mirrors the sound setting, and 64 turns on timed hints.
	 */
	public static int options;
	public static int menuId;
	public static int overlayMode;
	public static int wasteCount;
	public static int pileTop;
	public static int pileHeight;
	public static int introFrame;
	/**
	 * Counts play frames while hints are on; this method only increments it, never resets it.
	 */
	static int hintTimer;
	static int[] moveBuffer;
	static boolean active;
	public static boolean menuPending;

	/**
	 * Draws the current state into bufferGraphics and may call applyTransition; one call equals
	 * one frame, and the actual screen flush is left to the caller.
	 */
	private void renderState2(Graphics graphics) {
		Graphics graphics2;
		graphics2 = SolitaireCanvas.bufferGraphics;
		// Resets the clip to the full 176x220 screen so a narrow clip left by the previous frame
		// cannot hide this frame's drawing.
		graphics2.setClip(0, 0, 176, 220);
		try {
			switch (state) {
			case 1:
				introFrame++;
				// Clears the screen only on the frame where introFrame reaches zero after the
				// increment, that is, when the intro was entered with introFrame at -1.
				if (introFrame == 0) {
					graphics2.setClip(0, 0, 176, 220);
					graphics2.setColor(0);
					graphics2.fillRect(0, 0, 176, 220);
				}
				drawTransition(graphics2);
				// After the frame where introFrame reaches 44, loading state 21 takes over and the
				// splash image reference is dropped so it can be freed.
				if (introFrame > 43) {
					applyTransition(21);
					splashImage = null;
				}
				// the intro skips the frame counter
				return;
			case 2:
				drawFrame();
				// With bit 64 set, the hint is computed once at hintTimer 15 and drawn on frames
				// 16 to 74, about 59 frames.
				if ((options & 64) != 0) {
					hintTimer++;
					if (hintTimer == 15)
						computeHint();
					if (hintTimer > 15 && hintTimer < 75)
						drawHint(SolitaireCanvas.bufferGraphics);
				}
				syncTickSnapshot();
				// A menu request is honoured only here, after the board has been drawn;
				// previousState 2 lets the menu return to play.
				if (menuRequested) {
					previousState = 2;
					applyTransition(11);
					menuRequested = false;
				}
				break;
			case 3:
				// While dealing, only gameType 6 has a per-frame step here; other types just wait
				// for loadStep to go negative.
				if (loadStep >= 0) {
					switch (gameType) {
					case 6:
						dealCard();
						break;
					default:
						break;
					}
					break;
				}
				// Column scores are rebuilt for every game type except 9 once the deal finishes.
				if (gameType != 9)
					for (int localLoopIdx = 0; localLoopIdx < columnCount; localLoopIdx++)
						updateColumnScore(localLoopIdx);
				heldCard = -1;
				boardDirty = 1;
				// With bit 8 set, a new game shows the help screen (42) for an unseen topic or the
				// summary (25) otherwise; coming from state 36 skips help and starts play.
				if ((options & 8) != 0) {
					if (previousState != 36) {
						helpCounter = 0;
						if (!helpSeen[helpTopic]) {
							applyTransition(42);
						} else {
							applyTransition(25);
						}
					} else {
						stopPlayer();
						clearKeys();
						applyTransition(2);
					}
				} else {
					clearKeys();
					applyTransition(2);
				}
				// Resets the step count and drops the move buffer after the deal is settled.
				loadSteps = 1;
				moveBuffer = null;

				break;
			case 4:
				// The animation step depends on the game type (9 or not) and on whether a repeated
				// move is running.
				if (loadStep >= 0) {
					if (gameType != 9) {
						if (!repeatMove) {
							stepBlinkCard();
						} else {
							stepSlideCards();
						}
					} else if (!repeatMove) {
						animateMove2();
					} else {
						stepDeal();
					}
					break;
				}

				// the tutorial waits on these steps
				if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
						&& (tutorialSteps[tutorialStep][2] == 53 || tutorialSteps[tutorialStep][2] == 48)) {
					break;
				}

				// An empty, hidden waste is first revealed and the cursor moved to pile 72; the
				// state stays unchanged so the next frame re-checks.
				if (wasteShown == 0 && wasteCount == 0) {
					wasteShown = 1;
					cursorPile = 72;
					moveCursor2(cursorPos);
					break;
				}

				// && binds tighter than ||, so this is (type 7 with no adjacent card) or (type 9
				// with no moves); either leads to the no-moves screen 35.
				if (gameType == 7 && noAdjacentCard() || gameType == 9 && hasNoMoves()) {
					applyTransition(35);
					break;
				}

				applyTransition(2);
				break;
			case 5:
				if (loadStep >= 0 && loadStep <= 5)
					stepSelectPile();
				break;
			case 6:
				if (loadStep >= 0) {
					animateMove();
					break;
				}

				// A pending tap is handled before repeated moves, so at most one tap is processed
				// per frame.
				if (pendingCardTap) {
					onCardTapped();
					pendingCardTap = false;
					break;
				}

				// A repeat with repeatCount 0 goes to state 4; otherwise one of movesLeft is used
				// up and state 5 selects the next pile.
				if (repeatMove) {
					if (repeatCount == 0) {
						applyTransition(4);
					} else {
						movesLeft--;
						applyTransition(5);
					}
					break;
				}

				applyTransition(2);
				break;
			case 7:
				if (gameType != 9) {
					if (loadStep >= 0) {
						undoStep();
						break;
					}

					if (repeatMove) {
						// Pre-decrement: with repeatCount 3 the next count is 2, still positive,
						// so the cycle loops through state 9; at 1 it drops to 0 and falls
						// through.
						--repeatCount;
						if (repeatCount > 0) {
							applyTransition(9);
							break;
						}
					}

					// Reads as (queuedPile != -1 && !pendingCardTap) || repeatMove: a queued pile
					// or a repeat schedules an automatic tap on that pile and clears the queue.
					if (queuedPile != -1 && !pendingCardTap || repeatMove) {
						pendingCardTap = true;
						cursorPile = queuedPile;
						autoMoved = true;
						moveCursor2(cursorPos);
						queuedPile = -1;
						break;
					}

					// Game type 7 always follows with an automatic tap on pile 72, with the waste
					// hidden first.
					if (gameType == 7) {
						pendingCardTap = true;
						cursorPile = 72;
						wasteShown = 0;
						autoMoved = true;
						moveCursor2(cursorPos);
						queuedPile = -1;
						break;
					}

					applyTransition(2);
					break;
				}
				applyTransition(2);
				break;
			case 8:
				if (loadStep >= 0) {
					redoStep();
					break;
				}

				// Won when all four foundations hold 13 cards, or in game type 7 when 52 cards are
				// cleared.
				if (((foundationCounts[0] == 13 && foundationCounts[1] == 13 && foundationCounts[2] == 13 && foundationCounts[3] == 13)) || (gameType == 7 && clearedCards == 52)) {
					clearKeys();
					applyTransition(43);
					break;
				}

				// Reads as (step target 53 with tutorialWait at 0) or target 48; the state is held
				// until the tutorial moves on.
				if (tutorialActive && tutorialSteps[tutorialStep][0] == 2
						&& (tutorialSteps[tutorialStep][2] == 53 && tutorialWait == 0 || tutorialSteps[tutorialStep][2] == 48)) {
					break;
				}

				if (pendingHandOver) {
					pendingHandOver = false;
					applyTransition(33);
					break;
				}

				applyTransition(2);
				break;
			case 9:
				if (loadStep >= 0) {
					liftTopCard();
					break;
				}

				if (repeatMove) {
					--repeatCount;
					if (repeatCount > 0) {
						applyTransition(9);
						break;
					}
				}

				if (queuedPile != -1 && !pendingCardTap) {
					pendingCardTap = true;
					cursorPile = queuedPile;
					moveCursor2(cursorPos);
					queuedPile = -1;
					break;
				}

				applyTransition(2);
				break;
			case 10:
				if (loadStep >= 0) {
					dropCard();
					break;
				}

				applyTransition(2);
				break;
			case 11:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 47:
			case 48:
				// Transform argument 0 to drawRegion means no rotation or mirroring; anchor 20 is
				// TOP|LEFT.
				final int ml = 0;
				if (overlayDirty == 1 || dialogDirty == 1 || menuId == 1) {
					drawMenu();
				}

				if (menuId == 0 || menuId == 2 || menuId == 4 || menuId == 3 || menuId == 6 || menuId == 5) {
					// The strip behind the upper arrow is restored from the background before the
					// panel is redrawn, so an arrow drawn at a different bounce offset does not
					// leave trails.
					SolitaireCanvas.bufferGraphics.setClip(28, 80, 120, 14);
					SolitaireCanvas.bufferGraphics.drawRegion(backgroundImage, 28, 80, 120, 14, ml, 28, 80, 20);
					drawPanel(28, 80, 120, 98, true);
					// menuSelection is the index within the current menu, e.g. menuItem 7 in a
					// menu starting at 5 gives 2.
					menuSelection = menuItem - menuRanges[menuId][0];
					// scroll arrows only for lists of five or more entries
					if (menuId != 6 && menuId != 5 && menuRanges[menuId][1] - menuRanges[menuId][0] >= 5) {
						// The upper arrow moves with arrowOffset: at offset 0 it sits at y 90, at
						// offset 4 at y 86.
						arrowSprite.paintFrame(SolitaireCanvas.bufferGraphics, 2, 88, 80 - arrowOffset + 10, 0, 0, 0);
					}
					// Menu 5 is a short list, so its panel is 56 high and its bottom strip is at y
					// 122; other menus use a 98-high panel ending at the strip at y 164.
					if (menuId == 5) {
						SolitaireCanvas.bufferGraphics.setClip(28, 122, 120, 14);
						SolitaireCanvas.bufferGraphics.drawRegion(backgroundImage, 28, 122, 120, 14, ml, 28, 122, 20);
						drawPanel(28, 80, 120, 56, true);
					} else {
						SolitaireCanvas.bufferGraphics.setClip(28, 164, 120, 14);
						SolitaireCanvas.bufferGraphics.drawRegion(backgroundImage, 28, 164, 120, 14, ml, 28, 164, 20);
						drawPanel(28, 80, 120, 98, true);
						if (menuId != 6 && menuRanges[menuId][1] - menuRanges[menuId][0] >= 5) {
							arrowSprite.paintFrame(SolitaireCanvas.bufferGraphics, 3, 88, 178 + arrowOffset - 10, 0, 0, 0);
						}
					}
					// Advances the bounce after both arrows are drawn, so the new offset takes
					// effect next frame.
					updateBounce();
				}

				break;
			case 13:
				if (loadStep >= 0) {
					animateFlip();
					break;
				}

				// After the flip animation, play resumes with menu 2 selected.
				applyTransition(2);
				setMenu(2);

				break;
			case 21:
				if (loadStep >= 0) {
					initStage();

					SolitaireCanvas.bufferGraphics.setClip(0, 0, 176, 220);
					SolitaireCanvas.bufferGraphics.setColor(0x000000);
					SolitaireCanvas.bufferGraphics.fillRect(0, 0, 176, 220);
					// The bar shows finished steps, e.g. loadSteps 5 and loadStep 5 draws 0 of 5
					// on the first frame.
					drawProgressBar(SolitaireCanvas.bufferGraphics, loadSteps - loadStep, loadSteps, 210);
					smallFont.palette = 1;
					smallFont.drawString(SolitaireCanvas.bufferGraphics, texts[33].toUpperCase(), 20, 200, 20);
					smallFont.palette = 0;

					loadStep--;
				} else {
					// mirror the jukebox sound setting into the option bits
					if (JukeboxCanvas.soundOn) {
						options |= 0x10;
					} else {
						// The mask clears only bit 0x10 and leaves every other option bit
						// unchanged.
						options &= 0xffffffef;
					}
					applyTransition(54);
					playSound(0);
				}

				break;
			case 22:
				if (loadStep >= 0) {
					stepMenuLoad();
					break;
				}

				// Once loading is done, menu 0 is selected from the top before state 33 runs.
				setMenu(0);
				menuScroll = 0;
				applyTransition(33);
				break;
			case 23:
				if (loadStep >= 0) {
					stepHighlight();
					break;
				}

				applyTransition(2);
				break;
			case 24:
				if (loadStep >= 0) {
					drawFrame();
					loadStep--;
					break;
				}

				if (menuPending) {
					applyTransition(22);
					menuPending = false;
					break;
				}
				// Toggles the destination then the source of the last move, drawing after each so
				// both changes are painted.
				toggleSelection(lastMove[1]);
				drawFrame();
				final int savedWasteShown = wasteShown;
				// When the source was the waste pile 72, wasteShown is cleared only during that
				// toggle and then restored.
				if (lastMove[0] == 72) {
					wasteShown = 0;
				}
				toggleSelection(lastMove[0]);
				wasteShown = savedWasteShown;

				drawFrame();
				applyTransition(2);
				break;
			case 25:
				if (overlayDirty == 1)
					drawSummary();
				break;
			case 26:
				// The static title and arrow are drawn only when dialogDirty is set, then the flag
				// is cleared so later frames skip them.
				if (dialogDirty == 1) {
					SolitaireCanvas.bufferGraphics.setClip(0, 0, 176, 220);
					SolitaireCanvas.bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
					titleFont.palette = 0;

					drawLabel(titleFont, texts[28].toUpperCase(), true);

					drawArrow(-1, false);
					dialogDirty = 0;
				}
				// The animation area is restored from the background every frame so the previous
				// animation frame is erased.
				SolitaireCanvas.bufferGraphics.setClip(13, 86, 97, 62);
				SolitaireCanvas.bufferGraphics.drawImage(backgroundImage, 0, 0, 0);

				dialogAnim.paint(SolitaireCanvas.bufferGraphics);
				// A finished animation 2 restarts animation 0, and the button is drawn only while
				// the animation is in state 0.
				if (dialogAnim.state == 2 && dialogAnim.isFinished()) {
					dialogAnim.setAnimation(0);
				} else if (dialogAnim.state == 0) {
					SolitaireCanvas.bufferGraphics.setClip(0, 0, 176, 220);
					drawButton(SolitaireCanvas.bufferGraphics, buttonSprite, 0, texts[111].toUpperCase(), 2, 3, 4, true, 0);
				}
				break;
			case 27:
				if (loadStep >= 0) {
					stepCollect();
					break;
				}

				moveCursor(2);
				break;
			case 30:
				if (loadStep >= 0) {
					// loadStep counts down, so these run in the order 3, 2, 1, 0: prepare the
					// background, release the splash, load sprites, then start or resume the game.
					switch (loadStep) {
					case 0:
						startGame(!resumed);
						break;
					case 1:
						loadSprites();
						break;
					case 2:
						releaseSplash();
						break;
					case 3:
						SolitaireCanvas.bufferGraphics.setClip(0, 0, 176, 220);

						releaseSplash();

						// The key-help picture is loaded into a temporary sprite, painted into the
						// background once and dropped again, with the second frame added for game
						// types other than 7 and 9.
						if (showKeysHelp[gameType - 6]) {
							if (keysSprite == null) {
								keysSprite = new Sprite();
								keysSprite.load("/keys.bsprite", true);
							}
							backgroundGraphics.setClip(0, 0, 176, 220);
							backgroundGraphics.setColor(0x080C25);
							backgroundGraphics.fillRect(0, 0, 176, 220);
							keysSprite.paintFrame(backgroundGraphics, 0, 80, 80, 0, 0, 0);
							if (gameType != 9 && gameType != 7) {
								keysSprite.paintFrame(backgroundGraphics, 1, 80, 80, 0, 0, 0);
							}
							keysSprite = null;
						} else {
							backgroundGraphics.setClip(0, 0, 176, 220);
							backgroundGraphics.setColor(0x000000);
							backgroundGraphics.fillRect(0, 0, 176, 220);
						}
						break;
					default:
						break;
					}
					SolitaireCanvas.bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
					drawProgressBar(SolitaireCanvas.bufferGraphics, loadSteps - loadStep, loadSteps, 210);
					// The loading text appears only once loadStep is below 5.
					if (loadStep < 5) {
						smallFont.palette = 1;
						smallFont.drawString(SolitaireCanvas.bufferGraphics, texts[33], 20, 200, 20);
						smallFont.palette = 0;
					}
					--loadStep;
				}

				if (showKeysHelp[gameType - 6]) {
					if (loadStep < 0) {
						SolitaireCanvas.bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
						// Visible on 5 of every 10 frames, making the prompt blink while the
						// key-help screen waits.
						if ((frameCounter % 10) < 5) {
							titleFont.palette = 0;
							titleFont.drawString(SolitaireCanvas.bufferGraphics, texts[143], 88, 189, 17);
						}
					}
				} else {
					if (loadStep < 0) {
						// Without key help, loadStep restarts at 5; one more pass decrements it to
						// 4, which triggers the hand-off below.
						loadStep = 5;
					}
				}

				// The hand-off runs only when loadStep equals 4 after this frame's work.
				if (loadStep == 4) {
					clearKeys();
					overlayMode = 0;
					// Key help is shown only once per game type.
					showKeysHelp[gameType - 6] = false;
					// A resumed game rebuilds column scores and goes straight to play with menu 2;
					// a new game goes to state 3 to deal.
					if (resumed) {
						if (gameType != 9)
							for (int localLoopIdx = 0; localLoopIdx < columnCount; localLoopIdx++)
								updateColumnScore(localLoopIdx);
						previousState = 2;
						endTurn();
						menuItem = menuRanges[2][0];
						menuId = 2;
						applyTransition(2);
					} else {
						applyTransition(3);
					}
				}
				break;
			case 31:
				if (loadStep >= 0) {
					stepHandOver();
					break;
				}

				// Only piles with an index below columnCount are columns with a score to refresh.
				if (currentPile < columnCount) {
					updateColumnScore(currentPile);
				}

				if (wasteShown == 0 && currentPile == 72 && targetPile == 72) {
					wasteShown = 1;
					boardDirty = 1;
					// The waste is placed 4 pixels below the end of the pile area.
					wasteTop = pileTop + pileHeight + 4;
					drawFrame();
				}
				// On a win, gameWon is set and menuRequested cleared so no menu opens over the win
				// screen.
				if (((foundationCounts[0] == 13 && foundationCounts[1] == 13 && foundationCounts[2] == 13 && foundationCounts[3] == 13)) || (gameType == 7 && clearedCards == 52)) {
					gameWon = true;
					drawFrame();
					menuRequested = false;
					clearKeys();
					applyTransition(43);
					break;
				}

				if (tutorialActive && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 48) {
					break;
				}

				// The destination becomes the current pile, and previousState 31 tells state 33 to
				// run isMoveAllowed afterwards.
				currentPile = targetPile;
				previousState = 31;
				applyTransition(33);
				break;
			case 33:
				if (loadStep >= 0) {
					// The first step, where loadStep equals loadSteps, forces a full redraw.
					if (loadStep == loadSteps)
						fullRedraw = 1;
					drawFrame();
					// At step 10 the hand cursor restarts animation 2 at (148, 201) and is then
					// painted on each remaining step.
					if (loadStep == 10) {
						handCursor.frame = -1;
						handCursor.setAnimation(2);
						handCursor.setPosition(148, 201);
					}
					handCursor.paint(SolitaireCanvas.bufferGraphics);

					loadStep--;
					break;
				}

				fullRedraw = 1;
				if (gameType == 7) {
					if (noAdjacentCard()) {
						applyTransition(35);
						break;
					}
					cursorPile = defaultPile;
					moveCursor2(defaultPile);
					break;
				}

				if (gameType == 9) {
					// For type 9 an empty board is a win, checked before the no-moves test.
					if (isBoardEmpty()) {
						clearKeys();
						applyTransition(43);
						break;
					}

					if (hasNoMoves()) {
						applyTransition(35);
						break;
					}

					if (currentPile < columnCount) {
						moveCursor(2);
						break;
					}

					applyTransition(2);
					break;
				}

				if (previousState != 31) {
					applyTransition(2);
					break;
				}

				// Only after a hand-over from state 31: if isMoveAllowed(true) reports false, play
				// resumes in state 2; otherwise the state is left as that call set it.
				if (!isMoveAllowed(true)) {
					applyTransition(2);
				}

				break;
			case 35:
				if (overlayDirty == 1) {
					drawFrame();
					titleFont.wrapText(texts[59]);
					// The panel is the wrapped text height plus 20, and the second line is
					// anchored BOTTOM|HCENTER (33) 5 pixels above the panel's bottom.
					int h = Sprite.wrappedHeight + 20;
					drawPanel(1, 90, 172, h);

					titleFont.palette = 1;
					titleFont.drawWrapped(SolitaireCanvas.bufferGraphics, texts[59], 88, 95, 17);
					smallFont.palette = 1;
					smallFont.drawWrapped(SolitaireCanvas.bufferGraphics, texts[44], 88,
							(90 + h - 5), 33);
					smallFont.palette = 0;
				}
				break;
			case 36:
			case 39:
			case 55:
				if (overlayDirty == 1) {
					drawFrame();
					drawPanel(1, 180, 173, 40);
					titleFont.palette = 1;
					// Selects the prompt text: state 39 uses 57, 36 uses 51, and 55 uses 144.
					final int k = (state == 39) ? 57 : ((state == 36) ? 51 : 144);
					titleFont.drawWrapped(SolitaireCanvas.bufferGraphics, texts[k].toUpperCase(), 88, 185,
							17);

					titleFont.palette = 0;
					drawLabel(titleFont, texts[53].toUpperCase(), false);

					drawLabel(titleFont, texts[52].toUpperCase(), true);

					// Overlay panels are drawn once and the flag is cleared, so they stay on
					// screen without redrawing each frame.
					overlayDirty = 0;
				}
				break;
			case 37:
				if (overlayDirty == 1) {
					SolitaireCanvas.bufferGraphics.setClip(0, 0, 176, 220);
					drawPanel(1, 180, 173, 40);
					titleFont.palette = 1;
					titleFont.drawWrapped(SolitaireCanvas.bufferGraphics, texts[40].toUpperCase(), 88, 185, 17);

					titleFont.palette = 0;
					drawLabel(titleFont, texts[53].toUpperCase(), false);

					drawLabel(titleFont, texts[52].toUpperCase(), true);

					overlayDirty = 0;
				}
				break;
			case 38:
				if (overlayDirty == 1) {
					// The board is redrawn under this panel only when overlayMode is 0.
					if (overlayMode == 0) {
						drawFrame();
					}
					SolitaireCanvas.bufferGraphics.setClip(0, 0, 176, 220);
					drawPanel(1, 180, 173, 40);
					titleFont.palette = 1;
					titleFont.drawWrapped(SolitaireCanvas.bufferGraphics, texts[55].toUpperCase(), 88, 185, 17);

					titleFont.palette = 0;
					drawLabel(titleFont, texts[53].toUpperCase(), false);

					drawLabel(titleFont, texts[52].toUpperCase(), true);

					overlayDirty = 0;
				}
				break;
			case 40:
				if (overlayDirty == 1) {
					SolitaireCanvas.bufferGraphics.setClip(0, 0, 176, 220);
					drawPanel(1, 180, 173, 40);
					titleFont.palette = 1;
					titleFont.drawWrapped(SolitaireCanvas.bufferGraphics, texts[58].toUpperCase(), 88, 185, 17);

					drawLabel(titleFont, texts[53].toUpperCase(), false);

					drawLabel(titleFont, texts[52].toUpperCase(), true);

					titleFont.palette = 0;
					overlayDirty = 0;
				}
				break;
			case 42:
				boardDirty = 0;
				drawFrame();
				if ((options & 1) == 0) {
					drawMenuOverlay();
				}
				// Every 150 frames the help page advances; after page 1, board redraw is requested
				// and the summary screen 25 follows.
				if (frameCounter == 150) {
					frameCounter = 0;
					if (helpPage < 1) {
						helpPage++;
					}
					else {
						boardDirty = 1;
						clearKeys();
						applyTransition(25);
					}
				}
				// Help rows are indexed helpTopic * 2 + helpPage, e.g. topic 1 page 1 uses layout
				// row 3 and text 86.
				drawLabelButton(SolitaireCanvas.bufferGraphics, buttonSprite, 0, texts[83 + helpTopic * 2 + helpPage],
						helpLayout[helpTopic * 2 + helpPage][0], helpLayout[helpTopic * 2 + helpPage][1],
						helpLayout[helpTopic * 2 + helpPage][2], false, 32, helpLayout[helpTopic * 2 + helpPage][3]);
				break;
			case 45:
				if (loadStep >= 0) {
					SolitaireCanvas.bufferGraphics.setClip(0, 0, 176, 220);
					SolitaireCanvas.bufferGraphics.setColor(0x000000);
					SolitaireCanvas.bufferGraphics.fillRect(0, 0, 176, 220);

					drawProgressBar(SolitaireCanvas.bufferGraphics, loadSteps - loadStep, loadSteps, 210);
					smallFont.palette = 1;
					smallFont.drawString(SolitaireCanvas.bufferGraphics, texts[33], 20, 200, 20);
					smallFont.palette = 0;

					// loadStep counts down: 3 collects garbage, 2 frees the splash and sprites, 1
					// resets the board, and 0 picks the menu to return to.
					switch (loadStep) {
					case 3:
						System.gc();
						break;
					case 2:
						releaseSplash();
						releaseSprites();
						System.gc();
						break;
					case 1:
						resetBoard();
						menuRequested = false;
						break;
					case 0:
						if (previousState == 28) {
							menuId = 1;
							menuItem = gameType;
						} else if (previousState == 26) {
							menuId = 0;
							menuItem = 1;
						} else {
							// A pending state 34 is entered here, and nextState is set to 11 for
							// afterwards.
							if (nextState == 34) {
								applyTransition(34);
								nextState = 11;
							} else {
								if (inGame != 0) {
									menuId = 1;
									menuItem = gameType;
								} else {
									menuId = 0;
								}
							}
						}
						break;
					default:
						break;
					}
					--loadStep;
					break;
				}

				// Coming from state 46 or with a reload pending leads to state 56; otherwise
				// inGame is set and the menu opens. The reload flag is cleared either way.
				if (previousState == 46) {
					applyTransition(56);
				} else if (reloadPending) {
					applyTransition(56);
				} else {
					inGame = 1;
					applyTransition(11);
				}
				reloadPending = false;
				break;
			case 49:
				if (overlayDirty == 1) {
					SolitaireCanvas.bufferGraphics.setClip(0, 0, 176, 220);
					SolitaireCanvas.bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
					drawMenu();
					drawPanel(1, 180, 173, 40, false);
					titleFont.palette = 1;
					titleFont.drawString(SolitaireCanvas.bufferGraphics, texts[47].toUpperCase(), 88, 185, 17);
					titleFont.palette = 0;

					drawLabel(titleFont, texts[28].toUpperCase(), true);

					drawArrow(-1, false);

					overlayDirty = 0;
				}
				break;
			case 50:
				if (overlayDirty == 1) {
					SolitaireCanvas.bufferGraphics.setClip(0, 0, 176, 220);
					SolitaireCanvas.bufferGraphics.setColor(0x000000);
					SolitaireCanvas.bufferGraphics.fillRect(0, 0, 176, 220);

					drawPanel(1, 85, 174, 36);
					titleFont.palette = 0;
					// Anchor 3 (HCENTER|VCENTER) centres the text on (88, 103).
					titleFont.drawWrapped(SolitaireCanvas.bufferGraphics, texts[125].toUpperCase(), 88,
							103, 3);

					drawLabel(titleFont, texts[53].toUpperCase(), false);

					drawLabel(titleFont, texts[52].toUpperCase(), true);

					overlayDirty = 0;
				}
				break;
			case 53:
				if (loadStep >= 0) {
					stepDealOut();
					break;
				}

				applyTransition(2);
				break;
			case 54:
				SolitaireCanvas.bufferGraphics.setColor(0x000000);
				SolitaireCanvas.bufferGraphics.fillRect(0, 0, 176, 220);
				SolitaireCanvas.bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
				// Blinks the prompt on 5 of every 10 frames, using palette 2 on this screen.
				if ((frameCounter % 10) < 5) {
					titleFont.palette = 2;
					titleFont.drawWrapped(SolitaireCanvas.bufferGraphics, texts[143].toUpperCase(), 88, 110, 3);
				}
				break;
			case 63:
				// Clearing active is the only effect of this state.
				active = false;
				break;
			default:
				break;
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		// frameCounter drives the blinking prompts and the 150-frame help timer.
		frameCounter++;
	}
}
