/*
 * Runs the frame-by-frame animation steps of a card solitaire game on a MIDP GameCanvas, and keeps
 * every bit of game state in static fields shared by all methods. Each step method reads
 * animRemaining as a countdown, acts on certain values of it, redraws through drawFrame, and then
 * moves the counter one step. Cards move between piles through heldCard, using removeTopCard and
 * placeHeldCard, and the index 72 goes with the waste buffer throughout. endTurn either switches
 * to a queued screen or resets to the idle menu state. Helpers draw buttons, panels, a progress
 * bar and particle lines, and load or drop the sprite resources.
 */
package PSOL;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main canvas, static fields.
public final class SolitaireCanvas extends GameCanvas implements Runnable {
  static int currentPlayerIndex = -1;
  static boolean flagRunning = false;
  public static int frameCount = 0;
  public static boolean hidden = true;
  /**
   * The value 2 works as the "nothing queued" marker; endTurn only switches screens when this
   * differs from 2 and then sets it back to 2.
   */
  public static int nextState = 2;
  public static int lineSpacing;
  public static boolean stateChanged;
  public static int difficulty;
  public static int animTick = 0;
  public static Sprite keysSprite;
  public static boolean autoPlay;
  public static boolean confirmPending, locked, changedByHint, animating, dragging,
      animateForward, animateBackward;
  public static int cursorX;

  // Resources/interface
  public static Sprite font, buttonSprite, handSprite, cursorSprite, croupierSprite, menuScreen,
      aboutScreen, background, cardSetSprite, cardSprites, chipSprite;
  public static Cursor infoPanel, croupierView, board2, bottomPanel, cardSetView;
  public static int gameMode;
  public static Image backgroundImage;
  public static Graphics screenGraphics, bufferGraphics;

  // Game logic
  public static int activeStack;
  public static int[] cardValues;
  public static int screenId, cardCounter, bonus2, cols, cursorX2, itemCount, currentMenu;
  public static int[][] moveHistory;
  public static int columnIndex, moveIndex;
  public static int[] columnCount;
  /**
   * Slot [0] holds flag bits (1 = occupied, 2 = marked) and slot [1] holds the card; occupied
   * slots form a prefix, because every scan stops at the first slot without bit 1.
   */
  public static int[][] wasteCards;
  /**
   * board[pile][position][0] is a per-card state that the step methods set to 0, 1 or 3;
   * columnCount[pile] gives how many positions are in use.
   */
  public static int[][][] board;
  public static int boardSize;
  public static int[] cardOwner, heldCard;
  public static int bonusCount;
  public static int[] cardSuits;
  public static int bufferCount, bottomIndex, foundationCount;
  public static Random random;
  public static int animFrame3, animSteps, animRemaining, dirtyIndex, firstDeal, dragIndex,
      redrawFlag;
  public static boolean bannerDirty;
  public static int drawOffsetX, dragDepth, mode2, cursor, cursorTileY, cardX, bonusCount2,
      cursorDrawX, drawX, drawY, autoMoveMode, dealMode, score, mode, dirty;
  public static boolean autoMove;
  public static int cardWidth, cardSpacing, cardOffsetX, baseY, backGridX, gridWidth2, handY,
      offsetX, offsetY, frameLimit;
  static boolean gameWon;
  public static int lastPile;
  static final int[] colorTable2;
  /**
   * Holds two start offsets per row for 8 layers of 20 rows, so 320 entries, filled by
   * initParticles and read in the same order by drawParticles.
   */
  static final int[] frameBuffer;
  /**
   * fromX and bonusTable hold the start corner of each flying card, and curX and curY hold its
   * current position; altBuf and extraBuf hold the per-step x and y deltas.
   */
  public static int[] fromX, bonusTable, curX, curY;
  public static int pendingX, pendingY;
  public static int[] altBuf, extraBuf;


