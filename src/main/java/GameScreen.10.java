/*
 * Runs a card-table game screen on a MIDP GameCanvas whose state lives almost entirely in static
 * fields shared by all its methods. While hidden is false, the run loop handles keys and repaints
 * about once per 50 ms. dispatchEvent is the central switch: each numbered event sets countdowns
 * (stepCounter, drawCount), dirty flags, scenes or recorded moves that later frames act on, then
 * stores itself in lastEvent for the next decision. loadStep must pass through all seven of its
 * stages before anything is drawn, because it creates the offscreen buffer, board arrays, sprites
 * and cosine table. Drawing composes the board into that buffer through drawBoard and drawTile,
 * copies it to the screen, then paints overlays such as drawOverlay's croupierAnimator on top.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Saved through AudioManager.saveValue under the key in labels[33] when event 60 is
     * dispatched.
     */
    public static int menuIndex = 0;

    public static int currentTrack = -1;

    public static int[] trackLengths = new int[8];

    public static int columnCount = 0;

    /**
     * While true, run keeps its loop alive but skips key handling and painting.
     */
    public static boolean hidden = true;

    public static boolean firstTick = true;

    public static int returnScreen = 2;

    public static boolean needsRedraw;

    public static int themeIndex;

    public static int pendingTheme = 0;

    /**
     * Fill colours for drawBackground, one per themeIndex value, so themeIndex must stay in 0..3.
     */
    public static int[] backgroundColors = {171520, 10354688, 10387712, 14238};

    public static boolean holding;

    public static boolean stageCleared;

    public static boolean awaitingConfirm;

    public static boolean prevDragValid;

    public static boolean undoUsed;

    public static boolean undoing;

    public static boolean captured;

    public static boolean quiet;

    public static boolean waiting;

    public static boolean newRankFound;

    public static Sprite textSprite;

    public static Sprite fontSprite;

    public static Sprite highlightFont;

    public static Sprite croupierSprite;

    public static Sprite arrowSprite;

    public static Sprite bigArrowSprite;

    public static Sprite selectItemsSprite;

    public static Sprite panelSprite;

    public static Sprite endScreen;

    public static Sprite backgroundSprite2;

    public static Sprite backgroundSprite3;

    public static Sprite cardSetSprite;

    public static Sprite bannerSprite;

    public static Sprite hudSprite;

    public static Sprite buttonSprite;

    public static SpriteAnimator hudButton;

    public static SpriteAnimator croupierAnimator;

    public static SpriteAnimator dialogButtons;

    public static SpriteAnimator bonusView;

    public static SpriteAnimator cardAnimator;

    public static SpriteAnimator backgroundSprite;

    public static String[] labels;

    public static String[] buttonLabels;

    public static int gameMode;

    public static Image backgroundImage2;

    public static Graphics screenGraphics;

    public static Graphics bufferGraphics;

    public static int idleCount;

    public static int animFrame4;

    public static boolean[] cardFlipped;

    public static boolean[] unlocked;

    /**
     * Indexed by gameMode - 7 in events 35 and 43, which ties gameMode to 7..10 for these
     * four-entry arrays.
     */
    public static int[] bestTimes;

    public static int[] bestScores;

    public static int levelIndex;

    public static int[] priceTable;

    public static int lastEvent;

    public static int subState;

    public static int chipIndex;

    public static int attackTimer;

    public static int[][] cellStates;

    public static int bonusTimer;

    /**
     * One recorded move per row as {sourceIndex, activeColumn, 1}, filled by event 31 and replayed
     * by undoMove; loadStep allocates a single row.
     */
    public static int[][] moveHistory;

    public static int moveCount;

    public static int historyIndex;

    public static int[] foundationSizes;

    public static int[] columnSizes;

    public static boolean[] cardUndealt;

    public static int[][] freeCells;

    public static int[][] cardStack;

    /**
     * Allocated as 8 columns of up to 21 cards with two ints each; undoMove sets element 0
     * of a column's top card to 1.
     */
    public static int[][][] tableau;

    public static int tableauCount;

    public static int[][][] foundations;

    public static int[] discardCards;

    public static int[] heldCards;

    public static int selectionCount;

    public static int[] selectedPiles;

    public static int maxFreeCells;

    public static int handSize;

    public static int discardCount;

    public static int[] cardSpriteX;

    public static int[] columnOffsets;

    public static int[] columnOverflow;

    public static int[] runLengths;

    public static int rowCount;

    public static int dragStartY;

    public static int frameCounter;

    public static int drawCount;

    /**
     * Step counter compared against drawCount; loadStep picks its stage from the difference
     * drawCount - stepCounter.
     */
    public static int stepCounter;

    public static int ditherOffset;

    public static int bonusStage;

    public static int endTurnPending;

    /**
     * Names one region for drawBoard to repaint: values below tableauCount are columns, 8..71 are
     * side columns by value >> 4, 72 is the pile, 80 the timer and other values from 74 up are
     * slots; -1 means nothing is pending.
     */
    public static int dirtyRegion;

    public static int cellDirty;

    public static int animFlag;

    public static boolean finished;

    public static int scene;

    public static int actionMode;

    public static int sourceIndex;

    public static int activeColumn;

    public static int anchorX;

    public static int anchorY;

    public static int coins;

    public static int dirty;

    public static int dirtyFlag;

    public static int abilityFlags;

    public static int gridFlags;

    public static int gameOverTimer;

    public static int idleTicks;

    public static int moveCounter;

    public static int bonusCounter;

    public static int cellWidth;

    public static int cardGap;

    public static int baseX;

    public static int cardAreaY;

    public static int boardY;

    /**
     * Start of the current frame; run waits until 50 ms have passed since this time.
     */
    public static long lastFrameTime;

    /**
     * Time of the previous loop pass, used only to detect gaps of more than two seconds.
     */
    public long lastTickTime = 0L;

    public long currentTime;

    /**
     * 181 entries covering 0..180 degrees, filled in loadStep; cosOf folds every other angle onto
     * this range.
     */
    public static short[] cosineTable;

    /**
     * Set to 90500 on event 11 when gridFlags is 0; drawBoard shows it in whole seconds.
     */
    public static long timeLeftMs;

    public static int[] selStartX;

    public static int[] selStartY;

    public static int[] curXs;

    public static int[] curYs;

    public static int[] flyDx;

    public static int[] flyDy;

    public static int demoStep;

    public static int demoTimer;

    public static int demoSpeed;

    public static int demoCounter;

    public static boolean revealOnUndo;

    /**
     * Game loop for the canvas thread. It never returns, so it is meant to be started once on its
     * own thread.
     */
    public final void run() {
        lastTickTime = System.currentTimeMillis();
        while (true) {
            currentTime = System.currentTimeMillis();
            // a long gap between ticks means the application was suspended
            if (currentTime - lastTickTime > 2000L) {
                // Calling hideNotify and then showNotify runs the canvas's own pause and resume
                // handling. lastTickTime is updated right after, so one gap triggers this only
                // once.
                hideNotify();
                showNotify();
            }
            lastTickTime = currentTime;
            Thread.yield();
            if (hidden) {
                continue;
            }
            // Frame timing starts here, so key handling and painting both count toward the 50 ms
            // budget.
            lastFrameTime = System.currentTimeMillis();
            processKeys();
            repaint();
            // serviceRepaints blocks until the pending paint has run, so the frame is drawn before
            // the wait below begins.
            serviceRepaints();
            // Yields until 50 ms have passed, about 20 frames per second; a frame that already
            // took longer lets the next one start at once.
            while (System.currentTimeMillis() - lastFrameTime < 50L) {
                Thread.yield();
            }
        }
    }

    /**
     * Switches croupierAnimator to the animation for a scene. A call with the current scene, or
     * any call while stageCleared is set, changes nothing.
     */
    public static final void setScene(int newScene) {
        if (newScene != scene && !stageCleared) {
            // Both counters are set to -1 before setAnimation, the same reset applied to
            // dialogButtons, bonusView and cardAnimator elsewhere in this class.
            croupierAnimator.currentFrame = -1;
            croupierAnimator.frameTimer = -1;
            switch (newScene) {
                case 0:
                    croupierAnimator.setAnimation(1);
                    break;
                case 1:
                    playMusic(7);
                    croupierAnimator.setAnimation(0);
                    break;
                case 2:
                    croupierAnimator.setAnimation(3);
                    break;
                case 3:
                    croupierAnimator.setAnimation(4);
                    break;
                case 5:
                    croupierAnimator.setAnimation(2);
                    break;
                // Scene 4 and any other value keep the current animation but are still stored in
                // scene.
                default:
                    break;
            }
            scene = newScene;
        }
    }

    /**
     * Central handler for numbered events. Most cases only set stepCounter, drawCount, scene or
     * the dirty flags that later frames act on, while a few load sprites or draw directly.
     */
    public static final void dispatchEvent(int event) {
        frameCounter = 0;
        System.out.println(event);
        switch (event) {
            case 2:
                returnScreen = 2;
                // Event 2 resolves a pending action left by the previous event. Each early return
                // leaves lastEvent unchanged, so the earlier event stays recorded.
                if (lastEvent == 10 && actionMode == 1) {
                    handleSelect();
                    return;
                }
                if ((lastEvent == 7 || lastEvent == 9) && actionMode == 1) {
                    handleAction(true);
                    return;
                }
                if (lastEvent == 6 && endTurnPending == 1) {
                    endTurnPending = 0;
                    handleEndTurn();
                    return;
                }
                // If holding is set, event 2 only clears it and returns; otherwise it drops out of
                // the switch and is recorded as lastEvent.
                if (holding) {
                    holding = false;
                    return;
                }
                break;
            case 3:
                playMusic(1);
                // Mode 9 gets 60 steps instead of 40, and stepCounter starts equal to drawCount in
                // both cases.
                if (gameMode != 9) {
                    drawCount = 40;
                    stepCounter = drawCount;
                } else {
                    drawCount = 60;
                    stepCounter = drawCount;
                }
                break;
            case 4:
                stepCounter = 6;
                drawCount = 6;
                break;
            case 5:
                // During an undo replay the countdown goes straight to 0 and drawCount
                // keeps its previous value.
                if (undoing) {
                    stepCounter = 0;
                } else {
                    drawCount = 5;
                    stepCounter = drawCount;
                }
                break;
            case 6:
                // Restarts the countdown from whatever drawCount an earlier event left.
                stepCounter = drawCount;
                break;
            case 7:
                stepCounter = 5;
                // Events 7 to 10 change moveCounter by one and shift anchorY in 8-pixel steps. For
                // example, two event-7 presses from moveCounter 0 leave it at 2 with anchorY only
                // 8 pixels higher, because the first press does not move it.
                moveCounter++;
                if (moveCounter > 1) {
                    anchorY -= 8;
                }
                break;
            case 8:
                stepCounter = 5;
                moveCounter--;
                if (moveCounter > 0 && columnOverflow[activeColumn] == 0) {
                    anchorY += 8;
                }
                break;
            case 9:
                stepCounter = 0;
                moveCounter++;
                if (moveCounter > 1 && columnOverflow[activeColumn] == 0) {
                    anchorY -= 8;
                }
                break;
            case 10:
                stepCounter = 0;
                moveCounter--;
                anchorY -= 8;
                break;
            case 11:
                // gridFlags selects the start variant: 2 forces subState to 11, and 0 resets the
                // timer to 90.5 seconds.
                if (gridFlags == 2) {
                    subState = 11;
                }
                animFrame4 = 0;
                if (gridFlags == 0) {
                    timeLeftMs = 90500L;
                }
                // Without audio, a subState above 2 other than 6 is stepped back by one.
                if (!AudioManager.isAvailable() && gridFlags == 0 && subState > 2 && subState != 6) {
                    subState--;
                }

                // Music 0 starts only when idleTicks is 1, never on the first pass through this
                // event, and never for gridFlags 1, 3 or 8.
                if (idleTicks == 1 && gridFlags != 1 && !firstTick && gridFlags != 8 && gridFlags != 3) {
                    playMusic(0);
                }

                firstTick = false;
                dirty = 1;
                dirtyFlag = 1;
                break;
            case 12:
                drawCount = 1000;
                stepCounter = drawCount;
                break;
            case 13:
                setScene(1);
                stepCounter = 8;
                break;

            // These events reset gameOverTimer and then fall through to share the dirty flag with
            // events 16 and 47.
            case 15:
            case 17:
            case 18:
            case 19:
            case 48:
                gameOverTimer = 0;
            case 16:
            case 47:
                dirty = 1;
                break;
            case 21:
                drawCount = 6;
                stepCounter = 6;
                break;
            case 22:
                stepCounter = 10;
                drawCount = 10;
                break;
            case 23:
                stepCounter = 4;
                break;
            case 24:
                stepCounter = 4;
                break;
            case 26:
                // Loads and prepares the sprite, then wraps it in a new animator at (30, 90)
                // playing animation 2; backgroundSprite is replaced every time this event arrives.
                buttonSprite = new Sprite();
                buttonSprite.load("/broke.bsprite", true, false);
                buttonSprite.prepare();
                backgroundSprite = new SpriteAnimator(buttonSprite);
                backgroundSprite.currentFrame = -1;
                backgroundSprite.setPosition(30, 90);
                backgroundSprite.setAnimation(2);
                dirty = 1;
                break;
            case 27:
                stepCounter = 10;
                drawCount = 10;
                break;
            case 28:
                drawCount = 1;
                stepCounter = 1;
                break;
            case 29:
                stepCounter = 6;
                drawCount = 6;
                break;
            case 30:
            case 45:
                drawCount = 3;
                stepCounter = 3;
                break;
            case 31:
                stepCounter = 7;
                // Records the current move in the single moveHistory row before nextTurn makes it
                // available to undoMove.
                moveHistory[historyIndex][0] = sourceIndex;
                moveHistory[historyIndex][1] = activeColumn;
                moveHistory[historyIndex][2] = 1;
                nextTurn();
                dialogButtons.currentFrame = -1;
                dialogButtons.frameTimer = -1;
                dialogButtons.setAnimation(1);
                dialogButtons.setPosition(anchorX, anchorY);
                break;
            case 33:
                bonusView.currentFrame = -1;
                bonusView.setAnimation(0);
                // Mode 10 pins the target to 72, and 72 >> 4 = 4 places the bonus view four cells
                // right of baseX; otherwise activeColumn >> 4 picks the cell, each cellWidth +
                // cardGap pixels wide.
                if (gameMode == 10) {
                    activeColumn = 72;
                }
                bonusView.setPosition(baseX + (activeColumn >> 4) * (cellWidth + cardGap), boardY + 10);
                drawCount = 16;
                stepCounter = drawCount;
                break;
            case 34:
                themeIndex = pendingTheme;
                dirtyFlag = 1;
                break;
            case 35:
                bestTimes[gameMode - 7]++;
                dirtyFlag = 1;
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 49:
            case 50:
            case 51:
            case 55:
                dirtyFlag = 1;
                break;
            case 42:
                idleCount = 0;
                cardFlipped[themeIndex] = true;
                break;
            case 43:
                // Counts both a score and a time entry for the mode, then clears input and the
                // board before the new round starts.
                bestScores[gameMode - 7]++;
                bestTimes[gameMode - 7]++;
                clearKeys();
                resetBoard();
                bonusCounter = 0;
                // Modes 7 and 9 restart the card animation below the card area; other modes reset
                // the demo sequence values instead.
                if (gameMode == 7 || gameMode == 9) {
                    cardSetSprite.palette = 0;
                    cardAnimator.frameTimer = -1;
                    cardAnimator.currentFrame = -1;
                    cardAnimator.setAnimation(0);
                    cardAnimator.setPosition(baseX, cardAreaY + 80);
                } else {
                    demoSpeed = 49;
                    demoCounter = 80;
                    demoStep = 1;
                    demoTimer = 0;
                }
                break;
            case 44:
                // Draws straight to the screen graphics instead of the buffer, then drops the
                // large sprites and requests garbage collection. Any later drawing that uses
                // backgroundSprite2, bannerSprite, bonusView or cardSetSprite needs them loaded
                // again.
                drawPanel(1, 71, 125, 38);
                fontSprite.palette = 0;
                fontSprite.drawTextBlock(screenGraphics, labels[44], 62, 93, 17);
                fontSprite.palette = 0;
                backgroundSprite2 = null;
                bannerSprite = null;
                bonusView = null;
                cardSetSprite = null;
                System.gc();
                break;
            case 46:
            case 56:
                dirty = 1;
                break;
            case 53:
                stepCounter = 6;
                drawCount = 6;
                break;
            case 60:
                // Stores menuIndex under the key held in labels[33] before the music stops.
                AudioManager.saveValue(labels[33], menuIndex);
                stopMusic();
                break;
            default:
                break;
        }
        // Only events that reach the end of the switch are recorded here; the early returns in
        // event 2 skip this line.
        lastEvent = event;
    }

    // Looks up the cosine table for an angle in degrees.
    public static final int cosOf(int degrees) {
        int wrapped;
        // Java's % keeps the sign, so negative angles are shifted up: -30 stays -30 after the
        // modulo and becomes 330.
        if ((wrapped = degrees % 360) < 0) {
            wrapped += 360;
        }
        // Angles past 180 use cos(x) = cos(360 - x), so 330 reads entry 30 and the table needs
        // only 181 entries.
        if (wrapped <= 180) {
            return cosineTable[wrapped];
        } else {
            return cosineTable[360 - wrapped];
        }
    }

    public static final int sinOf(int degrees) {
        // Uses sin(d) = cos(90 - d). sinOf(0) reads entry 90, and sinOf(180) calls cosOf(-90),
        // which wraps to 270 and then reads entry 90.
        return cosOf(90 - degrees);
    }

    /**
     * Draws one arrow frame in a bottom corner of the 128x160 screen; an index of -1 draws
     * nothing.
     */
    public static final void drawArrow(int index, boolean alignLeft) {
        boolean alignRight;
        alignRight = !alignLeft;

        if (index == -1) {
            return;
        }

        int x;
        int y;
        if (alignRight) {
            // Right alignment puts the frame's right edge at x 125, so a frame 10 pixels wide
            // starts at 115.
            x = 125 - arrowSprite.frameWidth(index);
        } else {
            x = 3;
        }

        // The frame's bottom edge sits at y 159 in either corner.
        y = 159 - arrowSprite.frameHeight(index);

        arrowSprite.drawFrame(screenGraphics, index, x, y, 0);
    }

    // Digits in the text are mapped onto accented glyphs of the bitmap font.
    public static final void drawLocalizedText(Sprite sprite, String text, boolean alignLeft) {
        String converted;
        boolean alignRight;
        int anchor;
        converted = text.replace('0', '\u00e4').replace('1', '\u00e9').replace('2', '\u00da').replace('3', '\u00dc');
        converted = converted.replace('6', '\u00d3').replace('7', '\u00d9');
        converted = converted.replace('4', '\u00cd').replace('5', '\u00cc');
        converted = converted.replace('6', '\u00f3').replace('7', '\u00d9');

        alignRight = !alignLeft;

        int x, y;
        // The anchors match the Graphics constants RIGHT (8) and LEFT (4), combined with BOTTOM
        // (32) at the call below, so the text ends at x 125 or starts at x 3 and sits on y 159.
        if (alignRight) {
            x = 125;
            anchor = 8;
        } else {
            x = 3;
            anchor = 4;
        }
        int fr = 0;
        y = 159;

        sprite.drawString(screenGraphics, converted, x, y, anchor | 32);
    }

    public static final void nextTurn() {
        // moveHistory has only one row, so modulo 1 leaves historyIndex at 0 on every call.
        historyIndex = ++historyIndex % 1;
        // moveCount is capped at 1, so at most one recorded move waits for undoMove.
        if (++moveCount > 1) {
            moveCount = 1;
        }
        // Clearing undoUsed lets undoMove run again.
        undoUsed = false;
        revealOnUndo = false;
    }

    public static final void undoMove() {
        // Does nothing when no move is queued, or when a move has already been replayed since the
        // last nextTurn.
        if (moveCount == 0 || undoUsed) {
            return;
        }
        moveCount--;
        // historyIndex is clamped at 0, the only row of moveHistory.
        if (--historyIndex < 0) {
            historyIndex = 0;
        }

        // undoUsed is set before the replay, so a second call stops at the guard until nextTurn
        // clears it.
        undoing = true;
        undoUsed = true;

        if (revealOnUndo) {
            // With revealOnUndo set, the top card of the recorded source column gets flag 1,
            // provided the column is below tableauCount and holds at least one card. That column
            // is then queued for redraw through dirtyRegion.
            if (moveHistory[historyIndex][0] < tableauCount && columnSizes[moveHistory[historyIndex][0]] > 0) {
                tableau[moveHistory[historyIndex][0]][columnSizes[moveHistory[historyIndex][0]] - 1][0] = 1;
                dirtyRegion = moveHistory[historyIndex][0];
            }
            revealOnUndo = false;
        }
        if (gameMode == 10 && selectionCount != 0) {
            clearSelection(selectedPiles[0]);
        }
        // The row is passed to onPress as column, source, flag, which swaps the first two fields
        // from their storage order.
        onPress(moveHistory[historyIndex][1], moveHistory[historyIndex][0], moveHistory[historyIndex][2]);
    }

    // Loads resources one step per call while stepCounter counts down from drawCount.
    public static final void loadStep() {
        // Each call runs at most one stage, chosen by drawCount - stepCounter from 0 to 6;
        // stepCounter is never changed here. The stages depend on their order: stage 1 prepares
        // fontSprite before stage 2 shares it as textSprite.
        if (stepCounter == drawCount) {
            // Offscreen 128x160 buffer that drawBoard composes into before copying to the screen.
            backgroundImage2 = Image.createImage(128, 160);
            bufferGraphics = backgroundImage2.getGraphics();
            cardSpriteX = new int[52];

            cardFlipped = new boolean[4];

            unlocked = new boolean[4];
            // Only the first of the four entries starts unlocked.
            unlocked[0] = true;

            bestTimes = new int[4];
            bestScores = new int[4];

        } else if (stepCounter == drawCount - 1) {

            // Board arrays: four foundations of 13 cards, eight tableau columns of up to 21 cards,
            // and 52-entry card arrays, each card held as a pair of ints.
            foundations = new int[4][13][2];
            tableau = new int[8][21][2];

            columnOffsets = new int[8];
            columnOverflow = new int[8];
            runLengths = new int[8];

            discardCards = new int[52];
            cardStack = new int[52][2];
            freeCells = new int[4][2];
            selectedPiles = new int[2];

            columnSizes = new int[8];
            foundationSizes = new int[4];

            moveHistory = new int[1][3];

            selStartX = new int[2];
            selStartY = new int[2];
            curXs = new int[2];
            curYs = new int[2];
            flyDx = new int[2];
            flyDy = new int[2];

            // fontSprite must already be loaded here; the same object then serves as highlightFont
            // and, one stage later, as textSprite.
            fontSprite.prepare();
            highlightFont = fontSprite;
        } else if (stepCounter == drawCount - 2) {

            textSprite = fontSprite;
            loadSelectScreen();
        } else if (stepCounter == drawCount - 3) {

            bigArrowSprite = new Sprite();
            bigArrowSprite.load("/big_arrows.bsprite", true, false);
            bigArrowSprite.prepare();

            arrowSprite = new Sprite();
            arrowSprite.load("/arrows.bsprite", true, false);
            arrowSprite.prepare();

            selectItemsSprite = new Sprite();
            selectItemsSprite.load("/selectgame_items.bsprite", true, false);
            selectItemsSprite.prepare();
            cardUndealt = new boolean[52];

        } else if (stepCounter == drawCount - 4) {

            heldCards = new int[14];

            initSaveStore();
        } else if (stepCounter == drawCount - 5) {
            frameCounter = 0;

            // 181 shorts cover 0..180 degrees, read from 362 bytes.
            cosineTable = new short[181];
            byte[] bytes = null;
            try {
                InputStream in = null;

                in = "a".getClass().getResourceAsStream("/cosin.bin");
                bytes = new byte[cosineTable.length * 2];
                for (int i = 0; i < cosineTable.length * 2; i++) {
                    bytes[i] = (byte) in.read();
                }
                in.close();

            } catch (Exception e) {
            }

            // little-endian 16-bit values
            for (int i = 0; i <= 180; i++) {
                // Entry i joins byte 2i as the low half with byte 2i+1 as the high half; the 0xFF
                // masks stop sign extension of the byte values.
                cosineTable[i] = (short) (((bytes[i * 2 + 1] & 0xFF) << 8) | (bytes[i * 2] & 0xFF));
            }

        } else if (stepCounter == drawCount - 6) {
            // The last stage loads game data for 3 and 16 and sets idleTicks to 1, which event 11
            // checks before starting music.
            loadGame(3);
            loadGame(16);
            idleTicks = 1;
            loadSoundData();
        }

    }

    /**
     * Fills the full screen area with the theme colour, then paints the mode's background frame
     * (gameMode - 7) at y 80.
     */
    public static final void drawBackground(Graphics graphics) {
        graphics.setColor(backgroundColors[themeIndex]);
        graphics.fillRect(0, 0, 128, 160);
        backgroundSprite2.paintFrame(graphics, gameMode - 7, 0, 80, 0, 0, 0);
    }

    /**
     * Draws the board, blacks out the text and marker areas, then fills them with level markers,
     * the prize, the coin total and the row count.
     */
    public static final void drawResults() {
        int first = 0;
        int second = 0;
        drawBoard();
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(28, 52, 68, 9);
        screenGraphics.fillRect(3, 105, 118, 10);

        screenGraphics.fillRect(7, 52, 17, 46);
        screenGraphics.fillRect(100, 52, 17, 48);
        screenGraphics.fillRect(32, 86, 60, 17);
        endScreen.paintFrame(screenGraphics, 0, 5, 50, 0, 0, 0);

        // Markers stack upward 5 pixels apart: the left side shows levels above levelIndex and the
        // right side levels up to it. With levelIndex 2, the right side draws 3 markers at y 93,
        // 88 and 83, and the left side draws 6 markers from y 93 to 68.
        for (int i = levelIndex + 1; i < 9; i++) {
            endScreen.paintFrame(screenGraphics, 1, 8, 98 - 5 * (i - levelIndex), 0, 0, 0);
        }

        for (int i = 1; i <= levelIndex + 1; i++) {
            endScreen.paintFrame(screenGraphics, 1, 101, 98 - 5 * i, 0, 0, 0);
        }

        textSprite.palette = 0;
        // The prize is priceTable[levelIndex] scaled by powerOf(10, themeIndex).
        textSprite.drawString(screenGraphics, (labels[37].toUpperCase()) + priceTable[levelIndex] * powerOf(10, themeIndex), 64, 91, 17);
        textSprite.drawString(screenGraphics, (labels[39].toUpperCase()) + coins + "$", 64, 53, 17);
        backgroundSprite3.paintFrame(screenGraphics, 0, 0, 160, 0, 0, 0);
        drawArrow(4, false);
        drawArrow(6, true);
        fontSprite.palette = 0;
        // Four rows per level: levelIndex 8 gives 36, reduced to 35 in mode 8.
        rowCount = 4 * (levelIndex + 1);
        if (gameMode == 8 && levelIndex == 8) {
            rowCount--;
        }
        fontSprite.drawString(screenGraphics, rowCount + " " + labels[83].toUpperCase(), 64, 107, 17);
        fontSprite.palette = 0;

        // Clearing dirtyFlag marks the results screen as drawn.
        dirtyFlag = 0;
    }

    /**
     * Composes the board in the offscreen buffer, repainting either everything (needsRedraw) or
     * the one region named by dirtyRegion. It then copies the buffer to the screen and draws the
     * overlay and text on top.
     */
    public static final void drawBoard() {
        int unused = 0;
        // The background is repainted for cellDirty or for a full redraw, because a full redraw
        // paints every region over it.
        if (cellDirty == 1 || needsRedraw) {
            bufferGraphics.setClip(0, 0, 128, 160);
            drawBackground(bufferGraphics);
            cellDirty = 0;
        }
        if (needsRedraw) {
            // Mode 10 draws columns and the timer; other modes draw stacks plus four side columns.
            // Mode 9 then uses four slots instead of the pile.
            if (gameMode == 10) {
                quiet = false;
                waiting = false;
                for (int i = 0; i < tableauCount; i++) {
                    drawColumn(i);
                }

                drawTimer();
            } else {
                for (int i = 0; i < tableauCount; i++) {
                    drawStack(i);
                }
                for (int i = 0; i < 4; i++) {
                    drawSideColumn(i);
                }
            }

            if (gameMode != 9) {
                drawPile();
            } else {
                for (int i = 0; i < 4; i++) {
                    drawSlot(i);
                }
            }

            needsRedraw = false;
        } else if (dirtyRegion != -1) {
            if (dirtyRegion < tableauCount) {
                if (gameMode == 10) {
                    drawColumn(dirtyRegion);
                } else {
                    finished = true;
                    drawStack(dirtyRegion);
                }
            } else if (dirtyRegion >= 8 && dirtyRegion < 72) {
                // Side columns are addressed in blocks of 16: dirtyRegion 40 gives 40 >> 4 = 2.
                drawSideColumn(dirtyRegion >> 4);
            } else if (dirtyRegion == 72) {
                drawPile();
            } else if (dirtyRegion == 80) {
                drawTimer();
            } else if (dirtyRegion >= 74) {
                drawSlot(dirtyRegion - 74);
            }

            // The focus request is consumed after one redraw.
            dirtyRegion = -1;
        }

        if (animFlag == 1 && lastEvent != 25 && lastEvent != 3 && lastEvent != 42 && !stageCleared) {
            drawScoreBar(lastEvent == 33 ? 0 : 0);
        }

        // finished is set when a single stack is redrawn above, so the panel is refreshed while
        // stageCleared is set only after such a stack redraw.
        if (stageCleared && finished) {
            // The clip keeps the panel and its text inside the strip from y 110 to the bottom.
            bufferGraphics.setClip(0, 110, 128, 51);
            panelSprite.paintFrame(bufferGraphics, 0, 64, 110, 0, 0, 0);
            if (attackTimer > 0 && cellStates[chipIndex][1] != -1) {
                int shift = 0;
                // A cell state of 3 adds an extra line at the bottom and lifts the label by 9
                // pixels.
                if (cellStates[chipIndex][0] == 3) {
                    shift = 9;
                    fontSprite.drawTextBlock(bufferGraphics, labels[44], 64, 157, 33);
                }
                highlightFont.drawTextBlock(bufferGraphics, buttonLabels[cellStates[chipIndex][1]], 64, 135 - shift, 3);
            }
            bufferGraphics.setClip(0, 0, 128, 160);
            finished = false;
        }

        bufferGraphics.setClip(0, 0, 128, 160);
        arrowSprite.paintFrame(bufferGraphics, 5, 123, 154, 0, 0, 0);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, which places the buffer at the screen origin.
        screenGraphics.drawImage(backgroundImage2, 0, 0, 20);

        // Bit 0 of abilityFlags enables the overlay, drawn straight on screen after the buffer
        // copy.
        if (!stageCleared && (abilityFlags & 1) != 0) {
            drawOverlay();
        }
        int shift = 0;
        // Integer division gives whole seconds: 90500 ms shows 90.
        textSprite.drawString(screenGraphics, (timeLeftMs / 1000L) + " seconds remaining", 75, 135, 17);
        if (lastEvent != 25) {
            drawPlayerFrame();
        }
    }

    /**
     * Maps a card code to a cardSetSprite frame. Code 13 draws the back for the current theme
     * (frame 26 + themeIndex); otherwise bit 4 adds 30, a clear bit 5 adds 13, and the low four
     * bits add the rank.
     */
    public static final void drawTile(Graphics graphics, int frame, int x, int y, boolean flipped) {

        int offset = 0;
        int index = 0;

        if (frame == 13) {

            cardSetSprite.palette = 0;
            cardSetSprite.paintFrame(graphics, 26 + themeIndex, x, y, 0, 0, 0);
            return;
        } else if ((frame & 0x10) >> 4 == 0) {

            // For example, 0x25 gives frame 5 and 0x13 gives 30 + 13 + 3 = 46.
            if ((frame & 0x20) == 0) {
                offset += 13;
            }
            index = offset + (frame & 15);

        } else {

            offset += 30;
            if ((frame & 0x20) == 0) {
                offset += 13;
            }
            index = offset + (frame & 15);
        }

        // flipped selects palette 1; the palette is set on every call because cardSetSprite is
        // shared.
        if (flipped) {
            cardSetSprite.palette = 1;
        } else {
            cardSetSprite.palette = 0;
        }

        cardSetSprite.paintFrame(graphics, index, x, y, 0, 0, 0);
    }

    /**
     * Draws croupierAnimator for the current scene, shifted left when the anchor sits in its area.
     */
    public static final void drawOverlay() {
        screenGraphics.setClip(0, 0, 128, 160);
        // offset works out to 40 - anchorX and is kept only when positive with anchorY at 105 or
        // more; events 3 and 42 force it to 0. With anchorX 20 and anchorY 110, the figure is
        // drawn 20 pixels left, at x -20.
        int offset = (lastEvent == 3 || lastEvent == 42) ? 0 : 33 - (anchorX - 5 - 2);

        if (offset > 0 && 105 <= anchorY) {
        } else {
            offset = 0;
        }

        if (scene == 1 || scene == 0) {
            // A finished animation in scene 0, 1 or 5 switches to scene 2 and paints the still
            // frame 2 in the same call, so that frame is not left blank.
            if (croupierAnimator.isFinished()) {
                setScene(2);
                croupierSprite.paintFrame(screenGraphics, 2, 0 - offset, 160, 0, 0, 0);
            } else {
                croupierAnimator.paint(screenGraphics);
            }
        } else if (scene == 5) {
            if (croupierAnimator.isFinished()) {
                setScene(2);
                croupierSprite.paintFrame(screenGraphics, 2, 0 - offset, 160, 0, 0, 0);
            } else {
                croupierAnimator.paint(screenGraphics);
            }

        } else if (scene == 3) {
            if (croupierAnimator.isFinished()) {
                // Once done, scene 3 holds frame 2 of animation 4, and hudButton is always drawn
                // beside it with the same offset.
                croupierSprite.paintAnimationFrame(screenGraphics, 4, 2, 0 - offset, 160, 0, 0, 0);
            } else {
                croupierAnimator.paint(screenGraphics);
            }
            hudButton.setPosition(16 - offset, 105);
            hudButton.paint(screenGraphics);
        } else {
            // Other scenes only move the animator by offset and paint it.
            croupierAnimator.setPosition(0 - offset, 160);
            croupierAnimator.paint(screenGraphics);
        }

    }

}
