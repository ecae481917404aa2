/*
 * Routes each queued key press to the action for the current screen, working only on static state
 * that the rest of the game shares. handleKeyInput takes one key per call from pollKey and remaps
 * directions during auto-play. It then switches on screenId: the board screen moves the cursor,
 * drags and undoes; the menu screen moves drawOffsetX through the entries of menu hintCount and
 * acts on the chosen one; most other screens page hintIndex, step difficulty or leave through
 * applyTransition. Callers set hintCount and drawOffsetX before applyTransition(11) so the menu
 * opens on a chosen entry.
 */
package PSOL;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class SolitaireCanvas extends GameCanvas implements Runnable {
    static boolean flagRunning = false;
    static long lastFrameTime = 0L;
    public static boolean paused = false;
    public static int frameCount = 0;
    public static boolean firstRun = true;
    public static int nextState = 2;
    public static boolean stateChanged;
    /**
     * One flag per game mode, read as flags[gameMode - 6], so gameMode is expected in 6..9; every
     * entry is set to true when progress is reset on screen 37.
     */
    public static boolean[] flags = new boolean[4];
    /**
     * Index into bonusTaken. Screen 34 cycles it through 0..3, and power(10, difficulty) uses it
     * in cost checks.
     */
    public static int difficulty;
    /**
     * Zero means the difficulty is drawn at random from the unlocked entries; any other value n
     * fixes difficulty at n - 1.
     */
    public static int bonus;
    public static boolean boardChanged;
    public static int tick = 0;
    public static BitmapFont bgSprite;
    public static boolean autoPlay;
    public static boolean bonusAwarded;
    public static boolean animateForward;
    public static boolean animateBackward;
    public static boolean hasItem;
    public static int cursorX;
    public static int cursorY;
    public static BitmapFont font;
    public static BitmapFont buttonSprite;
    public static BitmapFont handSprite;
    public static BitmapFont croupierSprite;
    public static BitmapFont bgSprite2;
    public static SpriteGroup bottomPanel;
    public static String[] messages;
    /**
     * Compared against 6, 7, 8 and 9 throughout. Menu entry 6 copies drawOffsetX into it, and
     * flags is indexed by gameMode - 6.
     */
    public static int gameMode;
    /**
     * Press counter for screen 42: the first key that is not -10 raises it from 0 to 1, and the
     * next one leaves the screen.
     */
    public static int cardWidth2;
    public static int[] itemCounts;
    public static boolean[] isFaceUp;
    public static boolean[] bonusTaken;
    public static int[] counters;
    public static int[] cellStates;
    public static int[] coinCounts;
    public static int[] costTable;
    /**
     * Row per menu id (hintCount) holding the first and last drawOffsetX of that menu. Navigation
     * wraps between these two bounds.
     */
    public static int[][] menuRanges;
    /**
     * Current screen id; handleKeyInput dispatches on it.
     */
    public static int screenId;
    public static int bonus2;
    /**
     * Selected entry of the active menu; its numbers are global, so each menu owns a band such as
     * 21..29.
     */
    public static int drawOffsetX;
    public static int foundationCount;
    /**
     * Card count per column; the top card of column c sits at board[c][columnCount[c] - 1].
     */
    public static int[] columnCount;
    /**
     * Indexed as [column][depth][field]. Bit 2 of field 0 is tested on the top card before
     * onCardTapped is called.
     */
    public static int[][][] board;
    public static int boardSize;
    public static int bonusCount;
    public static int[] cardSuits;
    public static int blinkTimer;
    public static int cursorSlot;
    public static int animFrame2;
    public static Random random;
    public static int animFrame3;
    public static int animRemaining;
    public static int hoverIndex;
    public static int pendingAction;
    public static int dirtyIndex;
    public static int firstDeal;
    public static int dragIndex;
    public static int transitionFlag;
    public static boolean bannerDirty;
    public static int currentMenu;
    /**
     * Drag state on the board: 0 means nothing is held, 1 and larger values change what the up and
     * -7 keys do.
     */
    public static int dragDepth;
    public static int animTick;
    public static int cursor;
    public static int cursorTileY;
    public static int bonusCount2;
    public static int lastTarget;
    public static int accumulatedTime;
    public static int score;
    public static int bonusScore;
    public static int dealIndex;
    public static int actionFlag;
    /**
     * Bit set shared by several screens. Bit 1 is set by setPausedFlag; bit 4 allows a negative
     * bonusScore to be cleared; bit 8 selects the scoring path; bit 16 is set alongside playSound
     * and cleared alongside stopPlayer.
     */
    public static int flags2;
    /**
     * Used as the active menu id (row of menuRanges), not as a count. The values 0..5 pick menus,
     * and 10..17 mark information screens.
     */
    public static int hintCount;
    /**
     * Page index for the information screens; screen 15 keeps it in 0..1, and the others keep it
     * below itemCounts[hintCount - 11].
     */
    public static int hintIndex;
    public static int mode;
    public static boolean isAutoPlay;
    /**
     * Last score recorded by syncTickSnapshot.
     */
    static int lastRefreshSnapshot;
    static boolean isMuted;
    public static long timeoutMillis;
    static byte byteFlag;

    /**
     * Handles at most one key per call and returns without effect when the queue is empty. Every
     * branch ends in a return, so one key never triggers two screens' actions. On the menu screen,
     * plain navigation sets actionFlag and entry changes set dealIndex; for example, stepping past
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
                paused = true;
            }
            switch (screenId) {
                case 2:
                    hoverIndex = 0;
                    // Makes sure menu 2 is active before any board key is interpreted.
                    if (currentMenu != 2) {
                        setMenu(2);
                    }
                    switch (key) {
                        case -7:
                            // With nothing held, -7 opens the menu at its first entry. While a
                            // drag is in progress it also sets paused and lets handleClick resolve
                            // the held card first.
                            if (dragDepth == 0) {
                                drawOffsetX = menuRanges[2][0];
                                hintCount = 2;
                                applyTransition(11);
                                return;
                            } else {
                                drawOffsetX = menuRanges[2][0];
                                hintCount = 2;
                                paused = true;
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
                            // Cursor positions at or beyond boardSize are outside the columns and
                            // just move the cursor. Inside a column, and only outside modes 7 and
                            // 9, pressing down on lastTarget ends the drag; otherwise, with
                            // nothing held, a top card with bit 2 set is tapped.
                            if (cursor >= boardSize) {
                                moveCursor(3);
                                return;
                            } else if (gameMode != 9 && gameMode != 7 && cursor >= 0 && cursor < boardSize) {
                                cursorTileY = cursor;
                                if (cursor == lastTarget) {
                                    onDragEnd(true);
                                    return;
                                } else if (dragDepth == 0 && (board[cursorTileY][columnCount[cursorTileY] - 1][0] & 2) != 0) {
                                    animTick = 1;
                                    onCardTapped();
                                    return;
                                }
                            }
                            return;
                        case -1:
                        case 50: // '2'
                            // Up has three meanings: move with moveCursor(8) when idle,
                            // moveCursor(7) while dragDepth is 1, and for deeper drags end the
                            // drag on lastTarget with onDragEnd(false).
                            if (dragDepth == 0) {
                                moveCursor(8);
                                return;
                            } else if (dragDepth == 1) {
                                moveCursor(7);
                                return;
                            } else if (gameMode != 9 && gameMode != 7 && cursor >= 0 && cursor < boardSize && cursor == lastTarget) {
                                onDragEnd(false);
                                return;
                            }
                            return;
                        case 35: // '#'
                            // Undo is only offered while no card is held.
                            if (dragDepth == 0) {
                                undoMove();
                            }
                            return;
                        case 48: // '0'
                            // Key 0 acts only with nothing held, and only in modes 9 and 7 or in
                            // mode 6 once isMoveAllowed(true) reports no move. A negative
                            // bonusScore is first clamped to 0 when flags2 bit 4 is set, and mode
                            // 9 picks up cardSuits[0] while bonusCount is nonzero.
                            if (dragDepth == 0 && (gameMode == 9 || gameMode == 7 || (!isMoveAllowed(true) && gameMode == 6))) {
                                if ((flags2 & 4) != 0 && bonusScore < 0) {
                                    bonusScore = 0;
                                }
                                if (gameMode == 9 && bonusCount != 0) {
                                    pickUpCard(cardSuits[0]);
                                }
                                pendingAction = 1;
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
                            // isAutoPlay is set by menu entry 13. With it set, -7 only clears it
                            // and returns to the first entry of menu 2.
                            if (isAutoPlay) {
                                isAutoPlay = false;
                                drawOffsetX = menuRanges[2][0];
                                hintCount = 2;
                                dealIndex = 1;
                                return;
                            } else if (hintCount == 2 || hintCount == 5) {
                                drawFrame();
                                animFrame3 = 0;
                                animRemaining = -1;
                                dragIndex = 1;
                                setMenu(2);
                                cursorTileY = cursor;
                                moveCursor2(cursor);
                                redrawScreen();
                                dirtyIndex = -1;
                                if (autoPlay) {
                                    bannerDirty = true;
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
                                dealIndex = 1;
                                actionFlag = 1;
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
                                    jukebox.JukeboxCanvas.open();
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
                                        actionFlag = 1;
                                        gameMode = 6;
                                        hasItem = false;
                                        applyTransition(30);
                                        return;
                                    }
                                case 2:
                                case 12:
                                    hintCount = 3;
                                    drawOffsetX = 15;
                                    dealIndex = 1;
                                    return;
                                case 3:
                                    hintCount = 4;
                                    drawOffsetX = 21;
                                    dealIndex = 1;
                                    return;
                                case 4:
                                    hintCount = 8;
                                    actionFlag = 1;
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
                                        // accumulatedTime covers costTable[0] * power(10,
                                        // difficulty). Without that bit it always starts.
                                        if ((flags2 & 8) == 0 || (flags2 & 8) != 0 && accumulatedTime >= costTable[0] * power(10, difficulty)) {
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
                                    animFrame3 = 0;
                                    animRemaining = -1;
                                    dragIndex = 1;
                                    setMenu(2);
                                    cursorTileY = cursor;
                                    moveCursor2(cursor);
                                    redrawScreen();
                                    dirtyIndex = -1;
                                    if (autoPlay) {
                                        bannerDirty = true;
                                    }
                                    screenId = savedState;
                                    animRemaining = savedAnim;
                                    return;
                                }
                                case 13:
                                    hintCount = 4;
                                    drawOffsetX = 21;
                                    isAutoPlay = true;
                                    dealIndex = 1;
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
                                    actionFlag = 1;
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
                                    bgSprite2 = null;
                                    bonus2 = 0;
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
                            actionFlag = 1;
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
                                actionFlag = 1;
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
                                                drawOffsetX = 22;
                                            }
                                            break;
                                        case 7:
                                            if (drawOffsetX == 27) {
                                                drawOffsetX = 25;
                                            } else if (drawOffsetX == 22) {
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
                                actionFlag = 1;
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
                            // Screen 15 has two pages, so hintIndex stays within 0..1.
                            if (hintIndex < 1) {
                                ++hintIndex;
                            }
                            actionFlag = 1;
                            dealIndex = 1;
                            return;
                        case -3:
                        case 52: // '4'
                            if (hintIndex > 0) {
                                --hintIndex;
                            }
                            actionFlag = 1;
                            dealIndex = 1;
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
                                    // Screens 17 reuse hintCount 11..14, so the returning entry is
                                    // 22 plus that offset; for example, hintCount 13 gives entry
                                    // 24.
                                    drawOffsetX = 22 + (hintCount - 11);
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
                            if (hintIndex < itemCounts[hintCount - 11] - 1) {
                                ++hintIndex;
                                actionFlag = 1;
                                dealIndex = 1;
                            }
                            return;
                        case -3:
                        case 52: // '4'
                            if (hintIndex > 0) {
                                --hintIndex;
                                actionFlag = 1;
                                dealIndex = 1;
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
                        bgSprite2 = null;
                        messages = null;
                        nextState = 28;
                        applyTransition(45);
                        return;
                    }
                    return;
                case 30:
                    // Only in modes whose flags entry is set, and only once while animRemaining is
                    // negative, a key starts a five-step countdown.
                    if (flags[gameMode - 6] && animRemaining < 0 && key != -10) {
                        animRemaining = 5;
                        return;
                    }
                    return;
                default:
                    return;
                case 33:
                    // In mode 7, play resumes on column cursorY unless noAdjacentCard reports
                    // true, which leads to screen 35. In mode 9, an empty board leads to screen 43
                    // and a board without moves leads to 35. Other modes go to screen 2 unless
                    // nextState is 31 and a move is still allowed.
                    dragIndex = 1;
                    if (gameMode == 7) {
                        if (!noAdjacentCard()) {
                            cursorTileY = cursorY;
                            moveCursor2(cursorY);
                            return;
                        }
                        applyTransition(35);
                        return;
                    } else if (gameMode == 9) {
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
                            // accumulatedTime reaches power(10, difficulty + 1). tick records the
                            // difficulty chosen.
                            if (bonusTaken[difficulty] && accumulatedTime >= power(10, difficulty + 1)) {
                                hintCount = 1;
                                drawOffsetX = 6;
                                applyTransition(11);
                                tick = difficulty;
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
                            actionFlag = 1;
                            animFrame3 = 0;
                            return;
                        case -3:
                        case 52: // '4'
                            if (difficulty > 0) {
                                --difficulty;
                            } else {
                                difficulty = 3;
                            }
                            actionFlag = 1;
                            animFrame3 = 0;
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
                            bonus2 = 1;
                            applyTransition(45);
                            return;
                        case -6:
                            startGame(true);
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
                            // Resets progress: accumulatedTime goes back to 100 and the per-level
                            // arrays are cleared. bonusTaken[0] stays set, since only entries 1..3
                            // are cleared.
                            accumulatedTime = 100;
                            tick = 0;
                            for (int i = 0; i < 4; ++i) {
                                counters[i] = 0;
                            }
                            for (int i = 1; i < 4; ++i) {
                                bonusTaken[i] = false;
                                isFaceUp[i] = false;
                            }
                            for (int i = 0; i < 4; ++i) {
                                cellStates[i] = 0;
                                coinCounts[i] = 0;
                            }
                            for (int i = 0; i < 4; ++i) {
                                flags[i] = true;
                            }
                            for (int i = 0; i < 4; ++i) {
                                isFaceUp[i] = false;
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
                                redrawScreen();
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
                            redrawScreen();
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
                        // transitionFlag and moves to screen 25.
                        if (cardWidth2 < 1) {
                            ++cardWidth2;
                        } else {
                            transitionFlag = 1;
                            applyTransition(25);
                            return;
                        }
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
                            redrawScreen();
                            return;
                        case -6:
                            nextState = 2;
                            bonus2 = 0;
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
     * the score differs, and only on frames where animFrame3 is a multiple of 30, such as 0, 30 or
     * 60.
     */
    private static void syncTickSnapshot() {
        if (screenId == 2 && dragDepth == 0 && lastRefreshSnapshot != score && animFrame3 % 30 == 0) {
            lastRefreshSnapshot = score;
        }
    }
}