  /**
   * Across the countdown, case 4 lifts the card at slot bufferCount into heldCard[0] and closes
   * the gap, cases 3 to 1 slide drawX 21 px to the left, and case 0 reopens the gap and puts
   * heldCard[0] back at slot bufferCount, leaving bufferCount one higher.
   */
  private static void stepDeal() {
    // A countdown started at 6 is clamped so the lift in case 4 runs on the first call.
    if (animRemaining == 6) {
      animRemaining = 4;
    }
    switch (animRemaining) {
      case 0:
        bottomIndex++;

        int i;
        // The loop shifts occupied slots up by one and stops at bufferCount, so i ends there; for
        // example, with bufferCount 2 and bottomIndex 6, it copies 4→5, 3→4 and 2→3 and then
        // writes at slot 2.
        for (i = bottomIndex - 1; i > bufferCount; i--) {
          if ((wasteCards[i - 1][0] & 1) != 0) {
            wasteCards[i][1] = wasteCards[i - 1][1];
            wasteCards[i][0] = wasteCards[i - 1][0];
          }
        }
        wasteCards[i][1] = heldCard[0];
        wasteCards[i][0] = 1;
        bufferCount++;
        redrawFlag = 1;
        dirtyIndex = 72;
        tickHintTimer();
        drawFrame();
        dragDepth = 0;
        if (autoMoveMode == 1) {
          autoMove = true;
        } else {
          autoMove = false;
        }
        dealMode = 1;
        locked = false;
        break;
      case 1:
      case 3:
      case 2:
        redrawFlag = 1;
        drawX -= 7;
        dirtyIndex = 72;
        drawFrame();
        break;
      case 4:
        heldCard[0] = wasteCards[bufferCount][1];
        dragDepth = 1;
        int j;
        // The i assigned here is unused; only j walks the slots that come after the lifted card.
        for (j = i = bufferCount; j < bottomIndex - 1; j++) {
          wasteCards[j][1] = wasteCards[j + 1][1];
          wasteCards[j][0] = wasteCards[j + 1][0];
        }
        wasteCards[bottomIndex - 1][1] = 0;
        wasteCards[bottomIndex - 1][0] = 0;
        bottomIndex--;
        tickHintTimer();
        dealMode = 0;
    }
    animRemaining--;
  }

  /**
   * Unlocked, it counts down from 5: case 5 saves bottomIndex in frameLimit and empties the
   * counts, cases 4 to 1 paint hand frames 0 to 3, and case 0 restores the counts from frameLimit.
   * Locked, case 0 marks the waste and the counter then rises through the hand frames in reverse
   * until case 5.
   */
  private static void stepSelectPile() {
    switch (animRemaining) {
      case 1:
        drawFrame();
        handSprite.
            paint(screenGraphics, 4 + difficulty * 2, 3, gridWidth2, handY, 0, 0, 0);
        break;
      case 2:
        drawFrame();
        handSprite.
            paint(screenGraphics, 4 + difficulty * 2, 2, gridWidth2, handY, 0, 0, 0);
        break;
      case 3:
        drawFrame();
        handSprite.
            paint(screenGraphics, 4 + difficulty * 2, 1, gridWidth2, handY, 0, 0, 0);
        break;
      case 4:
        drawFrame();
        handSprite.
            paint(screenGraphics, 4 + difficulty * 2, 0, gridWidth2, handY, 0, 0, 0);
        break;
      case 0:
        if (!locked) {
          dirtyIndex = 72;
          drawX = gridWidth2 + offsetX;
          redrawFlag = 1;
          dealMode = 1;
          // Restores the length saved in frameLimit by case 5, so case 5 must run before case 0 in
          // the unlocked order.
          bottomIndex = frameLimit;
          bufferCount = bottomIndex;
        }
        dirtyIndex = 72;
        drawFrame();
        if (!locked) {
          applyTransition(2);
        } else {
          // Mark every occupied waste slot
          for (int i = 0; i < 24; i++) {
            if ((wasteCards[i][0] & 1) != 0) {
              wasteCards[i][0] |= 2;
            } else {
              break;
            }
          }
          bufferCount = 0;
          redrawFlag = 0;
          dirtyIndex = 72;
        }
        break;
      case 5:
        if (!locked) {
          redrawFlag = 0;
          if (gameMode == 6) {
            for (int i = 0; i < 24; i++) {
              if ((wasteCards[i][0] & 1) != 0) {
                wasteCards[i][0] &= ~2;
              } else {
                break;
              }
            }
          } else {
            // Outside gameMode 6, only the first waste slot loses its mark bit.
            wasteCards[0][0] &= ~2;
          }
          frameLimit = bottomIndex;
          bottomIndex = 0;
          bufferCount = 0;
          tickHintTimer();
          dirtyIndex = 72;
        } else {
          dirtyIndex = 72;
          redrawFlag = 1;
          dealMode = 0;
          drawX = gridWidth2 + offsetX + cardWidth + cardSpacing + 4;
          drawY = handY + offsetY;
          dirty = 1;
          drawFrame();
          locked = false;
          applyTransition(2);
        }
    }
    // Counts down normally, up while locked
    if (!locked) {
      animRemaining--;
    } else {
      animRemaining++;
    }
  }

