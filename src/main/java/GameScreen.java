/*
 * Keeps the game's state in static fields and drives two things: MIDI playback and card moves that
 * advance one step per call. loadSoundData must run first; it splits a packed resource into eight
 * tracks. createSoundPlayer wraps a track in a Player, playMusic starts it and stopMusic releases
 * it. Each move routine switches on stepCounter, nudges the anchorX/anchorY offset, calls
 * drawBoard and decrements stepCounter; cards change place at one chosen step. Cards in flight sit
 * in heldCards, counted by heldCount. sourceIndex and activeColumn share one scheme: below
 * tableauCount a tableau column, 8 to 71 a foundation, 72 the hand, 74 to 77 a free cell.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * A GameCanvas that also implements Runnable. Every field here except lastSaveTime and elapsedTime
 * is static, so the game state is reached through the class rather than through an instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int blinkTick = 0;
    public static boolean soundEnabled = true;
    public static Image backgroundImage;
    public static int menuIndex = 0;
    public static boolean paused = false;
    /**
     * Indexed by track number in createSoundPlayer, giving one MIME type per pack slot; all eight
     * slots use the MIDI type.
     */
    public static final String[] midiMimeTypes = {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
            "audio/midi", "audio/midi", "audio/midi"};
    /**
     * Track now playing, or -1 when none. stopMusic acts only when it is 0 to 7, and playMusic
     * sets it only after start returns without an exception.
     */
    public static int currentTrack = -1;
    public static Player musicPlayer = null;
    /**
     * Byte length of each of the eight tracks, read from the pack header by loadSoundData.
     */
    public static int[] trackLengths = new int[8];
    /**
     * Start position of each track inside soundData. The first is 32, and each later one is the
     * previous start plus the previous length.
     */
    public static int[] soundOffsets = new int[8];
    public static int maxSoundLength;
    public static byte[] soundData;
    public static boolean needsRepaint = false;
    public static int columnCount = 0;
    public static int cursorY = 0;
    public static boolean firstPaint = true;
    public static boolean gameOver = false;
    public static boolean introPending = true;
    public static int returnScreen = 2;
    public static int menuCursor;
    public static boolean needsRedraw;
    public static boolean[] keyStates = new boolean[4];
    public static int[] keyQueue;
    public static int animFrame = 0;
    public static int difficulty;
    public static int gameState;
    public static boolean bonusActive;
    public static int animCounter = 0;
    public static int[] backgroundColors = {171520, 10354688, 10387712, 14238};
    public static Sprite currentScreen = null;
    public static Sprite imageBank;
    public static boolean holding;
    public static boolean roundMode;
    public static boolean canContinue;
    public static boolean scoreChanged;
    public static boolean confirmPending;
    public static boolean undoing;
    public static boolean autoMove;
    public static boolean menuOpen;
    public static boolean cellDirty;
    public static boolean resumePending;
    public static boolean savePending;
    public static int prevIndex;
    public static int nextIndex;
    public static Sprite textSprite;
    public static Sprite fontSprite;
    public static Sprite highlightFont;
    public static Sprite handSprite;
    public static Sprite levelSelectScreen;
    public static Sprite croupierSprite;
    public static Sprite particleSprite;
    public static Sprite arrowSprite;
    public static Sprite arrowSprites;
    public static Sprite aboutScreen;
    public static Sprite confirmScreen;
    public static Sprite panelSprite;
    public static Sprite endScreen;
    public static Sprite backgroundSprite2;
    public static Sprite backgroundSprite3;
    public static Sprite cardSetSprite;
    public static Sprite hudSprite;
    public static Sprite buttonSprite;
    public static Sprite bannerSprite;
    public static SpriteAnimator hudButton;
    public static SpriteAnimator croupierAnimator;
    public static SpriteAnimator dialogButtons;
    public static SpriteAnimator arrowButtons;
    public static SpriteAnimator bonusView;
    public static SpriteAnimator cardAnimator;
    public static SpriteAnimator backgroundSprite;
    public static String[] textLines;
    public static String[] menuLabels;
    public static int gameMode;
    public static Image logoImage;
    public static Image cursorImage = null;
    public static Image iconImage;
    public static Image backgroundImage2;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int bestScore;
    public static int idleCount;
    public static int animDirection;
    public static int frameStep;
    public static int[][] gridLayout;
    public static int[] modeSettings;
    public static boolean[] columnVisible;
    public static boolean[] columnFlags;
    public static int[] scoreMultipliers;
    public static int[] levelTargets;
    public static int[] scores;
    public static int[] columnHeights;
    public static int[] columnPositions;
    public static int levelIndex;
    public static int[] betAmounts;
    public static int[] baseValues;
    public static int[] timeLimits;
    public static int betIndex;
    public static int[] defaultTiles;
    public static int[][] tileGroups;
    public static int[] rowStart;
    public static int[] rowEnd;
    public static int[][] tileRanges;
    public static int[] tileIds;
    public static int[][] tileOffsets;
    public static final boolean[] isSpecialCard;
    public static int cellX;
    public static int cellY;
    public static int cellIndex;
    public static GloftPSOL midlet;
    public static int bonusTimer;
    public static int round;
    public static int roundCount;
    public static int[][] cellStates;
    public static int moveCount;
    public static int[][] moveHistory;
    public static int historyIndex;
    public static int dealCount;
    public static int[] foundationSizes;
    public static int[] columnSizes;
    public static boolean[] cardUndealt;
    /**
     * Four free cells, reached through indices 74 to 77 (index minus 74). Field 0 is the flag and
     * field 1 the card code.
     */
    public static int[][] freeCells;
    /**
     * The hand, as a list of [flag, code] pairs. handSize counts the filled entries, and handIndex
     * marks where a card is inserted or removed.
     */
    public static int[][] cardStack;
    /**
     * Tableau cells addressed as [column][row][field]. Field 0 is a state flag, set to 3 when a
     * card is placed and 0 when cleared, and field 1 is the card code. columnSizes holds how many
     * rows of each column are filled.
     */
    public static int[][][] tableau;
    public static int tableauCount;
    /**
     * Foundation cells addressed as [suit][row][field], with the same flag and code layout as the
     * tableau. foundationSizes holds the filled rows per suit, and redoStep takes the suit from bits
     * 4 and 5 of the card code.
     */
    public static int[][][] foundations;
    public static int[] discardCards;
    /**
     * Cards in flight, with the most recently picked card at index 0. heldCount counts them:
     * drawCard pushes onto the front, and playCardToFoundation and redoStep take from it.
     */
    public static int[] heldCards;
    /**
     * Count of empty tableau columns plus empty free cells. It grows when a move empties one and
     * shrinks when a card lands on an empty one.
     */
    public static int freePlaces;
    public static int selectionCount;
    public static int[] selectedPiles;
    public static int handIndex;
    public static int handSize;
    public static int discardCount;
    public static int dragStartY;
    public static int[] columnWidths;
    public static int[] columnOffsets;
    public static int[] columnOverflow;
    public static int[] runLengths;
    public static int targetIndex;
    public static Random random;
    public static int cardsRemaining;
    public static int drawCount;
    public static int animStep;
    /**
     * Step counter of the move in progress. Every move routine handles the current value and then
     * decrements it, so a move runs from its highest step down to 0.
     */
    public static int stepCounter;
    public static int spareValue;
    public static int pointerX;
    public static int pointerY;
    public static int dirtyRegion;
    public static int pressedKey;
    public static int animFlag;
    public static int drawMode;
    public static boolean dragging;
    public static int dragOffset;
    public static int heldCount;
    public static int autoFlip;
    public static int hintIndex;
    public static int hintTarget;
    /**
     * Index the moving cards are taken from, read by undoStep, drawCard, playCardToFoundation and
     * moveCardStack.
     */
    public static int sourceIndex;
    /**
     * Index redoStep drops the held cards on; playCardToFoundation also reads columnOverflow at this
     * index.
     */
    public static int activeColumn;
    public static int cursorColumn;
    public static int cursorRow;
    public static int menuSelection;
    /**
     * Drawing offset of the cards in flight, shifted a few pixels by each step of a move.
     */
    public static int anchorX;
    public static int anchorY;
    public static int targetX;
    public static int targetY;
    public static int dealIndex;
    public static int dealTimer;
    public static int flipCount;
    public static int undoCount;
    public static int sourcePile;
    public static int gameStyle;
    public static int timeBonus;
    public static int animSpeed;
    public static int scoreValue;
    public static int highScore;
    public static int moveTotal;
    public static int passCount;
    public static int gamesPlayed;
    /**
     * Bit 0x10 is tested by playMusic; when it is clear, no track is started.
     */
    public static int abilityFlags;
    public static int gamesWon;
    public static int winStreak;
    public static int idleTicks;
    public static int inputDelay;
    public static boolean autoComplete;
    public static boolean hintShown;
    public static boolean undoAvailable;
    public static int handChanged;
    public static boolean isLastCard;
    public static int messageTimer;
    public static int screenWidth;
    public static int cardOffsetY;
    public static int screenHeight;
    public static int cardWidth;
    public static int cardHeight;
    public static int cardSpacingX;
    public static int baseY;
    public static int baseX;
    public static int boardX;
    public static int boardY;
    public static int footerHeight;
    public static int bannerWidth;
    public static int moveLimit;
    public static long lastFrameTime;
    public static RecordStore recordStore;
    public static byte[] saveBuffer;
    public static byte[] optionsBuffer;
    public static byte[] statsBuffer;
    public static byte[] scoreBuffer;
    public static byte[] gameBuffer;
    public static int saveVersion;
    public static int savedScoreCount;
    public static int savedLevelCount;
    public static String[] labels;
    public static String[] buttonLabels;
    /**
     * In moveCardStack it carries the extra offset handIndex >> 3 from step 6 to step 0, so the
     * two shifts cancel.
     */
    public static int handDepthOffset;
    public static int rewardTimer;
    public static boolean rewardShown;
    public static int rewardIndex;
    public static int[] moveOffsets;
    public static int[] dropOffsets;
    public static int confirmFlag;
    public static final int[] fadeColors;
    public static final int[] lineBuffer;
    public static int lineCount;
    public static int lineOffset;
    public static int[] pixelBuffer;
    public static int bufferSize;
    public long lastSaveTime = 0L;
    public long elapsedTime;
    public static short[] angleTable;
    public static long bestTime;
    public static long timeLeftMs;
    public static boolean isLoaded;
    public static int cheatStepA;
    public static int cheatStepB;
    public static int[] selStartX;
    public static int[] selStartY;
    public static int[] curXs;
    public static int[] curYs;
    public static int moveTargetX;
    public static int moveTargetY;
    public static int[] flyDx;
    public static int[] flyDy;
    public static boolean isDemo;
    public static int demoStep;
    public static int demoTimer;
    public static int demoSpeed;
    public static int demoCounter;
    public static boolean revealOnUndo;

    static {
        int[] modeIds = {0, 1, 2};
        gridLayout = GameData.gridLayout;
        int[] speedSteps = {33, 66, 100, 200, 400, 800};
        modeSettings = new int[]{6, 4, 5, 4, 3, 3, 2, 2};
        scoreMultipliers = new int[]{0, 1000, 10000, 100000};
        levelTargets = new int[]{8, 9, 10, 7};
        int[] keyCodes = {83, 81, 85, 84};
        scores = new int[]{0, 0, 0, 0, 0};
        betAmounts = new int[]{3, 4, 5, 6, 8, 10, 13, 16, 20};
        baseValues = new int[]{10, 20, 35, 50, 65, 80, 100, 115, 135};
        timeLimits = new int[]{200, 200, 330, 330};
        int[] tileOrder = {152, 151, 148, 7, 8, 1, 2};
        defaultTiles = new int[]{152, 151, 7, 8, 1, 2};
        tileGroups = new int[][]{{152, 151, 148, 7, 8, 1, 2}, {3, 4, 5, 6}, {152, 10, 7, 8, 14, 2}, {24, 25, 42, 26, 82},
                {15, 19, 41, 82}, {10, 12}, {122, 123, 124, 125, 126}, {24, 25, 42, 26, 82}, {149, 150}};
        rowStart = new int[]{0, 5};
        rowEnd = new int[]{0, 6};
        tileRanges = new int[][]{{0, 6}, {7, 10}, {11, 16}, {18, 22}, {23, 26}, {32, 33}, {34, 38}, {39, 43}, {44, 45}};
        tileIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
                33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61};
        tileOffsets = new int[][]{{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
        isSpecialCard = new boolean[]{false, false, true, false, false, false, false, false, false, false, false, true, true,
                false, true, true, true, true, true, true, true, false, false, false, false, true, true, false, true,
                false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false,
                true, true, true, true, true, true, false, false, false, false, false, false, true, true, false, true,
                true, true, true, true, true, true, true};
        animSpeed = 100;
        idleTicks = -1;
        inputDelay = 0;
        messageTimer = 0;
        recordStore = null;
        labels = null;
        buttonLabels = new String[16];
        rewardShown = false;
        // redoStep adds moveOffsets[5 - stepCounter] to anchorY. Steps 5 to 2 get -1 and steps 1 and
        // 0 get +1, a net vertical change of -2.
        moveOffsets = new int[]{-1, -1, -1, -1, 1, 1};
        // playCardToFoundation adds dropOffsets[2 - stepCounter] to anchorY when the target column is
        // not blocked. That is 3, 3 and then 6 for steps 2, 1 and 0.
        dropOffsets = new int[]{3, 3, 6};
        confirmFlag = -1;
        fadeColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        lineBuffer = new int[320];
        lineCount = 0;
        lineOffset = 0;
        pixelBuffer = null;
        bufferSize = 0;
        angleTable = null;
        bestTime = 0L;
        timeLeftMs = 90500L;
        isLoaded = false;
        cheatStepA = 0;
        cheatStepB = 0;
        revealOnUndo = false;
    }

    /**
     * Reads all of /SOUND.pak into soundData, then fills trackLengths, soundOffsets and
     * maxSoundLength from its header. Any exception, such as a null stream for a missing resource,
     * is swallowed and leaves the tables as far as they got.
     */
    public static final void loadSoundData() {
        int i;
        try {
            InputStream is = GloftPSOL.instance.getClass().getResourceAsStream("/SOUND.pak");
            soundData = new byte[is.available()];
            is.read(soundData);
            is.close();
            maxSoundLength = 0;
            // The pack starts with eight little-endian track lengths; track data begins at offset 32
            for (i = 0; i < 8; i++) {
                // Masking each byte with 0xff stops sign extension, so a byte of 0x80 adds 128
                // rather than -128 to its position.
                trackLengths[i] = (soundData[i * 4] & 0xff) + ((soundData[i * 4 + 1] & 0xff) << 8) + ((soundData[i * 4 + 2] & 0xff) << 16) + ((soundData[i * 4 + 3] & 0xff) << 24);
                if (i != 0) {
                    // Example: lengths 100 and 250 for tracks 0 and 1 give start offsets 32, 132
                    // and 382 for tracks 0, 1 and 2.
                    soundOffsets[i] = soundOffsets[i - 1] + trackLengths[i - 1];
                } else {
                    soundOffsets[i] = 32;
                }
                // After the loop, maxSoundLength holds the largest single track length.
                if (trackLengths[i] > maxSoundLength) {
                    maxSoundLength = trackLengths[i];
                }
            }
        } catch (Exception e) {
            // Silently handle exception
        }
    }

    /**
     * Copies one track out of soundData into its own array and builds a Player on it. Any earlier
     * player is closed first, so at most one is held. loadSoundData must have run. Any exception,
     * such as a bad index or missing data, is swallowed, leaving musicPlayer either unchanged or
     * null depending on where it failed.
     */
    public static final void createSoundPlayer(int trackIndex) {
        try {
            byte[] data1 = new byte[trackLengths[trackIndex]];

            System.arraycopy(soundData, soundOffsets[trackIndex], data1, 0, trackLengths[trackIndex]);

            if (musicPlayer != null) {
                musicPlayer.close();
            }

            // Cleared before the new player is created, so a failing createPlayer does not leave
            // the closed player referenced.
            musicPlayer = null;
            ByteArrayInputStream is = new ByteArrayInputStream(data1, 0, trackLengths[trackIndex]);

            musicPlayer = Manager.createPlayer(is, midiMimeTypes[trackIndex]);
        } catch (Exception ex) {

        }
    }

    /**
     * Stops and closes the current player only when currentTrack names a track, then resets
     * currentTrack to -1. If stop or close throws, the exception is swallowed and currentTrack
     * keeps its old value.
     */
    public static final void stopMusic() {
        if (currentTrack >= 8 || currentTrack < 0) {
            return;
        }
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
                System.gc();
                currentTrack = -1;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Plays a track only when bit 0x10 of abilityFlags is set and trackIndex is 0 to 7. It stops
     * the old track, builds a new player, prefetches and starts it, and only then records
     * trackIndex in currentTrack. Any exception ends the call quietly without recording the
     * track.
     */
    public static final void playMusic(int trackIndex) {
        if (((abilityFlags & 0x10) == 0)) {
            return;
        }
        System.gc();
        if (trackIndex < 0 || trackIndex >= 8) {
            return;
        }
        try {
            stopMusic();
            createSoundPlayer(trackIndex);
            musicPlayer.prefetch();
            musicPlayer.start();
            currentTrack = trackIndex;
        } catch (Exception e) {
        }
    }

    /**
     * One step of lifting a single card off sourceIndex, run for stepCounter 5 down to 0. Steps 5
     * and 4 draw and then shift the anchor by (+2, -1) each. Steps 3 to 0 add +1 to y, and steps 1
     * and 0 also add +1 to x, for a net of (+6, +2). Step 3 is where the card leaves its source
     * for heldCards[0].
     */
    public static final void undoStep() {
        int lastCol;
        int j;

        switch (stepCounter) {
            case 0:

                anchorX++;
                anchorY++;
                drawBoard();
                break;
            case 1:

                anchorX++;
                anchorY++;
                drawBoard();
                break;
            case 2:

                anchorY++;
                drawBoard();
                break;
            case 3:

                // Tableau source: the top row is cleared and columnSizes shrinks. When that row was
                // row 0, the column becomes empty and freePlaces grows.
                if (sourceIndex < tableauCount) {
                    lastCol = columnSizes[sourceIndex] - 1;
                    heldCards[0] = tableau[sourceIndex][lastCol][1];
                    if (lastCol == 0) {
                        freePlaces += 1;
                    }
                    tableau[sourceIndex][lastCol][0] = 0;
                    tableau[sourceIndex][lastCol][1] = 0;
                    columnSizes[sourceIndex] -= 1;
                    if (gameMode != 10) {
                        layoutColumn(sourceIndex);
                    }
                } else if (sourceIndex >= 74 && sourceIndex <= 77) {
                    heldCards[0] = freeCells[sourceIndex - 74][1];
                    freeCells[sourceIndex - 74][0] = 0;
                    freeCells[sourceIndex - 74][1] = 0;
                    freePlaces += 1;
                } else if (sourceIndex >= 8 && sourceIndex < 72) {

                    j = (sourceIndex & 48) >> 4;
                    lastCol = foundationSizes[j] - 1;
                    heldCards[0] = foundations[j][lastCol][1];
                    foundations[j][lastCol][0] = 0;
                    foundations[j][lastCol][1] = 0;
                    foundationSizes[j] -= 1;
                    scoreValue -= betAmounts[levelIndex] * powerOf(10, difficulty);
                    animFlag = 1;
                } else {
                    // Hand source: the card at handIndex is removed and later entries shift left.
                    // For example, with handSize 5 and handIndex 2, entries 3 and 4 move to 2 and
                    // 3, entry 4 is cleared and handSize becomes 4.
                    heldCards[0] = cardStack[handIndex][1];

                    for (j = handIndex; j < handSize - 1; j++) {
                        cardStack[j][1] = cardStack[j + 1][1];
                        cardStack[j][0] = cardStack[j + 1][0];
                    }
                    cardStack[handSize - 1][1] = 0;
                    cardStack[handSize - 1][0] = 0;
                    handSize--;

                    // In mode 8, this takes off the same amount that redoStep adds when a card
                    // joins the hand.
                    if (gameMode == 8) {
                        scoreValue -= betAmounts[levelIndex] * powerOf(10, difficulty);
                        animFlag = 1;
                    }

                    if (gameStyle == 1) {
                        isLastCard = true;
                    } else {
                        isLastCard = false;
                    }
                    updateMenuSelectLock();
                }
                // dirtyRegion points at the source only for this draw and is reset to -1 right
                // after. sourcePile stays set until step 0 of redoStep clears it.
                sourcePile = sourceIndex;
                dirtyRegion = sourceIndex;
                anchorY++;
                drawMode = 1;
                heldCount = 1;
                drawBoard();
                dirtyRegion = -1;
                break;
            case 4:

                drawBoard();
                anchorX += 2;
                anchorY--;
                break;
            case 5:

                drawMode = 0;
                drawBoard();
                anchorX += 2;
                anchorY--;
                break;
            default:
                break;
        }
        // The decrement runs after every case, including default, so a value outside 0 to 5 still
        // counts down.
        stepCounter--;
    }

    /**
     * One step of dropping the held cards on activeColumn, run for stepCounter 5 down to 0. That
     * range is required because anchorY first adds moveOffsets[5 - stepCounter]. Steps 5, 4, 1 and 0
     * also move the anchor left by 1, 1, 2 and 2, a net of (-6, -2) that reverses undoStep's path.
     * Step 2 does the placing.
     */
    public static final void redoStep() {
        anchorY += moveOffsets[5 - stepCounter];

        switch (stepCounter) {
            case 0:
                sourcePile = -1;
                anchorX -= 2;
                drawBoard();
                dirtyRegion = -1;
                if (undoing) {
                    undoing = false;
                }
                break;
            case 1:

                drawMode = 1;
                anchorX -= 2;
                drawBoard();
                break;
            case 2:
                int lastRow;
                // Tableau target: all heldCount held cards go on top in order, with heldCards[0]
                // lowest. lastRow is -1 exactly when the column was empty, which is when
                // freePlaces drops. Outside mode 10, anchorY is then set outright from the
                // column offsets instead of stepped.
                if (activeColumn < tableauCount) {
                    if ((lastRow = columnSizes[activeColumn] - 1) < 0) {
                        freePlaces--;
                    }

                    for (int i = 0; i < heldCount; i++) {
                        tableau[activeColumn][lastRow + 1 + i][0] = 3;
                        tableau[activeColumn][lastRow + 1 + i][1] = heldCards[i];
                        columnSizes[activeColumn]++;
                        heldCards[i] = 0;
                    }

                    if (gameMode != 10) {
                        layoutColumn(activeColumn);
                        anchorY = baseY + moveLimit + columnOffsets[activeColumn] - cardOffsetY;
                    }

                    playMusic(2);

                } else if (activeColumn == 72) {
                    if (gameMode == 8) {
                        setScene(0);

                        if (!roundMode || roundMode && round < roundCount - 1) {
                            playMusic(4);
                        }
                        scoreValue += betAmounts[levelIndex] * powerOf(10, difficulty);
                        scoreChanged = true;
                    }


                    // handSize grows first so the loop can shift entries from the end down toward
                    // handIndex. An entry moves only when the one before it has flag bit 0 set.
                    // The card goes in at j, which is handIndex, or handSize - 1 when handIndex is
                    // at or past the end.
                    handSize++;
                    int j;
                    for (j = handSize - 1; j > handIndex; j--) {
                        if ((cardStack[j - 1][0] & 1) != 0) {
                            cardStack[j][1] = cardStack[j - 1][1];
                            cardStack[j][0] = cardStack[j - 1][0];
                        }
                    }

                    handChanged = 1;
                    cardStack[j][1] = heldCards[0];
                    cardStack[j][0] = 3;

                    if (gameMode != 8) {
                        playMusic(2);
                    }

                } else if (activeColumn >= 74 && activeColumn <= 77) {
                    freeCells[activeColumn - 74][0] = 3;
                    freeCells[activeColumn - 74][1] = heldCards[0];
                    freePlaces--;
                    heldCards[0] = 0;
                    playMusic(2);
                } else {

                    // Foundation target: the suit comes from bits 4 and 5 of the card code, so
                    // code 0x23 gives suit 2, and the card goes at row foundationSizes[suit].
                    // Reaching 13 cards in a suit selects scene 5; otherwise scene 0 is selected.
                    int suit = (heldCards[0] & 0x30) >> 4;
                    lastRow = foundationSizes[suit];
                    foundations[suit][lastRow][0] = 3;
                    foundations[suit][lastRow][1] = heldCards[0];
                    foundationSizes[suit]++;
                    if (foundationSizes[suit] < 13) {
                        setScene(0);
                    } else {
                        setScene(5);
                    }
                    animFlag = 1;
                    playMusic(4);
                }

                dirtyRegion = activeColumn;
                // Clearing heldCount here marks all held cards as placed, whichever target took
                // them.
                heldCount = 0;
                drawMode = 0;
                drawBoard();
                dirtyRegion = -1;
                break;
            case 3:

                drawBoard();
                break;
            case 4:

                anchorX--;
                drawBoard();
                break;
            case 5:

                anchorX--;
                drawBoard();
                break;
            default:
                break;
        }
        stepCounter--;
    }

    /**
     * Picks up the top card of tableau column sourceIndex over stepCounter 2 to 0. Steps 2 and 1
     * shift the anchor by (+13, -4) and (-5, 0) and draw the held card's tile next to it. Step 0
     * pushes the card onto heldCards, so repeated runs stack several cards, with heldCount
     * counting them. The column must hold at least one card.
     */
    public static final void drawCard() {
        int j;

        dirtyRegion = sourceIndex;
        switch (stepCounter) {
            case 0:

                // Held cards move up one slot so the new card takes index 0. With heldCount 2,
                // entries 1 and 0 move to 2 and 1.
                for (j = heldCount; j > 0; j--)
                    heldCards[j] = heldCards[j - 1];
                // j is the top row; when it is 0, taking the card leaves the column empty.
                if ((j = columnSizes[sourceIndex] - 1) == 0) {
                    freePlaces++;
                }

                heldCards[0] = tableau[sourceIndex][j][1];
                tableau[sourceIndex][j][0] = 0;
                tableau[sourceIndex][j][1] = 0;
                columnSizes[sourceIndex] -= 1;
                if (gameMode != 10) {
                    layoutColumn(sourceIndex);

                }
                heldCount++;
                drawMode = 1;
                dirtyRegion = sourceIndex;
                drawBoard();
                if (autoFlip == 1) {
                    autoFlip = 0;
                }

                break;
            case 1:

                anchorX -= 5;
                drawBoard();
                drawTile(screenGraphics, heldCards[0] - 1, anchorX - 10, anchorY - 4, false);
                break;
            case 2:

                anchorX += 13;
                anchorY -= 4;
                drawBoard();
                drawTile(screenGraphics, heldCards[0] - 1, anchorX - 10, anchorY - 4, false);
                break;
            default:
                break;
        }
        stepCounter--;
    }

    /**
     * Puts heldCards[0] back on tableau column sourceIndex over stepCounter 2 to 0. Each step
     * first moves anchorY by dropOffsets[2 - stepCounter] when columnOverflow[activeColumn] is 0, or by -2
     * otherwise. The switch reads stepCounter before its post-decrement, so case 0 runs on the
     * last call.
     */
    public static final void playCardToFoundation() {
        int lastRow;
        if (columnOverflow[activeColumn] == 0) {
            anchorY += dropOffsets[2 - stepCounter];
        } else {
            anchorY -= 2;
        }
        switch (stepCounter--) {
            case 0:
                drawMode = 1;
                // lastRow is -1 for an empty column, so the card lands in row 0 and freePlaces
                // drops.
                if ((lastRow = columnSizes[sourceIndex] - 1) < 0) {

                    freePlaces--;
                }
                tableau[sourceIndex][lastRow + 1][1] = heldCards[0];
                tableau[sourceIndex][lastRow + 1][0] = 3;
                columnSizes[sourceIndex] += 1;

                if (gameMode != 10) {
                    layoutColumn(sourceIndex);
                }

                // The remaining held cards shift down so the next one sits at index 0. The loop
                // reads heldCards[heldCount], so the array must be longer than heldCount.
                for (int i = 0; i < heldCount; i++)
                    heldCards[i] = heldCards[i + 1];
                heldCount--;
                dirtyRegion = sourceIndex;
                anchorY += 10;
                drawBoard();

                dirtyRegion = -1;
                break;
            default:
                break;
        }
    }

    public static final void finishStep() {
        // Shift binds tighter than &, so drawMode is 1 when bit 1 of stepCounter is clear. For
        // example, states 3 and 2 give drawMode 0, and states 1 and 0 give 1.
        drawMode = 1 - (stepCounter >> 1 & 1);
        drawBoard();
        stepCounter--;
    }

    /**
     * Runs over stepCounter 6 down to 0. Step 6 decrements handIndex and lifts that hand card into
     * heldCards[0], and step 2 inserts it back at handIndex. The anchor offsets cancel: x gets
     * +L, then +7 three times, then -7 three times and -L. y gets +L, +2, -1, and -1 - L, where L
     * is handDepthOffset.
     */
    public static final void moveCardStack() {
        switch (stepCounter) {

            case 0:

                anchorX -= 7;
                anchorY--;
                anchorX -= handDepthOffset;
                anchorY -= handDepthOffset;

                drawMode = 1;
                dirtyRegion = 72;
                drawBoard();
                break;
            case 1:

                anchorX -= 7;
                anchorY--;
                drawMode = 1;
                dirtyRegion = 72;
                drawBoard();
                break;
            case 2:
                // handSize grows before the shift so the last slot is free. An entry moves only
                // when the slot before it has flag bit 0 set.
                handSize++;
                int j = handSize - 1;
                // Shift hand cards right to make room at handIndex
                while (j > handIndex) {

                    if ((cardStack[j - 1][0] & 1) != 0) {
                        cardStack[j][1] = cardStack[j - 1][1];
                        cardStack[j][0] = cardStack[j - 1][0];
                    }
                    j--;
                }
                handChanged = 1;
                cardStack[j][1] = heldCards[0];
                cardStack[j][0] = 3;
                heldCount = 0;

                anchorX -= 7;
                anchorY += 2;
                drawMode = 1;
                drawBoard();
                dirtyRegion = -1;
                break;
            case 3:
            case 4:
            case 5:

                drawMode = 1;
                anchorX += 7;
                dirtyRegion = 72;
                drawBoard();
                break;
            case 6:

                // For example, handIndex 17 gives 2. The value is kept so step 0 subtracts the
                // same amount from both anchor coordinates.
                handDepthOffset = handIndex >> 3;
                anchorX += handDepthOffset;
                anchorY += handDepthOffset;
                drawMode = 1;
                drawBoard();
                handIndex--;
                heldCards[0] = cardStack[handIndex][1];
                heldCount = 1;
                // Removing the lifted card shifts later hand entries left and clears the old last
                // slot, so handSize drops by one until step 2 adds it back.
                for (j = handIndex; j < handSize - 1; j++)
                {
                    cardStack[j][1] = cardStack[j + 1][1];
                    cardStack[j][0] = cardStack[j + 1][0];
                }
                cardStack[handSize - 1][1] = 0;
                cardStack[handSize - 1][0] = 0;
                handSize--;

                if (gameStyle == 1) {
                    isLastCard = true;
                } else {
                    isLastCard = false;
                }
                updateMenuSelectLock();
                break;
            default:
                break;
        }
        // Counts down after every case, so the next call runs the following step of the move.
        stepCounter--;
    }
}
