/*
 * Runs a card solitaire game on one thread. run() loops until running is cleared, and each frame
 * updates the timer, plays any deferred sound, handles keys, renders and flushes, with at least 50
 * ms per frame. Almost all state lives in static fields shared by the static helpers.
 * applyTransition enters a screen: it primes the stepCounter/stepTotal counters that later frames
 * count down and records screenId. initStage spreads loading over those counted steps, drawFrame
 * builds the board in backBuffer and copies it to the screen, and recordMove/undoMove keep and
 * reverse the last move.
 */
package PSOL;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import jukebox.CMIDlet;

/**
 * Every field and helper is static, so the game loop and the drawing and logic helpers all read
 * the same state without passing an instance around.
 */
public final class SolitaireCanvas extends GameCanvas implements Runnable
{
    /**
     * gameId values that get special layout handling. The stats arrays have four entries indexed
     * by gameId - 6, so gameId must lie in 6..9 wherever they are updated.
     */
    public static final int GAME_FREECELL = 8;
    public static final int GAME_STRIP    = 9;

    /**
     * -1 means no sound. Pausing copies this into pendingSound, and the first unpaused frame
     * replays it.
     */
    static int currentSound = -1;
    public static int counter = 0;
    /**
     * Starts true, so the loop idles in its paused branch until something clears this flag.
     */
    public static boolean paused = true;
    public static boolean firstStart = true;
    public static int logicState = 2;
    public static boolean fullRedraw;
    public static int difficulty;
    public static boolean optionFlag;
    public static int menuSelection = 0;
    /**
     * Indexed by difficulty in drawBackground, so difficulty must stay within 0..3.
     */
    public static int[] backgroundColors = {0x29E00, 0x9E0000, 0x9E8100, 0x379E};
    public static Sprite keysSprite;
    public static boolean cancelPending;
    public static boolean hintMode;
    public static boolean undoUsed;
    public static boolean skipAnimation;
    public static boolean extraFlag;
    public static boolean spareFlag;
    public static boolean auxFlag;
    public static boolean reserveFlag;
    public static boolean markFlag;
    public static Sprite middleFont;
    public static Sprite font;
    public static Sprite smallFont;
    public static Sprite croupier;
    public static Sprite arrows;
    public static Sprite bigArrows;
    public static Sprite activeMenu;
    public static Sprite chipSprites;
    public static Sprite aboutScreen;
    public static Sprite background;
    public static Sprite cardSetSprite;
    public static Sprite cardSprites;
    public static Cursor menuItems;
    public static Cursor extraButtons;
    public static Cursor extraButtons2;
    public static Cursor buttonMenu2;
    public static Cursor messageBox;
    public static String[] strings;
    public static String[] messages;
    public static int gameId;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int bonusState;
    public static int introTimer;
    public static boolean[] completed;
    public static boolean[] unlocked;
    public static int[] gamesPlayed;
    public static int[] gamesWon;
    public static int betLevel;
    public static int[] betCosts;
    public static int screenId;
    public static CMIDlet midlet;
    public static int hintIndex;
    public static int hintCount;
    public static int[][] hints;
    public static int[][] moveHistory;
    public static int historyCount;
    public static int historyIndex;
    public static int[] slotCards;
    public static int[] columnSizes;
    public static boolean[] cardUsed;
    public static int[][] slotPositions;
    public static int[][] cardPositions;
    public static int[][][] columns;
    public static int columnCount;
    public static int[][][] foundations;
    public static int[] deck;
    public static int[] cardBuffer;
    public static int auxCount;
    public static int selectionCount;
    public static int[] selectedCards;
    public static int auxIndex;
    public static int auxOffset;
    public static int[] cardOrder;
    public static int[] columnStarts;
    public static int[] columnFlags;
    public static int[] columnHeights;
    public static int cardCount;
    public static int animationFrame;
    public static int stepTotal;
    public static int stepCounter;
    public static int auxLimit;
    public static int auxMode;
    public static int dropPending;
    /**
     * Encodes one area for drawFrame to redraw: -1 is none, below columnCount is a column, 8..71
     * is back column dirtyRegion >> 4 (for example 40 gives 2), 72 is the stack, 80 is the side
     * area, and other values from 74 up are slot dirtyRegion - 74.
     */
    public static int dirtyRegion;
    public static int backgroundDirty;
    public static int scoreDirty;
    public static int auxResult;
    public static boolean hintDirty;
    public static int menuMode;
    public static int auxTimer;
    public static int auxTarget;
    public static int pendingAction;
    public static int auxWidth;
    public static int moveFrom;
    public static int moveTo;
    public static int auxLevel;
    public static int auxValue;
    public static int cursorX;
    public static int cursorY;
    public static int money;
    public static int inputReady;
    public static int needsRepaint;
    public static int blinkPhase;
    public static int soundState;
    public static int introStep;
    public static int soundLoaded;
    public static int dragDepth;
    public static int cardWidth;
    public static int cardGap;
    public static int boardLeft;
    public static int boardTop;
    public static int stackTop;
    /**
     * Taken before any per-frame work, so the 50 ms minimum covers update and rendering time as
     * well.
     */
    public static long frameStart;
    public static int pendingSound;
    static boolean running;
    /**
     * Holds 181 entries, for indices 0..180, filled from a resource in initStage.
     */
    static short[] cosTable;
    public static long elapsedTime;
    static byte settingsByte;
    public static int[] firstPair;
    public static int[] secondPair;
    public static int[] thirdPair;
    public static int[] fourthPair;
    public static int[] fifthPair;
    public static int[] sixthPair;
    /**
     * Set by move code and cleared by recordMove. undoMove uses it to turn a revealed card face
     * down again.
     */
    static boolean revealOnUndo;