  /**
   * The first call places board2 at drawX,drawY and takes the top card off pile cursor. Middle
   * calls paint board2 over a redrawn frame, and at 1 the card goes back on the same pile with
   * state 3.
   */
  private static void stepMoveToHand() {
    if (animRemaining == animSteps) {
      board2.frameIndex = -1;
      board2.delay = 0;
      board2.setPosition(drawX, drawY);
      board2.setFrame(11 + difficulty * 2);
      redrawFlag = 0;
      dirtyIndex = cursor;
      removeTopCard(cursor);
    } else {
      drawFrame();
      // Resets the clip to the full 176x220 screen, because drawFrame may leave a narrower clip
      // for dirty redraws.
      screenGraphics.setClip(0, 0, 176, 220);
      board2.paint(screenGraphics);
      if (animRemaining == 1) {
        placeHeldCard(cursor);
        board[cursor][columnCount[cursor] - 1][0] = 3;
        dirtyIndex = cursor;
        drawFrame();
      }
      if (animRemaining == 0) {
        redrawFlag = 1;
        drawFrame();
      }
    }
    animRemaining--;
  }

  /**
   * At step 1 the last counted waste slot is uncounted and marked with bit 2, and the step at 0
   * lets the next drawFrame do a full redraw.
   */
  private static void stepBlinkCard() {
    if (animRemaining == animSteps) {
      board2.frameIndex = -1;
      board2.delay = 0;
      board2.setPosition(gridWidth2, handY);
      board2.setFrame(3 + difficulty * 2);
      redrawFlag = 0;
      dirtyIndex = 72;
    } else {
      if (animRemaining == 1) {
        bufferCount--;
        wasteCards[bufferCount][0] |= 2;
        dirty = 1;
        dirtyIndex = 72;
      }
      drawFrame();
      screenGraphics.setClip(0, 0, 176, 220);
      board2.paint(screenGraphics);
      if (animRemaining == 0) {
        redrawFlag = 1;
      }
    }
    animRemaining--;
  }

  private static void stepSlideCards() {
    if (animRemaining == animSteps) {
      board2.frameIndex = -1;
      board2.delay = 0;
      board2.setPosition(gridWidth2, handY);
      board2.setFrame(4 + difficulty * 2);
      redrawFlag = 0;
      removeTopCard(72);
      // Skipping two steps makes the run shorter; for example, with animSteps 6 the counter goes
      // 6→4, and after the decrement it paints at 3, 2 and 1 and finishes at 0.
      animRemaining -= 2;
      dirtyIndex = 72;
    }
    if (animRemaining == 0) {
      redrawFlag = 1;
      dealMode = 1;
      drawX = gridWidth2 + offsetX;
      locked = false;
      placeHeldCard(72);
      bufferCount++;
      tickHintTimer();
      dirtyIndex = 72;
      drawFrame();
    } else {
      drawFrame();
      screenGraphics.setClip(0, 0, 176, 220);
      board2.paint(screenGraphics);
    }
    animRemaining--;
  }


