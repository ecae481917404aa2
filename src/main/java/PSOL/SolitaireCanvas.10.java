/*
 * Draws the menu pages and the in-game status strip of a solitaire game on a fixed 176x220 screen,
 * and runs a small key queue between the UI thread and a thread started on this canvas in the
 * constructor. Nearly all state is static and shared. hintCount picks the menu page, drawOffsetX
 * is the absolute cursor, menuRanges gives each page's first and last cursor values, and cardTable
 * maps each page row to an index into strings. keyPressed queues key codes and pollKey drains them
 * under the class lock, so they are consumed in press order. hideNotify and showNotify pause and
 * resume play, and updateTimer charges the time limit only while a timed screen is visible.
 */
package PSOL;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import jukebox.JukeboxCanvas;

public final class SolitaireCanvas extends GameCanvas implements Runnable {

    /**
     * Starts at -1; hideNotify copies it into lastMenuIndex before stopping the player when
     * canSave() holds.
     */
    static int currentPlayerIndex = -1;

    static Player player = null;

    static long songPosition = 0L;

    /**
     * Set by hideNotify when it replaces a playing screen with the pause menu.
     */
    public static boolean paused = false;

    public static int level = 0;

    public static int frameCount = 0;

    public static boolean hidden = true;

    /**
     * Screen to return to; hideNotify stores the interrupted screenId here.
     */
    public static int nextState = 2;

    /**
     * hideNotify saves subState here together with nextState, so both can be restored after the
     * pause menu.
     */
    public static int lineSpacing;

    /**
     * Raised by hideNotify and updateTimer when they force a screen change outside normal input
     * handling.
     */
    public static boolean stateChanged;

    public static boolean[] optionFlags = new boolean[4];

    // pending key codes, filled by keyPressed
    public static int[] highScores;

    // number of pending key codes in highScores
    public static int bonusCount3 = 0;

    /**
     * Used as the power-of-ten exponent in the divisor that drawScore applies to score.
     */
    public static int difficulty;

    public static int counter = 0;

    public static Sprite keysSprite;

    public static boolean autoPlay;

    public static boolean enabled;

    public static boolean active;

    public static Sprite smallFont;

    public static Sprite iconSprite;

    public static Sprite arrows;

    public static Sprite background;

    public static Sprite cardSprites;

    public static Controller controller;

    public static String[] strings;

    public static Image menuImage;

    public static Graphics screenGraphics;

    public static Graphics statusGraphics;

    /**
     * Page counts for the multi-page help topics, indexed by hintCount - 11; the right arrow is
     * hidden on the last page of a topic.
     */
    public static int[] itemCounts;

    /**
     * Index into cardValues that selects the divisor drawScore uses.
     */
    public static int activeStack;

    public static int[] cardValues;

    /**
     * Per-page row tables indexed [page][row]; each entry is an index into strings.
     */
    public static int[][] cardTable;

    /**
     * Per-page [first, last] absolute cursor values; drawOffsetX - menuRanges[page][0] gives the
     * row, and the last value is inclusive.
     */
    public static int[][] menuRanges;

    /**
     * Indexed by screenId; when false, pollKey returns one key and drops the rest of the queue.
     */
    public static final boolean[] acceptedKeys;

    /**
     * Current screen; decides whether the timer runs, how queued keys are drained and whether
     * hiding opens the pause menu.
     */
    public static int screenId;

    public static int rowCount;

    public static int columnCount;

    public static int drawOffsetX;

    /**
     * Target value that drawScore prints after a slash and compares the scaled score against.
     */
    public static int animFrame2;

    public static int subState;

    /**
     * Value 15 makes drawItemPanel draw frame 18 instead of a card face.
     */
    public static int hoverIndex;

    public static int dragIndex;

    public static int panelFlag;

    /**
     * When nonzero, drawItemPanel moves the panel 4 right and 7 down.
     */
    public static int dragDepth;

    public static int originX;

    public static int originY;

    public static int layer;

    public static int tick;

    public static int drawX;

    public static int drawY;

    public static int score;

    public static int animRemaining;

    public static int actionFlag;

    /**
     * Bit flags: 16, 2, 1 and 64 are the four toggles shown on the options page, and 8 turns on
     * the scaled score in drawScore.
     */
    public static int flags2;

