/*
 * Holds one solitaire table as static state: columns, a waste row, four suit foundations and four
 * reserve cells. It also has the steps that move cards between them, check for playable moves and
 * score a finished round. A card is an int with its rank in the low four bits and its suit in bits
 * 4-5, and each slot pairs a flag int with the card. The remove and insert helpers keep
 * columnCount, bottomIndex, blinkTimer, cellCounts and animFrame in step, so editing the arrays
 * directly would let these drift. Pair play runs from handleClick through toggleSelection and
 * cardValue, while takeCard and placeCard move recorded selections out and back by pile index.
 */
package PSOL;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field and method is static, so there is one shared table and no per-instance state.
 */
public final class SolitaireCanvas extends GameCanvas implements Runnable {

    static boolean flagRunning = false;
    public static int nextState = 2;
    public static boolean stateChanged;
    public static int difficulty;
    public static boolean boardChanged;
    public static int tick = 0;
    public static Sprite keysSprite;
    public static boolean needsRedraw;
    public static boolean autoPlay;
    public static boolean bonusAwarded;
    public static boolean busy;
    public static boolean confirmPending;
    public static boolean animating;
    public static boolean dragging;
    public static boolean animateForward;
    public static boolean animateBackward;
    public static int cursorX;
    public static int cursorY;
    public static Sprite smallFont;
    public static Sprite font;
    public static Sprite buttonSprite;
    public static Sprite handSprite;
    public static Sprite cursorSprite;
    public static Cursor board2;
    public static int gameMode;
    /**
     * Indexed by level 0-3; scoreRound marks levels 1-3 as taken once accumulatedTime reaches
     * their threshold, and walks down from 4 to find the highest level already taken.
     */
    public static boolean[] bonusTaken;
    public static int[] bonusThresholds;
    /**
     * Indexed by difficulty; scoreRound doubles the completion bonus when the entry equals the
     * current gameMode.
     */
    public static int[] modeBonus;
    /**
     * Best round total per rule variant, indexed by gameMode - 6.
     */
    public static int[] counters;
    public static int currentPlayerIndex;
    /**
     * Per-card foundation value, indexed by currentPlayerIndex and multiplied by power(10,
     * difficulty) each time a card enters or leaves a foundation.
     */
    public static int[] cardValues;
    public static int[] costTable;
    /**
     * Divisor for the completion bonus, indexed by gameMode - 6.
     */
    public static int[] modeScale;
    public static int screenId;
    public static int cardCounter;
    /**
     * Number of cards on each suit's foundation, indexed by suit 0-3.
     */
    public static int[] cellCounts;
    /**
     * Card count per column; the top card sits at board[column][columnCount[column] - 1].
     */
    public static int[] columnCount;
    /**
     * Four reserve cells, each [flags, card]; flag bit 1 marks an occupied cell.
     */
    public static int[][] reserveCards;
    /**
     * Waste entries 0 to bottomIndex - 1 as [flags, card]; blinkTimer indexes pile 72 and the
     * entry at blinkTimer - 1 is pile 73.
     */
    public static int[][] wasteCards;
    /**
     * [column][row][0 = flags, 1 = card]. Placed cards get flags 3 and bit 4 is the selection
     * mark; a top card with bit 1 set but bit 2 clear is refused by sourceValue and handled
     * separately by handleClick and isMoveAllowed.
     */
    public static int[][][] board;
    public static int boardSize;
    /**
     * [suit][row][flags, card], filled from row 0 up to cellCounts[suit] - 1.
     */
    public static int[][][] foundations;
    /**
     * Cards in transit; single moves use entry 0, while takeCard and placeCard use the entry
     * matching a selection index.
     */
    public static int[] heldCard;
    /**
     * Count of free places: it rises when a column empties or a reserve cell is emptied, and falls
     * when an empty column or a reserve cell is filled.
     */
    public static int animFrame;
    /**
     * Number of selected cards, 0 to 2, matching the filled entries of cardSuits.
     */
    public static int bonusCount;
    /**
     * Pile index of each selected card in selection order; -1 marks the first unused entry.
     */
    public static int[] cardSuits;
    /**
     * Index of the current waste card; it equals bottomIndex when no current card remains.
     */
    public static int blinkTimer;
    public static int bottomIndex;
    public static int cursorSlot;
    /**
     * Packed positions: the low four bits give the column and the bits above give the row, so 35
     * (0x23) means column 3, row 2.
     */
    public static int[] cursorPositions;
    public static int animFrame2;
    public static int animRemaining;
    public static int dirtyIndex;
    public static int dragIndex;
    public static int dragDepth;
    public static int animTick;
    public static int gridWidth;
    public static int cursor;
    public static int cursorTileY;
    public static int drawX;
    public static int drawY;
    public static int lastTarget;
    /**
     * 1 makes waste actions target the card below the current one (pile 73); 0 targets the current
     * card.
     */
    public static int dealMode;
    public static int accumulatedTime;
    public static int score;
    public static int bonusScore;
    public static int dealCount;
    /**
     * Option bits: bit 4 makes each click raise a negative bonusScore to 0, and bit 8 makes
     * scoreRound count the cards scored instead of treating the round as a full clear.
     */
    public static int flags2;
    public static int dirty;
    public static int autoMoveSteps;
    public static int repeatCount;
    public static int delayCounter;
    public static int lastPile;
    /**
     * Screen position of each selection, stored as drawX - 5 when the card is marked; bonusTable
     * holds drawY - 7 the same way.
     */
    public static int[] fromX;
    public static int[] bonusTable;
    public static boolean needsReset;
    static boolean animating2;

