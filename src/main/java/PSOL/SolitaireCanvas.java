/*
 * Holds the game's shared state in static fields and drives tune playback and the frame-by-frame
 * card animations. preloadSounds copies eight tunes from a pack into memory streams; playSound
 * builds or reuses a Player for one slot, stopPlayer releases it, and resumeSound restarts it at a
 * saved media time. Each animation method runs one frame chosen by animRemaining and then lowers
 * it, so callers must call it repeatedly until the count passes zero. Only one step per animation
 * changes the card arrays; the other steps shift drawX/drawY and call drawFrame. cursor names the
 * slot cards come from, cursorTarget the slot they go to, and heldCards with heldCount holds the
 * cards in flight between the two.
 */
package PSOL;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import jukebox.CMIDlet;
import jukebox.JukeboxCanvas;

/**
 * Card game canvas.
 * Implements Runnable for the game loop, GameCanvas for double-buffered rendering.
 */

public final class SolitaireCanvas extends GameCanvas implements Runnable {
    /**
     * One MIME type per sound slot, indexed in step with soundData; playSound passes
     * mimeTypes[index] to Manager.createPlayer.
     */
    public static final String[] mimeTypes = {"audio/midi","audio/midi","audio/midi","audio/midi","audio/midi","audio/midi","audio/midi","audio/midi"};
    /**
     * Slot whose tune is loaded in player, or -1 when none; playSound builds a new Player only
     * when asked for a different slot.
     */
    static int currentPlayerIndex = -1;
    static Player player = null;
    /**
     * In-memory tunes filled by preloadSounds; a slot left null makes playSound return at once for
     * that index.
     */
    static ByteArrayInputStream[] soundData = new ByteArrayInputStream[8];
    /**
     * resumeSound does nothing while this is false, and playSound clears it, so a fresh tune
     * cancels a pending resume.
     */
    static boolean resumePending = false;
    /**
     * Media time handed to Player.setMediaTime by resumeSound, which sets it back to 0 afterwards
     * whether or not the resume worked.
     */
    static long resumeMediaTime = 0;