    public final void run()
    {
        // Settings are read before the loop starts, so the first frame already sees them.
        settingsByte = loadSettings((byte) 0);
        screenGraphics = getGraphics();

        for ( running = true; running; )
        {
            if ( paused )
            {
                // While paused, remember the playing sound so it can resume later.
                if (canSave())
                {
                    // The playing sound is copied to pendingSound and the player is stopped, so
                    // resuming replays it once.
                    pendingSound = currentSound;
                    stopPlayer();
                }
                try
                {
                    // Both the normal and the interrupted path continue, so a paused loop just
                    // polls the flag every 50 ms.
                    Thread.sleep( 50L );
                    continue;
                }
                catch ( Exception e )
                {
                }
                continue;
            }

            frameStart = System.currentTimeMillis();
            Thread.yield();

            // Order matters: the timer advances first, a deferred sound starts before input is
            // handled, and rendering reads the state that input just changed.
            updateTimer();
            if (pendingSound >= 0)
            {
                playSound(pendingSound);
                // Cleared after playing, so a sound queued by pausing plays exactly once.
                pendingSound = -1;
            }
            handleKeyInput();
            renderState( screenGraphics );
            // renderState draws through screenGraphics into the canvas buffer, and flushGraphics
            // pushes it to the display.
            flushGraphics();

            try
            {
                // Sleeping after the work makes each frame last about work time plus 50 ms. The
                // yield loop below only matters when sleep returns early, for example when it is
                // interrupted.
                Thread.sleep( 50L );
            }
            catch (Exception ex)
            {
            }
            // Keep a frame at least 50 ms long.
            while (System.currentTimeMillis() - frameStart < 50L)
            {
                Thread.yield();
            }
        }
        // Shutdown runs once running is false: stop sound, drop images and references, request
        // collection, then tell the MIDlet to destroy itself.
        stopPlayer();
        releaseSplash();
        releaseSprites();
        backBuffer = null;
        ItemGen.items = null;
        System.gc();
        midlet.destroyApp(false);
    }

    /**
     * Switches the extraButtons animation for a new menu mode and resets its cursor to -1. The
     * call is ignored when the mode is unchanged or hintMode is set, and modes 4 and up other than
     * 5 change menuMode without picking an animation.
     */
    private static void setMenu(int newIndex)
    {

        if ( newIndex != menuMode && !hintMode)
        {
            extraButtons.cursorRow = -1;
            extraButtons.cursorIndex = -1;

            switch (newIndex)
            {
                case 0:
                    extraButtons.setAnimation( 1 );
                    break;

                case 1:
                    // Mode 1 is the only mode that also plays a sound, sound 7.
                    playSound(7);
                    extraButtons.setAnimation( 0 );
                    break;

                case 2:
                    extraButtons.setAnimation( 3 );
                    break;

                case 3:
                    extraButtons.setAnimation( 4 );
                    break;

                case 5:
                    extraButtons.setAnimation( 2 );
                    break;

                default:
                    break;
            }

            menuMode = newIndex;
        }
    }