    // Pile indices: below boardSize are columns, 8..71 foundations (suit in bits 4-5),
    // 72 the waste, 73 the card below the waste top, 74..77 the reserve cells.
    private static void removeTopCard(int pile) {
        // Precondition: the chosen pile holds a card, because the top index is count - 1 and an
        // empty pile would index -1.
        if (pile < boardSize) {
            heldCard[0] = board[pile][columnCount[pile] - 1][1];
            board[pile][columnCount[pile] - 1][0] = 0;
            board[pile][columnCount[pile] - 1][1] = 0;
            columnCount[pile]--;
            // updateColumnScore runs only while animRemaining is exactly 18.
            if (animRemaining == 18) {
                updateColumnScore(pile);
            }

            // A column that has just emptied becomes a free place, so animFrame counts it.
            if (columnCount[pile] == 0) {
                ++animFrame;
            }
        } else if (pile < 74 || pile > 77) {
            // Reached for pile 72 and 73, and for any index from boardSize to 7 when there are
            // fewer than eight columns; all of these take the current waste entry.
            if (pile < 8 || pile >= 72) {
                heldCard[0] = wasteCards[blinkTimer][1];
                int start = blinkTimer;

                // Closes the gap: every later entry moves down one slot, so the card that followed
                // becomes current at the same blinkTimer.
                for (int slot = start; slot < bottomIndex - 1; ++slot) {
                    wasteCards[slot][1] = wasteCards[slot + 1][1];
                    wasteCards[slot][0] = wasteCards[slot + 1][0];
                }

                wasteCards[bottomIndex - 1][1] = 0;
                wasteCards[bottomIndex - 1][0] = 0;
                --bottomIndex;
                // Removing a waste card always calls tickHintTimer after the shift.
                tickHintTimer();
            } else {
                // The foundation suit comes from bits 4-5 of the pile index, for example pile 40
                // (binary 101000) gives suit 2.
                int suit = (pile & 48) >> 4;
                int top = cellCounts[suit] - 1;
                heldCard[0] = foundations[suit][top][1];
                foundations[suit][top][0] = 0;
                foundations[suit][top][1] = 0;
                --cellCounts[suit];
                // Subtracts exactly what placeHeldCard added for one card, so a card taken back
                // off a foundation leaves the score where it was before it was played.
                score -= cardValues[currentPlayerIndex] * power(10, difficulty);
                // dragIndex is set to 1 whenever a foundation gains or loses a card.
                dragIndex = 1;
            }
        } else {
            heldCard[0] = reserveCards[pile - 74][1];
            reserveCards[pile - 74][1] = 0;
            reserveCards[pile - 74][0] = 0;
            ++animFrame;
        }

    }

