/*
 * Paints the menus and HUD of a 128x160 canvas from shared static state, into the off-screen
 * backgroundGraphics and the on-screen screenGraphics. paintMenu chooses a layout from gridFlags
 * and uses subState, an absolute item index, with menuRanges to find the highlighted row and a
 * four-row scroll window, then draws each row's text by indexing labels through cardGroups.
 * drawScoreBar redraws only the bottom strip with the score and an optional target, and
 * drawStatusIcon places a card badge beside the cursor, moving it so it stays on screen. The
 * sprites, labels, graphics contexts and tables must all be set up before any of these run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Every member is static, so all screens read and write one shared copy of this state, and no
 * method shown uses instance fields.
 */
public final class GameScreen extends GameCanvas implements Runnable {
  public static int blinkTick = 0;
  public static boolean soundEnabled = true;
  public static Image backgroundImage;
  public static int stateIndex = -1;
  public static Player player = null;
  public static int[] keyQueue = new int[8];
  /**
   * Both are rewritten by paintMenu on every paint: scrollOffset is the first visible row and
   * selectedRow is the highlighted row counted from the group's first item.
   */
  public static int scrollOffset = 0;
  public static int selectedRow = 0;
  public static int[] counters;
  public static int difficulty;
  public static Sprite keysSprite;
  public static boolean altKeyLayout;
  public static Sprite textSprite;
  public static Sprite highlightFont;
  public static Sprite scrollArrows;
  public static Sprite arrowButtons;
  public static Sprite titleSprite;
  public static Sprite scrollingSwirl;
  public static Sprite backgroundSprite3;
  public static Sprite hudSprite;
  public static Sprite overlaySprite;
  public static Typewriter typewriter;
  public static String[] labels;
  public static Image markerImage = null;
  public static Image backgroundImage2;
  public static Graphics backgroundGraphics;
  public static Graphics screenGraphics;
  public static int infoPage;
  /**
   * paintMenu reads these as page counts for the text screens, indexed by gridFlags - 12, so the
   * last page of screen 12 is cardCosts[0] - 1.
   */
  public static int[] cardCosts;
  /**
   * unlocked[i] decides whether row i + 1 of the gridFlags 6 list can be chosen; row 0 of that
   * list is always open.
   */
  public static boolean[] unlocked;
  public static int[] menuSelections;
  public static int currentStage;
  public static int[] stageMultipliers;
  /**
   * Maps a menu group and a row to the index in labels of that row's text.
   */
  public static int[][] cardGroups;
  /**
   * Each pair is [first, last] absolute item index, both inclusive. For example [7, 12] holds 6
   * items, and the last scroll window starts at 12 - 7 - 3 = 2, showing rows 2 to 5.
   */
  public static int[][] menuRanges;
  public static int subState;
  public static int targetCount;
  public static int frameCounter;
  public static int teammateCard;
  public static int tickCount;
  public static int drawMode;
  public static int statusIconDrawn;
  public static int iconShift;
  public static int cursorX;
  public static int cursorY;
  public static int moneyAmount;
  public static int score;
  /**
   * paintMenu clears both once it has drawn a full menu.
   */
  public static int dirty;
  public static int dirtyFlag;
  /**
   * Bits tested here: 8 shows the target count, and 0x10, 2, 1 and 0x40 hold the on/off states of
   * the four option rows in gridFlags 3.
   */
  public static int abilityFlags;
  public static int gridFlags;
  public static int pageIndex;
  public static int idleTicks;
  public static String[] infoLines;