    /**
     * Enters screen tmpLogic: resets animationFrame, does per-screen setup (mostly priming
     * stepCounter and stepTotal, which later frames count down), then stores screenId last.
     */
    private static void applyTransition(int tmpLogic)
    {
        animationFrame = 0;
        switch ( tmpLogic )
        {
            // The checks below read screenId before it is overwritten, so they see the screen
            // being left. Their early returns keep that old screenId, even though logicState is
            // already 2.
            case 2:
                logicState = 2;

                if (screenId == 10 && pendingAction == 1)
                {
                    onCardTapped();
                    return;
                }
                else if ((screenId == 7 || screenId == 9) && pendingAction == 1)
                {
                    onDragEnd(true);
                    return;
                }
                else if (screenId == 6 && dropPending == 1)
                {
                    dropPending = 0;
                    onDrop();
                    return;
                }

                // A pending cancel is consumed here and also leaves screenId unchanged.
                if ( cancelPending )
                {
                    cancelPending = false;
                    return;
                }
                break;

            case 3:
                playSound(1);
                // The animation runs 40 steps for every game except FreeCell, which gets 60.
                if (gameId != GAME_FREECELL)
                {
                    stepTotal = 40;
                    stepCounter = 40;
                }
                else
                {
                    stepTotal = 60;
                    stepCounter = 60;
                }
                break;

            case 4:
                stepCounter = 6;
                stepTotal = 6;
                break;

            case 5:
                // Undo sets skipAnimation, which drops the counter to 0 so the animation ends at
                // once. stepTotal keeps its previous value in that case.
                if (!skipAnimation)
                {
                    stepTotal = 5;
                    stepCounter = 5;
                    break;
                }
                stepCounter = 0;
                break;

            case 6:
                // Restarts the count from whatever stepTotal an earlier transition left.
                stepCounter = stepTotal;
                break;

            case 7:
                // Each drag level shifts the cursor by 8 px. Going from depth 0 to 1 does not move
                // it; from 1 to 2, cursorY drops by 8.
                stepCounter = 5;
                dragDepth++;

                if (dragDepth > 1)
                    cursorY -= 8;
                break;

            case 8:
                stepCounter = 5;
                dragDepth--;

                // columnFlags has 8 entries, so moveTo must be a column index below 8 on these
                // paths.
                if (dragDepth > 0 && columnFlags[moveTo] == 0)
                    cursorY += 8;
                break;

            case 9:
                stepCounter = 0;
                dragDepth++;

                if (dragDepth > 1 && columnFlags[moveTo] == 0)
                    cursorY -= 8;
                break;

            case 10:
                stepCounter = 0;
                dragDepth--;
                cursorY -= 8;
                break;

            case 11:
                introTimer = 0;
                // The start sound plays only when sounds are loaded, soundState is not 1 and this
                // is not the first entry. firstStart is then cleared, so later entries can play
                // it.
                if (soundLoaded == 1 && soundState != 1 && !firstStart)
                {
                    playSound(0);
                }
                firstStart = false;
                inputReady = 1;
                needsRepaint = 1;
                break;

            case 13:
                setMenu(1);
                stepCounter = 8;
                break;

            case 15:
            case 17:
            case 18:
            case 19:
            case 48:
                // These screens reset introStep and then fall into the shared inputReady setting.
                introStep = 0;
                // fall through
            case 16:
            case 47:
                inputReady = 1;
                break;

            case 21:
                stepTotal = 6;
                stepCounter = 6;
                break;

            case 22:
                stepCounter = 10;
                stepTotal = 10;
                break;

            case 23:
                stepCounter = 4;
                break;

            case 24:
                stepCounter = 4;
                break;

            case 27:
                stepCounter = 10;
                stepTotal = 10;
                break;

            case 28:
                stepTotal = 1;
                stepCounter = 1;
                break;

            case 29:
                stepCounter = 6;
                stepTotal = 6;
                break;

            case 30:
            case 45:
                stepTotal = 3;
                stepCounter = 3;
                break;

            case 31:
                // Store the move so it can be undone.
                stepCounter = 7;
                moveHistory[historyIndex][0] = moveFrom;
                moveHistory[historyIndex][1] = moveTo;
                // The third entry is the card count that undoMove passes back to moveCards. It
                // must be written before recordMove advances historyIndex.
                moveHistory[historyIndex][2] = 1;
                recordMove();
                // extraButtons2 is reset and replayed at the current cursor position.
                extraButtons2.cursorRow = -1;
                extraButtons2.cursorIndex = -1;
                extraButtons2.setAnimation(1);
                extraButtons2.setPosition(cursorX, cursorY);
                break;

            case 33:
                buttonMenu2.cursorRow = -1;
                buttonMenu2.setAnimation(0);
                if (gameId == GAME_STRIP)
                {
                    // For the strip game moveTo is overwritten with 72, and this value stays for
                    // later code. The x position uses moveTo >> 4: 72 gives 4, so x = boardLeft +
                    // 4 * (cardWidth + cardGap).
                    moveTo = 72;
                }
                buttonMenu2.setPosition(boardLeft + (moveTo >> 4) * (cardWidth + cardGap), stackTop + 10);
                stepTotal = 16;
                stepCounter = 16;
                break;

            case 34:
                // difficulty indexes four-entry arrays (backgroundColors, completed), so
                // menuSelection must be 0..3 here.
                difficulty = menuSelection;
                needsRepaint = 1;
                break;

            case 35:
                // Counts a game as played under gameId - 6.
                gamesPlayed[gameId - 6]++;
                needsRepaint = 1;
                break;

            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 49:
            case 50:
            case 55:
                needsRepaint = 1;
                break;

            case 42:
                bonusState = 0;
                // Marks the current difficulty as completed.
                completed[difficulty] = true;
                break;

            case 43:
                // A win counts as both won and played, and the stats are saved before assets are
                // prepared.
                gamesWon[gameId - 6]++;
                gamesPlayed[gameId - 6]++;
                saveScores();
                prepareAssets();
                // Only game 6 and FreeCell go on to show the message box; other games stop after
                // prepareAssets.
                if (gameId != 6 && gameId != GAME_FREECELL)
                {
                    break;
                }
                cardSetSprite.palette = 0;
                messageBox.cursorIndex = -1;
                messageBox.cursorRow = -1;
                messageBox.setAnimation(0);
                messageBox.setPosition(boardLeft, boardTop + 80);
                break;

            case 44:
                // The message is drawn straight onto the screen graphics, not the back buffer.
                fillRect(1, 0x0052, 0x00ad, 0x0026);
                font.palette = 1;
                font.drawWrappedText(screenGraphics, strings[44], 0x0058, 0x006d, 0x11);
                font.palette = 0;
                // These sprites become null here. drawBackground uses aboutScreen and drawIcon
                // uses cardSetSprite, so those must not run until the sprites are created again.
                aboutScreen = null;
                cardSprites = null;
                buttonMenu2 = null;
                cardSetSprite = null;
                System.gc();
                break;

            case 53:
                stepCounter = 6;
                stepTotal = 6;
                break;

            default:
                break;
        }
        // Stored last so case 2 could still read the previous screen.
        screenId = tmpLogic;
    }

