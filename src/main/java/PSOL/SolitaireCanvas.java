/*
 * Holds the game's shared state in static fields and drives tune playback and the frame-by-frame
 * card animations. preloadSounds copies eight tunes from a pack into memory streams; playSound
 * builds or reuses a Player for one slot, stopPlayer releases it, and resumeSound restarts it at a
 * saved media time. Each animation method runs one frame chosen by animRemaining and then lowers
 * it, so callers must call it repeatedly until the count passes zero. Only one step per animation
 * changes the card arrays; the other steps shift drawX/drawY and call drawFrame. cursor names the
 * slot cards come from, cursorTileY the slot they go to, and heldCard with dragDepth holds the
 * cards in flight between the two.
 */
package PSOL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import jukebox.CMIDlet;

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
    static boolean flagRunning = false;
    /**
     * Media time handed to Player.setMediaTime by resumeSound, which sets it back to 0 afterwards
     * whether or not the resume worked.
     */
    static long lastFrameTime = 0;

    public static boolean paused = false;
    public static int level = 0;
	public static int frameCount = 0;
    public static boolean hidden = true;
    public static boolean firstRun = true;
    public static int nextState = 2;
    public static int lineSpacing;
    public static boolean stateChanged;
    public static boolean[] flags = new boolean[4];
    public static int[] highScores;
    public static int bonusCount3 = 0;
    public static int difficulty;
    public static int bonus;
    public static boolean boardChanged;
    public static int tick = 0;
    public static int[] colorTable = {171520, 10354688, 10387712, 14238};
    public static Sprite keysSprite;
    public static boolean needsRedraw;
    public static boolean autoPlay;
    public static boolean bonusAwarded;
    public static boolean busy;
    public static boolean confirmPending;
    public static boolean locked;
    public static boolean animating;
    public static boolean dragging;
    public static boolean animateForward;
    public static boolean animateBackward;
    public static boolean hasItem;
    public static int cursorX;
    public static int cursorY;
    public static Sprite smallFont;
    public static Sprite font;
    public static Sprite buttonSprite;
    public static Sprite handSprite;
    public static Sprite cursorSprite;
    public static Sprite croupierSprite;
    public static Sprite menuScreen;
    public static Sprite arrowSprites;
    public static Sprite arrows;
    public static Sprite activeMenu;
    public static Sprite chipSprites;
    public static Sprite aboutScreen;
    public static Sprite background;
    public static Sprite cardSetSprite;
    public static Sprite cardSprites;
    public static Sprite chipSprite;
    public static Cursor infoPanel;
    public static Cursor croupierView;
    public static Cursor board2;
    public static Cursor bottomPanel;
    public static Cursor cardSetView;
    public static Cursor listView;
    public static String[] strings;
    public static String[] messages;
    public static int gameMode;
    public static Image logoImage;
    public static Image backgroundImage;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int cardWidth2;
    public static int bounceDirection;
    public static int bounceOffset;
    public static int[][] layoutTable = LayoutData.table;
    public static int[] itemCounts = {6, 4, 5, 4, 4, 3, 2, 2};
    public static boolean[]  isFaceUp;
    public static boolean[] bonusTaken;
    public static int[] bonusThresholds = {0, 1000, 10000, 100000};
    public static int[] modeBonus = {7, 8, 9, 6};
    public static int[] counters = {0, 0, 0, 0, 0};
    public static int[] cellStates;
    public static int[] coinCounts;
    public static int activeStack;
    /**
     * Indexed by activeStack and scaled by power(10, difficulty); the result is taken from score
     * when a card leaves foundations (or the waste in mode 7) and added back when redoStep lands
     * it in the waste in mode 7.
     */
    public static int[] cardValues = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    public static int[] costTable = {10, 20, 35, 50, 65, 80, 100, 115, 135};
    public static int[] modeScale = {200, 200, 330, 330};
    public static int[][] cardTable = {{147, 146, 7, 8, 1, 2}, {3, 4, 5, 6}, {147, 10, 7, 8, 2}, {24, 25, 42, 26, 38, 81},
            {15, 19, 41, 81}, {10, 12}, {120, 121, 122, 123, 124}, {24, 25, 42, 26, 81}};
    public static int[][] menuRanges = {{0, 5}, {6, 9}, {10, 14}, {15, 20}, {21, 24}, {30, 31}, {32, 36}, {37, 41}};
    public static int[] offsetTable = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
            33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61};
    public static int[][] modeOffsets = {{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
    public static final boolean[] acceptedKeys = {false, false, true, false, false, false, false, false, false, false, false, true, true,
            false, true, true, true, true, true, true, true, false, false, false, false, true, true, false, true,
            false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false,
            true, true, true, true, true, true, false, false, false, false, false, false, true, true, false, true,
            true, true, true, false};
    public static int canvasWidth;
    public static int canvasHeight;
    public static int lastKey;
    public static CMIDlet midlet;
    public static int menuIndex;
    public static int cursorX2;
    public static int itemCount;
    public static int[][] menuItems;
    public static int rowCount;
    public static int[][] menuRects;
    public static int selectedRow;
    public static int selectedColumn;
    public static int[] cellCounts;
    public static int[] columnCount;
    public static boolean[] columnDirty;
    /**
     * Four single-card cells reached through slots 74 to 77; entry [0] is a state written as 3 on
     * placement and 0 on removal, entry [1] the card.
     */
    public static int[][] reserveCards;
    /**
     * Cards in the row reached through slot 72, with bottomIndex entries in use; blinkTimer picks
     * the position being lifted or filled.
     */
    public static int[][] wasteCards;
    /**
     * Indexed [column][depth][0 for state, 1 for card]; slots below boardSize address columns
     * here, and columnCount[column] is the number of filled depths.
     */
    public static int[][][] board;
    public static int boardSize;
    /**
     * Indexed [pile][depth][0 or 1] like board, with cellCounts[pile] cards in use; redoStep takes
     * the pile from bits 4 and 5 of the card value.
     */
    public static int[][][] foundations;
    public static int[] dealOrder;
    /**
     * Cards in flight, dragDepth of them; liftTopCard pushes at index 0 and dropCard pops from
     * index 0, so heldCard[0] is always the most recently lifted card.
     */
    public static int[] heldCard;
    /**
     * Goes up by one whenever a column's last card or a reserve card is lifted and down by one
     * whenever an empty column or a reserve cell is filled.
     */
    public static int animFrame;
    public static int stockCount;
    public static int[] stockCards;
    public static int blinkTimer;
    public static int bottomIndex;
    public static int wasteShown;
    public static int wasteStart;
    public static int[] columnX;
    public static int[] cellHeights;
    public static int[] cellFlags;
    public static int[] cellWidths;
    public static int deckSize;
    public static Random random;
    public static int gameState;
    public static int subState;
    public static int frameDelay;
    /**
     * Step counter shared by every animation method; each call runs the case for the current value
     * and then decrements it.
     */
    public static int animRemaining;
    public static int keyState;
    public static int keyHeld;
    public static int keyRepeat;
    public static int dirtyIndex;
    public static int moveCount;
    public static int dragIndex;
    public static int redrawFlag;
    public static boolean repaintAll;
    public static int selectDepth;
    public static int dragDepth;
    public static int hintCount;
    public static int scrollOffset;
    public static int sourceIndex;
    public static int cursor;
    public static int cursorTileY;
    public static int targetX;
    public static int targetY;
    public static int moveStep;
    public static int drawX;
    public static int drawY;
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    public static int hintSource;
    public static int hintTarget;
    public static int lastTarget;
    public static int autoMoveMode;
    public static int drawCount;
    public static int accumulatedTime = 100;
    public static int score;
    public static int bestScore;
    public static int elapsedSeconds;
    public static int elapsedFrames;
    public static int gamesPlayed;
    public static int flags2;
    public static int gamesWon;
    public static int optionIndex;
    public static int mode = -1;
    public static int lastSoundSlot = 0;
    public static boolean showTimer;
    public static int dirty;
    public static boolean autoMove;
    public static int cardWidth;
    public static int cardHeight;
    public static int baseX;
    public static int columnSpacing;
    public static int rowSpacing;
    public static int stackOffset;
    public static int baseY;
    public static int wasteX;
    public static int wasteY;
    public static int foundationX;
    public static int foundationY;
    public static int offsetX;
    public static int offsetY;
    public static long startTime;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int lastMenuIndex = -1;
    public static int stepSize;
    public static int shakeOffset;
    static boolean gameWon = false;
    public static int toastTimer;
    /**
     * Vertical shift per redoStep step, read at 5 - animRemaining: steps 5 to 2 raise the card one
     * pixel each and steps 1 and 0 lower it one each, a net rise of 2 that undoes undoStep's net
     * drop of 2.
     */
    public static int[] moveOffsets = {-1, -1, -1, -1, 1, 1};
    /**
     * Per-step drop used by dropCard at 2 - animRemaining: steps 2, 1 and 0 add 3, 3 and 6, so 12
     * pixels before the extra 10 at landing.
     */
    public static int[] stepTable = {3, 3, 6};
    public static int introTimer = -1;
    static final int[] colorTable2 = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};

    static final int[] frameBuffer = new int[320];

    static int hintType = 0;
    static int endingTimer = 0;
    static int[] imageData = null;

    public static String resourceSuffix = null;
    public static int[] resourceSizes = null;
    public static int[] resourceOffsets = null;
    static int lastRefreshSnapshot = 0;

    static boolean isMuted = false;

    static short[] cosineTable = null;

    public static long lastTimestamp = 0;
    public static long timeoutMillis = 90000;

    static byte byteFlag = 0;
    static Image cachedImage = null;

    public static int fromX[];
    public static int[] bonusTable;
    public static int curX[];
    public static int curY[];

    public static int anchorX, anchorY;

    public static int[] altBuf, extraBuf;
    public static boolean needsReset;
    static boolean animating2 = false;

    static {
        int[] indices = {0, 1, 2};
        int[] speeds = {33, 66, 100, 200, 400, 800};
        int[] codes = {83, 81, 85, 84};
    }

    /** Loads the sound pack and keeps each tune in memory */
    private static void preloadSounds() {
        // Relies on the loadResources call setting resourceOffsets and resourceSizes for the pack;
        // any exception is only printed, which leaves later soundData slots null.
        try {
            loadResources("/SOUND.pak", 8);


            InputStream in = Game.instance.getClass().getResourceAsStream("/PSOL/SOUND.pak");
            // Only the first offset is skipped, because the tunes are then read back to back, each
            // resourceSizes[i] bytes long.
            in.skip(resourceOffsets[0]);
            for (int i = 0; i < 8; i++)
            {
                byte data[] = new byte[resourceSizes[i]];
                in.read(data, 0, resourceSizes[i]);
                // Wrapping the bytes in a stream lets playSound reset and replay the same tune
                // without reading the pack again.
                soundData[i] = new ByteArrayInputStream(data);
            }
            in.close();
            releaseResources();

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
     * slot must hold data, and no tune may be playing now, because canSave is true while player is
     * STARTED.
     */
    private static void playSound(int index)
    {
        flagRunning = false;
        if ((flags2 & 0x10) == 0) return;
        if (soundData[index] == null) return;
        if (canSave()) return;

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
    private static boolean canSave() {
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


        if (!flagRunning)
        {
            return;
        }

        try
        {
            // Resuming at a saved time needs a PREFETCHED Player; in any other state the thrown
            // exception sends control to the rebuild path, which plays the tune from its start.
            if (!isPlayerPrefetched()) throw new Exception();
            flagRunning = false;
            player.setMediaTime(lastFrameTime);
            player.start();
        }
        catch (Exception exception)
        {
            stopPlayer();
            playSound(currentPlayerIndex);
        }

        lastFrameTime = 0;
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
    private static void undoStep() {

        // Runs from animRemaining 5 down to 0: steps 5 and 4 move right 3 and up 1, step 3 removes
        // the card from its slot into heldCard[0], and steps 2 to 0 move down, for a net shift of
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
                if (cursor < boardSize) {
                    // depth 0 means the column's last card is being lifted, so the column turns
                    // empty and animFrame counts it.
                    int depth = columnCount[cursor] - 1;
                    heldCard[0] = board[cursor][depth][1];

                    if (depth == 0) animFrame++;
                    board[cursor][depth][0] = 0;
                    board[cursor][depth][1] = 0;
                    columnCount[cursor]--;
                    if (gameMode != 9)
                        updateColumnScore(cursor);
                } else if (cursor >= 74 && cursor <= 77) {
                        heldCard[0] = reserveCards[cursor - 74][1];
                        reserveCards[cursor - 74][0] = 0;
                        reserveCards[cursor - 74][1] = 0;
                        animFrame++;
                } else if (cursor >= 8 && cursor < 72) {
                    // Bits 4 and 5 of the slot number pick the pile: slot 40 masks to 32 and
                    // shifts to pile 2.
                    int pile = (cursor & 48) >> 4;
                    int childDepth = cellCounts[pile] - 1;
                    heldCard[0] = foundations[pile][childDepth][1];

                    foundations[pile][childDepth][0] = 0;
                    foundations[pile][childDepth][1] = 0;
                    cellCounts[pile] -= 1;
                    // Lifting a card back out of foundations takes back the points added when it
                    // was placed there.
                    score -= cardValues[activeStack] * power(10, difficulty);
                    dragIndex = 1;
                } else {
                    heldCard[0] = wasteCards[blinkTimer][1];
                    // Shift all cards after the lifted one back left to fill the gap
                    int wasteIdx2;
                    // Closes the gap by moving every later card left one place: with bottomIndex 5
                    // and blinkTimer 1, entries 2 to 4 move to 1 to 3, slot 4 is cleared and
                    // bottomIndex becomes 4.
                    for (int wg = wasteIdx2 = blinkTimer; wg < bottomIndex - 1; wg++) {
                        wasteCards[wg][1] = wasteCards[wg + 1][1];
                        wasteCards[wg][0] = wasteCards[wg + 1][0];
                    }

                    // Clear the now-empty trailing slot
                    wasteCards[bottomIndex - 1][1] = 0;
                    wasteCards[bottomIndex - 1][0] = 0;
                    bottomIndex--;
                    if (gameMode == 7) {
                        score -= cardValues[activeStack] * power(10, difficulty);
                        dragIndex = 1;
                    }

                    // autoMove follows autoMoveMode each time a waste card is lifted.
                    if (autoMoveMode == 1) {
                        autoMove = true;
                    } else
                    {
                        autoMove = false;
                    }
                    tickHintTimer();
                }

                // lastTarget keeps the source slot for the rest of the move until redoStep's last
                // step sets it back to -1.
                lastTarget = cursor;
                // dirtyIndex names the changed slot only for this one drawFrame and is reset to -1
                // straight after.
                dirtyIndex = cursor;
                drawY++;
                redrawFlag = 1;
                // Exactly one card is held after this path, which redoStep's column branch uses as
                // its loop count.
                dragDepth = 1;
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
                redrawFlag = 0;
                drawFrame();
                drawX += 3;
                drawY--;
                break;
        }
        animRemaining--;
    }

    /** One animation step putting the held cards down on the target; the cards land at step 2 */
    private static void redoStep()
    {
      // The vertical offset is applied before the switch, so every step including the landing step
      // moves the card.
      drawY+=moveOffsets[5-animRemaining];
      // Mirrors undoStep from step 5 down to 0: steps 5 and 4 move left 1, steps 1 and 0 move left
      // 3, and the cards are written to cursorTileY at step 2.
      switch(animRemaining)
      {
        case 0:
        {
            lastTarget = -1;
            drawX-=3;
            drawFrame();
            dirtyIndex=-1;
            // The last step releases locked, so whatever set it stays blocked for the whole move.
            if(locked)
                locked=false;  
            
        }
        break;
        case 1:
        {
            redrawFlag=1;
            drawX-=3;
            drawFrame();
        }
        break;
        case 3:
            drawFrame();
            break;
        case 2:
        {
            if(cursorTileY<boardSize)
            {

                int freeDepth=columnCount[cursorTileY]-1;
                // freeDepth of -1 means the target column was empty, so filling it lowers
                // animFrame.
                if(freeDepth<0 )
                {
                    animFrame--;

                }

                // Cards go on in heldCard order from the first free depth: a column of 3 with
                // dragDepth 2 gets heldCard[0] at depth 3, heldCard[1] at depth 4, and columnCount
                // becomes 5.
                for(int i=0;i<dragDepth;i++)
                {
                    board[cursorTileY][freeDepth+1+i][0]=3;
                    board[cursorTileY][freeDepth+1+i][1]=heldCard[i];
                    columnCount[cursorTileY]++;
                    heldCard[i]=0;

                }
                if(gameMode!=9)
                {
                    updateColumnScore(cursorTileY);
                    // drawY is reset from cellHeights for the target column once updateColumnScore
                    // has run, instead of keeping the animated value.
                    drawY=baseY+offsetY+cellHeights[cursorTileY]-cardHeight;
                }
                playSound(2);
            } else
            if(cursorTileY==72)
            {
                if(gameMode==7)
                {
                    setMenu(0);
                    // Equivalent to !autoPlay || cursorX2 < itemCount - 1, so sound 4 is skipped
                    // only for the last item of an automatic run.
                    if (!autoPlay || (autoPlay && (cursorX2<(itemCount-1)) ))
                          playSound(4);
                    score+=cardValues[activeStack]*power(10,difficulty);
                    busy=true;
                }
                bottomIndex++;
                int wasteIdx3;
                // Opens a gap at blinkTimer by copying entries one place right, but only those
                // whose left neighbour has state bit 0 set; the loop always ends with wasteIdx3
                // equal to blinkTimer, where the card is written.
                for(wasteIdx3=bottomIndex-1;wasteIdx3>blinkTimer;wasteIdx3--)
                    if((wasteCards[wasteIdx3-1][0]&1)!=0)
                    {
                        wasteCards[wasteIdx3][1]=wasteCards[wasteIdx3-1][1];
                        wasteCards[wasteIdx3][0]=wasteCards[wasteIdx3-1][0];
                    }

                dirty=1;
                wasteCards[wasteIdx3][1]=heldCard[0];
                wasteCards[wasteIdx3][0]=3;
                if(gameMode!=7)
                    playSound(2);
            }else
            if(cursorTileY>=74 && cursorTileY<=77)
            {
                reserveCards[cursorTileY-74][0]=3;
                reserveCards[cursorTileY-74][1]=heldCard[0];               

                // A reserve cell is treated as filled from empty, so animFrame goes down just as
                // undoStep raised it when the cell was emptied.
                animFrame--;

                heldCard[0]=0;

                playSound(2);
            }else
            {
               // The pile comes from bits 4 and 5 of the card value itself, not from the slot the
               // card was dropped on.
               int pile2=(heldCard[0] &48) >> 4;
               int idx2s=cellCounts[pile2];
               foundations[pile2][idx2s][0]=3;
               foundations[pile2][idx2s][1]=heldCard[0];
               cellCounts[pile2]++;
                // setMenu(5) is chosen once the pile holds 13 cards, setMenu(0) for any smaller
                // count.
                if(cellCounts[pile2]<13)
                  setMenu(0);
                else
                  setMenu(5);
               dragIndex=1;
               playSound(4);
            }
            dirtyIndex=cursorTileY;
            dragDepth=0;
            redrawFlag=0;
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
        // the held card's icon; step 0 pulls the column's top card into heldCard.
        dirtyIndex = cursor;
        switch(animRemaining) {
          case  0:
          {
            // Shifts the held stack up one place so the new card goes to index 0; heldCard needs
            // room for dragDepth + 1 entries.
            for(int i=dragDepth;i>0;i--)
            heldCard[i]=heldCard[i-1];

            int freeDepth;
            // Taking the only card leaves the column empty, which animFrame counts.
            if((freeDepth=columnCount[cursor]-1)==0)
            animFrame++;
            heldCard[0]=board[cursor][freeDepth][1];
            board[cursor][freeDepth][0]=0;board[cursor][freeDepth][1]=0;
            columnCount[cursor]--;

            if(gameMode!=9)
                updateColumnScore(cursor);
            dragDepth++;

            redrawFlag=1;
            dirtyIndex=cursor;
            drawFrame();
            // A hint count of exactly 1 is cleared by lifting a card; other values are left as
            // they are.
            if(hintCount==1)
              hintCount=0;

          }

          break;
          case 1: 
           {
            drawX-=5;
            drawFrame();  
            // The icon index is the card value minus 1, drawn 10 left and 4 above the current draw
            // position.
            drawIcon(screenGraphics,heldCard[0]-1,drawX-10,drawY-4,false);
           }
          break;
          case 2: 
           {
            drawX+=13;
            drawY-=4;
            drawFrame();  
            drawIcon(screenGraphics,heldCard[0]-1,drawX-10,drawY-4,false);
           }
          break;

        }
        animRemaining--;

    }

    /** One animation step putting the top held card back on the column under the cursor */
    private static void dropCard()
    {
        // The per-step drop comes from stepTable when cellFlags is 0 for cursorTileY and is a 2
        // pixel rise otherwise, yet the card itself is written into column cursor.
        if(cellFlags[cursorTileY]==0)
        drawY+=stepTable[2-animRemaining];
        else
        drawY-=2;

        // The counter is decremented inside the switch expression, so only a call made while it is
        // 0 places the card.
        switch(animRemaining--)
        {
            case 0:
            {
                redrawFlag=1;

                int freeDepth;
                if((freeDepth=columnCount[cursor]-1)<0)
                  animFrame--;
                // freeDepth + 1 is the first empty depth, which is depth 0 for an empty column.
                board[cursor][freeDepth+1][1]=heldCard[0];
                board[cursor][freeDepth+1][0]=3;
                
                columnCount[cursor]++;

                if(gameMode!=9)
                    updateColumnScore(cursor);

                // Pops heldCard[0] by shifting the rest down; the loop reads index dragDepth, so
                // the array needs dragDepth + 1 entries.
                for(int i=0;i<dragDepth;i++)
                  heldCard[i]=heldCard[i+1];

                dragDepth--;
                dirtyIndex=cursor;
                drawY+=10;
                drawFrame();

                dirtyIndex=-1;
            }
            break;
        }
    }

    /**
     * One flip frame per call; the only state it changes is redrawFlag, then animRemaining is
     * lowered.
     */
    private static void animateFlip()
    {
        // redraw flag alternates every two steps
        redrawFlag=1-(animRemaining>>1 &1);
        drawFrame();
        animRemaining--;
    }


    /** One animation step moving a waste card out of its row and back in */
    private static void animateMove2()
    {

        // Runs steps 6 down to 0: step 6 lifts the card before blinkTimer, steps 5 to 3 move right
        // 21, step 2 reinserts it, and steps 1 and 0 bring it back, leaving drawX and drawY where
        // they started.
        switch(animRemaining)
        {
            case 6:
                {
                // stepSize is blinkTimer divided by 8, for example 17 gives 2; step 0 subtracts
                // the same amount again to undo this diagonal shift.
                stepSize= blinkTimer >>3;
                drawX+=stepSize;
                drawY+=stepSize;
                redrawFlag=1;
                drawFrame();

                // blinkTimer points one past the card on entry; lowering it first makes it index
                // the card being lifted.
                blinkTimer--;
                heldCard[0]=wasteCards[blinkTimer][1];
                dragDepth=1;

                // Shift cards after the lifted one back left
                int wasteIdx;
                for(wasteIdx=blinkTimer;wasteIdx<bottomIndex-1;wasteIdx++)
                {
                    wasteCards[wasteIdx][1]=wasteCards[wasteIdx+1][1];
                    wasteCards[wasteIdx][0]=wasteCards[wasteIdx+1][0];
                }

                // Clear now-empty trailing slot
                wasteCards[bottomIndex-1][1]=0;
                wasteCards[bottomIndex-1][0]=0;
                bottomIndex--; 
                if (autoMoveMode == 1)
                {
                    autoMove = true;
                } else
                {
                   autoMove = false; 
                }
                tickHintTimer();
                }
               break;
            case 0:
            {

              drawX-=7;
              drawY--;
              drawX-=stepSize;
              drawY-=stepSize;

              redrawFlag=1;
              dirtyIndex=72;
              drawFrame();

            }
            break;
            case 1:

            {

              drawX-=7;
              drawY--;

              redrawFlag=1;
              dirtyIndex=72;
              drawFrame();

            }

              break;

            case 3:
                case 4:
                case 5:
                    redrawFlag=1;
                    drawX+=7;
                    dirtyIndex=72;
                    drawFrame();

              break;
            case 2:
                {
                    // Reinsertion uses the same conditional right shift as redoStep's waste
                    // branch, so the card returns to index blinkTimer.
                    bottomIndex++;
                    int wasteIdx;
                    for(wasteIdx=bottomIndex-1;wasteIdx>blinkTimer;wasteIdx--)
                        if((wasteCards[wasteIdx-1][0]&1)!=0)
                        {
                            wasteCards[wasteIdx][1]=wasteCards[wasteIdx-1][1];
                            wasteCards[wasteIdx][0]=wasteCards[wasteIdx-1][0];
                        }

                    dirty=1;
                    wasteCards[wasteIdx][1]=heldCard[0];
                    wasteCards[wasteIdx][0]=3;

                    // The card is back in the row, so nothing is held and the last two steps only
                    // move the draw position.
                    dragDepth=0;
                    drawX-=7;
                    drawY+=2;
                    redrawFlag=1;
                    drawFrame();
                    dirtyIndex=-1;
                }
            break;
        }

        animRemaining--;
    }

}
