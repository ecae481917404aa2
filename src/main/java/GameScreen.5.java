/*
 * Runs a solitaire-style card board whose whole state lives in static fields: round setup, the
 * opening deal, cursor movement between board areas, and end-of-round scoring. A cursor position
 * is one int: values below tableauCount are tableau columns, 72 is a single area at boardX/boardY,
 * 74 to 77 are cells in that top row, and (pile << 4) + 8 (8, 24, 40, 56) selects
 * foundations[pile]. moveCursor picks activeColumn, then setTarget turns it into pixel
 * targetX/targetY and a step count, and advanceMove glides drawX/drawY there over successive calls
 * before committing sourceIndex. stepDealAnimation and advanceMove both count moveRemaining down
 * by one per call, and settleRound folds the round into scoreCount, unlocks and per-mode best
 * scores.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static boolean running = true;
    public static boolean finished = false;
    public static int lastKey = -1;
    public static int[] keyBuffer = new int[8];
    public static int[] keyTimes = new int[8];
    public static int menuIndex = 0;
    public static int menuOffset = 0;
    public static int optionLevel = 2;
    public static int screenWidth;
    public static int betLevel;
    public static int screenHeight;
    public static int unlockedIndex = 0;
    public static boolean stageCleared;
    public static boolean newUnlock;
    public static boolean paused3;
    public static boolean undoing;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean lightOn;
    public static int prevIndex;
    /**
     * Modes seen here are 7 to 10; scores and timeLimits are indexed by gameMode - 7, so modes 7,
     * 8, 9, 10 map to slots 0 to 3.
     */
    public static int gameMode;
    public static boolean[] unlocked;
    public static int[] scoreMultipliers;
    public static int[] bonusMode;
    public static int[] scores;
    public static int levelIndex;
    public static int[] betAmounts;
    public static int[] priceTable;
    public static int[] timeLimits;
    public static int[] frameSeq;
    public static int moveCount;
    public static int historyIndex;
    public static int[] foundationSizes;
    public static int[] visitCounts;
    /**
     * Filled for 24 entries in stepDealAnimation, with slot 0 set to 1 as a flag and slot 1
     * holding a card value from frameSeq.
     */
    public static int[][] cardStack;
    /**
     * Indexed [column][slot][field]: field 0 holds flag bits (bit 1 marks a card in the slot, bit
     * 2 is added to each column's last dealt card) and field 1 holds the card value.
     */
    public static int[][][] tableau;
    public static int tableauCount;
    /**
     * Indexed [pile][slot][field] like tableau; foundationSizes[pile] gives how many slots are
     * filled, so the top card is at foundationSizes[pile] - 1.
     */
    public static int[][][] foundations;
    /**
     * heldCards[0] is read as a card value whose bits 4 and 5 (mask 48) give the suit group, the
     * same split used to choose a foundation pile.
     */
    public static int[] heldCards;
    public static int freePlaces;
    public static int selectionCount;
    public static int[] selectedPiles;
    public static int handIndex;
    public static int handSize;
    public static int discardCount;
    public static int[] columnOffsets;
    public static int[] columnOverflow;
    public static int threshold;
    public static Random random;
    public static int frameCounter;
    /**
     * Set by setTarget to the number of interpolation steps for the current glide;
     * stepDealAnimation also reads it as the fixed base of its index arithmetic.
     */
    public static int moveSteps;
    /**
     * Counts down once per advanceMove or stepDealAnimation call; when it reaches zero or below,
     * advanceMove snaps to the target.
     */
    public static int moveRemaining;
    public static int confirmFlag;
    public static int dirtyRegion;
    public static int cursorRow;
    public static int drawMode;
    public static int cardSpriteX;
    public static int sourcePile;
    public static int heldCount;
    public static int tickCounter;
    /**
     * Cursor position the pointer currently rests on, using the same encoding as activeColumn;
     * advanceMove overwrites it only when a glide finishes.
     */
    public static int sourceIndex;
    /**
     * Position the cursor is heading to; moveCursor chooses it and setTarget may still rewrite or
     * revert it before the glide starts.
     */
    public static int activeColumn;
    public static int drawX;
    public static int drawY;
    public static int startX;
    public static int startY;
    public static int targetX;
    public static int targetY;
    public static int prevCell;
    public static int dealCount;
    public static int dealPhase;
    /**
     * Running total across rounds, clamped in settleRound to 999999999 so adding round results
     * cannot grow it without bound.
     */
    public static int scoreCount;
    public static int scoreValue;
    public static int autoFlip;
    public static int comboLevel;
    /**
     * Only bit value 8 is tested here; it selects between the scored-round path and the path that
     * zeroes scoreValue and forces the bonus branch in settleRound.
     */
    public static int difficulty2;
    public static int moveCounter;
    public static boolean clockRunning;
    public static boolean clockStarted;
    public static int autoMoveFlag;
    public static boolean isLastCard;
    public static int cellWidth;
    public static int cardOffsetY;
    public static int cardSpacingX;
    public static int cardGap;
    public static int bannerWidth;
    public static int boardOriginX;
    public static int baseY;
    public static int baseX;
    public static int foundationY;
    public static int boardX;
    public static int boardY;
    public static int footerHeight;
    public static int moveLimit;
    public static int bonus;
    public static int levelKey;
    public static int roundRating;

    /**
     * Closes a round: works out roundRating, a bonus and the round result levelKey, adds them to
     * scoreCount, unlocks at most one stage, may record a best score for the mode, and finally
     * calls saveGame(3).
     */
    public static final void settleRound() {
        bonus = 0;
        levelKey = 0;
        if ((difficulty2 & 8) != 0) {
            clockRunning = false;
            // Rating is score divided by the stake scaled by 10^betLevel; for example scoreValue
            // 600, betAmounts[levelIndex] 10 and betLevel 1 give 600 / 100 = 6.
            roundRating = scoreValue / (betAmounts[levelIndex] * powerOf(10, betLevel));
            if (gameMode == 8) {
                // Mode 8 gets 17 extra points here, and the same 17 is taken off again before the
                // best-score check further down.
                roundRating += 17;
            }
        } else {
            clockStarted = false;
            scoreValue = 0;
            // Without bit 8 the rating is set to exactly 52 so the bonus branch below is always
            // taken.
            roundRating = 52;
        }

        if (roundRating >= 52) {
            int qualityIndex = 4;
            if ((difficulty2 & 8) != 0) {
                qualityIndex = betLevel;
            } else {
                // highest unlocked level below 4
                do {
                    --qualityIndex;
                } while (!unlocked[qualityIndex]);
                levelIndex = 8;
            }

            // Multiplies before dividing so integer division keeps precision; timeLimits is
            // indexed by mode the same way as scores.
            int base = priceTable[8] * powerOf(10, qualityIndex) * 1000 / timeLimits[gameMode - 7];
            // Rounds the bonus down to a multiple of 10, for example 1234 becomes 1230.
            bonus = base - base % 10;
            if (betLevel == 0) {
                bonus += 500;
            }

            // The bonus is doubled only in a scored round whose mode matches the one listed for
            // the current betLevel.
            if (gameMode == bonusMode[betLevel] && (difficulty2 & 8) != 0) {
                bonus += bonus;
            }
        } else if (roundRating < threshold + (gameMode == 8 ? 17 : 0)) {
            scoreValue = 0;
        }

        if ((difficulty2 & 8) != 0) {
            levelKey = scoreValue + bonus;
        } else {
            levelKey = bonus;
        }

        // A scored round that ended with zero score takes the stake priceTable[levelIndex] *
        // 10^betLevel off the result.
        if (scoreValue == 0 && (difficulty2 & 8) != 0) {
            levelKey -= priceTable[levelIndex] * powerOf(10, betLevel);
        }

        if ((difficulty2 & 8) != 0) {
            // Adds the stake back to the total, so a zero-score round nets just the bonus:
            // levelKey = bonus - stake, and scoreCount gains bonus - stake + stake.
            scoreCount += levelKey + priceTable[levelIndex] * powerOf(10, betLevel);
        } else {
            scoreCount += levelKey;
            // The unscored path also resets levelIndex after the bonus branch set it to 8.
            levelIndex = 0;
        }

        if (scoreCount > 999999999) {
            scoreCount = 999999999;
        }

        newUnlock = false;
        // Checks stages 1 to 3 in order and unlocks only the first locked one whose required score
        // scoreMultipliers[stage] is reached, so a large jump still opens one stage per round.
        for (int clearedStage = 1; clearedStage < 4; ++clearedStage) {
            if (!unlocked[clearedStage] && scoreMultipliers[clearedStage] <= scoreCount) {
                newUnlock = true;
                unlocked[clearedStage] = true;
                unlockedIndex = clearedStage;
                break;
            }
        }

        // A best score is considered only for scored rounds or when a bonus was earned.
        if ((difficulty2 & 8) != 0 || bonus > 0) {
            if (gameMode == 8) {
                roundRating -= 17;
            }

            // The new result is stored when the rating passes 28 or the threshold and score plus
            // bonus beats the stored best for this mode.
            if ((roundRating >= 28 || threshold <= roundRating) && scoreValue + bonus > scores[gameMode - 7]) {
                if ((difficulty2 & 8) != 0) {
                    scores[gameMode - 7] = levelKey;
                } else {
                    scores[gameMode - 7] = levelKey;
                }
            }
        }

        saveGame(3);
    }

    /**
     * Chooses a new activeColumn from sourceIndex for direction codes 0 to 8, never moving the
     * drawn cursor itself; it always finishes through setTarget with the old position so that
     * setTarget can revert.
     */
    public static final void moveCursor(int direction) {
        int previous = sourceIndex;
        // Defaults to staying put, so any case that finds nothing to move to leaves the cursor
        // where it is.
        activeColumn = sourceIndex;

        switch (direction) {
            case 0:
                // From a tableau column, direction 0 jumps to the top row: the first empty cell in
                // mode 9, foundation position 8 when heldCount is set, otherwise position 72.
                if (sourceIndex != -1 && sourceIndex < tableauCount) {
                    if (gameMode != 10) {
                        if (heldCount > 0) {
                            if (gameMode == 9) {
                                activeColumn = findNextEmptyX(0);
                            } else {
                                activeColumn = 8;
                            }
                        } else if (gameMode != 9) {
                            activeColumn = 72;
                        }
                    } else {
                        activeColumn = 72;
                    }
                }
                break;
            case 1:
                // Direction 1 steps backwards; from no position (-1) it goes to cell 74 in mode 9
                // and to 72 otherwise.
                if (sourceIndex == -1) {
                    if (gameMode == 9) {
                        activeColumn = 74;
                    } else {
                        activeColumn = 72;
                    }
                } else if (sourceIndex < tableauCount) {
                    if (gameMode != 10) {
                        if (heldCount == 0) {
                            int column;
                            // Scans left for the nearest column whose first slot has flag bit 1
                            // set; the empty body is intended, as all the work is in the loop
                            // header.
                            for (column = sourceIndex - 1; (column >= 0) && ((tableau[column][0][0] & 1) == 0); --column) {
                            }

                            if (column > -1) {
                                activeColumn = column;
                            } else {
                                // Wraps around by scanning from the rightmost column downward; if
                                // no column has a card, activeColumn keeps its default.
                                for (column = tableauCount; --column >= 0 && ((tableau[column][0][0] & 1) == 0); ) {
                                }

                                if (column > -1) {
                                    activeColumn = column;
                                }
                            }
                        } else {
                            // With heldCount set, every column is a candidate, so the cursor steps
                            // left one column and wraps from 0 to tableauCount - 1.
                            activeColumn = sourceIndex - 1;
                            if (activeColumn < 0) {
                                activeColumn = tableauCount - 1;
                            }
                        }
                    } else {
                        int found;
                        // Mode 10 searches left for a movable column, then again from column 6,
                        // and falls back to 72.
                        if ((found = findPrevMovable(sourceIndex - 1)) != -1) {
                            activeColumn = found;
                        } else if ((found = findPrevMovable(6)) != -1) {
                            activeColumn = found;
                        } else {
                            activeColumn = 72;
                        }
                    }
                } else if (sourceIndex == 72) {
                    if (heldCount == 0) {
                        // At 72 this direction changes no position, only dealPhase, which
                        // setTarget uses to shift the target one cell to the side.
                        dealPhase = 1;
                    }
                } else if (sourceIndex > 74) {
                    int found;
                    if (heldCount != 0) {
                        if ((found = findPrevEmptyX(sourceIndex - 74)) != -1) {
                            activeColumn = found;
                        } else {
                            activeColumn = 8;
                        }
                    } else if ((found = findPrevStackX(sourceIndex - 74)) != -1) {
                        activeColumn = found;
                    }
                } else if (sourceIndex == 74) {
                    int found;
                    if (heldCount != 0) {
                        if ((found = findPrevEmptyX(sourceIndex - 74)) != -1) {
                            activeColumn = found;
                        } else {
                            activeColumn = 8;
                        }
                    } else if ((found = findPrevStackX(sourceIndex - 74)) != -1) {
                        activeColumn = found;
                    }
                } else if (heldCount == 0) {
                    int found;
                    // sourceIndex >> 4 turns a foundation position into its pile number, for
                    // example 40 >> 4 = 2.
                    if ((found = findPrevFoundation(sourceIndex >> 4)) > -1) {
                        activeColumn = found;
                    } else if (gameMode != 9) {
                        activeColumn = 72;
                        // Leaving the foundations for 72 resets dealPhase to 0, which places the
                        // target one cell to the right of the 72 base position.
                        dealPhase = 0;
                    } else if ((found = findPrevStackX(4)) != -1) {
                        activeColumn = found;
                    }
                } else {
                    dealPhase = 0;
                    if (gameMode != 9) {
                        activeColumn = 72;
                    } else {
                        activeColumn = findPrevEmptyX(4);
                    }
                }
                break;
            case 2:
                // Direction 2 steps forwards through the same areas as direction 1, in the
                // opposite order.
                if (sourceIndex == -1) {
                    if (heldCount == 0) {
                        int found;
                        if ((found = findNextFoundation(0)) != -1) {
                            activeColumn = found;
                        }
                    }
                } else if (sourceIndex < tableauCount) {
                    if (gameMode != 10) {
                        if (heldCount == 0) {
                            int column;
                            // Scans right for the next column whose first slot is flagged, then
                            // restarts from column 0.
                            for (column = sourceIndex + 1; (column < tableauCount) && ((tableau[column][0][0] & 1) == 0); ++column) {
                            }

                            if (column < tableauCount) {
                                activeColumn = column;
                            } else {
                                for (column = 0; (column < tableauCount) && ((tableau[column][0][0] & 1) == 0); ++column) {
                                }

                                if (column < tableauCount) {
                                    activeColumn = column;
                                }
                            }
                        } else {
                            activeColumn = sourceIndex + 1;
                            if (activeColumn >= tableauCount) {
                                activeColumn = 0;
                            }
                        }
                    } else {
                        int found;
                        if ((found = findNextMovable(sourceIndex + 1)) != -1) {
                            activeColumn = found;
                        } else if ((found = findNextMovable(0)) != -1) {
                            activeColumn = found;
                        } else {
                            activeColumn = 72;
                        }
                    }
                } else if ((sourceIndex == 72) || (sourceIndex == 77)) {
                    if (gameMode != 10) {
                        // From 72 or 77 with dealPhase 1, a pending dealCount only flips dealPhase
                        // back to 0; otherwise the cursor moves to the first foundation that can
                        // be found.
                        if (dealPhase == 1) {
                            if (dealCount > 0) {
                                dealPhase = 0;
                            } else {
                                int found;
                                if ((found = findNextFoundation(0)) > -1) {
                                    activeColumn = found;
                                }
                            }
                        } else {
                            int found;
                            if ((found = findNextFoundation(0)) > -1) {
                                activeColumn = found;
                            } else if (heldCount == 1) {
                                activeColumn = 8;
                            }
                        }
                    } else if ((dealPhase == 1) && (dealCount > 0)) {
                        dealPhase = 0;
                    }
                } else if ((sourceIndex >= 74) && (sourceIndex < 77)) {
                    int found;
                    if (heldCount != 0) {
                        // sourceIndex - 74 + 1 is the next cell slot, for example 75 gives 2.
                        if ((found = findNextEmptyX(sourceIndex - 74 + 1)) != -1) {
                            activeColumn = found;
                        } else {
                            activeColumn = 8;
                        }
                    } else if ((found = findNextStackX(sourceIndex - 74 + 1)) != -1) {
                        activeColumn = found;
                    }
                } else if (heldCount == 0) {
                    int pile;
                    // Searches the foundations after the current one for a pile whose first slot
                    // is flagged; from 40 it checks pile 3 and lands on (3 << 4) + 8 = 56.
                    for (pile = (sourceIndex >> 4) + 1; (pile <= 3) && ((foundations[pile][0][0] & 1) == 0); ++pile) {
                    }

                    if (pile < 4) {
                        activeColumn = (pile << 4) + 8;
                    } else if ((gameMode == 9) && ((pile = findNextStackX(0)) > -1)) {
                        activeColumn = pile;
                    }
                } else if (gameMode == 9) {
                    activeColumn = findNextEmptyX(0);
                }
                break;
            case 3:
                // Direction 3 maps top-row positions down to a nearby column: foundation 8, 24,
                // 40, 56 go to tableauCount - 4 to tableauCount - 1 (3 to 6 with seven columns),
                // cells 74 to 77 go to 0 to 3.
                if (gameMode != 10) {
                    switch (sourceIndex) {
                        case 8:
                            activeColumn = findNearestPile(tableauCount - 4);
                            break;
                        case 24:
                            activeColumn = findNearestPile(tableauCount - 3);
                            break;
                        case 40:
                            activeColumn = findNearestPile(tableauCount - 2);
                            break;
                        case 56:
                            activeColumn = findNearestPile(tableauCount - 1);
                            break;
                        case 72:
                            if (gameMode != 8) {
                                // dealPhase picks which of the two 72 sub-positions the cursor was
                                // on, and thus column 0 or 1 below it.
                                if (dealPhase == 1) {
                                    activeColumn = findNearestPile(0);
                                } else {
                                    activeColumn = findNearestPile(1);
                                }
                            } else {
                                activeColumn = findNearestPile(3);
                            }
                            break;
                        case 74:
                        case 75:
                        case 76:
                        case 77:
                            activeColumn = findNearestPile(sourceIndex - 74);
                    }
                } else {
                    int found;
                    if ((found = findNextMovable(0)) != -1) {
                        activeColumn = found;
                    } else {
                        activeColumn = 72;
                    }
                }
                break;
            case 4:
                // Direction 4 goes to the first column holding a card, or to column 0 when
                // heldCount is set, falling back to 72.
                if (gameMode != 10) {
                    int column;
                    if (heldCount == 0) {
                        for (column = 0; (column < tableauCount) && ((tableau[column][0][0] & 1) == 0); ++column) {
                        }

                        if (column < tableauCount) {
                            activeColumn = column;
                        } else {
                            activeColumn = 72;
                        }
                    } else {
                        activeColumn = 0;
                    }
                } else {
                    int found;
                    if ((found = findNextMovable(0)) != -1) {
                        activeColumn = found;
                    } else {
                        activeColumn = 72;
                    }
                }
                break;
            case 5:
                // Direction 5 goes to the last column holding a card, or straight to the last
                // column when heldCount is set.
                if (heldCount == 0) {
                    int column;
                    for (column = tableauCount - 1; (column >= 0) && ((tableau[column][0][0] & 1) == 0); --column) {
                    }

                    if (column > -1) {
                        activeColumn = column;
                    }
                } else {
                    activeColumn = tableauCount - 1;
                }
                break;
            case 6:
                if (heldCount == 0) {
                    int found;
                    if (gameMode != 9) {
                        // Direction 6 puts the cursor on 72, with dealPhase 1 only when handIndex
                        // is non-zero.
                        if (handIndex == 0) {
                            dealPhase = 0;
                        } else {
                            dealPhase = 1;
                        }

                        activeColumn = 72;
                    } else if ((found = findNextStackX(0)) != -1) {
                        activeColumn = found;
                    }
                } else if ((heldCount == 1) && (sourceIndex == 72)) {
                    dealPhase = 1;
                    activeColumn = 72;
                }
                break;
            case 7:
                if ((gameMode != 10) && (gameMode != 8)) {
                    if (heldCount > 0) {
                        if (gameMode == 9) {
                            // In mode 9 with heldCount set, direction 7 checks whether
                            // heldCards[0] can go on its suit's foundation; for example 35 has
                            // suit (35 & 48) >> 4 = 2 and fits if the top of foundations[2] is 34.
                            int suit = (heldCards[0] & 48) >> 4;
                            int count;
                            if ((count = foundationSizes[suit]) > 0) {
                                if (foundations[suit][count - 1][1] + 1 == heldCards[0]) {
                                    activeColumn = 8;
                                } else {
                                    activeColumn = findNextEmptyX(0);
                                }
                            } else if ((1 != heldCards[0]) && (17 != heldCards[0])
                                    && (33 != heldCards[0]) && (49 != heldCards[0])) {
                                activeColumn = findNextEmptyX(0);
                            } else {
                                activeColumn = 8;
                            }
                        } else {
                            activeColumn = 8;
                        }
                    } else {
                        int found;
                        // Without heldCount, direction 7 goes to the last foundation found from
                        // pile 4 downward.
                        if ((found = findPrevFoundation(4)) > -1) {
                            activeColumn = found;
                        }
                    }
                } else if (gameMode == 8) {
                    dealPhase = 1;
                    activeColumn = 72;
                }
                break;
            case 8:
                if (heldCount == 0) {
                    if (gameMode != 9) {
                        dealPhase = 1;
                        activeColumn = 72;
                    } else {
                        int found;
                        if ((found = findNextStackX(0)) != -1) {
                            activeColumn = found;
                        }
                    }
                } else if ((heldCount == 1) && (activeColumn == sourceIndex)) {
                    if (gameMode != 9) {
                        activeColumn = 72;
                    } else {
                        activeColumn = findNextEmptyX(0);
                    }
                }
        }

        setTarget(previous);
    }

    /**
     * Converts activeColumn into pixel targetX/targetY and a step count, clearing a highlight on
     * the column being left and possibly reverting or redirecting the choice; dispatchEvent(6) is
     * raised only when a glide is actually set up.
     */
    public static final void setTarget(int previousColumn) {
        // Reaching 72 with no cards dealt and nothing carried sets dealPhase to 1.
        if ((activeColumn == 72) && (dealCount == 0) && (heldCount == 0)) {
            dealPhase = 1;
        }

        // When leaving a column with blocked cards, the board is redrawn once with cardSpriteX at
        // 0 before it goes back to 1.
        if ((sourceIndex != -1) && (sourceIndex < tableauCount) && (gameMode != 10) && (columnOverflow[sourceIndex] > 0)) {
            dirtyRegion = sourceIndex;
            cardSpriteX = 0;
            drawBoard();
            cardSpriteX = 1;
        }

        int column;
        if (activeColumn == -1) {
            targetX = boardX + footerHeight;
            targetY = boardY + moveLimit;
        } else if (activeColumn < tableauCount) {
            if (gameMode != 10) {
                if (gameMode == 8) {
                    // Mode 8 steps forward through the columns, wrapping by modulo, until it
                    // reaches one whose first slot is flagged.
                    for (column = 0; ((tableau[activeColumn][0][0] & 1) == 0) && (column < tableauCount); ++column) {
                        activeColumn = (activeColumn + 1) % tableauCount;
                    }

                    if (column == tableauCount) {
                        return;
                    }
                }

                if ((gameMode != 10) && (columnOverflow[activeColumn] > 0)) {
                    dirtyRegion = activeColumn;
                }

                // Column x is origin plus column times pitch; in mode 7, column 3 gives 5 + 3 *
                // (15 + 2) + 1 = 57, and y is baseY + moveLimit = 40.
                targetX = boardOriginX + activeColumn * (cellWidth + cardGap) + footerHeight;
                targetY = baseY + moveLimit;
                if ((tableau[activeColumn][0][0] & 1) != 0) {
                    // On a column with cards the target drops to the bottom card: columnOffsets
                    // gives the stack depth, less one card height.
                    targetY += columnOffsets[activeColumn] - cardOffsetY;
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
                // Mode 10 lays columns out diagonally using visitCounts; column 2 with one visit
                // gives x = 56 + 8 + 1 + 3 + 5 = 73 and y = 10 + 30 + 5 = 45.
                targetX = 56 + (activeColumn - visitCounts[activeColumn]) * 8 + footerHeight + (cellWidth >> 2) + 5;
                targetY = baseY + (activeColumn + visitCounts[activeColumn]) * 10 + 5;
            }
        } else if (activeColumn == 72) {
            // While carrying, moving onto 72 from elsewhere is refused: activeColumn is restored
            // and no glide is started.
            if ((heldCount != 0) && (prevCell != 72) && (!undoing) && (gameMode != 8)) {
                activeColumn = previousColumn;
                return;
            }

            targetX = boardX + footerHeight + 4;
            targetY = boardY + moveLimit;
            if (dealPhase == 0) {
                // dealPhase 0 targets the second of the two 72 sub-positions, one cell pitch to
                // the right.
                targetX += cellWidth + cardGap;
            }

            if ((heldCount > 0) && (dealCount == 1) && (isLastCard)) {
                targetX += 2;
            }
        } else if (activeColumn >= 74) {
            // Cells are spaced by one cell pitch from boardX, so 76 lies two pitches right of 74.
            targetX = boardX + 2 + footerHeight + (cellWidth + cardGap) * (activeColumn - 74);
            targetY = boardY + moveLimit;
        } else {
            if (heldCount > 0) {
                // While carrying, the target is forced to the foundation of the carried card's
                // suit, for example 35 gives suit 2 and position 40.
                int suit = (heldCards[0] & 48) >> 4;
                activeColumn = (suit << 4) + 8;
            }

            // Foundation position to pile number: 56 >> 4 = 3.
            column = activeColumn >> 4;
            targetX = baseX + column * (cellWidth + cardGap) + footerHeight + 4;
            targetY = foundationY + moveLimit;
            if (heldCount == 0) {
                targetX -= 4;
            }
        }

        // A carried card is drawn slightly offset to the lower right of the plain cursor.
        if (heldCount > 0) {
            targetX += 2;
            targetY++;
        }

        startX = drawX;
        startY = drawY;
        // One step per 16 pixels of the longer axis, less one; dx 40 and dy 8 give 40 / 16 - 1 =
        // 1.
        moveSteps = Math.max(Math.abs(targetX - startX), Math.abs(targetY - startY)) / 16;
        --moveSteps;
        // Short but non-zero moves such as dx 10 give -1 here and are raised to one step; a
        // zero-distance move keeps -1.
        if ((moveSteps < 0) && ((targetX != startX) || (targetY != startY))) {
            moveSteps = 1;
        }

        dispatchEvent(6);
    }

    /**
     * Moves the drawn cursor one step along the line from startX/startY to the target and redraws;
     * once no steps remain it lands exactly on the target and commits activeColumn to sourceIndex.
     */
    public static final void advanceMove() {
        if ((moveRemaining > 0) && (moveSteps != 0)) {
            // Linear interpolation with the multiply done before the divide to keep integer
            // precision; with 4 steps and 3 remaining the cursor is 1/4 of the way along.
            drawX = startX + (moveSteps - moveRemaining) * (targetX - startX) / moveSteps;
            drawY = startY + (moveSteps - moveRemaining) * (targetY - startY) / moveSteps;
        } else {
            drawX = targetX;
            drawY = targetY;
            sourceIndex = activeColumn;
        }

        --moveRemaining;
        drawBoard();
    }

    /**
     * Sets the board geometry for the current mode and, for a new game, the starting cursor and
     * counters; when continuing, it only raises the threshold for the next level.
     */
    public static final void startRound(boolean newGame) {
        frameCounter = 0;
        tickCounter = 0;
        cursorRow = 1;
        confirmFlag = 0;
        moveCounter = 0;
        int i;
        // Mode 9 uses eight columns with no gap between them; the other modes use seven columns
        // spaced 2 pixels apart.
        if (gameMode == 9) {
            cellWidth = 15;
            cardOffsetY = 23;
            cardGap = 0;
            cardSpacingX = 0;
            boardOriginX = 3;
            baseY = 30;
            baseX = 64;
            foundationY = 2;
            boardX = 2;
            boardY = 2;
            footerHeight = 1;
            moveLimit = 10;
            tableauCount = 8;
            baseY = 30;
            if (newGame) {
                sourceIndex = 0;
                activeColumn = 0;
                drawX = boardOriginX + footerHeight + 4;
                // Mode 9 starts the drawn cursor 48 pixels below column 0's base.
                drawY = baseY + moveLimit + 48;
                freePlaces = 4;
            }
        } else {
            cellWidth = 15;
            cardOffsetY = 23;
            cardGap = 2;
            cardSpacingX = 1;
            bannerWidth = 6;
            boardOriginX = 5;
            baseX = 63;
            foundationY = 2;
            switch (gameMode) {
                case 7:
                    baseY = 30;
                    boardX = 4;
                    boardY = 2;
                    break;
                case 8:
                    baseY = 30;
                    boardX = 46;
                    boardY = 2;
                    baseX = 0;
                    break;
                case 10:
                    baseY = 10;
                    boardX = 3;
                    boardY = 2;
                    baseX = 2;
                    break;
                default:
                    break;
            }

            footerHeight = 1;
            moveLimit = 10;
            tableauCount = 7;
            if (newGame) {
                // Other modes start the cursor on position 72, placed at its base coordinates with
                // handIndex and handSize both 24.
                sourceIndex = 72;
                activeColumn = 72;
                drawX = boardX + footerHeight + 4;
                drawY = boardY + moveLimit;
                handIndex = 24;
                handSize = 24;
                if (gameMode == 10) {
                    discardCount = 0;
                    selectionCount = 0;
                    selectedPiles[0] = selectedPiles[1] = -1;
                }
            }
        }

        if (newGame) {
            prevCell = -1;
            heldCount = 0;
            threshold = 0;

            for (i = 0; i < tableauCount; ++i) {
                visitCounts[i] = 0;
                columnOverflow[i] = 0;
            }

            for (i = 0; i < 4; ++i) {
                foundationSizes[i] = 0;
            }

            levelIndex = 0;
            historyIndex = 0;
            comboLevel = 0;
            dealPhase = 1;
            autoMoveFlag = 0;
            scoreValue = 0;
            moveCount = 0;
            autoFlip = -1;
        } else {
            // Threshold grows by 4 per level, for example levelIndex 2 gives 12, with one less in
            // mode 8 at level 8.
            threshold = 4 * (levelIndex + 1);
            if ((gameMode == 8) && (levelIndex == 8)) {
                --threshold;
            }
        }

        paused3 = false;
        prevIndex = -1;
        drawMode = 1;
        sourcePile = -1;
        // The scene is switched here only when stageCleared is false.
        if (!stageCleared) {
            setScene(2);
        }

    }

    /**
     * Deals one step of the opening layout per call, chosen by moveRemaining as it counts down
     * from 40; with moveSteps at 40 the index expressions below pick the column, so rows fill
     * column by column into a triangle.
     */
    public static final void stepDealAnimation() {

        switch (moveRemaining) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Last four ticks sweep the focus over the foundations: remaining 3 gives ((40 - 3
                // - 37) << 4) + 8 = 8, and remaining 0 gives 56; the shift binds after the
                // subtraction.
                dirtyRegion = (moveSteps - moveRemaining - 37 << 4) + 8;
                break;
            case 4:
                dirtyRegion = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Remaining 11 down to 5 marks slot c of column c with bit 2 for c = 0 to 6, the
                // last card dealt to each column.
                tableau[moveSteps - moveRemaining - 29][moveSteps - moveRemaining - 29][0] |= 2;
                dirtyRegion = moveSteps - moveRemaining - 29;
                break;
            case 12:
                for (int i = 0; i < 24; ++i) {
                    // Fills all 24 cardStack entries at once with values taken through
                    // pickFreeSlot.
                    cardStack[i][1] = frameSeq[pickFreeSlot()];
                    cardStack[i][0] = 1;
                }

                // No later case in this countdown calls pickFreeSlot, so random is cleared once
                // the deal has taken its last value.
                random = null;
                dirtyRegion = 72;
                break;
            case 13:
                // The seventh row has one card only, column 6 slot 6.
                tableau[6][6][0] = 1;
                tableau[6][6][1] = frameSeq[pickFreeSlot()];
                ++visitCounts[6];
                dirtyRegion = 6;
                break;
            case 14:
            case 15:
                // Remaining 15 and 14 deal slot 5 to columns 5 and 6 (40 - 15 - 20 = 5).
                tableau[moveSteps - moveRemaining - 20][5][0] = 1;
                tableau[moveSteps - moveRemaining - 20][5][1] = frameSeq[pickFreeSlot()];
                ++visitCounts[moveSteps - moveRemaining - 20];
                dirtyRegion = moveSteps - moveRemaining - 20;
                break;
            case 16:
            case 17:
            case 18:
                // Remaining 18 to 16 deal slot 4 to columns 4 to 6.
                tableau[moveSteps - moveRemaining - 18][4][0] = 1;
                tableau[moveSteps - moveRemaining - 18][4][1] = frameSeq[pickFreeSlot()];
                ++visitCounts[moveSteps - moveRemaining - 18];
                dirtyRegion = moveSteps - moveRemaining - 18;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                // Remaining 22 to 19 deal slot 3 to columns 3 to 6.
                tableau[moveSteps - moveRemaining - 15][3][0] = 1;
                tableau[moveSteps - moveRemaining - 15][3][1] = frameSeq[pickFreeSlot()];
                ++visitCounts[moveSteps - moveRemaining - 15];
                dirtyRegion = moveSteps - moveRemaining - 15;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // Remaining 27 to 23 deal slot 2 to columns 2 to 6.
                tableau[moveSteps - moveRemaining - 11][2][0] = 1;
                tableau[moveSteps - moveRemaining - 11][2][1] = frameSeq[pickFreeSlot()];
                ++visitCounts[moveSteps - moveRemaining - 11];
                dirtyRegion = moveSteps - moveRemaining - 11;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                // Remaining 33 to 28 deal slot 1 to columns 1 to 6.
                tableau[moveSteps - moveRemaining - 6][1][0] = 1;
                tableau[moveSteps - moveRemaining - 6][1][1] = frameSeq[pickFreeSlot()];
                ++visitCounts[moveSteps - moveRemaining - 6];
                dirtyRegion = moveSteps - moveRemaining - 6;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // Remaining 39 to 34 deal slot 0 to columns 1 to 6.
                tableau[moveSteps - moveRemaining][0][0] = 1;
                tableau[moveSteps - moveRemaining][0][1] = frameSeq[pickFreeSlot()];
                ++visitCounts[moveSteps - moveRemaining];
                dirtyRegion = moveSteps - moveRemaining;
                break;
            case 40:
                // The first tick clears the board before dealing column 0's first card, so the
                // deal always starts from an empty layout.
                resetBoard();
                tableau[0][0][0] = 1;
                tableau[0][0][1] = frameSeq[pickFreeSlot()];
                ++visitCounts[0];
                dirtyRegion = 0;
                cardSpriteX = 0;
                break;
            // Ticks outside 0 to 40 deal nothing but still redraw and count down.
            default:
                break;
        }

        drawBoard();
        // The countdown happens after the redraw, so the frame shown is the one built for the
        // current tick.
        --moveRemaining;
    }
}