    /**
     * Id of the menu page drawMenu paints.
     */
    public static int hintCount;

    /**
     * Page number inside the current help topic.
     */
    public static int hintIndex;

    /**
     * Value 1 paints the menu image with one large panel; value 0 adds the background strip on the
     * option pages.
     */
    public static int mode;

    public static int lastMenuIndex;

    /**
     * Reset to 0 by every key press.
     */
    static int endingTimer;

    public static long lastTimestamp;

    /**
     * Remaining time limit in milliseconds, reduced by updateTimer.
     */
    public static long timeoutMillis;

    /**
     * Appended to the title on the list page drawn when hintCount is 0.
     */
    static byte titleNumber;

    /**
     * Loaded on first use by drawLock and set back to null on failure, so the next call tries to
     * load it again.
     */
    static Image lockImage;

    /**
     * Clears the screen to black and paints the page chosen by hintCount. The background and panel
     * go down first, then one of these: a help text page with left and right arrows, the key
     * picture, a five-row scrolling list, or the options list with on/off labels and lock icons.
     * It always finishes by setting actionFlag and animRemaining to 0.
     */
    private static void drawMenu() {
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, 176, 220);
        // Page 1 shows only the black screen.
        if (hintCount == 1) {
            screenGraphics.setClip(0, 0, 176, 220);
            return;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (mode == 1) {
            screenGraphics.drawImage(menuImage, 0, 0, 20);
            drawPanel(28, 80, 120, 98, true);
        } else {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawImage(menuImage, 0, 0, 20);
            // List pages get a panel behind the rows; page 5 lists only two rows, so its panel is
            // 56 high instead of 98.
            if (hintCount == 0 || hintCount == 4 || hintCount == 3 || hintCount == 6 || hintCount == 2 || hintCount == 5) {
                if (hintCount == 5) {
                    drawPanel(28, 80, 120, 56, true);
                } else {
                    drawPanel(28, 80, 120, 98, true);
                }
            } else {
                background.drawFrame(screenGraphics, 0, 0, 220, 0, 0, 0);
            }
        }
        screenGraphics.setColor(-1);
        if (hintCount == 18) {
            drawPanel(25, 60, 125, 146);
            drawArrow(4, false);
            drawArrow(-1, true);
        } else if (hintCount == 8) {
            int i = 0;
            drawPanel(5, 60, 166, 140);
            // Page 8 has two text pages, strings 98 and 99; each arrow appears only when there is
            // a page in that direction.
            smallFont.drawParagraph(screenGraphics, strings[98 + hintIndex], 88, 130, 3);
            if (hintIndex != 0) {
                arrows.drawFrame(screenGraphics, 0, 7, 174, 0, 0, 0);
            }
            if (hintIndex != 1) {
                arrows.drawFrame(screenGraphics, 1, 169, 174, 0, 0, 0);
            }
            drawArrow(4, false);
            drawArrow(-1, true);
        } else if (hintCount == 10) {
            screenGraphics.setClip(0, 0, 176, 220);
            // The key picture is loaded on demand and the reference is dropped after drawing, so
            // each redraw of this page loads it again.
            if (keysSprite == null) {
                keysSprite = new Sprite();
                keysSprite.load("/keys.bsprite", true);
            }
            screenGraphics.setColor(527397);
            screenGraphics.fillRect(0, 0, 176, 220);
            keysSprite.drawFrame(screenGraphics, 0, 80, 80, 0, 0, 0);
            keysSprite.drawFrame(screenGraphics, 1, 80, 80, 0, 0, 0);
            keysSprite = null;
            screenGraphics.setColor(0);
            drawArrow(4, false);
            drawArrow(-1, true);
        } else if (hintCount == 16) {
            drawPanel(5, 60, 166, 140);
            smallFont.drawParagraph(screenGraphics, strings[112].toUpperCase(), 88, 130, 3);
            drawArrow(4, false);
            drawArrow(-1, true);
        } else if (hintCount != 15 && hintCount != 17) {
            // Help topics 11 to 14 start at fixed string bases and the text shown is base +
            // hintIndex; for example, hintCount 12 with hintIndex 2 shows strings[69].
            if (hintCount >= 11 && hintCount <= 14) {
                int i = 0;
                drawPanel(5, 60, 166, 140);
                int base = 61;
                switch(hintCount) {
                    case 11:
                        base = 61;
                        break;
                    case 12:
                        base = 67;
                        break;
                    case 13:
                        base = 71;
                        break;
                    case 14:
                        base = 76;
                }
                smallFont.drawParagraph(screenGraphics, strings[base + hintIndex].toUpperCase(), 85, 130, 3);
                if (hintIndex != 0) {
                    arrows.drawFrame(screenGraphics, 0, 7, 175, 0, 0, 0);
                }
                if (hintIndex != itemCounts[hintCount - 11] - 1) {
                    arrows.drawFrame(screenGraphics, 1, 169, 175, 0, 0, 0);
                }
                drawArrow(4, false);
                drawArrow(-1, true);
            } else if (hintCount == 0) {
                // Keeps the selected row third in a five-row window. With range {10, 19} and
                // cursor 15, the row is 5, which is below 19 - 10 - 2 = 7, so level is 3 and rows
                // 3 to 7 are drawn. With cursor 18, the row is 8, so level is 19 - 10 - 5 + 1 = 5
                // and the last rows 5 to 9 fill the window.
                frameCount = drawOffsetX - menuRanges[hintCount][0];
                if (frameCount < 2) {
                    SolitaireCanvas.level = 0;
                } else if (frameCount < menuRanges[hintCount][1] - menuRanges[hintCount][0] - 2) {
                    SolitaireCanvas.level = frameCount - 2;
                } else {
                    SolitaireCanvas.level = menuRanges[hintCount][1] - menuRanges[hintCount][0] - 5 + 1;
                }
                String title = unescapeText(strings[148]).toUpperCase() + " " + titleNumber;
                screenGraphics.setClip(0, 0, 176, 220);
                smallFont.palette = 2;
                smallFont.drawString(screenGraphics, title, 88, 67, 17);
                for (int line = level; line < level + 5; ++line) {
                    if (line == frameCount) {
                        smallFont.palette = 1;
                        fillMenuBox(screenGraphics, 88, 94, 14, line - level);
                    } else {
                        smallFont.palette = 0;
                        // The first row is tinted with palette 3 unless it is selected.
                        if (line == 0) {
                            smallFont.palette = 3;
                        }
                    }
                    // Rows are centred vertically at 101, 115, 129 and so on, which is the middle
                    // of each 14-pixel highlight bar.
                    smallFont.drawString(screenGraphics, strings[cardTable[hintCount][line]].toUpperCase(), 88, 94 + 14 - 7 + (line - level) * 14, 3);
                }
                screenGraphics.setColor(0);
                drawArrow(6, true);
                drawArrow(-1, false);
            } else {
                int i = 0;
                int i1 = 0;
                int row;
                // Options page: in mode 0 it takes its rows and range from page 7 and caps the
                // cursor at 4. Rows 0 to 3 append strings[35] or strings[36] depending on flags2
                // bits 16, 2, 1 and 64.
                if (hintCount == 3) {
                    if (mode == 0) {
                        background.drawFrame(screenGraphics, 0, 0, 220, 0, 0, 0);
                    }
                    int page = hintCount;
                    level = 0;
                    int cursor = drawOffsetX - menuRanges[hintCount][0];
                    if (mode == 0) {
                        page = 7;
                        if (cursor > 3) {
                            cursor = 4;
                        }
                    }
                    if (cursor > 1 && cursor < menuRanges[page][1] - menuRanges[page][0] - 2) {
                        level = cursor - 2;
                    } else if (cursor < 2) {
                        level = 0;
                    } else {
                        level = menuRanges[page][1] - menuRanges[page][0] - 5 + 1;
                    }
                    for (row = level; row < level + 5; ++row) {
                        if (row == cursor) {
                            smallFont.palette = 1;
                            fillMenuBox(screenGraphics, 88, 94, 14, row - level);
                        } else {
                            smallFont.palette = 0;
                        }
                        switch(row) {
                            case 0:
                                smallFont.drawString(screenGraphics, strings[cardTable[page][0]].toUpperCase() + " " + ((flags2 & 16) != 0 ? strings[35] : strings[36]).toUpperCase(), 88, 94 + (row - level) * 14 + 7, 3);
                                break;
                            case 1:
                                smallFont.drawString(screenGraphics, strings[cardTable[page][1]].toUpperCase() + " " + ((flags2 & 2) != 0 ? strings[35] : strings[36]).toUpperCase(), 88, 94 + (row - level) * 14 + 7, 3);
                                break;
                            case 2:
                                smallFont.drawString(screenGraphics, strings[cardTable[page][2]].toUpperCase() + " " + ((flags2 & 1) != 0 ? strings[35] : strings[36]).toUpperCase(), 88, 94 + (row - level) * 14 + 7, 3);
                                break;
                            case 3:
                                smallFont.drawString(screenGraphics, strings[cardTable[page][3]].toUpperCase() + " " + ((flags2 & 64) != 0 ? strings[35] : strings[36]).toUpperCase(), 88, 94 + (row - level) * 14 + 7, 3);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                smallFont.drawString(screenGraphics, strings[cardTable[page][row]].toUpperCase(), 88, 94 + (row - level) * 14 + 7, 3);
                        }
                        // A lock is drawn on every visible row except two per page: the rows for
                        // absolute entries 37 and 41 on page 7, and 15 and 20 on the other page.
                        if (page == 7 && row != 37 - menuRanges[page][0] && row != 41 - menuRanges[page][0] || page != 7 && row != 15 - menuRanges[page][0] && row != 20 - menuRanges[page][0]) {
                            drawLock(screenGraphics, 146, 94 + (row - level) * 14 + 7, 10);
                        }
                    }
                    drawArrow(4, false);
                    drawArrow(6, true);
                } else {
                    screenGraphics.setClip(0, 0, 176, 220);
                    if (mode == 0 && (hintCount == 2 || hintCount == 4 || hintCount == 5 || hintCount == 3 || hintCount == 6)) {
                        background.drawFrame(screenGraphics, 0, 0, 220, 0, 0, 0);
                        drawArrow(4, false);
                        drawArrow(-1, true);
                    }
                    SolitaireCanvas.level = 0;
                    int cursor;
                    // Same window rule as the list above, except that page 4 shows four rows, so
                    // its final window starts at last - first - 4 + 1.
                    if ((cursor = drawOffsetX - menuRanges[hintCount][0]) > 1 && cursor < menuRanges[hintCount][1] - menuRanges[hintCount][0] - 2) {
                        SolitaireCanvas.level = cursor - 2;
                    } else if (cursor < 2) {
                        SolitaireCanvas.level = 0;
                    } else if (hintCount == 4) {
                        SolitaireCanvas.level = menuRanges[hintCount][1] - menuRanges[hintCount][0] - 4 + 1;
                    } else {
                        SolitaireCanvas.level = menuRanges[hintCount][1] - menuRanges[hintCount][0] - 5 + 1;
                    }
                    // Visible row count: 2 for page 5, 4 for page 4, 5 otherwise.
                    if (hintCount == 5) {
                        row = 2;
                    } else if (hintCount == 4) {
                        row = 4;
                    } else {
                        row = 5;
                    }
                    for (int line = level; line < level + row; ++line) {
                        if (line == cursor) {
                            smallFont.palette = 1;
                            fillMenuBox(screenGraphics, 88, 94, 14, line - level);
                        } else {
                            smallFont.palette = 0;
                        }
                        // The entry that maps to string 147 is always drawn in palette 3, even
                        // when it is selected.
                        if (cardTable[hintCount][line] == 147) {
                            smallFont.palette = 3;
                        }
                        smallFont.drawString(screenGraphics, strings[cardTable[hintCount][line]], 88, 94 + (line - level) * 14 + 7, 3);
                    }
                    screenGraphics.setColor(0);
                    drawArrow(6, true);
                    if (hintCount == 4) {
                        drawArrow(4, false);
                    }
                }
            }
        } else {
            // Help topics 15 and 17 start at strings 107 and 113. Their page counts come from
            // itemCounts entries 4 and 6, through the same hintCount - 11 index.
            int i = 0;
            drawPanel(5, 60, 166, 140);
            int base = 107;
            switch(hintCount) {
                case 15:
                    base = 107;
                    break;
                case 17:
                    base = 113;
            }
            smallFont.drawParagraph(screenGraphics, strings[base + hintIndex].toUpperCase(), 88, 130, 3);
            if (hintIndex != 0) {
                arrows.drawFrame(screenGraphics, 0, 7, 175, 0, 0, 0);
            }
            if (hintIndex != itemCounts[hintCount - 11] - 1) {
                arrows.drawFrame(screenGraphics, 1, 169, 175, 0, 0, 0);
            }
            drawArrow(4, false);
            drawArrow(-1, true);
        }
        actionFlag = 0;
        animRemaining = 0;
    }