    /**
     * Draws an arrow frame with its bottom at y = 219. mirror false puts it against the right edge
     * at x = 172 - frame width (a 12 px frame gives 160); mirror true puts it at x = 4. Type -1
     * means draw nothing.
     */
    private static void drawArrow( int arrowType, boolean mirror )
    {
        int arrowWidth = 0;
        boolean flip = !mirror;

        if ( arrowType == -1 )
            return;

        if ( flip )
            arrowWidth = 172 - arrows.getFrameWidth(arrowType);
        else
            arrowWidth = 4;

        int minHalfHeight= 219 - arrows.getFrameHeight(arrowType);
        arrows.drawFrame(screenGraphics, arrowType, arrowWidth, minHalfHeight, 0);
    }

    /**
     * Draws a bottom-edge label, anchored at x = 172 with flag 8 when mirror is false, or at x = 4
     * with flag 4 when it is true. Both are combined with flag 32.
     */
    private static void drawLabel( Sprite theLabel, String opt, boolean mirror )
    {
        int xcord = 0;
        int flags = 0;
        boolean flip = !mirror;
        // Digits stand for accented glyphs in the font.
        String label = opt.replace('0', '\u00e4').replace('1', '\u00e9').replace('2', '\u00da').replace('3', '\u00dc').replace('6', '\u00d3').replace('7', '\u00d9').replace('4', '\u00cd').replace('5', '\u00cc').replace('6', '\u00f3').replace('7', '\u00d9');
        if ( flip )
        {
            xcord = 172;
            flags |= 8;
        }
        else
        {
            xcord = 4;
            flags |= 4;
        }

        theLabel.drawString(screenGraphics, label, xcord, 219, 32 | flags );
    }