  /**
   * At 7 it tries the move from pile cursor to pile cursorTileY and then reverts it. If the move
   * is allowed, the counter jumps to 2 and the card moves for real over steps 2 and 1. If not, the
   * card is removed and replaced step by step while bottomPanel marks the source and then the
   * target column.
   */
  private static void stepHandOver() {
    if (animRemaining == 7) {
      // Try the move, then undo it
      removeTopCard(cursor);
      placeHeldCard(cursorTileY);
      // gameWon here only holds the result of the trial move and decides which switch runs below.
      gameWon = isMoveAllowed(false);
      removeTopCard(cursorTileY);
      placeHeldCard(cursor);
      if (gameWon) {
        animRemaining = 2;
      }
    }
    if (!gameWon) {
      switch (animRemaining) {
        case 1:
          bottomPanel.frameIndex = -1;
          bottomPanel.setFrame(0);
          // cursorTileY >> 4 selects the column; for example, cursorTileY 32 gives column 2 at
          // backGridX + 2*(cardWidth+cardSpacing).
          bottomPanel.setPosition(backGridX + (cursorTileY >> 4) * (cardWidth + cardSpacing),
              handY + 10);
          break;
        case 2:
          placeHeldCard(cursorTileY);
          dirtyIndex = cursorTileY;
          break;
        case 3:
          removeTopCard(cursorTileY);
          dirtyIndex = cursorTileY;
          break;
        case 4:
          bottomPanel.setPosition(backGridX + (cursorTileY >> 4) * (cardWidth + cardSpacing),
              handY + 10);
          placeHeldCard(cursorTileY);
          dirtyIndex = cursorTileY;
          break;
        case 7:
          bottomPanel.frameIndex = -1;
          bottomPanel.setFrame(1);
          layoutCard(cursor);
          bottomPanel.setPosition(cardX, bonusCount2);
          playSound(4);
          // falls through
        case 5:
          removeTopCard(cursor);
          dirtyIndex = cursor;
          break;
        case 6:
          placeHeldCard(cursor);
          dirtyIndex = cursor;
          break;
      }
    } else {
      switch (animRemaining) {
        case 2:
          removeTopCard(cursor);
          dirtyIndex = cursor;
          break;
        case 1:
          placeHeldCard(cursorTileY);
          dirtyIndex = cursorTileY;
      }
    }
    // Partial redraws are used during the animation, and the flag is set back to 1 after painting
    // so later frames redraw fully.
    if (animRemaining < 9) {
      redrawFlag = 0;
    }
    drawFrame();
    screenGraphics.setClip(0, 0, 176, 220);
    board2.paint(screenGraphics);
    if (!gameWon) {
      bottomPanel.paint(screenGraphics);
    }
    redrawFlag = 1;
    animRemaining--;
  }

