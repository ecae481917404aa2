/*
 * Turns one queued key press into changes of the shared game and menu state. processKeys takes a
 * single key, may rewrite arrow codes onto digit codes, handles key -7 the same way for a few
 * screens, and then switches on screenId to the branch for the screen being shown. Branches mostly
 * write subState, gridFlags, dirtyFlag and inputDelay, or pass an event number to dispatchEvent to
 * move elsewhere. All state is static, so any later reader of screenId, subState or gridFlags sees
 * these writes at once, and screens hand control around by writing returnScreen or forcing
 * screenId.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * All game and menu state is held in public static fields, so every method here and any other
 * class share one copy of each value rather than one per canvas instance.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    public static boolean soundEnabled = true;
    public static final String[] midiMimeTypes = { "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi" };
    public static Player musicPlayer = null;
    public static int[] trackLengths = new int[8];
    public static boolean needsRedraw = false;
    public static int columnCount = 0;
    public static boolean firstTick = true;
    /**
     * Starts at 2, the screen id the running-game branch handles. A resume through subState 12 or
     * 32 copies this value into screenId, and screens 33 and 56 test it to choose where to go
     * next.
     */
    public static int returnScreen = 2;
    public static boolean optionConfirmed;
    /**
     * Indexed by gameType - 7 on screen 30, so it covers game types 7 to 10. Both progress-reset
     * paths set all four entries back to true.
     */
    public static boolean[] hasBonus = new boolean[4];
    /**
     * Kept in the range 0 to 3 by the wrap-around on screen 34, and used there as an index into
     * unlocked.
     */
    public static int difficulty;
    /**
     * Zero means a level is picked at random from the unlocked ones. Any other value n fixes the
     * level at n - 1. Screen 51 sets it, and both reset paths put it back to 0.
     */
    public static int difficulty3;
    public static boolean bonusActive;
    public static int currentLevel = 0;
    public static Sprite currentScreen = null;
    public static Sprite imageBank;
    /**
     * When set, arrow codes -1 to -4 are rewritten to digit codes before dispatch, the global -7
     * handling picks gridFlags 5 and subState 32, and resuming a game also sets exitRequested.
     */
    public static boolean altKeyLayout;
    public static boolean canContinue;
    public static boolean snapMode;
    public static boolean appPaused;
    public static boolean renderInProgress;
    public static boolean replayRequested;
    public static int focusIndex2;
    public static Sprite textSprite;
    public static Sprite fontSprite;
    public static Sprite highlightFont;
    public static Sprite panelSprite;
    public static Sprite bannerSprite;
    public static SpriteAnimator arrowButtons;
    public static SpriteAnimator backgroundSprite;
    public static String[] buttonLabels;
    public static int gameType;
    public static Graphics screenGraphics;
    public static int scrollOffset;
    public static int warningStep;
    public static int[] cardCosts;
    public static boolean[] cardFlipped;
    /**
     * At least four entries are read. The reset paths clear indices 1 to 3 only, so entry 0 stays
     * as it was.
     */
    public static boolean[] unlocked;
    /**
     * Screen 26 clears five entries and screen 37 clears four, so this array must hold at least
     * five.
     */
    public static int[] scores;
    public static int[] bestTimes;
    public static int[] bestScores;
    public static int[] baseValues;
    public static int menuAction;
    /**
     * One row per menu, indexed by gridFlags. Entry [0] is the first subState of that menu and
     * entry [1] the last. Navigation wraps from one end to the other using these two bounds.
     */
    public static int[][] activeTileRows;
    /**
     * Selects the branch of processKeys that handles the key. Values with no case only get the
     * global -7 handling.
     */
    public static int screenId;
    public static int gameStage;
    public static int followUpScreen;
    public static GloftPSOL midlet;
    /**
     * The highlighted entry of the current menu while screenId is 11. It is also reused as a plain
     * option id, for example copied into gameType or offset by 34 on screen 51.
     */
    public static int subState;
    public static int activeColumn;
    public static int sourcePile;
    public static int[] columnSizes;
    /**
     * Indexed [cell][stack position][0]. The top entry of a cell is at columnSizes[cell] - 1, and
     * bit 2 of its value is tested before a select on the down key.
     */
    public static int[][][] tableau;
    public static int cellCount;
    public static int pendingKeyCount;
    public static int[] pendingKeys;
    public static int loopCount;
    public static Random random;
    public static int stateCounter;
    public static int popupTimer;
    public static int moveRemaining;
    public static int confirmFlag;
    public static int highlightCell;
    public static int phaseCounter;
    public static int restartFlag;
    public static boolean exitRequested;
    public static int lastCell;
    public static int inputMode;
    public static int attackTimer;
    public static int currentCell;
    public static int nextCell;
    public static int prevCell;
    public static int totalScore;
    public static int lastAction;
    public static int inputDelay;
    public static int dirtyFlag;
    /**
     * A set of independent bit flags. Bit 16 follows the music state: it is cleared when music
     * stops and set when it starts. Bit 8 picks save slot 5 over slot 9 and changes several screen
     * transitions. Bits 1 and 64 are plain toggles, and bit 4 is only read.
     */
    public static int abilityFlags;
    /**
     * Identifies which menu is open while screenId is 11, and serves as the row index into
     * activeTileRows. Values 2 and 5 mean a game is paused behind the menu.
     */
    public static int gridFlags;
    /**
     * Used as a bounded selection index. It runs 0 to 1 on screen 15 and 0 to cardCosts[gridFlags
     * - 12] - 1 on screens 17, 19 and 48.
     */
    public static int gameOverTimer;
    public static int idleTicks;
    public static boolean introPending;
    public static boolean bonusActive2;
    public static boolean autoMove2;
    public static String[] helpLines;

    /**
     * Handles exactly one key per call. When no key is waiting, nothing changes at all.
     */
    public static final void processKeys() {
        if (hasKey()) {
            int keyCode = pollKey();
            // the alternative layout maps the arrow keys onto the digit keys
            if (altKeyLayout) {
                // From here on, in this layout the switch below never sees -1 to -4, only 50, 56,
                // 52 and 54, which are the Canvas codes for the digit keys 2, 8, 4 and 6.
                if (keyCode == -1)
                    keyCode = 50;
                else if (keyCode == -2)
                    keyCode = 56;
                else if (keyCode == -3)
                    keyCode = 52;
                else if (keyCode == -4)
                    keyCode = 54;
            }
            // Runs before the per-screen switch. Screens 6, 7 and 8 have no case below, so this is
            // all they do. Screen 33 goes on into its own case afterwards. Both subState choices,
            // 12 and 32, are the entries that later resume the game from menu 11.
            if (keyCode == -7 && (screenId == 6 || screenId == 7 || screenId == 8 || screenId == 33)) {
                if (altKeyLayout) {
                    gridFlags = 5;
                    subState = 32;
                } else {
                    gridFlags = 2;
                    subState = 12;
                }
                needsRedraw = true;
            }
            switch (screenId) {
                // Every key on the game screen first clears moveRemaining. setScene(2) is called
                // only when lastCell is not already 2.
                case 2:
                    moveRemaining = 0;
                    if (lastCell != 2)
                        setScene(2);
                    switch (keyCode) {
                        // With inputMode 0 the game is saved and menu 11 opens on subState 11. The
                        // slot depends on abilityFlags bit 8: slot 5 if set, slot 9 if clear. In
                        // any other input mode it jumps straight to the resume entry 12 and still
                        // passes the key on to handleTap.
                        case -7:
                            if (inputMode == 0) {
                                if ((abilityFlags & 8) != 0) {
                                    saveGame(5);
                                } else {
                                    saveGame(9);
                                }
                                subState = 11;
                                gridFlags = 2;
                                stopMusic();
                                dispatchEvent(11);
                                break;
                            }
                            subState = 12;
                            gridFlags = 2;
                            needsRedraw = true;
                            handleTap();
                            break;
                        case -5:
                        case 23:
                        case 53:
                            handleTap();
                            break;
                        // Horizontal keys map to applyAction codes 2 (right) and 1 (left) in every
                        // input mode.
                        case -4:
                        case 54:
                            applyAction(2);
                            break;
                        case -3:
                        case 52:
                            applyAction(1);
                            break;
                        case -2:
                        case 56:
                            // A cursor at or past the last cell sends action 3 instead of working
                            // on a cell. Cell work below is skipped for game types 10 and 8.
                            if (currentCell >= cellCount) {
                                applyAction(3);
                                break;
                            }
                            if (gameType != 10 && gameType != 8 && currentCell >= 0 && currentCell < cellCount) {
                                nextCell = currentCell;
                                // Pressing down again on the cell already in prevCell performs the
                                // action with true. The up key sends false for the same case.
                                if (currentCell == prevCell) {
                                    handleAction(true);
                                    break;
                                }
                                // Reads the top entry of the stack, so it relies on
                                // columnSizes[nextCell] being at least 1. Only a top entry with bit
                                // 2 set arms attackTimer and triggers a select.
                                if (inputMode == 0 && (tableau[nextCell][columnSizes[nextCell] - 1][0] & 2) != 0) {
                                    attackTimer = 1;
                                    handleSelect();
                                }
                            }
                            break;
                        case -1:
                        case 50:
                            // The up key is input-mode aware: mode 0 gives action 8 and mode 1
                            // gives action 7. Keys 49 and 51 send those same two actions
                            // regardless of mode.
                            if (inputMode == 0) {
                                applyAction(8);
                                break;
                            }
                            if (inputMode == 1) {
                                applyAction(7);
                                break;
                            }
                            if (gameType != 10 && gameType != 8 && currentCell >= 0 && currentCell < cellCount && currentCell == prevCell) {
                                handleAction(false);
                            }
                            break;
                        case 35:
                            if (inputMode == 0)
                                undoMove();
                            break;
                        case 48:
                            // Short-circuit order matters: findAutoMove(true) is only called for
                            // game types other than 10 and 8. For type 9 it still runs but the
                            // branch is never taken, because gameType == 7 is tested after it.
                            if (inputMode == 0 && (gameType == 10 || gameType == 8 || !findAutoMove(true) && gameType == 7)) {
                                // Under ability bit 4, a negative lastAction is lifted to 0 before
                                // action 6 is applied.
                                if ((abilityFlags & 4) != 0 && lastAction < 0)
                                    lastAction = 0;
                                // For game type 10, the first pending key is selected as a cell
                                // before the confirm. pendingKeyCount guards against reading an
                                // empty queue.
                                if (gameType == 10 && pendingKeyCount != 0) {
                                    selectCell(pendingKeys[0]);
                                }
                                confirmFlag = 1;
                                applyAction(6);
                            }
                            break;
                        case 49:
                            applyAction(8);
                            break;
                        case 51:
                            applyAction(7);
                            break;
                        case 55:
                            applyAction(4);
                            break;
                        case 57:
                            applyAction(5);
                            break;
                        default:
                            break;
                    }
                    // Every branch of the game screen ends here, so nothing after the outer switch
                    // runs for screen 2.
                    return;
                case 11:
                    switch (keyCode) {
                        case -7:
                            // A pending intro, set when entry 14 opens menu 4, makes the next back
                            // press return straight to the resume entry 12 of menu 2 instead of
                            // walking up the menus.
                            if (introPending) {
                                introPending = false;
                                subState = 12;
                                gridFlags = 2;
                                inputDelay = 1;
                                return;
                            }
                            // Back from a sub-menu climbs one level. Menu 1 goes to menu 0 on
                            // entry 1, menu 3 saves to slot 1 first, and menus 3 and 4 pick their
                            // parent entry by idleTicks. Menu 8 hands off to event 59, and
                            // anything else returns to menu 0 on entry 5. In menu 0 the key does
                            // nothing.
                            if (gridFlags != 2 && gridFlags != 5) {
                                if (gridFlags != 0) {
                                    if (gridFlags == 1) {
                                        gridFlags = 0;
                                        subState = 1;
                                    } else if (gridFlags == 3) {
                                        saveGame(1);
                                        if (idleTicks == 1) {
                                            subState = 3;
                                            gridFlags = 0;
                                            // Stores the entry one lower when the device lacks the
                                            // extra item. The select handler adds the one back, so
                                            // for example 3 becomes 2 here and is seen as 3 again
                                            // on select.
                                            if (!Device.hasExtraMenuItem()) {
                                                subState--;
                                            }
                                        } else {
                                            subState = 13;
                                            gridFlags = 2;
                                        }
                                    } else if (gridFlags == 4) {
                                        if (idleTicks == 1) {
                                            subState = 4;
                                            gridFlags = 0;
                                            if (!Device.hasExtraMenuItem()) {
                                                subState--;
                                            }
                                        } else {
                                            subState = 14;
                                            gridFlags = 2;
                                        }
                                    } else {
                                        if (gridFlags == 8) {
                                            dispatchEvent(59);
                                            break;
                                        }
                                        subState = 5;
                                        gridFlags = 0;
                                    }
                                    // Reached by every climbing case except menu 8, which breaks
                                    // out before this point.
                                    inputDelay = 1;
                                    dirtyFlag = 1;
                                }
                                break;
                            }
                            // back from the pause menu into the running game
                            stateCounter = 0;
                            popupTimer = -1;
                            phaseCounter = 1;
                            setScene(2);
                            // The focus target is taken from the current cell before focusCell and
                            // drawBoard run, so both use the same cell.
                            nextCell = currentCell;
                            focusCell(currentCell);
                            drawBoard();
                            highlightCell = -1;
                            if (altKeyLayout)
                                exitRequested = true;
                            break;
                        case -6:
                        // Keys -6, -5 and the digit 5 all select the highlighted entry.
                        case -5:
                        case 53:
                            // the menu skips one entry when the device lacks it
                            if (gridFlags == 0 && subState >= 2 && !Device.hasExtraMenuItem())
                                subState++;
                            switch (subState) {
                                case 0:
                                    handleExtraOption();
                                    break;
                                case 1: {
                                    stopMusic();
                                    abilityFlags &= ~8;
                                    replayRequested = false;
                                    gridFlags = 1;
                                    subState = 7;
                                    arrowButtons.frameIndex = -1;
                                    arrowButtons.loopMode = 2;
                                    arrowButtons.setAnimation(0);
                                    bonusActive = true;
                                    // With a random pick chosen, the level is drawn among unlocked
                                    // entries. Otherwise the fixed choice difficulty3 - 1 is used.
                                    if (difficulty3 == 0) {
                                        // pick a random unlocked level
                                        int unlockedCount = 0;
                                        for (int i = 0; i < unlocked.length; i++) {
                                            if (unlocked[i]) {
                                                unlockedCount++;
                                            }
                                        }
                                        // The generator is seeded from the clock for this one draw
                                        // and then dropped.
                                        random = new Random(System.currentTimeMillis());
                                        int skip = Math.abs(random.nextInt()) % unlockedCount;
                                        random = null;
                                        int level;
                                        // The loop stops as soon as skip reaches zero, and level
                                        // is incremented after each visited index. With unlocked
                                        // {true, false, true, true} and skip 2, it visits 0 (skip
                                        // 1), 1 and 2 (skip 0) and ends with level 3. A skip of 0
                                        // leaves level at 0.
                                        for (level = 0; level < unlocked.length && skip > 0; level++) {
                                            if (unlocked[level]) {
                                                skip--;
                                            }
                                        }
                                        difficulty = level;
                                    } else {
                                        difficulty = difficulty3 - 1;
                                    }
                                    dirtyFlag = 1;
                                    break;
                                }
                                case 2:
                                    // Turns sound off and stores that choice with saveGame(16)
                                    // before dispatching event 60.
                                    soundEnabled = false;
                                    saveGame(16);
                                    dispatchEvent(60);
                                    break;
                                case 3:
                                // Entries 3 and 13 both open menu 3 on entry 18. Back in menu 3
                                // returns to entry 3 or 13, depending on idleTicks.
                                case 13:
                                    subState = 18;
                                    gridFlags = 3;
                                    inputDelay = 1;
                                    break;
                                case 4:
                                    subState = 23;
                                    gridFlags = 4;
                                    inputDelay = 1;
                                    break;
                                case 5:
                                    // Event 15 leads to the screen-15 branch, whose exit keys
                                    // restore menu 0 on entry 5.
                                    gridFlags = 9;
                                    dirtyFlag = 1;
                                    dispatchEvent(15);
                                    break;
                                case 6:
                                case 17:
                                    dispatchEvent(38);
                                    break;
                                case 7: {
                                    // subState is 7 in this case, so gameType always becomes 7
                                    // here.
                                    gameType = subState;
                                    if (!altKeyLayout) {
                                        if (bonusActive) {
                                            int unlockedCount = 0;
                                            for (int i = 0; i < unlocked.length; i++) {
                                                if (unlocked[i]) {
                                                    unlockedCount++;
                                                }
                                            }
                                            if (difficulty3 == 0) {
                                                random = new Random(System.currentTimeMillis());
                                                // Here the random level is the position among
                                                // unlocked entries, drawn directly without the skip
                                                // walk used by entry 1.
                                                difficulty = Math.abs(random.nextInt()) % unlockedCount;
                                            } else {
                                                difficulty = difficulty3 - 1;
                                            }
                                        }
                                        // With ability bit 8 set, the game starts only when
                                        // totalScore reaches baseValues[0] * scaledAmount(10,
                                        // difficulty). Below that the key is ignored. Without bit
                                        // 8 it always goes on.
                                        if ((abilityFlags & 8) != 0 && ((abilityFlags & 8) == 0 || totalScore < baseValues[0] * scaledAmount(10, difficulty))) {
                                            break;
                                        }
                                        replayRequested = false;
                                        dispatchEvent(30);
                                        break;
                                    }
                                    // The alternative key layout takes event 29 instead, with no
                                    // level pick or score check.
                                    dispatchEvent(29);
                                    break;
                                }
                                case 8:
                                case 9:
                                case 10:
                                    dispatchEvent(67);
                                    break;
                                case 11:
                                    handleExtraOption();
                                    break;
                                case 12:
                                case 32: {
                                    // resume the game but keep the pending screen and popup timer
                                    int savedScreen = returnScreen;
                                    int savedTimer = popupTimer;
                                    stateCounter = 0;
                                    popupTimer = -1;
                                    phaseCounter = 1;
                                    setScene(2);
                                    nextCell = currentCell;
                                    focusCell(currentCell);
                                    drawBoard();
                                    highlightCell = -1;
                                    if (altKeyLayout)
                                        exitRequested = true;
                                    // The resume steps leave screenId as setScene set it. It is
                                    // then replaced by whatever returnScreen holds, and popupTimer
                                    // gets back the value it had before it was reset to -1.
                                    screenId = savedScreen;
                                    popupTimer = savedTimer;
                                    break;
                                }
                                case 14:
                                    subState = 23;
                                    gridFlags = 4;
                                    // Marks the intro so the next back press skips straight to
                                    // resuming the game.
                                    introPending = true;
                                    inputDelay = 1;
                                    break;
                                case 15:
                                    dispatchEvent(55);
                                    break;
                                case 16:
                                    if ((abilityFlags & 8) != 0) {
                                        dispatchEvent(39);
                                        break;
                                    }
                                    dispatchEvent(39);
                                    break;
                                case 18:
                                    // Flips music: clearing bit 16 stops playback, and setting it
                                    // starts track 0 when idleTicks is 1, otherwise track 5.
                                    // Screen 50 sets the same bit.
                                    if ((abilityFlags & 16) != 0) {
                                        stopMusic();
                                        abilityFlags &= ~16;
                                    } else {
                                        abilityFlags |= 16;
                                        if (idleTicks == 1)
                                            playMusic(0);
                                        else
                                            playMusic(5);
                                    }
                                    dirtyFlag = 1;
                                    break;
                                case 19:
                                    dispatchEvent(67);
                                    dirtyFlag = 1;
                                    break;
                                case 20:
                                    if ((abilityFlags & 1) != 0) {
                                        abilityFlags &= ~1;
                                    } else {
                                        abilityFlags |= 1;
                                    }
                                    dirtyFlag = 1;
                                    break;
                                case 21:
                                    if ((abilityFlags & 64) != 0) {
                                        abilityFlags &= ~64;
                                    } else {
                                        abilityFlags |= 64;
                                    }
                                    dirtyFlag = 1;
                                    break;
                                case 22:
                                case 26:
                                    // Replaces any queued keys with the code -7 so that code is
                                    // what waits next.
                                    clearKeys();
                                    pushKey(-7);
                                    break;
                                case 23:
                                    // Each entry records its own menu id in gridFlags before
                                    // dispatching. Screens 17, 19 and 48 later use gridFlags - 12
                                    // to index cardCosts and to pick the entry to return to.
                                    gridFlags = 11;
                                    dispatchEvent(16);
                                    break;
                                case 24:
                                    gridFlags = 12;
                                    dispatchEvent(17);
                                    break;
                                case 25:
                                    gridFlags = 17;
                                    dispatchEvent(47);
                                    break;
                                case 27:
                                    gridFlags = 13;
                                    dispatchEvent(17);
                                    break;
                                case 28:
                                    gridFlags = 14;
                                    dispatchEvent(17);
                                    break;
                                case 29:
                                    gridFlags = 15;
                                    dispatchEvent(17);
                                    break;
                                case 30:
                                    gridFlags = 16;
                                    dispatchEvent(19);
                                    break;
                                case 31:
                                    gridFlags = 18;
                                    dispatchEvent(48);
                                    break;
                                case 33:
                                    // Same exit as screen 28: panel released, returnScreen 28,
                                    // event 45.
                                    panelSprite = null;
                                    gameStage = 0;
                                    returnScreen = 28;
                                    dispatchEvent(45);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case -2:
                        case 54:
                        case 56:
                            // Moves forward only on down in menus other than 1, or on right in
                            // menu 1. Menu 1 is laid out horizontally, so up and down are ignored
                            // there.
                            if ((keyCode != 56 && keyCode != -2 || gridFlags == 1) && (keyCode != 54 && keyCode != -4 || gridFlags != 1)) {
                                break;
                            }
                            // Wraps from the last entry back to the first. With bounds {18, 21},
                            // entry 21 becomes 18.
                            if (subState == activeTileRows[gridFlags][1])
                                subState = activeTileRows[gridFlags][0];
                            else
                                subState++;
                            dirtyFlag = 1;
                            // In menu 1 the arrow animation restarts on clip 0 for forward moves,
                            // and clip 1 is used for backward moves.
                            if (gridFlags == 1) {
                                arrowButtons.frameIndex = -1;
                                arrowButtons.setAnimation(0);
                                arrowButtons.loopMode = 0;
                            }
                            break;
                        case -3:
                        case -1:
                        case 50:
                        case 52:
                            // The mirror of the forward test: up moves back in ordinary menus and
                            // left moves back in menu 1.
                            if ((keyCode != 50 && keyCode != -1 || gridFlags == 1) && (keyCode != 52 && keyCode != -3 || gridFlags != 1)) {
                                break;
                            }
                            // At the first entry of menu 6 the cursor jumps forward instead of
                            // wrapping. step counts the leading unlocked levels from index 0. With
                            // unlocked {true, true, false, false}, step is 3 and subState grows by
                            // 2. If level 0 is locked it stays put.
                            if (gridFlags == 6 && subState == activeTileRows[gridFlags][0]) {
                                int step = 1;
                                for (int i = 0; i <= 3 && unlocked[i]; i++) {
                                    step++;
                                }
                                subState += step - 1;
                                dirtyFlag = 1;
                                break;
                            }
                            if (subState == activeTileRows[gridFlags][0])
                                subState = activeTileRows[gridFlags][1];
                            else
                                subState--;
                            dirtyFlag = 1;
                            if (gridFlags == 1) {
                                arrowButtons.frameIndex = -1;
                                arrowButtons.setAnimation(1);
                                arrowButtons.loopMode = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 12:
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            stopMusic();
                            // A score below 10 goes to event 26 with keys cleared. Otherwise
                            // ability bit 8 with canContinue offers event 46. Otherwise a score
                            // below scaledAmount(10, difficulty + 1) marks screen 34 as the
                            // follow-up before event 45.
                            if (totalScore < 10) {
                                clearKeys();
                                dispatchEvent(26);
                                break;
                            }
                            if (canContinue && (abilityFlags & 8) != 0) {
                                dispatchEvent(46);
                                break;
                            }
                            if (totalScore < scaledAmount(10, difficulty + 1)) {
                                followUpScreen = 34;
                            }
                            gameStage = 1;
                            dispatchEvent(45);
                            break;
                        case -2:
                        case 56:
                            // The upper bound is helpLines.length - 2. With 5 lines the offset
                            // runs 0 to 3, and with fewer than 3 lines scrolling down never
                            // happens.
                            if (scrollOffset < helpLines.length - 2) {
                                scrollOffset++;
                                dirtyFlag = 1;
                            }
                            break;
                        case -1:
                        case 50:
                            if (scrollOffset > 0) {
                                scrollOffset--;
                                dirtyFlag = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 15:
                    switch (keyCode) {
                        case -7:
                        case -5:
                        case 53:
                            subState = 5;
                            gridFlags = 0;
                            firstTick = true;
                            dispatchEvent(11);
                            break;
                        case -4:
                        case 54:
                            // The index is held between 0 and 1. A redraw is requested even when
                            // the value did not change.
                            if (gameOverTimer < 1) {
                                gameOverTimer++;
                            }
                            dirtyFlag = 1;
                            inputDelay = 1;
                            break;
                        case -3:
                        case 52:
                            if (gameOverTimer > 0) {
                                gameOverTimer--;
                            }
                            dirtyFlag = 1;
                            inputDelay = 1;
                            break;
                        default:
                            break;
                    }
                    return;
                case 16:
                    switch (keyCode) {
                        case -7:
                        case -5:
                        case 53:
                            gridFlags = 4;
                            subState = 23;
                            firstTick = true;
                            dispatchEvent(11);
                            break;
                        default:
                            break;
                    }
                    return;
                case 17:
                case 19:
                case 48:
                    switch (keyCode) {
                        case -7:
                        case -5:
                        case 53:
                            switch (screenId) {
                                case 17:
                                    // Screen 17 returns to the entry derived from its menu id:
                                    // gridFlags 12 gives entry 24.
                                    subState = gridFlags == 12 ? 24 : gridFlags + 14;
                                    break;
                                case 19:
                                    subState = 30;
                                    break;
                                case 48:
                                    subState = 31;
                                    break;
                                default:
                                    break;
                            }
                            firstTick = true;
                            gridFlags = 4;
                            dispatchEvent(11);
                            break;
                        case -4:
                        case 54:
                            // The upper limit is one below cardCosts for this menu. A cost of 3
                            // allows indexes 0 to 2. A redraw is requested only when the index
                            // actually moves.
                            if (gameOverTimer < cardCosts[gridFlags - 12] - 1) {
                                gameOverTimer++;
                                dirtyFlag = 1;
                                inputDelay = 1;
                            }
                            break;
                        case -3:
                        case 52:
                            if (gameOverTimer > 0) {
                                gameOverTimer--;
                                dirtyFlag = 1;
                                inputDelay = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 18:
                    firstTick = true;
                    dispatchEvent(11);
                    return;
                case 22:
                case 24:
                case 27:
                    // Screens 22, 24 and 27 ignore all keys.
                    return;
                case 26:
                    // wipe all progress and start over
                    backgroundSprite = null;
                    bannerSprite = null;
                    totalScore = 100;
                    currentLevel = 0;
                    for (int i = 0; i < 5; i++) {
                        scores[i] = 0;
                    }
                    for (int i = 1; i < 4; i++) {
                        unlocked[i] = false;
                        cardFlipped[i] = false;
                    }
                    for (int i = 0; i < 4; i++) {
                        bestTimes[i] = 0;
                        bestScores[i] = 0;
                    }
                    bonusActive2 = false;
                    autoMove2 = false;
                    for (int i = 0; i < 4; i++) {
                        hasBonus[i] = true;
                    }
                    for (int i = 0; i < 4; i++) {
                        cardFlipped[i] = false;
                    }
                    difficulty3 = 0;
                    saveGame(3);
                    returnScreen = 26;
                    dispatchEvent(45);
                    return;
                case 28:
                    // Code -10 is ignored here and on several later screens. Any other key leaves.
                    if (keyCode != -10) {
                        panelSprite = null;
                        buttonLabels = null;
                        returnScreen = 28;
                        dispatchEvent(45);
                        return;
                    }
                    break;
                case 30:
                    // Shows the bonus popup only once per game type while no popup is counting.
                    // Further keys do nothing while popupTimer is 0 or above.
                    if (hasBonus[gameType - 7] && popupTimer < 0 && keyCode != -10) {
                        popupTimer = 5;
                        return;
                    }
                    break;
                case 33:
                    phaseCounter = 1;
                    // Game type 8 refocuses the stored cell unless the waste is blocked, in which
                    // case it sends event 35. Type 10 checks cleared first, then stuck, and
                    // otherwise waits.
                    if (gameType == 8) {
                        if (!isWasteBlocked()) {
                            nextCell = focusIndex2;
                            focusCell(focusIndex2);
                            return;
                        }
                        dispatchEvent(35);
                        return;
                    }
                    if (gameType == 10) {
                        if (isCleared()) {
                            clearKeys();
                            dispatchEvent(43);
                            return;
                        }
                        if (isStuck()) {
                            dispatchEvent(35);
                            return;
                        }
                        break;
                    }
                    // When returning to screen 31, event 2 is sent only if no automatic move is
                    // found. A found move leaves the screen as it is.
                    if (returnScreen == 31) {
                        if (!findAutoMove(true)) {
                            dispatchEvent(2);
                            return;
                        }
                        break;
                    }
                    dispatchEvent(2);
                    return;
                case 34:
                    switch (keyCode) {
                        case -7:
                            // Backing out sets ability bit 8 and reopens menu 0 on entry 1.
                            releaseGameSprites();
                            gridFlags = 0;
                            abilityFlags |= 8;
                            subState = 1;
                            dispatchEvent(11);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // The same score threshold that makes the screen-12 select path mark
                            // screen 34 as the follow-up. currentLevel is written after the
                            // dispatch, so dispatchEvent sees the previous level.
                            if (unlocked[difficulty] && totalScore >= scaledAmount(10, difficulty + 1)) {
                                gridFlags = 1;
                                subState = 7;
                                arrowButtons.frameIndex = -1;
                                arrowButtons.loopMode = 2;
                                arrowButtons.setAnimation(0);
                                dispatchEvent(11);
                                currentLevel = difficulty;
                            }
                            break;
                        case -4:
                        case 54:
                            // The level choice wraps around 0 to 3 in both directions, and
                            // stateCounter restarts on every change.
                            if (difficulty < 3) {
                                difficulty++;
                            } else {
                                difficulty = 0;
                            }
                            dirtyFlag = 1;
                            stateCounter = 0;
                            break;
                        case -3:
                        case 52:
                            if (difficulty > 0) {
                                difficulty--;
                            } else {
                                difficulty = 3;
                            }
                            dirtyFlag = 1;
                            stateCounter = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                case 35:
                    // With ability bit 8 the level is restarted after event 12. Otherwise
                    // autoMove2 is cleared before leaving through event 45.
                    if ((abilityFlags & 8) != 0) {
                        dispatchEvent(12);
                        restartLevel();
                        return;
                    }
                    autoMove2 = false;
                    dispatchEvent(45);
                    return;
                case 36:
                    switch (keyCode) {
                        case -7:
                            autoMove2 = false;
                            saveGame(1);
                            dispatchEvent(39);
                            break;
                        case -6:
                            toggleFlag(true);
                            dispatchEvent(3);
                            break;
                        default:
                            break;
                    }
                    return;
                case 37:
                    switch (keyCode) {
                        case -7:
                            dispatchEvent(11);
                            break;
                        case -6:
                            // The same progress reset as screen 26, except that only four scores
                            // are cleared, sprites and returnScreen are left alone, and it ends
                            // with event 49.
                            totalScore = 100;
                            currentLevel = 0;
                            for (int i = 0; i < 4; i++) {
                                scores[i] = 0;
                            }
                            for (int i = 1; i < 4; i++) {
                                unlocked[i] = false;
                                cardFlipped[i] = false;
                            }
                            for (int i = 0; i < 4; i++) {
                                bestTimes[i] = 0;
                                bestScores[i] = 0;
                            }
                            bonusActive2 = false;
                            autoMove2 = false;
                            for (int i = 0; i < 4; i++) {
                                hasBonus[i] = true;
                            }
                            for (int i = 0; i < 4; i++) {
                                cardFlipped[i] = false;
                            }
                            difficulty3 = 0;
                            saveGame(3);
                            dispatchEvent(49);
                            break;
                        default:
                            break;
                    }
                    return;
                case 38:
                    switch (keyCode) {
                        case -7:
                            dispatchEvent(11);
                            // Applies the same one-entry shift as the back path of menu 0, so the
                            // later select adds it back.
                            if (!Device.hasExtraMenuItem())
                                subState--;
                            if (idleTicks == 0)
                                drawBoard();
                            break;
                        case -6:
                            dispatchEvent(66);
                            break;
                        default:
                            break;
                    }
                    return;
                case 39:
                    switch (keyCode) {
                        case -7:
                            dispatchEvent(11);
                            drawBoard();
                            break;
                        case -6:
                            optionConfirmed = true;
                            dispatchEvent(63);
                            break;
                        default:
                            break;
                    }
                    return;
                case 40:
                    switch (keyCode) {
                        case -7:
                            // Declining discards the pending continue: the state is saved to slot
                            // 1 and menu 1 reopens on entry 7.
                            autoMove2 = false;
                            replayRequested = false;
                            saveGame(1);
                            gridFlags = 1;
                            subState = 7;
                            arrowButtons.frameIndex = -1;
                            arrowButtons.loopMode = 2;
                            arrowButtons.setAnimation(0);
                            dispatchEvent(11);
                            break;
                        case -6:
                            // Accepting loads slot 9, the slot the game screen writes when ability
                            // bit 8 is clear, and marks a replay. gridFlags and subState are set
                            // after the dispatch.
                            loadGame(9);
                            abilityFlags &= ~8;
                            replayRequested = true;
                            dispatchEvent(30);
                            gridFlags = 1;
                            subState = 7;
                            break;
                        default:
                            break;
                    }
                    return;
                case 42:
                    if (keyCode != -10) {
                        // Needs two keys: the first raises warningStep from 0 to 1, and the next
                        // sets restartFlag and sends event 25. warningStep is not reset here.
                        if (warningStep < 1) {
                            warningStep++;
                            return;
                        }
                        restartFlag = 1;
                        dispatchEvent(25);
                        return;
                    }
                    break;
                case 43:
                    if (keyCode == -6) {
                        clearKeys();
                        dispatchEvent(44);
                        return;
                    }
                    break;
                case 44:
                    if (keyCode != -10) {
                        // Restores a clip covering the full 128 by 160 area before leaving the
                        // screen and dropping currentScreen.
                        screenGraphics.setClip(0, 0, 128, 160);
                        clearKeys();
                        dispatchEvent(12);
                        currentScreen = null;
                        return;
                    }
                    break;
                case 46:
                    if (keyCode != -10) {
                        // Records where screen 56 should go: with returnScreen 46 it sends event
                        // 34, otherwise it reopens menu 11.
                        if ((abilityFlags & 8) != 0) {
                            returnScreen = 46;
                        } else {
                            returnScreen = 12;
                        }
                        dispatchEvent(45);
                        return;
                    }
                    break;
                case 47:
                    switch (keyCode) {
                        case -7:
                        case -5:
                        case 53:
                            gridFlags = 4;
                            subState = 25;
                            firstTick = true;
                            dispatchEvent(11);
                            break;
                        default:
                            break;
                    }
                    return;
                case 50:
                    switch (keyCode) {
                        case -7:
                            // Both answers move on through event 54. Only the yes answer sets bit
                            // 16 and starts track 0.
                            abilityFlags &= ~16;
                            dispatchEvent(54);
                            return;
                        case -6:
                            abilityFlags |= 16;
                            dispatchEvent(54);
                            playMusic(0);
                            return;
                        default:
                            return;
                    }
                case 51:
                    switch (keyCode) {
                        case -7:
                            dispatchEvent(11);
                            if (idleTicks == 0)
                                drawBoard();
                            break;
                        case -6:
                            dispatchEvent(11);
                            // The chosen option is subState - 34. Option 0 is always accepted;
                            // option n only when unlocked[n - 1] is true. Entry 36 gives option 2,
                            // needs unlocked[1], and later yields difficulty 1.
                            if (subState - 34 != 0 && (subState - 34 == 0 || !unlocked[subState - 34 - 1])) {
                                break;
                            }
                            difficulty3 = subState - 34;
                            gridFlags = 0;
                            dirtyFlag = 1;
                            break;
                        default:
                            break;
                    }
                    return;
                case 54:
                    if (keyCode != -10) {
                        System.gc();
                        subState = 1;
                        dispatchEvent(11);
                        return;
                    }
                    break;
                case 55:
                    switch (keyCode) {
                        case -7:
                            dispatchEvent(11);
                            drawBoard();
                            break;
                        case -6:
                            returnScreen = 2;
                            gameStage = 0;
                            dispatchEvent(45);
                            break;
                        default:
                            break;
                    }
                    return;
                case 56:
                    if (keyCode != -10) {
                        if (returnScreen == 46) {
                            dispatchEvent(34);
                            return;
                        }
                        dispatchEvent(11);
                        return;
                    }
                    break;
                case 59:
                    // Cleared on every key, so an unlisted key leaves menuAction at 0. For -7 it
                    // is set to 26 only after dispatchEvent has run.
                    menuAction = 0;
                    switch (keyCode) {
                        case -7:
                            gameStage = 0;
                            returnScreen = 59;
                            dispatchEvent(45);
                            menuAction = 26;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            menuAction = 25;
                            return;
                        case -4:
                        case 54:
                            menuAction = 24;
                            return;
                        case -3:
                        case 52:
                            menuAction = 23;
                            return;
                        case -2:
                        case 56:
                            menuAction = 32;
                            return;
                        case -1:
                        case 50:
                            menuAction = 21;
                            return;
                        default:
                            break;
                    }
                    break;
                case 64:
                    return;
                case 66:
                    switch (keyCode) {
                        case -7:
                            midlet.destroyApp(false);
                            break;
                        case -6:
                        case 53:
                            handleExtraOption();
                            break;
                        default:
                            break;
                    }
                    return;
                case 67:
                    switch (keyCode) {
                        case -7:
                            // Restores the entry that matches the open menu before the dispatch.
                            // Menu 1 gets the same setup as picking entry 1, without a new level
                            // pick.
                            switch (gridFlags) {
                                case 0:
                                    subState = 1;
                                    break;
                                case 1:
                                    abilityFlags &= ~8;
                                    replayRequested = false;
                                    gridFlags = 1;
                                    subState = 7;
                                    arrowButtons.frameIndex = -1;
                                    arrowButtons.loopMode = 2;
                                    arrowButtons.setAnimation(0);
                                    bonusActive = true;
                                    break;
                                case 3:
                                    subState = 19;
                                    break;
                                default:
                                    break;
                            }
                            dispatchEvent(11);
                            // Forced after the dispatch so the next key is always handled by the
                            // menu branch, whatever dispatchEvent chose.
                            screenId = 11;
                            break;
                        case -6:
                        case 53:
                            handleExtraOption();
                            break;
                        default:
                            break;
                    }
                    return;
                // Screen ids without a case ignore the key apart from the -7 handling done before
                // the switch.
                default:
                    break;
            }
        }
    }
}