    /**
     * Called after a move is written into moveHistory. It enables one undo by clearing undoUsed
     * and caps historyCount at 1.
     */
    private static void recordMove()
    {
        // Only a single undo step is kept.
        historyIndex = ((historyIndex + 1) % 1);

        if (++historyCount > 1 )  historyCount= 1 ;

        undoUsed= false;
        revealOnUndo = false;
    }

    /**
     * Reverses the last recorded move by moving moveHistory[..][2] cards from its destination back
     * to its source. It does nothing if no move is recorded or the move was already undone.
     */
    private static void undoMove()
    {
        if (historyCount == 0 || undoUsed) return;

        historyCount--;

        if ( --historyIndex < 0) historyIndex= 0 ;

        // skipAnimation makes the next move transition skip its animation, so the undo happens at
        // once.
        skipAnimation = true;
        undoUsed= true;
        if (revealOnUndo )
        {
            // Turn the card that was revealed by the move face down again.
            if (moveHistory[historyIndex][0] < columnCount && columnSizes[moveHistory[historyIndex][0]] > 0 )
            {
                columns[moveHistory[historyIndex][0]][columnSizes[moveHistory[historyIndex][0]] - 1][0] = 1;
                dirtyRegion = moveHistory[historyIndex][0];
            }
            revealOnUndo = false;
        }

        if (gameId == GAME_STRIP && selectionCount != 0)
        {
            // In the strip game any current selection is restored first, so moveCards sees the
            // board as it was.
            restoreStripSelection(selectedCards[0]);
        }

        moveCards(moveHistory[historyIndex][1], moveHistory[historyIndex][0], moveHistory[historyIndex][2]);
    }