  /**
   * At 10 it records the move for undo, lifts bonusCount cards and works out the deltas toward the
   * corner (147,5). Steps 9 to 3 move the cards, steps 2 and 1 only count down, and at 0 the cards
   * are added to cardOwner and scored.
   */
  private static void stepDealOut() {
    if (animRemaining == 10) {
      pendingX = 147;
      pendingY = 5;
      if (!autoPlay) {
        // cardSuits[0] and cardSuits[1] are stored as the source piles, and stepCollect reads them
        // back to rebuild the start positions.
        moveHistory[moveIndex][0] = cardSuits[0];
        moveHistory[moveIndex][1] = cardSuits[1];
        moveHistory[moveIndex][2] = bonusCount;
        recordMove();
      }
      for (int i = 0; i < bonusCount; i++) {
        takeCard(i);
        drawFrame();
        cardSuits[i] = -1;
      }
      // Per-step movement towards the target corner
      for (int i = 0; i < bonusCount; i++) {
        curX[i] = fromX[i];
        curY[i] = bonusTable[i];
        // Integer division by 7 spreads the flight over the seven moving steps; for example, fromX
        // 21 gives (147-21)/7 = 18 px per step, and any remainder is lost, so a card can stop
        // short of the corner.
        altBuf[i] = (pendingX - fromX[i]) / 7;
        extraBuf[i] = (pendingY - bonusTable[i]) / 7;
      }
      drawFrame();
    } else if (animRemaining > 2) {
        for (int i = 0; i < bonusCount; i++) {
          curX[i] += altBuf[i];
          curY[i] += extraBuf[i];
        }
        drawFrame();
        for (int i = 0; i < bonusCount; i++) {
          drawIcon(screenGraphics, heldCard[i] - 1, curX[i], curY[i], false);
        }
      } else if (animRemaining == 0) {
        for (int i = 0; i < bonusCount; i++) {
          cardOwner[foundationCount++] = heldCard[i];
          // Each card adds cardValues[activeStack] times 10 to the power of difficulty; for
          // example, a value of 5 at difficulty 2 gives 500 per card.
          score += cardValues[activeStack] * power(10, difficulty);
        }
        // During autoPlay, the sound is skipped only for the last item.
        if (autoPlay == false || autoPlay && cursorX2 < itemCount - 1) {
          playSound(4);
        }
        dirtyIndex = 80;
        dragIndex = 1;
        drawFrame();
      }
    animRemaining--;
  }

  /**
   * Reverses stepDealOut using the entry at moveHistory[moveIndex]. The cards start at the corner,
   * fly back along the deltas in reverse, are put back on their recorded piles, and their score is
   * taken off again.
   */
  private static void stepCollect() {
    if (animRemaining == 10) {
      pendingX = 147;
      pendingY = 5;
      for (int i = 0; i < moveHistory[moveIndex][2]; i++) {
        int index1;
        // The first card comes from pile slot 0 of the record and every later card from slot 1.
        if ((index1 = moveHistory[moveIndex][i == 0 ? 0 : 1]) < boardSize) {
          // For tableau piles the x shifts 12 px left and the y 12 px down per card already in the
          // column; for example, index 3 with 2 cards gives x = 78+36-24 = 90.
          fromX[i] = 78 + index1 * 12 - (columnCount[index1] * 12);
          bonusTable[i] = baseY + index1 * 12 + (columnCount[index1] * 12);
        } else {
          fromX[i] = gridWidth2 + (index1 == 72 ? cardWidth + cardOffsetX : 0);
          bonusTable[i] = handY;
        }
      }
      for (int i = 0; i < moveHistory[moveIndex][2]; i++) {
        // The last n entries of cardOwner are the cards of this move, and foundationCount is
        // reduced by n just after.
        heldCard[i] = cardOwner[foundationCount + i - moveHistory[moveIndex][2]];
        curX[i] = pendingX;
        curY[i] = pendingY;
        altBuf[i] = (pendingX - fromX[i]) / 7;
        extraBuf[i] = (pendingY - bonusTable[i]) / 7;
      }
      foundationCount -= moveHistory[moveIndex][2];
      dirtyIndex = 80;
      drawFrame();
    } else if (animRemaining > 2) {
        for (int i = 0; i < moveHistory[moveIndex][2]; i++) {
          curX[i] -= altBuf[i];
          curY[i] -= extraBuf[i];
        }
        drawFrame();
        for (int i = 0; i < moveHistory[moveIndex][2]; i++) {
          drawIcon(screenGraphics, heldCard[i] - 1, curX[i], curY[i], false);
        }
       } else if (animRemaining == 0) {
         for (int i = 0; i < moveHistory[moveIndex][2]; i++) {
           placeCard(moveHistory[moveIndex][i == 0 ? 0 : 1], i);
           drawFrame();
           score -= cardValues[activeStack] * power(10, difficulty);
         }
         dragIndex = 1;
         drawFrame();
         locked = false;
       }
    animRemaining--;
  }