    public static boolean menuRequested = false;
    public static int level = 0;
	public static int menuRow = 0;
    public static boolean hidden = true;
    public static boolean firstRun = true;
    public static int nextState = 2;
    public static int savedAnimRemaining;
    public static boolean stateChanged;
    public static boolean[] showKeysHelp = new boolean[4];
    public static int[] keyQueue;
    public static int keyCount = 0;
    public static int difficulty;
    public static int bonus;
    public static boolean boardChanged;
    public static int pendingDifficulty = 0;
    public static int[] backgroundColors = {171520, 10354688, 10387712, 14238};
    public static Sprite keysSprite;
    public static boolean cancelPending;
    public static boolean autoPlay;
    public static boolean levelUnlocked;
    public static boolean pendingHandOver;
    public static boolean undoUsed;
    public static boolean undoing;
    public static boolean recordPending;
    public static boolean pendingCardTap;
    public static boolean animateForward;
    public static boolean animateBackward;
    public static boolean hasItem;
    public static int queuedPile;
    public static int tappedPile;
    public static Sprite fontMiddle;
    public static Sprite fontSmall;
    public static Sprite fontSmall7;
    public static Sprite handSprite;
    public static Sprite idleSprite;
    public static Sprite croupierSprite;
    public static Sprite particleSprite;
    public static Sprite arrows;
    public static Sprite bigArrows;
    public static Sprite hintPanelSprite;
    public static Sprite chipSprites;
    public static Sprite backgroundSprite;
    public static Sprite ingameMenuSprite;
    public static Sprite cardSetSprite;
    public static Sprite zoomSprite;
    public static Sprite chipSprite;
    public static Cursor idleAnim;
    public static Cursor croupierAnim;
    public static Cursor handAnim;
    public static Cursor particleAnim;
    public static Cursor cardSetAnim;
    public static Cursor dialogAnim;
    public static String[] strings;
    public static String[] messages;
    public static int gameMode;
    public static Image logoImage;
    public static Image splashImage;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int helpPage;
    public static int bounceDirection;
    public static int bounceOffset;
    public static int[][] helpLayout = LayoutData.table;
    public static int[] itemCounts = {6, 4, 5, 4, 4, 3, 2, 2};
    public static boolean[]  helpSeen;
    public static boolean[] bonusTaken;
    public static int[] bonusThresholds = {0, 1000, 10000, 100000};
    public static int[] modeBonus = {7, 8, 9, 6};
    public static int[] bestScores = {0, 0, 0, 0, 0};
    public static int[] gamesPlayed;
    public static int[] gamesWon;
    public static int betLevel;
    /**
     * Indexed by betLevel and scaled by power(10, difficulty); the result is taken from score
     * when a card leaves foundations (or the waste in mode 7) and added back when stepPutDown lands
     * it in the waste in mode 7.
     */
    public static int[] cardValues = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static int[] costTable = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    public static int[] modeScale = {200, 200, 330, 330};
    public static int[][] cardTable = {{147, 146, 7, 8, 1, 2}, {3, 4, 5, 6}, {147, 10, 7, 8, 2}, {24, 25, 42, 26, 38, 81},
            {15, 19, 41, 81}, {10, 12}, {120, 121, 122, 123, 124}, {24, 25, 42, 26, 81}};
    public static int[][] menuRanges = {{0, 5}, {6, 9}, {10, 14}, {15, 20}, {21, 24}, {30, 31}, {32, 36}, {37, 41}};
    public static int[] deck = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
            33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61};
    public static int[][] wobbleTable = {{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
    public static final boolean[] acceptedKeys = {false, false, true, false, false, false, false, false, false, false, false, true, true,
            false, true, true, true, true, true, true, true, false, false, false, false, true, true, false, true,
            false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false,
            true, true, true, true, true, true, false, false, false, false, false, false, true, true, false, true,
            true, true, true, false};
    public static int screenId;
    public static int inGame;
    public static int pendingScreen;
    public static CMIDlet midlet;
    static boolean started;
    public static int winAnimStep;
    public static int drawOffsetX;
    public static int tutorialIndex;
    public static int tutorialCount;
    public static int[][] tutorialSteps;
    public static int cardCounter;
    public static int[][] moveHistory;
    public static int historyCount;
    public static int historyIndex;
    public static int[] foundationCounts;
    public static int[] columnSizes;
    public static boolean[] cardAvailable;
    /**
     * Four single-card cells reached through slots 74 to 77; entry [0] is a state written as 3 on
     * placement and 0 on removal, entry [1] the card.
     */
    public static int[][] reserveCards;
    /**
     * Cards in the row reached through slot 72, with stockSize entries in use; stockIndex picks
     * the position being lifted or filled.
     */
    public static int[][] stockCards;
    /**
     * Indexed [column][depth][0 for state, 1 for card]; slots below numColumns address columns
     * here, and columnSizes[column] is the number of filled depths.
     */
    public static int[][][] board;
    public static int numColumns;
    /**
     * Indexed [pile][depth][0 or 1] like board, with foundationCounts[pile] cards in use; stepPutDown takes
     * the pile from bits 4 and 5 of the card value.
     */
    public static int[][][] foundations;
    public static int[] discardPile;
    /**
     * Cards in flight, heldCount of them; liftTopCard pushes at index 0 and dropCard pops from
     * index 0, so heldCards[0] is always the most recently lifted card.
     */
    public static int[] heldCards;
    /**
     * Goes up by one whenever a column's last card or a reserve card is lifted and down by one
     * whenever an empty column or a reserve cell is filled.
     */
    public static int freePlaces;
    public static int selectionCount;
    public static int[] selectedPiles;
    public static int stockIndex;
    public static int stockSize;
    public static int discardCount;
    public static int cursorSlot;
    public static int[] cursorPositions;
    public static int[] columnHeights;
    public static int[] columnOverflow;
    public static int[] columnRuns;
    public static int targetCards;
    public static Random random;
    public static int cardsRemaining;
    public static int frameCounter;
    public static int animSteps;
    /**
     * Step counter shared by every animation method; each call runs the case for the current value
     * and then decrements it.
     */
    public static int animRemaining;
    public static int idleFrames;
    public static int chainCount;
    public static int dropPending;
    public static int dirtyIndex;
    public static int backgroundDirty;
    public static int scoreDirty;
    public static int handVisible;
    public static boolean hintPanelDirty;
    public static int croupierMode;
    public static int heldCount;
    public static int revealPending;
    public static int multiDrop;
    public static int savedCursor;
    public static int cursor;
    public static int cursorTarget;
    public static int slotX;
    public static int slotY;
    public static int highlightDepth;
    public static int drawX;
    public static int drawY;
    public static int startX;
    public static int startY;
    public static int targetX;
    public static int targetY;
    public static int wobbleX;
    public static int wobbleY;
    public static int sourcePile;
    public static int wasteShown;
    public static int stockSide;
    public static int bankroll = 100;
    public static int score;
    public static int bonusScore;
    public static int dealCount;
    public static int menuDirty;
    public static int overlayDirty;
    public static int flags2;
    public static int hintCount;
    public static int textPage;
    public static int mode = -1;
    public static int liftLevel = 0;
    public static boolean helpOpenedInGame;
    public static int fanCount;
    public static boolean autoMove;
    public static int cardWidth;
    public static int cardHeight;
    public static int foundationSpacing;
    public static int cardSpacing;
    public static int cardOffsetX;
    public static int columnsX;
    public static int columnsY;
    public static int foundationsX;
    public static int foundationsY;
    public static int stockX;
    public static int stockY;
    public static int offsetX;
    public static int offsetY;
    public static long frameStart;
    public static int roundBonus;
    public static int roundTotal;
    public static int cardsScored;
    public static int pendingSound = -1;
    public static int stepSize;
    public static int savedStockSize;
    static boolean nextMoveAllowed = false;
    public static int highlightPile;
    /**
     * Vertical shift per stepPutDown step, read at 5 - animRemaining: steps 5 to 2 raise the card one
     * pixel each and steps 1 and 0 lower it one each, a net rise of 2 that undoes stepPickUp's net
     * drop of 2.
     */
    public static int[] moveOffsets = {-1, -1, -1, -1, 1, 1};
    /**
     * Per-step drop used by dropCard at 2 - animRemaining: steps 2, 1 and 0 add 3, 3 and 6, so 12
     * pixels before the extra 10 at landing.
     */
    public static int[] stepTable = {3, 3, 6};
    public static int introFrame = -1;
    static final int[] colorTable2 = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};

    static final int[] frameBuffer = new int[320];

    static int hintType = 0;
    static int hintTimer = 0;
    static int[] hintCounts = null;

    public static String indexName = null;
    public static int[] entrySizes = null;
    public static int[] entryOffsets = null;
    static int lastRefreshSnapshot = 0;

    static boolean isMuted = false;

    static short[] cosTable = null;

    public static long lastTimestamp = 0;
    public static long timeoutMillis = 90000;

    static byte byteFlag = 0;
    static Image lockImage = null;

    public static int flyStartX[];
    public static int[] flyStartY;
    public static int flyX[];
    public static int flyY[];

    public static int flyTargetX, flyTargetY;

    public static int[] flyDx, flyDy;
    public static boolean pairMatched;
    static boolean revealOnUndo = false;

    static {
        int[] indices = {0, 1, 2};
        int[] speeds = {33, 66, 100, 200, 400, 800};
        int[] codes = {83, 81, 85, 84};
    }

    /** Loads the sound pack and keeps each tune in memory */
    private static void preloadSounds() {
        // Relies on the loadIndex call setting entryOffsets and entrySizes for the pack;
        // any exception is only printed, which leaves later soundData slots null.
        try {
            loadIndex("/SOUND.pak", 8);


            DataInputStream in = new DataInputStream(CMIDlet.midlet.getClass().getResourceAsStream("/PSOL/SOUND.pak"));
            // Only the first offset is skipped, because the tunes are then read back to back, each
            // entrySizes[i] bytes long.
            in.skip(entryOffsets[0]);
            for (int i = 0; i < 8; i++)
            {
                byte data[] = new byte[entrySizes[i]];
                in.readFully(data, 0, entrySizes[i]);
                // Wrapping the bytes in a stream lets playSound reset and replay the same tune
                // without reading the pack again.
                soundData[i] = new ByteArrayInputStream(data);
            }
            in.close();
            clearIndex();

        }
       catch (Exception exc)
       {

          System.out.println("Exception in preloadSounds : " + exc);
       }

    }

    private static void stopPlayer()
    {
        // Only acts while a valid slot is recorded, so calling it with nothing loaded is harmless.
        if (currentPlayerIndex<8 && currentPlayerIndex>=0)
        {
            if (player != null)
            {
                try
                {
                    // stop moves a started Player back to PREFETCHED, which lets the next check
                    // deallocate it before close.
                    if (player.getState() == Player.STARTED) player.stop();
                    if (player.getState() == Player.PREFETCHED) player.deallocate();
                    player.close();
                    player = null;
                    System.gc();
                    // Reached only when close succeeded; if any call throws, the exception is
                    // dropped and currentPlayerIndex keeps its old slot.
                    currentPlayerIndex = -1;
                }
                catch (Exception exception) { }
            }
        }
    }

    /**
     * Plays tune index in four guarded stages: sound must be enabled by bit 0x10 of flags2, the
     * slot must hold data, and no tune may be playing now, because isPlaying is true while player is
     * STARTED.
     */
    private static void playSound(int index)
    {
        resumePending = false;
        if ((flags2 & 0x10) == 0) return;
        if (soundData[index] == null) return;
        if (isPlaying()) return;

        if (index>=0 && index<8)
        {
            try {
                // Asking again for the loaded slot skips teardown and restarts the existing
                // Player; for example playSound(2) twice in a row builds only one Player.
                if (currentPlayerIndex != index)
                {
                    stopPlayer();
                    System.gc();
                    // The shared stream may have been read to its end by an earlier Player, so it
                    // is rewound before a new one reads it.
                    soundData[index].reset();
                    player = Manager.createPlayer(soundData[index], mimeTypes[index]);
                }

                player.realize();
                player.prefetch();
                player.start();
                currentPlayerIndex = index;
            }
            catch (Exception exception)
            {
            }
        }
    }


    /** True while a tune is playing */
    private static boolean isPlaying() {
        // Returns true only when a Player exists and is in the STARTED state; any other state, or
        // no Player, gives false.
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static void resumeSound()
    {
        // Copied before stopPlayer can reset the field to -1, so the fallback below replays the
        // slot that was loaded rather than slot -1.
        int currentPlayerIndex = SolitaireCanvas.currentPlayerIndex;


        if (!resumePending)
        {
            return;
        }

        try
        {
            // Resuming at a saved time needs a PREFETCHED Player; in any other state the thrown
            // exception sends control to the rebuild path, which plays the tune from its start.
            if (!isPlayerPrefetched()) throw new Exception();
            resumePending = false;
            player.setMediaTime(resumeMediaTime);
            player.start();
        }
        catch (Exception exception)
        {
            stopPlayer();
            playSound(currentPlayerIndex);
        }

        resumeMediaTime = 0;
    }

    /**
     * True only for a non-null Player in the PREFETCHED state.
     */
    private static boolean isPlayerPrefetched() {
      if (player!=null&&player.getState() == Player.PREFETCHED)
        return true;


      return false;
    }

    /** One animation step lifting the card under the cursor; the card is taken off at step 3 */
    private static void stepPickUp() {

        // Runs from animRemaining 5 down to 0: steps 5 and 4 move right 3 and up 1, step 3 removes
        // the card from its slot into heldCards[0], and steps 2 to 0 move down, for a net shift of
        // 8 right and 2 down.
        switch (animRemaining) {
            case 0:

                drawX++;
                drawY++;
                drawFrame();
                break;
            case 1:
                drawX++;
                drawY++;
                drawFrame();
                break;
            case 2:
                drawY++;
                drawFrame();
                break;
            case 3:
            {
                if (cursor < numColumns) {
                    // depth 0 means the column's last card is being lifted, so the column turns
                    // empty and freePlaces counts it.
                    int depth = columnSizes[cursor] - 1;
                    heldCards[0] = board[cursor][depth][1];

                    if (depth == 0) freePlaces++;
                    board[cursor][depth][0] = 0;
                    board[cursor][depth][1] = 0;
                    columnSizes[cursor]--;
                    if (gameMode != GAME_STRIP)
                        layoutColumn(cursor);
                } else if (cursor >= 74 && cursor <= 77) {
                        heldCards[0] = reserveCards[cursor - 74][1];
                        reserveCards[cursor - 74][0] = 0;
                        reserveCards[cursor - 74][1] = 0;
                        freePlaces++;
                } else if (cursor >= 8 && cursor < 72) {
                    // Bits 4 and 5 of the slot number pick the pile: slot 40 masks to 32 and
                    // shifts to pile 2.
                    int pile = (cursor & 48) >> 4;
                    int childDepth = foundationCounts[pile] - 1;
                    heldCards[0] = foundations[pile][childDepth][1];

                    foundations[pile][childDepth][0] = 0;
                    foundations[pile][childDepth][1] = 0;
                    foundationCounts[pile] -= 1;
                    // Lifting a card back out of foundations takes back the points added when it
                    // was placed there.
                    score -= cardValues[betLevel] * power(10, difficulty);
                    scoreDirty = 1;
                } else {
                    heldCards[0] = stockCards[stockIndex][1];
                    // Shift all cards after the lifted one back left to fill the gap
                    int wasteIdx2;
                    // Closes the gap by moving every later card left one place: with stockSize 5
                    // and stockIndex 1, entries 2 to 4 move to 1 to 3, slot 4 is cleared and
                    // stockSize becomes 4.
                    for (int wg = wasteIdx2 = stockIndex; wg < stockSize - 1; wg++) {
                        stockCards[wg][1] = stockCards[wg + 1][1];
                        stockCards[wg][0] = stockCards[wg + 1][0];
                    }

                    // Clear the now-empty trailing slot
                    stockCards[stockSize - 1][1] = 0;
                    stockCards[stockSize - 1][0] = 0;
                    stockSize--;
                    if (gameMode == 7) {
                        score -= cardValues[betLevel] * power(10, difficulty);
                        scoreDirty = 1;
                    }

                    // autoMove follows wasteShown each time a waste card is lifted.
                    if (wasteShown == 1) {
                        autoMove = true;
                    } else
                    {
                        autoMove = false;
                    }
                    updateFanCount();
                }

                // sourcePile keeps the source slot for the rest of the move until stepPutDown's last
                // step sets it back to -1.
                sourcePile = cursor;
                // dirtyIndex names the changed slot only for this one drawFrame and is reset to -1
                // straight after.
                dirtyIndex = cursor;
                drawY++;
                handVisible = 1;
                // Exactly one card is held after this path, which stepPutDown's column branch uses as
                // its loop count.
                heldCount = 1;
                drawFrame();
                dirtyIndex = -1;
                break;
            }
            case 4:
                drawFrame();
                drawX += 3;
                drawY--;
                break;
            case 5:
                handVisible = 0;
                drawFrame();
                drawX += 3;
                drawY--;
                break;
        }
        animRemaining--;
    }

    /** One animation step putting the held cards down on the target; the cards land at step 2 */
    private static void stepPutDown()
    {
      // The vertical offset is applied before the switch, so every step including the landing step
      // moves the card.
      drawY+=moveOffsets[5-animRemaining];
      // Mirrors stepPickUp from step 5 down to 0: steps 5 and 4 move left 1, steps 1 and 0 move left
      // 3, and the cards are written to cursorTarget at step 2.
      switch(animRemaining)
      {
        case 0:
        {
            sourcePile = -1;
            drawX-=3;
            drawFrame();
            dirtyIndex=-1;
            // The last step clears undoing, so it stays set for the whole move.
            if(undoing)
                undoing=false;  
            
        }
        break;
        case 1:
        {
            handVisible=1;
            drawX-=3;
            drawFrame();
        }
        break;
        case 3:
            drawFrame();
            break;
        case 2:
        {
            if(cursorTarget<numColumns)
            {

                int freeDepth=columnSizes[cursorTarget]-1;
                // freeDepth of -1 means the target column was empty, so filling it lowers
                // freePlaces.
                if(freeDepth<0 )
                {
                    freePlaces--;

                }

                // Cards go on in heldCards order from the first free depth: a column of 3 with
                // heldCount 2 gets heldCards[0] at depth 3, heldCards[1] at depth 4, and columnSizes
                // becomes 5.
                for(int i=0;i<heldCount;i++)
                {
                    board[cursorTarget][freeDepth+1+i][0]=3;
                    board[cursorTarget][freeDepth+1+i][1]=heldCards[i];
                    columnSizes[cursorTarget]++;
                    heldCards[i]=0;

                }
                if(gameMode!=GAME_STRIP)
                {
                    layoutColumn(cursorTarget);
                    // drawY is reset from columnHeights for the target column once layoutColumn
                    // has run, instead of keeping the animated value.
                    drawY=columnsY+offsetY+columnHeights[cursorTarget]-cardHeight;
                }
                playSound(2);
            } else
            if(cursorTarget==72)
            {
                if(gameMode==7)
                {
                    setCroupierMode(0);
                    // Equivalent to !autoPlay || tutorialIndex < tutorialCount - 1, so sound 4 is skipped
                    // only for the last item of an automatic run.
                    if (!autoPlay || (autoPlay && (tutorialIndex<(tutorialCount-1)) ))
                          playSound(4);
                    score+=cardValues[betLevel]*power(10,difficulty);
                    pendingHandOver=true;
                }
                stockSize++;
                int wasteIdx3;
                // Opens a gap at stockIndex by copying entries one place right, but only those
                // whose left neighbour has state bit 0 set; the loop always ends with wasteIdx3
                // equal to stockIndex, where the card is written.
                for(wasteIdx3=stockSize-1;wasteIdx3>stockIndex;wasteIdx3--)
                    if((stockCards[wasteIdx3-1][0]&1)!=0)
                    {
                        stockCards[wasteIdx3][1]=stockCards[wasteIdx3-1][1];
                        stockCards[wasteIdx3][0]=stockCards[wasteIdx3-1][0];
                    }

                fanCount=1;
                stockCards[wasteIdx3][1]=heldCards[0];
                stockCards[wasteIdx3][0]=3;
                if(gameMode!=7)
                    playSound(2);
            }else
            if(cursorTarget>=74 && cursorTarget<=77)
            {
                reserveCards[cursorTarget-74][0]=3;
                reserveCards[cursorTarget-74][1]=heldCards[0];               

                // A reserve cell is treated as filled from empty, so freePlaces goes down just as
                // stepPickUp raised it when the cell was emptied.
                freePlaces--;

                heldCards[0]=0;

                playSound(2);
            }else
            {
               // The pile comes from bits 4 and 5 of the card value itself, not from the slot the
               // card was dropped on.
               int pile2=(heldCards[0] &48) >> 4;
               int idx2s=foundationCounts[pile2];
               foundations[pile2][idx2s][0]=3;
               foundations[pile2][idx2s][1]=heldCards[0];
               foundationCounts[pile2]++;
                // setCroupierMode(5) is chosen once the pile holds 13 cards, setCroupierMode(0) for any smaller
                // count.
                if(foundationCounts[pile2]<13)
                  setCroupierMode(0);
                else
                  setCroupierMode(5);
               scoreDirty=1;
               playSound(4);
            }
            dirtyIndex=cursorTarget;
            heldCount=0;
            handVisible=0;
            drawFrame();
            dirtyIndex=-1;

        }

        break;
        case 4:
        {
            drawX--;

            drawFrame();
        }
        break;
        case 5:
        {
            drawX--;

            drawFrame();

        }
        break;
      }
      animRemaining--;

    }

    /** One animation step taking the top card of the column under the cursor onto the held stack */
    private static void liftTopCard()
    {

        // Runs steps 2 to 0 only: step 2 moves right 13 and up 4, step 1 left 5, each also drawing
        // the held card's icon; step 0 pulls the column's top card into heldCards.
        dirtyIndex = cursor;
        switch(animRemaining) {
          case  0:
          {
            // Shifts the held stack up one place so the new card goes to index 0; heldCards needs
            // room for heldCount + 1 entries.
            for(int i=heldCount;i>0;i--)
            heldCards[i]=heldCards[i-1];

            int freeDepth;
            // Taking the only card leaves the column empty, which freePlaces counts.
            if((freeDepth=columnSizes[cursor]-1)==0)
            freePlaces++;
            heldCards[0]=board[cursor][freeDepth][1];
            board[cursor][freeDepth][0]=0;board[cursor][freeDepth][1]=0;
            columnSizes[cursor]--;

            if(gameMode!=GAME_STRIP)
                layoutColumn(cursor);
            heldCount++;

            handVisible=1;
            dirtyIndex=cursor;
            drawFrame();
            // A hint count of exactly 1 is cleared by lifting a card; other values are left as
            // they are.
            if(revealPending==1)
              revealPending=0;

          }

          break;
          case 1: 
           {
            drawX-=5;
            drawFrame();  
            // The icon index is the card value minus 1, drawn 10 left and 4 above the current draw
            // position.
            drawIcon(screenGraphics,heldCards[0]-1,drawX-10,drawY-4,false);
           }
          break;
          case 2: 
           {
            drawX+=13;
            drawY-=4;
            drawFrame();  
            drawIcon(screenGraphics,heldCards[0]-1,drawX-10,drawY-4,false);
           }
          break;

        }
        animRemaining--;

    }

    /** One animation step putting the top held card back on the column under the cursor */
    private static void dropCard()
    {
        // The per-step drop comes from stepTable when columnOverflow is 0 for cursorTarget and is a 2
        // pixel rise otherwise, yet the card itself is written into column cursor.
        if(columnOverflow[cursorTarget]==0)
        drawY+=stepTable[2-animRemaining];
        else
        drawY-=2;

        // The counter is decremented inside the switch expression, so only a call made while it is
        // 0 places the card.
        switch(animRemaining--)
        {
            case 0:
            {
                handVisible=1;

                int freeDepth;
                if((freeDepth=columnSizes[cursor]-1)<0)
                  freePlaces--;
                // freeDepth + 1 is the first empty depth, which is depth 0 for an empty column.
                board[cursor][freeDepth+1][1]=heldCards[0];
                board[cursor][freeDepth+1][0]=3;
                
                columnSizes[cursor]++;

                if(gameMode!=GAME_STRIP)
                    layoutColumn(cursor);

                // Pops heldCards[0] by shifting the rest down; the loop reads index heldCount, so
                // the array needs heldCount + 1 entries.
                for(int i=0;i<heldCount;i++)
                  heldCards[i]=heldCards[i+1];

                heldCount--;
                dirtyIndex=cursor;
                drawY+=10;
                drawFrame();

                dirtyIndex=-1;
            }
            break;
        }
    }

    /**
     * One flip frame per call; the only state it changes is handVisible, then animRemaining is
     * lowered.
     */
    private static void animateFlip()
    {
        // the hand shows and hides every two steps
        handVisible=1-(animRemaining>>1 &1);
        drawFrame();
        animRemaining--;
    }


    /** One animation step moving a waste card out of its row and back in */
    private static void animateWasteCard()
    {

        // Runs steps 6 down to 0: step 6 lifts the card before stockIndex, steps 5 to 3 move right
        // 21, step 2 reinserts it, and steps 1 and 0 bring it back, leaving drawX and drawY where
        // they started.
        switch(animRemaining)
        {
            case 6:
                {
                // stepSize is stockIndex divided by 8, for example 17 gives 2; step 0 subtracts
                // the same amount again to undo this diagonal shift.
                stepSize= stockIndex >>3;
                drawX+=stepSize;
                drawY+=stepSize;
                handVisible=1;
                drawFrame();

                // stockIndex points one past the card on entry; lowering it first makes it index
                // the card being lifted.
                stockIndex--;
                heldCards[0]=stockCards[stockIndex][1];
                heldCount=1;

                // Shift cards after the lifted one back left
                int wasteIdx;
                for(wasteIdx=stockIndex;wasteIdx<stockSize-1;wasteIdx++)
                {
                    stockCards[wasteIdx][1]=stockCards[wasteIdx+1][1];
                    stockCards[wasteIdx][0]=stockCards[wasteIdx+1][0];
                }

                // Clear now-empty trailing slot
                stockCards[stockSize-1][1]=0;
                stockCards[stockSize-1][0]=0;
                stockSize--; 
                if (wasteShown == 1)
                {
                    autoMove = true;
                } else
                {
                   autoMove = false; 
                }
                updateFanCount();
                }
               break;
            case 0:
            {

              drawX-=7;
              drawY--;
              drawX-=stepSize;
              drawY-=stepSize;

              handVisible=1;
              dirtyIndex=72;
              drawFrame();

            }
            break;
            case 1:

            {

              drawX-=7;
              drawY--;

              handVisible=1;
              dirtyIndex=72;
              drawFrame();

            }

              break;

            case 3:
                case 4:
                case 5:
                    handVisible=1;
                    drawX+=7;
                    dirtyIndex=72;
                    drawFrame();

              break;
            case 2:
                {
                    // Reinsertion uses the same conditional right shift as stepPutDown's waste
                    // branch, so the card returns to index stockIndex.
                    stockSize++;
                    int wasteIdx;
                    for(wasteIdx=stockSize-1;wasteIdx>stockIndex;wasteIdx--)
                        if((stockCards[wasteIdx-1][0]&1)!=0)
                        {
                            stockCards[wasteIdx][1]=stockCards[wasteIdx-1][1];
                            stockCards[wasteIdx][0]=stockCards[wasteIdx-1][0];
                        }

                    fanCount=1;
                    stockCards[wasteIdx][1]=heldCards[0];
                    stockCards[wasteIdx][0]=3;

                    // The card is back in the row, so nothing is held and the last two steps only
                    // move the draw position.
                    heldCount=0;
                    drawX-=7;
                    drawY+=2;
                    handVisible=1;
                    drawFrame();
                    dirtyIndex=-1;
                }
            break;
        }

        animRemaining--;
    }

  public static boolean changedByHint;


  /**
   * Across the countdown, case 4 lifts the card at slot stockIndex into heldCards[0] and closes
   * the gap, cases 3 to 1 slide drawX 21 px to the left, and case 0 reopens the gap and puts
   * heldCards[0] back at slot stockIndex, leaving stockIndex one higher.
   */
  private static void stepDeal() {
    // A countdown started at 6 is clamped so the lift in case 4 runs on the first call.
    if (animRemaining == 6) {
      animRemaining = 4;
    }
    switch (animRemaining) {
      case 0:
        stockSize++;

        int i;
        // The loop shifts occupied slots up by one and stops at stockIndex, so i ends there; for
        // example, with stockIndex 2 and stockSize 6, it copies 4→5, 3→4 and 2→3 and then
        // writes at slot 2.
        for (i = stockSize - 1; i > stockIndex; i--) {
          if ((stockCards[i - 1][0] & 1) != 0) {
            stockCards[i][1] = stockCards[i - 1][1];
            stockCards[i][0] = stockCards[i - 1][0];
          }
        }
        stockCards[i][1] = heldCards[0];
        stockCards[i][0] = 1;
        stockIndex++;
        handVisible = 1;
        dirtyIndex = 72;
        updateFanCount();
        drawFrame();
        heldCount = 0;
        if (wasteShown == 1) {
          autoMove = true;
        } else {
          autoMove = false;
        }
        stockSide = 1;
        undoing = false;
        break;
      case 1:
      case 3:
      case 2:
        handVisible = 1;
        drawX -= 7;
        dirtyIndex = 72;
        drawFrame();
        break;
      case 4:
        heldCards[0] = stockCards[stockIndex][1];
        heldCount = 1;
        int j;
        // The i assigned here is unused; only j walks the slots that come after the lifted card.
        for (j = i = stockIndex; j < stockSize - 1; j++) {
          stockCards[j][1] = stockCards[j + 1][1];
          stockCards[j][0] = stockCards[j + 1][0];
        }
        stockCards[stockSize - 1][1] = 0;
        stockCards[stockSize - 1][0] = 0;
        stockSize--;
        updateFanCount();
        stockSide = 0;
    }
    animRemaining--;
  }

  /**
   * Outside an undo, it counts down from 5: case 5 saves stockSize in savedStockSize and empties the
   * counts, cases 4 to 1 paint hand frames 0 to 3, and case 0 restores the counts from savedStockSize.
   * While undoing, case 0 marks the waste and the counter then rises through the hand frames
   * in reverse until case 5.
   */
  private static void stepRedeal() {
    switch (animRemaining) {
      case 1:
        drawFrame();
        handSprite.
            paint(screenGraphics, 4 + difficulty * 2, 3, stockX, stockY, 0, 0, 0);
        break;
      case 2:
        drawFrame();
        handSprite.
            paint(screenGraphics, 4 + difficulty * 2, 2, stockX, stockY, 0, 0, 0);
        break;
      case 3:
        drawFrame();
        handSprite.
            paint(screenGraphics, 4 + difficulty * 2, 1, stockX, stockY, 0, 0, 0);
        break;
      case 4:
        drawFrame();
        handSprite.
            paint(screenGraphics, 4 + difficulty * 2, 0, stockX, stockY, 0, 0, 0);
        break;
      case 0:
        if (!undoing) {
          dirtyIndex = 72;
          drawX = stockX + offsetX;
          handVisible = 1;
          stockSide = 1;
          // Restores the length saved in savedStockSize by case 5, so case 5 must run before case 0 in
          // the forward order.
          stockSize = savedStockSize;
          stockIndex = stockSize;
        }
        dirtyIndex = 72;
        drawFrame();
        if (!undoing) {
          applyTransition(2);
        } else {
          // Mark every occupied waste slot
          for (int i = 0; i < 24; i++) {
            if ((stockCards[i][0] & 1) != 0) {
              stockCards[i][0] |= 2;
            } else {
              break;
            }
          }
          stockIndex = 0;
          handVisible = 0;
          dirtyIndex = 72;
        }
        break;
      case 5:
        if (!undoing) {
          handVisible = 0;
          if (gameMode == 6) {
            for (int i = 0; i < 24; i++) {
              if ((stockCards[i][0] & 1) != 0) {
                stockCards[i][0] &= ~2;
              } else {
                break;
              }
            }
          } else {
            // Outside gameMode 6, only the first waste slot loses its mark bit.
            stockCards[0][0] &= ~2;
          }
          savedStockSize = stockSize;
          stockSize = 0;
          stockIndex = 0;
          updateFanCount();
          dirtyIndex = 72;
        } else {
          dirtyIndex = 72;
          handVisible = 1;
          stockSide = 0;
          drawX = stockX + offsetX + cardWidth + cardSpacing + 4;
          drawY = stockY + offsetY;
          fanCount = 1;
          drawFrame();
          undoing = false;
          applyTransition(2);
        }
    }
    // Counts down normally, up while undoing
    if (!undoing) {
      animRemaining--;
    } else {
      animRemaining++;
    }
  }

  /**
   * The first call places handAnim at drawX,drawY and takes the top card off pile cursor. Middle
   * calls paint handAnim over a redrawn frame, and at 1 the card goes back on the same pile with
   * state 3.
   */
  private static void stepFlipCard() {
    if (animRemaining == animSteps) {
      handAnim.frameIndex = -1;
      handAnim.delay = 0;
      handAnim.setPosition(drawX, drawY);
      handAnim.setAnimation(11 + difficulty * 2);
      handVisible = 0;
      dirtyIndex = cursor;
      removeTopCard(cursor);
    } else {
      drawFrame();
      // Resets the clip to the full 176x220 screen, because drawFrame may leave a narrower clip
      // for dirty redraws.
      screenGraphics.setClip(0, 0, 176, 220);
      handAnim.paint(screenGraphics);
      if (animRemaining == 1) {
        placeHeldCard(cursor);
        board[cursor][columnSizes[cursor] - 1][0] = 3;
        dirtyIndex = cursor;
        drawFrame();
      }
      if (animRemaining == 0) {
        handVisible = 1;
        drawFrame();
      }
    }
    animRemaining--;
  }

  /**
   * At step 1 the last counted waste slot is uncounted and marked with bit 2, and the step at 0
   * lets the next drawFrame do a full redraw.
   */
  private static void stepDrawCard() {
    if (animRemaining == animSteps) {
      handAnim.frameIndex = -1;
      handAnim.delay = 0;
      handAnim.setPosition(stockX, stockY);
      handAnim.setAnimation(3 + difficulty * 2);
      handVisible = 0;
      dirtyIndex = 72;
    } else {
      if (animRemaining == 1) {
        stockIndex--;
        stockCards[stockIndex][0] |= 2;
        fanCount = 1;
        dirtyIndex = 72;
      }
      drawFrame();
      screenGraphics.setClip(0, 0, 176, 220);
      handAnim.paint(screenGraphics);
      if (animRemaining == 0) {
        handVisible = 1;
      }
    }
    animRemaining--;
  }

  private static void stepReturnCard() {
    if (animRemaining == animSteps) {
      handAnim.frameIndex = -1;
      handAnim.delay = 0;
      handAnim.setPosition(stockX, stockY);
      handAnim.setAnimation(4 + difficulty * 2);
      handVisible = 0;
      removeTopCard(72);
      // Skipping two steps makes the run shorter; for example, with animSteps 6 the counter goes
      // 6→4, and after the decrement it paints at 3, 2 and 1 and finishes at 0.
      animRemaining -= 2;
      dirtyIndex = 72;
    }
    if (animRemaining == 0) {
      handVisible = 1;
      stockSide = 1;
      drawX = stockX + offsetX;
      undoing = false;
      placeHeldCard(72);
      stockIndex++;
      updateFanCount();
      dirtyIndex = 72;
      drawFrame();
    } else {
      drawFrame();
      screenGraphics.setClip(0, 0, 176, 220);
      handAnim.paint(screenGraphics);
    }
    animRemaining--;
  }


  /**
   * The move from pile cursor to pile cursorTarget was found legal by isMoveAllowed(true). At 7 it
   * tries the move, asks whether another foundation move would follow, and reverts it. If one
   * would, the counter jumps to 2 and the card moves over steps 2 and 1. If not, the card is
   * removed and replaced step by step while particleAnim marks the source and then the target
   * column. Either way the card ends on the target.
   */
  private static void stepHandOver() {
    if (animRemaining == 7) {
      // Try the move, then undo it
      removeTopCard(cursor);
      placeHeldCard(cursorTarget);
      // nextMoveAllowed holds whether another move follows and decides which switch runs below.
      nextMoveAllowed = isMoveAllowed(false);
      removeTopCard(cursorTarget);
      placeHeldCard(cursor);
      if (nextMoveAllowed) {
        animRemaining = 2;
      }
    }
    if (!nextMoveAllowed) {
      switch (animRemaining) {
        case 1:
          particleAnim.frameIndex = -1;
          particleAnim.setAnimation(0);
          // cursorTarget >> 4 selects the column; for example, cursorTarget 32 gives column 2 at
          // foundationsX + 2*(cardWidth+cardSpacing).
          particleAnim.setPosition(foundationsX + (cursorTarget >> 4) * (cardWidth + cardSpacing),
              stockY + 10);
          break;
        case 2:
          placeHeldCard(cursorTarget);
          dirtyIndex = cursorTarget;
          break;
        case 3:
          removeTopCard(cursorTarget);
          dirtyIndex = cursorTarget;
          break;
        case 4:
          particleAnim.setPosition(foundationsX + (cursorTarget >> 4) * (cardWidth + cardSpacing),
              stockY + 10);
          placeHeldCard(cursorTarget);
          dirtyIndex = cursorTarget;
          break;
        case 7:
          particleAnim.frameIndex = -1;
          particleAnim.setAnimation(1);
          setSlotPosition(cursor);
          particleAnim.setPosition(slotX, slotY);
          playSound(4);
          // falls through
        case 5:
          removeTopCard(cursor);
          dirtyIndex = cursor;
          break;
        case 6:
          placeHeldCard(cursor);
          dirtyIndex = cursor;
          break;
      }
    } else {
      switch (animRemaining) {
        case 2:
          removeTopCard(cursor);
          dirtyIndex = cursor;
          break;
        case 1:
          placeHeldCard(cursorTarget);
          dirtyIndex = cursorTarget;
      }
    }
    // Partial redraws are used during the animation, and the flag is set back to 1 after painting
    // so later frames redraw fully.
    if (animRemaining < 9) {
      handVisible = 0;
    }
    drawFrame();
    screenGraphics.setClip(0, 0, 176, 220);
    handAnim.paint(screenGraphics);
    if (!nextMoveAllowed) {
      particleAnim.paint(screenGraphics);
    }
    handVisible = 1;
    animRemaining--;
  }

  /**
   * At 10 it records the move for undo, lifts selectionCount cards and works out the deltas toward the
   * corner (147,5). Steps 9 to 3 move the cards, steps 2 and 1 only count down, and at 0 the cards
   * are added to discardPile and scored.
   */
  private static void stepDealOut() {
    if (animRemaining == 10) {
      flyTargetX = 147;
      flyTargetY = 5;
      if (!autoPlay) {
        // selectedPiles[0] and selectedPiles[1] are stored as the source piles, and stepCollect reads them
        // back to rebuild the start positions.
        moveHistory[historyIndex][0] = selectedPiles[0];
        moveHistory[historyIndex][1] = selectedPiles[1];
        moveHistory[historyIndex][2] = selectionCount;
        recordMove();
      }
      for (int i = 0; i < selectionCount; i++) {
        takeCard(i);
        drawFrame();
        selectedPiles[i] = -1;
      }
      // Per-step movement towards the target corner
      for (int i = 0; i < selectionCount; i++) {
        flyX[i] = flyStartX[i];
        flyY[i] = flyStartY[i];
        // Integer division by 7 spreads the flight over the seven moving steps; for example, flyStartX
        // 21 gives (147-21)/7 = 18 px per step, and any remainder is lost, so a card can stop
        // short of the corner.
        flyDx[i] = (flyTargetX - flyStartX[i]) / 7;
        flyDy[i] = (flyTargetY - flyStartY[i]) / 7;
      }
      drawFrame();
    } else if (animRemaining > 2) {
        for (int i = 0; i < selectionCount; i++) {
          flyX[i] += flyDx[i];
          flyY[i] += flyDy[i];
        }
        drawFrame();
        for (int i = 0; i < selectionCount; i++) {
          drawIcon(screenGraphics, heldCards[i] - 1, flyX[i], flyY[i], false);
        }
      } else if (animRemaining == 0) {
        for (int i = 0; i < selectionCount; i++) {
          discardPile[discardCount++] = heldCards[i];
          // Each card adds cardValues[betLevel] times 10 to the power of difficulty; for
          // example, a value of 5 at difficulty 2 gives 500 per card.
          score += cardValues[betLevel] * power(10, difficulty);
        }
        // During autoPlay, the sound is skipped only for the last item.
        if (autoPlay == false || autoPlay && tutorialIndex < tutorialCount - 1) {
          playSound(4);
        }
        dirtyIndex = 80;
        scoreDirty = 1;
        drawFrame();
      }
    animRemaining--;
  }

  /**
   * Reverses stepDealOut using the entry at moveHistory[historyIndex]. The cards start at the corner,
   * fly back along the deltas in reverse, are put back on their recorded piles, and their score is
   * taken off again.
   */
  private static void stepCollect() {
    if (animRemaining == 10) {
      flyTargetX = 147;
      flyTargetY = 5;
      for (int i = 0; i < moveHistory[historyIndex][2]; i++) {
        int index1;
        // The first card comes from pile slot 0 of the record and every later card from slot 1.
        if ((index1 = moveHistory[historyIndex][i == 0 ? 0 : 1]) < numColumns) {
          // For tableau piles the x shifts 12 px left and the y 12 px down per card already in the
          // column; for example, index 3 with 2 cards gives x = 78+36-24 = 90.
          flyStartX[i] = 78 + index1 * 12 - (columnSizes[index1] * 12);
          flyStartY[i] = columnsY + index1 * 12 + (columnSizes[index1] * 12);
        } else {
          flyStartX[i] = stockX + (index1 == 72 ? cardWidth + cardOffsetX : 0);
          flyStartY[i] = stockY;
        }
      }
      for (int i = 0; i < moveHistory[historyIndex][2]; i++) {
        // The last n entries of discardPile are the cards of this move, and discardCount is
        // reduced by n just after.
        heldCards[i] = discardPile[discardCount + i - moveHistory[historyIndex][2]];
        flyX[i] = flyTargetX;
        flyY[i] = flyTargetY;
        flyDx[i] = (flyTargetX - flyStartX[i]) / 7;
        flyDy[i] = (flyTargetY - flyStartY[i]) / 7;
      }
      discardCount -= moveHistory[historyIndex][2];
      dirtyIndex = 80;
      drawFrame();
    } else if (animRemaining > 2) {
        for (int i = 0; i < moveHistory[historyIndex][2]; i++) {
          flyX[i] -= flyDx[i];
          flyY[i] -= flyDy[i];
        }
        drawFrame();
        for (int i = 0; i < moveHistory[historyIndex][2]; i++) {
          drawIcon(screenGraphics, heldCards[i] - 1, flyX[i], flyY[i], false);
        }
       } else if (animRemaining == 0) {
         for (int i = 0; i < moveHistory[historyIndex][2]; i++) {
           placeCard(moveHistory[historyIndex][i == 0 ? 0 : 1], i);
           drawFrame();
           score -= cardValues[betLevel] * power(10, difficulty);
         }
         scoreDirty = 1;
         drawFrame();
         undoing = false;
       }
    animRemaining--;
  }

  /**
   * The steps run from 4 to 0: step 4 picks the top card of highlightPile, step 3 sets its state to 0
   * and redraws only that pile, and step 1 sets the state back to 1. When undoing, step 1 also
   * undoes a recorded move whose two piles are the same and not 72.
   */
  private static void stepHighlight() {
    switch (animRemaining) {
      case 3:
        board[highlightPile][highlightDepth][0] = 0;
        dirtyIndex = highlightPile;
        drawFrame();
        // dirtyIndex -1 ends the single-pile redraw before the next frame.
        dirtyIndex = -1;
        break;
      case 0:
        drawFrame();
        break;
      case 1:
        if (!undoing) {
          board[highlightPile][highlightDepth][0] = 1;
        } else {
          undoing = false;
          board[highlightPile][highlightDepth][0] = 1;
          if (moveHistory[historyIndex][1] == moveHistory[historyIndex][0] &&
              moveHistory[historyIndex][0] != 72) {
            undoMove();
          }
        }
        dirtyIndex = highlightPile;
        drawFrame();
        dirtyIndex = -1;
        break;
      case 4:
        highlightDepth = columnSizes[highlightPile] - 1;
        break;
      case 2:
        drawFrame();
    }
    animRemaining--;
  }

  /**
   * A queued screen is entered with its countdown loaded from savedAnimRemaining. Otherwise the animation
   * state is cleared, the menu goes back to 2, and the cursor is moved to pile cursor.
   */
  private static void endTurn() {
    if (nextState != 2) {
      screenId = nextState;
      animRemaining = savedAnimRemaining;
      nextState = 2;
      stateChanged = true;
    } else {
      frameCounter = 0;
      animRemaining = -1;
      backgroundDirty = 1;
      scoreDirty = 1;
      setCroupierMode(2);
      stateChanged = true;
      handVisible = 1;
      cursorTarget = cursor;
      updateCursorTarget(cursor);
      drawFrame();
      dirtyIndex = -1;
        if (autoPlay) {
          hintPanelDirty = true;
        }
    }
  }

  /**
   * Each step gets a slice of 176/(steps+1) px, clamped to the screen width, and the fill shades
   * from orange toward yellow. For example, steps 3 and index 1 give right = 88, where the green
   * value is 119+63 = 182.
   */
  private static void drawProgressBar(Graphics graphics, int index, int steps, int y) {
    graphics.setColor(0xffffff);
    int width, right;
    if ((right = (width = 176 / (steps + 1)) * (index + 1)) > 176) {
      right = 176;
    }
    // The loop is inclusive, so right+1 vertical lines, each 8 px tall, are drawn.
    for (int x = 0; x <= right; x++) {
      graphics.setColor(0xff, 119 + (126 * x / 176), 0);
      graphics.drawLine(x, y, x, y + 7);
    }
  }

  private static void drawButton(Graphics graphics, Sprite label,
                                 int colorIndex, String text, int x, int y, int arrowOffset, boolean arrowRight, int align) {
    drawLabelButton(graphics, label, colorIndex, text, x, y, arrowOffset, arrowRight, align, 0);
  }

  /**
   * The box is the text frame plus 14 px in each direction. Bits 8 and 2 of align place it
   * right-aligned or centred in x, and bits 32 and 1 place it bottom-aligned or centred in y. The
   * chip sits at the bottom-right corner, or at the left edge at y+arrowOffset, and pressed picks
   * chip frame 1 or 2.
   */
  private static void drawLabelButton(Graphics graphics, Sprite label,
                                      int colorIndex, String text, int x, int y, int arrowOffset,
                                      boolean arrowRight, int align, int pressed) {
    int frame = 0;
    label.setText(text);
    label.palette = colorIndex;
    int w = Sprite.frameWidth + 14;
    int h = Sprite.frameHeight + 14;
    int bx, by, arrowX, arrowY;
    if ((align & 8) != 0) {
      bx = x - w;
    } else if ((align & 2) != 0) {
      bx = x - (w >> 1);
    } else {
      bx = x;
    }
    if ((align & 32) != 0) {
      by = y - h;
    } else if ((align & 1) != 0) {
      by = y - (h >> 1);
    } else {
      by = y;
    }
    if (arrowRight) {
      arrowX = bx + w - arrowOffset;
      arrowY = by + h - 1;
    } else {
      arrowX = bx;
      arrowY = y + arrowOffset;
    }
    graphics.setColor(0x000000);
    // The black rounded rectangle under a 1 px inset fill leaves a thin outline.
    graphics.fillRoundRect(bx, by, w, h, 21, 21);
    graphics.setColor(0xffffe5);
    graphics.fillRoundRect(bx + 1, by + 1, w - 2, h - 2, 21, 21);
    label.drawString(graphics, text, bx + (w >> 1), by + (h >> 1), 3);
    if (arrowRight) {
      if (pressed != 0) {
        frame = 1;
      }
      chipSprite.paintFrame(graphics, 1, arrowX, arrowY, frame, 0, 0);
    } else {
      if (pressed != 0) {
        frame = 2;
      }
      chipSprite.paintFrame(graphics, 0, arrowX, arrowY, frame, 0, 0);
    }
  }

  private static void drawPanel(int x, int y, int width, int height) {
    drawPanel(x, y, width, height, false);
  }

  private static void drawPanel(int x, int y, int width, int height, boolean patterned) {
    if (patterned) {
      fillPatternRect(x, y, width, height);
    } else {
      screenGraphics.setColor(0x6e4a9c);
      screenGraphics.fillRect(x, y, width, height);
    }
    screenGraphics.setColor(0x9cbde7);
    // drawRect covers width+1 by height+1 pixels, so the outline runs one pixel past the fill on
    // the right and bottom.
    screenGraphics.drawRect(x, y, width, height);
  }

  // Fills the rectangle with a translucent colour, 10 rows at a time
  private static void fillPatternRect(int x, int y, int width, int height) {
    // drawRGB in the emulator ignores the clip, so the rectangle is cut to the clip here.
    int right = Math.min(x + width, screenGraphics.getClipX() + screenGraphics.getClipWidth());
    int bottom = Math.min(y + height, screenGraphics.getClipY() + screenGraphics.getClipHeight());
    x = Math.max(x, screenGraphics.getClipX());
    y = Math.max(y, screenGraphics.getClipY());
    width = right - x;
    height = bottom - y;
    if (width <= 0 || height <= 0) {
      return;
    }
    int zero = 0;
    int bandSize;
    int[] band = new int[bandSize = width * 10];
    int argb = makeArgb(192, 0x6e, 0x4a, 0x9c);
    for (int k = 0; k < bandSize; k++) {
      band[k] = argb;
    }
    int row;
    // Draws full 10-row strips while more than 10 rows remain, so the final strip is 1 to 10 rows;
    // for example, height 25 draws rows 0 and 10, then 5 rows at y+20.
    for (row = 0; row < height - 10; row += 10) {
      screenGraphics.drawRGB(band, zero, width, x, y + row, width, 10, true);
    }
    int rest = height - row;
    screenGraphics.drawRGB(band, zero, width, x, y + height - rest, width, rest, true);
  }

  private static int makeArgb(int alpha, int red, int green, int blue) {
    // An alpha of 128 or more makes the packed int negative, which is how drawRGB expects ARGB.
    return (alpha << 24) | (red << 16) | (green << 8) | blue;
  }

  /**
   * mode 1 marks the sprites as unloaded, and loadSprites sets it back to 0.
   */
  private static void releaseSprites() {
    chipSprite = null;
    handAnim = null;
    handSprite = null;
    backgroundSprite = null;
    croupierAnim = null;
    croupierSprite = null;
    idleAnim = null;
    idleSprite = null;
    ingameMenuSprite = null;
    zoomSprite = null;
    particleAnim = null;
    particleSprite = null;
    cardSetSprite = null;
    cardSetAnim = null;
    mode = 1;
    System.gc();
  }

  private static void releaseSplash() {
    splashImage = null;
    System.gc();
  }

  private static void loadSprites() {
    // The croupier and the info panel are only loaded outside autoPlay, so those fields stay null
    // while autoPlay is on.
    if (autoPlay == false) {
      Object o = null;
      croupierSprite = new Sprite();
      croupierSprite.load("/croupier0.bsprite", true);
      croupierSprite.init();
      croupierAnim = new Cursor(croupierSprite);
      croupierAnim.setPosition(0, 220);
      idleSprite = new Sprite();
      idleSprite.load("/zzz.bsprite", true);
      idleAnim = new Cursor(idleSprite);
      idleAnim.frameIndex = -1;
      idleAnim.loopCount = -1;
      idleAnim.setAnimation(0);
      idleAnim.setPosition(30, 135);
    }

    handSprite = new Sprite();
    handSprite.load("/hand.bsprite", true);
    handSprite.init();
    handAnim = new Cursor(handSprite);
    backgroundSprite = new Sprite();
    backgroundSprite.load("/backgrounds.bsprite", true);
    backgroundSprite.init();
    ingameMenuSprite = new Sprite();
    ingameMenuSprite.load("/ingame_menu.bsprite", true);
    zoomSprite = new Sprite();
    zoomSprite.load("/zoomin.bsprite", true);
    particleSprite = new Sprite();
    particleSprite.load("/particles.bsprite", true);
    particleSprite.init();
    particleAnim = new Cursor(particleSprite);

    cardSetSprite = new Sprite();
    cardSetSprite.load("/cardset.bsprite",
        true);
    cardSetSprite.init(0, 0, 0xffffffff);
    cardSetAnim = new Cursor(cardSetSprite);
    mode = 0;
  }

  private static void loadSplash() {
    // The image is loaded only once; if loading fails, splashImage stays null and nothing is
    // drawn.
    if (splashImage == null) {
      try {
        splashImage = Image.createImage("/PSOL/splash.png");
      } catch (Exception ignore) {
      }
    }
    if (splashImage != null) {
      bufferGraphics.setClip(0, 0, 176, 220);
      bufferGraphics.drawImage(splashImage, 0, 0, 0);
    }
  }

  /**
   * Each entry is a random 0 to 49, plus 20 per layer, plus the squared distance of the row from
   * row 10; for example, layer 2, row 4 gives 76 to 125, so the middle rows start widest.
   */
  private static void initParticles() {
    int index = 0;
    for (int col = 0; col < 8; col++) {
      for (int row = 0; row < 20; row++) {
        int dist;
        if ((dist = row - 10) < 0) {
          dist = -dist;
        }
        int sq = dist * dist;
        // A new Random is made for every row, seeded by the clock plus the row's index, so rows
        // built within the same millisecond still get their own random parts.
        random = new Random(System.currentTimeMillis() + index);
        frameBuffer[index++] = (Math.abs(random.nextInt() % 50) + col * 20) + sq;
        frameBuffer[index++] = (Math.abs(random.nextInt() % 50) + col * 20) + sq;
        random = null;
      }
    }
  }

  /**
   * count layers must not exceed the 8 filled by initParticles or the length of colorTable2. Each
   * row spans from its first offset to 176 minus its second, and widens by 10 px on each side per
   * unit of offset; for example, offsets 60 and 80 at offset 2 give x 40 to 116.
   */
  private static void drawParticles(int count, int offset, Graphics graphics) {
    int index = 0;
    for (int layer = 0; layer < count; layer++) {
      graphics.setColor(colorTable2[layer]);
      for (int row = 0; row < 20; row++) {
        int x1 = frameBuffer[index++] - offset * 10;
        int x2 = 176 - frameBuffer[index++] + offset * 10;
        // Rows whose ends cross are skipped, so the lines only appear as offset grows.
        if (x1 < x2) {
          graphics.drawLine(x1, 0x66 + row, x2, 0x66 + row);
        }
      }
    }
  }
    public static int memoryFailures;
    public static int stockAnimFrame;

    /**
     * Draws the intro from introFrame. Frame 10 blanks the 176x220 screen and starts the intro,
     * and frames 11 to 19 clear the strip from y 90 to 130 before drawing. Frames 11-14 pass step
     * 2,4,6,8 with 9 - step (7,5,3,1), frames 15-18 pass step 2,4,6,8 twice, and frame 19 centres
     * the logo horizontally at y 92.
     */
    private void paintIntro(Graphics graphics) {
        if (introFrame == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
        }
        if (introFrame == 10) {
            initParticles();
        }
        if (introFrame >= 11 && introFrame <= 19) {
            graphics.setColor(0);
            graphics.fillRect(0, 90, 176, 40);
        }
        if (introFrame >= 11 && introFrame <= 14) {
            int step;
            drawParticles(step = (introFrame - 10) * 2, 9 - step, graphics);
        }
        if (introFrame >= 15 && introFrame <= 18) {
            int step;
            drawParticles(step = (introFrame - 14) * 2, step, graphics);
        }
        if (introFrame == 19) {
            graphics.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, 92, 0);
        }
    }

    // Cards are packed as ints: low 4 bits hold the rank, bit 0x10 the colour.
    private static void updateHint() {
        // No hint is offered while the game is playing itself.
        if (autoPlay) {
            hintType = -1;
            return;
        }
        // For the general modes, the checks run in priority order and the first that matches wins.
        // In this order they test: a pending automatic move, a face-up top card that fits on the
        // card below it, a held card that fits its own source column, a column with hidden
        // overflow, a pile that can be picked up, a stock that can be drawn, and a held card that
        // fits another column.
        if (gameMode != GAME_STRIP && gameMode != 7) {
            if (croupierMode == 3) {
                hintType = 0;
            }
            if (heldCount < 1 && isMoveAllowed(false)) {
                hintType = 1;
                return;
            }
            if (cursorTarget < numColumns && columnSizes[cursorTarget] > 1 && heldCount == 0) {
                int top = columnSizes[cursorTarget] - 1;
                int below = columnSizes[cursorTarget] - 2;
                // The top card is face-up; hint 2 fires when it is one rank lower and of the other
                // colour than the card beneath it, so the pair already forms a run.
                if ((board[cursorTarget][top][0] & 2) != 0) {
                    if ((board[cursorTarget][top][1] & 0xf) == (board[cursorTarget][below][1] & 0xf) - 1
                            && (board[cursorTarget][top][1] & 0x10) != (board[cursorTarget][below][1] & 0x10)) {
                        hintType = 2;
                        return;
                    }
                } else if (heldCount < 1) {
                    hintType = 6;
                    return;
                }
            }
            if (cursorTarget < numColumns && gameMode != GAME_STRIP && gameMode != 7 && cursor >= 0 && cursor < numColumns
                    && cursor == sourcePile && columnSizes[cursorTarget] > 0 && heldCount > 0) {
                int top = columnSizes[cursorTarget] - 1;
                if ((heldCards[0] & 0xf) == (board[cursorTarget][top][1] & 0xf) - 1
                        && (heldCards[0] & 0x10) != (board[cursorTarget][top][1] & 0x10)) {
                    hintType = 3;
                    return;
                }
            }
            if (cursorTarget < numColumns && heldCount < 1 && columnOverflow[cursorTarget] > 0) {
                hintType = 4;
                return;
            }
            if ((cursorTarget < numColumns || cursorTarget == 72 && stockSide == 0) && heldCount < 1) {
                hintType = 5;
                return;
            }
            if (cursorTarget == 72 && stockSide != 0) {
                hintType = 6;
                return;
            }
            if (cursorTarget < numColumns && gameMode != GAME_STRIP && gameMode != 7 && cursor >= 0 && cursor < numColumns
                    && cursor != sourcePile && columnSizes[cursorTarget] > 0 && heldCount > 0) {
                int top = columnSizes[cursorTarget] - 1;
                if ((heldCards[0] & 0xf) == (board[cursorTarget][top][1] & 0xf) - 1
                        && (heldCards[0] & 0x10) != (board[cursorTarget][top][1] & 0x10)) {
                    hintType = 7;
                    return;
                }
            }
        } else if (gameMode == GAME_STRIP) {
            if (cursorTarget == 72 && stockSide != 0) {
                hintType = 6;
                return;
            }
            if ((cursorTarget < numColumns || cursorTarget == 72 && stockSide == 0) && selectionCount != 0) {
                int pile = selectedPiles[0];
                int firstIndex = 0;
                int firstRank;
                if (pile < numColumns) {
                    int last = columnSizes[pile] - 1;
                    firstRank = board[pile][last][1] & 0xf;
                } else {
                    firstRank = stockCards[stockIndex][1] & 0xf;
                }
                int secondIndex = 0;
                int secondRank;
                if (cursorTarget < numColumns) {
                    int last = columnSizes[cursorTarget] - 1;
                    secondRank = board[cursorTarget][last][1] & 0xf;
                } else {
                    secondRank = stockCards[stockIndex][1] & 0xf;
                }
                // two cards whose ranks add up to 13 form a pair
                if (secondRank + firstRank == 13) {
                    hintType = 5;
                    return;
                }
            }
            if ((cursorTarget < numColumns || cursorTarget == 73) && selectionCount != 0) {
                hintType = 9;
                return;
            }
        } else if (gameMode == 7) {
            if (cursorTarget == 72 && stockSide != 0) {
                hintType = 6;
                return;
            }
            // In mode 7 the stock card must be one rank above or below the column's top card, with
            // no colour test; for example a stock 8 fits on a 7 or a 9.
            if (cursorTarget < numColumns) {
                int top = columnSizes[cursorTarget] - 1;
                if (stockIndex > 0 && top >= 0 && ((stockCards[stockIndex][1] & 0xf) == (board[cursorTarget][top][1] & 0xf) - 1
                        || (stockCards[stockIndex][1] & 0xf) == (board[cursorTarget][top][1] & 0xf) + 1)) {
                    hintType = 8;
                    return;
                }
            }
        }
        hintType = -1;
    }

    /**
     * Draws the current hint's text from strings[126 + hintType] in a bordered box across the
     * bottom of the 176x220 screen. The text is centred at (115, 187), which is the middle of the
     * 120x20 box at (55, 177).
     */
    private static void paintHint(Graphics graphics) {
        if (hintType == -1) {
            return;
        }
        if (hintCounts == null) {
            hintCounts = new int[10];
        }
        // The count goes up once per display, on the tick where hintTimer equals 16, so after six
        // displays the hint stays hidden.
        if (hintTimer == 16) {
            hintCounts[hintType]++;
        }
        // each hint is shown only a limited number of times
        if (hintCounts[hintType] > 5) {
            return;
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16777199);
        graphics.fillRect(55, 177, 120, 20);
        graphics.setColor(0);
        graphics.drawRect(55, 177, 119, 19);
        // Resets the font palette because other drawing may leave it changed.
        fontSmall.palette = 0;
        fontSmall.drawString(graphics, strings[126 + hintType].toUpperCase(), 115, 187, 3);
    }

    /**
     * Stores the midlet, then loads the logo image, small font and string table before moving to
     * state 1. An exception during loading is swallowed, so any of logoImage, fontSmall or strings may
     * still be null afterwards.
     */
    private static void init(CMIDlet midlet) {
        SolitaireCanvas.midlet = midlet;
        firstRun = false;
        ((MIDlet) SolitaireCanvas.midlet).getAppProperty("MIDlet-Version");
        try {
            logoImage = Image.createImage("/PSOL/gameloft.png");
            fontSmall = new Sprite("/font_small.bsprite");
            fontSmall.charSpacing = 2;
            strings = loadStrings("/str.bin");
        } catch (Exception ignored) {}
        applyTransition(1);
    }

    /**
     * Reads a string table from "/PSOL" + s. It begins with a 2-byte count, and each string
     * follows as a 2-byte length and that many bytes. Each byte becomes one char directly, with no
     * charset decoding. Any exception stops reading and returns what was built so far, or null if
     * the header was never read.
     */
    private static String[] loadStrings(String s) {
        String[] result = null;
        int offset = 0;
        int line = 0;
        int appendVersion = 0;
        try {
            DataInputStream resourceAsStream = new DataInputStream(s.getClass()
                    .getResourceAsStream(new StringBuffer().append("/PSOL").append(s).toString()));
            byte[] header = new byte[2];
            resourceAsStream.readFully(header);
            int count;
            result = new String[count = readShort(header)];
            for (int index = 0; index < count; index++) {
                byte[] lengthBytes = new byte[2];
                resourceAsStream.readFully(lengthBytes);
                int length;
                byte[] data = new byte[length = readShortAt(lengthBytes, 0)];
                resourceAsStream.readFully(data);
                StringBuffer buffer;
                (buffer = new StringBuffer()).setLength(length);
                // '|' is a line break, '^' a marker, '~' a tab that also asks for the version to be appended
                for (int k = 0; k < length; k++) {
                    if (data[k] == 124) {
                        data[k] = 10;
                    } else if (data[k] == 94) {
                        data[k] = 1;
                    } else if (data[k] == 126) {
                        appendVersion = 1;
                        data[k] = 9;
                    }
                    buffer.setCharAt(k, (char) data[k]);
                }
                // appendVersion is reset after use, so a '~' only affects the string that contains
                // it.
                result[index] = buffer.toString();
                if (appendVersion != 0) {
                    result[index] = new StringBuffer().append(result[index])
                            .append(((MIDlet) CMIDlet.midlet).getAppProperty("MIDlet-Version")).toString();
                    appendVersion = 0;
                }
            }
            resourceAsStream.close();
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Loads the splash. Any exception is absorbed here: the garbage collector is asked to run,
     * memoryFailures is counted, and the exception goes no further than this call.
     */
    private static void loadSplashSafely() {
        try {
            loadSplash();
            return;
        } catch (Exception ex) {
            System.gc();
            memoryFailures++;
            return;
        }
    }

    /**
     * Counts fanCount down. When it falls below 1, it scans stockCards 23 down to 0 for an entry
     * with flag bit 2, and sets fanCount back to 1 if one exists. Otherwise the value stays at
     * whatever it fell to. An exhausted stock (stockIndex == stockSize) always forces 0.
     */
    private static void updateFanCount() {
        search: {
            if (--fanCount < 1) {
                int cell = 24;
                do {
                    if (--cell < 0) {
                        break search;
                    }
                } while ((stockCards[cell][0] & 2) != 2);
                fanCount = 1;
            }
        }
        if (stockIndex == stockSize) {
            fanCount = 0;
        }
    }

    // Foundation piles are addressed as (index << 4) + 8.
    private static int prevFoundation(int index) {
        int target = -1;
        int pile;
        for (pile = index - 1; pile >= 0 && (foundations[pile][0][0] & 1) == 0; pile--) {}
        if (pile > -1) {
            target = (pile << 4) + 8;
        }
        return target;
    }

    /**
     * Same search upward, starting at index itself, so nextFoundation(0) is the first non-empty
     * foundation.
     */
    private static int nextFoundation(int index) {
        int target = -1;
        int pile;
        for (pile = index; pile < 4 && (foundations[pile][0][0] & 1) == 0; pile++) {}
        if (pile < 4) {
            target = (pile << 4) + 8;
        }
        return target;
    }

    // Free cells are addressed as 74 + index.
    private static int prevOccupiedCell(int index) {
        int fallback = 0;
        int cell;
        for (cell = index - 1; cell >= 0 && (reserveCards[cell][0] & 1) == 0; cell--) {}
        int target;
        if (cell > -1) {
            target = 74 + cell;
        } else {
            target = prevFoundation(4);
        }
        return target;
    }

    /**
     * Looks below index for an empty free cell. If every cell below is full it returns 56, the
     * address of foundation 3.
     */
    private static int prevEmptyCell(int index) {
        int target = 56;
        int cell;
        for (cell = index - 1; cell >= 0 && (reserveCards[cell][0] & 1) != 0; cell--) {}
        if (cell > -1) {
            target = 74 + cell;
        }
        return target;
    }

    /**
     * Looks from index upward for an occupied free cell, falling back to the first non-empty
     * foundation, which may be -1.
     */
    private static int nextOccupiedCell(int index) {
        int fallback = 0;
        int cell;
        for (cell = index; cell < 4 && (reserveCards[cell][0] & 1) == 0; cell++) {}
        int target;
        if (cell < 4) {
            target = 74 + cell;
        } else {
            target = nextFoundation(0);
        }
        return target;
    }

    /**
     * Looks from index upward for an empty free cell, returning 8 (foundation 0's address) when
     * all are full.
     */
    private static int nextEmptyCell(int index) {
        int target = 8;
        int cell;
        for (cell = index; cell < 4 && (reserveCards[cell][0] & 1) != 0; cell++) {}
        if (cell < 4) {
            target = 74 + cell;
        }
        return target;
    }

    /**
     * Walks down from index to the first column that qualifies, or -1. A column qualifies if it is
     * column 6 with cards, or a column below 6 whose row 0 has flag bit 1 set while column + 1
     * holds fewer cards. Columns 6 and 7 are compared only as shown, so the walk assumes at least
     * seven columns.
     */
    private static int prevMovableColumn(int index) {
        int column;
        for (column = index; column >= 0 && (column != 6 || columnSizes[column] <= 0)
                && (column >= 6 || (board[column][0][0] & 1) == 0 || columnSizes[column + 1] >= columnSizes[column]); column--) {}
        if (column > -1) {
            return column;
        }
        return -1;
    }

    /**
     * Same test as prevMovableColumn, walking upward from index and giving -1 past column 6.
     */
    private static int nextMovableColumn(int index) {
        int column;
        for (column = index; column < 7 && (column >= 6 || (board[column][0][0] & 1) == 0 || columnSizes[column + 1] >= columnSizes[column])
                && (column != 6 || columnSizes[column] <= 0); column++) {}
        if (column < 7) {
            return column;
        }
        return -1;
    }

    /**
     * With nothing held, this picks up: source and hold pile become the cursor pile, and an empty
     * column goes to state 13 instead of 7. With cards held, it asks validateMove once, because
     * that call also adds score. A rejected drop, when not undoing, swaps cursorTarget and cursor
     * and animates the cards back to their source.
     */
    private static void handleSelect() {
        if (heldCount == 0) {
            sourcePile = cursorTarget = cursor;
            if (cursor >= 0 && cursor < numColumns) {
                int top;
                if ((top = columnSizes[cursor] - 1) < 0) {
                    applyTransition(13);
                    return;
                }
                if (gameMode == 7) {
                    sourcePile = cursor;
                }
                applyTransition(7);
                return;
            }
            applyTransition(7);
            return;
        }
        if (validateMove() <= 0 && !undoing) {
            int previous = cursorTarget;
            cursorTarget = sourcePile;
            cursor = previous;
            pendingCardTap = true;
            updateCursorTarget(sourcePile);
            setCroupierMode(1);
            return;
        }
        // A single card goes to state 8, several go to state 10 with multiDrop 1. A history entry
        // is only written for a real move outside auto-play and undo. recordPending is then cleared,
        // so one drop records one entry.
        if (heldCount == 1) {
            multiDrop = 0;
            if (!autoPlay && recordPending && sourcePile != cursorTarget && !undoing) {
                recordPending = false;
                moveHistory[historyIndex][0] = sourcePile;
                moveHistory[historyIndex][1] = cursorTarget;
                moveHistory[historyIndex][2] = heldCount;
                recordMove();
                revealOnUndo = false;
            }
            applyTransition(8);
            return;
        }
        int top;
        if ((top = columnSizes[cursor] - 1) < 0) {
            revealPending = 1;
        }
        multiDrop = 1;
        if (!autoPlay && recordPending && sourcePile != cursorTarget && !undoing) {
            recordPending = false;
            moveHistory[historyIndex][0] = sourcePile;
            moveHistory[historyIndex][1] = cursorTarget;
            moveHistory[historyIndex][2] = heldCount;
            recordMove();
            revealOnUndo = false;
        }
        applyTransition(10);
    }

    /**
     * When place is true and cards are held, this finds the highest face-up row in the cursor
     * column and checks the first held card against it. The card must be one rank lower and of the
     * other colour, for example a black 6 on a red 7, to reach state 9; otherwise the move goes to
     * state 2. Without place and with several cards held, it goes to state 10. Every other case
     * goes to handleSelect.
     */
    private static void handleAction(boolean place) {
        if (place) {
            if (heldCount >= 1) {
                int row;
                for (row = columnSizes[cursor] - 1; row > -1 && (board[cursor][row][0] & 2) == 0; row--) {}
                // In mode 8 carrying one card more than freePlaces is refused outright.
                if (gameMode == GAME_FREECELL && freePlaces + 1 == heldCount) {
                    multiDrop = 0;
                    applyTransition(2);
                    return;
                }
                if (row >= 0 && (heldCards[0] & 0xf) == (board[cursor][row][1] & 0xf) - 1
                        && (heldCards[0] & 0x10) != (board[cursor][row][1] & 0x10)) {
                    // Landing on the lowest face-up card of the column, either at row 0 or with a
                    // face-down card beneath it, sets revealPending.
                    if (row == 0 || (board[cursor][row - 1][0] & 2) == 0) {
                        revealPending = 1;
                        multiDrop = 0;
                    }
                    applyTransition(9);
                    return;
                }
                multiDrop = 0;
                applyTransition(2);
                return;
            }
        } else if (heldCount > 1) {
            int row;
            // Row 20 is the last row, since resetBoard clears 21 rows per column.
            for (row = 20; row > -1 && (board[cursor][row][0] & 2) == 0; row--) {}
            if (row < 0) {
                revealPending = 1;
            }
            multiDrop = 0;
            applyTransition(10);
            return;
        }
        handleSelect();
    }

    /**
     * Draws from the stock or turns it over. A draw is recorded as (72, 72, 0) and goes to state
     * 4. When stockIndex has reached 0, a redeal is recorded as (72, 72, 1) and goes to state 5.
     * Redeals are only allowed in mode 6, or in mode 9 while dealCount is below 2. An empty
     * stock (stockSize 0) changes nothing except resetting stockAnimFrame.
     */
    private static void drawFromStock() {
        playSound(3);
        int last;
        if ((last = stockSize - 1) > -1) {
            if ((stockCards[last][0] & 2) == 0 && stockIndex > 0) {
                if (!autoPlay) {
                    moveHistory[historyIndex][0] = 72;
                    moveHistory[historyIndex][1] = 72;
                    moveHistory[historyIndex][2] = 0;
                    recordMove();
                }
                applyTransition(4);
            } else if (stockIndex < 1) {
                if (gameMode == 6 || gameMode == GAME_STRIP && dealCount < 2) {
                    if (!autoPlay) {
                        moveHistory[historyIndex][0] = 72;
                        moveHistory[historyIndex][1] = 72;
                        moveHistory[historyIndex][2] = 1;
                        recordMove();
                    }
                    applyTransition(5);
                    dealCount++;
                }
            } else {
                if (!autoPlay) {
                    moveHistory[historyIndex][0] = 72;
                    moveHistory[historyIndex][1] = 72;
                    moveHistory[historyIndex][2] = 0;
                    recordMove();
                }
                applyTransition(4);
            }
        }
        stockAnimFrame = 0;
    }

    // Returns how many held cards may be dropped on the current pile, 0 if none.
    private static int validateMove() {
        if (cursorTarget == 72 && gameMode == 7) {
            return heldCount;
        }
        if (cursorTarget == sourcePile) {
            if (cursorTarget >= 8 && cursorTarget <= 56) {
                score += cardValues[betLevel] * power(10, difficulty);
            }
            return heldCount;
        }
        int count = 0;
        int accepted;
        if (cursorTarget < numColumns) {
            int top;
            // An empty column takes only a king (rank 13) in mode 6. Other modes take anything
            // except a carry of exactly freePlaces + 1 cards.
            if ((top = columnSizes[cursorTarget] - 1) < 0) {
                if (gameMode == 6) {
                    if ((heldCards[0] & 0xf) == 13) {
                        accepted = heldCount;
                    } else {
                        accepted = 0;
                    }
                } else if (heldCount == freePlaces + 1) {
                    accepted = 0;
                } else {
                    accepted = heldCount;
                }
            } else if ((heldCards[0] & 0xf) == (board[cursorTarget][top][1] & 0xf) - 1
                    && (heldCards[0] & 0x10) != (board[cursorTarget][top][1] & 0x10)) {
                accepted = heldCount;
            } else {
                accepted = 0;
            }
        } else {
            if (cursorTarget == 72) {
                return 0;
            }
            // A free cell accepts exactly one card and only when its occupied bit is clear.
            if (cursorTarget >= 74) {
                if (heldCount > 1) {
                    return 0;
                }
                if ((reserveCards[cursorTarget - 74][0] & 1) != 0) {
                    return 0;
                }
                return 1;
            }
            if (heldCount > 1) {
                return 0;
            }
            // Foundation addresses (f << 4) + 8 shift back to f, for example 40 >> 4 = 2.
            int foundation = cursorTarget >> 4;
            int top;
            if ((top = foundationCounts[foundation] - 1) < 0) {
                if ((heldCards[0] & 0xf) == 1) {
                    accepted = heldCount;
                } else {
                    accepted = 0;
                }
            } else if (heldCards[0] == foundations[foundation][top][1] + 1) {
                accepted = heldCount;
            } else {
                accepted = 0;
            }
            // Only a successful foundation drop scores and sets pendingHandOver and
            // scoreDirty.
            if (accepted > 0) {
                score += cardValues[betLevel] * power(10, difficulty);
                pendingHandOver = true;
                scoreDirty = 1;
            }
        }
        return accepted;
    }

    /**
     * Puts all 52 cards back as undealt, reseeds random from the current time, and zeroes every
     * tableau row, foundation slot, stock entry, free cell and discardPile entry. The clearing of
     * columns covers only the first numColumns, so numColumns must already be set for the new
     * game.
     */
    private static void resetBoard() {
        for (int i = 0; i < 52; i++) {
            cardAvailable[i] = true;
        }
        random = new Random(System.currentTimeMillis());
        cardsRemaining = 52;
        for (int i = 0; i < numColumns; i++) {
            for (int row = 0; row < 21; row++) {
                board[i][row][1] = 0;
                board[i][row][0] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int row = 0; row < 13; row++) {
                foundations[i][row][1] = 0;
                foundations[i][row][0] = 0;
            }
        }
        for (int i = 0; i < 52; i++) {
            stockCards[i][1] = 0;
            stockCards[i][0] = 0;
        }
        for (int i = 0; i < 4; i++) {
            reserveCards[i][1] = 0;
            reserveCards[i][0] = 0;
        }
        for (int i = 0; i < 52; i++) {
            discardPile[i] = 0;
        }
    }

    /**
     * Returns a uniformly chosen undealt card and marks it dealt, or -1 if the scan finds none.
     * cardsRemaining must be positive, since it is the modulus. For example with cards 4, 9 and 20
     * left and skip 1, card 4 takes skip to 0 and card 9 takes it to -1, so 9 is returned.
     */
    private static int drawRandomCard() {
        int skip = Math.abs(random.nextInt()) % cardsRemaining;
        for (int card = 0; card < 52; card++) {
            if (cardAvailable[card] && --skip < 0) {
                cardAvailable[card] = false;
                cardsRemaining--;
                return card;
            }
        }
        return -1;
    }

    /**
     * Measures a column for drawing. Face-down cards take 2 pixels and each face-up card after the
     * first takes 8, plus one full cardHeight. With 3 face-down and 4 face-up cards and cardHeight
     * 30, that gives 6 + 24 + 30 = 60.
     */
    private static void layoutColumn(int column) {
        int faceUpCount = 0;
        int inRun = 1;
        columnRuns[column] = 1;
        int flipped = 0;
        // A face-down top card is briefly marked face-up (3) so it counts in the height, and it is
        // set back to 1 at the end.
        if (columnSizes[column] > 0 && (board[column][columnSizes[column] - 1][0] & 2) == 0) {
            board[column][columnSizes[column] - 1][0] = 3;
            flipped = 1;
        }
        for (int row = columnSizes[column] - 1; row >= 0; row--) {
            if ((board[column][row][0] & 2) != 0) {
                faceUpCount++;
                // Walking down from the top, the run grows while each card is one rank higher and
                // of the other colour than the card above it, and it stops at the first break.
                if (row != columnSizes[column] - 1 && inRun != 0) {
                    if ((board[column][row + 1][1] & 0xf) == (board[column][row][1] & 0xf) - 1
                            && (board[column][row + 1][1] & 0x10) != (board[column][row][1] & 0x10)) {
                        columnRuns[column]++;
                    } else {
                        inRun = 0;
                    }
                }
            }
        }
        int faceDownCount = columnSizes[column] - faceUpCount;
        columnHeights[column] = faceDownCount * 2 + (faceUpCount - 1) * 8 + cardHeight;
        int maxHeight = 110;
        // The limit drops to 77 during auto-play, or for columns 0-2 when option bit 1 is set.
        if (column < 3 && (flags2 & 1) != 0 || autoPlay) {
            maxHeight = 77;
        }
        if (columnHeights[column] > maxHeight) {
            // Overflow is counted in 8-pixel card steps, rounded up, against the limit minus 4.
            // With a 127-pixel column and a limit of 110, excess is 21, giving 2 steps with
            // remainder 5, so 3.
            int excess = columnHeights[column] - (maxHeight - 4);
            columnOverflow[column] = excess / 8;
            if (excess % 8 != 0) {
                columnOverflow[column]++;
            }
            columnHeights[column] = maxHeight;
        } else {
            columnOverflow[column] = 0;
        }
        if (flipped != 0) {
            board[column][columnSizes[column] - 1][0] = 1;
        }
    }

    /**
     * Sets slotX and slotY for a pile address. A column uses its slot x and a y one 8-pixel step per
     * card below columnsY; for example column 2 with cardWidth 20 and cardSpacing 4 lies at columnsX
     * + 48. Free cells 74-77 use the same slot spacing from stockX.
     */
    private static void setSlotPosition(int pile) {
        if (pile < numColumns) {
            slotX = columnsX + pile * (cardWidth + cardSpacing);
            slotY = columnsY + 8 * columnSizes[pile];
            return;
        }
        if (pile >= 74 && pile <= 77) {
            slotX = stockX + (pile - 74) * (cardWidth + cardSpacing);
            slotY = foundationsY;
            return;
        }
        // Every other address, such as the stock or a foundation, shares one spot: one slot right
        // of stockX at stockY.
        slotX = stockX + cardWidth + cardSpacing;
        slotY = stockY;
    }

    // Pile indices: below numColumns are columns, 8..71 foundations (suit in bits 4-5),
    // 72 the waste, 73 the card below the waste top, 74..77 the reserve cells.
    private static void removeTopCard(int pile) {
        // Precondition: the chosen pile holds a card, because the top index is count - 1 and an
        // empty pile would index -1.
        if (pile < numColumns) {
            heldCards[0] = board[pile][columnSizes[pile] - 1][1];
            board[pile][columnSizes[pile] - 1][0] = 0;
            board[pile][columnSizes[pile] - 1][1] = 0;
            columnSizes[pile]--;
            // layoutColumn runs only while animRemaining is exactly 18.
            if (animRemaining == 18) {
                layoutColumn(pile);
            }

            // A column that has just emptied becomes a free place, so freePlaces counts it.
            if (columnSizes[pile] == 0) {
                ++freePlaces;
            }
        } else if (pile < 74 || pile > 77) {
            // Reached for pile 72 and 73, and for any index from numColumns to 7 when there are
            // fewer than eight columns; all of these take the current waste entry.
            if (pile < 8 || pile >= 72) {
                heldCards[0] = stockCards[stockIndex][1];
                int start = stockIndex;

                // Closes the gap: every later entry moves down one slot, so the card that followed
                // becomes current at the same stockIndex.
                for (int slot = start; slot < stockSize - 1; ++slot) {
                    stockCards[slot][1] = stockCards[slot + 1][1];
                    stockCards[slot][0] = stockCards[slot + 1][0];
                }

                stockCards[stockSize - 1][1] = 0;
                stockCards[stockSize - 1][0] = 0;
                --stockSize;
                // Removing a waste card always calls updateFanCount after the shift.
                updateFanCount();
            } else {
                // The foundation suit comes from bits 4-5 of the pile index, for example pile 40
                // (binary 101000) gives suit 2.
                int suit = (pile & 48) >> 4;
                int top = foundationCounts[suit] - 1;
                heldCards[0] = foundations[suit][top][1];
                foundations[suit][top][0] = 0;
                foundations[suit][top][1] = 0;
                --foundationCounts[suit];
                // Subtracts exactly what placeHeldCard added for one card, so a card taken back
                // off a foundation leaves the score where it was before it was played.
                score -= cardValues[betLevel] * power(10, difficulty);
                // scoreDirty is set to 1 whenever a foundation gains or loses a card.
                scoreDirty = 1;
            }
        } else {
            heldCards[0] = reserveCards[pile - 74][1];
            reserveCards[pile - 74][1] = 0;
            reserveCards[pile - 74][0] = 0;
            ++freePlaces;
        }

    }

    private static void placeHeldCard(int pile) {
        int index;
        if (pile < numColumns) {
            // An empty column gives index -1 and uses up one free place; the card then goes to row
            // 0.
            if ((index = columnSizes[pile] - 1) < 0) {
                --freePlaces;
            }

            board[pile][index + 1][0] = 3;
            board[pile][index + 1][1] = heldCards[0];
            ++columnSizes[pile];
            heldCards[0] = 0;
        } else if (pile == 72) {
            // Inserts at stockIndex: with stockSize 3 and stockIndex 1, the count becomes 4,
            // slots 2 and 1 shift up to 3 and 2, the loop stops at index 1, and the card lands in
            // slot 1 as the new current card.
            ++stockSize;

            for (index = stockSize - 1; index > stockIndex; --index) {
                // Only occupied entries (flag bit 1) are shifted up; others leave their old slot
                // in place.
                if ((stockCards[index - 1][0] & 1) != 0) {
                    stockCards[index][1] = stockCards[index - 1][1];
                    stockCards[index][0] = stockCards[index - 1][0];
                }
            }

            fanCount = 1;
            stockCards[index][1] = heldCards[0];
            stockCards[index][0] = 3;
        } else if (pile >= 74 && pile <= 77) {
            reserveCards[pile - 74][0] = 3;
            reserveCards[pile - 74][1] = heldCards[0];
            --freePlaces;
            heldCards[0] = 0;
        } else {
            // Unlike removal, the foundation is chosen from the held card's own suit bits, not
            // from the pile index.
            int suit = (heldCards[0] & 48) >> 4;
            int count = foundationCounts[suit];
            foundations[suit][count][0] = 3;
            foundations[suit][count][1] = heldCards[0];
            ++foundationCounts[suit];
            score += cardValues[betLevel] * power(10, difficulty);
            // With animRemaining at 11, each foundation card plays sound 4 and calls setCroupierMode(5)
            // when its suit reaches 13 cards or setCroupierMode(0) before that.
            if (animRemaining == 11) {
                playSound(4);
                if (foundationCounts[suit] < 13) {
                    setCroupierMode(0);
                } else {
                    setCroupierMode(5);
                }
            }

            scoreDirty = 1;
        }
    }

    private static void clearSelection(int pile) {
        if (pile < numColumns) {
            // Clears the selection mark (bit 4, masked off by -5) on the column top or current
            // waste card, then empties the selection list.
            board[pile][columnSizes[pile] - 1][0] &= -5;
            selectionCount = 0;
            // With selectionCount at 0, resetting only the first entry is enough to mark the list as
            // empty.
            selectedPiles[selectionCount] = -1;
            animateForward = true;
        } else {
            stockCards[stockIndex][0] &= -5;
            selectionCount = 0;
            selectedPiles[selectionCount] = -1;
        }

        dirtyIndex = pile;
        drawFrame();
    }

    // Selects or deselects up to two cards; a pair summing to 13 (or a single king) is removed.
    private static void toggleSelection(int pile) {
        int top;
        if (pile < numColumns) {
            // Selection takes only the top card, so an empty column does nothing but still sets
            // animateForward.
            top = columnSizes[pile] - 1;
            if (top >= 0) {
                if ((board[pile][top][0] & 4) == 0) {
                    // A third selection is ignored while two are already held.
                    if (selectionCount < 2) {
                        board[pile][top][0] |= 4;
                        ++selectionCount;
                        selectedPiles[selectionCount - 1] = pile;
                        flyStartX[selectionCount - 1] = drawX - 5;
                        flyStartY[selectionCount - 1] = drawY - 7;
                    }
                } else {
                    board[pile][top][0] &= -5;
                    --selectionCount;
                    // When the first entry is unmarked, the second moves down into its place, so
                    // the list stays packed from entry 0.
                    if (selectionCount > 0 && selectedPiles[0] == pile) {
                        selectedPiles[0] = selectedPiles[1];
                        flyStartX[0] = flyStartX[1];
                        flyStartY[0] = flyStartY[1];
                    }

                    selectedPiles[selectionCount] = -1;
                }
            }

            animateForward = true;
        } else {
            // Pile 73 is handled as the waste with stockSide switched to 1, so the card below the
            // current one is marked and recorded as pile 73.
            if (pile == 73) {
                pile = 72;
                stockSide = 1;
            }

            if (stockSide == 0) {
                // The current waste card can be selected only when its flag bit 1 is set.
                if ((stockCards[stockIndex][0] & 1) == 0) {
                    return;
                }

                if ((stockCards[stockIndex][0] & 4) == 0) {
                    if (selectionCount < 2) {
                        stockCards[stockIndex][0] |= 4;
                        ++selectionCount;
                        selectedPiles[selectionCount - 1] = pile;
                        flyStartX[selectionCount - 1] = drawX - 5;
                        flyStartY[selectionCount - 1] = drawY - 7;
                    }
                } else {
                    stockCards[stockIndex][0] &= -5;
                    --selectionCount;
                    if (selectionCount > 0 && selectedPiles[0] == pile) {
                        selectedPiles[0] = selectedPiles[1];
                        flyStartX[0] = flyStartX[1];
                        flyStartY[0] = flyStartY[1];
                    }

                    selectedPiles[selectionCount] = -1;
                }
            } else {
                if ((top = stockIndex - 1) >= 0) {
                    if ((stockCards[top][0] & 4) == 0) {
                        if (selectionCount < 2) {
                            stockCards[top][0] |= 4;
                            ++selectionCount;
                            selectedPiles[selectionCount - 1] = pile + 1;
                            flyStartX[selectionCount - 1] = drawX - 5;
                            flyStartY[selectionCount - 1] = drawY - 7;
                        }
                    } else {
                        stockCards[stockIndex - 1][0] &= -5;
                        --selectionCount;
                        if (selectionCount > 0 && selectedPiles[0] == pile + 1) {
                            selectedPiles[0] = selectedPiles[1];
                            flyStartX[0] = flyStartX[1];
                            flyStartY[0] = flyStartY[1];
                        }

                        selectedPiles[selectionCount] = -1;
                    }
                }
            }
        }

        dirtyIndex = pile;
        // One selected king (rank 13) is a match by itself; two cards match when their ranks sum
        // to 13, for example 6 + 7. A pair like 4 + 8 = 12 calls setCroupierMode(1) instead.
        if (selectionCount == 1) {
            if (cardValue(selectedPiles[0]) != 13) {
                // A single non-king, or an empty selection, returns before applyTransition.
                return;
            }

            pairMatched = true;
        } else {
            if (selectionCount != 2) {
                return;
            }

            if (cardValue(selectedPiles[0]) + cardValue(selectedPiles[1]) == 13) {
                pairMatched = true;
            } else {
                setCroupierMode(1);
            }
        }

        // Reached for a king, a matching pair or a mismatched pair.
        applyTransition(24);
    }

    private static void placeCard(int pile, int index) {
        if (pile < numColumns) {
            // Adds to the top of the column with flags 3, the reverse of takeCard for a column.
            board[pile][columnSizes[pile]][1] = heldCards[index];
            board[pile][columnSizes[pile]][0] = 3;
            ++columnSizes[pile];
            animateForward = true;
        } else {
            // Uses the same shift-up insertion at stockIndex as placeHeldCard.
            ++stockSize;

            int k;
            for (k = stockSize - 1; k > stockIndex; --k) {
                if ((stockCards[k - 1][0] & 1) != 0) {
                    stockCards[k][1] = stockCards[k - 1][1];
                    stockCards[k][0] = stockCards[k - 1][0];
                }
            }

            stockCards[k][1] = heldCards[index];
            stockCards[k][0] = 3;
            // For pile 73 the current card moved up one slot, so stockIndex follows it and the
            // returned card sits just below it again.
            if (pile == 73) {
                ++stockIndex;
            }

            fanCount = 1;
            // fanCount stays 0 when stockIndex equals stockSize, so no current card remains after
            // the insert.
            if (stockIndex == stockSize) {
                fanCount = 0;
            }
        }

        // Both waste piles report 72 as the pile to redraw.
        if (pile == 73) {
            --pile;
        }

        dirtyIndex = pile;
    }

    private static void takeCard(int index) {
        // The source pile comes from the selection list, so this runs only after toggleSelection
        // has recorded entry index.
        int pile = selectedPiles[index];
        if (pile < numColumns) {
            heldCards[index] = board[pile][columnSizes[pile] - 1][1];
            board[pile][columnSizes[pile] - 1][0] = 0;
            board[pile][columnSizes[pile] - 1][1] = 0;
            --columnSizes[pile];
            animateBackward = true;
        } else {
            // Pile 72 takes the current entry; pile 73 takes the one below it.
            int start = pile == 72 ? stockIndex : stockIndex - 1;
            heldCards[index] = stockCards[start][1];

            for (int slot = start; slot < stockSize - 1; ++slot) {
                stockCards[slot][1] = stockCards[slot + 1][1];
                stockCards[slot][0] = stockCards[slot + 1][0];
            }

            stockCards[stockSize - 1][1] = 0;
            stockCards[stockSize - 1][0] = 0;
            --stockSize;
            // Taking from below the current card moves the current card down one slot, so
            // stockIndex moves with it and still names the same card.
            if (pile == 73) {
                --stockIndex;
            }

            updateFanCount();
        }

        if (pile == 73) {
            --pile;
        }

        dirtyIndex = pile;
    }

    private static boolean hasNoMoves() {
        int other;
        // A no-move check is made only when the waste is back at its first entry and either
        // dealCount is 2 or the waste is empty; otherwise moves may remain.
        if (stockIndex == 0 && (dealCount == 2 || stockSize == 0)) {
            if ((stockCards[stockIndex][1] & 15) == 13) {
                return false;
            }

            // Reads column 7 directly, so it relies on at least eight columns.
            if (columnSizes[7] == 1 && columnSizes[6] == 1 && (board[7][columnSizes[7] - 1][1] & 15) != 13 && stockIndex == 0) {
                return true;
            }

            int column;
            for (column = 0; column < 7; ++column) {
                // A column's top counts as uncovered only when that column is longer than the next
                // one, or when it is column 6. For example, counts 3 and 2 for columns 0 and 1
                // leave column 0's top uncovered.
                if (columnSizes[column] > 0 && (column != 6 && columnSizes[column] > columnSizes[column + 1] || column == 6)) {
                    // An uncovered top that pairs with the current waste card to make 13, or is a
                    // king itself, still gives a move.
                    if ((board[column][columnSizes[column] - 1][1] & 15) + (stockCards[stockIndex][1] & 15) == 13 || (board[column][columnSizes[column] - 1][1] & 15) == 13) {
                        return false;
                    }

                    if (column != 6) {
                        // Then each later uncovered top is paired with this one, so every pair
                        // among columns 0-6 is tried once.
                        for (other = column + 1; other < 7; ++other) {
                            if (columnSizes[other] > 0 && (other != 6 && columnSizes[other] > columnSizes[other + 1] || other == 6) && (board[column][columnSizes[column] - 1][1] & 15) + (board[other][columnSizes[other] - 1][1] & 15) == 13) {
                                return false;
                            }
                        }
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private static boolean isBoardEmpty() {
        // Only columns 0-6 and the waste count; the foundations and reserve cells are not looked
        // at.
        for (int column = 0; column < 7; ++column) {
            if (columnSizes[column] != 0) {
                return false;
            }
        }

        if (stockSize != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns only the rank; any index of numColumns or above, other than 72, reads the card below
     * the current waste card, as pile 73.
     */
    private static int cardValue(int index) {
        if (index < numColumns) {
            return board[index][columnSizes[index] - 1][1] & 15;
        } else {
            return index == 72 ? stockCards[stockIndex][1] & 15 : stockCards[stockIndex - 1][1] & 15;
        }
    }

    private static int sourceValue() {
        int value = -1;
        // Returns the full card value that the cursor could pick up, or -1; any cursor not matched
        // below, such as -1 or 73, keeps the starting -1.
        if (screenId == 3) {
            return -1;
        } else {
            if (screenId == 41) {
                // On screen 41 the column and row are unpacked from cursorPositions and read
                // without checking flags.
                value = board[cursorPositions[cursorSlot] & 15][cursorPositions[cursorSlot] >> 4][1];
            } else if (cursor < numColumns) {
                // A column top is offered only when its flag bit 2 is set.
                if (columnSizes[cursor] != 0 && (board[cursor][columnSizes[cursor] - 1][0] & 2) == 2) {
                    value = board[cursor][columnSizes[cursor] - 1][1];
                } else {
                    value = -1;
                }
            } else if (cursor >= 74 && cursor <= 77) {
                if ((reserveCards[cursor - 74][0] & 1) != 0) {
                    value = reserveCards[cursor - 74][1];
                } else {
                    value = -1;
                }
            } else if (cursor >= 8 && cursor < 72) {
                int suit = (cursor & 48) >> 4;
                int top;
                if ((top = foundationCounts[suit] - 1) < 0) {
                    return -1;
                }

                value = foundations[suit][top][1];
            } else if (cursor == 72) {
                if (stockSize == 0) {
                    return -1;
                }

                if (stockSide == 1) {
                    // The card below the current one is offered only in gameMode 9, and only while
                    // stockIndex is between 1 and stockSize.
                    if (stockIndex > 0 && stockIndex <= stockSize && gameMode == GAME_STRIP) {
                        value = stockCards[stockIndex - 1][1];
                    } else {
                        value = -1;
                    }
                } else if (stockIndex != stockSize) {
                    value = stockCards[stockIndex][1];
                } else {
                    value = -1;
                }
            }

            return value;
        }
    }

    private static int findNonEmptyColumn(int index) {
        int offset;
        // Searches outward from an empty column, trying the left neighbour before the right one at
        // each distance: from index 3 with columns 2 and 4 both filled, it returns 2. If all
        // columns are empty, or heldCount is not 0, index is returned unchanged.
        if (columnSizes[index] == 0 && heldCount == 0) {
            for (offset = 1; offset < numColumns; ++offset) {
                if (index - offset >= 0 && columnSizes[index - offset] != 0) {
                    return index - offset;
                }

                if (index + offset < numColumns && columnSizes[index + offset] != 0) {
                    return index + offset;
                }
            }

            return index;
        } else {
            return index;
        }
    }

    private static void handleClick() {
        if (cursor == 72 && stockSide == 1) {
            // Each branch first raises a negative bonusScore to 0 when flags2 bit 4 is set.
            if ((flags2 & 4) != 0 && bonusScore < 0) {
                bonusScore = 0;
            }

            // Outside gameMode 9 this always calls drawFromStock. In gameMode 9 it also calls drawFromStock when
            // nothing is selected and the card below the current one is missing or not a king;
            // otherwise that card is toggled.
            if (gameMode != GAME_STRIP || gameMode == GAME_STRIP && selectionCount == 0 && (stockIndex == 0 || (stockCards[stockIndex - 1][1] & 15) != 13)) {
                drawFromStock();
            } else if (stockIndex >= 1) {
                toggleSelection(cursor);
            }

        } else if (cursor == 72 && stockSide == 0) {
            if ((flags2 & 4) != 0 && bonusScore < 0) {
                bonusScore = 0;
            }

            // In gameMode 7 a click on the current waste card does nothing.
            if (gameMode != 7) {
                if (gameMode != GAME_STRIP) {
                    if (heldCount > 0) {
                        recordPending = true;
                    }

                    handleSelect();
                } else {
                    toggleSelection(cursor);
                }
            }
        } else if (cursor != -1) {
            if ((flags2 & 4) != 0 && bonusScore < 0) {
                bonusScore = 0;
            }

            int previous;
            // In gameMode 8, clicking an empty reserve cell with heldCount 0 calls setCroupierMode(1) and
            // stops.
            if (gameMode == GAME_FREECELL && heldCount == 0 && cursor >= 74 && cursor <= 77 && (reserveCards[cursor - 74][0] & 1) == 0) {
                setCroupierMode(1);
            } else {
                // In gameMode 7, isAdjacentMove must pass, and it reads board[cursor], so the
                // cursor is expected to be on a filled column.
                if (gameMode != GAME_STRIP && gameMode != 7 || gameMode == 7 && isAdjacentMove()) {
                    // A column top with bit 1 set but bit 2 clear cannot take a drop: with
                    // heldCount not 0 and a target other than tappedPile, the cursor swaps back to
                    // cursorTarget, the target goes to sourcePile, and setCroupierMode(1) is called.
                    if (cursor < numColumns && columnSizes[cursor] > 0 && (board[cursor][columnSizes[cursor] - 1][0] & 2) == 0 && (board[cursor][columnSizes[cursor] - 1][0] & 1) != 0 && heldCount != 0 && tappedPile != cursor) {
                        previous = cursorTarget;
                        cursorTarget = sourcePile;
                        cursor = previous;
                        pendingCardTap = true;
                        updateCursorTarget(sourcePile);
                        setCroupierMode(1);
                        return;
                    }

                    // The same kind of top with nothing being dragged calls applyTransition(53)
                    // instead of handleSelect.
                    if (cursor < numColumns && columnSizes[cursor] > 0 && (board[cursor][columnSizes[cursor] - 1][0] & 2) == 0 && (board[cursor][columnSizes[cursor] - 1][0] & 1) != 0 && heldCount == 0) {
                        applyTransition(53);
                        revealOnUndo = true;
                        return;
                    }

                    if (heldCount > 0) {
                        recordPending = true;
                    }

                    // The clicked pile is kept in tappedPile before handleSelect, and the check above
                    // compares against it.
                    tappedPile = cursor;
                    handleSelect();
                    return;
                }

                if (gameMode == GAME_STRIP) {
                    toggleSelection(cursor);
                } else if (gameMode == 7) {
                    setCroupierMode(1);
                }
            }

        }
    }

    private static boolean isMoveAllowed(boolean flag) {
        int suit;
        int top;
        // In gameMode 6, with flag set, the first column top having bit 1 without bit 2 is set to
        // flags 3 and redrawn; this counts as the move and ends the search.
        if (gameMode == 6) {
            for (int column = 0; column < numColumns; ++column) {
                if (columnSizes[column] > 0 && (board[column][columnSizes[column] - 1][0] & 2) == 0 && (board[column][columnSizes[column] - 1][0] & 1) != 0 && flag) {
                    board[column][columnSizes[column] - 1][0] = 3;
                    dirtyIndex = column;
                    drawFrame();
                    revealOnUndo = true;
                    return true;
                }
            }
        }

        for (int pile = 0; pile < numColumns; ++pile) {
            if (columnSizes[pile] != 0) {
                suit = (board[pile][columnSizes[pile] - 1][1] & 48) >> 4;
                // A card fits when it is an ace on an empty foundation, or when its full value is
                // one more than the foundation top. Rank sits in the low bits, so the suit has to
                // match too: 0x25 fits on 0x24.
                if ((top = foundationCounts[suit] - 1) < 0 && (board[pile][columnSizes[pile] - 1][1] & 15) == 1 || top >= 0 && board[pile][columnSizes[pile] - 1][1] == foundations[suit][top][1] + 1) {
                    // With flag false this only reports that a move exists. With flag true it
                    // saves the cursor in savedCursor, points cursorTarget at the foundation pile and
                    // cursor at the source, then calls applyTransition(31).
                    if (flag) {
                        savedCursor = cursor;
                        // suit * 16 + 8 builds a foundation pile index whose bits 4-5 give the
                        // suit back: suit 2 gives 40.
                        cursorTarget = suit * 16 + 8;
                        cursor = pile;
                        applyTransition(31);
                    }

                    return true;
                }
            }
        }

        if (gameMode == 6) {
            // Only in gameMode 6 is the current waste card offered, and only when stockIndex is 0
            // to 23.
            if (stockIndex < 24 && stockIndex >= 0) {
                suit = (stockCards[stockIndex][1] & 48) >> 4;
                if ((top = foundationCounts[suit] - 1) < 0 && (stockCards[stockIndex][1] & 15) == 1 || top >= 0 && stockCards[stockIndex][1] == foundations[suit][top][1] + 1) {
                    if (flag) {
                        savedCursor = cursor;
                        cursorTarget = suit * 16 + 8;
                        cursor = 72;
                        applyTransition(31);
                    }

                    return true;
                }
            }
        } else if (gameMode == GAME_FREECELL) {
            for (int cell = 0; cell < 4; ++cell) {
                if ((reserveCards[cell][0] & 1) != 0) {
                    suit = (reserveCards[cell][1] & 48) >> 4;
                    // Because && binds tighter than ||, an ace goes up freely, while any other
                    // reserve card also needs the suits at (suit + 1) % 4 and (suit + 3) % 4 to
                    // hold at least top cards. Moving a 5 onto its 4 (top 3) needs 3 or more on
                    // both.
                    if ((top = foundationCounts[suit] - 1) < 0 && (reserveCards[cell][1] & 15) == 1 || top >= 0 && reserveCards[cell][1] == foundations[suit][top][1] + 1 && foundationCounts[(suit + 1) % 4] >= top && foundationCounts[(suit + 3) % 4] >= top) {
                        if (flag) {
                            savedCursor = cursor;
                            cursorTarget = suit * 16 + 8;
                            cursor = 74 + cell;
                            applyTransition(31);
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean noAdjacentCard() {
        // Passes only at the first waste entry, when no column top has a rank one above or one
        // below the current waste rank; empty columns are skipped and a king and an ace do not
        // count as adjacent.
        if (stockIndex != 0) {
            return false;
        } else {
            for (int column = 0; column < numColumns; ++column) {
                if (columnSizes[column] > 0 && ((board[column][columnSizes[column] - 1][1] & 15) == (stockCards[stockIndex][1] & 15) + 1 || (board[column][columnSizes[column] - 1][1] & 15) == (stockCards[stockIndex][1] & 15) - 1)) {
                    return false;
                }
            }

            return true;
        }
    }

    private static boolean isAdjacentMove() {
        // With no current waste card there is nothing to compare, so the move is refused.
        if (stockIndex == stockSize) {
            return false;
        } else if ((board[cursor][columnSizes[cursor] - 1][1] & 15) != (stockCards[stockIndex][1] & 15) + 1 && (board[cursor][columnSizes[cursor] - 1][1] & 15) != (stockCards[stockIndex][1] & 15) - 1) {
            return false;
        } else {
            return true;
        }
    }

    private static void setTarget(int from, int to, int counter) {
        // counter is stored whatever path follows.
        cardCounter = counter;
        if (from != to) {
            // For different piles, gameMode 9 calls applyTransition(27); other modes record source
            // and target, clear stockSide and heldCount, and call updateCursorTarget with dragging set.
            if (gameMode == GAME_STRIP) {
                applyTransition(27);
            } else {
                queuedPile = to;
                cursorTarget = from;
                stockSide = 0;
                heldCount = 0;
                pendingCardTap = true;
                updateCursorTarget(sourcePile);
            }
        } else {
            cursorTarget = to;
            if (cursorTarget == 72) {
                // In gameMode 9, a first selection on the waste is passed back to toggleSelection,
                // so that waste selection is toggled again before the cursor returns to the waste.
                if (gameMode == GAME_STRIP && selectedPiles[0] == 72) {
                    toggleSelection(selectedPiles[0]);
                }

                stockSide = 0;
                cursorTarget = 72;
                updateCursorTarget(sourcePile);
            } else {
                // For a non-waste pile, the target is kept in highlightPile and undoUsed is
                // cleared before applyTransition(23).
                highlightPile = cursorTarget;
                undoUsed = false;
                applyTransition(23);
            }
        }

    }

    private static void scoreRound() {
        roundBonus = 0;
        roundTotal = 0;
        if ((flags2 & 8) != 0) {
            // With flags2 bit 8 set, the score divided by the per-card amount gives the number of
            // cards scored; with amount p, a score of 52 * p gives 52. gameMode 7 adds 17 to this
            // count.
            cardsScored = score / (cardValues[betLevel] * power(10, difficulty));
            if (gameMode == 7) {
                cardsScored += 17;
            }
        } else {
            score = 0;
            // Without bit 8 the round is treated as a full clear and only the completion bonus
            // counts.
            cardsScored = 52;
        }

        // A full clear (52 cards) earns the completion bonus.
        if (cardsScored >= 52) {
            int level = 4;
            if ((flags2 & 8) != 0) {
                level = difficulty;
            } else {
                // Walks down from level 4 to the highest level marked in bonusTaken, so some entry
                // at 3 or below has to be true.
                do {
                    --level;
                } while (!bonusTaken[level]);

                betLevel = 8;
            }

            // Bonus is costTable[8] * power(10, level) * 1000 / modeScale[gameMode - 6], cut down
            // to a multiple of 10 (12345 becomes 12340).
            roundBonus = costTable[8] * power(10, level) * 1000 / modeScale[gameMode - 6];
            roundBonus -= roundBonus % 10;
            if (difficulty == 0) {
                roundBonus += 500;
            }

            if (gameMode == modeBonus[difficulty] && (flags2 & 8) != 0) {
                roundBonus += roundBonus;
            }
        } else if (cardsScored < targetCards + (gameMode == 7 ? 17 : 0)) {
            score = 0;
        }

        if ((flags2 & 8) != 0) {
            roundTotal = score + roundBonus;
        } else {
            roundTotal = roundBonus;
        }

        // With a zero score the cost is subtracted here and added back below, so bankroll
        // gains just the bonus; a nonzero score adds score + bonus + cost.
        if (score == 0 && (flags2 & 8) != 0) {
            roundTotal -= costTable[betLevel] * power(10, difficulty);
        }

        if ((flags2 & 8) != 0) {
            bankroll += roundTotal + costTable[betLevel] * power(10, difficulty);
        } else {
            bankroll += roundTotal;
            // Without bit 8, betLevel goes back to 0 after being set to 8 for the bonus.
            betLevel = 0;
        }

        int bonus;
        // The running total is capped at nine digits.
        if (bankroll > 999999999) {
            bankroll = 999999999;
        }

        levelUnlocked = false;

        // At most one threshold is passed per round: the lowest untaken level from 1 to 3 that the
        // total reaches is marked and stored in pendingDifficulty, even if a higher one is reached too.
        for (bonus = 1; bonus < 4; ++bonus) {
            if (!bonusTaken[bonus] && bonusThresholds[bonus] <= bankroll) {
                levelUnlocked = true;
                bonusTaken[bonus] = true;
                pendingDifficulty = bonus;
                break;
            }
        }

        if ((flags2 & 8) != 0 || roundBonus > 0) {
            if (gameMode == 7) {
                // Takes back the 17 added for gameMode 7 so the card count can be compared with 28
                // and targetCards.
                cardsScored -= 17;
            }

            if (cardsScored >= 28 || targetCards <= cardsScored) {
                // The test uses score + bonus, but roundTotal is what is stored, so a zero score
                // keeps the cost deducted above.
                if (score + roundBonus > bestScores[gameMode - 6]) {
                    if ((flags2 & 8) != 0) {
                    }

                    bestScores[gameMode - 6] = roundTotal;
                }
            }
        }

    }


    /**
     * Maps direction codes 0..8 to a new cursorTarget, based on the current cursor, gameMode and
     * whether cards are held, then always hands over to updateCursorTarget, which may still
     * rewrite or refuse the choice. Codes 1 and 2 step backward and forward, 3 drops from the top
     * row into a column, 4 and 5 jump to the first and last occupied column, and 6 to 8 head for
     * the stock, cells or foundations.
     */
    private static void moveCursor(int direction) {
        // Kept so that updateCursorTarget can restore it when a drop on the stock is refused.
        int previous = cursor;
        // Starting from cursor means a branch that picks nothing leaves the position unchanged;
        // the glide setup still runs.
        cursorTarget = cursor;
        switch (direction) {
            case 0:
                if (cursor == -1) {
                    break;
                }
                if (cursor < numColumns) {
                    if (gameMode != GAME_STRIP) {
                        // Holding cards goes to code 8, which updateCursorTarget replaces with the
                        // foundation of the held card's suit.
                        if (heldCount > 0) {
                            if (gameMode != GAME_FREECELL) {
                                cursorTarget = 8;
                                break;
                            }
                            cursorTarget = nextEmptyCell(0);
                            break;
                        }
                        if (gameMode != GAME_FREECELL) {
                            cursorTarget = 72;
                        }
                        break;
                    }
                    cursorTarget = 72;
                    break;
                }
                break;
            case 1:
                if (cursor == -1) {
                    cursorTarget = gameMode != GAME_FREECELL ? 72 : 74;
                    break;
                }
                if (cursor < numColumns) {
                    if (gameMode != GAME_STRIP) {
                        if (heldCount == 0) {
                            int col;
                            // Walks left past empty columns (bit 0 clear in slot 0). For example,
                            // cursor 3 with column 2 empty and column 1 filled gives 1.
                            for (col = cursor - 1; col >= 0 && (board[col][0][0] & 1) == 0; col--) {}
                            if (col > -1) {
                                cursorTarget = col;
                                break;
                            }
                            // wrap around to the last non-empty column
                            int last = numColumns;
                            // Pre-decrement starts the scan at numColumns-1. If every column is
                            // empty, last ends at -1 and the target stays on the current cursor.
                            while (--last >= 0 && (board[last][0][0] & 1) == 0) {}
                            if (last > -1) {
                                cursorTarget = last;
                            }
                            break;
                        }
                        // While holding, empty columns stay reachable as drop places, so the step
                        // is a plain wrap: column 0 goes to numColumns-1.
                        cursorTarget = cursor - 1;
                        if (cursorTarget < 0) {
                            cursorTarget = numColumns - 1;
                        }
                        break;
                    }
                    int open;
                    // gameMode 9 asks prevMovableColumn from the column to the left, then again
                    // from 6, and falls back to the stock.
                    if ((open = prevMovableColumn(cursor - 1)) != -1) {
                        cursorTarget = open;
                        break;
                    }
                    int wrapped;
                    if ((wrapped = prevMovableColumn(6)) != -1) {
                        cursorTarget = wrapped;
                        break;
                    }
                    cursorTarget = 72;
                    break;
                }
                // At the stock only the side flag changes: with nothing held, moving back selects
                // the stock pile, and cursorTarget stays 72.
                if (cursor == 72) {
                    if (heldCount == 0) {
                        stockSide = 1;
                    }
                    break;
                }
                if (cursor > 74) {
                    // The cell number passed is 0..3. If no earlier cell accepts the held card,
                    // the target falls back to foundation code 8.
                    if (heldCount != 0) {
                        int cell;
                        if ((cell = prevEmptyCell(cursor - 74)) != -1) {
                            cursorTarget = cell;
                            break;
                        }
                        cursorTarget = 8;
                        break;
                    }
                    int cell;
                    if ((cell = prevOccupiedCell(cursor - 74)) != -1) {
                        cursorTarget = cell;
                    }
                    break;
                }
                if (cursor == 74) {
                    if (heldCount != 0) {
                        int cell;
                        if ((cell = prevEmptyCell(cursor - 74)) != -1) {
                            cursorTarget = cell;
                            break;
                        }
                        cursorTarget = 8;
                        break;
                    }
                    int cell;
                    if ((cell = prevOccupiedCell(cursor - 74)) != -1) {
                        cursorTarget = cell;
                    }
                    break;
                }
                if (heldCount == 0) {
                    int foundation;
                    // cursor >> 4 recovers the foundation index from its code, e.g. 40 >> 4 = 2.
                    if ((foundation = prevFoundation(cursor >> 4)) > -1) {
                        cursorTarget = foundation;
                        break;
                    }
                    if (gameMode != GAME_FREECELL) {
                        cursorTarget = 72;
                        stockSide = 0;
                        break;
                    }
                    int cell;
                    if ((cell = prevOccupiedCell(4)) != -1) {
                        cursorTarget = cell;
                    }
                    break;
                }
                // Holding at a foundation always leaves toward the waste side of the stock, or in
                // gameMode 8 toward a cell that accepts the move.
                stockSide = 0;
                if (gameMode != GAME_FREECELL) {
                    cursorTarget = 72;
                    break;
                }
                cursorTarget = prevEmptyCell(4);
                break;
            case 2:
                if (cursor == -1) {
                    int foundation;
                    // From -1, only an empty hand may move to a foundation; otherwise the cursor
                    // stays at -1.
                    if (heldCount == 0 && (foundation = nextFoundation(0)) != -1) {
                        cursorTarget = foundation;
                    }
                    break;
                }
                if (cursor < numColumns) {
                    if (gameMode != GAME_STRIP) {
                        if (heldCount == 0) {
                            int col;
                            // Mirror of the leftward scan, walking right past empty columns.
                            for (col = cursor + 1; col < numColumns && (board[col][0][0] & 1) == 0; col++) {}
                            if (col < numColumns) {
                                cursorTarget = col;
                                break;
                            }
                            // wrap around to the first non-empty column
                            int first;
                            for (first = 0; first < numColumns && (board[first][0][0] & 1) == 0; first++) {}
                            if (first < numColumns) {
                                cursorTarget = first;
                            }
                            break;
                        }
                        // While holding, step right with wrap: numColumns-1 goes to 0.
                        cursorTarget = cursor + 1;
                        if (cursorTarget >= numColumns) {
                            cursorTarget = 0;
                        }
                        break;
                    }
                    int open;
                    if ((open = nextMovableColumn(cursor + 1)) != -1) {
                        cursorTarget = open;
                        break;
                    }
                    int wrapped;
                    if ((wrapped = nextMovableColumn(0)) != -1) {
                        cursorTarget = wrapped;
                        break;
                    }
                    cursorTarget = 72;
                    break;
                }
                if (cursor != 72 && cursor != 77) {
                    // Cells 74..76 look for a later cell, passing the next cell number (e.g. 75
                    // passes 2).
                    if (cursor >= 74 && cursor < 77) {
                        if (heldCount != 0) {
                            int cell;
                            if ((cell = nextEmptyCell(cursor - 74 + 1)) != -1) {
                                cursorTarget = cell;
                                break;
                            }
                            cursorTarget = 8;
                            break;
                        }
                        int cell;
                        if ((cell = nextOccupiedCell(cursor - 74 + 1)) != -1) {
                            cursorTarget = cell;
                        }
                        break;
                    }
                    if (heldCount == 0) {
                        int foundation;
                        // Scans later foundations for an occupied one. For example, cursor 24
                        // (index 1) with foundation 2 empty and 3 occupied gives (3 << 4) + 8 =
                        // 56.
                        for (foundation = (cursor >> 4) + 1; foundation <= 3 && (foundations[foundation][0][0] & 1) == 0; foundation++) {}
                        if (foundation < 4) {
                            cursorTarget = (foundation << 4) + 8;
                            break;
                        }
                        int cell;
                        if (gameMode == GAME_FREECELL && (cell = nextOccupiedCell(0)) > -1) {
                            cursorTarget = cell;
                        }
                        break;
                    }
                    if (gameMode == GAME_FREECELL) {
                        cursorTarget = nextEmptyCell(0);
                    }
                    break;
                }
                if (gameMode != GAME_STRIP) {
                    // From the stock pile, moving right first reaches the waste if it has cards,
                    // and otherwise jumps to the first occupied foundation.
                    if (stockSide == 1) {
                        if (wasteShown > 0) {
                            stockSide = 0;
                            break;
                        }
                        int foundation;
                        if ((foundation = nextFoundation(0)) > -1) {
                            cursorTarget = foundation;
                        }
                        break;
                    }
                    int foundation;
                    if ((foundation = nextFoundation(0)) > -1) {
                        cursorTarget = foundation;
                        break;
                    }
                    // One held card with no occupied foundation targets 8, which is later resolved
                    // to the card's suit foundation.
                    if (heldCount == 1) {
                        cursorTarget = 8;
                    }
                    break;
                }
                if (stockSide == 1 && wasteShown > 0) {
                    stockSide = 0;
                }
                break;
            case 3:
                {
                    if (gameMode != GAME_STRIP) {
                        switch (cursor) {
                            // Top-row foundation codes map onto the rightmost four columns. With 7
                            // columns, 8 goes to 3, 24 to 4, 40 to 5 and 56 to 6.
                            case 8:
                                cursorTarget = findNonEmptyColumn(numColumns - 4);
                                break;
                            case 24:
                                cursorTarget = findNonEmptyColumn(numColumns - 3);
                                break;
                            case 40:
                                cursorTarget = findNonEmptyColumn(numColumns - 2);
                                break;
                            case 56:
                                cursorTarget = findNonEmptyColumn(numColumns - 1);
                                break;
                            case 72:
                                // The stock pile passes column 0 and the waste passes column 1;
                                // gameMode 7, whose stock sits at stockX 64, passes column 3.
                                if (gameMode != 7) {
                                    if (stockSide == 1) {
                                        cursorTarget = findNonEmptyColumn(0);
                                        break;
                                    }
                                    cursorTarget = findNonEmptyColumn(1);
                                    break;
                                }
                                cursorTarget = findNonEmptyColumn(3);
                                break;
                            case 74:
                            case 75:
                            case 76:
                            case 77:
                                // Cells 74..77 pass columns 0..3.
                                cursorTarget = findNonEmptyColumn(cursor - 74);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    int open;
                    if ((open = nextMovableColumn(0)) != -1) {
                        cursorTarget = open;
                        break;
                    }
                    cursorTarget = 72;
                    break;
                }
            case 4:
                {
                    if (gameMode != GAME_STRIP) {
                        // With an empty hand, jump to the first occupied column, or to the stock
                        // if none is occupied. While holding, column 0 is used even if it is
                        // empty.
                        if (heldCount == 0) {
                            int col;
                            for (col = 0; col < numColumns && (board[col][0][0] & 1) == 0; col++) {}
                            if (col < numColumns) {
                                cursorTarget = col;
                                break;
                            }
                            cursorTarget = 72;
                            break;
                        }
                        cursorTarget = 0;
                        break;
                    }
                    int open;
                    if ((open = nextMovableColumn(0)) != -1) {
                        cursorTarget = open;
                        break;
                    }
                    cursorTarget = 72;
                    break;
                }
            case 5:
                if (heldCount == 0) {
                    int col;
                    for (col = numColumns - 1; col >= 0 && (board[col][0][0] & 1) == 0; col--) {}
                    if (col > -1) {
                        cursorTarget = col;
                    }
                    break;
                }
                // While holding, the last column is chosen even if it is empty, since it is a drop
                // place.
                cursorTarget = numColumns - 1;
                break;
            case 6:
                if (heldCount == 0) {
                    if (gameMode != GAME_FREECELL) {
                        // An empty stock selects the waste side instead of the pile.
                        if (stockIndex == 0) {
                            stockSide = 0;
                        } else {
                            stockSide = 1;
                        }
                        cursorTarget = 72;
                        break;
                    }
                    int cell;
                    if ((cell = nextOccupiedCell(0)) != -1) {
                        cursorTarget = cell;
                    }
                    break;
                }
                if (heldCount == 1 && cursor == 72) {
                    stockSide = 1;
                    cursorTarget = 72;
                }
                break;
            case 7:
                if (gameMode != GAME_STRIP && gameMode != 7) {
                    if (heldCount > 0) {
                        if (gameMode != GAME_FREECELL) {
                            cursorTarget = 8;
                            break;
                        }
                        // The suit index comes from bits 4-5, e.g. held 0x23 gives foundation 2.
                        // The card is sent to the foundation only if its top value plus one equals
                        // it, e.g. a top card of 0x22.
                        int foundation = (heldCards[0] & 0x30) >> 4;
                        int count;
                        if ((count = foundationCounts[foundation]) > 0) {
                            // the held card goes on top of its foundation
                            if (foundations[foundation][count - 1][1] + 1 == heldCards[0]) {
                                cursorTarget = 8;
                                break;
                            }
                            cursorTarget = nextEmptyCell(0);
                            break;
                        }
                        // an ace can start an empty foundation
                        if (1 != heldCards[0] && 17 != heldCards[0] && 33 != heldCards[0] && 49 != heldCards[0]) {
                            cursorTarget = nextEmptyCell(0);
                            break;
                        }
                        cursorTarget = 8;
                        break;
                    }
                    int foundation;
                    // Searching back from past index 3 finds the last occupied foundation.
                    if ((foundation = prevFoundation(4)) > -1) {
                        cursorTarget = foundation;
                    }
                    break;
                }
                if (gameMode == 7) {
                    stockSide = 1;
                    cursorTarget = 72;
                }
                break;
            case 8:
                if (heldCount == 0) {
                    if (gameMode != GAME_FREECELL) {
                        stockSide = 1;
                        cursorTarget = 72;
                        break;
                    }
                    int cell;
                    if ((cell = nextOccupiedCell(0)) != -1) {
                        cursorTarget = cell;
                    }
                    break;
                }
                if (heldCount == 1 && cursorTarget == cursor) {
                    if (gameMode == GAME_FREECELL) {
                        cursorTarget = nextEmptyCell(0);
                        break;
                    }
                    cursorTarget = 72;
                }
                break;
            default:
                break;
        }
        updateCursorTarget(previous);
    }

    private static void updateCursorTarget(int previous) {
        // An empty waste with an empty hand always points the stock cursor at the pile side.
        if (cursorTarget == 72 && wasteShown == 0 && heldCount == 0) {
            stockSide = 1;
        }
        // Repaints the column being left when it is dirty, using handVisible 0 for that one paint
        // and then restoring 1.
        if (cursor != -1 && cursor < numColumns && gameMode != GAME_STRIP && columnOverflow[cursor] > 0) {
            dirtyIndex = cursor;
            handVisible = 0;
            drawFrame();
            handVisible = 1;
        }
        // Position -1 sits at the stock origin without the +4 nudge that the stock slot gets.
        if (cursorTarget == -1) {
            targetX = stockX + offsetX;
            targetY = stockY + offsetY;
        } else if (cursorTarget < numColumns) {
            if (gameMode != GAME_STRIP) {
                if (gameMode == 7) {
                    // skip to the next non-empty column
                    int tries;
                    // In gameMode 7 the target advances with wrap until it reaches an occupied
                    // column. For example, target 5 with columns 5 and 6 empty lands on 0.
                    for (tries = 0; (board[cursorTarget][0][0] & 1) == 0 && tries < numColumns; tries++) {
                        cursorTarget = (cursorTarget + 1) % numColumns;
                    }
                    // Returning here skips applyTransition, so no glide starts and cursorTarget keeps the
                    // value the scan reached.
                    if (tries == numColumns) {
                        return;
                    }
                }
                if (gameMode != GAME_STRIP && columnOverflow[cursorTarget] > 0) {
                    dirtyIndex = cursorTarget;
                }
                // Example for the non-8 layout: column 3 gives 7 + 3*23 + 7 = 83.
                targetX = columnsX + cursorTarget * (cardWidth + cardSpacing) + offsetX;
                targetY = columnsY + offsetY;
                // An occupied column lowers the target onto the top card (stack height minus one
                // card height), offset 8 down and 4 right while holding. An empty column is nudged
                // 4 right.
                if ((board[cursorTarget][0][0] & 1) != 0) {
                    targetY += columnHeights[cursorTarget] - cardHeight;
                    if (heldCount > 0) {
                        targetY += 8;
                    }
                    if (heldCount != 0) {
                        targetX += 4;
                    }
                } else {
                    targetX += 4;
                }
            } else {
                // gameMode 9 places positions diagonally in 12-pixel steps. For example, target 2
                // with columnSizes[2] = 1 gives x = 78 + 12 + 7 + 5 + 5 = 107 and y = 20 + 36 + 5
                // = 61.
                targetX = 78 + (cursorTarget - columnSizes[cursorTarget]) * 12 + offsetX + (cardWidth >> 2) + 5;
                targetY = columnsY + (cursorTarget + columnSizes[cursorTarget]) * 12 + 5;
            }
        } else if (cursorTarget == 72) {
            // Cards picked up from somewhere other than the stock cannot be carried onto it
            // (except in gameMode 7 or with pendingCardTap set), so the target reverts to previous
            // and no glide starts.
            if (heldCount != 0 && sourcePile != 72 && !pendingCardTap && gameMode != 7) {
                cursorTarget = previous;
                return;
            }
            targetX = stockX + offsetX + 4;
            targetY = stockY + offsetY;
            // The waste side lies one card width plus gap to the right of the pile.
            if (stockSide == 0) {
                targetX += cardWidth + cardSpacing;
            }
            if (heldCount > 0 && wasteShown == 1 && autoMove) {
                targetX += 2;
            }
        } else if (cursorTarget >= 74) {
            // Cells sit one card slot apart. For example, cell 76 in the gameMode 8 layout gives x
            // = 3 + 3 + 1 + 21*2 = 49.
            targetX = stockX + 3 + offsetX + (cardWidth + cardSpacing) * (cursorTarget - 74);
            targetY = stockY + offsetY;
        } else {
            if (heldCount > 0) {
                // a held card can only go to the foundation of its suit
                cursorTarget = (((heldCards[0] & 0x30) >> 4) << 4) + 8;
            }
            int foundation = cursorTarget >> 4;
            // Example for the non-8 layout, foundation 2 while holding: 79 + 2*23 + 7 + 4 = 136;
            // with an empty hand, the 4 is taken back off.
            targetX = foundationsX + foundation * (cardWidth + cardSpacing) + offsetX + 4;
            targetY = foundationsY + offsetY;
            if (heldCount == 0) {
                targetX -= 4;
            }
        }
        // A held card is drawn slightly down and right of the slot it hovers over.
        if (heldCount > 0) {
            targetX += 4;
            targetY += 2;
        }
        // The glide starts from where the cursor is currently drawn, so a move begun mid-glide
        // continues from that point.
        startX = drawX;
        startY = drawY;
        // One step per 16 pixels along the longer axis, minus one. dx 83 gives 5 - 1 = 4 steps; dx
        // 10 gives -1, which is raised to 1; no movement leaves -1.
        animSteps = Math.max(Math.abs(targetX - startX), Math.abs(targetY - startY)) / 16;
        animSteps--;
        if (animSteps < 0 && (targetX != startX || targetY != startY)) {
            animSteps = 1;
        }
        applyTransition(6);
    }

    private static void stepCursorAnimation() {
        // Linear interpolation by the fraction (animSteps - animRemaining) / animSteps. For example,
        // startX 10, targetX 90, animSteps 4 and animRemaining 3 give 10 + 1*80/4 = 30. The
        // animSteps test also guards the division.
        if (animRemaining > 0 && animSteps != 0) {
            drawX = startX + (animSteps - animRemaining) * (targetX - startX) / animSteps;
            drawY = startY + (animSteps - animRemaining) * (targetY - startY) / animSteps;
        } else {
            // Once the counter runs out, the cursor snaps to the target and only then is
            // cursorTarget committed to cursor.
            drawX = targetX;
            drawY = targetY;
            cursor = cursorTarget;
        }
        // The counter keeps falling past zero; later calls simply snap to the target again.
        animRemaining--;
        drawFrame();
    }

    private static void setupLayout(boolean reset) {
        // Every call clears hint, undo and menu state and requests a full redraw, whether or not
        // the game is reset.
        frameCounter = 0;
        revealPending = 0;
        backgroundDirty = 1;
        idleFrames = 0;
        liftLevel = 0;
        // gameMode 8 uses smaller cards, 8 columns and 4 cells, and a reset starts the cursor on
        // column 0.
        if (gameMode == GAME_FREECELL) {
            cardWidth = 19;
            cardHeight = 29;
            cardSpacing = 2;
            foundationSpacing = 2;
            columnsX = 5;
            columnsY = 45;
            foundationsX = 91;
            foundationsY = 7;
            stockX = 3;
            stockY = 3;
            offsetX = 1;
            offsetY = 11;
            numColumns = 8;
            columnsY = 45;
            if (reset) {
                cursor = 0;
                cursorTarget = 0;
                drawX = columnsX + offsetX + 4;
                drawY = columnsY + offsetY + 48;
                freePlaces = 4;
            }
        } else {
            cardWidth = 22;
            cardHeight = 33;
            cardSpacing = 1;
            foundationSpacing = 1;
            cardOffsetX = 4;
            columnsX = 7;
            foundationsX = 79;
            foundationsY = 7;
            // Types 6, 7 and 9 move the tableau, stock and foundations. Any other type keeps
            // whatever columnsY, stockX and stockY were last set to.
            switch (gameMode) {
                case 6:
                    columnsY = 52;
                    stockX = 10;
                    stockY = 7;
                    break;
                case 7:
                    columnsY = 52;
                    stockX = 64;
                    stockY = 7;
                    foundationsX = 0;
                    break;
                case 9:
                    columnsY = 20;
                    stockX = 2;
                    stockY = 7;
                    foundationsX = 60;
                    break;
                default:
                    break;
            }
            offsetX = 7;
            offsetY = 20;
            numColumns = 7;
            if (reset) {
                // A reset starts the cursor on the stock, which holds 24 cards: 52 minus the
                // 1+2+...+7 = 28 dealt to seven columns.
                cursor = 72;
                cursorTarget = 72;
                drawX = stockX + offsetX + 4;
                drawY = stockY + offsetY;
                stockIndex = 24;
                stockSize = 24;
                if (gameMode == GAME_STRIP) {
                    discardCount = 0;
                    selectionCount = 0;
                    // gameMode 9 clears both selected entries to -1, meaning nothing is selected.
                    selectedPiles[1] = -1;
                    selectedPiles[0] = -1;
                }
            }
        }
        if (reset) {
            sourcePile = -1;
            heldCount = 0;
            targetCards = 0;
            for (int i = 0; i < numColumns; i++) {
                columnSizes[i] = 0;
                columnOverflow[i] = 0;
            }
            for (int i = 0; i < 4; i++) {
                foundationCounts[i] = 0;
            }
            betLevel = 0;
            historyIndex = 0;
            dealCount = 0;
            stockSide = 1;
            fanCount = 0;
            score = 0;
            historyCount = 0;
            bonusScore = -1;
        } else {
            // Without reset, targetCards grows with betLevel: betLevel 2 gives 12, and gameMode
            // 7 at betLevel 8 gets 36 - 1 = 35.
            targetCards = 4 * (betLevel + 1);
            if (gameMode == 7 && betLevel == 8) {
                targetCards--;
            }
        }
        undoUsed = false;
        queuedPile = -1;
        scoreDirty = 1;
        croupierMode = -1;
        // When restoring, the layout is rebuilt without switching screens.
        if (!autoPlay) {
            setCroupierMode(2);
        }
    }

    // One step of the dealing animation; animRemaining counts down the steps.
    private static void dealStep() {
        // The index arithmetic only lands on columns 0..6 when animSteps is 40, so animSteps -
        // animRemaining runs from 0 at case 40 to 40 at case 0. Cards go out row by row: row 0 to
        // columns 0..6 (cases 40..34), row 1 to columns 1..6 (33..28), and so on up to row 6 in
        // column 6 (13), giving 28 cards in all.
        switch (animRemaining) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Subtraction binds tighter than the shift, so case 3 gives ((40-3-37) << 4) + 8 =
                // 8 and case 0 gives 56, repainting all four foundations in turn.
                dirtyIndex = (animSteps - animRemaining - 37 << 4) + 8;
                break;
            case 4:
                dirtyIndex = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Cases 11..5 set bit 1 on columns[k][k], the last card dealt to column k, for k =
                // 0 (case 11) through 6 (case 5).
                board[animSteps - animRemaining - 29][animSteps - animRemaining - 29][0] |= 2;
                dirtyIndex = animSteps - animRemaining - 29;
                break;
            case 12:
                // The remaining 24 cards fill the stock in one step, after which random is dropped
                // because nothing more is drawn.
                for (int i = 0; i < 24; i++) {
                    stockCards[i][1] = deck[drawRandomCard()];
                    stockCards[i][0] = 1;
                }
                random = null;
                dirtyIndex = 72;
                break;
            case 13:
                board[6][6][0] = 1;
                board[6][6][1] = deck[drawRandomCard()];
                columnSizes[6]++;
                dirtyIndex = 6;
                break;
            case 14:
            case 15:
                // Case 15 gives column 5 and case 14 gives column 6, both at slot 5.
                board[animSteps - animRemaining - 20][5][0] = 1;
                board[animSteps - animRemaining - 20][5][1] = deck[drawRandomCard()];
                columnSizes[animSteps - animRemaining - 20]++;
                dirtyIndex = animSteps - animRemaining - 20;
                break;
            case 16:
            case 17:
            case 18:
                board[animSteps - animRemaining - 18][4][0] = 1;
                board[animSteps - animRemaining - 18][4][1] = deck[drawRandomCard()];
                columnSizes[animSteps - animRemaining - 18]++;
                dirtyIndex = animSteps - animRemaining - 18;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                board[animSteps - animRemaining - 15][3][0] = 1;
                board[animSteps - animRemaining - 15][3][1] = deck[drawRandomCard()];
                columnSizes[animSteps - animRemaining - 15]++;
                dirtyIndex = animSteps - animRemaining - 15;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                board[animSteps - animRemaining - 11][2][0] = 1;
                board[animSteps - animRemaining - 11][2][1] = deck[drawRandomCard()];
                columnSizes[animSteps - animRemaining - 11]++;
                dirtyIndex = animSteps - animRemaining - 11;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                board[animSteps - animRemaining - 6][1][0] = 1;
                board[animSteps - animRemaining - 6][1][1] = deck[drawRandomCard()];
                columnSizes[animSteps - animRemaining - 6]++;
                dirtyIndex = animSteps - animRemaining - 6;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                board[animSteps - animRemaining][0][0] = 1;
                board[animSteps - animRemaining][0][1] = deck[drawRandomCard()];
                columnSizes[animSteps - animRemaining]++;
                dirtyIndex = animSteps - animRemaining;
                break;
            case 40:
                // The deck is built before the first card is drawn, and handVisible 0 is set for
                // the paints of the whole deal.
                resetBoard();
                board[0][0][0] = 1;
                board[0][0][1] = deck[drawRandomCard()];
                columnSizes[0]++;
                dirtyIndex = 0;
                handVisible = 0;
                break;
            default:
                break;
        }
        // Every step repaints before decrementing, so the card placed in this step is shown at
        // once.
        drawFrame();
        animRemaining--;
    }

    // Reads a table of little-endian entry sizes and computes each entry's offset.
    private static void loadIndex(String name, int count) {
        // The arrays are allocated before the read, so a failed read still leaves them sized
        // count.
        entrySizes = new int[count];
        entryOffsets = new int[count];
        indexName = name;
        try {
            InputStream is = CMIDlet.midlet.getClass()
                    .getResourceAsStream("/PSOL" + indexName);
            for (int i = 0; i < count; i++) {
                // Little-endian bytes, e.g. 0x10, 0x02, 0, 0 give 16 + 512 = 528.
                int value = (is.read() & 0xff)
                        + ((is.read() & 0xff) << 8)
                        + ((is.read() & 0xff) << 16)
                        + ((is.read() & 0xff) << 24);
                entrySizes[i] = value;
            }
            // data starts right after the size table
            entryOffsets[0] = count * 4;
            for (int i = 1; i < count; i++) {
                entryOffsets[i] = entryOffsets[i - 1] + entrySizes[i - 1];
            }
            is.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void clearIndex() {
        // Drops the table so that later lookups must call loadIndex again.
        indexName = null;
        entrySizes = null;
        entryOffsets = null;
    }

	/**
	 * Draws the current state into bufferGraphics and may call applyTransition; one call equals
	 * one frame, and the actual screen flush is left to the caller.
	 */
	private void renderState(Graphics graphics) {
		Graphics graphics2;
		graphics2 = SolitaireCanvas.screenGraphics;
		// Resets the clip to the full 176x220 screen so a narrow clip left by the previous frame
		// cannot hide this frame's drawing.
		graphics2.setClip(0, 0, 176, 220);
		try {
			switch (screenId) {
			case 1:
				introFrame++;
				// Clears the screen only on the frame where introFrame reaches zero after the
				// increment, that is, when the intro was entered with introFrame at -1.
				if (introFrame == 0) {
					graphics2.setClip(0, 0, 176, 220);
					graphics2.setColor(0);
					graphics2.fillRect(0, 0, 176, 220);
				}
				paintIntro(graphics2);
				// After the frame where introFrame reaches 44, loading state 21 takes over and the
				// splash image reference is dropped so it can be freed.
				if (introFrame > 43) {
					applyTransition(21);
					logoImage = null;
				}
				// the intro skips the frame counter
				return;
			case 2:
				drawFrame();
				// With bit 64 set, the hint is computed once at hintTimer 15 and drawn on frames
				// 16 to 74, about 59 frames.
				if ((flags2 & 64) != 0) {
					hintTimer++;
					if (hintTimer == 15)
						updateHint();
					if (hintTimer > 15 && hintTimer < 75)
						paintHint(SolitaireCanvas.screenGraphics);
				}
				syncTickSnapshot();
				// A menu request is honoured only here, after the board has been drawn;
				// nextState 2 lets the menu return to play.
				if (menuRequested) {
					nextState = 2;
					applyTransition(11);
					menuRequested = false;
				}
				break;
			case 3:
				// While dealing, only gameMode 6 has a per-frame step here; other types just wait
				// for animRemaining to go negative.
				if (animRemaining >= 0) {
					switch (gameMode) {
					case 6:
						dealStep();
						break;
					default:
						break;
					}
					break;
				}
				// Column scores are rebuilt for every game type except 9 once the deal finishes.
				if (gameMode != GAME_STRIP)
					for (int localLoopIdx = 0; localLoopIdx < numColumns; localLoopIdx++)
						layoutColumn(localLoopIdx);
				dirtyIndex = -1;
				handVisible = 1;
				// With bit 8 set, a new game shows the help screen (42) for an unseen topic or the
				// summary (25) otherwise; coming from state 36 skips help and starts play.
				if ((flags2 & 8) != 0) {
					if (nextState != 36) {
						betLevel = 0;
						if (!helpSeen[difficulty]) {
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
				animSteps = 1;
				hintCounts = null;

				break;
			case 4:
				// The animation step depends on the game type (9 or not) and on whether a repeated
				// move is running.
				if (animRemaining >= 0) {
					if (gameMode != GAME_STRIP) {
						if (!undoing) {
							stepDrawCard();
						} else {
							stepReturnCard();
						}
					} else if (!undoing) {
						animateWasteCard();
					} else {
						stepDeal();
					}
					break;
				}

				// the tutorial waits on these steps
				if (autoPlay && tutorialSteps[tutorialIndex][0] == 2
						&& (tutorialSteps[tutorialIndex][2] == 53 || tutorialSteps[tutorialIndex][2] == 48)) {
					break;
				}

				// An empty, hidden waste is first revealed and the cursor moved to pile 72; the
				// state stays unchanged so the next frame re-checks.
				if (stockSide == 0 && fanCount == 0) {
					stockSide = 1;
					cursorTarget = 72;
					updateCursorTarget(sourcePile);
					break;
				}

				// && binds tighter than ||, so this is (type 7 with no adjacent card) or (type 9
				// with no moves); either leads to the no-moves screen 35.
				if (gameMode == 7 && noAdjacentCard() || gameMode == GAME_STRIP && hasNoMoves()) {
					applyTransition(35);
					break;
				}

				applyTransition(2);
				break;
			case 5:
				if (animRemaining >= 0 && animRemaining <= 5)
					stepRedeal();
				break;
			case 6:
				if (animRemaining >= 0) {
					stepCursorAnimation();
					break;
				}

				// A pending tap is handled before repeated moves, so at most one tap is processed
				// per frame.
				if (pendingCardTap) {
					handleSelect();
					pendingCardTap = false;
					break;
				}

				// A repeat with cardCounter 0 goes to state 4; otherwise dealCount goes down
				// by one and state 5 selects the next pile.
				if (undoing) {
					if (cardCounter == 0) {
						applyTransition(4);
					} else {
						dealCount--;
						applyTransition(5);
					}
					break;
				}

				applyTransition(2);
				break;
			case 7:
				if (gameMode != GAME_STRIP) {
					if (animRemaining >= 0) {
						stepPickUp();
						break;
					}

					if (undoing) {
						// Pre-decrement: with cardCounter 3 the next count is 2, still positive,
						// so the cycle loops through state 9; at 1 it drops to 0 and falls
						// through.
						--cardCounter;
						if (cardCounter > 0) {
							applyTransition(9);
							break;
						}
					}

					// Reads as (queuedPile != -1 && !pendingCardTap) || undoing: a queued pile
					// or a repeat schedules an automatic tap on that pile and clears the queue.
					if (queuedPile != -1 && !pendingCardTap || undoing) {
						pendingCardTap = true;
						cursorTarget = queuedPile;
						recordPending = true;
						updateCursorTarget(sourcePile);
						queuedPile = -1;
						break;
					}

					// Game type 7 always follows with an automatic tap on pile 72, with the waste
					// hidden first.
					if (gameMode == 7) {
						pendingCardTap = true;
						cursorTarget = 72;
						stockSide = 0;
						recordPending = true;
						updateCursorTarget(sourcePile);
						queuedPile = -1;
						break;
					}

					applyTransition(2);
					break;
				}
				applyTransition(2);
				break;
			case 8:
				if (animRemaining >= 0) {
					stepPutDown();
					break;
				}

				// Won when all four foundations hold 13 cards, or in game type 7 when 52 cards are
				// cleared.
				if (((foundationCounts[0] == 13 && foundationCounts[1] == 13 && foundationCounts[2] == 13 && foundationCounts[3] == 13)) || (gameMode == 7 && stockSize == 52)) {
					clearKeys();
					applyTransition(43);
					break;
				}

				// Reads as (step target 53 with revealPending at 0) or target 48; the state is held
				// until the tutorial moves on.
				if (autoPlay && tutorialSteps[tutorialIndex][0] == 2
						&& (tutorialSteps[tutorialIndex][2] == 53 && revealPending == 0 || tutorialSteps[tutorialIndex][2] == 48)) {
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
				if (animRemaining >= 0) {
					liftTopCard();
					break;
				}

				if (undoing) {
					--cardCounter;
					if (cardCounter > 0) {
						applyTransition(9);
						break;
					}
				}

				if (queuedPile != -1 && !pendingCardTap) {
					pendingCardTap = true;
					cursorTarget = queuedPile;
					updateCursorTarget(sourcePile);
					queuedPile = -1;
					break;
				}

				applyTransition(2);
				break;
			case 10:
				if (animRemaining >= 0) {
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
				if (overlayDirty == 1 || menuDirty == 1 || hintCount == 1) {
					drawMenu();
				}

				if (hintCount == 0 || hintCount == 2 || hintCount == 4 || hintCount == 3 || hintCount == 6 || hintCount == 5) {
					// The strip behind the upper arrow is restored from the background before the
					// panel is redrawn, so an arrow drawn at a different bounce offset does not
					// leave trails.
					SolitaireCanvas.screenGraphics.setClip(28, 80, 120, 14);
					SolitaireCanvas.screenGraphics.drawRegion(backBuffer, 28, 80, 120, 14, ml, 28, 80, 20);
					drawPanel(28, 80, 120, 98, true);
					// menuRow is the index within the current menu, e.g. drawOffsetX 7 in a
					// menu starting at 5 gives 2.
					menuRow = drawOffsetX - menuRanges[hintCount][0];
					// scroll arrows only for lists of five or more entries
					if (hintCount != 6 && hintCount != 5 && menuRanges[hintCount][1] - menuRanges[hintCount][0] >= 5) {
						// The upper arrow moves with arrowOffset: at offset 0 it sits at y 90, at
						// offset 4 at y 86.
						arrows.paintFrame(SolitaireCanvas.screenGraphics, 2, 88, 80 - bounceOffset + 10, 0, 0, 0);
					}
					// Menu 5 is a short list, so its panel is 56 high and its bottom strip is at y
					// 122; other menus use a 98-high panel ending at the strip at y 164.
					if (hintCount == 5) {
						SolitaireCanvas.screenGraphics.setClip(28, 122, 120, 14);
						SolitaireCanvas.screenGraphics.drawRegion(backBuffer, 28, 122, 120, 14, ml, 28, 122, 20);
						drawPanel(28, 80, 120, 56, true);
					} else {
						SolitaireCanvas.screenGraphics.setClip(28, 164, 120, 14);
						SolitaireCanvas.screenGraphics.drawRegion(backBuffer, 28, 164, 120, 14, ml, 28, 164, 20);
						drawPanel(28, 80, 120, 98, true);
						if (hintCount != 6 && menuRanges[hintCount][1] - menuRanges[hintCount][0] >= 5) {
							arrows.paintFrame(SolitaireCanvas.screenGraphics, 3, 88, 178 + bounceOffset - 10, 0, 0, 0);
						}
					}
					// Advances the bounce after both arrows are drawn, so the new offset takes
					// effect next frame.
					updateBounce();
				}

				break;
			case 13:
				if (animRemaining >= 0) {
					animateFlip();
					break;
				}

				// After the flip animation, play resumes with menu 2 selected.
				applyTransition(2);
				setCroupierMode(2);

				break;
			case 21:
				if (animRemaining >= 0) {
					initStage();

					SolitaireCanvas.screenGraphics.setClip(0, 0, 176, 220);
					SolitaireCanvas.screenGraphics.setColor(0x000000);
					SolitaireCanvas.screenGraphics.fillRect(0, 0, 176, 220);
					// The bar shows finished steps, e.g. animSteps 5 and animRemaining 5 draws 0 of 5
					// on the first frame.
					drawProgressBar(SolitaireCanvas.screenGraphics, animSteps - animRemaining, animSteps, 210);
					fontSmall.palette = 1;
					fontSmall.drawString(SolitaireCanvas.screenGraphics, strings[33].toUpperCase(), 20, 200, 20);
					fontSmall.palette = 0;

					animRemaining--;
				} else {
					// mirror the jukebox sound setting into the option bits
					if (JukeboxCanvas.soundOn) {
						flags2 |= 0x10;
					} else {
						// The mask clears only bit 0x10 and leaves every other option bit
						// unchanged.
						flags2 &= 0xffffffef;
					}
					applyTransition(54);
					playSound(0);
				}

				break;
			case 22:
				if (animRemaining >= 0) {
					stepDealOut();
					break;
				}

				// Once loading is done, menu 0 is selected from the top before state 33 runs.
				setCroupierMode(0);
				selectionCount = 0;
				applyTransition(33);
				break;
			case 23:
				if (animRemaining >= 0) {
					stepHighlight();
					break;
				}

				applyTransition(2);
				break;
			case 24:
				if (animRemaining >= 0) {
					drawFrame();
					animRemaining--;
					break;
				}

				if (pairMatched) {
					applyTransition(22);
					pairMatched = false;
					break;
				}
				// Toggles the destination then the source of the last move, drawing after each so
				// both changes are painted.
				toggleSelection(selectedPiles[1]);
				drawFrame();
				final int savedStockSide = stockSide;
				// When the source was the waste pile 72, stockSide is cleared only during that
				// toggle and then restored.
				if (selectedPiles[0] == 72) {
					stockSide = 0;
				}
				toggleSelection(selectedPiles[0]);
				stockSide = savedStockSide;

				drawFrame();
				applyTransition(2);
				break;
			case 25:
				if (overlayDirty == 1)
					drawSummary();
				break;
			case 26:
				// The static title and arrow are drawn only when menuDirty is set, then the flag
				// is cleared so later frames skip them.
				if (menuDirty == 1) {
					SolitaireCanvas.screenGraphics.setClip(0, 0, 176, 220);
					SolitaireCanvas.screenGraphics.drawImage(backBuffer, 0, 0, 0);
					fontMiddle.palette = 0;

					drawLabel(fontMiddle, strings[28].toUpperCase(), true);

					drawArrow(-1, false);
					menuDirty = 0;
				}
				// The animation area is restored from the background every frame so the previous
				// animation frame is erased.
				SolitaireCanvas.screenGraphics.setClip(13, 86, 97, 62);
				SolitaireCanvas.screenGraphics.drawImage(backBuffer, 0, 0, 0);

				dialogAnim.paint(SolitaireCanvas.screenGraphics);
				// A finished animation 2 restarts animation 0, and the button is drawn only while
				// the animation is in state 0.
				if (dialogAnim.state == 2 && dialogAnim.isFinished()) {
					dialogAnim.setAnimation(0);
				} else if (dialogAnim.state == 0) {
					SolitaireCanvas.screenGraphics.setClip(0, 0, 176, 220);
					drawButton(SolitaireCanvas.screenGraphics, fontSmall7, 0, strings[111].toUpperCase(), 2, 3, 4, true, 0);
				}
				break;
			case 27:
				if (animRemaining >= 0) {
					stepCollect();
					break;
				}

				moveCursor(2);
				break;
			case 30:
				if (animRemaining >= 0) {
					// animRemaining counts down, so these run in the order 3, 2, 1, 0: prepare the
					// background, release the splash, load sprites, then start or resume the game.
					switch (animRemaining) {
					case 0:
						setupLayout(!hasItem);
						break;
					case 1:
						loadSprites();
						break;
					case 2:
						releaseSplash();
						break;
					case 3:
						SolitaireCanvas.screenGraphics.setClip(0, 0, 176, 220);

						releaseSplash();

						// The key-help picture is loaded into a temporary sprite, painted into the
						// background once and dropped again, with the second frame added for game
						// types other than 7 and 9.
						if (showKeysHelp[gameMode - 6]) {
							if (keysSprite == null) {
								keysSprite = new Sprite();
								keysSprite.load("/keys.bsprite", true);
							}
							bufferGraphics.setClip(0, 0, 176, 220);
							bufferGraphics.setColor(0x080C25);
							bufferGraphics.fillRect(0, 0, 176, 220);
							keysSprite.paintFrame(bufferGraphics, 0, 80, 80, 0, 0, 0);
							if (gameMode != GAME_STRIP && gameMode != 7) {
								keysSprite.paintFrame(bufferGraphics, 1, 80, 80, 0, 0, 0);
							}
							keysSprite = null;
						} else {
							bufferGraphics.setClip(0, 0, 176, 220);
							bufferGraphics.setColor(0x000000);
							bufferGraphics.fillRect(0, 0, 176, 220);
						}
						break;
					default:
						break;
					}
					SolitaireCanvas.screenGraphics.drawImage(backBuffer, 0, 0, 0);
					drawProgressBar(SolitaireCanvas.screenGraphics, animSteps - animRemaining, animSteps, 210);
					// The loading text appears only once animRemaining is below 5.
					if (animRemaining < 5) {
						fontSmall.palette = 1;
						fontSmall.drawString(SolitaireCanvas.screenGraphics, strings[33], 20, 200, 20);
						fontSmall.palette = 0;
					}
					--animRemaining;
				}

				if (showKeysHelp[gameMode - 6]) {
					if (animRemaining < 0) {
						SolitaireCanvas.screenGraphics.drawImage(backBuffer, 0, 0, 0);
						// Visible on 5 of every 10 frames, making the prompt blink while the
						// key-help screen waits.
						if ((frameCounter % 10) < 5) {
							fontMiddle.palette = 0;
							fontMiddle.drawString(SolitaireCanvas.screenGraphics, strings[143], 88, 189, 17);
						}
					}
				} else {
					if (animRemaining < 0) {
						// Without key help, animRemaining restarts at 5; one more pass decrements it to
						// 4, which triggers the hand-off below.
						animRemaining = 5;
					}
				}

				// The hand-off runs only when animRemaining equals 4 after this frame's work.
				if (animRemaining == 4) {
					clearKeys();
					textPage = 0;
					// Key help is shown only once per game type.
					showKeysHelp[gameMode - 6] = false;
					// A resumed game rebuilds column scores and goes straight to play with menu 2;
					// a new game goes to state 3 to deal.
					if (hasItem) {
						if (gameMode != GAME_STRIP)
							for (int localLoopIdx = 0; localLoopIdx < numColumns; localLoopIdx++)
								layoutColumn(localLoopIdx);
						nextState = 2;
						endTurn();
						drawOffsetX = menuRanges[2][0];
						hintCount = 2;
						applyTransition(2);
					} else {
						applyTransition(3);
					}
				}
				break;
			case 31:
				if (animRemaining >= 0) {
					stepHandOver();
					break;
				}

				// Only piles with an index below numColumns are columns with a score to refresh.
				if (cursor < numColumns) {
					layoutColumn(cursor);
				}

				if (stockSide == 0 && cursor == 72 && savedCursor == 72) {
					stockSide = 1;
					handVisible = 1;
					// The waste is placed 4 pixels below the end of the pile area.
					drawX = stockX + offsetX + 4;
					drawFrame();
				}
				// On a win, stateChanged is set and menuRequested cleared so no menu opens over the win
				// screen.
				if (((foundationCounts[0] == 13 && foundationCounts[1] == 13 && foundationCounts[2] == 13 && foundationCounts[3] == 13)) || (gameMode == 7 && stockSize == 52)) {
					stateChanged = true;
					drawFrame();
					menuRequested = false;
					clearKeys();
					applyTransition(43);
					break;
				}

				if (autoPlay && tutorialSteps[tutorialIndex][0] == 2 && tutorialSteps[tutorialIndex][2] == 48) {
					break;
				}

				// The destination becomes the current pile, and nextState 31 tells state 33 to
				// run isMoveAllowed afterwards.
				cursor = savedCursor;
				nextState = 31;
				applyTransition(33);
				break;
			case 33:
				if (animRemaining >= 0) {
					// The first step, where animRemaining equals animSteps, forces a full redraw.
					if (animRemaining == animSteps)
						scoreDirty = 1;
					drawFrame();
					// At step 10 the hand cursor restarts animation 2 at (148, 201) and is then
					// painted on each remaining step.
					if (animRemaining == 10) {
						particleAnim.frameIndex = -1;
						particleAnim.setAnimation(2);
						particleAnim.setPosition(148, 201);
					}
					particleAnim.paint(SolitaireCanvas.screenGraphics);

					animRemaining--;
					break;
				}

				scoreDirty = 1;
				if (gameMode == 7) {
					if (noAdjacentCard()) {
						applyTransition(35);
						break;
					}
					cursorTarget = tappedPile;
					updateCursorTarget(tappedPile);
					break;
				}

				if (gameMode == GAME_STRIP) {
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

					if (cursor < numColumns) {
						moveCursor(2);
						break;
					}

					applyTransition(2);
					break;
				}

				if (nextState != 31) {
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
					fontMiddle.wrapText(strings[59]);
					// The panel is the wrapped text height plus 20, and the second line is
					// anchored BOTTOM|HCENTER (33) 5 pixels above the panel's bottom.
					int h = Sprite.wrappedHeight + 20;
					drawPanel(1, 90, 172, h);

					fontMiddle.palette = 1;
					fontMiddle.drawWrapped(SolitaireCanvas.screenGraphics, strings[59], 88, 95, 17);
					fontSmall.palette = 1;
					fontSmall.drawWrapped(SolitaireCanvas.screenGraphics, strings[44], 88,
							(90 + h - 5), 33);
					fontSmall.palette = 0;
				}
				break;
			case 36:
			case 39:
			case 55:
				if (overlayDirty == 1) {
					drawFrame();
					drawPanel(1, 180, 173, 40);
					fontMiddle.palette = 1;
					// Selects the prompt text: state 39 uses 57, 36 uses 51, and 55 uses 144.
					final int k = (screenId == 39) ? 57 : ((screenId == 36) ? 51 : 144);
					fontMiddle.drawWrapped(SolitaireCanvas.screenGraphics, strings[k].toUpperCase(), 88, 185,
							17);

					fontMiddle.palette = 0;
					drawLabel(fontMiddle, strings[53].toUpperCase(), false);

					drawLabel(fontMiddle, strings[52].toUpperCase(), true);

					// Overlay panels are drawn once and the flag is cleared, so they stay on
					// screen without redrawing each frame.
					overlayDirty = 0;
				}
				break;
			case 37:
				if (overlayDirty == 1) {
					SolitaireCanvas.screenGraphics.setClip(0, 0, 176, 220);
					drawPanel(1, 180, 173, 40);
					fontMiddle.palette = 1;
					fontMiddle.drawWrapped(SolitaireCanvas.screenGraphics, strings[40].toUpperCase(), 88, 185, 17);

					fontMiddle.palette = 0;
					drawLabel(fontMiddle, strings[53].toUpperCase(), false);

					drawLabel(fontMiddle, strings[52].toUpperCase(), true);

					overlayDirty = 0;
				}
				break;
			case 38:
				if (overlayDirty == 1) {
					// The board is redrawn under this panel only when textPage is 0.
					if (textPage == 0) {
						drawFrame();
					}
					SolitaireCanvas.screenGraphics.setClip(0, 0, 176, 220);
					drawPanel(1, 180, 173, 40);
					fontMiddle.palette = 1;
					fontMiddle.drawWrapped(SolitaireCanvas.screenGraphics, strings[55].toUpperCase(), 88, 185, 17);

					fontMiddle.palette = 0;
					drawLabel(fontMiddle, strings[53].toUpperCase(), false);

					drawLabel(fontMiddle, strings[52].toUpperCase(), true);

					overlayDirty = 0;
				}
				break;
			case 40:
				if (overlayDirty == 1) {
					SolitaireCanvas.screenGraphics.setClip(0, 0, 176, 220);
					drawPanel(1, 180, 173, 40);
					fontMiddle.palette = 1;
					fontMiddle.drawWrapped(SolitaireCanvas.screenGraphics, strings[58].toUpperCase(), 88, 185, 17);

					drawLabel(fontMiddle, strings[53].toUpperCase(), false);

					drawLabel(fontMiddle, strings[52].toUpperCase(), true);

					fontMiddle.palette = 0;
					overlayDirty = 0;
				}
				break;
			case 42:
				handVisible = 0;
				drawFrame();
				if ((flags2 & 1) == 0) {
					drawCroupier();
				}
				// Every 150 frames the help page advances; after page 1, board redraw is requested
				// and the summary screen 25 follows.
				if (frameCounter == 150) {
					frameCounter = 0;
					if (helpPage < 1) {
						helpPage++;
					}
					else {
						handVisible = 1;
						clearKeys();
						applyTransition(25);
					}
				}
				// Help rows are indexed difficulty * 2 + helpPage, e.g. difficulty 1 page 1 uses layout
				// row 3 and text 86.
				drawLabelButton(SolitaireCanvas.screenGraphics, fontSmall7, 0, strings[83 + difficulty * 2 + helpPage],
						helpLayout[difficulty * 2 + helpPage][0], helpLayout[difficulty * 2 + helpPage][1],
						helpLayout[difficulty * 2 + helpPage][2], false, 32, helpLayout[difficulty * 2 + helpPage][3]);
				break;
			// Each of the four cardSetAnim animations plays once, one foundation further right
			// each time; after the fourth, screen 44 follows.
			case 43:
				screenGraphics.setClip(0, 0, 176, 220);
				cardSetAnim.paint(screenGraphics);
				if (cardSetAnim.isFinished()) {
					winAnimStep++;
					if (winAnimStep == 4) {
						clearKeys();
						applyTransition(44);
						winAnimStep = 0;
					} else {
						cardSetAnim.delay = -1;
						cardSetAnim.frameIndex = -1;
						cardSetAnim.setAnimation(winAnimStep);
						cardSetAnim.setPosition(foundationsX + winAnimStep * (cardWidth + cardSpacing), foundationsY + 80);
					}
				}
				break;
			// The panel applyTransition(44) drew is redrawn every frame, and its message is shown
			// for 10 of every 20 frames.
			case 44:
				screenGraphics.setClip(0, 0, 176, 220);
				drawPanel(1, 0x0052, 0x00ad, 0x0026);
				if (frameCounter % 20 < 10) {
					fontSmall.palette = 1;
					fontSmall.drawWrapped(screenGraphics, strings[44], 0x0058, 0x006d, 0x11);
					fontSmall.palette = 0;
				}
				break;
			case 45:
				if (animRemaining >= 0) {
					SolitaireCanvas.screenGraphics.setClip(0, 0, 176, 220);
					SolitaireCanvas.screenGraphics.setColor(0x000000);
					SolitaireCanvas.screenGraphics.fillRect(0, 0, 176, 220);

					drawProgressBar(SolitaireCanvas.screenGraphics, animSteps - animRemaining, animSteps, 210);
					fontSmall.palette = 1;
					fontSmall.drawString(SolitaireCanvas.screenGraphics, strings[33], 20, 200, 20);
					fontSmall.palette = 0;

					// animRemaining counts down: 3 collects garbage, 2 frees the splash and sprites, 1
					// loads the splash again, and 0 picks the menu to return to.
					switch (animRemaining) {
					case 3:
						System.gc();
						break;
					case 2:
						releaseSplash();
						releaseSprites();
						System.gc();
						break;
					case 1:
						loadSplashSafely();
						menuRequested = false;
						break;
					case 0:
						if (nextState == 28) {
							hintCount = 1;
							drawOffsetX = gameMode;
						} else if (nextState == 26) {
							hintCount = 0;
							drawOffsetX = 1;
						} else {
							// A pending state 34 is entered here, and pendingScreen is set to 11 for
							// afterwards.
							if (pendingScreen == 34) {
								applyTransition(34);
								pendingScreen = 11;
							} else {
								if (inGame != 0) {
									hintCount = 1;
									drawOffsetX = gameMode;
								} else {
									hintCount = 0;
									drawOffsetX = 1;
								}
							}
						}
						break;
					default:
						break;
					}
					--animRemaining;
					break;
				}

				// Coming from state 46 or after a level is unlocked leads to state 56; otherwise
				// inGame is set and the menu opens. The unlock flag is cleared either way.
				if (nextState == 46) {
					applyTransition(56);
				} else if (levelUnlocked) {
					applyTransition(56);
				} else {
					inGame = 1;
					applyTransition(11);
				}
				levelUnlocked = false;
				break;
			case 49:
				if (overlayDirty == 1) {
					SolitaireCanvas.screenGraphics.setClip(0, 0, 176, 220);
					SolitaireCanvas.screenGraphics.drawImage(backBuffer, 0, 0, 20);
					drawMenu();
					drawPanel(1, 180, 173, 40, false);
					fontMiddle.palette = 1;
					fontMiddle.drawString(SolitaireCanvas.screenGraphics, strings[47].toUpperCase(), 88, 185, 17);
					fontMiddle.palette = 0;

					drawLabel(fontMiddle, strings[28].toUpperCase(), true);

					drawArrow(-1, false);

					overlayDirty = 0;
				}
				break;
			case 50:
				if (overlayDirty == 1) {
					SolitaireCanvas.screenGraphics.setClip(0, 0, 176, 220);
					SolitaireCanvas.screenGraphics.setColor(0x000000);
					SolitaireCanvas.screenGraphics.fillRect(0, 0, 176, 220);

					drawPanel(1, 85, 174, 36);
					fontMiddle.palette = 0;
					// Anchor 3 (HCENTER|VCENTER) centres the text on (88, 103).
					fontMiddle.drawWrapped(SolitaireCanvas.screenGraphics, strings[125].toUpperCase(), 88,
							103, 3);

					drawLabel(fontMiddle, strings[53].toUpperCase(), false);

					drawLabel(fontMiddle, strings[52].toUpperCase(), true);

					overlayDirty = 0;
				}
				break;
			case 53:
				if (animRemaining >= 0) {
					stepFlipCard();
					break;
				}

				applyTransition(2);
				break;
			case 54:
				SolitaireCanvas.screenGraphics.setColor(0x000000);
				SolitaireCanvas.screenGraphics.fillRect(0, 0, 176, 220);
				SolitaireCanvas.screenGraphics.drawImage(backBuffer, 0, 0, 20);
				// Blinks the prompt on 5 of every 10 frames, using palette 2 on this screen.
				if ((frameCounter % 10) < 5) {
					fontMiddle.palette = 2;
					fontMiddle.drawWrapped(SolitaireCanvas.screenGraphics, strings[143].toUpperCase(), 88, 110, 3);
				}
				break;
			case 63:
				// Clearing active is the only effect of this state.
				isMuted = false;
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

	// Moves bounceOffset back and forth between 0 and 3
	private static void updateBounce() {
		// Direction 1 counts up and any other value counts down; passing an end clamps and flips,
		// so from 0 going up the values run 1,2,3,3,2,1,0,0,1, repeating each end value once.
		if (bounceDirection == 1) {
			bounceOffset++;
			if (bounceOffset > 3) {
				bounceOffset = 3;
				bounceDirection = 0;
			}
		} else {
			bounceOffset--;
			if (bounceOffset < 0) {
				bounceOffset = 0;
				bounceDirection = 1;
			}
		}
	}

	// Draw waste pile
	private static void drawStock() {
		// The clip covers the pile cell and the first fan card beside it, with 2 extra pixels of
		// height for the offset layers.
		bufferGraphics.setClip(stockX, stockY, 2 * cardWidth + cardOffsetX,
				cardHeight + 2);
		drawBackground(bufferGraphics);
		// fanCount gives how many face-up cards to fan; they are the entries just above the pile,
		// from stockIndex + fanCount - 1 down to stockIndex.
		wasteShown = fanCount;
		int fanned = wasteShown;
		int fanSlot = 0;
		int top = stockIndex + wasteShown;
		// The highest entry is drawn leftmost and each next one 8 px further right; e.g.
		// stockIndex 5, fanCount 3 draws entries 7, 6, 5 at offsets 0, 8, 16.
		for (int i = top; --i >= top - fanned;)
			drawIcon(bufferGraphics, stockCards[i][1] - 1, stockX
					+ (cardWidth + cardOffsetX) + (8 * fanSlot++), stockY,
					(stockCards[i][0] & 0x4) != 0);

		// The pile is drawn only when it has entries, entry 0 is flagged occupied and chainCount
		// is not 1.
		if (stockIndex != 0
				&& (stockCards[0][0] & 0x1) != 0
				&& (chainCount != 1)) {
			// Extra layers mark depth: one at 8 or more cards, two at 16 or more. With stockIndex
			// 20 the shift is 19 >> 3 = 2, so layers sit at 0 and 1 and the top at 2.
			if (stockIndex >= 16)
				drawIcon(bufferGraphics, 13, stockX
						+ ((stockIndex - 1) >> 3) - 2, stockY
						+ ((stockIndex - 1) >> 3) - 2, false);

			if (stockIndex >= 8)
				drawIcon(bufferGraphics, 13, stockX
						+ ((stockIndex - 1) >> 3) - 1, stockY
						+ ((stockIndex - 1) >> 3) - 1, false);

			// In gameMode 9 the top entry is painted with its own icon; otherwise icon 13 is used.
			if (gameMode == GAME_STRIP)
				drawIcon(bufferGraphics, stockCards[stockIndex - 1][1] - 1,
						stockX + ((stockIndex - 1) >> 3), stockY + ((stockIndex - 1) >> 3),
						(stockCards[stockIndex - 1][0] & 0x4) != 0);
				else {
					drawIcon(bufferGraphics, 13, stockX
							+ ((stockIndex - 1) >> 3), stockY + ((stockIndex - 1) >> 3),
							false);
				}
		} else {
			// An empty pile stays blank in gameMode 6, and gets a cross unless gameMode is 9 with
			// dealCount below 2.
			if ((gameMode == 6))
				return;
			// Empty pile: draw a cross
			if (!(gameMode == GAME_STRIP) || (dealCount >= 2)) {
				bufferGraphics.setColor(0);
				bufferGraphics.drawLine(stockX + 1, stockY + 2, stockX
						+ cardWidth - 2, stockY + cardHeight - 3);
				bufferGraphics.drawLine(stockX + cardWidth - 2, stockY + 2,
						stockX + 1, stockY + cardHeight - 3);
			}
		}
	}

	// Draw top-right card pile
	private static void drawDiscardPile() {
		// Layers at 147,5 and 148,6 appear at 24 and 16 cards; the top card always sits at 149,7.
		bufferGraphics.setClip(147, 5, cardWidth + 2, cardHeight + 2);
		drawBackground(bufferGraphics);
		if (discardCount >= 24)
			drawIcon(bufferGraphics, 13, 147, 5, false);
		if (discardCount >= 16)
			drawIcon(bufferGraphics, 13, 148, 6, false);
		if (discardCount > 0) {
			drawIcon(bufferGraphics, discardPile[discardCount - 1] - 1, 149, 7, false);
		}
		// The redraw always leaves dirtyIndex at -1.
		dirtyIndex = -1;
	}

	// Draw one reserve slot
	private static void drawReserveCell(int j) {
		// Slot j sits at stockX + j * (cardWidth + cardSpacing), e.g. width 20 and spacing 4
		// put slot 2 at +48. The clip is one card, so only this slot is erased.
		bufferGraphics.setClip(stockX + (cardWidth + cardSpacing) * j, foundationsY,
				cardWidth, cardHeight);
		drawBackground(bufferGraphics);
		if ((reserveCards[j][0] & 0x1) != 0)
			drawIcon(bufferGraphics, reserveCards[j][1] - 1, stockX + (cardWidth + cardSpacing)
					* j, foundationsY, false);
	}

	// Draw grabbed card & hand (for in-game)
	private static void drawHand() {
		if ((mode == 0) && (screenId == 11))
			return;
		// Only handVisible 1 draws the hand.
		if (handVisible == 1) {
			if (animRemaining > 0) {
				wobbleX = 0;
				wobbleY = 0;
			} else {
				wobbleX = wobbleTable[frameCounter >> 2 & 0x7][0];
				wobbleY = wobbleTable[frameCounter >> 2 & 0x7][1];
			}
			// After 15 counted frames the item panel appears if flags2 bit 0x2 is set, no key is
			// held and autoPlay is off.
			if (idleFrames >= 15 && (flags2 & 0x2) != 0
					&& (!hasKeys()) && !autoPlay)
				drawItemPanel();

			if (heldCount == 0) {
				// On screen 3 the idle count is held at zero, so the panel and cursor animation
				// never appear there.
				if ((screenId == 3))
					idleFrames = 0;
				// Idle for long enough: show the cursor animation instead of the hand
				if (idleFrames >= 600 && (!hasKeys())) {
					setCroupierMode(3);
					// The clip is a 60x64 box starting 20 px up and left of the hand.
					screenGraphics.setClip(drawX - 20, drawY - 20, 60, 64);
					handAnim.frameIndex = -1;
					handAnim.delay = -1;
					handAnim.setAnimation(0);
					handAnim.setPosition(drawX, drawY);
					handAnim.paint(screenGraphics);
				} else {
					screenGraphics.setClip(0, 0, 176, 220);
					handSprite.paint(screenGraphics, 0, 0, drawX + wobbleX, drawY
							+ wobbleY, 0, 0, 0);
				}
			} else {
				screenGraphics.setClip(0, 0, 176, 220);
				// The second held card is drawn 2 px lower and first, so the top card overlaps it.
				// The hand sprite (frame 4) then sits at the card's lower right corner.
				if (heldCount > 1)
					drawIcon(screenGraphics, heldCards[1] - 1, drawX + wobbleX - 10, drawY + wobbleY - 4 + 2, false);
				drawIcon(screenGraphics, heldCards[0] - 1, drawX + wobbleX - 10,
						drawY + wobbleY - 4, false); // draw hand cards
				handSprite.paintFrame(screenGraphics, (4), drawX
						+ wobbleX - 10 + (cardWidth), drawY + wobbleY - 4 + (cardHeight), 0, 0, 0);
			}
			// The idle count only advances on screen 2.
			if (screenId == 2)
				idleFrames++;
		}
	}

	// Draw card grid
	private static void drawStripColumn(int i) {
		// Column i starts at x 78 + 12i, and each card moves 12 left and 12 down, giving a diagonal;
		// e.g. column 1, card 2 lands at x 66, y columnsY + 36.
		int columnX = 78 + 12 * i;
		int columnY = columnsY + 12 * i;
		// A one-shot redraw of only the top card, clearing its flag so the next call repaints
		// normally.
		if (animateForward) {
			int topIndex = columnSizes[i] - 1;
			int cardX = columnX - (12 * topIndex);
			int cardY = columnY + (12 * topIndex);
			bufferGraphics.setClip(cardX, cardY, cardWidth, cardHeight);
			drawIcon(bufferGraphics, board[i][topIndex][1] - 1, cardX, cardY, (board[i][topIndex][0] & 0x4) != 0);
			animateForward = false;
		} else if (animateBackward) {
			// Erases the cell one step past the top card. It then repaints the nearby cards in
			// back-to-front order: column i-1 at index topIndex, column i at topIndex, then column
			// i-1 at topIndex + 1, each only where it exists.
			int topIndex = columnSizes[i] - 1;
			int cellX = columnX - (12 * (topIndex + 1));
			int cellY = columnY + (12 * (topIndex + 1));
			bufferGraphics.setClip(cellX, cellY, cardWidth, cardHeight);
			drawBackground(bufferGraphics);
			// Shifting i, columnX and columnY by one column lets the same position formula address
			// column i-1; the later steps undo and redo the shift.
			i--;
			columnX -= 12;
			columnY -= 12;
			if (i >= 0 && topIndex >= 0 && columnSizes[i] - 1 >= topIndex)
				drawIcon(bufferGraphics, board[i][topIndex][1] - 1, columnX - (12 * topIndex), columnY + (12 * topIndex),
						(board[i][topIndex][0] & 0x4) != 0);
			i++;
			columnX += 12;
			columnY += 12;
			if (topIndex >= 0)
				drawIcon(bufferGraphics, board[i][topIndex][1] - 1, columnX - (12 * topIndex), columnY + (12 * topIndex),
						(board[i][topIndex][0] & 0x4) != 0);
			i--;
			columnX -= 12;
			columnY -= 12;
			topIndex++;
			if (i >= 0 && columnSizes[i] - 1 >= topIndex)
				drawIcon(bufferGraphics, board[i][topIndex][1] - 1, columnX - (12 * topIndex), columnY + (12 * topIndex),
						(board[i][topIndex][0] & 0x4) != 0);
			animateBackward = false;
		} else {
			// The full redraw uses the whole-screen clip and does not clear the background; cards
			// are painted bottom to top.
			bufferGraphics.setClip(0, 0, 176, 220);

			for (int card = 0; card < columnSizes[i]; card++)
				drawIcon(bufferGraphics, board[i][card][1] - 1, columnX - (12 * card), columnY + (12 * card), (board[i][card][0] & 4) != 0);
		}
	}

	// Draw card column in compact form; the clip is shorter with autoPlay
	private static void drawTableauColumn(int index) {
		// With autoPlay the column clip is 77 px tall instead of 110.
		int clipHeight = autoPlay ? 77 : 110;
		bufferGraphics.setClip(columnsX + (cardWidth + cardSpacing) * index, columnsY, cardWidth,
				clipHeight);
		drawBackground(bufferGraphics);
		// A column whose first entry lacks flag 0x1 is left as cleared background.
		if ((board[index][0][0] & 1) == 0)
			return;
		int cardY = columnsY;
		int shownOffset = 0;
		for (int card = 0; card < columnSizes[index]; card++) {
			// Each card without flag 0x2 adds 2 px, pushing every following card down.
			if ((board[index][card][0] & 0x2) == 0) {
				// Cards without flag 2 are drawn as icon 13, 2px apart
				drawIcon(bufferGraphics, 13, columnsX + index
						* (cardWidth + cardSpacing), columnsY + card * 2, false);
				cardY += 2;
				continue;
			}
			// On the cursor column, the run is widened to the whole column in these cases.
			if ((cursorTarget == index) && (columnRuns[index] == columnOverflow[index] + 1))
				columnRuns[index] = columnSizes[index];
			else
				if ((!autoPlay) && (cursorTarget == index) && ((columnRuns[index] - 2 >> 1) < columnOverflow[index] + 1))
					columnRuns[index] = columnSizes[index];
			// For other columns, the columnOverflow cards just below the top are collapsed. For the
			// cursor column, the range starts at columnSizes - columnRuns + 1. With 10 cards and
			// columnOverflow 3, entries 6 to 8 collapse and only entry 8 draws the 4 px separator.
			if (((columnOverflow[index] > 0) && (columnRuns[index] > 2) && (cursorTarget != index) && (card < columnSizes[index] - 1) && (card >= columnSizes[index] - 1 - columnOverflow[index]) && (columnRuns[index] > 2))
					|| ((cursorTarget == index) && (card < columnSizes[index] - columnRuns[index] + 1 + columnOverflow[index]) && (card >= columnSizes[index] - columnRuns[index] + 1) && (columnRuns[index] > 2))) {
				// Collapsed cards: one striped separator instead of the cards
				if (((cursorTarget == index) && (card != columnSizes[index] - columnRuns[index] + 1))
						|| ((cursorTarget != index) && (card != columnSizes[index] - 2)))
					continue;
				// The separator is four lines: black, white, red, white.
				bufferGraphics.setColor(0, 0, 0);
				bufferGraphics.drawLine(columnsX + index
						* (cardWidth + cardSpacing) + 1, cardY + shownOffset, columnsX
						+ index * (cardWidth + cardSpacing) + cardWidth - 2, cardY + shownOffset);
				bufferGraphics.setColor(255, 0, 0);
				bufferGraphics.drawLine(columnsX + index
						* (cardWidth + cardSpacing) + 1, cardY + shownOffset + 2, columnsX
						+ index * (cardWidth + cardSpacing) + cardWidth - 2, cardY + shownOffset
						+ 2);
				bufferGraphics.setColor(255, 255, 255);
				bufferGraphics.drawLine(columnsX + index
						* (cardWidth + cardSpacing) + 1, cardY + shownOffset + 1, columnsX
						+ index * (cardWidth + cardSpacing) + cardWidth - 2, cardY + shownOffset
						+ 1);
				bufferGraphics.drawLine(columnsX + index
						* (cardWidth + cardSpacing) + 1, cardY + shownOffset + 3, columnsX
						+ index * (cardWidth + cardSpacing) + cardWidth - 2, cardY + shownOffset
						+ 3);
				shownOffset += 4;
				continue;
			}
			// Shown cards step 8 px, so y is columnsY plus 2 per hidden card, 8 per shown card and 4
			// per separator.
			drawIcon(bufferGraphics, board[index][card][1] - 1, columnsX + index
					* (cardWidth + cardSpacing), cardY + shownOffset, false);
			shownOffset += 8;
		}
		// In autoPlay every column redraw sets hintPanelDirty.
		if (autoPlay)
			hintPanelDirty = true;
	}

	// Draw back grid
	private static void drawFoundation(int i) {
		bufferGraphics.setClip(foundationsX + (cardWidth + foundationSpacing) * i, foundationsY,
				cardWidth, cardHeight);
		drawBackground(bufferGraphics);
		// Scans from the highest index down and draws only the first occupied entry; if none is
		// flagged the cell stays cleared.
		for (int j = foundationCounts[i]; --j > -1;)
			if ((foundations[i][j][0] & 0x1) != 0) {
				drawIcon(bufferGraphics, foundations[i][j][1] - 1, foundationsX
						+ (cardWidth + foundationSpacing) * i, foundationsY, false);
				return;
			}
	}

    /**
     * Handles at most one key per call and returns without effect when the queue is empty. Every
     * branch ends in a return, so one key never triggers two screens' actions. On the menu screen,
     * plain navigation sets overlayDirty and entry changes set menuDirty; for example, stepping past
     * the last entry of a menu wraps to its first.
     */
    private static void handleKeyInput() {
        if (hasKeys()) {
            int key = pollKey();
            // In auto-play the directional keys act as their keypad digits.
            if (autoPlay) {
                if (key == -1) {
                    key = 50;
                } else if (key == -2) {
                    key = 56;
                } else if (key == -3) {
                    key = 52;
                } else if (key == -4) {
                    key = 54;
                }
            }
            // On play screens 6, 7, 8 and 33, key -7 presets the pause menu: auto-play uses menu 5
            // at entry 30, otherwise menu 2 at its first entry. Only screen 33 then handles the
            // key further below.
            if (key == -7 && (screenId == 6 || screenId == 7 || screenId == 8 || screenId == 33)) {
                if (autoPlay) {
                    hintCount = 5;
                    drawOffsetX = 30;
                } else {
                    hintCount = 2;
                    drawOffsetX = menuRanges[2][0];
                }
                menuRequested = true;
            }
            switch (screenId) {
                case 2:
                    idleFrames = 0;
                    // Makes sure menu 2 is active before any board key is interpreted.
                    if (croupierMode != 2) {
                        setCroupierMode(2);
                    }
                    switch (key) {
                        case -7:
                            // With nothing held, -7 opens the menu at its first entry. While a
                            // drag is in progress it also sets menuRequested and lets handleClick resolve
                            // the held card first.
                            if (heldCount == 0) {
                                drawOffsetX = menuRanges[2][0];
                                hintCount = 2;
                                applyTransition(11);
                                return;
                            } else {
                                drawOffsetX = menuRanges[2][0];
                                hintCount = 2;
                                menuRequested = true;
                                handleClick();
                                return;
                            }
                        case -5:
                        case 23:
                        case 53: // '5'
                            handleClick();
                            return;
                        case -4:
                        case 54: // '6'
                            moveCursor(2);
                            return;
                        case -3:
                        case 52: // '4'
                            moveCursor(1);
                            return;
                        case -2:
                        case 56: // '8'
                            // Cursor positions at or beyond numColumns are outside the columns and
                            // just move the cursor. Inside a column, and only outside modes 7 and
                            // 9, pressing down on sourcePile ends the drag; otherwise, with
                            // nothing held, a top card with bit 2 set is tapped.
                            if (cursor >= numColumns) {
                                moveCursor(3);
                                return;
                            } else if (gameMode != GAME_STRIP && gameMode != 7 && cursor >= 0 && cursor < numColumns) {
                                cursorTarget = cursor;
                                if (cursor == sourcePile) {
                                    handleAction(true);
                                    return;
                                } else if (heldCount == 0 && (board[cursorTarget][columnSizes[cursorTarget] - 1][0] & 2) != 0) {
                                    revealPending = 1;
                                    handleSelect();
                                    return;
                                }
                            }
                            return;
                        case -1:
                        case 50: // '2'
                            // Up has three meanings: move with moveCursor(8) when idle,
                            // moveCursor(7) while heldCount is 1, and for deeper drags end the
                            // drag on sourcePile with handleAction(false).
                            if (heldCount == 0) {
                                moveCursor(8);
                                return;
                            } else if (heldCount == 1) {
                                moveCursor(7);
                                return;
                            } else if (gameMode != GAME_STRIP && gameMode != 7 && cursor >= 0 && cursor < numColumns && cursor == sourcePile) {
                                handleAction(false);
                                return;
                            }
                            return;
                        case 35: // '#'
                            // Undo is only offered while no card is held.
                            if (heldCount == 0) {
                                undoMove();
                            }
                            return;
                        case 48: // '0'
                            // Key 0 acts only with nothing held, and only in modes 9 and 7 or in
                            // mode 6 once isMoveAllowed(true) reports no move. A negative
                            // bonusScore is first clamped to 0 when flags2 bit 4 is set, and mode
                            // 9 picks up selectedPiles[0] while selectionCount is nonzero.
                            if (heldCount == 0 && (gameMode == GAME_STRIP || gameMode == 7 || (!isMoveAllowed(true) && gameMode == 6))) {
                                if ((flags2 & 4) != 0 && bonusScore < 0) {
                                    bonusScore = 0;
                                }
                                if (gameMode == GAME_STRIP && selectionCount != 0) {
                                    clearSelection(selectedPiles[0]);
                                }
                                dropPending = 1;
                                moveCursor(6);
                                return;
                            }
                            return;
                        case 49: // '1'
                            moveCursor(8);
                            return;
                        case 51: // '3'
                            moveCursor(7);
                            return;
                        case 55: // '7'
                            moveCursor(4);
                            return;
                        case 57: // '9'
                            moveCursor(5);
                            return;
                    }
                    return;
                case 11:
                    switch (key) {
                        case -7:
                            // helpOpenedInGame is set by menu entry 13. With it set, -7 only clears it
                            // and returns to the first entry of menu 2.
                            if (helpOpenedInGame) {
                                helpOpenedInGame = false;
                                drawOffsetX = menuRanges[2][0];
                                hintCount = 2;
                                menuDirty = 1;
                                return;
                            } else if (hintCount == 2 || hintCount == 5) {
                                drawFrame();
                                frameCounter = 0;
                                animRemaining = -1;
                                scoreDirty = 1;
                                setCroupierMode(2);
                                cursorTarget = cursor;
                                updateCursorTarget(cursor);
                                drawFrame();
                                dirtyIndex = -1;
                                if (autoPlay) {
                                    hintPanelDirty = true;
                                    return;
                                }
                                return;
                            } else if (hintCount != 0) {
                                if (hintCount != 1) {
                                    if (hintCount == 3) {
                                        if (mode == 1) {
                                            hintCount = 0;
                                            drawOffsetX = 2;
                                        } else {
                                            hintCount = 2;
                                            drawOffsetX = 12;
                                        }
                                    } else if (hintCount == 4) {
                                        if (mode == 1) {
                                            hintCount = 0;
                                            drawOffsetX = 3;
                                        } else {
                                            hintCount = 2;
                                            drawOffsetX = 13;
                                        }
                                    } else {
                                        hintCount = 0;
                                        drawOffsetX = 4;
                                    }
                                }
                                menuDirty = 1;
                                overlayDirty = 1;
                                return;
                            }
                            return;
                        case -6:
                        case -5:
                        case 53: // '5'
                            // The selected entry number decides the action. Entries not listed,
                            // and 7 to 9, do nothing.
                            switch (drawOffsetX) {
                                case 0:
                                case 10:
                                    jukebox.JukeboxCanvas.goToLink();
                                    isMuted = false;
                                    return;
                                case 1:
                                    stopPlayer();
                                    // With byteFlag at zero or below, the entry only clears
                                    // isMuted after stopping the player.
                                    if (byteFlag <= 0) {
                                        isMuted = false;
                                        return;
                                    } else {
                                        if (timeoutMillis == 90000L) {
                                            applySetting((byte) 0);
                                        }
                                        flags2 &= -9;
                                        hasItem = false;
                                        hintCount = 1;
                                        drawOffsetX = 6;
                                        boardChanged = true;
                                        // Picks a random unlocked difficulty. It counts the set
                                        // entries of bonusTaken, draws index in 0..count-1, then
                                        // walks slot forward, spending one from index on each set
                                        // entry. For example, with all four set and index 2, the
                                        // loop stops at slot 2.
                                        if (bonus == 0) {
                                            int count = 0;
                                            int index;
                                            for (index = 0; index < bonusTaken.length; ++index) {
                                                if (bonusTaken[index]) {
                                                    ++count;
                                                }
                                            }
                                            // The generator is seeded from the clock and dropped
                                            // right after one draw.
                                            random = new Random(System.currentTimeMillis());
                                            index = Math.abs(random.nextInt()) % count;
                                            random = null;
                                            int slot = 0;
                                            while (slot < bonusTaken.length && index > 0) {
                                                if (bonusTaken[slot]) {
                                                    --index;
                                                }
                                                ++slot;
                                            }
                                            difficulty = slot;
                                        } else {
                                            difficulty = bonus - 1;
                                        }
                                        overlayDirty = 1;
                                        gameMode = 6;
                                        hasItem = false;
                                        applyTransition(30);
                                        return;
                                    }
                                case 2:
                                case 12:
                                    hintCount = 3;
                                    drawOffsetX = 15;
                                    menuDirty = 1;
                                    return;
                                case 3:
                                    hintCount = 4;
                                    drawOffsetX = 21;
                                    menuDirty = 1;
                                    return;
                                case 4:
                                    hintCount = 8;
                                    overlayDirty = 1;
                                    applyTransition(15);
                                    return;
                                case 5:
                                    applyTransition(38);
                                    return;
                                case 6:
                                    // This branch runs only for entry 6, so gameMode becomes 6.
                                    gameMode = drawOffsetX;
                                    if (!autoPlay) {
                                        if (boardChanged) {
                                            int count = 0;
                                            for (int index = 0; index < bonusTaken.length; ++index) {
                                                if (bonusTaken[index]) {
                                                    ++count;
                                                }
                                            }
                                            // Here the random draw uses the count of unlocked
                                            // entries directly as the difficulty range.
                                            if (bonus == 0) {
                                                random = new Random(System.currentTimeMillis());
                                                difficulty = Math.abs(random.nextInt()) % count;
                                            } else {
                                                difficulty = bonus - 1;
                                            }
                                        }
                                        // With flags2 bit 8 set, the game starts only if
                                        // bankroll covers costTable[0] * power(10,
                                        // difficulty). Without that bit it always starts.
                                        if ((flags2 & 8) == 0 || (flags2 & 8) != 0 && bankroll >= costTable[0] * power(10, difficulty)) {
                                            hasItem = false;
                                            applyTransition(30);
                                            return;
                                        }
                                        return;
                                    }
                                    applyTransition(29);
                                    return;
                                case 7:
                                case 8:
                                case 9:
                                default:
                                    return;
                                case 11:
                                // Runs the same resume steps as the pause menu. nextState and
                                // animRemaining are saved first and restored afterwards, so
                                // screenId ends up as the saved nextState, not the screen those
                                // steps leave.
                                case 30: {
                                    drawFrame();
                                    int savedState = nextState;
                                    int savedAnim = animRemaining;
                                    frameCounter = 0;
                                    animRemaining = -1;
                                    scoreDirty = 1;
                                    setCroupierMode(2);
                                    cursorTarget = cursor;
                                    updateCursorTarget(cursor);
                                    drawFrame();
                                    dirtyIndex = -1;
                                    if (autoPlay) {
                                        hintPanelDirty = true;
                                    }
                                    screenId = savedState;
                                    animRemaining = savedAnim;
                                    return;
                                }
                                case 13:
                                    hintCount = 4;
                                    drawOffsetX = 21;
                                    helpOpenedInGame = true;
                                    menuDirty = 1;
                                    return;
                                case 14:
                                    if ((flags2 & 8) != 0) {
                                        applyTransition(39);
                                        return;
                                    } else {
                                        applyTransition(39);
                                        return;
                                    }
                                case 15:
                                    // Toggles bit 16 together with playback; a sound is only
                                    // started when mode is 1.
                                    if ((flags2 & 16) != 0) {
                                        stopPlayer();
                                        flags2 &= -17;
                                    } else {
                                        flags2 |= 16;
                                        if (mode == 1) {
                                            playSound(0);
                                        }
                                    }
                                    overlayDirty = 1;
                                    return;
                                case 20:
                                case 24:
                                    // Empties the key queue and queues -7, so these entries behave
                                    // like a later -7 press handled through pollKey.
                                    clearKeys();
                                    queueKey(-7);
                                    return;
                                case 21:
                                    hintCount = 10;
                                    applyTransition(16);
                                    return;
                                case 22:
                                    hintCount = 11;
                                    applyTransition(17);
                                    return;
                                case 23:
                                    hintCount = 16;
                                    applyTransition(47);
                                    return;
                                case 25:
                                    hintCount = 12;
                                    applyTransition(17);
                                    return;
                                case 26:
                                    hintCount = 13;
                                    applyTransition(17);
                                    return;
                                case 27:
                                    hintCount = 14;
                                    applyTransition(17);
                                    return;
                                case 28:
                                    hintCount = 15;
                                    applyTransition(19);
                                    return;
                                case 29:
                                    hintCount = 17;
                                    applyTransition(48);
                                    return;
                                case 31:
                                    hintPanelSprite = null;
                                    inGame = 0;
                                    nextState = 28;
                                    applyTransition(45);
                                    return;
                            }
                        case -4:
                        case -2:
                        case 54: // '6'
                        case 56: // '8'
                            // In every menu except menu 1, down and 8 move forward. In menu 1,
                            // right and 6 do instead; the key that does not apply breaks out to
                            // the final return with no change.
                            if (key == 56 || key == -2) {
                                if (hintCount == 1) {
                                    break;
                                }
                            }
                            if (key == 54 || key == -4) {
                                if (hintCount != 1) {
                                    break;
                                }
                            }
                            // Forward step with wrap-around: at the last entry of
                            // menuRanges[hintCount] the selection jumps back to the first.
                            if (drawOffsetX == menuRanges[hintCount][1]) {
                                drawOffsetX = menuRanges[hintCount][0];
                            } else {
                                ++drawOffsetX;
                            }
                            // In mode 0, entry 19 of menu 3 is skipped when moving forward.
                            if (hintCount == 3 && mode == 0 && drawOffsetX == 19) {
                                drawOffsetX = 20;
                            }
                            // In mode 0, menu 4 hides the entries that do not belong to the
                            // current gameMode. Forward steps skip 25..27 in mode 6, 22..24 and
                            // 26..27 in mode 7, 22..25 and 27 in mode 8, and 22..26 in mode 9.
                            if (hintCount == 4 && mode == 0) {
                                switch (gameMode) {
                                    case 6:
                                        if (drawOffsetX == 25) {
                                            drawOffsetX = 28;
                                        }
                                        break;
                                    case 7:
                                        if (drawOffsetX == 22) {
                                            drawOffsetX = 25;
                                        } else if (drawOffsetX == 26) {
                                            drawOffsetX = 28;
                                        }
                                        break;
                                    case 8:
                                        if (drawOffsetX == 22) {
                                            drawOffsetX = 26;
                                        } else if (drawOffsetX == 27) {
                                            drawOffsetX = 28;
                                        }
                                        break;
                                    case 9:
                                        if (drawOffsetX == 22) {
                                            drawOffsetX = 27;
                                        }
                                        break;
                                }
                            }
                            overlayDirty = 1;
                            return;
                        case -3:
                        case -1:
                        case 50: // '2'
                        case 52: // '4'
                            // Mirror of the forward case: up and 2 move back in all menus except
                            // menu 1, which uses left and 4.
                            if (key == 50 || key == -1) {
                                if (hintCount == 1) {
                                    break;
                                }
                            }
                            if (key == 52 || key == -3) {
                                if (hintCount != 1) {
                                    break;
                                }
                            }
                            // In menu 6, a backward step from the first entry instead advances by
                            // the number of leading unlocked entries in bonusTaken minus one. For
                            // example, with entries 0 and 1 set and entry 2 clear, step becomes 3
                            // and drawOffsetX rises by 2.
                            if (hintCount == 6 && drawOffsetX == menuRanges[hintCount][0]) {
                                int step = 1;
                                for (int index = 0; index <= 3 && bonusTaken[index]; ++index) {
                                    ++step;
                                }
                                drawOffsetX += step - 1;
                                overlayDirty = 1;
                                return;
                            } else {
                                // Backward step with wrap-around from the first entry to the last.
                                if (drawOffsetX == menuRanges[hintCount][0]) {
                                    drawOffsetX = menuRanges[hintCount][1];
                                } else {
                                    --drawOffsetX;
                                }
                                if (hintCount == 3 && mode == 0 && drawOffsetX == 19) {
                                    drawOffsetX = 18;
                                }
                                // Backward skips mirror the forward ones, so each gameMode lands
                                // on the same visible entries. For example, in mode 8 a step back
                                // from 28 reaches 27 and is moved to 26.
                                if (hintCount == 4 && mode == 0) {
                                    switch (gameMode) {
                                        case 6:
                                            if (drawOffsetX == 27) {
                                                drawOffsetX = 24;
                                            }
                                            break;
                                        case 7:
                                            if (drawOffsetX == 27) {
                                                drawOffsetX = 25;
                                            } else if (drawOffsetX == 24) {
                                                drawOffsetX = 21;
                                            }
                                            break;
                                        case 8:
                                            if (drawOffsetX == 27) {
                                                drawOffsetX = 26;
                                            } else if (drawOffsetX == 25) {
                                                drawOffsetX = 21;
                                            }
                                            break;
                                        case 9:
                                            if (drawOffsetX == 26) {
                                                drawOffsetX = 21;
                                            }
                                            break;
                                    }
                                }
                                overlayDirty = 1;
                                return;
                            }
                    }
                    return;
                case 22:
                case 24:
                case 27:
                    return;
                case 15:
                    switch (key) {
                        case -7:
                            drawOffsetX = 4;
                            hintCount = 0;
                            firstRun = true;
                            applyTransition(11);
                            return;
                        case -4:
                        case 54: // '6'
                            // Screen 15 has two pages, so textPage stays within 0..1.
                            if (textPage < 1) {
                                ++textPage;
                            }
                            overlayDirty = 1;
                            menuDirty = 1;
                            return;
                        case -3:
                        case 52: // '4'
                            if (textPage > 0) {
                                --textPage;
                            }
                            overlayDirty = 1;
                            menuDirty = 1;
                            return;
                    }
                    return;
                case 16:
                    switch (key) {
                        case -7:
                            hintCount = 4;
                            drawOffsetX = 21;
                            firstRun = true;
                            applyTransition(11);
                            return;
                    }
                    return;
                case 17:
                case 19:
                case 48:
                    switch (key) {
                        case -7:
                            switch (screenId) {
                                case 17:
                                    // Screens 17 reuse hintCount 11..14, opened from entries 22,
                                    // 25, 26 and 27; for example, hintCount 13 gives entry 26.
                                    drawOffsetX = hintCount == 11 ? 22 : hintCount + 13;
                                    break;
                                case 19:
                                    drawOffsetX = 28;
                                    break;
                                case 48:
                                    drawOffsetX = 29;
                                default:
                                    break;
                            }
                            firstRun = true;
                            hintCount = 4;
                            applyTransition(11);
                            return;
                        case -4:
                        case 54: // '6'
                            // hintCount 11..17 on these screens maps to itemCounts[0..6]. For
                            // example, hintCount 15 allows pages 0 to itemCounts[4] - 1.
                            if (textPage < itemCounts[hintCount - 11] - 1) {
                                ++textPage;
                                overlayDirty = 1;
                                menuDirty = 1;
                            }
                            return;
                        case -3:
                        case 52: // '4'
                            if (textPage > 0) {
                                --textPage;
                                overlayDirty = 1;
                                menuDirty = 1;
                                return;
                            }
                            return;
                    }
                    return;
                case 18:
                    firstRun = true;
                    applyTransition(11);
                    return;
                case 28:
                    // Any key except -10 leaves this screen; -10 is also ignored by screens 30, 42
                    // and 54.
                    if (key != -10) {
                        hintPanelSprite = null;
                        messages = null;
                        nextState = 28;
                        applyTransition(45);
                        return;
                    }
                    return;
                case 30:
                    // Only in modes whose flags entry is set, and only once while animRemaining is
                    // negative, a key starts a five-step countdown.
                    if (showKeysHelp[gameMode - 6] && animRemaining < 0 && key != -10) {
                        animRemaining = 5;
                        return;
                    }
                    return;
                default:
                    return;
                case 33:
                    // In mode 7, play resumes on column tappedPile unless noAdjacentCard reports
                    // true, which leads to screen 35. In mode 9, an empty board leads to screen 43
                    // and a board without moves leads to 35. Other modes go to screen 2 unless
                    // nextState is 31 and a move is still allowed.
                    scoreDirty = 1;
                    if (gameMode == 7) {
                        if (!noAdjacentCard()) {
                            cursorTarget = tappedPile;
                            updateCursorTarget(tappedPile);
                            return;
                        }
                        applyTransition(35);
                        return;
                    } else if (gameMode == GAME_STRIP) {
                        if (isBoardEmpty()) {
                            clearKeys();
                            applyTransition(43);
                            return;
                        } else {
                            if (hasNoMoves()) {
                                applyTransition(35);
                                return;
                            }
                            break;
                        }
                    } else {
                        if (nextState != 31) {
                            applyTransition(2);
                            return;
                        }
                        if (!isMoveAllowed(true)) {
                            applyTransition(2);
                            return;
                        }
                        break;
                    }
                case 34:
                    switch (key) {
                        case -7:
                            loadSplash();
                            hintCount = 0;
                            flags2 |= 8;
                            drawOffsetX = 1;
                            applyTransition(11);
                            return;
                        case -6:
                        case -5:
                        case 53: // '5'
                            // The chosen difficulty can only be started if it is unlocked and
                            // bankroll reaches power(10, difficulty + 1). pendingDifficulty records the
                            // difficulty chosen.
                            if (bonusTaken[difficulty] && bankroll >= power(10, difficulty + 1)) {
                                hintCount = 1;
                                drawOffsetX = 6;
                                applyTransition(11);
                                pendingDifficulty = difficulty;
                                return;
                            }
                            return;
                        case -4:
                        case 54: // '6'
                            // Right and left cycle difficulty through 0..3 with wrap-around.
                            if (difficulty < 3) {
                                ++difficulty;
                            } else {
                                difficulty = 0;
                            }
                            overlayDirty = 1;
                            frameCounter = 0;
                            return;
                        case -3:
                        case 52: // '4'
                            if (difficulty > 0) {
                                --difficulty;
                            } else {
                                difficulty = 3;
                            }
                            overlayDirty = 1;
                            frameCounter = 0;
                            return;
                    }
                    return;
                case 35:
                    // flags2 bit 8 decides whether the round is scored through scoreRound after
                    // switching to screen 12, or the game leaves to screen 45.
                    if ((flags2 & 8) != 0) {
                        applyTransition(12);
                        scoreRound();
                        return;
                    } else {
                        applyTransition(45);
                        return;
                    }
                case 36:
                    switch (key) {
                        case -7:
                            inGame = 1;
                            applyTransition(45);
                            return;
                        case -6:
                            setupLayout(true);
                            applyTransition(3);
                            return;
                    }
                    return;
                case 37:
                    switch (key) {
                        case -7:
                            applyTransition(11);
                            return;
                        case -6:
                            // Resets progress: bankroll goes back to 100 and the per-level
                            // arrays are cleared. bonusTaken[0] stays set, since only entries 1..3
                            // are cleared.
                            bankroll = 100;
                            pendingDifficulty = 0;
                            for (int i = 0; i < 4; ++i) {
                                bestScores[i] = 0;
                            }
                            for (int i = 1; i < 4; ++i) {
                                bonusTaken[i] = false;
                                helpSeen[i] = false;
                            }
                            for (int i = 0; i < 4; ++i) {
                                gamesPlayed[i] = 0;
                                gamesWon[i] = 0;
                            }
                            for (int i = 0; i < 4; ++i) {
                                showKeysHelp[i] = true;
                            }
                            for (int i = 0; i < 4; ++i) {
                                helpSeen[i] = false;
                            }
                            bonus = 0;
                            applyTransition(49);
                            return;
                    }
                    return;
                case 38:
                    switch (key) {
                        case -7:
                            applyTransition(11);
                            if (mode == 0) {
                                drawFrame();
                            }
                            return;
                        case -6:
                            isMuted = false;
                            return;
                        default:
                            return;
                    }
                case 39:
                    switch (key) {
                        case -7:
                            applyTransition(11);
                            drawFrame();
                            return;
                        case -6:
                            stateChanged = true;
                            applyTransition(63);
                            return;
                    }
                    return;
                case 40:
                    switch (key) {
                        case -7:
                            hasItem = false;
                            hintCount = 1;
                            drawOffsetX = 6;
                            applyTransition(11);
                            return;
                        case -6:
                            // Clearing flags2 bit 8 removes the cost check on entry 6, and hasItem
                            // records that this path was taken.
                            flags2 &= -9;
                            hasItem = true;
                            applyTransition(30);
                            hintCount = 1;
                            drawOffsetX = 6;
                            return;
                    }
                    return;
                case 42:
                    if (key != -10) {
                        // Two key presses are needed here: the first only counts, the second sets
                        // handVisible and moves to screen 25.
                        if (helpPage < 1) {
                            ++helpPage;
                        } else {
                            handVisible = 1;
                            applyTransition(25);
                            return;
                        }
                    }
                    return;
                case 43:
                    if (key == -6) {
                        clearKeys();
                        winAnimStep = 0;
                        applyTransition(44);
                        return;
                    }
                    return;
                case 44:
                    if (key != -10) {
                        clearKeys();
                        applyTransition(45);
                        return;
                    }
                    return;
                case 47:
                    switch (key) {
                        case -7:
                            hintCount = 4;
                            drawOffsetX = 23;
                            firstRun = true;
                            applyTransition(11);
                            return;
                    }
                    return;
                case 49:
                    if (key == -6) {
                        hintCount = 3;
                        drawOffsetX = 19;
                        applyTransition(11);
                        return;
                    }
                    return;
                case 50:
                    switch (key) {
                        case -7:
                            // Records the sound choice in flags2 bit 16 before going to screen 54;
                            // only the accepting keys start playback.
                            flags2 &= -17;
                            applyTransition(54);
                            return;
                        case -6:
                        case 53: // '5'
                            flags2 |= 16;
                            applyTransition(54);
                            playSound(0);
                            return;
                    }
                    return;
                case 54:
                    if (key != -10) {
                        // Requests a garbage collection pass before showing the menu on its first
                        // entry.
                        System.gc();
                        drawOffsetX = 0;
                        applyTransition(11);
                        return;
                    }
                    return;
                case 55:
                    switch (key) {
                        case -7:
                            applyTransition(11);
                            drawFrame();
                            return;
                        case -6:
                            nextState = 2;
                            inGame = 0;
                            applyTransition(45);
                            return;
                    }
                    return;
            }
        }
    }

    /**
     * Sets bit 1 of flags2 and leaves the other bits unchanged.
     */
    private static void setPausedFlag() {
        flags2 |= 1;
    }

    /**
     * Copies score into lastRefreshSnapshot only on the board screen with nothing held, only when
     * the score differs, and only on frames where frameCounter is a multiple of 30, such as 0, 30 or
     * 60.
     */
    private static void syncTickSnapshot() {
        if (screenId == 2 && heldCount == 0 && lastRefreshSnapshot != score && frameCounter % 30 == 0) {
            lastRefreshSnapshot = score;
        }
    }
    /**
     * gameMode values that get special layout handling. The stats arrays have four entries indexed
     * by gameMode - 6, so gameMode must lie in 6..9 wherever they are updated.
     */
    public static final int GAME_FREECELL = 8;
    public static final int GAME_STRIP    = 9;

    public final void run()
    {
        // Settings are read before the loop starts, so the first frame already sees them.
        byteFlag = readSetting((byte) 0);
        screenGraphics = getGraphics();

        for ( isMuted = true; isMuted; )
        {
            if ( hidden )
            {
                // While paused, remember the playing sound so it can resume later.
                if (isPlaying())
                {
                    // The playing sound is copied to pendingSound and the player is stopped, so
                    // resuming replays it once.
                    pendingSound = currentPlayerIndex;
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
     * Switches the croupierAnim animation for a new croupier mode and resets its cursor to -1. The
     * call is ignored when the mode is unchanged or autoPlay is set, and modes 4 and up other than
     * 5 change croupierMode without picking an animation.
     */
    private static void setCroupierMode(int newIndex)
    {

        if ( newIndex != croupierMode && !autoPlay)
        {
            croupierAnim.frameIndex = -1;
            croupierAnim.delay = -1;

            switch (newIndex)
            {
                case 0:
                    croupierAnim.setAnimation( 1 );
                    break;

                case 1:
                    // Mode 1 is the only mode that also plays a sound, sound 7.
                    playSound(7);
                    croupierAnim.setAnimation( 0 );
                    break;

                case 2:
                    croupierAnim.setAnimation( 3 );
                    break;

                case 3:
                    croupierAnim.setAnimation( 4 );
                    break;

                case 5:
                    croupierAnim.setAnimation( 2 );
                    break;

                default:
                    break;
            }

            croupierMode = newIndex;
        }
    }

    /**
     * Enters screen tmpLogic: resets frameCounter, does per-screen setup (mostly priming
     * animRemaining and animSteps, which later frames count down), then stores screenId last.
     */
    private static void applyTransition(int tmpLogic)
    {
        frameCounter = 0;
        switch ( tmpLogic )
        {
            // The checks below read screenId before it is overwritten, so they see the screen
            // being left. Their early returns keep that old screenId, even though nextState is
            // already 2.
            case 2:
                nextState = 2;

                if (screenId == 10 && multiDrop == 1)
                {
                    handleSelect();
                    return;
                }
                else if ((screenId == 7 || screenId == 9) && multiDrop == 1)
                {
                    handleAction(true);
                    return;
                }
                else if (screenId == 6 && dropPending == 1)
                {
                    dropPending = 0;
                    drawFromStock();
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
                if (gameMode != GAME_FREECELL)
                {
                    animSteps = 40;
                    animRemaining = 40;
                }
                else
                {
                    animSteps = 60;
                    animRemaining = 60;
                }
                break;

            case 4:
                animRemaining = 6;
                animSteps = 6;
                break;

            case 5:
                // Undo sets undoing, which drops the counter to 0 so the animation ends at
                // once. animSteps keeps its previous value in that case.
                if (!undoing)
                {
                    animSteps = 5;
                    animRemaining = 5;
                    break;
                }
                animRemaining = 0;
                break;

            case 6:
                // Restarts the count from whatever animSteps an earlier transition left.
                animRemaining = animSteps;
                break;

            case 7:
                // Each drag level shifts the cursor by 8 px. Going from depth 0 to 1 does not move
                // it; from 1 to 2, drawY drops by 8.
                animRemaining = 5;
                liftLevel++;

                if (liftLevel > 1)
                    drawY -= 8;
                break;

            case 8:
                animRemaining = 5;
                liftLevel--;

                // columnOverflow has 8 entries, so cursorTarget must be a column index below 8 on these
                // paths.
                if (liftLevel > 0 && columnOverflow[cursorTarget] == 0)
                    drawY += 8;
                break;

            case 9:
                animRemaining = 0;
                liftLevel++;

                if (liftLevel > 1 && columnOverflow[cursorTarget] == 0)
                    drawY -= 8;
                break;

            case 10:
                animRemaining = 0;
                liftLevel--;
                drawY -= 8;
                break;

            case 11:
                bounceDirection = 0;
                // The start sound plays only when mode is 1, hintCount is not 1 and this
                // is not the first entry. firstRun is then cleared, so later entries can play
                // it.
                if (mode == 1 && hintCount != 1 && !firstRun)
                {
                    playSound(0);
                }
                firstRun = false;
                menuDirty = 1;
                overlayDirty = 1;
                break;

            case 13:
                setCroupierMode(1);
                animRemaining = 8;
                break;

            case 15:
            case 17:
            case 18:
            case 19:
            case 48:
                // These screens reset textPage and then fall into the shared menuDirty setting.
                textPage = 0;
                // fall through
            case 16:
            case 47:
                menuDirty = 1;
                break;

            case 21:
                animSteps = 6;
                animRemaining = 6;
                break;

            case 22:
                animRemaining = 10;
                animSteps = 10;
                break;

            case 23:
                animRemaining = 4;
                break;

            case 24:
                animRemaining = 4;
                break;

            case 27:
                animRemaining = 10;
                animSteps = 10;
                break;

            case 28:
                animSteps = 1;
                animRemaining = 1;
                break;

            case 29:
                animRemaining = 6;
                animSteps = 6;
                break;

            case 30:
            case 45:
                animSteps = 3;
                animRemaining = 3;
                break;

            case 31:
                // Store the move so it can be undone.
                animRemaining = 7;
                moveHistory[historyIndex][0] = cursor;
                moveHistory[historyIndex][1] = cursorTarget;
                // The third entry is the card count that undoMove passes back to setTarget. It
                // must be written before recordMove advances historyIndex.
                moveHistory[historyIndex][2] = 1;
                recordMove();
                // handAnim is reset and replayed at the current cursor position.
                handAnim.frameIndex = -1;
                handAnim.delay = -1;
                handAnim.setAnimation(1);
                handAnim.setPosition(drawX, drawY);
                break;

            case 33:
                particleAnim.frameIndex = -1;
                particleAnim.setAnimation(0);
                if (gameMode == GAME_STRIP)
                {
                    // For the strip game cursorTarget is overwritten with 72, and this value stays for
                    // later code. The x position uses cursorTarget >> 4: 72 gives 4, so x = foundationsX +
                    // 4 * (cardWidth + cardSpacing).
                    cursorTarget = 72;
                }
                particleAnim.setPosition(foundationsX + (cursorTarget >> 4) * (cardWidth + cardSpacing), stockY + 10);
                animSteps = 16;
                animRemaining = 16;
                break;

            case 34:
                // difficulty indexes four-entry arrays (backgroundColors, completed), so
                // pendingDifficulty must be 0..3 here.
                difficulty = pendingDifficulty;
                overlayDirty = 1;
                break;

            case 35:
                // Counts a game as played under gameMode - 6.
                gamesPlayed[gameMode - 6]++;
                overlayDirty = 1;
                break;

            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 49:
            case 50:
            case 55:
                overlayDirty = 1;
                break;

            case 42:
                helpPage = 0;
                // Marks the current difficulty as completed.
                helpSeen[difficulty] = true;
                break;

            case 43:
                // A win counts as both won and played; keys are dropped and the board is reset.
                gamesWon[gameMode - 6]++;
                gamesPlayed[gameMode - 6]++;
                clearKeys();
                resetBoard();
                // Only game 6 and FreeCell go on to show the message box; other games stop after
                // the reset.
                if (gameMode != 6 && gameMode != GAME_FREECELL)
                {
                    break;
                }
                cardSetSprite.palette = 0;
                cardSetAnim.delay = -1;
                cardSetAnim.frameIndex = -1;
                cardSetAnim.setAnimation(0);
                cardSetAnim.setPosition(foundationsX, foundationsY + 80);
                break;

            case 44:
                // The message is drawn straight onto the screen graphics, not the back buffer.
                drawPanel(1, 0x0052, 0x00ad, 0x0026);
                fontSmall.palette = 1;
                fontSmall.drawWrapped(screenGraphics, strings[44], 0x0058, 0x006d, 0x11);
                fontSmall.palette = 0;
                // These sprites become null here. drawBackground uses backgroundSprite and drawIcon
                // uses cardSetSprite, so those must not run until the sprites are created again.
                backgroundSprite = null;
                zoomSprite = null;
                particleAnim = null;
                cardSetSprite = null;
                System.gc();
                break;

            case 53:
                animRemaining = 6;
                animSteps = 6;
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
        int arrowX = 0;

        if ( arrowType == -1 )
            return;

        if ( !mirror )
            arrowX = 172 - arrows.getFrameWidth(arrowType);
        else
            arrowX = 4;

        int arrowY= 219 - arrows.getFrameHeight(arrowType);
        arrows.drawFrame(screenGraphics, arrowType, arrowX, arrowY, 0);
    }

    /**
     * Draws a bottom-edge label, anchored at x = 172 with flag 8 when mirror is false, or at x = 4
     * with flag 4 when it is true. Both are combined with flag 32.
     */
    private static void drawLabel( Sprite theLabel, String opt, boolean mirror )
    {
        int xcord = 0;
        int flags = 0;
        // Digits stand for accented glyphs in the font.
        String label = opt.replace('0', '\u00e4').replace('1', '\u00e9').replace('2', '\u00da').replace('3', '\u00dc').replace('6', '\u00d3').replace('7', '\u00d9').replace('4', '\u00cd').replace('5', '\u00cc').replace('6', '\u00f3').replace('7', '\u00d9');
        if ( !mirror )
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

        // undoing makes the next move transition skip its animation, so the undo happens at
        // once.
        undoing = true;
        undoUsed= true;
        if (revealOnUndo )
        {
            // Turn the card that was revealed by the move face down again.
            if (moveHistory[historyIndex][0] < numColumns && columnSizes[moveHistory[historyIndex][0]] > 0 )
            {
                board[moveHistory[historyIndex][0]][columnSizes[moveHistory[historyIndex][0]] - 1][0] = 1;
                dirtyIndex = moveHistory[historyIndex][0];
            }
            revealOnUndo = false;
        }

        if (gameMode == GAME_STRIP && selectionCount != 0)
        {
            // In the strip game any current selection is restored first, so setTarget sees the
            // board as it was.
            clearSelection(selectedPiles[0]);
        }

        setTarget(moveHistory[historyIndex][1], moveHistory[historyIndex][0], moveHistory[historyIndex][2]);
    }

    // Loads the game resources in steps, one step per frame.
    private static void initStage()
    {
        // Each call runs only the block matching the current animRemaining, so the caller must count
        // down from animSteps through animSteps - 6 to load everything.
        if (animRemaining == animSteps)
        {
            // The back buffer matches the 176x220 area that all drawing uses.
            backBuffer = Image.createImage(176, 220);
            bufferGraphics = backBuffer.getGraphics();
            cursorPositions = new int[52];
            helpSeen = new boolean[4];
            bonusTaken = new boolean[4];
            bonusTaken[0] = true;
            gamesPlayed = new int[4];
            gamesWon = new int[4];
        }
        else if (animRemaining == animSteps - 1)
        {
            // Board storage: 4 foundations of 13 cards and 8 columns of up to 21 cards, each card
            // two ints. moveHistory holds only one move.
            foundations = new int[4][13][2];
            board = new int[8][21][2];
            columnHeights = new int[8];
            columnOverflow = new int[8];
            columnRuns = new int[8];
            discardPile = new int[52];
            stockCards = new int[52][2];
            reserveCards = new int[4][2];
            selectedPiles = new int[2];
            columnSizes = new int[8];
            foundationCounts = new int[4];
            moveHistory = new int[1][3];
            flyStartX = new int[2];
            flyStartY = new int[2];
            flyX = new int[2];
            flyY = new int[2];
            flyDx = new int[2];
            flyDy = new int[2];
            // fontSmall must already be constructed before this step, because only load() is called on
            // it here.
            fontSmall.init();
            fontSmall7 = new Sprite("/font_small_7.bsprite");
            fontSmall7.init();
            fontSmall7.charSpacing = 1;
        }
        else if (animRemaining == animSteps - 2)
        {
            fontMiddle = new Sprite("/font_middle.bsprite");
            fontMiddle.charSpacing = 2;
            fontMiddle.init();
            loadSplashSafely();
        }
        else if (animRemaining == animSteps - 3)
        {
            bigArrows = new Sprite();
            bigArrows.load("/big_arrows.bsprite", true);
            bigArrows.init();
            arrows = new Sprite();
            arrows.load("/arrows.bsprite", true);
            arrows.init();

            cardAvailable = new boolean[52];
        }
        else if (animRemaining == animSteps - 4)
        {
            heldCards = new int[14];
            initKeysHelp();
        }
        else if (animRemaining == animSteps - 5)
        {
            frameCounter = 0;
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
        else if (animRemaining == animSteps - 6)
        {
            // Set before preloading. Case 11 of applyTransition checks this flag before playing
            // its sound.
            mode = 1;
            preloadSounds();
        }
    }

    /**
     * Fills the screen with the difficulty colour, then paints backgroundSprite frame gameMode - 6 at
     * (80, 80) and frame 4 just below it. It needs backgroundSprite to be non-null.
     */
    private static void drawBackground(Graphics g)
    {
        g.setColor(backgroundColors[difficulty]);
        g.fillRect(0, 0, 176, 220);
        backgroundSprite.paintFrame(g, gameMode - 6, 80, 80, 0, 0, 0);
        backgroundSprite.paintFrame(g, 4, 80, 80 + 18, 0, 0, 0);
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

        fontMiddle.palette = 0;
        // The cost is costTable[betLevel] scaled by power(10, difficulty).
        fontMiddle.drawString(screenGraphics, strings[37].toUpperCase() + (costTable[betLevel] * power(10, difficulty)), 88, 156, 17);

        fontMiddle.drawString(screenGraphics, strings[39].toUpperCase() + score + "$", 88, 93 + 3, 17);

        ingameMenuSprite.paintFrame(screenGraphics, 0, 0, 220, 0, 0, 0);

        drawArrow(4, false);
        drawArrow(6, true);

        fontSmall.palette = 1;
        // Four cards per bet level: betLevel 8 gives 36, and gameMode 7 takes one off to make 35.
        targetCards = 4 * (betLevel + 1);

        if (gameMode == 7 && betLevel == 8) targetCards--;

        fontSmall.drawString(screenGraphics, targetCards + " " + strings[82].toUpperCase(), 88, 167, 17);
        fontSmall.palette = 0;
        overlayDirty = 0;
    }

    /**
     * Composes a frame. The background and board go into backBuffer, either fully or only the one
     * dirtyIndex, along with the score and hint panel. The buffer is then copied to the screen,
     * and the menu overlay, hand and elapsed seconds are drawn on top.
     */
    private static void drawFrame()
    {

        // A full redraw always repaints the background first, so board pieces are drawn over a
        // clean buffer.
        if (backgroundDirty == 1 || stateChanged)
        {
            bufferGraphics.setClip(0, 0, 176, 220);
            drawBackground(bufferGraphics);
            backgroundDirty = 0;
        }

        if (stateChanged)
        {
            // The strip game draws its columns and side area. The other games draw grid columns
            // plus four back columns.
            if (gameMode == GAME_STRIP)
            {
                for (int i = 0; i < numColumns; i++)
                {
                    drawStripColumn(i);
                }

                drawDiscardPile();
            }
            else
            {
                for (int i = 0; i < numColumns; i++)
                {
                    drawTableauColumn(i);
                }

                for (int j = 0; j < 4; j++)
                {
                    drawFoundation(j);
                }
            }

            // FreeCell shows four slots where the other games show the stack.
            if (gameMode != GAME_FREECELL)
                drawStock();
            else
            {
                for (int i = 0; i < 4; i++)
                    drawReserveCell(i);
            }

            stateChanged = false;
        }
        else if (dirtyIndex != -1)
        {
            // Redraw only the region that changed.
            if (dirtyIndex < numColumns)
            {
                if (gameMode == GAME_STRIP)
                {
                    drawStripColumn(dirtyIndex);
                }
                else
                {
                    drawTableauColumn(dirtyIndex);
                }
            }
            else if ((dirtyIndex >= 8 && dirtyIndex < 8 + 64))
            {
                drawFoundation(dirtyIndex >> 4);
            }
            else if (dirtyIndex == 8 + 64)
            {
                drawStock();
            }
            else if (dirtyIndex == 8 + 64 + 8)
            {
                drawDiscardPile();
            }
            else if (dirtyIndex >= 74)
            {
                drawReserveCell(dirtyIndex - 74);
            }

            dirtyIndex = -1;
        }

        // The score is skipped on screens 25, 3 and 42 and in hint mode. Screen 33 passes 1 to
        // drawScore.
        if (scoreDirty == 1 && screenId != 25 && screenId != 3 && screenId != 42 && !autoPlay)
            drawScore((screenId == 33 ? 1 : 0));

        // The hint panel is clipped to the strip from y = 155, 44 px tall. hints[i][0] is a kind
        // and hints[i][1] is a message index, or -1 for no text.
        if (autoPlay && hintPanelDirty)
        {
            bufferGraphics.setClip(0, 155, 176, 44);
            hintPanelSprite.paintFrame(bufferGraphics, 0, 88, 155, 0, 0, 0);
            if (tutorialCount > 0 && tutorialSteps[tutorialIndex][1] != -1)
            {
                int shift = 0;

                // Kind 3 also draws strings[44] under the text and lifts the message by 4 px.
                if (tutorialSteps[tutorialIndex][0] == 3)
                {
                    shift = 4;
                    fontSmall.drawString(bufferGraphics, strings[44], 88, 195, 33);
                }

                fontSmall7.drawWrapped(bufferGraphics, messages[tutorialSteps[tutorialIndex][1]], 88, 177 - shift, 3);
            }

            hintPanelDirty = false;
        }

        // The clip is reset so the corner arrow and later buffer drawing are not cut off by the
        // hint clip.
        bufferGraphics.setClip(0, 0, 176, 220);

        arrows.paintFrame( bufferGraphics, 5, 172, 214, 0, 0, 0);

        // Anchor 20 is TOP|LEFT, so the buffer covers the whole screen from (0, 0).
        screenGraphics.drawImage(backBuffer, 0, 0, 20);

        // The overlay is drawn on the screen, not into the buffer, so it shows only while flags2
        // bit 1 is set and disappears when the buffer is copied again.
        if (!autoPlay && (flags2 & 1) != 0)
        {
            drawCroupier();
        }

        if (screenId != 25)
            drawHand();

        try
        {
            // Saves the clip so the elapsed-seconds text can use the full screen without changing
            // the clip that later drawing expects.
            int tmpOldX = screenGraphics.getClipX();
            int tmpOldY = screenGraphics.getClipY();
            int tmpOldW = screenGraphics.getClipWidth();
            int tmpOldH = screenGraphics.getClipHeight();
            screenGraphics.setClip(0, 0, 176, 220);

            fontMiddle.drawString(screenGraphics, "" + timeoutMillis / 1000L, 88, 206 + 1, 24);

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

        if (gameMode == GAME_FREECELL)
            id = 56;

        // Only the exact value 13 is a back, and its frame depends on difficulty: difficulty + 82
        // in FreeCell, difficulty + 26 otherwise.
        if (card == 13) // card back
        {
            cardSetSprite.palette = 0;

            if (gameMode == GAME_FREECELL)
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
     * Paints the croupierAnim animation for the current croupierMode. In modes 0, 1 and 5 a finished
     * animation switches to mode 2 and shows the croupier frame. drawFrame calls this only when
     * autoPlay is false, so setCroupierMode(2) here is never ignored for hint mode.
     */
    private static void drawCroupier()
    {
        screenGraphics.setClip(0, 0, 176, 220);

        if (croupierMode == 1)
        {
            if (croupierAnim.isFinished())
            {
                setCroupierMode(2);
                croupierSprite.paintFrame(screenGraphics, 2, 0, 220, 0, 0, 0);
            }
            else
            {
                croupierAnim.paint(screenGraphics);
            }
        }
        else if (croupierMode == 0)
        {
            if (croupierAnim.isFinished())
            {
                setCroupierMode(2);
                croupierSprite.paintFrame(screenGraphics, 2, 0, 220, 0, 0, 0);
            }
            else
            {
                croupierAnim.paint(screenGraphics);
            }
        }
        else if (croupierMode == 5)
        {
            if (croupierAnim.isFinished())
            {
                setCroupierMode(2);
                croupierSprite.paintFrame(screenGraphics, 2, 0, 220, 0, 0, 0);
            }
            else
            {
                croupierAnim.paint(screenGraphics);
            }
        }
        else if (croupierMode == 3)
        {
            // Mode 3 keeps its mode when the animation ends and paints a layered croupier frame
            // instead. The idle animation is painted on every frame in this mode.
            if (croupierAnim.isFinished())
            {
                croupierSprite.paint(screenGraphics, 4, 2, 0, 220, 0, 0, 0);
            }
            else
                croupierAnim.paint(screenGraphics);

            idleAnim.paint(screenGraphics);
        }
        else
        {
            croupierAnim.paint(screenGraphics);
        }
    }


    public static Cursor controller;

    /**
     * Clears the screen to black and paints the page chosen by hintCount. The background and panel
     * go down first, then one of these: a help text page with left and right arrows, the key
     * picture, a five-row scrolling list, or the options list with on/off labels and lock icons.
     * It always finishes by setting overlayDirty and animRemaining to 0.
     */
    private static void drawMenu() {
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, 176, 220);
        // Page 1 shows only the black screen.
        if (hintCount == 1) {
            screenGraphics.setClip(0, 0, 176, 220);
            return;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (mode == 1) {
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
            drawPanel(28, 80, 120, 98, true);
        } else {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawImage(backBuffer, 0, 0, 20);
            // List pages get a panel behind the rows; page 5 lists only two rows, so its panel is
            // 56 high instead of 98.
            if (hintCount == 0 || hintCount == 4 || hintCount == 3 || hintCount == 6 || hintCount == 2 || hintCount == 5) {
                if (hintCount == 5) {
                    drawPanel(28, 80, 120, 56, true);
                } else {
                    drawPanel(28, 80, 120, 98, true);
                }
            } else {
                ingameMenuSprite.paintFrame(screenGraphics, 0, 0, 220, 0, 0, 0);
            }
        }
        screenGraphics.setColor(-1);
        if (hintCount == 18) {
            drawPanel(25, 60, 125, 146);
            drawArrow(4, false);
            drawArrow(-1, true);
        } else if (hintCount == 8) {
            int i = 0;
            drawPanel(5, 60, 166, 140);
            // Page 8 has two text pages, strings 98 and 99; each arrow appears only when there is
            // a page in that direction.
            fontMiddle.drawWrapped(screenGraphics, strings[98 + textPage], 88, 130, 3);
            if (textPage != 0) {
                bigArrows.paintFrame(screenGraphics, 0, 7, 174, 0, 0, 0);
            }
            if (textPage != 1) {
                bigArrows.paintFrame(screenGraphics, 1, 169, 174, 0, 0, 0);
            }
            drawArrow(4, false);
            drawArrow(-1, true);
        } else if (hintCount == 10) {
            screenGraphics.setClip(0, 0, 176, 220);
            // The key picture is loaded on demand and the reference is dropped after drawing, so
            // each redraw of this page loads it again.
            if (keysSprite == null) {
                keysSprite = new Sprite();
                keysSprite.load("/keys.bsprite", true);
            }
            screenGraphics.setColor(527397);
            screenGraphics.fillRect(0, 0, 176, 220);
            keysSprite.paintFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
            keysSprite.paintFrame(screenGraphics, 1, 80, 80, 0, 0, 0);
            keysSprite = null;
            screenGraphics.setColor(0);
            drawArrow(4, false);
            drawArrow(-1, true);
        } else if (hintCount == 16) {
            drawPanel(5, 60, 166, 140);
            fontMiddle.drawWrapped(screenGraphics, strings[112].toUpperCase(), 88, 130, 3);
            drawArrow(4, false);
            drawArrow(-1, true);
        } else if (hintCount != 15 && hintCount != 17) {
            // Help topics 11 to 14 start at fixed string bases and the text shown is base +
            // textPage; for example, hintCount 12 with textPage 2 shows strings[69].
            if (hintCount >= 11 && hintCount <= 14) {
                int i = 0;
                drawPanel(5, 60, 166, 140);
                int base = 61;
                switch(hintCount) {
                    case 11:
                        base = 61;
                        break;
                    case 12:
                        base = 67;
                        break;
                    case 13:
                        base = 71;
                        break;
                    case 14:
                        base = 76;
                }
                fontMiddle.drawWrapped(screenGraphics, strings[base + textPage].toUpperCase(), 85, 130, 3);
                if (textPage != 0) {
                    bigArrows.paintFrame(screenGraphics, 0, 7, 175, 0, 0, 0);
                }
                if (textPage != itemCounts[hintCount - 11] - 1) {
                    bigArrows.paintFrame(screenGraphics, 1, 169, 175, 0, 0, 0);
                }
                drawArrow(4, false);
                drawArrow(-1, true);
            } else if (hintCount == 0) {
                // Keeps the selected row third in a five-row window. With range {10, 19} and
                // cursor 15, the row is 5, which is below 19 - 10 - 2 = 7, so level is 3 and rows
                // 3 to 7 are drawn. With cursor 18, the row is 8, so level is 19 - 10 - 5 + 1 = 5
                // and the last rows 5 to 9 fill the window.
                menuRow = drawOffsetX - menuRanges[hintCount][0];
                if (menuRow < 2) {
                    SolitaireCanvas.level = 0;
                } else if (menuRow < menuRanges[hintCount][1] - menuRanges[hintCount][0] - 2) {
                    SolitaireCanvas.level = menuRow - 2;
                } else {
                    SolitaireCanvas.level = menuRanges[hintCount][1] - menuRanges[hintCount][0] - 5 + 1;
                }
                String title = unescapeText(strings[148]).toUpperCase() + " " + byteFlag;
                screenGraphics.setClip(0, 0, 176, 220);
                fontMiddle.palette = 2;
                fontMiddle.drawString(screenGraphics, title, 88, 67, 17);
                for (int line = level; line < level + 5; ++line) {
                    if (line == menuRow) {
                        fontMiddle.palette = 1;
                        fillMenuBox(screenGraphics, 88, 94, 14, line - level);
                    } else {
                        fontMiddle.palette = 0;
                        // The first row is tinted with palette 3 unless it is selected.
                        if (line == 0) {
                            fontMiddle.palette = 3;
                        }
                    }
                    // Rows are centred vertically at 101, 115, 129 and so on, which is the middle
                    // of each 14-pixel highlight bar.
                    fontMiddle.drawString(screenGraphics, strings[cardTable[hintCount][line]].toUpperCase(), 88, 94 + 14 - 7 + (line - level) * 14, 3);
                }
                screenGraphics.setColor(0);
                drawArrow(6, true);
                drawArrow(-1, false);
            } else {
                int i = 0;
                int i1 = 0;
                int row;
                // Options page: in mode 0 it takes its rows and range from page 7 and caps the
                // cursor at 4. Rows 0 to 3 append strings[35] or strings[36] depending on flags2
                // bits 16, 2, 1 and 64.
                if (hintCount == 3) {
                    if (mode == 0) {
                        ingameMenuSprite.paintFrame(screenGraphics, 0, 0, 220, 0, 0, 0);
                    }
                    int page = hintCount;
                    level = 0;
                    int cursor = drawOffsetX - menuRanges[hintCount][0];
                    if (mode == 0) {
                        page = 7;
                        if (cursor > 3) {
                            cursor = 4;
                        }
                    }
                    if (cursor > 1 && cursor < menuRanges[page][1] - menuRanges[page][0] - 2) {
                        level = cursor - 2;
                    } else if (cursor < 2) {
                        level = 0;
                    } else {
                        level = menuRanges[page][1] - menuRanges[page][0] - 5 + 1;
                    }
                    for (row = level; row < level + 5; ++row) {
                        if (row == cursor) {
                            fontMiddle.palette = 1;
                            fillMenuBox(screenGraphics, 88, 94, 14, row - level);
                        } else {
                            fontMiddle.palette = 0;
                        }
                        switch(row) {
                            case 0:
                                fontMiddle.drawString(screenGraphics, strings[cardTable[page][0]].toUpperCase() + " " + ((flags2 & 16) != 0 ? strings[35] : strings[36]).toUpperCase(), 88, 94 + (row - level) * 14 + 7, 3);
                                break;
                            case 1:
                                fontMiddle.drawString(screenGraphics, strings[cardTable[page][1]].toUpperCase() + " " + ((flags2 & 2) != 0 ? strings[35] : strings[36]).toUpperCase(), 88, 94 + (row - level) * 14 + 7, 3);
                                break;
                            case 2:
                                fontMiddle.drawString(screenGraphics, strings[cardTable[page][2]].toUpperCase() + " " + ((flags2 & 1) != 0 ? strings[35] : strings[36]).toUpperCase(), 88, 94 + (row - level) * 14 + 7, 3);
                                break;
                            case 3:
                                fontMiddle.drawString(screenGraphics, strings[cardTable[page][3]].toUpperCase() + " " + ((flags2 & 64) != 0 ? strings[35] : strings[36]).toUpperCase(), 88, 94 + (row - level) * 14 + 7, 3);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                fontMiddle.drawString(screenGraphics, strings[cardTable[page][row]].toUpperCase(), 88, 94 + (row - level) * 14 + 7, 3);
                        }
                        // A lock is drawn on every visible row except two per page: the rows for
                        // absolute entries 37 and 41 on page 7, and 15 and 20 on the other page.
                        if (page == 7 && row != 37 - menuRanges[page][0] && row != 41 - menuRanges[page][0] || page != 7 && row != 15 - menuRanges[page][0] && row != 20 - menuRanges[page][0]) {
                            drawLock(screenGraphics, 146, 94 + (row - level) * 14 + 7, 10);
                        }
                    }
                    drawArrow(4, false);
                    drawArrow(6, true);
                } else {
                    screenGraphics.setClip(0, 0, 176, 220);
                    if (mode == 0 && (hintCount == 2 || hintCount == 4 || hintCount == 5 || hintCount == 3 || hintCount == 6)) {
                        ingameMenuSprite.paintFrame(screenGraphics, 0, 0, 220, 0, 0, 0);
                        drawArrow(4, false);
                        drawArrow(-1, true);
                    }
                    SolitaireCanvas.level = 0;
                    int cursor;
                    // Same window rule as the list above, except that page 4 shows four rows, so
                    // its final window starts at last - first - 4 + 1.
                    if ((cursor = drawOffsetX - menuRanges[hintCount][0]) > 1 && cursor < menuRanges[hintCount][1] - menuRanges[hintCount][0] - 2) {
                        SolitaireCanvas.level = cursor - 2;
                    } else if (cursor < 2) {
                        SolitaireCanvas.level = 0;
                    } else if (hintCount == 4) {
                        SolitaireCanvas.level = menuRanges[hintCount][1] - menuRanges[hintCount][0] - 4 + 1;
                    } else {
                        SolitaireCanvas.level = menuRanges[hintCount][1] - menuRanges[hintCount][0] - 5 + 1;
                    }
                    // Visible row count: 2 for page 5, 4 for page 4, 5 otherwise.
                    if (hintCount == 5) {
                        row = 2;
                    } else if (hintCount == 4) {
                        row = 4;
                    } else {
                        row = 5;
                    }
                    for (int line = level; line < level + row; ++line) {
                        if (line == cursor) {
                            fontMiddle.palette = 1;
                            fillMenuBox(screenGraphics, 88, 94, 14, line - level);
                        } else {
                            fontMiddle.palette = 0;
                        }
                        // The entry that maps to string 147 is always drawn in palette 3, even
                        // when it is selected.
                        if (cardTable[hintCount][line] == 147) {
                            fontMiddle.palette = 3;
                        }
                        fontMiddle.drawString(screenGraphics, strings[cardTable[hintCount][line]], 88, 94 + (line - level) * 14 + 7, 3);
                    }
                    screenGraphics.setColor(0);
                    drawArrow(6, true);
                    if (hintCount == 4) {
                        drawArrow(4, false);
                    }
                }
            }
        } else {
            // Help topics 15 and 17 start at strings 107 and 113. Their page counts come from
            // itemCounts entries 4 and 6, through the same hintCount - 11 index.
            int i = 0;
            drawPanel(5, 60, 166, 140);
            int base = 107;
            switch(hintCount) {
                case 15:
                    base = 107;
                    break;
                case 17:
                    base = 113;
            }
            fontMiddle.drawWrapped(screenGraphics, strings[base + textPage].toUpperCase(), 88, 130, 3);
            if (textPage != 0) {
                bigArrows.paintFrame(screenGraphics, 0, 7, 175, 0, 0, 0);
            }
            if (textPage != itemCounts[hintCount - 11] - 1) {
                bigArrows.paintFrame(screenGraphics, 1, 169, 175, 0, 0, 0);
            }
            drawArrow(4, false);
            drawArrow(-1, true);
        }
        overlayDirty = 0;
        menuDirty = 0;
    }

    // highlight bar behind the selected menu line
    private static void fillMenuBox(Graphics g, int x, int y, int spacing, int index) {
        // The bar is 118 wide and centred on x; with x 88 it spans 29 to 146. Row index steps it
        // down by spacing.
        g.setColor(9, 9, 51);
        g.fillRect(x - 59, y + index * spacing, 118, 14);
    }

    /**
     * Redraws the status strip at y 201 to 217, showing the score at x 158. When flags2 bit 8 is
     * set, it also shows score / (cardValues[betLevel] * 10^difficulty) against targetCards. For
     * example, score 1500 with cardValue 5 and difficulty 2 shows 3. It uses palette 3 when below
     * target, 0 when equal and 2 when above. The palette argument only has an effect when it is 1,
     * and then it colours the raw score.
     */
    private static void drawScore(int palette) {
        bufferGraphics.setClip(0, 201, 176, 17);
        drawBackground(bufferGraphics);
        int value = score / (cardValues[betLevel] * power(10, difficulty));
        if ((flags2 & 8) != 0) {
            if (value < targetCards) {
                fontMiddle.palette = 3;
            } else if (value == targetCards) {
                fontMiddle.palette = 0;
            } else {
                fontMiddle.palette = 2;
            }
            fontMiddle.drawString(bufferGraphics, String.valueOf(value), 68, 209, 10);
        } else {
            fontMiddle.palette = 0;
        }
        if (palette == 1) {
            fontMiddle.palette = palette;
        }
        fontMiddle.drawString(bufferGraphics, String.valueOf(score), 158, 209, 10);
        if ((flags2 & 8) != 0) {
            fontMiddle.palette = 0;
            // Printed at the same x as the scaled value but with a different anchor, so the two
            // parts meet at x 68.
            fontMiddle.drawString(bufferGraphics, "/" + targetCards, 68, 209, 6);
        }
        // Always cleared after the strip is redrawn.
        scoreDirty = 0;
    }

    /**
     * Shows the card returned by sourceValue next to drawX/drawY, and draws nothing when that
     * value is negative. Card bits: bit 16 picks suit frames 4/2 and palette 0 instead of frames
     * 1/3 and palette 1, bit 32 picks between each pair, and the low four bits give the rank.
     */
    private static void drawItemPanel() {
        int card;
        if ((card = sourceValue()) < 0) {
            return;
        }
        int i = 0;
        int leftSide = 0;
        int flip = 0;
        int x = drawX + 10;
        int y = drawY + 16 + 8;
        if (heldCount != 0) {
            x += 4;
            y += 7;
        }
        // Near the right edge (x above 136) the panel is mirrored and its contents move 40 pixels
        // left, so the card stays on screen.
        if (x <= 136) {
            leftSide = 1;
        } else {
            flip = 1;
            if (heldCount != 0) {
                x -= 8;
            }
        }
        if (idleFrames == 15) {
            zoomSprite.paintFrame(screenGraphics, 18, x, y, flip, 0, 0);
            handVisible = 1;
        } else {
            if (leftSide != 0) {
                zoomSprite.paintFrame(screenGraphics, 0, x, y, flip, 0, 0);
            } else {
                zoomSprite.paintFrame(screenGraphics, 0, x, y, flip, 0, 0);
                x -= 40;
            }
            int suit;
            int rank;
            if ((card & 16) >> 4 != 0) {
                if ((card & 32) == 0) {
                    suit = 4;
                } else {
                    suit = 2;
                }
                rank = 5 + (card & 15);
                zoomSprite.palette = 0;
            } else {
                if ((card & 32) == 0) {
                    suit = 1;
                } else {
                    suit = 3;
                }
                rank = 5 + (card & 15);
                zoomSprite.palette = 1;
            }
            // Rank frame is (card & 15) + 3, with frame 4 remapped to 17. For example, card 53
            // (bits 32, 16 and low value 5) gives suit frame 2, palette 0 and rank frame 8, while
            // low value 1 gives frame 17.
            --rank;
            --rank;
            if (rank == 4) {
                rank += 13;
            }
            zoomSprite.paintFrame(screenGraphics, rank, x + 2, y + 14, 0, 0, 0);
            zoomSprite.paintFrame(screenGraphics, suit, x + 20 + 1, y + 14, 0, 0, 0);
        }
    }

    // counts down the time limit while a timed screen is visible
    private static void updateTimer() {
        if (!hidden && screenId != 3 && (screenId == 13 || screenId == 31 || screenId == 33 || screenId == 35 || screenId >= 2 && screenId <= 10 || screenId >= 22 && screenId <= 27)) {
            long now;
            // Subtracts the real time since the last call. For example, 500 ms left with 700 ms
            // elapsed leaves -200, which triggers transition 63.
            timeoutMillis -= (now = System.currentTimeMillis()) - SolitaireCanvas.lastTimestamp;
            lastTimestamp = now;
            if (timeoutMillis < 0L) {
                stateChanged = true;
                applyTransition(63);
            }
        } else {
            // While hidden or on an untimed screen the clock only moves forward, so time spent
            // there is never charged to the limit.
            lastTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Reads anchor bits like the Graphics constants: 1 centres horizontally, 8 aligns right, 2
     * centres vertically and 32 aligns bottom. It then converts the position to a top-left point
     * before drawing with anchor 0.
     */
    private static void drawLock(Graphics g, int x, int y, int anchor) {
        try {
            if (SolitaireCanvas.lockImage == null) {
                SolitaireCanvas.lockImage = Image.createImage("/lock.png");
            }
            if ((anchor & 1) != 0) {
                x -= SolitaireCanvas.lockImage.getWidth() >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= SolitaireCanvas.lockImage.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= SolitaireCanvas.lockImage.getHeight() >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= SolitaireCanvas.lockImage.getHeight();
            }
            if (SolitaireCanvas.lockImage != null) {
                g.drawImage(SolitaireCanvas.lockImage, x, y, 0);
            }
        } catch (Exception e) {
            SolitaireCanvas.lockImage = null;
        }
    }

    /**
     * Setting 0 is read from JukeboxCanvas.getCurrentValue(), setting 1 from
     * JukeboxCanvas.savedSelection, and any other value reads as 0.
     */
    private static byte readSetting(byte which) {
        if (which == 0) {
            return (byte) JukeboxCanvas.getCurrentValue();
        } else {
            return which == 1 ? JukeboxCanvas.savedSelection : 0;
        }
    }

    /**
     * Only setting 0 has an action; other values are ignored.
     */
    private static void applySetting(byte which) {
        if (which == 0) {
            JukeboxCanvas.saveCurrentRecord();
        }
    }

    /**
     * Replaces every occurrence, searching again from the start of the text after each splice;
     * text without the target comes back unchanged.
     */
    private static String replaceAll(String text, String target, String replacement) {
        int index = text.indexOf(target);
        Object last = null;
        for (; index != -1; index = text.indexOf(target)) {
            text = text.substring(0, index) + replacement + text.substring(index + target.length());
            last = text;
        }
        return text;
    }

    // turns the escape sequences used in the text resources into accented characters
    private static String unescapeText(String text) {
        return replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(text, "/e", "é"), "/!", "¡"), "//u", "ú"), "\\/u", "ü"), "\\e", "è"), "/a", "á");
    }

    public SolitaireCanvas() {
        // Passing false keeps key events flowing to keyPressed rather than suppressing them for
        // GameCanvas polling.
        super(false);
        this.setFullScreenMode(true);
        // The two-slot key queue exists before the thread starts, so the thread can poll it at
        // once.
        keyQueue = new int[2];
        (new Thread(this)).start();
        Display.getDisplay(CMIDlet.midlet);
    }

    /**
     * Does nothing once started is set. On the first call while hidden, it sets that
     * flag, makes this canvas current and starts the game.
     */
    public final void showGame() {
        if (started) {
            return;
        }
        if (hidden) {
            started = true;
            Display.getDisplay(CMIDlet.midlet).setCurrent(this);
            init(CMIDlet.midlet);
        }
        this.repaint();
    }

    protected final void showNotify() {
        // Drops keys left from before the canvas was hidden. updateTimer runs while hidden is
        // still true, so it only resets lastTimestamp and the time spent away is not charged.
        clearKeys();
        SolitaireCanvas.updateTimer();
        hidden = false;
        overlayDirty = 1;
    }

    protected final void hideNotify() {
        // Stores the player index and stops the player before handling the rest of the hide.
        if (isPlaying()) {
            pendingSound = currentPlayerIndex;
            stopPlayer();
        }
        // On these screens, or in any nonzero mode, hiding only marks the canvas hidden without
        // opening the pause menu.
        if (mode != 0 || screenId == 29 || screenId == 11 || screenId == 12 || screenId == 30 || screenId == 3 || screenId == 25 || screenId == 43 || screenId == 44 || screenId == 46 || screenId == 28 || screenId == 14 || screenId == 15 || screenId == 16 || screenId == 17 || screenId == 18 || screenId == 19 || screenId == 20 || drawOffsetX == 23 || drawOffsetX == 29 || screenId == 35 || screenId == 36 || screenId == 37 || screenId == 38 || screenId == 39 || screenId == 40 || screenId == 26 || screenId == 55 || screenId == 42) {
            clearKeys();
            hidden = true;
            return;
        }
        // remember the interrupted screen and open the pause menu
        nextState = screenId;
        savedAnimRemaining = animRemaining;
        menuRequested = true;
        // In autoPlay the pause menu is page 5 with cursor 30; otherwise it is page 2 with the
        // cursor on its first entry.
        if (autoPlay) {
            hintCount = 5;
            drawOffsetX = 30;
        } else {
            hintCount = 2;
            drawOffsetX = menuRanges[2][0];
        }
        SolitaireCanvas.stateChanged = true;
        overlayDirty = 1;
        clearKeys();
        hidden = true;
    }

    /**
     * Little-endian unsigned 16-bit read: bytes {0x34, 0x12} give 0x1234, which is 4660.
     */
    private static int readShort(byte[] data) {
        return data[0] & 255 | (data[1] & 255) << 8;
    }

    /**
     * Same little-endian read, starting at offset; needs offset + 1 inside the array.
     */
    private static int readShortAt(byte[] data, int offset) {
        return data[offset] & 255 | (data[offset + 1] & 255) << 8;
    }

    /**
     * Returns the oldest queued key, or -9999 when the queue is empty. On a screen that accepts
     * keys it shifts the rest forward, so [A, B] returns A and leaves [B]. On other screens it
     * returns A and empties the queue.
     */
    private static synchronized int pollKey() {
        if (SolitaireCanvas.keyCount > 0) {
            int key = keyQueue[0];
            if (acceptedKeys[screenId]) {
                for (int k = 1; k < keyCount; ++k) {
                    keyQueue[k - 1] = keyQueue[k];
                }
                if (SolitaireCanvas.keyCount > 0) {
                    --SolitaireCanvas.keyCount;
                }
            } else {
                SolitaireCanvas.keyCount = 0;
            }
            return key;
        } else {
            return -9999;
        }
    }

    /**
     * First-run defaults, as the progress reset sets them: the key-help picture shows once for
     * each game type.
     */
    private static void initKeysHelp() {
        for (int i = 0; i < 4; ++i) {
            showKeysHelp[i] = true;
        }
    }

    private static synchronized boolean hasKeys() {
        if (SolitaireCanvas.keyCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static synchronized void clearKeys() {
        SolitaireCanvas.keyCount = 0;
    }

    /**
     * The queue holds at most two keys; presses beyond that are dropped until pollKey or clearKeys
     * makes room.
     */
    private static synchronized void queueKey(int keyCode) {
        if (SolitaireCanvas.keyCount < 2) {
            keyQueue[SolitaireCanvas.keyCount] = keyCode;
            ++SolitaireCanvas.keyCount;
        }
    }

    /**
     * Left empty, so a held key produces only its first press.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyPressed(int keyCode) {
        queueKey(keyCode);
        SolitaireCanvas.hintTimer = 0;
    }

    /**
     * Integer power by repeated multiplication: power(10, 3) is 1000, and an exponent of 0 or less
     * returns 1. Results above the int range wrap around.
     */
    private static int power(int base, int exponent) {
        int result = 1;
        for (int k = 0; k < exponent; ++k) {
            result *= base;
        }
        return result;
    }

}