    // Loads the game resources in steps, one step per frame.
    private static void initStage()
    {
        // Each call runs only the block matching the current stepCounter, so the caller must count
        // down from stepTotal through stepTotal - 6 to load everything.
        if (stepCounter == stepTotal)
        {
            // The back buffer matches the 176x220 area that all drawing uses.
            backBuffer = Image.createImage(176, 220);
            bufferGraphics = backBuffer.getGraphics();
            cardOrder = new int[52];
            completed = new boolean[4];
            unlocked = new boolean[4];
            unlocked[0] = true;
            gamesPlayed = new int[4];
            gamesWon = new int[4];
        }
        else if (stepCounter == stepTotal - 1)
        {
            // Board storage: 4 foundations of 13 cards and 8 columns of up to 21 cards, each card
            // two ints. moveHistory holds only one move.
            foundations = new int[4][13][2];
            columns = new int[8][21][2];
            columnStarts = new int[8];
            columnFlags = new int[8];
            columnHeights = new int[8];
            deck = new int[52];
            cardPositions = new int[52][2];
            slotPositions = new int[4][2];
            selectedCards = new int[2];
            columnSizes = new int[8];
            slotCards = new int[4];
            moveHistory = new int[1][3];
            firstPair = new int[2];
            secondPair = new int[2];
            thirdPair = new int[2];
            fourthPair = new int[2];
            fifthPair = new int[2];
            sixthPair = new int[2];
            // font must already be constructed before this step, because only load() is called on
            // it here.
            font.load();
            smallFont = new Sprite("/font_small_7.bsprite");
            smallFont.load();
            smallFont.charSpacing = 1;
        }
        else if (stepCounter == stepTotal - 2)
        {
            middleFont = new Sprite("/font_middle.bsprite");
            middleFont.charSpacing = 2;
            middleFont.load();
            safeUpdate();
        }
        else if (stepCounter == stepTotal - 3)
        {
            bigArrows = new Sprite();
            bigArrows.loadFile("/big_arrows.bsprite", true);
            bigArrows.load();
            arrows = new Sprite();
            arrows.loadFile("/arrows.bsprite", true);
            arrows.load();

            cardUsed = new boolean[52];
        }
        else if (stepCounter == stepTotal - 4)
        {
            cardBuffer = new int[14];
            initCardTable();
        }
        else if (stepCounter == stepTotal - 5)
        {
            animationFrame = 0;
            cosTable = new short[181];
            byte[] cosinBin = null;

            try
            {
                // Any class object can reach getResourceAsStream, and the leading slash makes the
                // path absolute.
                InputStream cosinStream = "a".getClass().getResourceAsStream("/PSOL/cosin.bin");
                // Two bytes per entry, 362 bytes for 181 entries.
                cosinBin = new byte[cosTable.length * 2];

                for (int i = 0; i < cosTable.length * 2; i++)
                    cosinBin[i] = (byte) cosinStream.read();

                cosinStream.close();
            }
            catch (Exception e)
            {
            }

            // Little-endian 16-bit values.
            for (int i = 0; i <= 180; i++)
                cosTable[i] = (short) (((cosinBin[2 * i + 1] & 255) << 8) | (cosinBin[2 * i] & 255));
        }
        else if (stepCounter == stepTotal - 6)
        {
            // Set before preloading. Case 11 of applyTransition checks this flag before playing
            // its sound.
            soundLoaded = 1;
            preloadSounds();
        }
    }

    /**
     * Fills the screen with the difficulty colour, then paints aboutScreen frame gameId - 6 at
     * (80, 80) and frame 4 just below it. It needs aboutScreen to be non-null.
     */
    private static void drawBackground(Graphics g)
    {
        g.setColor(backgroundColors[difficulty]);
        g.fillRect(0, 0, 176, 220);
        aboutScreen.paintFrame(g, gameId - 6, 80, 80, 0, 0, 0);
        aboutScreen.paintFrame(g, 4, 80, 80 + 18, 0, 0, 0);
    }

    /**
     * Draws the bet screen over the board: black panels, nine chips split between an unbet stack
     * on the left and a bet stack on the right, the cost and the money, arrows, and the card
     * count.
     */
    private static void drawSummary()
    {
        drawFrame();

        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(37, 92, 101, 18);
        screenGraphics.fillRect(37, 151, 101, 24);
        screenGraphics.fillRect(6, 92, 24, 56);
        screenGraphics.fillRect(145, 92, 24, 56);

        chipSprites.paintFrame( screenGraphics, 0, 82, 110, 0, 0, 0 );

        // Chips not yet bet, stacked on the left.
        for ( int locIdx = betLevel + 1; locIdx < 9; locIdx++ )
        {
            chipSprites.paintFrame(screenGraphics, 1, 6, 148 - 6 * (locIdx - betLevel), 0, 0, 0);
        }

        // Chips bet, stacked on the right.
        for ( int locIdx = 1; locIdx <= betLevel + 1; locIdx++ )
        {
            chipSprites.paintFrame(screenGraphics, 1, 145, 148 - 6 * locIdx, 0, 0, 0);
        }

        middleFont.palette = 0;
        // The cost is betCosts[betLevel] scaled by power(10, difficulty).
        middleFont.drawString(screenGraphics, strings[37].toUpperCase() + (betCosts[betLevel] * power(10, difficulty)), 88, 156, 17);

        middleFont.drawString(screenGraphics, strings[39].toUpperCase() + money + "$", 88, 93 + 3, 17);

        background.paintFrame(screenGraphics, 0, 0, 220, 0, 0, 0);

        drawArrow(4, false);
        drawArrow(6, true);

        font.palette = 1;
        // Four cards per bet level: betLevel 8 gives 36, and gameId 7 takes one off to make 35.
        cardCount = 4 * (betLevel + 1);

        if (gameId == 7 && betLevel == 8) cardCount--;

        font.drawString(screenGraphics, cardCount + " " + strings[82].toUpperCase(), 88, 167, 17);
        font.palette = 0;
        needsRepaint = 0;
    }