  /**
   * The steps run from 4 to 0: step 4 picks the top card of lastPile, step 3 sets its state to 0
   * and redraws only that pile, and step 1 sets the state back to 1. When locked, step 1 also
   * undoes a recorded move whose two piles are the same and not 72.
   */
  private static void stepHighlight() {
    switch (animRemaining) {
      case 3:
        board[lastPile][cursorDrawX][0] = 0;
        dirtyIndex = lastPile;
        drawFrame();
        // dirtyIndex -1 ends the single-pile redraw before the next frame.
        dirtyIndex = -1;
        break;
      case 0:
        drawFrame();
        break;
      case 1:
        if (!locked) {
          board[lastPile][cursorDrawX][0] = 1;
        } else {
          locked = false;
          board[lastPile][cursorDrawX][0] = 1;
          if (moveHistory[moveIndex][1] == moveHistory[moveIndex][0] &&
              moveHistory[moveIndex][0] != 72) {
            undoMove();
          }
        }
        dirtyIndex = lastPile;
        drawFrame();
        dirtyIndex = -1;
        break;
      case 4:
        cursorDrawX = columnCount[lastPile] - 1;
        break;
      case 2:
        drawFrame();
    }
    animRemaining--;
  }

  /**
   * A queued screen is entered with its countdown loaded from lineSpacing. Otherwise the animation
   * state is cleared, the menu goes back to 2, and the cursor is moved to pile cursor.
   */
  private static void endTurn() {
    if (nextState != 2) {
      screenId = nextState;
      animRemaining = lineSpacing;
      nextState = 2;
      stateChanged = true;
    } else {
      animFrame3 = 0;
      animRemaining = -1;
      firstDeal = 1;
      dragIndex = 1;
      setMenu(2);
      stateChanged = true;
      redrawFlag = 1;
      cursorTileY = cursor;
      moveCursor2(cursor);
      drawFrame();
      dirtyIndex = -1;
        if (autoPlay) {
          bannerDirty = true;
        }
    }
  }

  /**
   * Each step gets a slice of 176/(steps+1) px, clamped to the screen width, and the fill shades
   * from orange toward yellow. For example, steps 3 and index 1 give right = 88, where the green
   * value is 119+63 = 182.
   */
  private static void drawProgressBar(Graphics graphics, int index, int steps, int y) {
    graphics.setColor(0xffffff);
    int width, right;
    if ((right = (width = 176 / (steps + 1)) * (index + 1)) > 176) {
      right = 176;
    }
    // The loop is inclusive, so right+1 vertical lines, each 8 px tall, are drawn.
    for (int x = 0; x <= right; x++) {
      graphics.setColor(0xff, 119 + (126 * x / 176), 0);
      graphics.drawLine(x, y, x, y + 7);
    }
  }

  private static void drawButton(Graphics graphics, Sprite label,
                                 int colorIndex, String text, int x, int y, int arrowOffset, boolean arrowRight, int align) {
    drawLabelButton(graphics, label, colorIndex, text, x, y, arrowOffset, arrowRight, align, 0);
  }

