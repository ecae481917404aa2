/*
 * Paints a solitaire-style board: the waste pile, a side pile, reserve slots, foundations,
 * diagonal and compact card columns, and the player's hand. All board, layout and animation state
 * sits in shared static fields that the draw methods read and partly update. Each board method
 * sets a clip around its own region on bufferGraphics, repaints the background there, then paints
 * cards with drawIcon using the stored icon number minus one. The hand and held cards go straight
 * to screenGraphics. Across the card arrays, flag bit 0x1 marks an occupied entry and bit 0x4 is
 * passed as drawIcon's last argument.
 */
package PSOL;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class SolitaireCanvas extends GameCanvas implements Runnable {
	public static int frameCount = 0;
	public static boolean autoPlay;
	public static boolean confirmPending;
	public static boolean locked;
	public static boolean animating;
	public static boolean dragging;
	public static boolean animateForward;
	public static boolean animateBackward;

	public static Sprite handSprite;
	public static Sprite croupierSprite;
	public static Cursor board2;
	public static int gameMode;
	public static Graphics screenGraphics;
	public static Graphics bufferGraphics;
	public static int bounceDirection;
	public static int bounceOffset;

	// Hand wobble offsets [step][x,y]
	public static int[][] offsetTable;

	// Current screen
	public static int screenId;
	/**
	 * Entry count per foundation pile; drawBackColumn scans foundations[i] downward from index
	 * cellCounts[i] - 1.
	 */
	public static int[] cellCounts;
	// Number of cards in each column
	public static int[] columnCount;
	// Reserve slot cards [slot][flags,icon]
	public static int[][] reserveCards;
	// Waste pile cards [index][flags,icon]
	public static int[][] wasteCards;
	// Column cards [column][index][flags,icon]
	public static int[][][] board;
	// Foundation cards [pile][index][flags,icon]
	public static int[][][] foundations;
	/**
	 * Icons of the top-right pile; drawSide shows the entry at bufferCount - 1.
	 */
	public static int[] cardOwner;
	// Icons of the cards held in hand
	public static int[] heldCard;
	/**
	 * Number of waste entries under the face-up fan; the entry at blinkTimer - 1 is the pile top,
	 * and the pile shifts by (blinkTimer - 1) >> 3 pixels.
	 */
	public static int blinkTimer;
	public static int bufferCount;
	/**
	 * Per column, how many cards drawGridColumn folds into one striped separator.
	 */
	public static int[] cellFlags;
	public static int[] columnRuns;
	/**
	 * Drives the hand wobble: (animFrame3 >> 2) & 0x7 picks the offsetTable row, so each row lasts
	 * four counts and the table needs eight rows.
	 */
	public static int animFrame3;
	/**
	 * While positive, the hand is drawn without wobble.
	 */
	public static int animRemaining;
	// Idle frame counter of the hand
	public static int hoverIndex;
	public static int chainCount;
	public static int pendingAction;
	public static int dirtyIndex;
	public static int animState;
	public static boolean bannerDirty;
	// Number of cards held in hand
	public static int dragDepth;
	public static int cursorTileY;
	// Hand position
	public static int drawX;
	public static int drawY;
	// Current hand wobble offsets
	public static int animX;
	public static int animY;
	public static int autoMoveMode;
	public static int dealCount;
	public static int flags2;
	public static int mode;
	public static int dirty;
	// Card dimensions
	public static int cardWidth;
	public static int cardHeight;
	public static int backCellGapX;
	public static int cardSpacing;
	public static int cardOffsetX;
	public static int baseX;
	public static int baseY;
	public static int backGridX;
	public static int baseY2;
	public static int gridWidth2;
	public static int handY;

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
	private static void drawStack() {
		// The clip covers the pile cell and the first fan card beside it, with 2 extra pixels of
		// height for the offset layers.
		bufferGraphics.setClip(gridWidth2, handY, 2 * cardWidth + cardOffsetX,
				cardHeight + 2);
		drawBackground(bufferGraphics);
		// dirty gives how many face-up cards to fan; they are the entries just above the pile,
		// from blinkTimer + dirty - 1 down to blinkTimer.
		autoMoveMode = dirty;
		int i1 = autoMoveMode;
		int i2 = 0;
		int top = blinkTimer + autoMoveMode;
		// The highest entry is drawn leftmost and each next one 8 px further right; e.g.
		// blinkTimer 5, dirty 3 draws entries 7, 6, 5 at offsets 0, 8, 16.
		for (int i = top; --i >= top - i1;)
			drawIcon(bufferGraphics, wasteCards[i][1] - 1, gridWidth2
					+ (cardWidth + cardOffsetX) + (8 * i2++), handY,
					(wasteCards[i][0] & 0x4) != 0);

		int j;
		// The pile is drawn only when it has entries, entry 0 is flagged occupied and chainCount
		// is not 1.
		if ((j = blinkTimer) != 0
				&& (wasteCards[0][0] & 0x1) != 0
				&& (chainCount != 1)) {
			// Extra layers mark depth: one at 8 or more cards, two at 16 or more. With blinkTimer
			// 20 the shift is 19 >> 3 = 2, so layers sit at 0 and 1 and the top at 2.
			if (blinkTimer >= 16)
				drawIcon(bufferGraphics, 13, gridWidth2
						+ ((blinkTimer - 1) >> 3) - 2, handY
						+ ((blinkTimer - 1) >> 3) - 2, false);

			if (blinkTimer >= 8)
				drawIcon(bufferGraphics, 13, gridWidth2
						+ ((blinkTimer - 1) >> 3) - 1, handY
						+ ((blinkTimer - 1) >> 3) - 1, false);

			// In gameMode 9 the top entry is painted with its own icon; otherwise icon 13 is used.
			if (gameMode == 9)
				drawIcon(bufferGraphics, wasteCards[blinkTimer - 1][1] - 1,
						gridWidth2 + ((blinkTimer - 1) >> 3), handY + ((blinkTimer - 1) >> 3),
						(wasteCards[blinkTimer - 1][0] & 0x4) != 0);
				else {
					drawIcon(bufferGraphics, 13, gridWidth2
							+ ((blinkTimer - 1) >> 3), handY + ((blinkTimer - 1) >> 3),
							false);
				}
		} else {
			// An empty pile stays blank in gameMode 6, and gets a cross unless gameMode is 9 with
			// dealCount below 2.
			if ((gameMode == 6))
				return;
			// Empty pile: draw a cross
			if (!(gameMode == 9) || (dealCount >= 2)) {
				bufferGraphics.setColor(0);
				bufferGraphics.drawLine(gridWidth2 + 1, handY + 2, gridWidth2
						+ cardWidth - 2, handY + cardHeight - 3);
				bufferGraphics.drawLine(gridWidth2 + cardWidth - 2, handY + 2,
						gridWidth2 + 1, handY + cardHeight - 3);
			}
		}
	}

	// Draw top-right card pile
	private static void drawSide() {
		// Layers at 147,5 and 148,6 appear at 24 and 16 cards; the top card always sits at 149,7.
		bufferGraphics.setClip(147, 5, cardWidth + 2, cardHeight + 2);
		drawBackground(bufferGraphics);
		if (bufferCount >= 24)
			drawIcon(bufferGraphics, 13, 147, 5, false);
		if (bufferCount >= 16)
			drawIcon(bufferGraphics, 13, 148, 6, false);
		if (bufferCount > 0) {
			drawIcon(bufferGraphics, cardOwner[bufferCount - 1] - 1, 149, 7, false);
		}
		// The redraw always leaves dirtyIndex at -1.
		dirtyIndex = -1;
	}

	// Draw one reserve slot
	private static void drawSlot(int j) {
		// Slot j sits at gridWidth2 + j * (cardWidth + cardSpacing), e.g. width 20 and spacing 4
		// put slot 2 at +48. The clip is one card, so only this slot is erased.
		bufferGraphics.setClip(gridWidth2 + (cardWidth + cardSpacing) * j, baseY2,
				cardWidth, cardHeight);
		drawBackground(bufferGraphics);
		if ((reserveCards[j][0] & 0x1) != 0)
			drawIcon(bufferGraphics, reserveCards[j][1] - 1, gridWidth2 + (cardWidth + cardSpacing)
					* j, baseY2, false);
	}

	// Draw grabbed card & player (for in-game)
	private static void drawPlayer() {
		if ((mode == 0) && (screenId == 11))
			return;
		// Only animState 1 draws the hand.
		if (animState == 1) {
			if (animRemaining > 0) {
				animX = 0;
				animY = 0;
			} else {
				animX = offsetTable[animFrame3 >> 2 & 0x7][0];
				animY = offsetTable[animFrame3 >> 2 & 0x7][1];
			}
			// After 15 counted frames the item panel appears if flags2 bit 0x2 is set, no key is
			// held and autoPlay is off.
			if (hoverIndex >= 15 && (flags2 & 0x2) != 0
					&& (!hasKeys()) && !autoPlay)
				drawItemPanel();

			if (dragDepth == 0) {
				// On screen 3 the idle count is held at zero, so the panel and cursor animation
				// never appear there.
				if ((screenId == 3))
					hoverIndex = 0;
				// Idle for long enough: show the cursor animation instead of the hand
				if (hoverIndex >= 600 && (!hasKeys())) {
					setMenu(3);
					// The clip is a 60x64 box starting 20 px up and left of the hand.
					screenGraphics.setClip(drawX - 20, drawY - 20, 60, 64);
					board2.currentAnimation = -1;
					board2.currentFrame = -1;
					board2.setAnimation(0);
					board2.setPosition(drawX, drawY);
					board2.paint(screenGraphics);
				} else {
					screenGraphics.setClip(0, 0, 176, 220);
					handSprite.draw(screenGraphics, 0, 0, drawX + animX, drawY
							+ animY, 0, 0, 0);
				}
			} else {
				screenGraphics.setClip(0, 0, 176, 220);
				// The second held card is drawn 2 px lower and first, so the top card overlaps it.
				// The hand sprite (frame 4) then sits at the card's lower right corner.
				if (dragDepth > 1)
					drawIcon(screenGraphics, heldCard[1] - 1, drawX + animX - 10, drawY + animY - 4 + 2, false);
				drawIcon(screenGraphics, heldCard[0] - 1, drawX + animX - 10,
						drawY + animY - 4, false); // draw hand cards
				handSprite.draw(screenGraphics, (4), drawX
						+ animX - 10 + (cardWidth), drawY + animY - 4 + (cardHeight), 0, 0, 0);
			}
			// The idle count only advances on screen 2.
			if (screenId == 2)
				hoverIndex++;
		}
	}

	// Draw card grid
	private static void drawColumn(int i) {
		// Column i starts at x 78 + 12i, and card l moves 12 left and 12 down, giving a diagonal;
		// e.g. column 1, card 2 lands at x 66, y baseY + 36.
		int j = 78 + 12 * i;
		int k = baseY + 12 * i;
		// A one-shot redraw of only the top card, clearing its flag so the next call repaints
		// normally.
		if (animateForward) {
			int l = columnCount[i] - 1;
			int i1 = j - (12 * l);
			int j1 = k + (12 * l);
			int k1 = cardWidth;
			int l1 = cardHeight;
			bufferGraphics.setClip(i1, j1, k1, l1);
			drawIcon(bufferGraphics, board[i][l][1] - 1, i1, j1, (board[i][l][0] & 0x4) != 0);
			animateForward = false;
		} else if (animateBackward) {
			// Erases the cell one step past the top card. It then repaints the nearby cards in
			// back-to-front order: column i-1 at index i1, column i at i1, then column i-1 at i1 +
			// 1, each only where it exists.
			int i1 = columnCount[i] - 1;
			int k1 = j - (12 * (i1 + 1));
			int i2 = k + (12 * (i1 + 1));
			int i3 = cardWidth;
			int k3 = cardHeight;
			bufferGraphics.setClip(k1, i2, i3, k3);
			drawBackground(bufferGraphics);
			// Shifting i, j and k by one column lets the same position formula address column i-1;
			// the later steps undo and redo the shift.
			i--;
			j -= 12;
			k -= 12;
			if (i >= 0 && i1 >= 0 && columnCount[i] - 1 >= i1)
				drawIcon(bufferGraphics, board[i][i1][1] - 1, j - (12 * i1), k + (12 * i1),
						(board[i][i1][0] & 0x4) != 0);
			i++;
			j += 12;
			k += 12;
			if (i1 >= 0)
				drawIcon(bufferGraphics, board[i][i1][1] - 1, j - (12 * i1), k + (12 * i1),
						(board[i][i1][0] & 0x4) != 0);
			i--;
			j -= 12;
			k -= 12;
			i1++;
			if (i >= 0 && columnCount[i] - 1 >= i1)
				drawIcon(bufferGraphics, board[i][i1][1] - 1, j - (12 * i1), k + (12 * i1),
						(board[i][i1][0] & 0x4) != 0);
			animateBackward = false;
		} else {
			// The full redraw uses the whole-screen clip and does not clear the background; cards
			// are painted bottom to top.
			bufferGraphics.setClip(0, 0, 176, 220);

			for (int l1 = 0; l1 < columnCount[i]; l1++)
				drawIcon(bufferGraphics, board[i][l1][1] - 1, j - (12 * l1), k + (12 * l1), (board[i][l1][0] & 4) != 0);
		}
	}

	// Draw card column in compact form; the clip is shorter with autoPlay
	private static void drawGridColumn(int index) {
		// With autoPlay the column clip is 77 px tall instead of 110.
		int i1 = autoPlay ? 77 : 110;
		bufferGraphics.setClip(baseX + (cardWidth + cardSpacing) * index, baseY, cardWidth,
				i1);
		drawBackground(bufferGraphics);
		// A column whose first entry lacks flag 0x1 is left as cleared background.
		if ((board[index][0][0] & 1) == 0)
			return;
		int k1 = baseY;
		int index2 = 0;
		for (int l1 = 0; l1 < columnCount[index]; l1++) {
			// Each card without flag 0x2 adds 2 px, pushing every following card down.
			if ((board[index][l1][0] & 0x2) == 0) {
				// Cards without flag 2 are drawn as icon 13, 2px apart
				drawIcon(bufferGraphics, 13, baseX + index
						* (cardWidth + cardSpacing), baseY + l1 * 2, false);
				k1 += 2;
				continue;
			}
			// On the cursor column, the run is widened to the whole column in these cases.
			if ((cursorTileY == index) && (columnRuns[index] == cellFlags[index] + 1))
				columnRuns[index] = columnCount[index];
			else
				if ((!autoPlay) && (cursorTileY == index) && ((columnRuns[index] - 2 >> 1) < cellFlags[index] + 1))
					columnRuns[index] = columnCount[index];
			// For other columns, the cellFlags cards just below the top are collapsed. For the
			// cursor column, the range starts at columnCount - columnRuns + 1. With 10 cards and
			// cellFlags 3, entries 6 to 8 collapse and only entry 8 draws the 4 px separator.
			if (((cellFlags[index] > 0) && (columnRuns[index] > 2) && (cursorTileY != index) && (l1 < columnCount[index] - 1) && (l1 >= columnCount[index] - 1 - cellFlags[index]) && (columnRuns[index] > 2))
					|| ((cursorTileY == index) && (l1 < columnCount[index] - columnRuns[index] + 1 + cellFlags[index]) && (l1 >= columnCount[index] - columnRuns[index] + 1) && (columnRuns[index] > 2))) {
				// Collapsed cards: one striped separator instead of the cards
				if (((cursorTileY == index) && (l1 != columnCount[index] - columnRuns[index] + 1))
						|| ((cursorTileY != index) && (l1 != columnCount[index] - 2)))
					continue;
				// The separator is four lines: black, white, red, white.
				bufferGraphics.setColor(0, 0, 0);
				bufferGraphics.drawLine(baseX + index
						* (cardWidth + cardSpacing) + 1, k1 + index2, baseX
						+ index * (cardWidth + cardSpacing) + cardWidth - 2, k1 + index2);
				bufferGraphics.setColor(255, 0, 0);
				bufferGraphics.drawLine(baseX + index
						* (cardWidth + cardSpacing) + 1, k1 + index2 + 2, baseX
						+ index * (cardWidth + cardSpacing) + cardWidth - 2, k1 + index2
						+ 2);
				bufferGraphics.setColor(255, 255, 255);
				bufferGraphics.drawLine(baseX + index
						* (cardWidth + cardSpacing) + 1, k1 + index2 + 1, baseX
						+ index * (cardWidth + cardSpacing) + cardWidth - 2, k1 + index2
						+ 1);
				bufferGraphics.drawLine(baseX + index
						* (cardWidth + cardSpacing) + 1, k1 + index2 + 3, baseX
						+ index * (cardWidth + cardSpacing) + cardWidth - 2, k1 + index2
						+ 3);
				index2 += 4;
				continue;
			}
			// Shown cards step 8 px, so y is baseY plus 2 per hidden card, 8 per shown card and 4
			// per separator.
			drawIcon(bufferGraphics, board[index][l1][1] - 1, baseX + index
					* (cardWidth + cardSpacing), k1 + index2, false);
			index2 += 8;
		}
		// In autoPlay every column redraw sets bannerDirty.
		if (autoPlay)
			bannerDirty = true;
	}

	// Draw back grid
	private static void drawBackColumn(int i) {
		bufferGraphics.setClip(backGridX + (cardWidth + backCellGapX) * i, baseY2,
				cardWidth, cardHeight);
		drawBackground(bufferGraphics);
		// Scans from the highest index down and draws only the first occupied entry; if none is
		// flagged the cell stays cleared.
		for (int j = cellCounts[i]; --j > -1;)
			if ((foundations[i][j][0] & 0x1) != 0) {
				drawIcon(bufferGraphics, foundations[i][j][1] - 1, backGridX
						+ (cardWidth + backCellGapX) * i, baseY2, false);
				return;
			}
	}
}
