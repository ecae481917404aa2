/*
 * Keeps a solitaire-style card board in static state and moves cards between piles: tableau
 * columns, suit foundations, four free cells and a hand row with a cursor. Each card is an int
 * with its rank in the low four bits and its suit in bits 4-5, and every pile slot is a [flags,
 * card] pair. liftCard takes a top card into heldCards[0] and dropCard puts that same card down,
 * so the two calls must come in that order; moveSelectedToHand and placeCard do the same with
 * indexed carried slots. toggleSelection records up to two chosen cards, and isStuck, isCleared
 * and findAutoMove read the same arrays to judge the position.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Every member here is static, so all instances of the canvas share one board.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static final String[] midiMimeTypes = { "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi" };
    public static Player musicPlayer = null;
    public static int[] trackLengths = new int[8];
    public static boolean needsRepaint = false;
    public static int columnCount = 0;
    public static boolean defaultOffFlag = false;
    public static boolean defaultOnFlag = true;
    public static boolean needsRedraw;
    public static int[] keyQueue;
    public static int animFrame2 = 0;
    public static int difficulty;
    public static int difficulty3;
    public static boolean bonusActive;
    public static int[] backgroundColors = { 171520, 10354688, 10387712, 14238 };
    public static SpriteSheet imageBank;
    public static boolean holding;
    public static boolean moveArmed;
    public static boolean autoMove;
    public static boolean confirmPending;
    public static boolean cellDirty;
    public static boolean bonusFlag;
    public static boolean statusFlag;
    public static int fromPile;
    public static int focusIndex2;
    public static SpriteSheet textSprite;
    public static int gameMode;
    public static int levelIndex;
    public static int[] betAmounts;
    public static int screenId;
    public static int chipIndex;
    public static int attackTimer;
    public static int bonusTimer;
    public static int historyIndex;
    /**
     * Cards on each suit's foundation, indexed by suit 0..3; the top card sits at index count-1,
     * and dropCard compares the count with 13.
     */
    public static int[] foundationSizes;
    /**
     * Cards in each tableau column; the top card is at columnSizes[pile]-1, so most reads need a
     * non-empty column or they index -1.
     */
    public static int[] columnSizes;
    /**
     * Four [flags, card] pairs for pile ids 74..77; flag bit 0 marks the cell as occupied.
     */
    public static int[][] freeCells;
    /**
     * The hand row: handSize entries are in use and handIndex is the cursor; removing an entry
     * shifts later entries down one place and zeroes the last one.
     */
    public static int[][] cardStack;
    public static int[][][] tableau;
    public static int tableauCount;
    public static int[][][] foundations;
    /**
     * Carried cards: slot 0 is used by liftCard and dropCard, and slot n is used by
     * moveSelectedToHand and placeCard.
     */
    public static int[] heldCards;
    /**
     * Counts empty tableau columns and empty free cells together: emptying either kind adds one,
     * and filling either kind takes one away.
     */
    public static int freePlaces;
    /**
     * Number of selected cards, 0 to 2, which is also the next free index in selectedPiles, selStartX
     * and selStartY.
     */
    public static int selectionCount;
    /**
     * Pile ids of the selected cards, with -1 marking the slot just past the last selection; 73
     * stands for the card below the hand cursor.
     */
    public static int[] selectedPiles;
    public static int handIndex;
    public static int handSize;
    public static int dragStartY;
    public static int[] columnWidths;
    public static int stepCounter;
    public static int confirmFlag;
    public static int dirtyRegion;
    public static int animFlag;
    public static int inputMode;
    public static int hintCount;
    public static int sourceIndex;
    public static int nextCell;
    public static int anchorX;
    public static int anchorY;
    public static int prevCell;
    public static int dealPhase;
    public static int scoreValue;
    public static int inputDelay;
    public static int comboLevel;
    public static int abilityFlags;
    public static int autoMoveFlag;
    public static int moveTargetX;
    /**
     * Screen position saved with each selection (anchorX-5 and anchorY-7); it is kept in step with
     * selectedPiles, and selStartY holds the y values.
     */
    public static int[] selStartX;
    public static int[] selStartY;
    public static boolean pairMatched;
    public static boolean revealOnUndo;

    // Pile ids: below tableauCount the tableau columns, 8..71 the foundations (suit in bits 4-5),
    // 72 and 73 the hand, 74..77 the free cells.
    public static final void liftCard(int pile) {
        // Precondition: the chosen pile holds a card. The top slot is zeroed after its card is
        // copied out, so a later dropCard can reuse that index.
        if (pile < tableauCount) {
            heldCards[0] = tableau[pile][columnSizes[pile] - 1][1];
            tableau[pile][columnSizes[pile] - 1][0] = 0;
            tableau[pile][columnSizes[pile] - 1][1] = 0;
            columnSizes[pile]--;
            // The column layout is only recomputed while stepCounter is 18.
            if (stepCounter == 18) {
                layoutColumn(pile);
            }
            if (columnSizes[pile] == 0) {
                freePlaces++;
            }
        } else if (pile >= 74 && pile <= 77) {
            heldCards[0] = freeCells[pile - 74][1];
            freeCells[pile - 74][1] = 0;
            freeCells[pile - 74][0] = 0;
            freePlaces++;
        } else if (pile >= 8 && pile < 72) {
            // The foundation's suit comes from bits 4-5 of the pile id, for example pile 40 = 0x28
            // gives (0x20)>>4 = 2.
            int suit = (pile & 0x30) >> 4;
            int top = foundationSizes[suit] - 1;
            heldCards[0] = foundations[suit][top][1];
            foundations[suit][top][0] = 0;
            foundations[suit][top][1] = 0;
            foundationSizes[suit]--;
            // Taking a card back off a foundation subtracts exactly what dropCard added, for
            // example bet 5 with difficulty 2 gives 5*100 = 500.
            scoreValue -= betAmounts[levelIndex] * powerOf(10, difficulty);
            animFlag = 1;
        } else {
            // Any other id, such as 72 or 73, takes the card at the hand cursor and closes the gap
            // behind it.
            heldCards[0] = cardStack[handIndex][1];
            for (int i = handIndex; i < handSize - 1; ++i) {
                cardStack[i][1] = cardStack[i + 1][1];
                cardStack[i][0] = cardStack[i + 1][0];
            }
            cardStack[handSize - 1][1] = 0;
            cardStack[handSize - 1][0] = 0;
            handSize--;
            updateMenuSelectLock();
        }
    }

    /**
     * Puts the card in heldCards[0] onto the pile and gives it flags 3. The foundation branch
     * picks the suit from the card itself, so any id not caught by the earlier tests lands on the
     * card's own foundation.
     */
    public static final void dropCard(int pile) {
        if (pile < tableauCount) {
            int top;
            // A top index of -1 means the column was empty, so it leaves the empty count.
            if ((top = columnSizes[pile] - 1) < 0) {
                freePlaces--;
            }
            tableau[pile][top + 1][0] = 3;
            tableau[pile][top + 1][1] = heldCards[0];
            columnSizes[pile]++;
            heldCards[0] = 0;
        } else if (pile == 72) {
            // The hand grows by one and entries from the end down to the cursor move up one place.
            // The loop always ends with slot equal to handIndex, so the card goes in at the
            // cursor; for example, with handSize 3 and handIndex 1, slots 3 and 2 take the old 2
            // and 1, and the card lands in slot 1.
            handSize++;
            int slot;
            for (slot = handSize - 1; slot > handIndex; --slot) {
                if ((cardStack[slot - 1][0] & 1) == 0) continue;
                cardStack[slot][1] = cardStack[slot - 1][1];
                cardStack[slot][0] = cardStack[slot - 1][0];
            }
            autoMoveFlag = 1;
            cardStack[slot][1] = heldCards[0];
            cardStack[slot][0] = 3;
        } else if (pile >= 74 && pile <= 77) {
            freeCells[pile - 74][0] = 3;
            freeCells[pile - 74][1] = heldCards[0];
            freePlaces--;
            heldCards[0] = 0;
        } else {
            int suit = (heldCards[0] & 0x30) >> 4;
            int top = foundationSizes[suit];
            foundations[suit][top][0] = 3;
            foundations[suit][top][1] = heldCards[0];
            foundationSizes[suit]++;
            scoreValue += betAmounts[levelIndex] * powerOf(10, difficulty);
            // When stepCounter is 11, a drop plays track 4 and then picks scene 5 once the suit
            // reaches 13 cards, otherwise scene 0.
            if (stepCounter == 11) {
                playMusic(4);
                if (foundationSizes[suit] < 13) {
                    setScene(0);
                } else {
                    setScene(5);
                }
            }
            animFlag = 1;
        }
    }

    /**
     * Clears the selection mark (flag bit 2) only on the given pile's top card or on the hand card
     * at the cursor, then resets the selection count to zero and redraws the board.
     */
    public static final void clearSelection(int pile) {
        if (pile < tableauCount) {
            tableau[pile][columnSizes[pile] - 1][0] &= 0xFFFFFFFB;
            selectionCount = 0;
            selectedPiles[selectionCount] = -1;
            cellDirty = true;
        } else {
            cardStack[handIndex][0] &= 0xFFFFFFFB;
            selectionCount = 0;
            selectedPiles[selectionCount] = -1;
        }
        dirtyRegion = pile;
        drawBoard();
    }

    /**
     * Flips the selection mark on a pile's top card. Selecting appends the pile id and the anchor
     * position, and only while fewer than two cards are selected. Deselecting the first of two
     * moves the second into slot 0, so the recorded selections always stay packed from index 0.
     */
    public static final void toggleSelection(int pile) {
        if (pile < tableauCount) {
            int top = columnSizes[pile] - 1;
            if (top >= 0) {
                if ((tableau[pile][top][0] & 4) == 0) {
                    if (selectionCount < 2) {
                        tableau[pile][top][0] |= 4;
                        selectionCount++;
                        selectedPiles[selectionCount - 1] = pile;
                        selStartX[selectionCount - 1] = anchorX - 5;
                        selStartY[selectionCount - 1] = anchorY - 7;
                    }
                } else {
                    tableau[pile][top][0] &= 0xFFFFFFFB;
                    if (--selectionCount > 0 && selectedPiles[0] == pile) {
                        selectedPiles[0] = selectedPiles[1];
                        selStartX[0] = selStartX[1];
                        selStartY[0] = selStartY[1];
                    }
                    selectedPiles[selectionCount] = -1;
                }
            }
            cellDirty = true;
        } else {
            // Id 73 is handled as 72 with dealPhase 1, and that phase marks the card below the
            // cursor, handIndex-1, which is recorded as id 73 (pile+1).
            if (pile == 73) {
                pile = 72;
                dealPhase = 1;
            }
            if (dealPhase == 0) {
                // A hand card without flag bit 0 can't be selected.
                if ((cardStack[handIndex][0] & 1) == 0) {
                    return;
                }
                if ((cardStack[handIndex][0] & 4) == 0) {
                    if (selectionCount < 2) {
                        cardStack[handIndex][0] |= 4;
                        selectionCount++;
                        selectedPiles[selectionCount - 1] = pile;
                        selStartX[selectionCount - 1] = anchorX - 5;
                        selStartY[selectionCount - 1] = anchorY - 7;
                    }
                } else {
                    cardStack[handIndex][0] &= 0xFFFFFFFB;
                    if (--selectionCount > 0 && selectedPiles[0] == pile) {
                        selectedPiles[0] = selectedPiles[1];
                        selStartX[0] = selStartX[1];
                        selStartY[0] = selStartY[1];
                    }
                    selectedPiles[selectionCount] = -1;
                }
            } else {
                int below = handIndex - 1;
                if (below >= 0) {
                    if ((cardStack[below][0] & 4) == 0) {
                        if (selectionCount < 2) {
                            cardStack[below][0] |= 4;
                            selectionCount++;
                            selectedPiles[selectionCount - 1] = pile + 1;
                            selStartX[selectionCount - 1] = anchorX - 5;
                            selStartY[selectionCount - 1] = anchorY - 7;
                        }
                    } else {
                        cardStack[handIndex - 1][0] &= 0xFFFFFFFB;
                        if (--selectionCount > 0 && selectedPiles[0] == pile + 1) {
                            selectedPiles[0] = selectedPiles[1];
                            selStartX[0] = selStartX[1];
                            selStartY[0] = selStartY[1];
                        }
                        selectedPiles[selectionCount] = -1;
                    }
                }
            }
        }
        dirtyRegion = pile;
        // One selected card of rank 13, or two whose ranks add to 13, sets pairMatched. For
        // example 6 and 7 make 13, while 4 and 8 make 12, which goes to scene 1. Event 24 is sent
        // for every two-card selection but for a single card only when it is a 13.
        if (selectionCount == 1) {
            if (getRank(selectedPiles[0]) == 13) {
                pairMatched = true;
                dispatchEvent(24);
            }
        } else if (selectionCount == 2) {
            if (getRank(selectedPiles[0]) + getRank(selectedPiles[1]) == 13) {
                pairMatched = true;
            } else {
                setScene(1);
            }
            dispatchEvent(24);
        }
    }

    /**
     * Inserts heldCards[heldIndex] either on top of a tableau column or at the hand cursor,
     * using the same shifting as dropCard. The carried slot is not cleared.
     */
    public static final void placeCard(int pile, int heldIndex) {
        int slot;
        if (pile < tableauCount) {
            tableau[pile][columnSizes[pile]][1] = heldCards[heldIndex];
            tableau[pile][columnSizes[pile]][0] = 3;
            columnSizes[pile]++;
            cellDirty = true;
        } else {
            handSize++;
            for (slot = handSize - 1; slot > handIndex; --slot) {
                if ((cardStack[slot - 1][0] & 1) == 0) continue;
                cardStack[slot][1] = cardStack[slot - 1][1];
                cardStack[slot][0] = cardStack[slot - 1][0];
            }
            cardStack[slot][1] = heldCards[heldIndex];
            cardStack[slot][0] = 3;
            // For id 73 the cursor moves past the inserted card, so the card ends up below the
            // cursor; autoMoveFlag is cleared once the cursor reaches the end of the hand.
            if (pile == 73) {
                ++handIndex;
            }
            autoMoveFlag = 1;
            if (handIndex == handSize) {
                autoMoveFlag = 0;
            }
        }
        // Focus always reports 72 for either hand id.
        if (pile == 73) {
            pile--;
        }
        dirtyRegion = pile;
    }

    /**
     * Removes the card recorded at selectedPiles[selection] into heldCards[selection]. This is the
     * tableau top card, the hand card at the cursor for id 72, or the card below the cursor for id
     * 73.
     */
    public static final void moveSelectedToHand(int selection) {
        int pile;
        if ((pile = selectedPiles[selection]) < tableauCount) {
            heldCards[selection] = tableau[pile][columnSizes[pile] - 1][1];
            tableau[pile][columnSizes[pile] - 1][0] = 0;
            tableau[pile][columnSizes[pile] - 1][1] = 0;
            columnSizes[pile]--;
            bonusFlag = true;
        } else {
            int slot = pile == 72 ? handIndex : handIndex - 1;
            heldCards[selection] = cardStack[slot][1];
            for (int i = slot; i < handSize - 1; ++i) {
                cardStack[i][1] = cardStack[i + 1][1];
                cardStack[i][0] = cardStack[i + 1][0];
            }
            cardStack[handSize - 1][1] = 0;
            cardStack[handSize - 1][0] = 0;
            handSize--;
            // Removing the card below the cursor shifts the cursor card down one place, so
            // handIndex drops by one to stay on it.
            if (pile == 73) {
                --handIndex;
            }
            updateMenuSelectLock();
        }
        if (pile == 73) {
            pile--;
        }
        dirtyRegion = pile;
    }

    /**
     * Returns true only when no card of rank 13 and no pair adding to 13 can be reached. The test
     * runs only with the cursor at 0 and either comboLevel 2 or an empty hand.
     */
    public static final boolean isStuck() {
        if (handIndex != 0) return false;
        if (comboLevel != 2 && handSize != 0) {
            return false;
        }
        if ((cardStack[handIndex][1] & 0xF) == 13) {
            return false;
        }
        // Special case: columns 6 and 7 each hold one card and column 7's card is not a 13.
        if (columnSizes[7] == 1 && columnSizes[6] == 1 && (tableau[7][columnSizes[7] - 1][1] & 0xF) != 13 && handIndex == 0) {
            return true;
        }
        for (int i = 0; i < 7; ++i) {
            // Column i is reachable only when it is non-empty and is either column 6 or strictly
            // taller than column i+1; for example, heights 3 and 2 make it count, while 2 and 2
            // skip it.
            if (columnSizes[i] <= 0 || (i != 6 && columnSizes[i] <= columnSizes[i + 1]) && i != 6) continue;
            // The column's top card frees a move if it is a 13 or pairs with the hand card at the
            // cursor to make 13.
            if ((tableau[i][columnSizes[i] - 1][1] & 0xF) + (cardStack[handIndex][1] & 0xF) == 13 || (tableau[i][columnSizes[i] - 1][1] & 0xF) == 13) {
                return false;
            }
            if (i == 6) continue;
            // Checks pairs with every later column, using the same reachability rule.
            for (int j = i + 1; j < 7; ++j) {
                if (columnSizes[j] <= 0 || (j != 6 && columnSizes[j] <= columnSizes[j + 1]) && j != 6 || (tableau[i][columnSizes[i] - 1][1] & 0xF) + (tableau[j][columnSizes[j] - 1][1] & 0xF) != 13) continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Only columns 0..6 and the hand are checked; column 7 and the other piles are not.
     */
    public static final boolean isCleared() {
        for (int i = 0; i < 7; ++i) {
            if (columnSizes[i] == 0) continue;
            return false;
        }
        if (handSize != 0) return false;
        return true;
    }

    /**
     * Rank of the top card for a tableau id, of the cursor card for 72, and of the card below the
     * cursor for any other id. The pile must not be empty.
     */
    public static final int getRank(int pile) {
        if (pile < tableauCount) {
            return tableau[pile][columnSizes[pile] - 1][1] & 0xF;
        }
        if (pile == 72) {
            return cardStack[handIndex][1] & 0xF;
        }
        return cardStack[handIndex - 1][1] & 0xF;
    }

    /**
     * Returns the card value that can be picked up from sourceIndex, or -1 when there is none.
     * Tableau cards need flag bit 1, free cells need bit 0, and foundations need at least one
     * card.
     */
    public static final int getSourceCard() {
        int card = -1;
        if (screenId == 3) return -1;
        if (screenId == 41) {
            // Each columnWidths entry packs a column in its low four bits and a depth in the bits
            // above, for example 0x23 gives column 3, depth 2.
            card = tableau[columnWidths[dragStartY] & 0xF][columnWidths[dragStartY] >> 4][1];
            return card;
        } else {
            if (sourceIndex < tableauCount) {
                if (columnSizes[sourceIndex] == 0) return -1;
                if ((tableau[sourceIndex][columnSizes[sourceIndex] - 1][0] & 2) != 2) return -1;
                card = tableau[sourceIndex][columnSizes[sourceIndex] - 1][1];
                return card;
            } else if (sourceIndex >= 74 && sourceIndex <= 77) {
                if ((freeCells[sourceIndex - 74][0] & 1) != 0) {
                    card = freeCells[sourceIndex - 74][1];
                    return card;
                } else {
                    card = -1;
                    return card;
                }
            } else if (sourceIndex >= 8 && sourceIndex < 72) {
                int top;
                int suit = (sourceIndex & 0x30) >> 4;
                if ((top = foundationSizes[suit] - 1) < 0) {
                    return -1;
                }
                card = foundations[suit][top][1];
                return card;
            } else {
                if (sourceIndex == 72) {
                    if (handSize == 0) {
                        return -1;
                    }
                    // With dealPhase 1 the card below the cursor can be taken, and only in
                    // gameMode 10; otherwise the cursor card is used unless the cursor sits at the
                    // end of the hand.
                    if (dealPhase == 1) {
                        if (handIndex > 0 && handIndex <= handSize && gameMode == 10) {
                            card = cardStack[handIndex - 1][1];
                            return card;
                        } else {
                            card = -1;
                            return card;
                        }
                    } else if (handIndex != handSize) {
                        card = cardStack[handIndex][1];
                        return card;
                    } else {
                        card = -1;
                        return card;
                    }
                }
            }
        }
        return card;
    }

    /**
     * For an empty column while inputMode is 0, searches outward, checking the left neighbour
     * before the right at each distance. For example, if 3 and 2 are empty and 4 holds cards, it
     * returns 4. If every column is empty it returns the pile unchanged; the pile must be a
     * tableau index.
     */
    public static final int findNearestPile(int pile) {
        if (columnSizes[pile] != 0) return pile;
        if (inputMode != 0) return pile;
        for (int i = 1; i < tableauCount; ++i) {
            if (pile - i >= 0 && columnSizes[pile - i] != 0) {
                return pile - i;
            }
            if (pile + i >= tableauCount || columnSizes[pile + i] == 0) continue;
            return pile + i;
        }
        return pile;
    }

    /**
     * Handles a tap on sourceIndex, branching first on the hand with dealPhase 1, then the hand
     * with dealPhase 0, then any other pile. With ability bit 2 set, a negative inputDelay is
     * raised to 0 before the action.
     */
    public static final void handleTap() {
        if (sourceIndex == 72 && dealPhase == 1) {
            if ((abilityFlags & 4) != 0) {
                if (inputDelay < 0) {
                    inputDelay = 0;
                }
            }
            // Outside mode 10, or in mode 10 with nothing selected and no 13 below the cursor, the
            // tap ends the turn; otherwise it selects the card below the cursor when there is one.
            if (gameMode != 10 || gameMode == 10 && selectionCount == 0 && (handIndex == 0 || (cardStack[handIndex - 1][1] & 0xF) != 13)) {
                handleEndTurn();
                return;
            }
            if (handIndex >= 1) {
                toggleSelection(sourceIndex);
                return;
            }
        } else if (sourceIndex == 72 && dealPhase == 0) {
            if ((abilityFlags & 4) != 0) {
                if (inputDelay < 0) {
                    inputDelay = 0;
                }
            }
            // In mode 8 a tap on the hand with dealPhase 0 does nothing.
            if (gameMode != 8) {
                if (gameMode != 10) {
                    if (inputMode > 0) {
                        autoMove = true;
                    }
                    handleSelect();
                    return;
                }
                toggleSelection(sourceIndex);
                return;
            }
        } else if (sourceIndex != -1) {
            if ((abilityFlags & 4) != 0) {
                if (inputDelay < 0) {
                    inputDelay = 0;
                }
            }
            if (gameMode == 9 && inputMode == 0 && sourceIndex >= 74 && sourceIndex <= 77 && (freeCells[sourceIndex - 74][0] & 1) == 0) {
                setScene(1);
                return;
            }
            // Modes other than 8 and 10 always go on; mode 8 goes on only when the tapped column's
            // top card is one rank away from the hand card.
            if (gameMode != 10 && gameMode != 8 || gameMode == 8 && fitsWaste()) {
                // A top card with flag bit 0 but not bit 1, tapped in a non-zero input mode on a
                // different column than last time, swaps nextCell and prevCell and starts a move
                // from the old nextCell.
                if (sourceIndex < tableauCount && columnSizes[sourceIndex] > 0 && (tableau[sourceIndex][columnSizes[sourceIndex] - 1][0] & 2) == 0 && (tableau[sourceIndex][columnSizes[sourceIndex] - 1][0] & 1) != 0 && inputMode != 0 && focusIndex2 != sourceIndex) {
                    int target = nextCell;
                    nextCell = prevCell;
                    sourceIndex = target;
                    confirmPending = true;
                    beginMove(prevCell);
                    setScene(1);
                    return;
                }
                if (sourceIndex < tableauCount && columnSizes[sourceIndex] > 0 && (tableau[sourceIndex][columnSizes[sourceIndex] - 1][0] & 2) == 0 && (tableau[sourceIndex][columnSizes[sourceIndex] - 1][0] & 1) != 0 && inputMode == 0) {
                    dispatchEvent(53);
                    revealOnUndo = true;
                    return;
                }
                if (inputMode > 0) {
                    autoMove = true;
                }
                // Remembering the tapped pile stops a second tap on the same column from taking
                // the swap branch above.
                focusIndex2 = sourceIndex;
                handleSelect();
                return;
            }
            if (gameMode == 10) {
                toggleSelection(sourceIndex);
                return;
            }
            if (gameMode == 8) {
                setScene(1);
            }
        }
    }

    /**
     * Looks for a card that can go to a foundation; with apply false it only tests, and with apply
     * true it sets up the move. In mode 7 the first loop returns only when apply is true, turning
     * the first top card with bit 0 but not bit 1 into flags 3.
     */
    public static final boolean findAutoMove(boolean apply) {
        if (gameMode == 7) {
            for (int i = 0; i < tableauCount; ++i) {
                if (columnSizes[i] <= 0 || (tableau[i][columnSizes[i] - 1][0] & 2) != 0 || (tableau[i][columnSizes[i] - 1][0] & 1) == 0 || !apply) continue;
                tableau[i][columnSizes[i] - 1][0] = 3;
                dirtyRegion = i;
                drawBoard();
                revealOnUndo = true;
                return true;
            }
        }
        for (int i = 0; i < tableauCount; ++i) {
            int top;
            if (columnSizes[i] == 0) continue;
            int suit = (tableau[i][columnSizes[i] - 1][1] & 0x30) >> 4;
            // A card fits a foundation if that foundation is empty and its rank is 1, or if its
            // value is exactly the foundation top plus one; because the suit bits match, this
            // means the next rank. For example, a top of 0x25 needs 0x26.
            if ((top = foundationSizes[suit] - 1) >= 0 || (tableau[i][columnSizes[i] - 1][1] & 0xF) != 1) {
                if (top < 0 || tableau[i][columnSizes[i] - 1][1] != foundations[suit][top][1] + 1) continue;
            }
            if (apply) {
                // The old sourceIndex is saved in hintCount, and the target is the foundation's
                // pile id (suit<<4)+8, for example suit 2 gives 40.
                hintCount = sourceIndex;
                nextCell = (suit << 4) + 8;
                sourceIndex = i;
                dispatchEvent(31);
            }
            return true;
        }
        if (gameMode == 7) {
            if (handIndex < 24 && handIndex >= 0) {
                int top;
                int suit = (cardStack[handIndex][1] & 0x30) >> 4;
                if ((top = foundationSizes[suit] - 1) < 0 && (cardStack[handIndex][1] & 0xF) == 1 || top >= 0 && cardStack[handIndex][1] == foundations[suit][top][1] + 1) {
                    if (apply) {
                        hintCount = sourceIndex;
                        nextCell = (suit << 4) + 8;
                        sourceIndex = 72;
                        dispatchEvent(31);
                    }
                    return true;
                }
            }
        } else if (gameMode == 9) {
            for (int i = 0; i < 4; ++i) {
                int top;
                if ((freeCells[i][0] & 1) == 0) continue;
                int suit = (freeCells[i][1] & 0x30) >> 4;
                if ((top = foundationSizes[suit] - 1) >= 0 || (freeCells[i][1] & 0xF) != 1) {
                    // A free cell card is moved up only if both suits (suit+1)%4 and (suit+3)%4
                    // hold at least top cards, where top is this suit's count minus one; for
                    // example, with suit 0 holding 4 cards, suits 1 and 3 need 3 each.
                    if (top < 0 || freeCells[i][1] != foundations[suit][top][1] + 1 || foundationSizes[(suit + 1) % 4] < top || foundationSizes[(suit + 3) % 4] < top) continue;
                }
                if (apply) {
                    hintCount = sourceIndex;
                    nextCell = (suit << 4) + 8;
                    sourceIndex = 74 + i;
                    dispatchEvent(31);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With the cursor at 0, returns true when no non-empty tableau top card is one rank above or
     * below the cursor card. Ranks don't wrap, so 13 and 1 are not neighbours.
     */
    public static final boolean isWasteBlocked() {
        if (handIndex != 0) {
            return false;
        }
        for (int i = 0; i < tableauCount; ++i) {
            if (columnSizes[i] <= 0 || (tableau[i][columnSizes[i] - 1][1] & 0xF) != (cardStack[handIndex][1] & 0xF) + 1 && (tableau[i][columnSizes[i] - 1][1] & 0xF) != (cardStack[handIndex][1] & 0xF) - 1) continue;
            return false;
        }
        return true;
    }

    /**
     * True when the top card of column sourceIndex is one rank above or below the cursor card, for
     * example 7 on 6 or 8. It returns false when the cursor is at the end of the hand. sourceIndex
     * must be a non-empty tableau column.
     */
    public static final boolean fitsWaste() {
        if (handIndex == handSize) {
            return false;
        }
        if ((tableau[sourceIndex][columnSizes[sourceIndex] - 1][1] & 0xF) == (cardStack[handIndex][1] & 0xF) + 1) return true;
        if ((tableau[sourceIndex][columnSizes[sourceIndex] - 1][1] & 0xF) != (cardStack[handIndex][1] & 0xF) - 1) return false;
        return true;
    }

    /**
     * When the two piles differ, it records source and target, resets dealPhase and inputMode and
     * starts the move, except in mode 10, where it only sends event 27.
     */
    public static final void onPress(int toPile, int sourcePile, int timerValue) {
        bonusTimer = timerValue;
        if (toPile != sourcePile) {
            if (gameMode == 10) {
                dispatchEvent(27);
                return;
            }
            fromPile = sourcePile;
            nextCell = toPile;
            dealPhase = 0;
            inputMode = 0;
            confirmPending = true;
            beginMove(prevCell);
        } else {
            nextCell = sourcePile;
            // Pressing the hand pile again first drops a hand selection in mode 10, then restarts
            // a move to 72 with dealPhase 0.
            if (nextCell == 72) {
                if (gameMode == 10) {
                    if (selectedPiles[0] == 72) {
                        toggleSelection(selectedPiles[0]);
                    }
                }
                dealPhase = 0;
                nextCell = 72;
                beginMove(prevCell);
                return;
            } else {
                // Pressing any other pile again stores it as moveTargetX, disarms the pending move
                // and sends event 23.
                moveTargetX = nextCell;
                moveArmed = false;
                dispatchEvent(23);
            }
        }
    }
}