    // highlight bar behind the selected menu line
    private static void fillMenuBox(Graphics g, int x, int y, int spacing, int index) {
        // The bar is 118 wide and centred on x; with x 88 it spans 29 to 146. Row index steps it
        // down by spacing.
        g.setColor(9, 9, 51);
        g.fillRect(x - 59, y + index * spacing, 118, 14);
    }

    /**
     * Redraws the status strip at y 201 to 217, showing the score at x 158. When flags2 bit 8 is
     * set, it also shows score / (cardValues[activeStack] * 10^difficulty) against animFrame2. For
     * example, score 1500 with cardValue 5 and difficulty 2 shows 3. It uses palette 3 when below
     * target, 0 when equal and 2 when above. The palette argument only has an effect when it is 1,
     * and then it colours the raw score.
     */
    private static void drawScore(int palette) {
        statusGraphics.setClip(0, 201, 176, 17);
        drawBackground(statusGraphics);
        int value = score / (cardValues[activeStack] * power(10, difficulty));
        if ((flags2 & 8) != 0) {
            if (value < animFrame2) {
                smallFont.palette = 3;
            } else if (value == animFrame2) {
                smallFont.palette = 0;
            } else {
                smallFont.palette = 2;
            }
            smallFont.drawString(statusGraphics, String.valueOf(value), 68, 209, 10);
        } else {
            smallFont.palette = 0;
        }
        if (palette == 1) {
            smallFont.palette = palette;
        }
        smallFont.drawString(statusGraphics, String.valueOf(score), 158, 209, 10);
        if ((flags2 & 8) != 0) {
            smallFont.palette = 0;
            // Printed at the same x as the scaled value but with a different anchor, so the two
            // parts meet at x 68.
            smallFont.drawString(statusGraphics, "/" + animFrame2, 68, 209, 6);
        }
        // Always cleared after the strip is redrawn.
        dragIndex = 0;
    }

