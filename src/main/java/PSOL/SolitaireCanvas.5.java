/*
 * Drives cursor navigation, the animated cursor glide, the table layout and the opening deal for
 * several solitaire variants, all through shared static state. moveCursor turns a direction code
 * into a cursorTarget, using the position codes described below. updateCursorTarget then turns
 * that target into pixel coordinates and a step count, and enters phase 6. stepCursorAnimation
 * moves the drawn cursor one frame at a time until cursor takes the new value. setupLayout picks
 * card sizes and origins for gameType 8 or for the other types, and on reset clears the board
 * counters. dealStep places 28 tableau cards and 24 stock cards one tick at a time, while
 * loadIndex and clearIndex manage a size and offset table read from a resource.
 */
package PSOL;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Cursor positions: 0..columnCount-1 are the tableau columns, (index << 4) + 8 are the
// foundations, 72 is the stock/waste, 74..77 are the extra cells of game type 8.
public final class SolitaireCanvas extends GameCanvas implements Runnable {
    static Player player = null;
    public static int pendingKey = 0;
    public static int frameCount = 0;
    public static int keyCode;
    public static int lastKeyCode;
    public static int tickCount = 0;
    public static int[] backgroundColors = {171520, 10354688, 10387712, 14238};
    public static boolean restoring;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean gameOver;
    public static boolean autoMove;
    public static boolean needsRepaint;
    public static boolean paused;
    public static int hintTarget;
    public static int gameType;
    public static int roundCount;
    /**
     * Card values by deck index; dealStep reads deck[dealCard2()] for every card it places.
     */
    public static int[] deck;
    public static int moveCount;
    public static int score;
    public static int[] foundationCounts;
    public static int[] columnCounts;
    /**
     * Stock slots: [i][0] is the occupied flag (dealStep sets it to 1) and [i][1] is the card
     * value.
     */
    public static int[][] stock;
    /**
     * Tableau as [column][slot][field]. Field 0 holds flag bits, where bit 0 marks an occupied
     * slot, so testing slot 0 tells whether a whole column is empty. Field 1 holds the card value.
     */
    public static int[][][] columns;
    public static int columnCount;
    /**
     * Same slot layout as columns, indexed by suit (0..3). foundationCounts gives how many slots
     * of each are filled.
     */
    public static int[][][] foundations;
    /**
     * Carried cards. A card value keeps its suit in bits 4-5 (value & 0x30), and the four aces are
     * 1, 17, 33 and 49, so a card one rank higher in the same suit is value + 1.
     */
    public static int[] heldCards;
    public static int cellCount;
    public static int removedCount;
    public static int[] selectedPair;
    public static int stockCount;
    public static int stockTotal;
    public static int wasteCount;
    /**
     * Pixel height of each column's stack; it is used to place the cursor on the top card.
     */
    public static int[] columnHeights;
    /**
     * A value above zero makes updateCursorTarget repaint that column when the cursor leaves or
     * enters it.
     */
    public static int[] columnDirty;
    public static int passesLeft;
    public static Random random;
    public static int timerValue;
    public static int hintCount;
    /**
     * animSteps is the number of glide steps, and animCounter counts down the steps left; dealStep
     * reuses both for the deal sequence.
     */
    public static int animSteps;
    public static int animCounter;
    public static int undoCount;
    /**
     * Position code (same scheme as cursor) of the area repaintBoard should redraw.
     */
    public static int redrawTarget;
    public static int fullRedraw;
    public static int showCursor;
    public static int redrawMode;
    public static int lastSelection;
    public static int heldCount;
    public static int undoIndex;
    public static int dragState;
    /**
     * cursor is the committed position and changes only when stepCursorAnimation finishes.
     * cursorTarget is the position being glided to.
     */
    public static int cursor;
    public static int cursorTarget;
    public static int cursorX;
    public static int cursorY;
    public static int startX;
    public static int startY;
    public static int targetX;
    public static int targetY;
    public static int pickupSource;
    public static int wasteCards;
    /**
     * At position 72, 1 addresses the stock pile and 0 addresses the waste slot one card width to
     * its right.
     */
    public static int stockSide;
    public static int timerTicks;
    public static int lastMoveFrom;
    public static int autoCount;
    public static int menuIndex;
    public static int bonusScore;
    public static boolean drawThreeMode;
    public static int cardWidth;
    public static int cardHeight;
    public static int cardGapY;
    public static int cardGapX;
    public static int cardInset;
    public static int columnsX;
    public static int columnsY;
    public static int foundationsX;
    public static int foundationsY;
    public static int stockX;
    public static int stockY;
    public static int offsetX;
    public static int offsetY;
    public static String indexName;
    /**
     * Per-entry byte sizes and absolute byte offsets filled by loadIndex.
     */
    public static int[] entrySizes;
    public static int[] entryOffsets;