    /**
     * Composes a frame. The background and board go into backBuffer, either fully or only the one
     * dirtyRegion, along with the score and hint panel. The buffer is then copied to the screen,
     * and the menu overlay, player and elapsed seconds are drawn on top.
     */
    private static void drawFrame()
    {

        // A full redraw always repaints the background first, so board pieces are drawn over a
        // clean buffer.
        if (backgroundDirty == 1 || fullRedraw)
        {
            bufferGraphics.setClip(0, 0, 176, 220);
            drawBackground(bufferGraphics);
            backgroundDirty = 0;
        }

        if (fullRedraw)
        {
            // The strip game draws its columns and side area. The other games draw grid columns
            // plus four back columns.
            if (gameId == GAME_STRIP)
            {
                for (int i = 0; i < columnCount; i++)
                {
                    drawColumn(i);
                }

                drawSide();
            }
            else
            {
                for (int i = 0; i < columnCount; i++)
                {
                    drawGridColumn(i);
                }

                for (int j = 0; j < 4; j++)
                {
                    drawBackColumn(j);
                }
            }

            // FreeCell shows four slots where the other games show the stack.
            if (gameId != GAME_FREECELL)
                drawStack();
            else
            {
                for (int i = 0; i < 4; i++)
                    drawSlot(i);
            }

            fullRedraw = false;
        }
        else if (dirtyRegion != -1)
        {
            // Redraw only the region that changed.
            if (dirtyRegion < columnCount)
            {
                if (gameId == GAME_STRIP)
                {
                    drawColumn(dirtyRegion);
                }
                else
                {
                    drawGridColumn(dirtyRegion);
                }
            }
            else if ((dirtyRegion >= 8 && dirtyRegion < 8 + 64))
            {
                drawBackColumn(dirtyRegion >> 4);
            }
            else if (dirtyRegion == 8 + 64)
            {
                drawStack();
            }
            else if (dirtyRegion == 8 + 64 + 8)
            {
                drawSide();
            }
            else if (dirtyRegion >= 74)
            {
                drawSlot(dirtyRegion - 74);
            }

            dirtyRegion = -1;
        }

        // The score is skipped on screens 25, 3 and 42 and in hint mode. Screen 33 passes 1 to
        // drawScore.
        if (scoreDirty == 1 && screenId != 25 && screenId != 3 && screenId != 42 && !hintMode)
            drawScore((screenId == 33 ? 1 : 0));

        // The hint panel is clipped to the strip from y = 155, 44 px tall. hints[i][0] is a kind
        // and hints[i][1] is a message index, or -1 for no text.
        if (hintMode && hintDirty)
        {
            bufferGraphics.setClip(0, 155, 176, 44);
            activeMenu.paintFrame(bufferGraphics, 0, 88, 155, 0, 0, 0);
            if (hintCount > 0 && hints[hintIndex][1] != -1)
            {
                int shift = 0;

                // Kind 3 also draws strings[44] under the text and lifts the message by 4 px.
                if (hints[hintIndex][0] == 3)
                {
                    shift = 4;
                    font.drawString(bufferGraphics, strings[44], 88, 195, 33);
                }

                smallFont.drawWrappedText(bufferGraphics, messages[hints[hintIndex][1]], 88, 177 - shift, 3);
            }

            hintDirty = false;
        }

        // The clip is reset so the corner arrow and later buffer drawing are not cut off by the
        // hint clip.
        bufferGraphics.setClip(0, 0, 176, 220);

        arrows.paintFrame( bufferGraphics, 5, 172, 214, 0, 0, 0);

        // Anchor 20 is TOP|LEFT, so the buffer covers the whole screen from (0, 0).
        screenGraphics.drawImage(backBuffer, 0, 0, 20);

        // The overlay is drawn on the screen, not into the buffer, so it shows only on odd
        // blinkPhase frames and disappears when the buffer is copied again.
        if (!hintMode && (blinkPhase & 1) != 0)
        {
            drawMenuOverlay();
        }

        if (screenId != 25)
            drawPlayer();

        try
        {
            // Saves the clip so the elapsed-seconds text can use the full screen without changing
            // the clip that later drawing expects.
            int tmpOldX = screenGraphics.getClipX();
            int tmpOldY = screenGraphics.getClipY();
            int tmpOldW = screenGraphics.getClipWidth();
            int tmpOldH = screenGraphics.getClipHeight();
            screenGraphics.setClip(0, 0, 176, 220);

            middleFont.drawString(screenGraphics, "" + elapsedTime / 1000L, 88, 206 + 1, 24);

            screenGraphics.setClip(tmpOldX, tmpOldY, tmpOldW, tmpOldH);
        }
        catch (Exception tmpExc)
        {
        }
    }