    /**
     * Shows the card returned by sourceValue next to drawX/drawY, and draws nothing when that
     * value is negative. Card bits: bit 16 picks suit frames 4/2 and palette 0 instead of frames
     * 1/3 and palette 1, bit 32 picks between each pair, and the low four bits give the rank.
     */
    private static void drawItemPanel() {
        int card;
        if ((card = sourceValue()) < 0) {
            return;
        }
        int i = 0;
        int leftSide = 0;
        int flip = 0;
        int x = drawX + 10;
        int y = drawY + 16 + 8;
        if (dragDepth != 0) {
            x += 4;
            y += 7;
        }
        // Near the right edge (x above 136) the panel is mirrored and its contents move 40 pixels
        // left, so the card stays on screen.
        if (x <= 136) {
            leftSide = 1;
        } else {
            flip = 1;
            if (dragDepth != 0) {
                x -= 8;
            }
        }
        if (hoverIndex == 15) {
            cardSprites.drawFrame(screenGraphics, 18, x, y, flip, 0, 0);
            panelFlag = 1;
        } else {
            if (leftSide != 0) {
                cardSprites.drawFrame(screenGraphics, 0, x, y, flip, 0, 0);
            } else {
                cardSprites.drawFrame(screenGraphics, 0, x, y, flip, 0, 0);
                x -= 40;
            }
            int suit;
            int rank;
            if ((card & 16) >> 4 != 0) {
                if ((card & 32) == 0) {
                    suit = 4;
                } else {
                    suit = 2;
                }
                rank = 5 + (card & 15);
                cardSprites.palette = 0;
            } else {
                if ((card & 32) == 0) {
                    suit = 1;
                } else {
                    suit = 3;
                }
                rank = 5 + (card & 15);
                cardSprites.palette = 1;
            }
            // Rank frame is (card & 15) + 3, with frame 4 remapped to 17. For example, card 53
            // (bits 32, 16 and low value 5) gives suit frame 2, palette 0 and rank frame 8, while
            // low value 1 gives frame 17.
            --rank;
            --rank;
            if (rank == 4) {
                rank += 13;
            }
            cardSprites.drawFrame(screenGraphics, rank, x + 2, y + 14, 0, 0, 0);
            cardSprites.drawFrame(screenGraphics, suit, x + 20 + 1, y + 14, 0, 0, 0);
        }
    }

