/*
 * Runs the card-table logic of a solitaire game through static state that every method shares: the
 * tableau, foundations, stock and free-cell arrays, plus the held-card count and the cursor
 * columns. updateHint and drawHint pick a tip for the current selection and draw it. The
 * navigation helpers turn a starting index into the next column id for the cursor. dropCards,
 * handleDrop and drawFromStock check a move with computeDropValidity, record it in moveHistory, and
 * hand the result to dispatchEvent or setScene. resetDeck must run before drawRandomCard deals,
 * and layoutColumn and computeCellPosition turn column contents into screen geometry.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Card encoding: low 4 bits (0xf) hold the rank, bit 0x10 the colour.
// Slot flags: bit 1 marks a present card, bit 2 a face-up card.
// Column ids: 0..cellCount-1 tableau, (i << 4) + 8 foundations, 72 stock,
// 73 waste, 74..77 free cells.
public final class GameScreen extends GameCanvas
  implements Runnable
{
  public static int selectGameFrame = 0;
  public static boolean enableAnimations = true;
  public static Image backgroundImage;
  public static boolean soundEnabled = false;
  public static int currentTrack = -1;
  public static Player musicPlayer = null;
  public static int[] trackLengths = new int[8];
  public static int[] soundOffsets = new int[8];
  public static boolean showDebugInfo = false;
  public static int totalGames = 0;
  public static int musicVolume = 0;
  public static boolean repaintRequested = true;
  public static int returnScreen = 2;
  public static int gameTime;
  public static int scoreExponent;
  public static int frameCount;
  public static boolean lockInputAll;
  public static boolean movedToFoundation;
  public static boolean undoing;
  public static boolean autoMoveSelect;
  public static boolean moveRejected;
  public static boolean paused;
  public static boolean vibrationEnabled;
  public static Sprite fontSprite;
  public static Sprite selectGameSprite;
  public static SpriteAnim selectGameAnim;
  public static String[] labels;
  public static int gameMode;
  public static Image splashTopImage;
  public static Image cursorImage = null;
  public static int levelIndex;
  public static int[] payouts;
  public static int viewY;
  public static int viewX;
  public static GloftPSOL midlet;
  public static int cursorX;
  public static int cursorY;
  public static int selectionStart;
  public static int selectionEnd;
  /**
   * Move log: row historyIndex holds source column, target column and card count, written just before
   * nextTurn.
   */
  public static int[][] moveHistory;
  public static int historyCount;
  public static int historyIndex;
  /**
   * Card count per foundation, indexed by foundation number (column id >> 4).
   */
  public static int[] foundationSizes;
  /**
   * Card count per tableau column; the top card sits at index columnSizes[col] - 1.
   */
  public static int[] columnSizes;
  /**
   * One entry per card index 0..51: true while that card is still undealt.
   */
  public static boolean[] cardUndealt;
  /**
   * Per free cell: [0] holds slot flags and [1] holds the card.
   */
  public static int[][] freeCells;
  /**
   * Stock/waste slots: [0] holds flags and [1] holds the card; handIndex and handSize index into
   * it.
   */
  public static int[][] cardStack;
  /**
   * Indexed [column][slot][0 = flags, 1 = card], with 21 slots per column.
   */
  public static int[][][] tableau;
  public static int cellCount;
  public static int[][][] foundations;
  public static int[] discardCards;
  /**
   * Element 0 is the bottom card of the held group, which is the one matched against a target's
   * top card.
   */
  public static int[] heldCards;
  public static int freePlaces;
  public static int selectionCount;
  public static int[] selectedPiles;
  public static int handIndex;
  public static int handSize;
  /**
   * Pixel height of each column as laid out, capped at 75 by layoutColumn.
   */
  public static int[] columnOffsets;
  /**
   * Number of cards per column that did not fit in the capped height; nonzero triggers hint 4.
   */
  public static int[] columnOverflow;
  /**
   * Length of the ordered face-up run at the bottom of each column, counted from the top card
   * down.
   */
  public static int[] runLengths;
  public static Random random;
  /**
   * Number of cards still undealt; it is the modulus used by drawRandomCard.
   */
  public static int cardsRemaining;
  public static int dealPhase;
  public static int loadProgress;
  public static int stockDelay;
  public static int foundationBonus;
  public static int tutorialStep;
  /**
   * Number of cards currently held; 0 means nothing is picked up.
   */
  public static int heldCount;
  public static int hideHiddenCover;
  public static int actionMode;
  public static int activeColumn;
  public static int targetColumn;
  public static int cellX;
  public static int cellY;
  public static int sourcePile;
  public static int dealCount;
  public static int scoreValue;
  public static int comboLevel;
  public static int menuSelectLockTimer;
  public static int cellWidth;
  public static int stackBaseHeight;
  public static int cardGap;
  public static int boardOriginX;
  public static int baseY;
  public static int freeCellY;
  public static int boardX;
  public static int boardY;
  public static int hintType;
  public static int moveTimer;
  /**
   * Per-hint display counters indexed by hintType, allocated lazily by drawHint.
   */
  public static int[] hintTimers;
  public static boolean revealOnUndo;

  // Picks the hint to show for the current game mode and selection.
  public static final void updateHint() {
    // While all input is locked no hint is shown.
    if (lockInputAll) {
      hintType = -1;
      return;
    }

    // Modes other than 10 and 8 are tested in priority order, and the first matching rule returns.
    if (gameMode != 10 && gameMode != 8) {
      // Hint 0 is set without returning, so any later rule that matches replaces it.
      if (tutorialStep == 3) {
        hintType = 0;
      }

      if (heldCount < 1 && findAutoMove(false)) {
        hintType = 1;
        return;
      }

      // With nothing held, look at the two top cards of the target column to see whether the top
      // one already continues the sequence.
      if (
        targetColumn < cellCount &&
        columnSizes[targetColumn] > 1 &&
        heldCount == 0
      ) {
        int last = columnSizes[targetColumn] - 1;
        int prev = columnSizes[targetColumn] - 2;

        if ((tableau[targetColumn][last][0] & 2) != 0) {
          // Example: a rank-6 top card on a rank-7 card with a different 0x10 bit matches and
          // gives hint 2.
          if (
            (tableau[targetColumn][last][1] & 0xf) == (tableau[targetColumn][prev][1] & 0xf) - 1 &&
            (tableau[targetColumn][last][1] & 0x10) != (tableau[targetColumn][prev][1] & 0x10)
          ) {
            hintType = 2;
            return;
          }
        } else if (heldCount < 1) {
          // The top card is face-down, so hint 6 is offered.
          hintType = 6;
          return;
        }
      }

      // Holding cards with the cursor back on their source column, where the held bottom card
      // would fit on the target's top card.
      if (
        targetColumn < cellCount &&
        gameMode != 10 &&
        gameMode != 8 &&
        activeColumn >= 0 &&
        activeColumn < cellCount &&
        activeColumn == sourcePile &&
        columnSizes[targetColumn] > 0 &&
        heldCount > 0
      ) {
        int last = columnSizes[targetColumn] - 1;

        if (
          (heldCards[0] & 0xf) == (tableau[targetColumn][last][1] & 0xf) - 1 &&
          (heldCards[0] & 0x10) != (tableau[targetColumn][last][1] & 0x10)
        ) {
          hintType = 3;
          return;
        }
      }

      // The column has overflowed past the visible height (see layoutColumn).
      if (targetColumn < cellCount && heldCount < 1 && columnOverflow[targetColumn] > 0) {
        hintType = 4;
        return;
      }

      if (
        (
          targetColumn < cellCount ||
          targetColumn == 72 &&
          dealCount == 0
        ) &&
        heldCount < 1
      ) {
        hintType = 5;
        return;
      }

      if (targetColumn == 72 && dealCount != 0) {
        hintType = 6;
        return;
      }

      // The same fit test as above, but the cursor is on a column other than the source.
      if (
        targetColumn < cellCount &&
        gameMode != 10 &&
        gameMode != 8 &&
        activeColumn >= 0 &&
        activeColumn < cellCount &&
        activeColumn != sourcePile &&
        columnSizes[targetColumn] > 0 &&
        heldCount > 0
      ) {
        int last = columnSizes[targetColumn] - 1;

        if (
          (heldCards[0] & 0xf) == (tableau[targetColumn][last][1] & 0xf) - 1 &&
          (heldCards[0] & 0x10) != (tableau[targetColumn][last][1] & 0x10)
        ) {
          hintType = 7;
          return;
        }
      }

      // Hint 0 stays when no later rule matched.
      if (tutorialStep == 3) {
        return;
      }
    } else if (gameMode == 10) {
      if (
        targetColumn == 72 &&
        dealCount != 0
      ) {
        hintType = 6;
        return;
      }

      // Mode 10: selectedPiles[0] names the column of the first chosen card; any id outside the
      // tableau reads the stock card at handIndex instead.
      if (
        (
          targetColumn < cellCount ||
          targetColumn == 72 &&
          dealCount == 0
        ) &&
        selectionCount != 0
      ) {
        int num = selectedPiles[0];
        int base = 0;

        int cardVal;
        if (num < cellCount) {
          int last = (columnSizes[num] - 1);

          cardVal = (tableau[num][last][1] & 0xf);
        } else {
          cardVal = (cardStack[handIndex][1] & 0xf);
        }

        int topVal;
        if (targetColumn < cellCount) {
          int last = (columnSizes[targetColumn] - 1);

          topVal = (tableau[targetColumn][last][1] & 0xf);
        } else {
          topVal = (cardStack[handIndex][1] & 0xf);
        }

        // Two cards adding up to 13 can be paired
        if ((topVal + cardVal) == 13) {
          hintType = 5;

          return;
        }
      }

      // No pair was found, so the fallback is hint 9 on a tableau column or the waste (73).
      if (
        (
          targetColumn < cellCount ||
          targetColumn == 73
        ) &&
        selectionCount != 0
      ) {
        hintType = 9;
        return;
      }
    } else if (gameMode == 8) {
      if (
        targetColumn == 72 &&
        dealCount != 0
      ) {
        hintType = 6;
        return;
      }

      if (targetColumn < cellCount) {
        int last = (columnSizes[targetColumn] - 1);

        // Mode 8: the stock card must be one rank above or below the column's top, so a 5 fits on
        // a 4 or a 6; with handIndex 0 the stock counts as empty.
        if (
          (handIndex > 0)                           &&
          (last >= 0)                               &&
          (
            ((cardStack[handIndex][1] & 0xf) == ((tableau[targetColumn][last][1] & 0xf) - 1)) ||
            ((cardStack[handIndex][1] & 0xf) == ((tableau[targetColumn][last][1] & 0xf) + 1))
          )
        ) {
          hintType = 8;

          return;
        }
      }
    }

    // Every path that found no match ends with no hint.
    hintType = -1;
  }

  // Shows the hint
  public static final void drawHint(Graphics g) {
    if (hintType == -1) {
      return;
    }
    // Ten counters cover hint ids 0..9.
    if (hintTimers == null) {
      hintTimers = new int[10];
    }

    // The counter rises only on the frame where moveTimer equals 16, so one showing counts once
    // rather than every frame.
    if (moveTimer == 16) {
      hintTimers[hintType]++;
    }

    // Each hint is shown a limited number of times
    if (hintTimers[hintType] > 5) {
      return;
    }

    g.setClip(0,0,128,160);
    g.setColor(0xffffef);
    g.fillRect(55,120,72,20);
    g.setColor(0x000000);
    g.drawRect(55,120,71,19);
    fontSprite.palette = 0;
    // Hint texts are stored at string table index 128 + hintType.
    fontSprite.drawString(
      g, labels[128 + hintType].toUpperCase(), 91,130,
      3
    );
  }

  public static final void init(GloftPSOL midlet2) {
    // Kept for the getAppProperty calls that later build versioned strings.
    midlet = midlet2;

    repaintRequested = false;

    ((MIDlet) midlet).getAppProperty("MIDlet-Version");

    // A failure at any load step is swallowed, which leaves that field and every later one in the
    // try block null.
    try {
      splashTopImage = Image.createImage("/gameloft.png");

      fontSprite = new Sprite("/font_small.bsprite");
      fontSprite.charSpacing = 2;

      labels = loadStrings("/str.bin");
    } catch (Exception e) {}

    // Startup hands off to event 1 whether or not loading succeeded.
    dispatchEvent(1);
  }

  // Reads a string table: a count, then length-prefixed entries.
  // '|' becomes a line break, '^' becomes 0x01 and '~' becomes a tab
  // followed by the MIDlet version appended to the entry.
  public static final String[] loadStrings(String idFileName) {
    String[] strings = null;
    int value = 0;
    int offset = 0;
    boolean newVersionInserted = false;

    try {
      // getClass() on a String gives String.class, so the absolute path resolves from the resource
      // root.
      InputStream is2 = idFileName.getClass().getResourceAsStream(idFileName);

      byte[] data = new byte[2];
      is2.read(data);

      int numStrings;
      // The first two bytes give the entry count, decoded by readShortLE.
      strings = new String[numStrings = readShortLE(data)];

      for (int i = 0; i < numStrings; i++) {
        byte[] data2 = new byte[2];

        is2.read(data2);

        int length;
        byte[] data3 = new byte[length = readShortLEAt(data2, 0)];

        is2.read(data3);

        StringBuffer strOut;

        (strOut = new StringBuffer()).setLength(length);

        for (int j = 0; j < length; j++) {
          if (data3[j] == 0x7c) {
            data3[j] = 0xa;
          } else if (data3[j] == 0x5e) {
            data3[j] = 0x1;
          } else if (data3[j] == 0x7e) {
            newVersionInserted = true;
            data3[j] = 0x9;
          }

          strOut.setCharAt(j,(char)data3[j]);
        }

        strings[i] = strOut.toString();
        // The flag is cleared after each entry, so only entries that contained '~' get the version
        // appended.
        if (newVersionInserted) {
          strings[i] = new StringBuffer()
          .append(strings[i])
          .append(((MIDlet)GloftPSOL.instance).getAppProperty("MIDlet-Version")).toString();

          newVersionInserted = false;
        }
      }

      is2.close();
    } catch (Exception e) {}

    return strings;
  }

  public static final void loadSelectGame() {
    int step = 0;
    Object loaded = null;
    try {
      // The lock image is loaded once and kept across later calls.
      if (cursorImage == null) {
        cursorImage = Image.createImage("/lock.png");
      }

      drawSplash();

      selectGameSprite = new Sprite();
      selectGameSprite.load("/selectgame.bsprite", true, false);

      selectGameAnim = new SpriteAnim(selectGameSprite);

      selectGameAnim.setAnim(27, 20);

      backgroundImage = Image.createImage("/ig_new");

      selectGameFrame = 0;
      return;
    } catch (Exception e) {
      System.gc();

      loadProgress++;
      return;
    }
  }

  public static final void updateMenuSelectLock() {
    stockCheck: {
      // Each call decrements the timer; when it drops below 1, the stock slots 23 down to 0 are
      // scanned for a face-up card (flag 2).
      if (--menuSelectLockTimer < 1) {
        int i = 24;
        do {
          if (--i < 0) {
            break stockCheck;
          }
        } while ((cardStack[i][0] & 2) != 2);
        // A face-up card was found, so the timer is held at 1 and the scan repeats on the next
        // call.
        menuSelectLockTimer = 1;
      }
    }

    // The timer is forced to 0 when handIndex has reached handSize, whatever the scan found.
    if (handIndex == handSize) {
      menuSelectLockTimer = 0;
    }
  }

  // Previous non-empty foundation before the given one
  public static final int prevFilledFoundation(int col) {
    int result = -1;
    int i;

    // A foundation counts as filled when slot 0 carries the present flag.
    for (i = (col - 1); (i >= 0) && ((foundations[i][0][0] & 1) == 0); i--) {}

    if (i > -1) {
      // For example, foundation 2 becomes column id (2 << 4) + 8 = 40.
      result = (i << 4) + 8;
    }

    return result;
  }

  // Next non-empty foundation starting at the given one
  public static final int nextFilledFoundation(int n) {
    int result = -1;
    int i;

    // The search starts at n itself and returns -1 when foundations n..3 are all empty.
    for (i = n; (i < 4) && ((foundations[i][0][0] & 1) == 0); i++) {}

    if (i < 4) {
      result = (i << 4) + 8;
    }

    return result;
  }

  public static final int prevFreeCellOrFoundation(int n) {
    int found = 0;
    int i;

    // Searches the free cells below n for an occupied one.
    for (i = (n - 1); (i >= 0) && ((freeCells[i][0] & 1) == 0); i--) {}

    int column;
    if (i > -1) {
      column = 74 + i;
    } else {
      // With no occupied cell below n, this falls back to the highest filled foundation (indices 3
      // down to 0), or -1.
      column = prevFilledFoundation(4);
    }

    return column;
  }

  public static final int prevEmptyFreeCell(int n) {
    // The default 56 is the column id of foundation 3 ((3 << 4) + 8), used when no empty cell lies
    // below n.
    int column = 56;
    int i;

    for (i = (n - 1); (i >= 0) && ((freeCells[i][0] & 1) != 0); i--) {}

    if (i > -1) {
      column = 74 + i;
    }

    return column;
  }

  public static final int nextFreeCellOrFoundation(int n) {
    int found = 0;
    int i;

    for (i = n; (i < 4) && ((freeCells[i][0] & 1) == 0); i++) {}

    int column;
    if (i < 4) {
      column = 74 + i;
    } else {
      column = nextFilledFoundation(0);
    }

    return column;
  }

  public static final int nextEmptyFreeCell(int n) {
    // The default 8 is the column id of foundation 0, used when cells n..3 are all occupied.
    int column = 8;
    int i;

    for (i = n; (i < 4) && ((freeCells[i][0] & 1) != 0); i++) {}

    if (i < 4) {
      column = 74 + i;
    }

    return column;
  }

  public static final int prevSelectableColumn(int n) {
    int i;

    // The scan assumes seven columns. Column 6 stops the scan when it is non-empty; columns 0..5
    // stop it when slot 0 is present and the next column is shorter. Example: sizes 3,5,2 with n =
    // 1 returns 1, since 2 < 5.
    for (
      i = n;
      i >= 0 &&
      (i != 6 || columnSizes[i] <= 0) &&
      (i >= 6 || (tableau[i][0][0] & 1) == 0 || columnSizes[i + 1] >= columnSizes[i]);
      i--
    ) {}

    if (i > -1) {
      return i;
    }

    return -1;
  }

  public static final int nextSelectableColumn(int n) {
    int i;

    // The same test as prevSelectableColumn, scanning upward; -1 means no column from n to 6
    // qualifies.
    for (
      i = n;
      i < 7 &&
      (i >= 6 || (tableau[i][0][0] & 1) == 0 || columnSizes[i + 1] >= columnSizes[i]) &&
      (i != 6 || columnSizes[i] <= 0);
      i++
    ) {}

    if (i < 7) {
      return i;
    }

    return -1;
  }

  // Picks up cards from the active column or drops the held ones on it.
  public static final void dropCards() {
    // With nothing held, the active column becomes both source and target, and the pick-up is sent
    // as event 7, or as event 13 when the column is empty.
    if (heldCount == 0) {
      sourcePile = targetColumn = activeColumn;

      if (
        (activeColumn >= 0) &&
        (activeColumn < cellCount)
      ) {
        int last;
        if ((last = columnSizes[activeColumn] - 1) < 0) {
          dispatchEvent(13);

          return;
        }

        if (gameMode == 8) {
          sourcePile = activeColumn;
        }

        dispatchEvent(7);

        return;
      }

      dispatchEvent(7);

      return;
    }

    // computeDropValidity is called even for this check and can add score as a side effect. A
    // refused drop swaps target and active, flags the rejection, and moves the focus back to the
    // source.
    if ((computeDropValidity() <= 0) && (!undoing)) {
      int tempCol = targetColumn;

      targetColumn = sourcePile;
      activeColumn = tempCol;

      moveRejected = true;

      focusColumn(sourcePile);

      setScene(1);

      return;
    }

    if (heldCount == 1) {
      actionMode = 0;

      // A move is logged only when it was not forced by a lock, the auto-select flag is set, the
      // card leaves its source, and no animation runs; the flag is cleared so the move is logged
      // once.
      if ((!lockInputAll) && (autoMoveSelect) && (sourcePile != targetColumn) && (!undoing)) {
        autoMoveSelect = false;

        moveHistory[historyIndex][0] = sourcePile;
        moveHistory[historyIndex][1] = targetColumn;
        moveHistory[historyIndex][2] = heldCount;

        nextTurn();

        revealOnUndo = false;
      }

      dispatchEvent(8);

      return;
    }

    int last;
    if ((last = columnSizes[activeColumn] - 1) < 0) {
      // Marks the target as empty before the multi-card drop.
      hideHiddenCover = 1;
    }

    // actionMode 1 marks a multi-card drop, which is sent as event 10; single cards above use mode
    // 0 and event 8.
    actionMode = 1;

    if ((!lockInputAll) && (autoMoveSelect) && (sourcePile != targetColumn) && (!undoing)) {
      autoMoveSelect = false;

      moveHistory[historyIndex][0] = sourcePile;
      moveHistory[historyIndex][1] = targetColumn;
      moveHistory[historyIndex][2] = heldCount;

      nextTurn();

      revealOnUndo = false;
    }

    dispatchEvent(10);
  }

  public static final void handleDrop(boolean selectedOrHidden) {
    if (selectedOrHidden) {
      if (heldCount < 1) {
        dropCards();

        return;
      }

      int last;

      // Finds the topmost face-up card in the active column, or -1 when there is none.
      for (last = (columnSizes[activeColumn] - 1); (last > -1) && ((tableau[activeColumn][last][0] & 2) == 0); last--) {}

      // In mode 9, holding freePlaces + 1 cards cancels the drop as event 2.
      if (
        (gameMode == 9) &&
        ((freePlaces + 1) == heldCount)
      ) {
        actionMode = 0;

        dispatchEvent(2);

        return;
      }

      if (
        (last >= 0) &&
        ((heldCards[0] & 0xf) == ((tableau[activeColumn][last][1] & 0xf) - 1)) &&
        ((heldCards[0] & 0x10) != (tableau[activeColumn][last][1] & 0x10))
      ) {
        // When the matched card is the lowest face-up one (slot 0, or a face-down card beneath
        // it), the cover is hidden and the mode is reset.
        if (
          (last == 0) ||
          ((tableau[activeColumn][(last - 1)][0] & 2) == 0)
        ) {
          hideHiddenCover = 1;
          actionMode = 0;
        }

        dispatchEvent(9);

        return;
      }

      actionMode = 0;

      dispatchEvent(2);

      return;
    }

    if (heldCount > 1) {
      int last;

      // Slot 20 is the last of the 21 tableau slots, so the scan covers the whole column.
      for (last = 20; (last > -1) && ((tableau[activeColumn][last][0] & 2) == 0); last--) {}

      if (last < 0) {
        hideHiddenCover = 1;
      }

      actionMode = 0;

      dispatchEvent(10);

      return;
    }

    dropCards();
  }

  // Turns a card from the stock, or starts another pass over it.
  public static final void drawFromStock() {
    playMusic(3);

    int idx;

    // With handSize 0 no card can be turned and only stockDelay is reset.
    if ((idx = handSize - 1) > -1) {
      // The card below the hand top is face-down and the stock still has cards, so the next card
      // is turned (event 4) and logged as a 72-to-72 move of 0 cards.
      if (((cardStack[idx][0] & 2) == 0) && (handIndex > 0)) {
        if (!lockInputAll) {
          moveHistory[historyIndex][0] = 72;
          moveHistory[historyIndex][1] = 72;
          moveHistory[historyIndex][2] = 0;

          nextTurn();
        }

        dispatchEvent(4);
      } else if (handIndex < 1) {
        // An empty stock is restarted only in mode 7, or in mode 10 while comboLevel is below 2.
        // So in mode 10, comboLevel goes 0 to 1 to 2 and then further restarts are refused.
        if (
          (gameMode == 7) ||
          (
            (gameMode == 10) &&
            (comboLevel < 2)
          )
        ) {
          if (!lockInputAll) {
            moveHistory[historyIndex][0] = 72;
            moveHistory[historyIndex][1] = 72;
            // A count of 1 marks this logged stock move as a restart rather than a turn.
            moveHistory[historyIndex][2] = 1;

            nextTurn();
          }

          dispatchEvent(5);

          comboLevel++;
        }
      } else {
        if (!lockInputAll) {
          moveHistory[historyIndex][0] = 72;
          moveHistory[historyIndex][1] = 72;
          moveHistory[historyIndex][2] = 0;

          nextTurn();
        }

        dispatchEvent(4);
      }
    }

    stockDelay = 0;
  }

  // Returns how many of the held cards may be dropped on the target column.
  // Tableau columns take alternating colours in descending rank, foundations
  // take the next card of the same suit, free cells take a single card.
  public static final int computeDropValidity() {
    // In mode 8 the stock accepts every held card.
    if (
      (targetColumn == 72) &&
      (gameMode == 8)
    ) {
      return heldCount;
    }

    // Dropping back on the source always succeeds. When the source id lies in 8..56 (a
    // foundation), it is credited payouts[levelIndex] * 10^scoreExponent; for example a payout of
    // 5 with exponent 1 adds 50.
    if (targetColumn == sourcePile) {
      if (
        (targetColumn >= 8) &&
        (targetColumn <= 56)
      ) {
        scoreValue += payouts[levelIndex] * powerOf(10, scoreExponent);
      }

      return heldCount;
    }

    int pending = 0;
    int accepted;

    if (targetColumn < cellCount) {
      int topOfCol;

      if ((topOfCol = columnSizes[targetColumn] - 1) < 0) {
        if (gameMode == 7) {
          // Only a king may go on an empty column
          if ((heldCards[0] & 0xf) == 13) {
            accepted = heldCount;
          } else {
            accepted = 0;
          }
        } else if (heldCount == freePlaces + 1) {
          accepted = 0;
        } else {
          accepted = heldCount;
        }
      } else if (
        ((heldCards[0] & 0xf) == (tableau[targetColumn][topOfCol][1] & 0xf) - 1) &&
        ((heldCards[0] & 0x10) != (tableau[targetColumn][topOfCol][1] & 0x10))
      ) {
        accepted = heldCount;
      } else {
        accepted = 0;
      }
    } else {
      // The stock accepts no drops outside mode 8.
      if (targetColumn == 72) {
        return 0;
      }

      if (targetColumn >= 74) {
        // Free-cell is valid only if it is empty and a single card is dropped
        if (heldCount > 1) {
          return 0;
        }

        if ((freeCells[targetColumn - 74][0] & 1) != 0) {
          return 0;
        }

        return 1;
      }

      // Foundations take one card at a time.
      if (heldCount > 1) {
        return 0;
      }

      // Foundation index was packed into the upper bits of the column id
      int suit = targetColumn >> 4;

      int last;

      // An empty foundation accepts only rank 1.
      if ((last = foundationSizes[suit] - 1) < 0) {
        if ((heldCards[0] & 0xf) == 1) {
          accepted = heldCount;
        } else {
          accepted = 0;
        }
      } else if (heldCards[0] == foundations[suit][last][1] + 1) {
        accepted = heldCount;
      } else {
        accepted = 0;
      }

      // A successful foundation drop adds the payout and sets the bonus flags.
      if (accepted > 0) {
        scoreValue += payouts[levelIndex] * powerOf(10, scoreExponent);

        movedToFoundation = true;
        foundationBonus = 1;
      }
    }

    return accepted;
  }

  public static final void resetDeck() {
    for (int tot = 0; tot < 52; tot++) {
      cardUndealt[tot] = true;
    }

    // Reseeded from the clock, so each deal differs; cardsRemaining restarts at 52 to match the 52
    // entries just marked undealt.
    random = new Random(System.currentTimeMillis());
    cardsRemaining = 52;

    for (int k = 0; k < cellCount; k++) {
      for (int tot = 0; tot < 21; tot++) {
        tableau[k][tot][1] = 0;
        tableau[k][tot][0] = 0;
      }
    }

    for (int k = 0; k < 4; k++) {
      for (int tot = 0; tot < 13; tot++) {
        foundations[k][tot][1] = 0;
        foundations[k][tot][0] = 0;
      }
    }

    for (int tot = 0; tot < 52; tot++) {
      cardStack[tot][1] = 0;
      cardStack[tot][0] = 0;
    }

    for (int k = 0; k < 4; k++) {
      // Clear the cells
      freeCells[k][1] = 0;
      freeCells[k][0] = 0;
    }

    for (int tot = 0; tot < 52; tot++) {
      discardCards[tot] = 0;
    }
  }

  // Takes a random card that has not been dealt yet.
  public static final int drawRandomCard() {
    // Picks a position cnt in 0..cardsRemaining-1 among the undealt cards and returns the matching
    // card index, or -1 if none is found.
    int cnt = Math.abs(random.nextInt()) % cardsRemaining;

    for (int k = 0; k < 52; k++) {
      // Example: undealt cards {4, 10, 30} with cnt 1. At card 4, cnt drops to 0; at card 10, it
      // drops to -1, so 10 is returned and marked dealt.
      if (cardUndealt[k] && --cnt < 0) {
        cardUndealt[k] = false;

        cardsRemaining--;

        return k;
      }
    }

    return -1;
  }

  // Measures a tableau column: its run of ordered face-up cards, its height
  // and how many cards overflow the visible area.
  public static final void layoutColumn(int column) {
    int faceUp = 0;
    int inSequence = 1;

    runLengths[column] = 1;

    int hidden = 0;

    // A face-down top card is marked face-up (3) for the measurement and reset to 1 at the end, so
    // its flags are not kept.
    if (
      (columnSizes[column] > 0) &&
      ((tableau[column][(columnSizes[column] - 1)][0] & 2) == 0)
    ) {
      tableau[column][(columnSizes[column] - 1)][0] = 3;
      hidden = 1;
    }

    for (int k = columnSizes[column] - 1; k >= 0; k--) {
      if ((tableau[column][k][0] & 2) != 0) {
        faceUp++;

        // The ordered run grows while each card one slot up is one rank lower with a different
        // 0x10 bit, and stops at the first break.
        if (k != columnSizes[column] - 1 && inSequence != 0) {
          if (
            (tableau[column][(k + 1)][1] & 0xf) == (tableau[column][k][1] & 0xf) - 1 &&
            (tableau[column][(k + 1)][1] & 0x10) != (tableau[column][k][1] & 0x10)
          ) {
            runLengths[column]++;
          } else {
            inSequence = 0;
          }
        }
      }
    }

    int faceDown = columnSizes[column] - faceUp;

    // Face-down cards take 2 pixels and face-up cards 8, except the last one, which takes
    // stackBaseHeight. Example: 3 face-down and 4 face-up with a base of 20 gives 6 + 24 + 20 =
    // 50.
    columnOffsets[column] = faceDown * 2 + (faceUp - 1) * 8 + stackBaseHeight;

    int extra = 0;

    // Above 75 the height is capped and the overflow is counted in 8-pixel steps from 71, rounding
    // up. Example: a height of 91 gives (91 - 71) / 8 = 2 remainder 4, so 3.
    if (columnOffsets[column] > 75) {
      int block = columnOffsets[column] - 71;

      columnOverflow[column] = block / 8;

      if (block % 8 != 0) {
        columnOverflow[column]++;
      }

      columnOffsets[column] = 75;
    } else {
      columnOverflow[column] = 0;
    }

    if (hidden != 0) {
      tableau[column][columnSizes[column] - 1][0] = 1;
    }
  }

  public static final void computeCellPosition(int col) {
    if (col < cellCount) {
      // The y position is the next free card slot, 8 pixels per card below baseY. Example: col 2
      // with origin 4, width 15 and gap 2 gives x = 4 + 2 * 17 = 38.
      cellX = boardOriginX + col * (cellWidth + cardGap);
      cellY = baseY + 8 * columnSizes[col];
      return;
    }

    // Free cells 74..77 sit side by side on the freeCellY row.
    if (col >= 74 && col <= 77) {
      cellX = boardX + (col - 74) * (cellWidth + cardGap);
      cellY = freeCellY;
      return;
    }

    // Every other id (foundations, stock, waste) maps to this one fixed spot.
    cellX = boardX + cellWidth + cardGap;
    cellY = boardY;
  }

}