    private static void placeHeldCard(int pile) {
        int index;
        if (pile < boardSize) {
            // An empty column gives index -1 and uses up one free place; the card then goes to row
            // 0.
            if ((index = columnCount[pile] - 1) < 0) {
                --animFrame;
            }

            board[pile][index + 1][0] = 3;
            board[pile][index + 1][1] = heldCard[0];
            ++columnCount[pile];
            heldCard[0] = 0;
        } else if (pile == 72) {
            // Inserts at blinkTimer: with bottomIndex 3 and blinkTimer 1, the count becomes 4,
            // slots 2 and 1 shift up to 3 and 2, the loop stops at index 1, and the card lands in
            // slot 1 as the new current card.
            ++bottomIndex;

            for (index = bottomIndex - 1; index > blinkTimer; --index) {
                // Only occupied entries (flag bit 1) are shifted up; others leave their old slot
                // in place.
                if ((wasteCards[index - 1][0] & 1) != 0) {
                    wasteCards[index][1] = wasteCards[index - 1][1];
                    wasteCards[index][0] = wasteCards[index - 1][0];
                }
            }

            dirty = 1;
            wasteCards[index][1] = heldCard[0];
            wasteCards[index][0] = 3;
        } else if (pile >= 74 && pile <= 77) {
            reserveCards[pile - 74][0] = 3;
            reserveCards[pile - 74][1] = heldCard[0];
            --animFrame;
            heldCard[0] = 0;
        } else {
            // Unlike removal, the foundation is chosen from the held card's own suit bits, not
            // from the pile index.
            int suit = (heldCard[0] & 48) >> 4;
            int count = cellCounts[suit];
            foundations[suit][count][0] = 3;
            foundations[suit][count][1] = heldCard[0];
            ++cellCounts[suit];
            score += cardValues[currentPlayerIndex] * power(10, difficulty);
            // With animRemaining at 11, each foundation card plays sound 4 and calls setMenu(5)
            // when its suit reaches 13 cards or setMenu(0) before that.
            if (animRemaining == 11) {
                playSound(4);
                if (cellCounts[suit] < 13) {
                    setMenu(0);
                } else {
                    setMenu(5);
                }
            }

            dragIndex = 1;
        }
    }

    private static void pickUpCard(int pile) {
        if (pile < boardSize) {
            // Clears the selection mark (bit 4, masked off by -5) on the column top or current
            // waste card, then empties the selection list.
            board[pile][columnCount[pile] - 1][0] &= -5;
            bonusCount = 0;
            // With bonusCount at 0, resetting only the first entry is enough to mark the list as
            // empty.
            cardSuits[bonusCount] = -1;
            animateForward = true;
        } else {
            wasteCards[blinkTimer][0] &= -5;
            bonusCount = 0;
            cardSuits[bonusCount] = -1;
        }

        dirtyIndex = pile;
        drawFrame();
    }