  /**
   * Redraws the whole 128x160 buffer for the screen chosen by gridFlags. Most branches clip to the
   * full area, draw a background, draw the content, then draw the navigation arrows.
   */
  public static final void paintMenu() {
    backgroundGraphics.setColor(0, 0, 0);
    backgroundGraphics.fillRect(0, 0, 128, 160);
    // Layout for gridFlags 1: a single item per view that steps left and right, with subState
    // counted from 7, so subState 7 is item 0.
    if (gridFlags == 1) {
      backgroundGraphics.setClip(0, 0, 128, 160);
      if (altKeyLayout) {
        backgroundGraphics.setColor(0x072700);
      } else {
        backgroundGraphics.setColor(0x220050);
      }
      backgroundGraphics.fillRect(0, 0, 128, 160);
      // The typewriter text covers the whole screen until it reports finished, and only then is
      // the item view drawn.
      if (!typewriter.isFinished()) {
        typewriter.paint(backgroundGraphics);
      } else {
        titleSprite.paintAnimFrame(backgroundGraphics, 0, 2, 27, 20, 0, 0, 0);
        titleSprite.paintFrame(backgroundGraphics, 3 + subState - 7, 19, 20, 0, 0, 0);
        if (subState != 7) {
          // blinking hint
          if (frameCounter % 12 * 2 >= 12) {
            textSprite.palette = 1;
            textSprite.drawString(backgroundGraphics, labels[171], 64, 94, 3);
          }
          backgroundGraphics.drawImage(markerImage, 64, 102, 3);
        }
        if (subState != 7) {
          textSprite.palette = 2;
        } else {
          textSprite.palette = 0;
        }
        textSprite.drawString(backgroundGraphics, labels[117 + subState - 7].toUpperCase(), 64, 85, 3);
        // The shift applies to the difference, so this is ((128 - pageWidth) >> 1) - 3. With
        // pageWidth 40 it gives 41, and the frame's top edge then leaves a gap from x 41 to 87 for
        // the title.
        int rightMenuSize = (128 - Sprite.pageWidth >> 1) - 3;
        dirtyFlag = 0;
        dirty = 0;
        // Also the module index, so item 0 draws module 0, centred by (128 - width) >> 1.
        int confirmIdx = subState - 7;
        int resolutionWidth = scrollingSwirl.getModuleWidth(confirmIdx);
        scrollingSwirl.paintModule(backgroundGraphics, confirmIdx, 128 - resolutionWidth >> 1, 65, 0);
        // The blinking label only marks the item already stored in menuSelections for the current
        // difficulty, and only when bit 8 is set and the alternate layout is off.
        if (menuSelections[difficulty] == subState && (abilityFlags & 8) != 0 && !altKeyLayout
            && frameCounter % 12 * 2 >= 12) {
          textSprite.palette = 0;
          textSprite.drawString(backgroundGraphics, labels[50].toUpperCase(), 64, 8, 17);
        }
        // frame around the description text, open at the top for the title
        backgroundGraphics.setColor(0x52A5FF);
        backgroundGraphics.drawLine(rightMenuSize, 85, 6, 85);
        backgroundGraphics.drawLine(6, 85, 4, 87);
        backgroundGraphics.drawLine(4, 87, 4, 148);
        backgroundGraphics.drawLine(4, 148, 6, 150);
        backgroundGraphics.drawLine(6, 150, 121, 150);
        backgroundGraphics.drawLine(121, 150, 123, 148);
        backgroundGraphics.drawLine(123, 148, 123, 87);
        backgroundGraphics.drawLine(123, 87, 121, 85);
        backgroundGraphics.drawLine(121, 85, 128 - rightMenuSize + 1, 85);
        if (subState != 7) {
          textSprite.palette = 2;
        } else {
          textSprite.palette = 0;
        }
        textSprite.drawPage(backgroundGraphics,
            labels[138 + subState - 7].
                toUpperCase(),
            64,
            117 + (textSprite.lineHeight >> 1) + 1,
            3);
      }
      // This path returns before the shared reset at the end of the method, so on this screen
      // dirty is cleared only after the typewriter has finished.
      backgroundGraphics.setColor(0);
      arrowButtons.paintFrame(backgroundGraphics, 0, 4, 65, 0, 0, 0);
      arrowButtons.paintFrame(backgroundGraphics, 1, 124, 65, 0, 0, 0);
      drawArrow(4, false);
      drawArrow(6, true);
      return;
    }
    backgroundGraphics.setClip(0, 0, 128, 160);
    // When idleTicks is 1, gridFlags 8 gets a 40-pixel panel without the option the other screens
    // pass; any other screen gets the 60-pixel panel.
    if (idleTicks == 1) {
      backgroundGraphics.drawImage(backgroundImage2, 0, 0, 20);
      if (gridFlags == 8) {
        drawGradientPanel(0, 65, 127, 40, false);
      } else {
        drawGradientPanel(0, 65, 127, 60, true);
      }
    } else {
      backgroundGraphics.setClip(0, 0, 128, 160);
      backgroundGraphics.drawImage(backgroundImage2, 0, 0, 20);
      // Screens 0, 2, 3, 4 and 6 get the 60-pixel panel and screen 5 the 40-pixel one. Of the
      // rest, screen 8 gets a 40-pixel panel and all others paint backgroundSprite3 frame 0
      // instead.
      if (gridFlags != 0 && gridFlags != 4 && gridFlags != 3 && gridFlags != 6 && gridFlags != 2 && gridFlags != 5) {
        if (gridFlags == 8) {
          drawGradientPanel(0, 65, 127, 40, true);
        } else {
          backgroundSprite3.paintFrame(backgroundGraphics, 0, 0, 160, 0, 0, 0);
        }
      } else if (gridFlags == 5) {
        drawGradientPanel(0, 65, 127, 40, true);
      } else {
        drawGradientPanel(0, 65, 127, 60, true);
      }
    }
    // setColor with -1 keeps only the low 24 bits, so every colour channel is at its maximum.
    backgroundGraphics.setColor(-1);
    if (gridFlags == 19) {
      drawPanel(1, 30, 125, 95);
      // Each info page shows four lines from infoLines starting at infoPage, so infoPage moves in
      // steps of 4 and page is that step count. infoPage 8, for example, shows swirl module 2.
      int page = infoPage >> 2;
      int pageWidth = scrollingSwirl.getModuleWidth(page);
      int lineY = 30;
      if (infoPage != 0) {
        scrollArrows.paintFrame(backgroundGraphics, 2, 63, 40, 0, 0, 0);
      }
      lineY += 10;
      scrollingSwirl.paintModule(backgroundGraphics, page, 63 - (pageWidth >> 1), 40, 0);
      lineY += 15;
      textSprite.palette = 0;
      // The text lines sit at y 60, 70, 80 and 90, followed by label 32 at 100 and the money at
      // 110. lineY then reaches 125, which puts the down arrow at 115.
      for (int line = 0; line < 4; line++) {
        textSprite.drawString(backgroundGraphics, infoLines[infoPage + line], 63, lineY + 5, 3);
        lineY += 10;
      }
      textSprite.drawString(backgroundGraphics, labels[32].toUpperCase(), 63, lineY + 5, 3);
      lineY += 10;
      textSprite.drawString(backgroundGraphics, moneyAmount + "$", 63, lineY + 5, 3);
      lineY += 20;
      // Page 12 is treated as the last page, so it has no down arrow, just as page 0 has no up
      // arrow.
      if (infoPage != 12) {
        scrollArrows.paintFrame(backgroundGraphics, 3, 63, lineY - 10, 0, 0, 0);
      }
      drawArrow(4, false);
      drawArrow(-1, true);
    } else if (gridFlags == 9) {
      backgroundGraphics.setColor(0x660066);
      backgroundGraphics.fillRect(54, 5, 22, 12);
      backgroundGraphics.setColor(0xFFFFFF);
      backgroundGraphics.drawRect(53, 4, 22, 12);
      textSprite.palette = 0;
      textSprite.drawString(backgroundGraphics, labels[1], 64, 10, 3);
      drawPanel(1, 20, 125, 130);
      // Screen 9 has two pages, labels 99 and 100. The first is drawn with highlightFont, and the
      // arrows hide at each end.
      if (pageIndex == 0) {
        highlightFont.drawPage(backgroundGraphics, labels[99 + pageIndex], 64, 85, 3);
      } else {
        textSprite.drawPage(backgroundGraphics, labels[99 + pageIndex], 64, 85, 3);
      }
      if (pageIndex != 0) {
        arrowButtons.paintFrame(backgroundGraphics, 0, 3, 134, 0, 0, 0);
      }
      if (pageIndex != 1) {
        arrowButtons.paintFrame(backgroundGraphics, 1, 124, 134, 0, 0, 0);
      }
      drawArrow(4, false);
      drawArrow(-1, true);
    } else if (gridFlags == 11) {
      backgroundGraphics.setClip(0, 0, 128, 160);
      // The key image is loaded on demand and the reference is dropped after drawing, so every
      // paint of this screen loads the file again.
      if (keysSprite == null) {
        keysSprite = new Sprite();
        keysSprite.load("/keys.bsprite", true, false);
      }
      backgroundGraphics.setColor(0x080C25);
      backgroundGraphics.fillRect(0, 0, 128, 160);
      keysSprite.paintFrame(backgroundGraphics, 0, 0, 5, 0, 0, 0);
      keysSprite.paintFrame(backgroundGraphics, 1, 0, 5, 0, 0, 0);
      keysSprite = null;
      backgroundGraphics.setColor(0);
      drawArrow(4, false);
      drawArrow(-1, true);
    } else if (gridFlags == 17) {
      drawPanel(1, 20, 125, 130);
      textSprite.drawPage(backgroundGraphics, labels[114].toUpperCase(), 64, 85, 3);
      drawArrow(4, false);
      drawArrow(-1, true);
    } else if (gridFlags != 16 && gridFlags != 18) {
      if (gridFlags >= 12 && gridFlags <= 15) {
        drawPanel(1, 20, 125, 130);
        // Each text screen 12 to 15 starts at its own label, and pageIndex walks forward from
        // there. Screen 14, page 2, for example, shows labels[74].
        int firstLabel = 62;
        switch (gridFlags) {
          case 12:
            firstLabel = 62;
            break;
          case 13:
            firstLabel = 68;
            break;
          case 14:
            firstLabel = 72;
            break;
          case 15:
            firstLabel = 77;
            break;
          default:
            break;
        }
        textSprite.drawPage(backgroundGraphics,
            labels[firstLabel + pageIndex].
                toUpperCase(),
            63,
            85,
            3);
        if (pageIndex != 0) {
          arrowButtons.paintFrame(backgroundGraphics, 0, 3, 134, 0, 0, 0);
        }
        // The right arrow is hidden on the last page, whose index is one less than the page count
        // kept in cardCosts.
        if (pageIndex != cardCosts[gridFlags - 12] - 1) {
          arrowButtons.paintFrame(backgroundGraphics, 1, 124, 134, 0, 0, 0);
        }
        drawArrow(4, false);
        drawArrow(-1, true);
      } else if (gridFlags == 0) {
        // keep the highlighted item inside the four visible rows
        selectedRow = subState - menuRanges[gridFlags][0];
        // Worked case with menuRanges [7, 12] and subState 11: selectedRow is 4, which is not
        // below 12 - 7 - 1 = 4, so scrollOffset becomes 12 - 7 - 3 = 2. Row 4 then appears third
        // of the four visible rows.
        if (selectedRow < 2) {
          scrollOffset = 0;
        } else if (selectedRow < menuRanges[gridFlags][1] - menuRanges[gridFlags][0] - 1) {
          scrollOffset = selectedRow - 2;
        } else {
          scrollOffset = menuRanges[gridFlags][1] - menuRanges[gridFlags][0] - 4 + 1;
        }
        for (int row = scrollOffset; row < scrollOffset + 4; row++) {
          if (row == selectedRow) {
            // Rows 0 and 2 use palette 1 and the rest palette 0. Row 2 drops to palette 0 when
            // AudioManager reports no audio, so the sound row looks unavailable.
            if (row != 2 && row != 0) {
              textSprite.palette = 0;
            } else if (!AudioManager.isAvailable() && row != 0) {
              textSprite.palette = 0;
            } else {
              textSprite.palette = 1;
            }
            // The bar starts at y 75 + 10 per visible row, which centres it on the text, drawn at
            // 65 + 15 = 80 for the first visible row.
            drawSelectionBar(backgroundGraphics, 63, 75, 10, row - scrollOffset);
          } else if (row != 2 && row != 0) {
            textSprite.palette = 0;
          } else if (!AudioManager.isAvailable() && row != 0) {
            textSprite.palette = 0;
          } else {
            textSprite.palette = 1;
          }
          textSprite.drawString(backgroundGraphics,
              labels[cardGroups[gridFlags][row]].
                  toUpperCase(),
              63,
              65 + (row - scrollOffset) * 10 + 10 + 5,
              3);
          // The sound icon on row 2 shows only while sound is on, audio is available and
          // blinkTick is below 4.
          if (row == 2 && soundEnabled && AudioManager.isAvailable() && blinkTick < 4) {
            backgroundGraphics.drawImage(backgroundImage, 126, 65 + (row - scrollOffset) * 10 + 10 + 5, 10);
          }
        }
        backgroundGraphics.setColor(0);
        drawArrow(6, true);
        drawArrow(-1, false);
      } else if (gridFlags == 3) {
        if (idleTicks == 0) {
          backgroundSprite3.paintFrame(backgroundGraphics, 0, 0, 160, 0, 0, 0);
        }
        int group = gridFlags;
        scrollOffset = 0;
        int highlighted = subState - menuRanges[gridFlags][0];
        // With idleTicks 0, this screen uses group 7's range and labels, and caps the highlight at
        // row 4 so the window math stays inside that group.
        if (idleTicks == 0) {
          group = 7;
          if (highlighted > 3) {
            highlighted = 4;
          }
        }
        // A highlight above 1 keeps two rows visible above it until it nears the end. For [0, 5],
        // highlighted 2 gives offset 0, while 3 fails the upper test (3 < 3) and moves to the
        // final offset 5 - 3 = 2.
        if (highlighted > 1 && highlighted < menuRanges[group][1] - menuRanges[group][0] - 2) {
          scrollOffset = highlighted - 2;
        } else if (highlighted < 2) {
          scrollOffset = 0;
        } else {
          scrollOffset = menuRanges[group][1] - menuRanges[group][0] - 4 + 1;
        }
        for (int row = scrollOffset; row < scrollOffset + 4; row++) {
          if (row == highlighted) {
            textSprite.palette = 0;
            drawSelectionBar(backgroundGraphics, 63, 75, 10, row - scrollOffset);
          } else {
            textSprite.palette = 0;
          }
          // Row 1 always switches to palette 2 and gets the marker image at x 103, whether or not
          // it is highlighted.
          if (row == 1) {
            textSprite.palette = 2;
            backgroundGraphics.drawImage(markerImage, 103, 75 + (row - scrollOffset) * 10 + 5, 3);
          }
          // option name followed by its on/off state
          switch (row) {
            case 0:
              // Each of the first four rows adds labels[35] when its abilityFlags bit is set and
              // labels[36] when it is clear.
              textSprite.drawString(backgroundGraphics, labels[cardGroups[group][0]].toUpperCase() + " " + ((abilityFlags & 0x10) != 0 ? labels[35] : labels[36]).toUpperCase(), 63, 75 + (row - scrollOffset) * 10 + 5, 3);
              break;
            case 1:
              textSprite.drawString(backgroundGraphics, labels[cardGroups[group][1]].toUpperCase() + " " + ((abilityFlags & 2) != 0 ? labels[35] : labels[36]).toUpperCase(), 63, 75 + (row - scrollOffset) * 10 + 5, 3);
              break;
            case 2:
              textSprite.drawString(backgroundGraphics, labels[cardGroups[group][2]].toUpperCase() + " " + ((abilityFlags & 1) != 0 ? labels[35] : labels[36]).toUpperCase(), 63, 75 + (row - scrollOffset) * 10 + 5, 3);
              break;
            case 3:
              textSprite.drawString(backgroundGraphics, labels[cardGroups[group][3]].toUpperCase() + " " + ((abilityFlags & 0x40) != 0 ? labels[35] : labels[36]).toUpperCase(), 63, 75 + (row - scrollOffset) * 10 + 5, 3);
              break;
            case 4:
            case 5:
            case 6:
              textSprite.drawString(backgroundGraphics, labels[cardGroups[group][row]].toUpperCase(), 63, 75 + (row - scrollOffset) * 10 + 5, 3);
              break;
            default:
              break;
          }
        }
        drawArrow(4, false);
        drawArrow(6, true);
      } else if (gridFlags == 6) {
        if (idleTicks == 0) {
          backgroundSprite3.paintFrame(backgroundGraphics, 0, 0, 160, 0, 0, 0);
        }
        scrollOffset = 0;
        // Row r of this list depends on unlocked[r - 1], so firstLocked ends as one less than the
        // first locked row, or 4 when entries 0 to 3 are all unlocked.
        int highlighted = subState - 34;
        int firstLocked = 4;
        for (int i = 0; i <= 3; i++) {
          if (!unlocked[i]) {
            firstLocked = i;
            break;
          }
        }
        // the selection may not go past the first locked entry
        if (highlighted > firstLocked) {
          // For example, with unlocked[0] true and unlocked[1] false, firstLocked is 1.
          // Highlighting row 2 then sends subState back to the group start and the highlight to
          // row 0.
          subState = menuRanges[gridFlags][0];
          highlighted = 0;
        }
        if (highlighted > 1 && highlighted < menuRanges[gridFlags][1] - menuRanges[gridFlags][0] - 2) {
          scrollOffset = highlighted - 2;
        } else if (highlighted < 2) {
          scrollOffset = 0;
        } else {
          scrollOffset = menuRanges[gridFlags][1] - menuRanges[gridFlags][0] - 4 + 1;
        }
        for (int row = scrollOffset; row < scrollOffset + 4; row++) {
          // Since row is never less than scrollOffset, this test is just row > 0. It keeps
          // unlocked[row - 1] from being read with index -1.
          if (scrollOffset > 0 || row > 0) {
            if (row == highlighted) {
              if (unlocked[row - 1]) {
                textSprite.palette = 0;
              } else {
                textSprite.palette = 0;
              }
              drawSelectionBar(backgroundGraphics, 63, 75, 10, row - scrollOffset);
            } else if (unlocked[row - 1]) {
              textSprite.palette = 0;
            } else {
              textSprite.palette = 0;
            }
          }
          if (scrollOffset == 0 && row == 0) {
            if (highlighted == 0) {
              textSprite.palette = 0;
              drawSelectionBar(backgroundGraphics, 63, 75, 10, row - scrollOffset);
            } else {
              textSprite.palette = 0;
            }
          }
          textSprite.drawString(backgroundGraphics, labels[122 + row].toUpperCase(), 63, 75 + (row - scrollOffset) * 10 + 5, 3);
          // Locked rows stay visible but get a hatched overlay over the full row height.
          if ((scrollOffset > 0 || row > 0) && !unlocked[row - 1]) {
            drawHatchedRect(backgroundGraphics, 1, 75 + (row - scrollOffset) * 10, 125, 10);
          }
        }
        backgroundGraphics.setColor(0);
        drawArrow(4, false);
        drawArrow(6, true);
      } else {
        backgroundGraphics.setClip(0, 0, 128, 160);
        // Only the list screens that had a panel drawn earlier also get the backgroundSprite3
        // strip and arrows here, and only when idleTicks is 0.
        if (idleTicks == 0 && (gridFlags == 2 || gridFlags == 4 || gridFlags == 5 || gridFlags == 3 || gridFlags == 6)) {
          backgroundSprite3.paintFrame(backgroundGraphics, 0, 0, 160, 0, 0, 0);
          drawArrow(4, false);
          drawArrow(-1, true);
        }
        scrollOffset = 0;
        int highlighted;
        // The assignment inside the condition sets highlighted before the range tests. The scroll
        // rule is the same as in the option screen above.
        if ((highlighted = subState - menuRanges[gridFlags][0]) > 1 && highlighted < menuRanges[gridFlags][1] - menuRanges[gridFlags][0] - 2) {
          scrollOffset = highlighted - 2;
        } else if (highlighted < 2) {
          scrollOffset = 0;
        } else {
          scrollOffset = menuRanges[gridFlags][1] - menuRanges[gridFlags][0] - 4 + 1;
          if (gridFlags == 2 || gridFlags == 4) {
            scrollOffset = menuRanges[gridFlags][1] - menuRanges[gridFlags][0] - 4 + 1;
          }
        }
        int visibleRows;
        // Screens 5 and 8 show two rows and every other list shows four. Their scroll offsets
        // still use the four-row formula.
        if (gridFlags == 5) {
          visibleRows = 2;
        } else if (gridFlags == 8) {
          visibleRows = 2;
        } else if (gridFlags != 2 && gridFlags != 4) {
          visibleRows = 4;
        } else {
          visibleRows = 4;
        }
        for (int row = scrollOffset; row < scrollOffset + visibleRows; row++) {
          if (row == highlighted) {
            textSprite.palette = 0;
            drawSelectionBar(backgroundGraphics, 63, 75, 10, row - scrollOffset);
          } else {
            textSprite.palette = 0;
          }
          // Row 0 of screen 2 is always drawn in palette 1. Labels here are drawn as stored,
          // without upper-casing.
          if (row == 0 && gridFlags == 2) {
            textSprite.palette = 1;
          }
          textSprite.drawString(backgroundGraphics, labels[cardGroups[gridFlags][row]], 63, 75 + (row - scrollOffset) * 10 + 5, 3);
        }
        backgroundGraphics.setColor(0);
        drawArrow(6, true);
        if (gridFlags == 4 || gridFlags == 8) {
          drawArrow(4, false);
        }
      }
    } else {
      drawPanel(1, 20, 125, 130);
      // Screens 16 and 18 start at labels 109 and 115 and are paged in the same way as screens 12
      // to 15.
      int firstLabel = 109;
      switch (gridFlags) {
        case 16:
          firstLabel = 109;
          break;
        case 18:
          firstLabel = 115;
          break;
        default:
          break;
      }
      textSprite.drawPage(backgroundGraphics, labels[firstLabel + pageIndex].toUpperCase(), 64, 85, 3);
      if (pageIndex != 0) {
        arrowButtons.paintFrame(backgroundGraphics, 0, 3, 134, 0, 0, 0);
      }
      // The page count comes from cardCosts[gridFlags - 12], so screen 16 reads cardCosts[4] and
      // screen 18 reads cardCosts[6].
      if (pageIndex != cardCosts[gridFlags - 12] - 1) {
        arrowButtons.paintFrame(backgroundGraphics, 1, 124, 134, 0, 0, 0);
      }
      drawArrow(4, false);
      drawArrow(-1, true);
    }
    dirtyFlag = 0;
    dirty = 0;
  }

