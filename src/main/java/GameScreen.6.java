/*
 * Draws and advances one frame of a 128x160 card game screen. Each paint call picks a branch from
 * the state number in screenId, draws that state's screen and moves its timers on. Most animated
 * states count stepsLeft down one frame at a time through a step helper. Once it goes negative
 * they choose what follows by calling dispatchEvent, often with a number this same switch also
 * handles. Nearly all state is in public static fields shared with the rest of the program, so
 * paint and its helpers read and write the same flags, such as dirtyFlag, gridFlags, autoMove and
 * stepsLeft. frameCounter drives every blink effect and advances after each frame, except during
 * the early return of state 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Cycles through 0..7 in the menu states while audio plays; ticks 0 and 4 force a menu
     * repaint, which is one repaint every fourth frame.
     */
    public static int blinkTick = 0;
    public static boolean blinkEnabled = true;
    /**
     * One-shot flag read at the top of paint: it makes isLoaded depend on gridFlags for a single
     * frame and is then cleared.
     */
    public static boolean paused = false;
    /**
     * Eight entries, all holding the same string.
     */
    public static final String[] midiMimeTypes = {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
            "audio/midi", "audio/midi", "audio/midi"};
    public static int currentTrack = -1;
    public static Player musicPlayer = null;
    /**
     * When set during state 2, paint resets returnScreen to 2, requests event 11 and clears the
     * flag; state 31 clears it before its win event so that request is skipped.
     */
    public static boolean needsRepaint = false;
    public static int eventArg = 0;
    public static int menuScroll = 0;
    public static boolean gameOver = false;
    /**
     * Paint does not treat this as a level: it compares it with 26, 28, 31, 36 and 46 to tell
     * which path led into a state. State 31 sets it to 31 so that state 33 later tries an
     * automatic move.
     */
    public static int returnScreen = 2;
    public static int holdTimer;
    public static boolean needsRedraw;
    /**
     * Indexed by gameMode - 7, so gameMode must lie in 7..10 wherever it is read. State 30 shows
     * an extra screen while a mode's entry is true and clears the entry once the round starts, so
     * that screen appears once per mode.
     */
    public static boolean[] hasBonus = new boolean[4];
    public static int itemCount = 0;
    public static int difficulty;
    public static int keyState;
    public static boolean keyRepeat;
    public static int loopIndex = 0;
    public static int[] colorTable = {171520, 10354688, 10387712, 14238};
    public static Sprite currentScreen = null;
    public static Sprite imageBank;
    public static boolean altKeyLayout;
    public static boolean canContinue;
    public static boolean confirmPending;
    public static boolean menuVisible;
    public static boolean autoMove;
    public static boolean moveQueued;
    public static boolean followUpPending;
    public static boolean quitRequested;
    public static boolean redrawAll;
    public static boolean continueGame;
    public static int queuedTarget;
    public static int defaultTarget;
    public static Sprite textSprite;
    public static Sprite fontSprite;
    public static Sprite highlightFont;
    public static Sprite arrowSprite;
    public static Sprite topSprite;
    public static Sprite underlaySprite;
    public static SpriteAnimator splashAnimator;
    public static SpriteAnimator arrowButtons;
    public static SpriteAnimator bonusView;
    public static SpriteAnimator cardAnimator;
    public static SpriteAnimator backgroundSprite;
    /**
     * Text table read with fixed indices throughout paint; most entries are upper-cased just
     * before drawing.
     */
    public static String[] labels;
    public static int gameMode;
    public static Image logoImage;
    public static Image backgroundImage2;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int tipPage;
    public static int arrowBounce;
    /**
     * One row per tip page, selected by difficulty * 2 + tipPage; state 42 passes the row's four
     * values to drawLabeledButton as position, size and a final extra argument.
     */
    public static int[][] tipBoxes;
    public static boolean[] tipsSeen;
    public static int tipTimer;
    public static int elapsedTime;
    /**
     * One row per gridFlags layout: [0] is the first subState of that menu and [1] the last.
     * menuScroll is subState's offset from [0], and scroll arrows appear when [1] - [0] is 4 or
     * more.
     */
    public static int[][] menuRanges;
    /**
     * Frame numbers cycled by frameCounter for the flying card in state 43; each stored value is
     * one higher than the frame actually drawn.
     */
    public static int[] winFrames;
    /**
     * State number that paint switches on; states 2 and 6 also mark isLoaded.
     */
    public static int screenId;
    public static int gameStage;
    public static int followUpScreen;
    public static GloftPSOL midlet;
    public static int subState;
    public static int slotState;
    public static int auxValue;
    /**
     * Indexed by slotState. Paint reads only [0] and [2]: with altKeyLayout, a [0] of 2 together
     * with a [2] of 48 or 53 holds several states in place.
     */
    public static int[][] cellStates;
    public static int moveCount;
    /**
     * Four counters; when all four reach 13, states 8 and 31 treat the game as won.
     */
    public static int[] counts;
    public static int numDecks;
    public static int flashTimer;
    public static int sceneTick;
    /**
     * [0] and [1] are the two stacks whose selection state 24 toggles back.
     */
    public static int[] lastMove;
    public static int hoverIndex;
    public static int tableauCount;
    /**
     * Incremented once at the end of paint; blink phases take it modulo 10, 12 or 20.
     */
    public static int frameCounter;
    /**
     * Length of the current countdown; stepTotal - stepsLeft is the progress passed to
     * drawGradientBar.
     */
    public static int stepTotal;
    /**
     * Per-frame countdown of the animated states. While it is 0 or more the state keeps stepping;
     * a negative value means the sequence is over and the next event is chosen.
     */
    public static int stepsLeft;
    public static int queueSize;
    public static int repeatCount;
    public static int scrollPos;
    public static int highlightIndex;
    public static int undoCount;
    public static int redrawFlag;
    public static int drawMode;
    public static int scriptFlag;
    public static int targetStack;
    public static int sourceStack;
    public static int moveTarget;
    public static int width;
    public static int moveSource;
    public static int deckOpened;
    public static int dealsLeft;
    /**
     * dirty and dirtyFlag are set to 1 to ask for a full redraw of the current menu or message
     * screen; most message states reset dirtyFlag to 0 after drawing.
     */
    public static int dirty;
    public static int dirtyFlag;
    public static int abilityFlags;
    /**
     * Selects the active menu layout and indexes menuRanges; the paused handling in paint also
     * reads it.
     */
    public static int gridFlags;
    public static int boardHidden;
    public static boolean bonusActive2;
    public static boolean freeMode;
    public static int dealFlag;
    public static int winAnimStep;
    public static int cardSpacing;
    public static int cardGap;
    public static int winAnimX;
    public static int winAnimY;
    public static int boardX;
    public static int footerHeight;
    /**
     * Frame counter for the intro states. State 64 runs it up to 300 and leaves it at -1, so state
     * 1 sees 0 on its first frame.
     */
    public static int introPhase;
    /**
     * Frames counted in state 2 while ability bit 0x40 is set; it times the tip shown there.
     */
    public static int tipDelay;
    public static int[] hintCounts;
    public static boolean isLoaded;
    public static boolean isDemo;
    /**
     * flyRadius, flyAngle and the centre fields describe a spiral for the win card in state 43;
     * each frame the radius grows by 10 and the angle by 50.
     */
    public static int flyRadius;
    public static int flyAngle;
    public static int flyCenterX;
    public static int flyCenterY;

    /**
     * Stores the Graphics in screenGraphics first, so every draw helper called below uses this
     * frame's context. Any exception from a step is printed and swallowed, so one failing frame
     * does not stop later repaints and frameCounter still advances.
     */
    public final void paint(Graphics graphics) {
        screenGraphics = graphics;
        try {
            // isLoaded is true only in states 2 and 6, unless the paused handling just below
            // replaces it.
            isLoaded = screenId == 2 || screenId == 6;
            // On the first frame after a pause, isLoaded depends only on whether the menu layout
            // is other than 2, whatever the state is.
            if (paused) {
                isLoaded = gridFlags != 2;
                paused = false;
            }
            // Runs before any branch, so every state sees this frame's timer values.
            updateTimer();
            switch (screenId) {
                // Intro: coming from state 64, introPhase goes from -1 to 0 on the first frame,
                // and that frame clears the screen to black; gameOver forces the same clear. Once
                // introPhase passes 43, which is 44 frames counted from 0, the branch requests
                // event 21 and drops logoImage.
                case 1:
                    introPhase++;
                    if (introPhase == 0 || gameOver) {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 160);
                        gameOver = false;
                    }
                    paintScene(graphics);
                    if (introPhase > 43) {
                        dispatchEvent(21);
                        logoImage = null;
                    }
                    // Returns straight out of paint, so frameCounter does not advance during this
                    // intro.
                    return;
                case 2:
                    drawBoard();
                    // Ability bit 0x40 turns on a timed tip. It is prepared at frame 15 and drawn
                    // on frames 16 through 74, so it stays visible for 59 frames.
                    if ((abilityFlags & 0x40) != 0) {
                        tipDelay++;
                        if (tipDelay == 15) {
                            prepareTip();
                        }
                        if (tipDelay > 15 && tipDelay < 75) {
                            drawTip(screenGraphics);
                        }
                    }
                    paintHud();
                    if (needsRepaint) {
                        returnScreen = 2;
                        dispatchEvent(11);
                        needsRepaint = false;
                    }
                    break;
                // While the countdown runs, only mode 7 has its own animation; every other mode
                // just waits for stepsLeft to go negative.
                case 3:
                    if (stepsLeft >= 0) {
                        switch (gameMode) {
                            case 7:
                                animateSeven();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Mode 10 skips the relayout of the numDecks stacks.
                    if (gameMode != 10) {
                        for (int i = 0; i < numDecks; i++) {
                            layoutColumn(i);
                        }
                    }
                    highlightIndex = -1;
                    drawMode = 1;
                    // Ability bit 8 selects the bonus path. There, returnScreen 36 stops music and
                    // leads to event 2. Otherwise event 42 shows the tip for difficulty, unless
                    // tipsSeen already marks it, in which case event 25 follows.
                    if ((abilityFlags & 8) != 0) {
                        bonusActive2 = true;
                        if (returnScreen != 36) {
                            tipTimer = 0;
                            if (!tipsSeen[difficulty]) {
                                dispatchEvent(42);
                            } else {
                                dispatchEvent(25);
                            }
                        } else {
                            stopMusic();
                            clearKeys();
                            dispatchEvent(2);
                        }
                    } else {
                        freeMode = true;
                        clearKeys();
                        dispatchEvent(2);
                    }
                    // Saves to slot 5 on the bonus path and to slot 9 otherwise, then drops
                    // hintCounts.
                    stepTotal = 1;
                    if ((abilityFlags & 8) != 0) {
                        saveGame(5);
                    } else {
                        saveGame(9);
                    }
                    hintCounts = null;
                    break;
                // While stepping, mode 10 uses moveCardStack or stepDealCard and the other modes
                // use stepReturnCard or stepDoubleDown; autoMove picks the second helper of each
                // pair.
                case 4:
                    if (stepsLeft >= 0) {
                        if (gameMode != 10) {
                            if (!autoMove) {
                                stepReturnCard();
                                break;
                            }
                            stepDoubleDown();
                            break;
                        }
                        if (!autoMove) {
                            moveCardStack();
                            break;
                        }
                        stepDealCard();
                        break;
                    }
                    // With altKeyLayout, a slot whose [0] is 2 and whose [2] is 53 or 48 keeps
                    // this state as it is: nothing is dispatched until that slot changes.
                    if (altKeyLayout && cellStates[slotState][0] == 2
                            && (cellStates[slotState][2] == 53 || cellStates[slotState][2] == 48)) {
                        break;
                    }
                    // With the deck closed and no deal pending, this opens the deck and starts a
                    // move from moveSource toward stack 72 instead of ending the turn.
                    if (deckOpened == 0 && dealFlag == 0) {
                        deckOpened = 1;
                        moveTarget = 72;
                        startMove(moveSource);
                        break;
                    }
                    // A blocked waste in mode 8, or a stuck layout in mode 10, leads to event 35,
                    // whose screen shows the labels[60] message.
                    if (gameMode == 8 && isWasteBlocked() || gameMode == 10 && isStuck()) {
                        dispatchEvent(35);
                        break;
                    }
                    dispatchEvent(2);
                    break;
                // Only stepsLeft values from 0 to 5 call stepCollectBets; outside that range this
                // state draws nothing and dispatches nothing.
                case 5:
                    if (stepsLeft >= 0 && stepsLeft <= 5) {
                        stepCollectBets();
                    }
                    break;
                // A pending follow-up is handled once with updateAttack and then cleared. With
                // autoMove, a moveCount of 0 leads to event 4; otherwise one deal is used up and
                // event 5 follows.
                case 6:
                    if (stepsLeft >= 0) {
                        resolvePending();
                        break;
                    }
                    if (followUpPending) {
                        updateAttack();
                        followUpPending = false;
                        break;
                    }
                    if (autoMove) {
                        if (moveCount == 0) {
                            dispatchEvent(4);
                            break;
                        }
                        dealsLeft--;
                        dispatchEvent(5);
                        break;
                    }
                    dispatchEvent(2);
                    break;
                // Mode 10 goes straight to event 2 without any undo steps.
                case 7:
                    if (gameMode != 10) {
                        if (stepsLeft >= 0) {
                            undoStep();
                            break;
                        }
                        // moveCount is decremented before the test, so event 9 repeats while it
                        // stays above zero. For example, 3 gives two more repeats before the
                        // branch falls through.
                        if (autoMove && --moveCount > 0) {
                            dispatchEvent(9);
                            break;
                        }
                        // && binds before ||, so this runs when a target is queued and no
                        // follow-up is pending, or whenever autoMove is set. Resetting
                        // queuedTarget to -1 makes a queued target start only one move.
                        if (queuedTarget != -1 && !followUpPending || autoMove) {
                            followUpPending = true;
                            moveTarget = queuedTarget;
                            moveQueued = true;
                            startMove(moveSource);
                            queuedTarget = -1;
                            break;
                        }
                        // In mode 8 the turn carries on with a move toward stack 72, with the deck
                        // marked closed.
                        if (gameMode == 8) {
                            followUpPending = true;
                            moveTarget = 72;
                            deckOpened = 0;
                            moveQueued = true;
                            startMove(moveSource);
                            queuedTarget = -1;
                            break;
                        }
                        dispatchEvent(2);
                        break;
                    }
                    dispatchEvent(2);
                    break;
                // After the redo steps, the game is won when all four counts are 13, or in mode 8
                // when tableauCount reaches 52; event 43 then starts the win animation.
                case 8:
                    if (stepsLeft >= 0) {
                        redoStep();
                        break;
                    }
                    if (counts[0] == 13 && counts[1] == 13 && counts[2] == 13 && counts[3] == 13
                            || gameMode == 8 && tableauCount == 52) {
                        clearKeys();
                        dispatchEvent(43);
                        break;
                    }
                    // The same hold as in state 4, except that a slot value of 53 holds only while
                    // scriptFlag is 0.
                    if (altKeyLayout && cellStates[slotState][0] == 2
                            && (cellStates[slotState][2] == 53 && scriptFlag == 0 || cellStates[slotState][2] == 48)) {
                        break;
                    }
                    // A pending confirmation is used up once and leads to event 33.
                    if (confirmPending) {
                        confirmPending = false;
                        dispatchEvent(33);
                        break;
                    }
                    dispatchEvent(2);
                    break;
                // Like state 7, but autoMove alone does not start the queued move here, and
                // moveQueued is left as it is.
                case 9:
                    if (stepsLeft >= 0) {
                        drawCard();
                        break;
                    }
                    if (autoMove && --moveCount > 0) {
                        dispatchEvent(9);
                        break;
                    }
                    if (queuedTarget != -1 && !followUpPending) {
                        followUpPending = true;
                        moveTarget = queuedTarget;
                        startMove(moveSource);
                        queuedTarget = -1;
                        break;
                    }
                    dispatchEvent(2);
                    break;
                case 10:
                    if (stepsLeft >= 0) {
                        playCardToFoundation();
                        break;
                    }
                    dispatchEvent(2);
                    break;
                // Menu states share one layout; the screen is repainted only when something below
                // asks for it.
                case 11:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 47:
                case 48:
                    {
                        int offset = 0;
                        // The test compares (frameCounter % 12) * 2 with 0 and 12, which holds
                        // when frameCounter % 12 is 0 or 6. So with layout 0 the menu repaints
                        // every 6 frames.
                        if (gridFlags == 0 && (frameCounter % 12 * 2 == 0 || frameCounter % 12 * 2 == 12)) {
                            dirtyFlag = 1;
                        }
                        if (AudioManager.isPlaying() && gridFlags == 0 && blinkEnabled) {
                            blinkTick = (blinkTick + 1) % 8;
                            if (blinkTick == 0 || blinkTick == 4) {
                                dirtyFlag = 1;
                            }
                        }
                        // Layout 1 repaints on every frame.
                        if (dirtyFlag == 1 || dirty == 1 || gridFlags == 1) {
                            paintMenu();
                        }
                        // Only layouts 0, 2, 3, 4, 5 and 6 redraw the scroll strips; any other
                        // layout stops after paintMenu.
                        if (gridFlags != 0 && gridFlags != 2 && gridFlags != 4 && gridFlags != 3 && gridFlags != 6
                                && gridFlags != 5) {
                            break;
                        }
                        // Copies the 10-pixel background strip at y 65 back to the same place (no
                        // transform, TOP|LEFT anchor), erasing the previous top arrow before the
                        // panel is drawn again.
                        screenGraphics.setClip(0, 65, 127, 10);
                        screenGraphics.drawRegion(backgroundImage2, 0, 65, 127, 10, 0, 0, 65, 20);
                        drawPanel(0, 65, 127, 60, true);
                        // The offset of the selection inside its menu range; for example, a range
                        // starting at 12 with subState 14 gives 2.
                        menuScroll = subState - menuRanges[gridFlags][0];
                        // The top arrow is drawn for layouts other than 5 and 6 whose range spans
                        // 4 or more; arrowBounce lifts it, giving y = 75 - arrowBounce.
                        if (gridFlags != 6 && gridFlags != 5 && menuRanges[gridFlags][1] - menuRanges[gridFlags][0] >= 4) {
                            arrowSprite.paintFrame(screenGraphics, 2, 63, 65 - arrowBounce + 10, 0, 0, 0);
                        }
                        // Layout 5 uses a shorter 40-pixel panel, erases the strip at y 95 and has
                        // no bottom arrow. The others erase at y 115 and draw the bottom arrow at
                        // y 115 + arrowBounce.
                        if (gridFlags == 5) {
                            screenGraphics.setClip(0, 95, 127, 10);
                            screenGraphics.drawRegion(backgroundImage2, 0, 95, 127, 10, 0, 0, 95, 20);
                            drawPanel(0, 65, 127, 40, true);
                        } else {
                            screenGraphics.setClip(0, 115, 127, 10);
                            screenGraphics.drawRegion(backgroundImage2, 0, 115, 127, 10, 0, 0, 115, 20);
                            drawPanel(0, 65, 127, 60, true);
                            if (gridFlags != 6 && menuRanges[gridFlags][1] - menuRanges[gridFlags][0] >= 4) {
                                arrowSprite.paintFrame(screenGraphics, 3, 63, 125 + arrowBounce - 10, 0, 0, 0);
                            }
                        }
                        paintMenuItems();
                        break;
                    }
                // After the finishing steps, the branch requests event 2 and returns the scene to
                // 2.
                case 13:
                    if (stepsLeft >= 0) {
                        finishStep();
                        break;
                    }
                    dispatchEvent(2);
                    setScene(2);
                    break;
                // Loading screen: each frame runs one loadStep, clears to black and draws the
                // progress bar at y 150 with labels[33]. For example, with stepTotal 10 the bar
                // goes from 0/10 to 10/10 as stepsLeft falls from 10 to 0; event 50 follows.
                case 21:
                    if (stepsLeft >= 0) {
                        loadStep();
                        screenGraphics.setClip(0, 0, 128, 160);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 128, 160);
                        drawGradientBar(screenGraphics, stepTotal - stepsLeft, stepTotal, 150);
                        fontSprite.palette = 0;
                        fontSprite.drawString(screenGraphics, labels[33].toUpperCase(), 49, 140, 20);
                        fontSprite.palette = 0;
                        stepsLeft--;
                        break;
                    }
                    dispatchEvent(50);
                    break;
                // After the payout steps, the scene goes back to 0 with sceneTick reset, and event
                // 33 follows.
                case 22:
                    if (stepsLeft >= 0) {
                        stepPayOut();
                        break;
                    }
                    setScene(0);
                    sceneTick = 0;
                    dispatchEvent(33);
                    break;
                case 23:
                    if (stepsLeft >= 0) {
                        stepSlotSelect();
                        break;
                    }
                    dispatchEvent(2);
                    break;
                // During the countdown the board is simply redrawn. A demo run then goes once to
                // event 22 and clears isDemo.
                case 24:
                    {
                        if (stepsLeft >= 0) {
                            drawBoard();
                            stepsLeft--;
                            break;
                        }
                        if (isDemo) {
                            dispatchEvent(22);
                            isDemo = false;
                            break;
                        }
                        // Toggles the selection on lastMove[1], then on lastMove[0]. When
                        // lastMove[0] is stack 72, deckOpened is forced to 0 for that one toggle
                        // and restored afterwards, so the deck state outlives the call unchanged.
                        toggleSelection(lastMove[1]);
                        drawBoard();
                        int savedDeckOpened = deckOpened;
                        if (lastMove[0] == 72) {
                            deckOpened = 0;
                        }
                        toggleSelection(lastMove[0]);
                        deckOpened = savedDeckOpened;
                        drawBoard();
                        dispatchEvent(2);
                        break;
                    }
                // Redraws the tip screen only when dirtyFlag asks for it.
                case 25:
                    if (dirtyFlag == 1) {
                        paintTipScreen();
                    }
                    break;
                // The full background and labels are drawn once when dirty is set. After that,
                // each frame restores only the 100x100 area at (29,20) and repaints the
                // backgroundSprite animation there.
                case 26:
                    if (dirty == 1) {
                        screenGraphics.setClip(0, 0, 128, 160);
                        screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
                        textSprite.palette = 0;
                        drawLocalizedText(textSprite, labels[28].toUpperCase(), true);
                        drawArrow(-1, false);
                        dirty = 0;
                    }
                    screenGraphics.setClip(29, 20, 100, 100);
                    screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
                    backgroundSprite.paint(screenGraphics);
                    // An animation reporting playState 2 and done restarts at animation 0 and
                    // skips the button for that frame; the labels[113] button shows only while
                    // playState is 0.
                    if (backgroundSprite.playState == 2 && backgroundSprite.isDone()) {
                        backgroundSprite.setAnimation(0);
                        break;
                    }
                    if (backgroundSprite.playState == 0) {
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawButton(screenGraphics, highlightFont, 0, labels[113].toUpperCase(), 10, 3, 30, true, 0);
                    }
                    break;
                // After the collect steps, the branch calls handleSlotAction with 2 instead of
                // dispatching an event.
                case 27:
                    if (stepsLeft >= 0) {
                        stepCollectCards();
                        break;
                    }
                    handleSlotAction(2);
                    break;
                // Game-mode loading, one job per frame as stepsLeft falls: 3 prepares the
                // off-screen buffer, 2 releases title sprites, 1 loads game sprites and 0 sets
                // music on unless continueGame.
                case 30:
                    if (stepsLeft >= 0) {
                        switch (stepsLeft) {
                            case 0:
                                setMusicOn(!continueGame);
                                break;
                            case 1:
                                loadGameSprites();
                                break;
                            case 2:
                                releaseTitleSprites();
                                break;
                            case 3:
                                screenGraphics.setClip(0, 0, 128, 160);
                                releaseTitleSprites();
                                // While this mode still has hasBonus set, the keys sprite is
                                // loaded on demand, painted into the off-screen buffer over a
                                // solid fill and dropped again; modes 8 and 10 get only frame 0.
                                if (hasBonus[gameMode - 7]) {
                                    if (imageBank == null) {
                                        imageBank = new Sprite();
                                        imageBank.load("/keys.bsprite", true, false);
                                    }
                                    bufferGraphics.setClip(0, 0, 128, 160);
                                    bufferGraphics.setColor(527397);
                                    bufferGraphics.fillRect(0, 0, 128, 160);
                                    imageBank.paintFrame(bufferGraphics, 0, 0, 5, 0, 0, 0);
                                    if (gameMode != 10 && gameMode != 8) {
                                        imageBank.paintFrame(bufferGraphics, 1, 0, 5, 0, 0, 0);
                                    }
                                    imageBank = null;
                                    break;
                                }
                                bufferGraphics.setClip(0, 0, 128, 160);
                                bufferGraphics.setColor(0);
                                bufferGraphics.fillRect(0, 0, 128, 160);
                                break;
                            default:
                                break;
                        }
                        // Every step redraws the background and progress bar; labels[33] appears
                        // only once stepsLeft is below 5.
                        screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
                        drawGradientBar(screenGraphics, stepTotal - stepsLeft, stepTotal, 150);
                        if (stepsLeft < 5) {
                            fontSprite.palette = 0;
                            fontSprite.drawString(screenGraphics, labels[33], 49, 140, 20);
                            fontSprite.palette = 0;
                        }
                        stepsLeft--;
                    }
                    // With hasBonus, once the countdown ends the screen blinks labels[145] for 5
                    // of every 10 frames. stepsLeft is not touched in that branch, so the state
                    // does not advance from here by itself.
                    if (hasBonus[gameMode - 7]) {
                        if (stepsLeft < 0) {
                            screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
                            if (frameCounter % 10 < 5) {
                                textSprite.palette = 0;
                                textSprite.drawString(screenGraphics, labels[145], 64, 150, 17);
                            }
                        }
                    } else if (stepsLeft < 0) {
                        // Without the bonus screen the countdown restarts at 5. The next frame
                        // draws the bar and decrements to 4, which triggers the round start below.
                        stepsLeft = 5;
                    }
                    // At stepsLeft 4: keys are cleared, the board is shown and the mode's hasBonus
                    // entry is cleared. Continuing a game relayouts the stacks (except in mode
                    // 10), starts a new round and selects subState 12 in layout 2 with event 2;
                    // otherwise event 3 follows.
                    if (stepsLeft == 4) {
                        clearKeys();
                        boardHidden = 0;
                        hasBonus[gameMode - 7] = false;
                        if (continueGame) {
                            if (gameMode != 10) {
                                for (int i = 0; i < numDecks; i++) {
                                    layoutColumn(i);
                                }
                            }
                            returnScreen = 2;
                            startNewRound();
                            subState = 12;
                            gridFlags = 2;
                            dispatchEvent(2);
                        } else {
                            dispatchEvent(3);
                        }
                    }
                    break;
                // After the draw steps, only stack ids below numDecks are passed to
                // layoutColumn.
                case 31:
                    if (stepsLeft >= 0) {
                        stepDrawCard();
                        break;
                    }
                    if (sourceStack < numDecks) {
                        layoutColumn(sourceStack);
                    }
                    // A draw from stack 72 onto itself with the deck closed opens the deck. width
                    // becomes boardX + footerHeight + 4 before the board is redrawn.
                    if (deckOpened == 0 && sourceStack == 72 && targetStack == 72) {
                        deckOpened = 1;
                        drawMode = 1;
                        width = boardX + footerHeight + 4;
                        drawBoard();
                    }
                    // Same win test as state 8. needsRedraw is forced and needsRepaint cleared
                    // before event 43.
                    if (counts[0] == 13 && counts[1] == 13 && counts[2] == 13 && counts[3] == 13
                            || gameMode == 8 && tableauCount == 52) {
                        needsRedraw = true;
                        drawBoard();
                        needsRepaint = false;
                        clearKeys();
                        dispatchEvent(43);
                        break;
                    }
                    if (altKeyLayout && cellStates[slotState][0] == 2 && cellStates[slotState][2] == 48) {
                        break;
                    }
                    // Otherwise the target becomes the new source, and returnScreen 31 tells state
                    // 33 to look for an automatic follow-up move.
                    sourceStack = targetStack;
                    returnScreen = 31;
                    dispatchEvent(33);
                    break;
                // The first step (stepsLeft == stepTotal) sets redrawFlag. At stepsLeft 10,
                // bonusView restarts animation 2 at (82,144) with frameIndex reset to -1; it is
                // painted on every step.
                case 33:
                    if (stepsLeft >= 0) {
                        if (stepsLeft == stepTotal) {
                            redrawFlag = 1;
                        }
                        drawBoard();
                        if (stepsLeft == 10) {
                            bonusView.frameIndex = -1;
                            bonusView.setAnimation(2);
                            bonusView.setPosition(82, 144);
                        }
                        bonusView.paint(screenGraphics);
                        stepsLeft--;
                        break;
                    }
                    redrawFlag = 1;
                    // Mode 8 continues with a move to defaultTarget unless the waste is blocked,
                    // which leads to event 35.
                    if (gameMode == 8) {
                        if (!isWasteBlocked()) {
                            moveTarget = defaultTarget;
                            startMove(defaultTarget);
                            break;
                        }
                        dispatchEvent(35);
                        break;
                    }
                    // Mode 10 checks in this order: cleared leads to win event 43, stuck leads to
                    // 35, a source below numDecks goes to handleSlotAction(2), and anything else
                    // to event 2.
                    if (gameMode == 10) {
                        if (isCleared()) {
                            clearKeys();
                            dispatchEvent(43);
                            break;
                        }
                        if (isStuck()) {
                            dispatchEvent(35);
                            break;
                        }
                        if (sourceStack < numDecks) {
                            handleSlotAction(2);
                            break;
                        }
                        dispatchEvent(2);
                        break;
                    }
                    // Other modes: after a move that came through state 31, findAutoMove(true) is
                    // tried, and event 2 follows only when it returns false.
                    if (returnScreen == 31) {
                        if (!findAutoMove(true)) {
                            dispatchEvent(2);
                        }
                        break;
                    }
                    dispatchEvent(2);
                    break;
                case 35:
                    if (dirtyFlag == 1) {
                        drawBoard();
                        textSprite.wrapText(labels[60]);
                        // Sprite.wrappedHeight is read just after wrapText on the same text. With
                        // a wrapped height of 20, the panel is 47 high, spans y 90 to 137, and
                        // labels[44] is bottom-anchored at y 132.
                        int panelHeight = 10 + Sprite.wrappedHeight + 17;
                        drawGradientPanel(1, 90, 124, panelHeight);
                        textSprite.palette = 0;
                        textSprite.drawWrapped(screenGraphics, labels[60], 64, 95, 17);
                        fontSprite.palette = 0;
                        fontSprite.drawWrapped(screenGraphics, labels[44], 64, 90 + panelHeight - 5, 33);
                        fontSprite.palette = 0;
                    }
                    break;
                // Three message states share one layout and differ only in text: state 39 uses
                // labels[58], state 36 labels[51], and state 55 labels[146].
                case 36:
                case 39:
                case 55:
                    if (dirtyFlag == 1) {
                        drawBoard();
                        drawGradientPanel(1, 128, 125, 31);
                        textSprite.palette = 0;
                        int labelIndex = 146;
                        if (screenId == 39) {
                            labelIndex = 58;
                        } else if (screenId == 36) {
                            labelIndex = 51;
                        }
                        textSprite.drawWrapped(screenGraphics, labels[labelIndex].toUpperCase(), 64, 132, 17);
                        textSprite.palette = 0;
                        drawLocalizedText(textSprite, labels[53].toUpperCase(), false);
                        drawLocalizedText(textSprite, labels[52].toUpperCase(), true);
                        dirtyFlag = 0;
                    }
                    break;
                // Same message panel, but drawn without redrawing the board behind it.
                case 37:
                    if (dirtyFlag == 1) {
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawGradientPanel(1, 128, 125, 31);
                        textSprite.palette = 0;
                        textSprite.drawWrapped(screenGraphics, labels[40].toUpperCase(), 64, 132, 17);
                        textSprite.palette = 0;
                        drawLocalizedText(textSprite, labels[53].toUpperCase(), false);
                        drawLocalizedText(textSprite, labels[52].toUpperCase(), true);
                        dirtyFlag = 0;
                    }
                    break;
                // The board behind the message is redrawn only while boardHidden is 0.
                case 38:
                    if (dirtyFlag == 1) {
                        if (boardHidden == 0) {
                            drawBoard();
                        }
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawGradientPanel(1, 128, 125, 31);
                        textSprite.palette = 0;
                        textSprite.drawWrapped(screenGraphics, labels[55].toUpperCase(), 64, 132, 17);
                        textSprite.palette = 0;
                        drawLocalizedText(textSprite, labels[53].toUpperCase(), false);
                        drawLocalizedText(textSprite, labels[52].toUpperCase(), true);
                        dirtyFlag = 0;
                    }
                    break;
                case 40:
                    if (dirtyFlag == 1) {
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawGradientPanel(1, 128, 125, 31);
                        textSprite.palette = 0;
                        textSprite.drawWrapped(screenGraphics, labels[59].toUpperCase(), 64, 132, 17);
                        drawLocalizedText(textSprite, labels[53].toUpperCase(), false);
                        drawLocalizedText(textSprite, labels[52].toUpperCase(), true);
                        textSprite.palette = 0;
                        dirtyFlag = 0;
                    }
                    break;
                // Tip page: the overlay is drawn unless ability bit 1 is set.
                case 42:
                    drawMode = 0;
                    drawBoard();
                    if ((abilityFlags & 1) == 0) {
                        drawOverlay();
                    }
                    // difficulty * 2 + tipPage picks both the text and its box. For example,
                    // difficulty 1 and tipPage 1 give labels[87] and tipBoxes[3].
                    drawLabeledButton(screenGraphics, highlightFont, 0, labels[84 + difficulty * 2 + tipPage],
                            tipBoxes[difficulty * 2 + tipPage][0], tipBoxes[difficulty * 2 + tipPage][1],
                            tipBoxes[difficulty * 2 + tipPage][2], false, 32, tipBoxes[difficulty * 2 + tipPage][3]);
                    arrowSprite.paintFrame(screenGraphics, 3, 78, 154, 0, 0, 0);
                    break;
                // Modes other than 7 and 9 spiral a card outward. The x offset is (flyRadius *
                // sinOf(flyAngle) >> 8) / 10, and y uses cosOf the same way. The branch ends once
                // flyAngle passes 7000, which takes 141 frames when starting from 0.
                case 43:
                    if (gameMode != 7 && gameMode != 9) {
                        drawFlyingCard(screenGraphics, winFrames[frameCounter % winFrames.length] - 1,
                                flyCenterX + (flyRadius * sinOf(flyAngle) >> 8) / 10,
                                flyCenterY + (flyRadius * cosOf(flyAngle) >> 8) / 10, false);
                        flyRadius += 10;
                        flyAngle += 50;
                        if (flyAngle > 7000) {
                            dispatchEvent(44);
                        }
                        break;
                    }
                    // Modes 7 and 9 play cardAnimator instead. Each time its loopCount reaches 0,
                    // the next animation starts cardSpacing + cardGap further right and 80 below
                    // winAnimY. When winAnimStep reaches 4, event 44 follows and the step is reset
                    // to 0.
                    cardAnimator.paint(screenGraphics);
                    if (cardAnimator.loopCount == 0) {
                        winAnimStep++;
                        if (winAnimStep == 4) {
                            clearKeys();
                            dispatchEvent(44);
                            winAnimStep = 0;
                        } else {
                            cardAnimator.frameTime = -1;
                            cardAnimator.frameIndex = -1;
                            cardAnimator.setAnimation(winAnimStep);
                            cardAnimator.setPosition(winAnimX + winAnimStep * (cardSpacing + cardGap), winAnimY + 80);
                        }
                    }
                    break;
                // The clip of 70x16 at (29,75) limits the panel redraw to the area that erases the
                // sprite. The sprite is loaded once into currentScreen and shown for 10 of every
                // 20 frames.
                case 44:
                    screenGraphics.setClip(29, 75, 70, 16);
                    drawGradientPanel(1, 71, 125, 38);
                    if (currentScreen == null) {
                        currentScreen = new Sprite();
                        currentScreen.load("/jackpot.bsprite", true, false);
                    }
                    if (frameCounter % 20 < 10) {
                        screenGraphics.setClip(0, 0, 128, 160);
                        currentScreen.paintFrame(screenGraphics, 0, 38, 75, 0, 0, 0);
                    }
                    break;
                // Teardown with a loading bar, one job per frame: 3 saves to slot 3, 2 releases
                // both sprite sets and requests collection, 1 loads the selection screen and 0
                // picks the menu to open.
                case 45:
                    if (stepsLeft >= 0) {
                        screenGraphics.setClip(0, 0, 128, 160);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 128, 160);
                        drawGradientBar(screenGraphics, stepTotal - stepsLeft, stepTotal, 150);
                        fontSprite.palette = 0;
                        fontSprite.drawString(screenGraphics, labels[33], 49, 140, 20);
                        fontSprite.palette = 0;
                        switch (stepsLeft) {
                            case 0:
                                // The checks at step 0 are ordered. returnScreen 28 opens layout 1
                                // on the current gameMode with the arrow animation, and returnScreen
                                // 26 opens layout 0 at item 1. Otherwise followUpScreen 34 requests
                                // event 34 and sets followUpScreen to 11, a nonzero gameStage opens layout
                                // 1, and anything else opens layout 0.
                                if (returnScreen == 28) {
                                    gridFlags = 1;
                                    subState = gameMode;
                                    arrowButtons.loopCount = 2;
                                    arrowButtons.setAnimation(0);
                                    break;
                                }
                                if (returnScreen == 26) {
                                    gridFlags = 0;
                                    subState = 1;
                                    break;
                                }
                                if (followUpScreen == 34) {
                                    dispatchEvent(34);
                                    followUpScreen = 11;
                                    break;
                                }
                                if (gameStage != 0) {
                                    gridFlags = 1;
                                    subState = gameMode;
                                    arrowButtons.loopCount = 2;
                                    arrowButtons.setAnimation(0);
                                    break;
                                }
                                gridFlags = 0;
                                subState = 1;
                                break;
                            case 1:
                                loadSelectScreen();
                                needsRepaint = false;
                                break;
                            case 2:
                                releaseTitleSprites();
                                releaseGameSprites();
                                System.gc();
                                break;
                            case 3:
                                System.gc();
                                saveGame(3);
                                break;
                            default:
                                break;
                        }
                        stepsLeft--;
                        break;
                    }
                    // After teardown, returnScreen 46 or canContinue leads to event 56; otherwise
                    // gameStage is set to 1 and event 11 follows.
                    if (returnScreen == 46) {
                        dispatchEvent(56);
                    } else if (canContinue) {
                        dispatchEvent(56);
                    } else {
                        gameStage = 1;
                        dispatchEvent(11);
                    }
                    // Cleared on every exit from teardown, so a continue choice counts only once.
                    canContinue = false;
                    break;
                // Message over the menu: it repaints the background and menu, then the panel with
                // labels[47], and resets dirtyFlag.
                case 49:
                    if (dirtyFlag == 1) {
                        screenGraphics.setClip(0, 0, 128, 160);
                        screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
                        paintMenu();
                        drawPanel(1, 128, 125, 31, false);
                        textSprite.palette = 0;
                        textSprite.drawString(screenGraphics, labels[47].toUpperCase(), 64, 132, 17);
                        textSprite.palette = 0;
                        drawLocalizedText(textSprite, labels[28].toUpperCase(), true);
                        drawArrow(-1, false);
                        dirtyFlag = 0;
                    }
                    break;
                // Full black screen with labels[127] centred in a panel; drawn once per dirtyFlag
                // request.
                case 50:
                    if (dirtyFlag == 1) {
                        screenGraphics.setClip(0, 0, 128, 160);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 128, 160);
                        drawGradientPanel(1, 65, 126, 24);
                        textSprite.palette = 0;
                        textSprite.drawWrapped(screenGraphics, labels[127].toUpperCase(), 64, 77, 3);
                        drawLocalizedText(textSprite, labels[53].toUpperCase(), false);
                        drawLocalizedText(textSprite, labels[52].toUpperCase(), true);
                        dirtyFlag = 0;
                    }
                    break;
                // Same as state 38, but with labels[56].
                case 51:
                    if (dirtyFlag == 1) {
                        if (boardHidden == 0) {
                            drawBoard();
                        }
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawGradientPanel(1, 128, 125, 31);
                        textSprite.palette = 0;
                        textSprite.drawWrapped(screenGraphics, labels[56].toUpperCase(), 64, 132, 17);
                        textSprite.palette = 0;
                        drawLocalizedText(textSprite, labels[53].toUpperCase(), false);
                        drawLocalizedText(textSprite, labels[52].toUpperCase(), true);
                        dirtyFlag = 0;
                    }
                    break;
                // After the slot-choice steps, event 2 follows.
                case 53:
                    if (stepsLeft >= 0) {
                        stepChooseSlot();
                        break;
                    }
                    dispatchEvent(2);
                    break;
                // Redrawn every frame; labels[145] shows for 5 of every 10 frames.
                case 54:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
                    if (frameCounter % 10 < 5) {
                        textSprite.palette = 0;
                        textSprite.drawWrapped(screenGraphics, labels[145].toUpperCase(), 64, 80, 3);
                    }
                    break;
                // The audio panel is driven by elapsedTime.
                case 59:
                    {
                        AudioManager.paintPanel(screenGraphics);
                        AudioManager.update(elapsedTime);
                        // Reset right after use, so each elapsed interval is passed to
                        // AudioManager.update only once.
                        elapsedTime = 0;
                        break;
                    }
                // States 60 and 63 draw nothing and immediately request events 59 and 66.
                case 60:
                    dispatchEvent(59);
                    break;
                case 63:
                    dispatchEvent(66);
                    break;
                // The disclaimer is drawn only on the frame where introPhase reaches 0, so it must
                // enter below 0. At 300 it is set back to -1 before event 1, and state 1 then
                // starts from a fresh count.
                case 64:
                    introPhase++;
                    if (introPhase == 0) {
                        drawDisclaimer(graphics);
                    }
                    if (introPhase == 300) {
                        introPhase = -1;
                        dispatchEvent(1);
                    }
                    break;
                // Calls destroyApp(false) on every frame spent in this state.
                case 65:
                    midlet.destroyApp(false);
                    break;
                // Static text screen redrawn every frame: three centred lines, with labels[161] in
                // the bottom-left corner and labels[163] in the bottom-right.
                case 66:
                    {
                        screenGraphics.setClip(0, 0, 128, 160);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 128, 160);
                        int offset = 0;
                        textSprite.palette = 0;
                        textSprite.drawString(screenGraphics, labels[164].toUpperCase(), 64, 60, 17);
                        textSprite.palette = 1;
                        textSprite.drawString(screenGraphics, labels[165].toUpperCase(), 64, 75, 17);
                        textSprite.palette = 0;
                        textSprite.drawString(screenGraphics, labels[166].toUpperCase(), 64, 105, 17);
                        textSprite.drawString(screenGraphics, labels[161], 0, 160, 36);
                        textSprite.drawString(screenGraphics, labels[163], 128, 160, 40);
                        break;
                    }
                // Like state 66, but with two centred lines and labels[169] in the bottom-right;
                // needsRedraw is cleared.
                case 67:
                    {
                        needsRedraw = false;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 128, 160);
                        int offset = 0;
                        textSprite.palette = 0;
                        textSprite.drawString(screenGraphics, labels[167].toUpperCase(), 64, 60, 17);
                        textSprite.palette = 1;
                        textSprite.drawString(screenGraphics, labels[168].toUpperCase(), 64, 90, 17);
                        textSprite.palette = 0;
                        textSprite.drawString(screenGraphics, labels[161], 0, 160, 36);
                        textSprite.drawString(screenGraphics, labels[169], 128, 160, 40);
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception ex) {
            // The exception is only printed; paint then goes on to advance frameCounter.
            Exception caught = ex;
            ex.printStackTrace();
        }
        // Advances once per completed frame; every modulo blink test above reads it.
        frameCounter++;
    }
}
