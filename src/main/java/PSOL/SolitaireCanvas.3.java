/*
 * Keeps the state of a card solitaire game in static fields and runs its rules, intro, hints and
 * layout over them. Piles share one address space: tableau columns are 0 up to numColumns,
 * foundations are (index << 4) + 8, free cells are 74 + index, and 72 is the pile that stock draws
 * are recorded under. Input goes to handleAction and handleSelect, which use validateMove to judge
 * a drop and then push a numbered state through setState. Each accepted move can be recorded in
 * moveHistory as source, destination and count. resetBoard must run before cards are dealt with
 * drawRandomCard, and layoutColumn recomputes a column's size after it changes.
 */
package PSOL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import jukebox.CMIDlet;

public final class SolitaireCanvas extends GameCanvas implements Runnable {
    static Player player = null;
    static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[8];
    static boolean soundPlaying = false;
    public static int frameCount = 0;
    public static boolean firstLaunch = true;
    public static int screenState;
    public static int menuIndex = 0;
    public static int level;
    public static int menuItemCount;
    public static int tickCount = 0;
    /**
     * Colour values kept as raw 24-bit RGB integers.
     */
    public static int[] colorTable = {171520, 10354688, 10387712, 14238};
    public static GameSprite cardSprite;
    public static boolean autoPlay;
    public static boolean movedToFoundation;
    public static boolean undoing;
    public static boolean recordMove;
    public static boolean returning;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int selectedOption;
    public static GameSprite keysSprite;
    public static GameSprite font;
    public static String[] strings;
    public static int gameMode;
    public static Image logoImage;
    public static int multiplierIndex;
    public static int[] scoreMultipliers;
    public static CMIDlet midlet;
    /**
     * Each entry holds source pile, destination pile and a count; handleSelect and drawFromStock
     * fill the slot at historyIndex before calling pushHistory.
     */
    public static int[][] moveHistory;
    public static int historyLength;
    public static int historyIndex;
    /**
     * Number of cards on each foundation; validateMove reads the top as foundationCounts[f] - 1.
     */
    public static int[] foundationCounts;
    public static int[] columnCounts;
    /**
     * Marks which of the 52 cards are still undealt; drawRandomCard clears an entry as it hands
     * the card out, and resetBoard sets them all back.
     */
    public static boolean[] cardAvailable;
    /**
     * Per cell, slot 0 holds flags (bit 1 marks an occupied cell) and slot 1 holds the packed
     * card.
     */
    public static int[][] freeCells;
    public static int[][] stockCards;
    /**
     * Indexed [column][row][0 = flags, 1 = packed card]; row 0 is the bottom of the column, and
     * bit 2 of the flags marks a face-up card, as layoutColumn counts it.
     */
    public static int[][][] tableau;
    public static int numColumns;
    /**
     * Indexed [foundation][row][flags, card]; the navigation helpers treat bit 1 of row 0's flags
     * as a non-empty foundation.
     */
    public static int[][][] foundations;
    public static int[] cardOrder;
    /**
     * Cards currently being carried; heldCards[0] is the card that must fit the target pile, and
     * heldCount says how many are valid.
     */
    public static int[] heldCards;
    public static int moveLimit;
    public static int pairSelected;
    public static int[] selectedPiles;
    public static int stockIndex;
    public static int stockSize;
    public static int passCount;
    /**
     * Pixel height of each column after layoutColumn has clamped it.
     */
    public static int[] columnHeights;
    /**
     * How many 8-pixel card steps of a column did not fit under the height limit; zero when the
     * whole column fits.
     */
    public static int[] columnOverflow;
    /**
     * Length of the descending, alternating-colour run at the top of each column, counted by
     * layoutColumn.
     */
    public static int[] runLengths;
    public static Random random;
    public static int cardsRemaining;
    public static int memoryFailures;
    public static int stockAnimFrame;
    public static int foundationMoveFlag;
    public static int redrawFlag;
    public static int idleLevel;
    public static int heldCount;
    public static int revealPending;
    public static int moveResult;
    public static int cursorPile;
    public static int holdPile;
    public static int cursorX;
    public static int cursorY;
    public static int sourcePile;
    public static int stockState;
    public static int score;
    public static int redealCount;
    public static int optionFlags;
    public static int stockBlink;
    public static int cardWidth;
    public static int cardHeight;
    public static int columnGap;
    public static int tableauX;
    public static int tableauY;
    public static int cellsY;
    public static int cellsX;
    public static int stockY;
    public static int introFrame;
    static int hintType;
    static int hintTick;
    /**
     * One counter per hint type 0 to 9, allocated on first use by paintHint.
     */
    static int[] hintCounts;
    static boolean historySaved;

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
            startIntro();
        }
        if (introFrame >= 11 && introFrame <= 19) {
            graphics.setColor(0);
            graphics.fillRect(0, 90, 176, 40);
        }
        if (introFrame >= 11 && introFrame <= 14) {
            int step;
            drawIntroFrame(step = (introFrame - 10) * 2, 9 - step, graphics);
        }
        if (introFrame >= 15 && introFrame <= 18) {
            int step;
            drawIntroFrame(step = (introFrame - 14) * 2, step, graphics);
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
        if (gameMode != 9 && gameMode != 7) {
            if (idleLevel == 3) {
                hintType = 0;
            }
            if (heldCount < 1 && hasAutoMove(false)) {
                hintType = 1;
                return;
            }
            if (holdPile < numColumns && columnCounts[holdPile] > 1 && heldCount == 0) {
                int top = columnCounts[holdPile] - 1;
                int below = columnCounts[holdPile] - 2;
                // The top card is face-up; hint 2 fires when it is one rank lower and of the other
                // colour than the card beneath it, so the pair already forms a run.
                if ((tableau[holdPile][top][0] & 2) != 0) {
                    if ((tableau[holdPile][top][1] & 0xf) == (tableau[holdPile][below][1] & 0xf) - 1
                            && (tableau[holdPile][top][1] & 0x10) != (tableau[holdPile][below][1] & 0x10)) {
                        hintType = 2;
                        return;
                    }
                } else if (heldCount < 1) {
                    hintType = 6;
                    return;
                }
            }
            if (holdPile < numColumns && gameMode != 9 && gameMode != 7 && cursorPile >= 0 && cursorPile < numColumns
                    && cursorPile == sourcePile && columnCounts[holdPile] > 0 && heldCount > 0) {
                int top = columnCounts[holdPile] - 1;
                if ((heldCards[0] & 0xf) == (tableau[holdPile][top][1] & 0xf) - 1
                        && (heldCards[0] & 0x10) != (tableau[holdPile][top][1] & 0x10)) {
                    hintType = 3;
                    return;
                }
            }
            if (holdPile < numColumns && heldCount < 1 && columnOverflow[holdPile] > 0) {
                hintType = 4;
                return;
            }
            if ((holdPile < numColumns || holdPile == 72 && stockState == 0) && heldCount < 1) {
                hintType = 5;
                return;
            }
            if (holdPile == 72 && stockState != 0) {
                hintType = 6;
                return;
            }
            if (holdPile < numColumns && gameMode != 9 && gameMode != 7 && cursorPile >= 0 && cursorPile < numColumns
                    && cursorPile != sourcePile && columnCounts[holdPile] > 0 && heldCount > 0) {
                int top = columnCounts[holdPile] - 1;
                if ((heldCards[0] & 0xf) == (tableau[holdPile][top][1] & 0xf) - 1
                        && (heldCards[0] & 0x10) != (tableau[holdPile][top][1] & 0x10)) {
                    hintType = 7;
                    return;
                }
            }
        } else if (gameMode == 9) {
            if (holdPile == 72 && stockState != 0) {
                hintType = 6;
                return;
            }
            if ((holdPile < numColumns || holdPile == 72 && stockState == 0) && pairSelected != 0) {
                int pile = selectedPiles[0];
                int firstIndex = 0;
                int firstRank;
                if (pile < numColumns) {
                    int last = columnCounts[pile] - 1;
                    firstRank = tableau[pile][last][1] & 0xf;
                } else {
                    firstRank = stockCards[stockIndex][1] & 0xf;
                }
                int secondIndex = 0;
                int secondRank;
                if (holdPile < numColumns) {
                    int last = columnCounts[holdPile] - 1;
                    secondRank = tableau[holdPile][last][1] & 0xf;
                } else {
                    secondRank = stockCards[stockIndex][1] & 0xf;
                }
                // two cards whose ranks add up to 13 form a pair
                if (secondRank + firstRank == 13) {
                    hintType = 5;
                    return;
                }
            }
            if ((holdPile < numColumns || holdPile == 73) && pairSelected != 0) {
                hintType = 9;
                return;
            }
        } else if (gameMode == 7) {
            if (holdPile == 72 && stockState != 0) {
                hintType = 6;
                return;
            }
            // In mode 7 the stock card must be one rank above or below the column's top card, with
            // no colour test; for example a stock 8 fits on a 7 or a 9.
            if (holdPile < numColumns) {
                int top = columnCounts[holdPile] - 1;
                if (stockIndex > 0 && top >= 0 && ((stockCards[stockIndex][1] & 0xf) == (tableau[holdPile][top][1] & 0xf) - 1
                        || (stockCards[stockIndex][1] & 0xf) == (tableau[holdPile][top][1] & 0xf) + 1)) {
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
        // The count goes up once per display, on the tick where hintTick equals 16, so after six
        // displays the hint stays hidden.
        if (hintTick == 16) {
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
        font.palette = 0;
        font.drawString(graphics, strings[126 + hintType].toUpperCase(), 115, 187, 3);
    }

    /**
     * Stores the midlet, then loads the logo image, small font and string table before moving to
     * state 1. An exception during loading is swallowed, so any of logoImage, font or strings may
     * still be null afterwards.
     */
    private static void init(CMIDlet midlet) {
        SolitaireCanvas.midlet = midlet;
        firstLaunch = false;
        ((MIDlet) SolitaireCanvas.midlet).getAppProperty("MIDlet-Version");
        try {
            logoImage = Image.createImage("/PSOL/gameloft.png");
            font = new GameSprite("/font_small.bsprite");
            font.spacing = 2;
            strings = loadStrings("/str.bin");
        } catch (Exception ignored) {}
        setState(1);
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
            InputStream resourceAsStream = s.getClass()
                    .getResourceAsStream(new StringBuffer().append("/PSOL").append(s).toString());
            byte[] header = new byte[2];
            resourceAsStream.read(header);
            int count;
            result = new String[count = readCount(header)];
            for (int index = 0; index < count; index++) {
                byte[] lengthBytes = new byte[2];
                resourceAsStream.read(lengthBytes);
                int length;
                byte[] data = new byte[length = readLength(lengthBytes, 0)];
                resourceAsStream.read(data);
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
                            .append(((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version")).toString();
                    appendVersion = 0;
                }
            }
            resourceAsStream.close();
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Runs one game step. Any exception is absorbed here: the garbage collector is asked to run,
     * memoryFailures is counted, and the exception goes no further than this call.
     */
    private static void safeUpdate() {
        try {
            step();
            return;
        } catch (Exception ex) {
            System.gc();
            memoryFailures++;
            return;
        }
    }

    /**
     * Counts stockBlink down. When it falls below 1, it scans stockCards 23 down to 0 for an entry
     * with flag bit 2, and sets stockBlink back to 1 if one exists. Otherwise the value stays at
     * whatever it fell to. An exhausted stock (stockIndex == stockSize) always forces 0.
     */
    private static void updateStockBlink() {
        search: {
            if (--stockBlink < 1) {
                int cell = 24;
                do {
                    if (--cell < 0) {
                        break search;
                    }
                } while ((stockCards[cell][0] & 2) != 2);
                stockBlink = 1;
            }
        }
        if (stockIndex == stockSize) {
            stockBlink = 0;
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
        for (cell = index - 1; cell >= 0 && (freeCells[cell][0] & 1) == 0; cell--) {}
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
        for (cell = index - 1; cell >= 0 && (freeCells[cell][0] & 1) != 0; cell--) {}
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
        for (cell = index; cell < 4 && (freeCells[cell][0] & 1) == 0; cell++) {}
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
        for (cell = index; cell < 4 && (freeCells[cell][0] & 1) != 0; cell++) {}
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
        for (column = index; column >= 0 && (column != 6 || columnCounts[column] <= 0)
                && (column >= 6 || (tableau[column][0][0] & 1) == 0 || columnCounts[column + 1] >= columnCounts[column]); column--) {}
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
        for (column = index; column < 7 && (column >= 6 || (tableau[column][0][0] & 1) == 0 || columnCounts[column + 1] >= columnCounts[column])
                && (column != 6 || columnCounts[column] <= 0); column++) {}
        if (column < 7) {
            return column;
        }
        return -1;
    }

    /**
     * With nothing held, this picks up: source and hold pile become the cursor pile, and an empty
     * column goes to state 13 instead of 7. With cards held, it asks validateMove once, because
     * that call also adds score. A rejected drop, when not undoing, swaps holdPile and cursorPile
     * and animates the cards back to their source.
     */
    private static void handleSelect() {
        if (heldCount == 0) {
            sourcePile = holdPile = cursorPile;
            if (cursorPile >= 0 && cursorPile < numColumns) {
                int top;
                if ((top = columnCounts[cursorPile] - 1) < 0) {
                    setState(13);
                    return;
                }
                if (gameMode == 7) {
                    sourcePile = cursorPile;
                }
                setState(7);
                return;
            }
            setState(7);
            return;
        }
        if (validateMove() <= 0 && !undoing) {
            int previous = holdPile;
            holdPile = sourcePile;
            cursorPile = previous;
            returning = true;
            returnCards(sourcePile);
            setAnimation(1);
            return;
        }
        // A single card goes to state 8, several go to state 10 with moveResult 1. A history entry
        // is only written for a real move outside auto-play and undo. recordMove is then cleared,
        // so one drop records one entry.
        if (heldCount == 1) {
            moveResult = 0;
            if (!autoPlay && recordMove && sourcePile != holdPile && !undoing) {
                recordMove = false;
                moveHistory[historyIndex][0] = sourcePile;
                moveHistory[historyIndex][1] = holdPile;
                moveHistory[historyIndex][2] = heldCount;
                pushHistory();
                historySaved = false;
            }
            setState(8);
            return;
        }
        int top;
        if ((top = columnCounts[cursorPile] - 1) < 0) {
            revealPending = 1;
        }
        moveResult = 1;
        if (!autoPlay && recordMove && sourcePile != holdPile && !undoing) {
            recordMove = false;
            moveHistory[historyIndex][0] = sourcePile;
            moveHistory[historyIndex][1] = holdPile;
            moveHistory[historyIndex][2] = heldCount;
            pushHistory();
            historySaved = false;
        }
        setState(10);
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
                for (row = columnCounts[cursorPile] - 1; row > -1 && (tableau[cursorPile][row][0] & 2) == 0; row--) {}
                // In mode 8 carrying one card more than moveLimit is refused outright.
                if (gameMode == 8 && moveLimit + 1 == heldCount) {
                    moveResult = 0;
                    setState(2);
                    return;
                }
                if (row >= 0 && (heldCards[0] & 0xf) == (tableau[cursorPile][row][1] & 0xf) - 1
                        && (heldCards[0] & 0x10) != (tableau[cursorPile][row][1] & 0x10)) {
                    // Landing on the lowest face-up card of the column, either at row 0 or with a
                    // face-down card beneath it, sets revealPending.
                    if (row == 0 || (tableau[cursorPile][row - 1][0] & 2) == 0) {
                        revealPending = 1;
                        moveResult = 0;
                    }
                    setState(9);
                    return;
                }
                moveResult = 0;
                setState(2);
                return;
            }
        } else if (heldCount > 1) {
            int row;
            // Row 20 is the last row, since resetBoard clears 21 rows per column.
            for (row = 20; row > -1 && (tableau[cursorPile][row][0] & 2) == 0; row--) {}
            if (row < 0) {
                revealPending = 1;
            }
            moveResult = 0;
            setState(10);
            return;
        }
        handleSelect();
    }

    /**
     * Draws from the stock or turns it over. A draw is recorded as (72, 72, 0) and goes to state
     * 4. When stockIndex has reached 0, a redeal is recorded as (72, 72, 1) and goes to state 5.
     * Redeals are only allowed in mode 6, or in mode 9 while redealCount is below 2. An empty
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
                    pushHistory();
                }
                setState(4);
            } else if (stockIndex < 1) {
                if (gameMode == 6 || gameMode == 9 && redealCount < 2) {
                    if (!autoPlay) {
                        moveHistory[historyIndex][0] = 72;
                        moveHistory[historyIndex][1] = 72;
                        moveHistory[historyIndex][2] = 1;
                        pushHistory();
                    }
                    setState(5);
                    redealCount++;
                }
            } else {
                if (!autoPlay) {
                    moveHistory[historyIndex][0] = 72;
                    moveHistory[historyIndex][1] = 72;
                    moveHistory[historyIndex][2] = 0;
                    pushHistory();
                }
                setState(4);
            }
        }
        stockAnimFrame = 0;
    }

    // Returns how many held cards may be dropped on the current pile, 0 if none.
    private static int validateMove() {
        if (holdPile == 72 && gameMode == 7) {
            return heldCount;
        }
        if (holdPile == sourcePile) {
            if (holdPile >= 8 && holdPile <= 56) {
                score += scoreMultipliers[multiplierIndex] * pow(10, level);
            }
            return heldCount;
        }
        int count = 0;
        int accepted;
        if (holdPile < numColumns) {
            int top;
            // An empty column takes only a king (rank 13) in mode 6. Other modes take anything
            // except a carry of exactly moveLimit + 1 cards.
            if ((top = columnCounts[holdPile] - 1) < 0) {
                if (gameMode == 6) {
                    if ((heldCards[0] & 0xf) == 13) {
                        accepted = heldCount;
                    } else {
                        accepted = 0;
                    }
                } else if (heldCount == moveLimit + 1) {
                    accepted = 0;
                } else {
                    accepted = heldCount;
                }
            } else if ((heldCards[0] & 0xf) == (tableau[holdPile][top][1] & 0xf) - 1
                    && (heldCards[0] & 0x10) != (tableau[holdPile][top][1] & 0x10)) {
                accepted = heldCount;
            } else {
                accepted = 0;
            }
        } else {
            if (holdPile == 72) {
                return 0;
            }
            // A free cell accepts exactly one card and only when its occupied bit is clear.
            if (holdPile >= 74) {
                if (heldCount > 1) {
                    return 0;
                }
                if ((freeCells[holdPile - 74][0] & 1) != 0) {
                    return 0;
                }
                return 1;
            }
            if (heldCount > 1) {
                return 0;
            }
            // Foundation addresses (f << 4) + 8 shift back to f, for example 40 >> 4 = 2.
            int foundation = holdPile >> 4;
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
            // Only a successful foundation drop scores and sets movedToFoundation and
            // foundationMoveFlag.
            if (accepted > 0) {
                score += scoreMultipliers[multiplierIndex] * pow(10, level);
                movedToFoundation = true;
                foundationMoveFlag = 1;
            }
        }
        return accepted;
    }

    /**
     * Puts all 52 cards back as undealt, reseeds random from the current time, and zeroes every
     * tableau row, foundation slot, stock entry, free cell and cardOrder entry. The clearing of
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
                tableau[i][row][1] = 0;
                tableau[i][row][0] = 0;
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
            freeCells[i][1] = 0;
            freeCells[i][0] = 0;
        }
        for (int i = 0; i < 52; i++) {
            cardOrder[i] = 0;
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
        runLengths[column] = 1;
        int flipped = 0;
        // A face-down top card is briefly marked face-up (3) so it counts in the height, and it is
        // set back to 1 at the end.
        if (columnCounts[column] > 0 && (tableau[column][columnCounts[column] - 1][0] & 2) == 0) {
            tableau[column][columnCounts[column] - 1][0] = 3;
            flipped = 1;
        }
        for (int row = columnCounts[column] - 1; row >= 0; row--) {
            if ((tableau[column][row][0] & 2) != 0) {
                faceUpCount++;
                // Walking down from the top, the run grows while each card is one rank higher and
                // of the other colour than the card above it, and it stops at the first break.
                if (row != columnCounts[column] - 1 && inRun != 0) {
                    if ((tableau[column][row + 1][1] & 0xf) == (tableau[column][row][1] & 0xf) - 1
                            && (tableau[column][row + 1][1] & 0x10) != (tableau[column][row][1] & 0x10)) {
                        runLengths[column]++;
                    } else {
                        inRun = 0;
                    }
                }
            }
        }
        int faceDownCount = columnCounts[column] - faceUpCount;
        columnHeights[column] = faceDownCount * 2 + (faceUpCount - 1) * 8 + cardHeight;
        int maxHeight = 110;
        // The limit drops to 77 during auto-play, or for columns 0-2 when option bit 1 is set.
        if (column < 3 && (optionFlags & 1) != 0 || autoPlay) {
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
            tableau[column][columnCounts[column] - 1][0] = 1;
        }
    }

    /**
     * Places the cursor for a pile address. A column uses its slot x and a y one 8-pixel step per
     * card below tableauY; for example column 2 with cardWidth 20 and columnGap 4 lies at tableauX
     * + 48. Free cells 74-77 use the same slot spacing from cellsX.
     */
    private static void setCursorPosition(int pile) {
        if (pile < numColumns) {
            cursorX = tableauX + pile * (cardWidth + columnGap);
            cursorY = tableauY + 8 * columnCounts[pile];
            return;
        }
        if (pile >= 74 && pile <= 77) {
            cursorX = cellsX + (pile - 74) * (cardWidth + columnGap);
            cursorY = cellsY;
            return;
        }
        // Every other address, such as the stock or a foundation, shares one spot: one slot right
        // of cellsX at stockY.
        cursorX = cellsX + cardWidth + columnGap;
        cursorY = stockY;
    }
}