    // Selects or deselects up to two cards; a pair summing to 13 (or a single king) is removed.
    private static void toggleSelection(int pile) {
        int top;
        if (pile < boardSize) {
            // Selection takes only the top card, so an empty column does nothing but still sets
            // animateForward.
            top = columnCount[pile] - 1;
            if (top >= 0) {
                if ((board[pile][top][0] & 4) == 0) {
                    // A third selection is ignored while two are already held.
                    if (bonusCount < 2) {
                        board[pile][top][0] |= 4;
                        ++bonusCount;
                        cardSuits[bonusCount - 1] = pile;
                        fromX[bonusCount - 1] = drawX - 5;
                        bonusTable[bonusCount - 1] = drawY - 7;
                    }
                } else {
                    board[pile][top][0] &= -5;
                    --bonusCount;
                    // When the first entry is unmarked, the second moves down into its place, so
                    // the list stays packed from entry 0.
                    if (bonusCount > 0 && cardSuits[0] == pile) {
                        cardSuits[0] = cardSuits[1];
                        fromX[0] = fromX[1];
                        bonusTable[0] = bonusTable[1];
                    }

                    cardSuits[bonusCount] = -1;
                }
            }

            animateForward = true;
        } else {
            // Pile 73 is handled as the waste with dealMode switched to 1, so the card below the
            // current one is marked and recorded as pile 73.
            if (pile == 73) {
                pile = 72;
                dealMode = 1;
            }

            if (dealMode == 0) {
                // The current waste card can be selected only when its flag bit 1 is set.
                if ((wasteCards[blinkTimer][0] & 1) == 0) {
                    return;
                }

                if ((wasteCards[blinkTimer][0] & 4) == 0) {
                    if (bonusCount < 2) {
                        wasteCards[blinkTimer][0] |= 4;
                        ++bonusCount;
                        cardSuits[bonusCount - 1] = pile;
                        fromX[bonusCount - 1] = drawX - 5;
                        bonusTable[bonusCount - 1] = drawY - 7;
                    }
                } else {
                    wasteCards[blinkTimer][0] &= -5;
                    --bonusCount;
                    if (bonusCount > 0 && cardSuits[0] == pile) {
                        cardSuits[0] = cardSuits[1];
                        fromX[0] = fromX[1];
                        bonusTable[0] = bonusTable[1];
                    }

                    cardSuits[bonusCount] = -1;
                }
            } else {
                if ((top = blinkTimer - 1) >= 0) {
                    if ((wasteCards[top][0] & 4) == 0) {
                        if (bonusCount < 2) {
                            wasteCards[top][0] |= 4;
                            ++bonusCount;
                            cardSuits[bonusCount - 1] = pile + 1;
                            fromX[bonusCount - 1] = drawX - 5;
                            bonusTable[bonusCount - 1] = drawY - 7;
                        }
                    } else {
                        wasteCards[blinkTimer - 1][0] &= -5;
                        --bonusCount;
                        if (bonusCount > 0 && cardSuits[0] == pile + 1) {
                            cardSuits[0] = cardSuits[1];
                            fromX[0] = fromX[1];
                            bonusTable[0] = bonusTable[1];
                        }

                        cardSuits[bonusCount] = -1;
                    }
                }
            }
        }

        dirtyIndex = pile;
        // One selected king (rank 13) is a match by itself; two cards match when their ranks sum
        // to 13, for example 6 + 7. A pair like 4 + 8 = 12 calls setMenu(1) instead.
        if (bonusCount == 1) {
            if (cardValue(cardSuits[0]) != 13) {
                // A single non-king, or an empty selection, returns before applyTransition.
                return;
            }

            needsReset = true;
        } else {
            if (bonusCount != 2) {
                return;
            }

            if (cardValue(cardSuits[0]) + cardValue(cardSuits[1]) == 13) {
                needsReset = true;
            } else {
                setMenu(1);
            }
        }

        // Reached for a king, a matching pair or a mismatched pair.
        applyTransition(24);
    }

