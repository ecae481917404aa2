/*
 * Paints a solitaire-style card table from public static state that the rest of the program
 * shares: stock and waste, discard pile, free cells, foundations, straight and slanted columns,
 * and the cursor with any held cards. Pile methods set a clip on buffer, usually clear it with
 * clearArea, then paint with drawCard, so one pile can be repainted without touching the rest. The
 * cursor is painted straight onto screen, using a 128 by 160 clip. Flags such as redrawTopCard and
 * redrawRemovedCard are one-shot requests that drawSlantedColumn consumes and resets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int pendingIndex = -1;
    public static int elapsedTicks = 0;
    public static int levelIndex = 0;
    public static boolean moving;
    public static boolean menuOpen;
    public static boolean soundEnabled;
    public static boolean autoMove;
    public static boolean redrawTopCard;
    public static boolean redrawRemovedCard;
    public static SpriteSheet backgroundSheet;
    public static SpriteSheet cursorSheet;
    public static Animation idleAnimation;
    public static int gameVariant;
    public static Graphics screen;
    public static Graphics buffer;
    /**
     * Direction 1 counts pulseLevel up and 0 counts it down; updatePulse flips it at either end.
     */
    public static int pulseDirection;
    public static int pulseLevel;
    /**
     * drawCursor reads rows 0 to 7 by tick, each row an x and y offset, so at least eight rows are
     * needed.
     */
    public static int[][] wobbleOffsets;
    public static int gameState;
    public static int[] foundationSizes;
    public static int[] columnSizes;
    /**
     * Card entries here and in the other card arrays are pairs: element 0 holds flag bits and
     * element 1 a 1-based card id that is lowered by one before drawCard. Bit 1 marks a present
     * card, and bit 4 supplies drawCard's last argument.
     */
    public static int[][] cellCards;
    /**
     * Stock cards fill indices 0 to stockCount-1, and drawStock reads the waste cards directly
     * after them.
     */
    public static int[][] stockCards;
    public static int[][][] columnCards;
    public static int[][][] foundationCards;
    public static int[] discardCards;
    public static int[] heldCards;
    public static int stockCount;
    public static int wasteCount;
    public static int discardCount;
    public static int bonusCount;
    /**
     * Per column, collapseLimits is how many face-up cards drawColumn may fold into a marker, and
     * visibleCounts is the card count it treats as shown.
     */
    public static int[] collapseLimits;
    public static int[] visibleCounts;
    public static int tickCounter;
    public static int holdDelay;
    public static int idleTicks;
    public static int stockState;
    public static int highlightIndex;
    public static int viewOffset;
    public static int cursorVisible;
    public static boolean columnsRedrawn;
    public static int heldCount;
    public static int activeColumn;
    public static int cursorX;
    public static int cursorY;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static int wasteShown;
    public static int redealCount;
    public static int optionFlags;
    public static int cursorMode;
    public static int drawCount;
    public static int cardWidth;
    public static int cardHeight;
    public static int foundationGap;
    public static int cellGap;
    public static int stockGap;
    public static int columnX;
    public static int columnY;
    public static int foundationX;
    public static int topRowY;
    public static int stockX;
    public static int stockY;

    // Moves the pulse level back and forth between 0 and 3
    public static final void updatePulse() {
        // Each end value is produced twice, because the call that overshoots clamps back instead
        // of moving, giving 2, 3, 3, 2 ... 1, 0, 0, 1.
        if (pulseDirection == 1) {
            pulseLevel++;
            if (pulseLevel > 3) {
                pulseLevel = 3;
                pulseDirection = 0;
                return;
            }
        } else {
            pulseLevel--;
            if (pulseLevel < 0) {
                pulseLevel = 0;
                pulseDirection = 1;
            }
        }
    }

    public static final void drawStock() {
        // One clip covers both the stock pile and the waste area to its right, so both are cleared
        // and repainted together.
        buffer.setClip(stockX, stockY, cardWidth * 2 + stockGap, cardHeight + 2);
        clearArea(buffer);
        int firstIndex = 0;
        wasteShown = drawCount;
        int shown = wasteShown;
        int end = stockCount + wasteShown;
        int slot = 0;
        // Index runs from the last waste card down through drawCount cards. With stockCount 10 and
        // drawCount 3, indices 12, 11, 10 go to slots 0, 1, 2, so index 10 is rightmost and
        // painted last, on top.
        int index = end;
        while (true) {
            index--;
            if (index < end - shown) {
                break;
            }
            drawCard(buffer, stockCards[index][1] - 1, stockX + (cardWidth + stockGap) + slot++ * 8, stockY, (stockCards[index][0] & 4) != 0);
        }
        int stockSize;
        // The pile is drawn only when the first stock entry is marked present and stockState is
        // not 1. All other cases fall through to the empty-stock branch.
        if ((stockSize = stockCount) != 0 && (stockCards[0][0] & 1) != 0 && stockState != 1) {
            // Stacked card backs show the stock's height
            if (stockCount >= 16) {
                // The pile shifts one pixel for every eight cards. With stockCount 20, (19 >> 3)
                // is 2, so backs land at offsets 0, 1 and 2 and the top card is lowest-right.
                drawCard(buffer, 13, stockX + (stockCount - 1 >> 3) - 2, stockY + (stockCount - 1 >> 3) - 2, false);
            }
            if (stockCount >= 8) {
                drawCard(buffer, 13, stockX + (stockCount - 1 >> 3) - 1, stockY + (stockCount - 1 >> 3) - 1, false);
            }
            // In variant 10 the top stock card is shown with its face and flag instead of frame
            // 13.
            if (gameVariant == 10) {
                drawCard(buffer, stockCards[stockCount - 1][1] - 1, stockX + (stockCount - 1 >> 3), stockY + (stockCount - 1 >> 3), (stockCards[stockCount - 1][0] & 4) != 0);
                return;
            }
            drawCard(buffer, 13, stockX + (stockCount - 1 >> 3), stockY + (stockCount - 1 >> 3), false);
        } else if (gameVariant != 7 && (gameVariant != 10 || redealCount >= 2)) {
            // Empty stock is marked with a cross
            buffer.setColor(0);
            buffer.drawLine(stockX + 1, stockY + 2, stockX + cardWidth - 2, stockY + cardHeight - 3);
            buffer.drawLine(stockX + cardWidth - 2, stockY + 2, stockX + 1, stockY + cardHeight - 3);
            return;
        }
    }

    public static final void drawDiscard() {
        buffer.setClip(108, 0, cardWidth + 2, cardHeight + 2);
        clearArea(buffer);
        // One extra frame-13 card is drawn at 16 discards and another at 24, offset by a pixel
        // each, with the top discard's face at 110, 2.
        if (discardCount >= 24) {
            drawCard(buffer, 13, 108, 0, false);
        }
        if (discardCount >= 16) {
            drawCard(buffer, 13, 109, 1, false);
        }
        if (discardCount > 0) {
            drawCard(buffer, discardCards[discardCount - 1] - 1, 110, 2, false);
        }
        // highlightIndex is reset every time the discard pile is repainted.
        highlightIndex = -1;
    }

    public static final void drawCell(int cell) {
        buffer.setClip(stockX + cell * (cardWidth + cellGap), topRowY, cardWidth, cardHeight);
        clearArea(buffer);
        // A cell without the present bit stays as the area clearArea left.
        if ((cellCards[cell][0] & 1) != 0) {
            drawCard(buffer, cellCards[cell][1] - 1, stockX + cell * (cardWidth + cellGap), topRowY, false);
        }
    }

    public static final void drawCursor() {
        // In gameState 11 with cursorMode 0 nothing is drawn, and idleTicks does not advance.
        if (cursorMode == 0 && gameState == 11) {
            return;
        }
        if (cursorVisible == 1) {
            if (holdDelay > 0) {
                cursorOffsetX = 0;
                cursorOffsetY = 0;
            } else {
                // The wobble row advances every four ticks and cycles through eight rows;
                // tickCounter 37 gives 37 >> 2 = 9, and 9 & 7 = 1.
                cursorOffsetX = wobbleOffsets[tickCounter >> 2 & 7][0];
                cursorOffsetY = wobbleOffsets[tickCounter >> 2 & 7][1];
            }
            // While these conditions hold, showHint is called on every drawCursor call, not once.
            if (idleTicks >= 15 && (optionFlags & 2) != 0 && !isLocked() && !moving) {
                showHint();
            }
            if (heldCount == 0) {
                // gameState 3 keeps the idle count at zero, so neither hint nor idle animation
                // starts there.
                if (gameState == 3) {
                    idleTicks = 0;
                }
                if (idleTicks >= 600 && !isLocked()) {
                    // Long idle time plays the idle animation at the cursor
                    startEffect(3);
                    screen.setClip(cursorX - 20, cursorY - 20, 53, 55);
                    // Setting the frame fields to -1 before choosing sequence 0 restarts the
                    // animation on every call, so it is painted fresh at the cursor each frame.
                    idleAnimation.frameIndex = -1;
                    idleAnimation.frameTimer = -1;
                    idleAnimation.setSequence(0);
                    idleAnimation.setPosition(cursorX, cursorY);
                    idleAnimation.paint(screen);
                } else {
                    screen.setClip(0, 0, 128, 160);
                    cursorSheet.drawFrame(screen, 0, 0, cursorX + cursorOffsetX, cursorY + cursorOffsetY, 0, 0, 0);
                }
            } else {
                screen.setClip(0, 0, 128, 160);
                if (heldCount > 1) {
                    // The second held card is painted first and 2 pixels lower, so the first held
                    // card overlaps it.
                    drawCard(screen, heldCards[1] - 1, cursorX + cursorOffsetX - 5, cursorY + cursorOffsetY - 2 + 2, false);
                }
                drawCard(screen, heldCards[0] - 1, cursorX + cursorOffsetX - 5, cursorY + cursorOffsetY - 2, false);
                // Cursor frame 4 is placed at the bottom-right corner of the held card.
                cursorSheet.drawFrame(screen, 4, cursorX + cursorOffsetX - 5 + cardWidth, cursorY + cursorOffsetY - 2 + cardHeight, 0, 0, 0);
            }
            // idleTicks counts drawCursor calls made in gameState 2, so the limits of 15 and 600
            // are in frames.
            if (gameState == 2) {
                idleTicks++;
            }
        }
    }

    // Columns laid out diagonally; flags allow redrawing only the changed card
    public static final void drawSlantedColumn(int column) {
        // Card index i of column c sits at x = 56 + (c - i) * 8 and y = columnY + (c + i) * 10, so
        // each card overlaps its neighbours in this column and the next.
        int baseX = 56 + column * 8;
        int baseY = columnY + column * 10;
        if (redrawTopCard) {
            // Only the top card's rectangle is repainted. The column must hold at least one card
            // here.
            int top = columnSizes[column] - 1;
            int x = baseX - top * 8;
            int y = baseY + top * 10;
            int width = cardWidth;
            int height = cardHeight;
            buffer.setClip(x, y, width, height);
            drawCard(buffer, columnCards[column][top][1] - 1, x, y, (columnCards[column][top][0] & 4) != 0);
            redrawTopCard = false;
            return;
        }
        if (redrawRemovedCard) {
            int top = columnSizes[column] - 1;
            // The clip is the rectangle of the card just removed, at index top + 1. It lies under
            // neighbours that must be repainted inside it.
            int x = baseX - (top + 1) * 8;
            int y = baseY + (top + 1) * 10;
            int width = cardWidth;
            int height = cardHeight;
            buffer.setClip(x, y, width, height);
            clearArea(buffer);
            column--;
            baseX -= 8;
            baseY -= 10;
            // The card at the same index in the previous column sits at the same x and 20 pixels
            // higher.
            if (column >= 0 && top >= 0 && columnSizes[column] - 1 >= top) {
                drawCard(buffer, columnCards[column][top][1] - 1, baseX - top * 8, baseY + top * 10, (columnCards[column][top][0] & 4) != 0);
            }
            column++;
            baseX += 8;
            baseY += 10;
            if (top >= 0) {
                // This column's new top card sits 8 pixels right of and 10 above the removed
                // rectangle; top is -1 when the column is now empty.
                drawCard(buffer, columnCards[column][top][1] - 1, baseX - top * 8, baseY + top * 10, (columnCards[column][top][0] & 4) != 0);
            }
            column--;
            baseX -= 8;
            baseY -= 10;
            top++;
            // The previous column's card one index further down is painted last, so it ends up
            // above the two cards painted before it.
            if (column >= 0 && columnSizes[column] - 1 >= top) {
                drawCard(buffer, columnCards[column][top][1] - 1, baseX - top * 8, baseY + top * 10, (columnCards[column][top][0] & 4) != 0);
            }
            redrawRemovedCard = false;
            return;
        }
        // A full repaint uses the whole screen clip without clearing, painting index 0 first so
        // higher cards overlap lower ones.
        buffer.setClip(0, 0, 128, 160);
        for (int index = 0; index < columnSizes[column]; index++) {
            drawCard(buffer, columnCards[column][index][1] - 1, baseX - index * 8, baseY + index * 10, (columnCards[column][index][0] & 4) != 0);
        }
    }

    public static final void drawColumn(int column) {
        int unusedX = 0;
        int unusedY = 0;
        buffer.setClip(columnX + column * (cardWidth + cellGap), columnY, cardWidth, 75);
        clearArea(buffer);
        // An empty column, whose bottom entry lacks the present bit, stays cleared.
        if ((columnCards[column][0][0] & 1) == 0) {
            return;
        }
        int faceDownCount = 0;
        int rowY = columnY;
        int offset = 0;
        for (int index = 0; index < columnSizes[column]; index++) {
            // Cards with bit 2 clear are drawn as frame 13, each 2 pixels below the last, and they
            // push the face-up run down.
            if ((columnCards[column][index][0] & 2) == 0) {
                drawCard(buffer, 13, columnX + column * (cardWidth + cellGap), columnY + index * 2, false);
                rowY += 2;
                faceDownCount++;
            } else {
                // For the active column, visibleCounts is reset to the full size when its face-up
                // share equals collapseLimits + 1. Example: limit 2, one face-down card and
                // visibleCounts 4 give 3, so the count becomes the column size.
                if (activeColumn == column && visibleCounts[column] - faceDownCount == collapseLimits[column] + 1) {
                    visibleCounts[column] = columnSizes[column];
                } else if (!moving && activeColumn == column && visibleCounts[column] - 2 >> 1 < collapseLimits[column] + 1) {
                    visibleCounts[column] = columnSizes[column];
                }
                // Long face-up runs are folded into a striped marker
                if (collapseLimits[column] > 0 && visibleCounts[column] - faceDownCount > 2 && activeColumn != column && index < columnSizes[column] - 1 && index >= columnSizes[column] - 1 - collapseLimits[column]
                        && visibleCounts[column] - faceDownCount > 2 || activeColumn == column && index < columnSizes[column] - (visibleCounts[column] - faceDownCount) + 1 + collapseLimits[column]
                        && index >= columnSizes[column] - (visibleCounts[column] - faceDownCount) + 1 && visibleCounts[column] - faceDownCount > 2) {
                    // Only the first folded index draws the marker, 4 pixels tall in black, white,
                    // red and white lines. The other folded cards draw nothing and add no offset.
                    if (activeColumn != column && index == columnSizes[column] - 2 || activeColumn == column && index == columnSizes[column] - (visibleCounts[column] - faceDownCount) + 1) {
                        buffer.setColor(0, 0, 0);
                        buffer.drawLine(columnX + column * (cardWidth + cellGap) + 1, rowY + offset, columnX + column * (cardWidth + cellGap) + cardWidth - 2, rowY + offset);
                        buffer.setColor(255, 0, 0);
                        buffer.drawLine(columnX + column * (cardWidth + cellGap) + 1, rowY + offset + 2, columnX + column * (cardWidth + cellGap) + cardWidth - 2, rowY + offset + 2);
                        buffer.setColor(255, 255, 255);
                        buffer.drawLine(columnX + column * (cardWidth + cellGap) + 1, rowY + offset + 1, columnX + column * (cardWidth + cellGap) + cardWidth - 2, rowY + offset + 1);
                        buffer.drawLine(columnX + column * (cardWidth + cellGap) + 1, rowY + offset + 3, columnX + column * (cardWidth + cellGap) + cardWidth - 2, rowY + offset + 3);
                        offset += 4;
                    }
                } else {
                    drawCard(buffer, columnCards[column][index][1] - 1, columnX + column * (cardWidth + cellGap), rowY + offset, false);
                    // Each shown face-up card moves the next one down 8 pixels.
                    offset += 8;
                }
            }
        }
        if (moving) {
            columnsRedrawn = true;
        }
    }

    public static final void drawFoundation(int pile) {
        buffer.setClip(foundationX + pile * (cardWidth + foundationGap), topRowY, cardWidth, cardHeight);
        clearArea(buffer);
        // Scanning from the top down, only the highest entry marked present is painted. An empty
        // foundation stays cleared.
        for (int index = foundationSizes[pile] - 1; index > -1; index--) {
            if ((foundationCards[pile][index][0] & 1) != 0) {
                drawCard(buffer, foundationCards[pile][index][1] - 1, foundationX + pile * (cardWidth + foundationGap), topRowY, false);
                return;
            }
        }
    }
}