  /**
   * The box is the text frame plus 14 px in each direction. Bits 8 and 2 of align place it
   * right-aligned or centred in x, and bits 32 and 1 place it bottom-aligned or centred in y. The
   * chip sits at the bottom-right corner, or at the left edge at y+arrowOffset, and pressed picks
   * chip frame 1 or 2.
   */
  private static void drawLabelButton(Graphics graphics, Sprite label,
                                      int colorIndex, String text, int x, int y, int arrowOffset,
                                      boolean arrowRight, int align, int pressed) {
    int frame = 0;
    label.setText(text);
    label.colorIndex = colorIndex;
    int w = Sprite.frameWidth + 14;
    int h = Sprite.frameHeight + 14;
    int bx, by, arrowX, arrowY;
    if ((align & 8) != 0) {
      bx = x - w;
    } else if ((align & 2) != 0) {
      bx = x - (w >> 1);
    } else {
      bx = x;
    }
    if ((align & 32) != 0) {
      by = y - h;
    } else if ((align & 1) != 0) {
      by = y - (h >> 1);
    } else {
      by = y;
    }
    if (arrowRight) {
      arrowX = bx + w - arrowOffset;
      arrowY = by + h - 1;
    } else {
      arrowX = bx;
      arrowY = y + arrowOffset;
    }
    graphics.setColor(0x000000);
    // The black rounded rectangle under a 1 px inset fill leaves a thin outline.
    graphics.fillRoundRect(bx, by, w, h, 21, 21);
    graphics.setColor(0xffffe5);
    graphics.fillRoundRect(bx + 1, by + 1, w - 2, h - 2, 21, 21);
    label.drawText(graphics, text, bx + (w >> 1), by + (h >> 1), 3);
    if (arrowRight) {
      if (pressed != 0) {
        frame = 1;
      }
      chipSprite.paint(graphics, 1, arrowX, arrowY, frame, 0, 0);
    } else {
      if (pressed != 0) {
        frame = 2;
      }
      chipSprite.paint(graphics, 0, arrowX, arrowY, frame, 0, 0);
    }
  }

  private static void drawPanel(int x, int y, int width, int height) {
    drawPanel(x, y, width, height, false);
  }

  private static void drawPanel(int x, int y, int width, int height, boolean patterned) {
    if (patterned) {
      fillPatternRect(x, y, width, height);
    } else {
      screenGraphics.setColor(0x6e4a9c);
      screenGraphics.fillRect(x, y, width, height);
    }
    screenGraphics.setColor(0x9cbde7);
    // drawRect covers width+1 by height+1 pixels, so the outline runs one pixel past the fill on
    // the right and bottom.
    screenGraphics.drawRect(x, y, width, height);
  }

  // Fills the rectangle with a translucent colour, 10 rows at a time
  private static void fillPatternRect(int x, int y, int width, int height) {
    int zero = 0;
    int bandSize;
    int[] band = new int[bandSize = width * 10];
    int argb = makeArgb(192, 0x6e, 0x4a, 0x9c);
    for (int k = 0; k < bandSize; k++) {
      band[k] = argb;
    }
    int row;
    // Draws full 10-row strips while more than 10 rows remain, so the final strip is 1 to 10 rows;
    // for example, height 25 draws rows 0 and 10, then 5 rows at y+20.
    for (row = 0; row < height - 10; row += 10) {
      screenGraphics.drawRGB(band, zero, width, x, y + row, width, 10, true);
    }
    int rest = height - row;
    screenGraphics.drawRGB(band, zero, width, x, y + height - rest, width, rest, true);
  }

  private static int makeArgb(int alpha, int red, int green, int blue) {
    // An alpha of 128 or more makes the packed int negative, which is how drawRGB expects ARGB.
    return (alpha << 24) | (red << 16) | (green << 8) | blue;
  }

  /**
   * mode 1 marks the sprites as unloaded, and loadSprites sets it back to 0.
   */
  private static void releaseSprites() {
    chipSprite = null;
    board2 = null;
    handSprite = null;
    aboutScreen = null;
    croupierView = null;
    croupierSprite = null;
    infoPanel = null;
    cursorSprite = null;
    background = null;
    cardSprites = null;
    bottomPanel = null;
    menuScreen = null;
    cardSetSprite = null;
    cardSetView = null;
    mode = 1;
    System.gc();
  }