  /**
   * Fills a bar 125 wide and 10 high starting 62 pixels left of x. height only spaces rows apart,
   * so with x 63, y 75 and idx 2 the bar covers x 1 to 125 and y 95 to 104.
   */
  public static final void drawSelectionBar(Graphics g, int x, int y, int height, int idx) {
    g.setColor(9, 9, 51);
    g.fillRect(x - 62, y + idx * height, 125, 10);
  }

  /**
   * Repaints only the bottom strip of the visible screen. The clip from y 144 with height 17 keeps
   * drawBackground from touching the rest; n is not read.
   */
  public static final void drawScoreBar(int n) {
    screenGraphics.setClip(0, 144, 128, 17);
    drawBackground(screenGraphics);
    // The divisor is stageMultipliers[currentStage] times powerOf(10, difficulty). A zero divisor
    // would throw ArithmeticException, and integer division drops any remainder.
    int progress = score / (stageMultipliers[currentStage] * powerOf(10, difficulty));
    if ((abilityFlags & 8) != 0) {
      if (progress < targetCount) {
        textSprite.palette = 0;
      } else if (progress == targetCount) {
        textSprite.palette = 0;
      } else {
        textSprite.palette = 0;
      }
      textSprite.drawString(screenGraphics, String.valueOf(progress), 104, 152, 10);
    } else {
      textSprite.palette = 0;
    }
    textSprite.drawString(screenGraphics, String.valueOf(score), 92, 152, 10);
    // With bit 8 set, progress is drawn anchored right at x 104 and "/" plus the target anchored
    // left at the same x, so the two read as one fraction.
    if ((abilityFlags & 8) != 0) {
      textSprite.palette = 0;
      textSprite.drawString(screenGraphics,
          new StringBuffer().
              append("/").
              append(targetCount).
              toString(),
          104,
          152,
          6);
    }
    // Resets drawMode once the strip has been painted.
    drawMode = 0;
  }