    private static void placeCard(int pile, int index) {
        if (pile < boardSize) {
            // Adds to the top of the column with flags 3, the reverse of takeCard for a column.
            board[pile][columnCount[pile]][1] = heldCard[index];
            board[pile][columnCount[pile]][0] = 3;
            ++columnCount[pile];
            animateForward = true;
        } else {
            // Uses the same shift-up insertion at blinkTimer as placeHeldCard.
            ++bottomIndex;

            int k;
            for (k = bottomIndex - 1; k > blinkTimer; --k) {
                if ((wasteCards[k - 1][0] & 1) != 0) {
                    wasteCards[k][1] = wasteCards[k - 1][1];
                    wasteCards[k][0] = wasteCards[k - 1][0];
                }
            }

            wasteCards[k][1] = heldCard[index];
            wasteCards[k][0] = 3;
            // For pile 73 the current card moved up one slot, so blinkTimer follows it and the
            // returned card sits just below it again.
            if (pile == 73) {
                ++blinkTimer;
            }

            dirty = 1;
            // dirty stays 0 when blinkTimer equals bottomIndex, so no current card remains after
            // the insert.
            if (blinkTimer == bottomIndex) {
                dirty = 0;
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
        int pile = cardSuits[index];
        if (pile < boardSize) {
            heldCard[index] = board[pile][columnCount[pile] - 1][1];
            board[pile][columnCount[pile] - 1][0] = 0;
            board[pile][columnCount[pile] - 1][1] = 0;
            --columnCount[pile];
            animateBackward = true;
        } else {
            // Pile 72 takes the current entry; pile 73 takes the one below it.
            int start = pile == 72 ? blinkTimer : blinkTimer - 1;
            heldCard[index] = wasteCards[start][1];

            for (int slot = start; slot < bottomIndex - 1; ++slot) {
                wasteCards[slot][1] = wasteCards[slot + 1][1];
                wasteCards[slot][0] = wasteCards[slot + 1][0];
            }

            wasteCards[bottomIndex - 1][1] = 0;
            wasteCards[bottomIndex - 1][0] = 0;
            --bottomIndex;
            // Taking from below the current card moves the current card down one slot, so
            // blinkTimer moves with it and still names the same card.
            if (pile == 73) {
                --blinkTimer;
            }

            tickHintTimer();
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
        if (blinkTimer == 0 && (dealCount == 2 || bottomIndex == 0)) {
            if ((wasteCards[blinkTimer][1] & 15) == 13) {
                return false;
            }

            // Reads column 7 directly, so it relies on at least eight columns.
            if (columnCount[7] == 1 && columnCount[6] == 1 && (board[7][columnCount[7] - 1][1] & 15) != 13 && blinkTimer == 0) {
                return true;
            }

            int column;
            for (column = 0; column < 7; ++column) {
                // A column's top counts as uncovered only when that column is longer than the next
                // one, or when it is column 6. For example, counts 3 and 2 for columns 0 and 1
                // leave column 0's top uncovered.
                if (columnCount[column] > 0 && (column != 6 && columnCount[column] > columnCount[column + 1] || column == 6)) {
                    // An uncovered top that pairs with the current waste card to make 13, or is a
                    // king itself, still gives a move.
                    if ((board[column][columnCount[column] - 1][1] & 15) + (wasteCards[blinkTimer][1] & 15) == 13 || (board[column][columnCount[column] - 1][1] & 15) == 13) {
                        return false;
                    }

                    if (column != 6) {
                        // Then each later uncovered top is paired with this one, so every pair
                        // among columns 0-6 is tried once.
                        for (other = column + 1; other < 7; ++other) {
                            if (columnCount[other] > 0 && (other != 6 && columnCount[other] > columnCount[other + 1] || other == 6) && (board[column][columnCount[column] - 1][1] & 15) + (board[other][columnCount[other] - 1][1] & 15) == 13) {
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
            if (columnCount[column] != 0) {
                return false;
            }
        }

        if (bottomIndex != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns only the rank; any index of boardSize or above, other than 72, reads the card below
     * the current waste card, as pile 73.
     */
    private static int cardValue(int index) {
        if (index < boardSize) {
            return board[index][columnCount[index] - 1][1] & 15;
        } else {
            return index == 72 ? wasteCards[blinkTimer][1] & 15 : wasteCards[blinkTimer - 1][1] & 15;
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
            } else if (cursor < boardSize) {
                // A column top is offered only when its flag bit 2 is set.
                if (columnCount[cursor] != 0 && (board[cursor][columnCount[cursor] - 1][0] & 2) == 2) {
                    value = board[cursor][columnCount[cursor] - 1][1];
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
                if ((top = cellCounts[suit] - 1) < 0) {
                    return -1;
                }

                value = foundations[suit][top][1];
            } else if (cursor == 72) {
                if (bottomIndex == 0) {
                    return -1;
                }

                if (dealMode == 1) {
                    // The card below the current one is offered only in gameMode 9, and only while
                    // blinkTimer is between 1 and bottomIndex.
                    if (blinkTimer > 0 && blinkTimer <= bottomIndex && gameMode == 9) {
                        value = wasteCards[blinkTimer - 1][1];
                    } else {
                        value = -1;
                    }
                } else if (blinkTimer != bottomIndex) {
                    value = wasteCards[blinkTimer][1];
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
        // columns are empty, or dragDepth is not 0, index is returned unchanged.
        if (columnCount[index] == 0 && dragDepth == 0) {
            for (offset = 1; offset < boardSize; ++offset) {
                if (index - offset >= 0 && columnCount[index - offset] != 0) {
                    return index - offset;
                }

                if (index + offset < boardSize && columnCount[index + offset] != 0) {
                    return index + offset;
                }
            }

            return index;
        } else {
            return index;
        }
    }

    private static void handleClick() {
        if (cursor == 72 && dealMode == 1) {
            // Each branch first raises a negative bonusScore to 0 when flags2 bit 4 is set.
            if ((flags2 & 4) != 0 && bonusScore < 0) {
                bonusScore = 0;
            }

            // Outside gameMode 9 this always calls onDrop. In gameMode 9 it also calls onDrop when
            // nothing is selected and the card below the current one is missing or not a king;
            // otherwise that card is toggled.
            if (gameMode != 9 || gameMode == 9 && bonusCount == 0 && (blinkTimer == 0 || (wasteCards[blinkTimer - 1][1] & 15) != 13)) {
                onDrop();
            } else if (blinkTimer >= 1) {
                toggleSelection(cursor);
            }

        } else if (cursor == 72 && dealMode == 0) {
            if ((flags2 & 4) != 0 && bonusScore < 0) {
                bonusScore = 0;
            }

            // In gameMode 7 a click on the current waste card does nothing.
            if (gameMode != 7) {
                if (gameMode != 9) {
                    if (dragDepth > 0) {
                        animating = true;
                    }

                    onCardTapped();
                } else {
                    toggleSelection(cursor);
                }
            }
        } else if (cursor != -1) {
            if ((flags2 & 4) != 0 && bonusScore < 0) {
                bonusScore = 0;
            }

            int previous;
            // In gameMode 8, clicking an empty reserve cell with dragDepth 0 calls setMenu(1) and
            // stops.
            if (gameMode == 8 && dragDepth == 0 && cursor >= 74 && cursor <= 77 && (reserveCards[cursor - 74][0] & 1) == 0) {
                setMenu(1);
            } else {
                // In gameMode 7, isAdjacentMove must pass, and it reads board[cursor], so the
                // cursor is expected to be on a filled column.
                if (gameMode != 9 && gameMode != 7 || gameMode == 7 && isAdjacentMove()) {
                    // A column top with bit 1 set but bit 2 clear cannot take a drop: with
                    // dragDepth not 0 and a target other than cursorY, the cursor swaps back to
                    // cursorTileY, the target goes to lastTarget, and setMenu(1) is called.
                    if (cursor < boardSize && columnCount[cursor] > 0 && (board[cursor][columnCount[cursor] - 1][0] & 2) == 0 && (board[cursor][columnCount[cursor] - 1][0] & 1) != 0 && dragDepth != 0 && cursorY != cursor) {
                        previous = cursorTileY;
                        cursorTileY = lastTarget;
                        cursor = previous;
                        dragging = true;
                        moveCursor2(lastTarget);
                        setMenu(1);
                        return;
                    }

                    // The same kind of top with nothing being dragged calls applyTransition(53)
                    // instead of onCardTapped.
                    if (cursor < boardSize && columnCount[cursor] > 0 && (board[cursor][columnCount[cursor] - 1][0] & 2) == 0 && (board[cursor][columnCount[cursor] - 1][0] & 1) != 0 && dragDepth == 0) {
                        applyTransition(53);
                        animating2 = true;
                        return;
                    }

                    if (dragDepth > 0) {
                        animating = true;
                    }

                    // The clicked pile is kept in cursorY before onCardTapped, and the check above
                    // compares against it.
                    cursorY = cursor;
                    onCardTapped();
                    return;
                }

                if (gameMode == 9) {
                    toggleSelection(cursor);
                } else if (gameMode == 7) {
                    setMenu(1);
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
            for (int column = 0; column < boardSize; ++column) {
                if (columnCount[column] > 0 && (board[column][columnCount[column] - 1][0] & 2) == 0 && (board[column][columnCount[column] - 1][0] & 1) != 0 && flag) {
                    board[column][columnCount[column] - 1][0] = 3;
                    dirtyIndex = column;
                    drawFrame();
                    animating2 = true;
                    return true;
                }
            }
        }

        for (int pile = 0; pile < boardSize; ++pile) {
            if (columnCount[pile] != 0) {
                suit = (board[pile][columnCount[pile] - 1][1] & 48) >> 4;
                // A card fits when it is an ace on an empty foundation, or when its full value is
                // one more than the foundation top. Rank sits in the low bits, so the suit has to
                // match too: 0x25 fits on 0x24.
                if ((top = cellCounts[suit] - 1) < 0 && (board[pile][columnCount[pile] - 1][1] & 15) == 1 || top >= 0 && board[pile][columnCount[pile] - 1][1] == foundations[suit][top][1] + 1) {
                    // With flag false this only reports that a move exists. With flag true it
                    // saves the cursor in gridWidth, points cursorTileY at the foundation pile and
                    // cursor at the source, then calls applyTransition(31).
                    if (flag) {
                        gridWidth = cursor;
                        // suit * 16 + 8 builds a foundation pile index whose bits 4-5 give the
                        // suit back: suit 2 gives 40.
                        cursorTileY = suit * 16 + 8;
                        cursor = pile;
                        applyTransition(31);
                    }

                    return true;
                }
            }
        }

        if (gameMode == 6) {
            // Only in gameMode 6 is the current waste card offered, and only when blinkTimer is 0
            // to 23.
            if (blinkTimer < 24 && blinkTimer >= 0) {
                suit = (wasteCards[blinkTimer][1] & 48) >> 4;
                if ((top = cellCounts[suit] - 1) < 0 && (wasteCards[blinkTimer][1] & 15) == 1 || top >= 0 && wasteCards[blinkTimer][1] == foundations[suit][top][1] + 1) {
                    if (flag) {
                        gridWidth = cursor;
                        cursorTileY = suit * 16 + 8;
                        cursor = 72;
                        applyTransition(31);
                    }

                    return true;
                }
            }
        } else if (gameMode == 8) {
            for (int cell = 0; cell < 4; ++cell) {
                if ((reserveCards[cell][0] & 1) != 0) {
                    suit = (reserveCards[cell][1] & 48) >> 4;
                    // Because && binds tighter than ||, an ace goes up freely, while any other
                    // reserve card also needs the suits at (suit + 1) % 4 and (suit + 3) % 4 to
                    // hold at least top cards. Moving a 5 onto its 4 (top 3) needs 3 or more on
                    // both.
                    if ((top = cellCounts[suit] - 1) < 0 && (reserveCards[cell][1] & 15) == 1 || top >= 0 && reserveCards[cell][1] == foundations[suit][top][1] + 1 && cellCounts[(suit + 1) % 4] >= top && cellCounts[(suit + 3) % 4] >= top) {
                        if (flag) {
                            gridWidth = cursor;
                            cursorTileY = suit * 16 + 8;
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
        if (blinkTimer != 0) {
            return false;
        } else {
            for (int column = 0; column < boardSize; ++column) {
                if (columnCount[column] > 0 && ((board[column][columnCount[column] - 1][1] & 15) == (wasteCards[blinkTimer][1] & 15) + 1 || (board[column][columnCount[column] - 1][1] & 15) == (wasteCards[blinkTimer][1] & 15) - 1)) {
                    return false;
                }
            }

            return true;
        }
    }

    private static boolean isAdjacentMove() {
        // With no current waste card there is nothing to compare, so the move is refused.
        if (blinkTimer == bottomIndex) {
            return false;
        } else if ((board[cursor][columnCount[cursor] - 1][1] & 15) != (wasteCards[blinkTimer][1] & 15) + 1 && (board[cursor][columnCount[cursor] - 1][1] & 15) != (wasteCards[blinkTimer][1] & 15) - 1) {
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
            // and target, clear dealMode and dragDepth, and call moveCursor2 with dragging set.
            if (gameMode == 9) {
                applyTransition(27);
            } else {
                cursorX = to;
                cursorTileY = from;
                dealMode = 0;
                dragDepth = 0;
                dragging = true;
                moveCursor2(lastTarget);
            }
        } else {
            cursorTileY = to;
            if (cursorTileY == 72) {
                // In gameMode 9, a first selection on the waste is passed back to toggleSelection,
                // so that waste selection is toggled again before the cursor returns to the waste.
                if (gameMode == 9 && cardSuits[0] == 72) {
                    toggleSelection(cardSuits[0]);
                }

                dealMode = 0;
                cursorTileY = 72;
                moveCursor2(lastTarget);
            } else {
                // For a non-waste pile, the target is kept in lastPile and confirmPending is
                // cleared before applyTransition(23).
                lastPile = cursorTileY;
                confirmPending = false;
                applyTransition(23);
            }
        }

    }

    private static void scoreRound() {
        autoMoveSteps = 0;
        repeatCount = 0;
        if ((flags2 & 8) != 0) {
            // With flags2 bit 8 set, the score divided by the per-card amount gives the number of
            // cards scored; with amount p, a score of 52 * p gives 52. gameMode 7 adds 17 to this
            // count.
            delayCounter = score / (cardValues[currentPlayerIndex] * power(10, difficulty));
            if (gameMode == 7) {
                delayCounter += 17;
            }
        } else {
            score = 0;
            // Without bit 8 the round is treated as a full clear and only the completion bonus
            // counts.
            delayCounter = 52;
        }

        // A full clear (52 cards) earns the completion bonus.
        if (delayCounter >= 52) {
            int level = 4;
            if ((flags2 & 8) != 0) {
                level = difficulty;
            } else {
                // Walks down from level 4 to the highest level marked in bonusTaken, so some entry
                // at 3 or below has to be true.
                do {
                    --level;
                } while (!bonusTaken[level]);

                currentPlayerIndex = 8;
            }

            // Bonus is costTable[8] * power(10, level) * 1000 / modeScale[gameMode - 6], cut down
            // to a multiple of 10 (12345 becomes 12340).
            autoMoveSteps = costTable[8] * power(10, level) * 1000 / modeScale[gameMode - 6];
            autoMoveSteps -= autoMoveSteps % 10;
            if (difficulty == 0) {
                autoMoveSteps += 500;
            }

            if (gameMode == modeBonus[difficulty] && (flags2 & 8) != 0) {
                autoMoveSteps += autoMoveSteps;
            }
        } else if (delayCounter < animFrame2 + (gameMode == 7 ? 17 : 0)) {
            score = 0;
        }

        if ((flags2 & 8) != 0) {
            repeatCount = score + autoMoveSteps;
        } else {
            repeatCount = autoMoveSteps;
        }

        // With a zero score the cost is subtracted here and added back below, so accumulatedTime
        // gains just the bonus; a nonzero score adds score + bonus + cost.
        if (score == 0 && (flags2 & 8) != 0) {
            repeatCount -= costTable[currentPlayerIndex] * power(10, difficulty);
        }

        if ((flags2 & 8) != 0) {
            accumulatedTime += repeatCount + costTable[currentPlayerIndex] * power(10, difficulty);
        } else {
            accumulatedTime += repeatCount;
            // Without bit 8, currentPlayerIndex goes back to 0 after being set to 8 for the bonus.
            currentPlayerIndex = 0;
        }

        int bonus;
        // The running total is capped at nine digits.
        if (accumulatedTime > 999999999) {
            accumulatedTime = 999999999;
        }

        bonusAwarded = false;

        // At most one threshold is passed per round: the lowest untaken level from 1 to 3 that the
        // total reaches is marked and stored in tick, even if a higher one is reached too.
        for (bonus = 1; bonus < 4; ++bonus) {
            if (!bonusTaken[bonus] && bonusThresholds[bonus] <= accumulatedTime) {
                bonusAwarded = true;
                bonusTaken[bonus] = true;
                tick = bonus;
                break;
            }
        }

        if ((flags2 & 8) != 0 || autoMoveSteps > 0) {
            if (gameMode == 7) {
                // Takes back the 17 added for gameMode 7 so the card count can be compared with 28
                // and animFrame2.
                delayCounter -= 17;
            }

            if (delayCounter >= 28 || animFrame2 <= delayCounter) {
                // The test uses score + bonus, but repeatCount is what is stored, so a zero score
                // keeps the cost deducted above.
                if (score + autoMoveSteps > counters[gameMode - 6]) {
                    if ((flags2 & 8) != 0) {
                    }

                    counters[gameMode - 6] = repeatCount;
                }
            }
        }

    }

}