  private static void releaseSplash() {
    backgroundImage = null;
    System.gc();
  }

  private static void loadSprites() {
    // The croupier and the info panel are only loaded outside autoPlay, so those fields stay null
    // while autoPlay is on.
    if (autoPlay == false) {
      Object o = null;
      croupierSprite = new Sprite();
      croupierSprite.load("/croupier0.bsprite", true);
      croupierSprite.init();
      croupierView = new Cursor(croupierSprite);
      croupierView.setPosition(0, 220);
      cursorSprite = new Sprite();
      cursorSprite.load("/zzz.bsprite", true);
      infoPanel = new Cursor(cursorSprite);
      infoPanel.frameIndex = -1;
      infoPanel.loopCount = -1;
      infoPanel.setFrame(0);
      infoPanel.setPosition(30, 135);
    }

    handSprite = new Sprite();
    handSprite.load("/hand.bsprite", true);
    handSprite.init();
    board2 = new Cursor(handSprite);
    aboutScreen = new Sprite();
    aboutScreen.load("/backgrounds.bsprite", true);
    aboutScreen.init();
    background = new Sprite();
    background.load("/ingame_menu.bsprite", true);
    cardSprites = new Sprite();
    cardSprites.load("/zoomin.bsprite", true);
    menuScreen = new Sprite();
    menuScreen.load("/particles.bsprite", true);
    menuScreen.init();
    bottomPanel = new Cursor(menuScreen);

    cardSetSprite = new Sprite();
    cardSetSprite.load("/cardset.bsprite",
        true);
    cardSetSprite.init(0, 0, 0xffffffff);
    cardSetView = new Cursor(cardSetSprite);
    mode = 0;
  }

  private static void loadSplash() {
    // The image is loaded only once; if loading fails, backgroundImage stays null and nothing is
    // drawn.
    if (backgroundImage == null) {
      try {
        backgroundImage = Image.createImage("/PSOL/splash.png");
      } catch (Exception ignore) {
      }
    }
    if (backgroundImage != null) {
      bufferGraphics.setClip(0, 0, 176, 220);
      bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
    }
  }

  /**
   * Each entry is a random 0 to 49, plus 20 per layer, plus the squared distance of the row from
   * row 10; for example, layer 2, row 4 gives 76 to 125, so the middle rows start widest.
   */
  private static void initParticles() {
    int index = 0;
    for (int col = 0; col < 8; col++) {
      for (int row = 0; row < 20; row++) {
        int dist;
        if ((dist = row - 10) < 0) {
          dist = -dist;
        }
        int sq = dist * dist;
        // A new Random seeded by the clock is made for every row, so rows built within the same
        // millisecond get the same random parts.
        random = new Random(System.currentTimeMillis());
        frameBuffer[index++] = (Math.abs(random.nextInt() % 50) + col * 20) + sq;
        frameBuffer[index++] = (Math.abs(random.nextInt() % 50) + col * 20) + sq;
        random = null;
      }
    }
  }

  /**
   * count layers must not exceed the 8 filled by initParticles or the length of colorTable2. Each
   * row spans from its first offset to 176 minus its second, and widens by 10 px on each side per
   * unit of offset; for example, offsets 60 and 80 at offset 2 give x 40 to 116.
   */
  private static void drawParticles(int count, int offset, Graphics graphics) {
    int index = 0;
    for (int layer = 0; layer < count; layer++) {
      graphics.setColor(colorTable2[layer]);
      for (int row = 0; row < 20; row++) {
        int x1 = frameBuffer[index++] - offset * 10;
        int x2 = 176 - frameBuffer[index++] + offset * 10;
        // Rows whose ends cross are skipped, so the lines only appear as offset grows.
        if (x1 < x2) {
          graphics.drawLine(x1, 0x66 + row, x2, 0x66 + row);
        }
      }
    }
  }
}