  /**
   * Draws a badge near the cursor that shows a card's value and suit. It returns early when
   * getSourceCard gives a negative value, and never draws the card when teammateCard is 15.
   */
  public static final void drawStatusIcon() {
    int card;
    if ((card = getSourceCard()) < 0) {
      return;
    }
    int fitsRight = 0;
    int movedUp = 0;
    int flags = 0;
    // The badge starts 6 right of and 15 below the cursor; iconShift adds a further 4 and 7.
    int iconX = cursorX + 6;
    int iconY = cursorY + 15;
    if (iconShift != 0) {
      iconX += 4;
      iconY += 7;
    }
    // mirror the icon when it would leave the screen
    if (iconX <= 101) {
      fitsRight = 1;
    } else {
      // Past x 101 the badge is drawn with flag bit 1, and with iconShift it also moves 8 pixels
      // left.
      flags = 1;
      if (iconShift != 0) {
        iconX -= 8;
      }
    }
    // At y 120 or more flag bit 2 is added and the badge moves up 14, plus a further 6 pixels left
    // if it was already on the left side with iconShift.
    if (iconY >= 120) {
      flags |= 2;
      movedUp = 1;
      iconY -= 14;
      if (fitsRight == 0 && iconShift != 0) {
        iconX -= 6;
      }
    }
    // For teammateCard 15, frame 18 replaces the whole badge and statusIconDrawn is set; that flag
    // is not set on the card path below.
    if (teammateCard == 15) {
      hudSprite.paintFrame(backgroundGraphics, 18, iconX, iconY, flags, 0, 0);
      statusIconDrawn = 1;
      return;
    }
    // Both branches paint the same backdrop frame. Only the left-side case moves the card contents
    // 27 pixels left, and the raised case moves them 30 up.
    if (fitsRight != 0) {
      hudSprite.paintFrame(backgroundGraphics, 0, iconX, iconY, flags, 0, 0);
    } else {
      hudSprite.paintFrame(backgroundGraphics, 0, iconX, iconY, flags, 0, 0);
      iconX -= 27;
    }
    if (movedUp != 0) {
      iconY -= 30;
    }
    int suitFrame;
    int valueFrame;
    // Bit 0x10 chooses the palette and, with bit 0x20, one of four suit frames: 1 or 3 when 0x10
    // is clear, 4 or 2 when it is set. The low four bits give the value.
    if ((card & 0x10) >> 4 == 0) {
      if ((card & 0x20) == 0) {
        suitFrame = 1;
      } else {
        suitFrame = 3;
      }
      valueFrame = 5 + (card & 0xf);
      hudSprite.palette = 1;
    } else {
      if ((card & 0x20) == 0) {
        suitFrame = 4;
      } else {
        suitFrame = 2;
      }
      valueFrame = 5 + (card & 0xf);
      hudSprite.palette = 0;
    }
    // The value frame is 3 plus the low four bits, and value 1 is remapped from frame 4 to 17. For
    // example, card 0x21 gives suit frame 3, value frame 17 and palette 1.
    valueFrame -= 2;
    if (valueFrame == 4) {
      valueFrame += 13;
    }
    hudSprite.paintFrame(backgroundGraphics, valueFrame, iconX + 2, iconY + 10, 0, 0, 0);
    hudSprite.paintFrame(backgroundGraphics, suitFrame, iconX + 14, iconY + 10, 0, 0, 0);
  }
}