    /**
     * Maps direction codes 0..8 to a new cursorTarget, based on the current cursor, gameType and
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
                if (cursor < columnCount) {
                    if (gameType != 9) {
                        // Holding cards goes to code 8, which updateCursorTarget replaces with the
                        // foundation of the held card's suit.
                        if (heldCount > 0) {
                            if (gameType != 8) {
                                cursorTarget = 8;
                                break;
                            }
                            cursorTarget = findNextCellForMove(0);
                            break;
                        }
                        if (gameType != 8) {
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
                    cursorTarget = gameType != 8 ? 72 : 74;
                    break;
                }
                if (cursor < columnCount) {
                    if (gameType != 9) {
                        if (heldCount == 0) {
                            int col;
                            // Walks left past empty columns (bit 0 clear in slot 0). For example,
                            // cursor 3 with column 2 empty and column 1 filled gives 1.
                            for (col = cursor - 1; col >= 0 && (columns[col][0][0] & 1) == 0; col--) {}
                            if (col > -1) {
                                cursorTarget = col;
                                break;
                            }
                            // wrap around to the last non-empty column
                            int last = columnCount;
                            // Pre-decrement starts the scan at columnCount-1. If every column is
                            // empty, last ends at -1 and the target stays on the current cursor.
                            while (--last >= 0 && (columns[last][0][0] & 1) == 0) {}
                            if (last > -1) {
                                cursorTarget = last;
                            }
                            break;
                        }
                        // While holding, empty columns stay reachable as drop places, so the step
                        // is a plain wrap: column 0 goes to columnCount-1.
                        cursorTarget = cursor - 1;
                        if (cursorTarget < 0) {
                            cursorTarget = columnCount - 1;
                        }
                        break;
                    }
                    int open;
                    // gameType 9 asks findPrevOpenCard from the column to the left, then again
                    // from 6, and falls back to the stock.
                    if ((open = findPrevOpenCard(cursor - 1)) != -1) {
                        cursorTarget = open;
                        break;
                    }
                    int wrapped;
                    if ((wrapped = findPrevOpenCard(6)) != -1) {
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
                        if ((cell = findPrevCellForMove(cursor - 74)) != -1) {
                            cursorTarget = cell;
                            break;
                        }
                        cursorTarget = 8;
                        break;
                    }
                    int cell;
                    if ((cell = findPrevCell(cursor - 74)) != -1) {
                        cursorTarget = cell;
                    }
                    break;
                }
                if (cursor == 74) {
                    if (heldCount != 0) {
                        int cell;
                        if ((cell = findPrevCellForMove(cursor - 74)) != -1) {
                            cursorTarget = cell;
                            break;
                        }
                        cursorTarget = 8;
                        break;
                    }
                    int cell;
                    if ((cell = findPrevCell(cursor - 74)) != -1) {
                        cursorTarget = cell;
                    }
                    break;
                }
                if (heldCount == 0) {
                    int foundation;
                    // cursor >> 4 recovers the foundation index from its code, e.g. 40 >> 4 = 2.
                    if ((foundation = findPrevFoundation(cursor >> 4)) > -1) {
                        cursorTarget = foundation;
                        break;
                    }
                    if (gameType != 8) {
                        cursorTarget = 72;
                        stockSide = 0;
                        break;
                    }
                    int cell;
                    if ((cell = findPrevCell(4)) != -1) {
                        cursorTarget = cell;
                    }
                    break;
                }
                // Holding at a foundation always leaves toward the waste side of the stock, or in
                // gameType 8 toward a cell that accepts the move.
                stockSide = 0;
                if (gameType != 8) {
                    cursorTarget = 72;
                    break;
                }
                cursorTarget = findPrevCellForMove(4);
                break;
            case 2:
                if (cursor == -1) {
                    int foundation;
                    // From -1, only an empty hand may move to a foundation; otherwise the cursor
                    // stays at -1.
                    if (heldCount == 0 && (foundation = findNextFoundation(0)) != -1) {
                        cursorTarget = foundation;
                    }
                    break;
                }
                if (cursor < columnCount) {
                    if (gameType != 9) {
                        if (heldCount == 0) {
                            int col;
                            // Mirror of the leftward scan, walking right past empty columns.
                            for (col = cursor + 1; col < columnCount && (columns[col][0][0] & 1) == 0; col++) {}
                            if (col < columnCount) {
                                cursorTarget = col;
                                break;
                            }
                            // wrap around to the first non-empty column
                            int first;
                            for (first = 0; first < columnCount && (columns[first][0][0] & 1) == 0; first++) {}
                            if (first > -1) {
                                cursorTarget = first;
                            }
                            break;
                        }
                        // While holding, step right with wrap: columnCount-1 goes to 0.
                        cursorTarget = cursor + 1;
                        if (cursorTarget >= columnCount) {
                            cursorTarget = 0;
                        }
                        break;
                    }
                    int open;
                    if ((open = findNextOpenCard(cursor + 1)) != -1) {
                        cursorTarget = open;
                        break;
                    }
                    int wrapped;
                    if ((wrapped = findNextOpenCard(0)) != -1) {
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
                            if ((cell = findNextCellForMove(cursor - 74 + 1)) != -1) {
                                cursorTarget = cell;
                                break;
                            }
                            cursorTarget = 8;
                            break;
                        }
                        int cell;
                        if ((cell = findNextCell(cursor - 74 + 1)) != -1) {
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
                        if (gameType == 8 && (cell = findNextCell(0)) > -1) {
                            cursorTarget = cell;
                        }
                        break;
                    }
                    if (gameType == 8) {
                        cursorTarget = findNextCellForMove(0);
                    }
                    break;
                }
                if (gameType != 9) {
                    // From the stock pile, moving right first reaches the waste if it has cards,
                    // and otherwise jumps to the first occupied foundation.
                    if (stockSide == 1) {
                        if (wasteCards > 0) {
                            stockSide = 0;
                            break;
                        }
                        int foundation;
                        if ((foundation = findNextFoundation(0)) > -1) {
                            cursorTarget = foundation;
                        }
                        break;
                    }
                    int foundation;
                    if ((foundation = findNextFoundation(0)) > -1) {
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
                if (stockSide == 1 && wasteCards > 0) {
                    stockSide = 0;
                }
                break;
            case 3:
                {
                    if (gameType != 9) {
                        switch (cursor) {
                            // Top-row foundation codes map onto the rightmost four columns. With 7
                            // columns, 8 goes to 3, 24 to 4, 40 to 5 and 56 to 6.
                            case 8:
                                cursorTarget = findColumnBelow(columnCount - 4);
                                break;
                            case 24:
                                cursorTarget = findColumnBelow(columnCount - 3);
                                break;
                            case 40:
                                cursorTarget = findColumnBelow(columnCount - 2);
                                break;
                            case 56:
                                cursorTarget = findColumnBelow(columnCount - 1);
                                break;
                            case 72:
                                // The stock pile passes column 0 and the waste passes column 1;
                                // gameType 7, whose stock sits at stockX 64, passes column 3.
                                if (gameType != 7) {
                                    if (stockSide == 1) {
                                        cursorTarget = findColumnBelow(0);
                                        break;
                                    }
                                    cursorTarget = findColumnBelow(1);
                                    break;
                                }
                                cursorTarget = findColumnBelow(3);
                                break;
                            case 74:
                            case 75:
                            case 76:
                            case 77:
                                // Cells 74..77 pass columns 0..3.
                                cursorTarget = findColumnBelow(cursor - 74);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    int open;
                    if ((open = findNextOpenCard(0)) != -1) {
                        cursorTarget = open;
                        break;
                    }
                    cursorTarget = 72;
                    break;
                }
            case 4:
                {
                    if (gameType != 9) {
                        // With an empty hand, jump to the first occupied column, or to the stock
                        // if none is occupied. While holding, column 0 is used even if it is
                        // empty.
                        if (heldCount == 0) {
                            int col;
                            for (col = 0; col < columnCount && (columns[col][0][0] & 1) == 0; col++) {}
                            if (col < columnCount) {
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
                    if ((open = findNextOpenCard(0)) != -1) {
                        cursorTarget = open;
                        break;
                    }
                    cursorTarget = 72;
                    break;
                }
            case 5:
                if (heldCount == 0) {
                    int col;
                    for (col = columnCount - 1; col >= 0 && (columns[col][0][0] & 1) == 0; col--) {}
                    if (col > -1) {
                        cursorTarget = col;
                    }
                    break;
                }
                // While holding, the last column is chosen even if it is empty, since it is a drop
                // place.
                cursorTarget = columnCount - 1;
                break;
            case 6:
                if (heldCount == 0) {
                    if (gameType != 8) {
                        // An empty stock selects the waste side instead of the pile.
                        if (stockCount == 0) {
                            stockSide = 0;
                        } else {
                            stockSide = 1;
                        }
                        cursorTarget = 72;
                        break;
                    }
                    int cell;
                    if ((cell = findNextCell(0)) != -1) {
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
                if (gameType != 9 && gameType != 7) {
                    if (heldCount > 0) {
                        if (gameType != 8) {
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
                            cursorTarget = findNextCellForMove(0);
                            break;
                        }
                        // an ace can start an empty foundation
                        if (1 != heldCards[0] && 17 != heldCards[0] && 33 != heldCards[0] && 49 != heldCards[0]) {
                            cursorTarget = findNextCellForMove(0);
                            break;
                        }
                        cursorTarget = 8;
                        break;
                    }
                    int foundation;
                    // Searching back from past index 3 finds the last occupied foundation.
                    if ((foundation = findPrevFoundation(4)) > -1) {
                        cursorTarget = foundation;
                    }
                    break;
                }
                if (gameType == 7) {
                    stockSide = 1;
                    cursorTarget = 72;
                }
                break;
            case 8:
                if (heldCount == 0) {
                    if (gameType != 8) {
                        stockSide = 1;
                        cursorTarget = 72;
                        break;
                    }
                    int cell;
                    if ((cell = findNextCell(0)) != -1) {
                        cursorTarget = cell;
                    }
                    break;
                }
                if (heldCount == 1 && cursorTarget == cursor) {
                    if (gameType == 8) {
                        cursorTarget = findNextCellForMove(0);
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
        if (cursorTarget == 72 && wasteCards == 0 && heldCount == 0) {
            stockSide = 1;
        }
        // Repaints the column being left when it is dirty, using redrawMode 0 for that one paint
        // and then restoring 1.
        if (cursor < columnCount && gameType != 9 && columnDirty[cursor] > 0) {
            redrawTarget = cursor;
            redrawMode = 0;
            repaintBoard();
            redrawMode = 1;
        }
        // Position -1 sits at the stock origin without the +4 nudge that the stock slot gets.
        if (cursorTarget == -1) {
            targetX = stockX + offsetX;
            targetY = stockY + offsetY;
        } else if (cursorTarget < columnCount) {
            if (gameType != 9) {
                if (gameType == 7) {
                    // skip to the next non-empty column
                    int tries;
                    // In gameType 7 the target advances with wrap until it reaches an occupied
                    // column. For example, target 5 with columns 5 and 6 empty lands on 0.
                    for (tries = 0; (columns[cursorTarget][0][0] & 1) == 0 && tries <= columnCount; tries++) {
                        cursorTarget = (cursorTarget + 1) % columnCount;
                    }
                    // Returning here skips setPhase, so no glide starts and cursorTarget keeps the
                    // value the scan reached.
                    if (tries == columnCount) {
                        return;
                    }
                }
                if (gameType != 9 && columnDirty[cursorTarget] > 0) {
                    redrawTarget = cursorTarget;
                }
                // Example for the non-8 layout: column 3 gives 7 + 3*23 + 7 = 83.
                targetX = columnsX + cursorTarget * (cardWidth + cardGapX) + offsetX;
                targetY = columnsY + offsetY;
                // An occupied column lowers the target onto the top card (stack height minus one
                // card height), offset 8 down and 4 right while holding. An empty column is nudged
                // 4 right.
                if ((columns[cursorTarget][0][0] & 1) != 0) {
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
                // gameType 9 places positions diagonally in 12-pixel steps. For example, target 2
                // with columnCounts[2] = 1 gives x = 78 + 12 + 7 + 5 + 5 = 107 and y = 20 + 36 + 5
                // = 61.
                targetX = 78 + (cursorTarget - columnCounts[cursorTarget]) * 12 + offsetX + (cardWidth >> 2) + 5;
                targetY = columnsY + (cursorTarget + columnCounts[cursorTarget]) * 12 + 5;
            }
        } else if (cursorTarget == 72) {
            // Cards picked up from somewhere other than the stock cannot be carried onto it
            // (except in gameType 7 or during autoMove), so the target reverts to previous and no
            // glide starts.
            if (heldCount != 0 && pickupSource != 72 && !autoMove && gameType != 7) {
                cursorTarget = previous;
                return;
            }
            targetX = stockX + offsetX + 4;
            targetY = stockY + offsetY;
            // The waste side lies one card width plus gap to the right of the pile.
            if (stockSide == 0) {
                targetX += cardWidth + cardGapX;
            }
            if (heldCount > 0 && wasteCards == 1 && drawThreeMode) {
                targetX += 2;
            }
        } else if (cursorTarget >= 74) {
            // Cells sit one card slot apart. For example, cell 76 in the gameType 8 layout gives x
            // = 3 + 3 + 1 + 21*2 = 49.
            targetX = stockX + 3 + offsetX + (cardWidth + cardGapX) * (cursorTarget - 74);
            targetY = stockY + offsetY;
        } else {
            if (heldCount > 0) {
                // a held card can only go to the foundation of its suit
                cursorTarget = (((heldCards[0] & 0x30) >> 4) << 4) + 8;
            }
            int foundation = cursorTarget >> 4;
            // Example for the non-8 layout, foundation 2 while holding: 79 + 2*23 + 7 + 4 = 136;
            // with an empty hand, the 4 is taken back off.
            targetX = foundationsX + foundation * (cardWidth + cardGapX) + offsetX + 4;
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
        startX = cursorX;
        startY = cursorY;
        // One step per 16 pixels along the longer axis, minus one. dx 83 gives 5 - 1 = 4 steps; dx
        // 10 gives -1, which is raised to 1; no movement leaves -1.
        animSteps = Math.max(Math.abs(targetX - startX), Math.abs(targetY - startY)) / 16;
        animSteps--;
        if (animSteps < 0 && (targetX != startX || targetY != startY)) {
            animSteps = 1;
        }
        setPhase(6);
    }

    private static void stepCursorAnimation() {
        // Linear interpolation by the fraction (animSteps - animCounter) / animSteps. For example,
        // startX 10, targetX 90, animSteps 4 and animCounter 3 give 10 + 1*80/4 = 30. The
        // animSteps test also guards the division.
        if (animCounter > 0 && animSteps != 0) {
            cursorX = startX + (animSteps - animCounter) * (targetX - startX) / animSteps;
            cursorY = startY + (animSteps - animCounter) * (targetY - startY) / animSteps;
        } else {
            // Once the counter runs out, the cursor snaps to the target and only then is
            // cursorTarget committed to cursor.
            cursorX = targetX;
            cursorY = targetY;
            cursor = cursorTarget;
        }
        // The counter keeps falling past zero; later calls simply snap to the target again.
        animCounter--;
        repaintBoard();
    }

    private static void setupLayout(boolean reset) {
        // Every call clears hint, undo and menu state and requests a full redraw, whether or not
        // the game is reset.
        hintCount = 0;
        undoIndex = 0;
        fullRedraw = 1;
        undoCount = 0;
        menuIndex = 0;
        // gameType 8 uses smaller cards, 8 columns and 4 cells, and a reset starts the cursor on
        // column 0.
        if (gameType == 8) {
            cardWidth = 19;
            cardHeight = 29;
            cardGapX = 2;
            cardGapY = 2;
            columnsX = 5;
            columnsY = 45;
            foundationsX = 91;
            foundationsY = 7;
            stockX = 3;
            stockY = 3;
            offsetX = 1;
            offsetY = 11;
            columnCount = 8;
            columnsY = 45;
            if (reset) {
                cursor = 0;
                cursorTarget = 0;
                cursorX = columnsX + offsetX + 4;
                cursorY = columnsY + offsetY + 48;
                cellCount = 4;
            }
        } else {
            cardWidth = 22;
            cardHeight = 33;
            cardGapX = 1;
            cardGapY = 1;
            cardInset = 4;
            columnsX = 7;
            foundationsX = 79;
            foundationsY = 7;
            // Types 6, 7 and 9 move the tableau, stock and foundations. Any other type keeps
            // whatever columnsY, stockX and stockY were last set to.
            switch (gameType) {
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
            columnCount = 7;
            if (reset) {
                // A reset starts the cursor on the stock, which holds 24 cards: 52 minus the
                // 1+2+...+7 = 28 dealt to seven columns.
                cursor = 72;
                cursorTarget = 72;
                cursorX = stockX + offsetX + 4;
                cursorY = stockY + offsetY;
                stockCount = 24;
                stockTotal = 24;
                if (gameType == 9) {
                    wasteCount = 0;
                    removedCount = 0;
                    // gameType 9 clears both selected entries to -1, meaning nothing is selected.
                    selectedPair[1] = -1;
                    selectedPair[0] = -1;
                }
            }
        }
        if (reset) {
            pickupSource = -1;
            heldCount = 0;
            passesLeft = 0;
            for (int i = 0; i < columnCount; i++) {
                columnCounts[i] = 0;
                columnDirty[i] = 0;
            }
            for (int i = 0; i < 4; i++) {
                foundationCounts[i] = 0;
            }
            roundCount = 0;
            score = 0;
            autoCount = 0;
            stockSide = 1;
            bonusScore = 0;
            timerTicks = 0;
            moveCount = 0;
            lastMoveFrom = -1;
        } else {
            // Without reset, passesLeft grows with roundCount: roundCount 2 gives 12, and gameType
            // 7 at roundCount 8 gets 36 - 1 = 35.
            passesLeft = 4 * (roundCount + 1);
            if (gameType == 7 && roundCount == 8) {
                passesLeft--;
            }
        }
        gameOver = false;
        hintTarget = -1;
        showCursor = 1;
        lastSelection = -1;
        // When restoring, the layout is rebuilt without switching screens.
        if (!restoring) {
            setScreen(2);
        }
    }

    // One step of the dealing animation; animCounter counts down the steps.
    private static void dealStep() {
        // The index arithmetic only lands on columns 0..6 when animSteps is 40, so animSteps -
        // animCounter runs from 0 at case 40 to 40 at case 0. Cards go out row by row: row 0 to
        // columns 0..6 (cases 40..34), row 1 to columns 1..6 (33..28), and so on up to row 6 in
        // column 6 (13), giving 28 cards in all.
        switch (animCounter) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Subtraction binds tighter than the shift, so case 3 gives ((40-3-37) << 4) + 8 =
                // 8 and case 0 gives 56, repainting all four foundations in turn.
                redrawTarget = (animSteps - animCounter - 37 << 4) + 8;
                break;
            case 4:
                redrawTarget = 72;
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
                columns[animSteps - animCounter - 29][animSteps - animCounter - 29][0] |= 2;
                redrawTarget = animSteps - animCounter - 29;
                break;
            case 12:
                // The remaining 24 cards fill the stock in one step, after which random is dropped
                // because nothing more is drawn.
                for (int i = 0; i < 24; i++) {
                    stock[i][1] = deck[dealCard2()];
                    stock[i][0] = 1;
                }
                random = null;
                redrawTarget = 72;
                break;
            case 13:
                columns[6][6][0] = 1;
                columns[6][6][1] = deck[dealCard2()];
                columnCounts[6]++;
                redrawTarget = 6;
                break;
            case 14:
            case 15:
                // Case 15 gives column 5 and case 14 gives column 6, both at slot 5.
                columns[animSteps - animCounter - 20][5][0] = 1;
                columns[animSteps - animCounter - 20][5][1] = deck[dealCard2()];
                columnCounts[animSteps - animCounter - 20]++;
                redrawTarget = animSteps - animCounter - 20;
                break;
            case 16:
            case 17:
            case 18:
                columns[animSteps - animCounter - 18][4][0] = 1;
                columns[animSteps - animCounter - 18][4][1] = deck[dealCard2()];
                columnCounts[animSteps - animCounter - 18]++;
                redrawTarget = animSteps - animCounter - 18;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                columns[animSteps - animCounter - 15][3][0] = 1;
                columns[animSteps - animCounter - 15][3][1] = deck[dealCard2()];
                columnCounts[animSteps - animCounter - 15]++;
                redrawTarget = animSteps - animCounter - 15;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                columns[animSteps - animCounter - 11][2][0] = 1;
                columns[animSteps - animCounter - 11][2][1] = deck[dealCard2()];
                columnCounts[animSteps - animCounter - 11]++;
                redrawTarget = animSteps - animCounter - 11;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                columns[animSteps - animCounter - 6][1][0] = 1;
                columns[animSteps - animCounter - 6][1][1] = deck[dealCard2()];
                columnCounts[animSteps - animCounter - 6]++;
                redrawTarget = animSteps - animCounter - 6;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                columns[animSteps - animCounter][0][0] = 1;
                columns[animSteps - animCounter][0][1] = deck[dealCard2()];
                columnCounts[animSteps - animCounter]++;
                redrawTarget = animSteps - animCounter;
                break;
            case 40:
                // The deck is built before the first card is drawn, and redrawMode 0 is set for
                // the paints of the whole deal.
                initDeck();
                columns[0][0][0] = 1;
                columns[0][0][1] = deck[dealCard2()];
                columnCounts[0]++;
                redrawTarget = 0;
                redrawMode = 0;
                break;
            default:
                break;
        }
        // Every step repaints before decrementing, so the card placed in this step is shown at
        // once.
        repaintBoard();
        animCounter--;
    }

    // Reads a table of little-endian entry sizes and computes each entry's offset.
    private static void loadIndex(String name, int count) {
        // The arrays are allocated before the read, so a failed read still leaves them sized
        // count.
        entrySizes = new int[count];
        entryOffsets = new int[count];
        indexName = name;
        try {
            InputStream is = GameMidlet.instance.getClass()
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
}