    // counts down the time limit while a timed screen is visible
    private static void updateTimer() {
        if (!hidden && screenId != 3 && (screenId == 13 || screenId == 31 || screenId == 33 || screenId == 35 || screenId >= 2 && screenId <= 10 || screenId >= 22 && screenId <= 27)) {
            long now;
            // Subtracts the real time since the last call. For example, 500 ms left with 700 ms
            // elapsed leaves -200, which triggers transition 63.
            timeoutMillis -= (now = System.currentTimeMillis()) - SolitaireCanvas.lastTimestamp;
            lastTimestamp = now;
            if (timeoutMillis < 0L) {
                stateChanged = true;
                applyTransition(63);
            }
        } else {
            // While hidden or on an untimed screen the clock only moves forward, so time spent
            // there is never charged to the limit.
            lastTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Reads anchor bits like the Graphics constants: 1 centres horizontally, 8 aligns right, 2
     * centres vertically and 32 aligns bottom. It then converts the position to a top-left point
     * before drawing with anchor 0.
     */
    private static void drawLock(Graphics g, int x, int y, int anchor) {
        try {
            if (SolitaireCanvas.lockImage == null) {
                SolitaireCanvas.lockImage = Image.createImage("/lock.png");
            }
            if ((anchor & 1) != 0) {
                x -= SolitaireCanvas.lockImage.getWidth() >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= SolitaireCanvas.lockImage.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= SolitaireCanvas.lockImage.getHeight() >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= SolitaireCanvas.lockImage.getHeight();
            }
            if (SolitaireCanvas.lockImage != null) {
                g.drawImage(SolitaireCanvas.lockImage, x, y, 0);
            }
        } catch (Exception e) {
            SolitaireCanvas.lockImage = null;
        }
    }

    /**
     * Setting 0 is read from JukeboxCanvas.getSetting(), setting 1 from JukeboxCanvas.setting, and
     * any other value reads as 0.
     */
    private static byte readSetting(byte which) {
        if (which == 0) {
            return (byte) JukeboxCanvas.getSetting();
        } else {
            return which == 1 ? JukeboxCanvas.setting : 0;
        }
    }

    /**
     * Only setting 0 has an action; other values are ignored.
     */
    private static void applySetting(byte which) {
        if (which == 0) {
            JukeboxCanvas.applySetting();
        }
    }

    /**
     * Replaces every occurrence, searching again from the start of the text after each splice;
     * text without the target comes back unchanged.
     */
    private static String replaceAll(String text, String target, String replacement) {
        int index = text.indexOf(target);
        Object last = null;
        for (; index != -1; index = text.indexOf(target)) {
            text = text.substring(0, index) + replacement + text.substring(index + target.length());
            last = text;
        }
        return text;
    }

    // turns the escape sequences used in the text resources into accented characters
    private static String unescapeText(String text) {
        return replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(text, "/e", "é"), "/!", "¡"), "//u", "ú"), "\\/u", "ü"), "\\e", "è"), "/a", "á");
    }

    public SolitaireCanvas() {
        // Passing false keeps key events flowing to keyPressed rather than suppressing them for
        // GameCanvas polling.
        super(false);
        this.setFullScreenMode(true);
        // The two-slot key queue exists before the thread starts, so the thread can poll it at
        // once.
        highScores = new int[2];
        (new Thread(this)).start();
        Display.getDisplay(MenuHelperE.midlet);
    }

    /**
     * Does nothing once MenuHelperE.started is set. On the first call while hidden, it sets that
     * flag, makes this canvas current and starts the game.
     */
    public final void showGame() {
        if (MenuHelperE.started) {
            return;
        }
        if (hidden) {
            MenuHelperE.started = true;
            Display.getDisplay(MenuHelperE.midlet).setCurrent(this);
            startGame(MenuHelperE.midlet);
        }
        this.repaint();
    }

    protected final void showNotify() {
        // Drops keys left from before the canvas was hidden. updateTimer runs while hidden is
        // still true, so it only resets lastTimestamp and the time spent away is not charged.
        clearKeys();
        SolitaireCanvas.updateTimer();
        hidden = false;
        actionFlag = 1;
    }

    protected final void hideNotify() {
        // Stores the player index and stops the player before handling the rest of the hide.
        if (canSave()) {
            lastMenuIndex = currentPlayerIndex;
            stopPlayer();
        }
        // On these screens, or in any nonzero mode, hiding only marks the canvas hidden without
        // opening the pause menu.
        if (mode != 0 || screenId == 29 || screenId == 11 || screenId == 12 || screenId == 30 || screenId == 3 || screenId == 25 || screenId == 43 || screenId == 44 || screenId == 46 || screenId == 28 || screenId == 14 || screenId == 15 || screenId == 16 || screenId == 17 || screenId == 18 || screenId == 19 || screenId == 20 || drawOffsetX == 23 || drawOffsetX == 29 || screenId == 35 || screenId == 36 || screenId == 37 || screenId == 38 || screenId == 39 || screenId == 40 || screenId == 26 || screenId == 55 || screenId == 42) {
            clearKeys();
            hidden = true;
            return;
        }
        // remember the interrupted screen and open the pause menu
        nextState = screenId;
        lineSpacing = subState;
        paused = true;
        // In autoPlay the pause menu is page 5 with cursor 30; otherwise it is page 2 with the
        // cursor on its first entry.
        if (autoPlay) {
            hintCount = 5;
            drawOffsetX = 30;
        } else {
            hintCount = 2;
            drawOffsetX = menuRanges[2][0];
        }
        SolitaireCanvas.stateChanged = true;
        actionFlag = 1;
        clearKeys();
        hidden = true;
    }

    /**
     * Little-endian unsigned 16-bit read: bytes {0x34, 0x12} give 0x1234, which is 4660.
     */
    private static int readShort(byte[] data) {
        return data[0] & 255 | (data[1] & 255) << 8;
    }

    /**
     * Same little-endian read, starting at offset; needs offset + 1 inside the array.
     */
    private static int readShortAt(byte[] data, int offset) {
        return data[offset] & 255 | (data[offset + 1] & 255) << 8;
    }

    /**
     * Returns the oldest queued key, or -9999 when the queue is empty. On a screen that accepts
     * keys it shifts the rest forward, so [A, B] returns A and leaves [B]. On other screens it
     * returns A and empties the queue.
     */
    private static synchronized int pollKey() {
        if (SolitaireCanvas.bonusCount3 > 0) {
            int key = highScores[0];
            if (acceptedKeys[screenId]) {
                for (int k = 1; k < bonusCount3; ++k) {
                    highScores[k - 1] = highScores[k];
                }
                if (SolitaireCanvas.bonusCount3 > 0) {
                    --SolitaireCanvas.bonusCount3;
                }
            } else {
                SolitaireCanvas.bonusCount3 = 0;
            }
            return key;
        } else {
            return -9999;
        }
    }

    private static synchronized boolean hasKeys() {
        if (SolitaireCanvas.bonusCount3 > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static synchronized void clearKeys() {
        SolitaireCanvas.bonusCount3 = 0;
    }

    /**
     * The queue holds at most two keys; presses beyond that are dropped until pollKey or clearKeys
     * makes room.
     */
    private static synchronized void queueKey(int keyCode) {
        if (SolitaireCanvas.bonusCount3 < 2) {
            highScores[SolitaireCanvas.bonusCount3] = keyCode;
            ++SolitaireCanvas.bonusCount3;
        }
    }

    /**
     * Left empty, so a held key produces only its first press.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyPressed(int keyCode) {
        queueKey(keyCode);
        SolitaireCanvas.endingTimer = 0;
    }

    /**
     * Integer power by repeated multiplication: power(10, 3) is 1000, and an exponent of 0 or less
     * returns 1. Results above the int range wrap around.
     */
    private static int power(int base, int exponent) {
        int result = 1;
        for (int k = 0; k < exponent; ++k) {
            result *= base;
        }
        return result;
    }

}