    /**
     * Maps a card code to a cardSetSprite frame. The low 4 bits add the rank, a clear 0x20 bit
     * adds 13, a set 0x10 bit adds 30, and FreeCell starts from 56. For example 0x05 gives 18,
     * 0x15 gives 48, and 0x25 gives 5; in FreeCell, 0x05 gives 74.
     */
    private static void drawIcon(Graphics g, int card, int drawX, int drawY, boolean isRealCard)
    {
        int id = 0;

        if (gameId == GAME_FREECELL)
            id = 56;

        // Only the exact value 13 is a back, and its frame depends on difficulty: difficulty + 82
        // in FreeCell, difficulty + 26 otherwise.
        if (card == 13) // card back
        {
            cardSetSprite.palette = 0;

            if (gameId == GAME_FREECELL)
            {
                cardSetSprite.paintFrame(g, difficulty + 82, drawX, drawY, 0, 0, 0);
            }
            else
            {
                cardSetSprite.paintFrame(g, difficulty + 82 - 56, drawX, drawY, 0, 0, 0);
            }
        }
        else
        {
            if (((card & 0x10) >> 4) == 0)
            {
                if ((card & 0x20) == 0) id += 13;

                id += (card & 0xf);
            }
            else
            {
                id += 30;

                if ((card & 0x20) == 0) id += 13;

                id += (card & 0xf);
            }

            // Palette 1 marks a real card and palette 0 a placeholder, and the palette stays set
            // on the shared sprite afterwards.
            if (isRealCard)
                cardSetSprite.palette = 1;
            else
                cardSetSprite.palette = 0;

            cardSetSprite.paintFrame(g, id, drawX, drawY, 0, 0, 0);
        }

    }

    /**
     * Paints the extraButtons animation for the current menuMode. In modes 0, 1 and 5 a finished
     * animation switches to mode 2 and shows the croupier frame. drawFrame calls this only when
     * hintMode is false, so setMenu(2) here is never ignored for hint mode.
     */
    private static void drawMenuOverlay()
    {
        screenGraphics.setClip(0, 0, 176, 220);

        if (menuMode == 1)
        {
            if (extraButtons.isFinished())
            {
                setMenu(2);
                croupier.paintFrame(screenGraphics, 2, 0, 220, 0, 0, 0);
            }
            else
            {
                extraButtons.paint(screenGraphics);
            }
        }
        else if (menuMode == 0)
        {
            if (extraButtons.isFinished())
            {
                setMenu(2);
                croupier.paintFrame(screenGraphics, 2, 0, 220, 0, 0, 0);
            }
            else
            {
                extraButtons.paint(screenGraphics);
            }
        }
        else if (menuMode == 5)
        {
            if (extraButtons.isFinished())
            {
                setMenu(2);
                croupier.paintFrame(screenGraphics, 2, 0, 220, 0, 0, 0);
            }
            else
            {
                extraButtons.paint(screenGraphics);
            }
        }
        else if (menuMode == 3)
        {
            // Mode 3 keeps its mode when the animation ends and paints a layered croupier frame
            // instead. The menu items are painted on every frame in this mode.
            if (extraButtons.isFinished())
            {
                croupier.paintLayeredFrame(screenGraphics, 4, 2, 0, 220, 0, 0, 0);
            }
            else
                extraButtons.paint(screenGraphics);

            menuItems.paint(screenGraphics);
        }
        else
        {
            extraButtons.paint(screenGraphics);
        }
    }

}
