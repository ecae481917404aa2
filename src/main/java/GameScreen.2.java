import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    
    // Static fields
    public static Image backgroundImage;
    public static int currentTrack = -1;
    public static Player musicPlayer = null;
    public static int[] trackLengths = new int[8];
    public static int columnCount = 0;
    public static boolean hidden = true;
    public static boolean gameOver = false;
    public static boolean firstTick = true;
    public static int returnScreen = 2;
    public static int savedStepCounter;
    public static boolean needsRedraw;
    public static int animFrame2 = 0;
    public static int difficulty;
    public static int difficulty3;
    public static int animFrame3 = 0;
    public static boolean altKeyLayout;
    public static boolean confirmPending;
    public static boolean undoing;
    public static boolean autoMove;
    public static boolean paused3;
    public static boolean cellDirty;
    public static boolean bonusFlag;
    public static boolean flagS;
    public static Sprite handSprite;
    public static Sprite levelSelectScreen;
    public static Sprite croupierSprite;
    public static Sprite particleSprite;
    public static Sprite aboutScreen;
    public static Sprite backgroundSprite2;
    public static Sprite backgroundSprite3;
    public static Sprite cardSetSprite;
    public static Sprite hudSprite;
    public static Sprite buttonSprite;
    public static Sprite bannerSprite;
    public static SpriteAnimator hudButton;
    public static SpriteAnimator croupierAnimator;
    public static SpriteAnimator dialogButtons;
    public static SpriteAnimator arrowButtons;
    public static SpriteAnimator bonusView;
    public static SpriteAnimator cardAnimator;
    public static int gameMode;
    public static Image logoImage;
    public static Image iconImage;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int currentStage;
    public static int[] betAmounts;
    public static int screenId;
    public static int gameStage;
    public static int chipIndex;
    public static int attackTimer;
    public static int[][] moveHistory;
    public static int historyIndex;
    public static int[] columnSizes;
    public static int[][] cardStack;
    public static int[][][] tableau;
    public static int tableauCount;
    public static int[] discardCards;
    public static int[] heldCards;
    public static int selectionCount;
    public static int[] selectedPiles;
    public static int handIndex;
    public static int handSize;
    public static int discardCount;
    public static Random random;
    public static int frameCounter;
    public static int drawCount;
    public static int stepCounter;
    public static int confirmFlag;
    public static int dirtyRegion;
    public static int cursorRow;
    public static int animFlag;
    public static int drawMode;
    public static boolean exitRequested;
    public static int heldCount;
    public static int sourceIndex;
    public static int activeColumn;
    public static int cellX;
    public static int cellY;
    public static int cardIndex;
    public static int anchorX;
    public static int anchorY;
    public static int gameStyle;
    public static int dealPhase;
    public static int scoreValue;
    public static int idleTicks;
    public static int autoMoveFlag;
    public static boolean isLastCard;
    public static int cellWidth;
    public static int cardGap;
    public static int bannerWidth;
    public static int baseY;
    public static int baseX;
    public static int boardX;
    public static int boardY;
    public static int footerHeight;
    public static int moveLimit;
    public static int savedHandSize;
    public static boolean autoMoveFound;
    public static int lastPile;
    public static int introPhase;
    public static final int[] colorTable = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    public static final int[] dotPositions = new int[320];
    public static int[] selStartX;
    public static int[] selStartY;
    public static int[] curXs;
    public static int[] curYs;
    public static int moveTargetX;
    public static int moveTargetY;
    public static int[] flyDx;
    public static int[] flyDy;
    
    // =========================================================================
    // Card stack animation steps
    // =========================================================================
    
    public static final void stepDealCard() {
        if (stepCounter == 6) {
            stepCounter = 4;
        }
        
        switch (stepCounter) {
            case 0:
                handSize++;
                int i = handSize - 1;
                while (i > handIndex) {
                    if ((cardStack[i - 1][0] & 1) != 0) {
                        cardStack[i][1] = cardStack[i - 1][1];
                        cardStack[i][0] = cardStack[i - 1][0];
                    }
                    i--;
                }
                cardStack[i][1] = heldCards[0];
                cardStack[i][0] = 1;
                handIndex++;
                drawMode = 1;
                dirtyRegion = 72;
                updateMenuSelectLock();
                drawBoard();
                heldCount = 0;
                isLastCard = gameStyle == 1;
                dealPhase = 1;
                undoing = false;
                break;
                
            case 1:
            case 2:
            case 3:
                drawMode = 1;
                anchorX -= 7;
                dirtyRegion = 72;
                drawBoard();
                break;
                
            case 4:
                heldCards[0] = cardStack[handIndex][1];
                heldCount = 1;
                int j = handIndex;
                while (j < handSize - 1) {
                    cardStack[j][1] = cardStack[j + 1][1];
                    cardStack[j][0] = cardStack[j + 1][0];
                    j++;
                }
                cardStack[handSize - 1][1] = 0;
                cardStack[handSize - 1][0] = 0;
                handSize--;
                updateMenuSelectLock();
                dealPhase = 0;
                break;
        }
        stepCounter--;
    }
    
    public static final void stepCollectBets() {
        switch (stepCounter) {
            case 0:
                if (!undoing) {
                    dirtyRegion = 72;
                    anchorX = boardX + footerHeight;
                    drawMode = 1;
                    dealPhase = 1;
                    handSize = savedHandSize;
                    handIndex = handSize;
                }
                dirtyRegion = 72;
                drawBoard();
                if (!undoing) {
                    dispatchEvent(2);
                } else {
                    for (int k = 0; k < 24 && (cardStack[k][0] & 1) != 0; k++) {
                        cardStack[k][0] |= 2;
                    }
                    handIndex = 0;
                    drawMode = 0;
                    dirtyRegion = 72;
                }
                break;
                
            case 1:
                drawBoard();
                handSprite.paint(screenGraphics, 4 + difficulty * 2, 3, boardX, boardY, 0, 0, 0);
                break;
                
            case 2:
                drawBoard();
                handSprite.paint(screenGraphics, 4 + difficulty * 2, 2, boardX, boardY, 0, 0, 0);
                break;
                
            case 3:
                drawBoard();
                handSprite.paint(screenGraphics, 4 + difficulty * 2, 1, boardX, boardY, 0, 0, 0);
                break;
                
            case 4:
                drawBoard();
                handSprite.paint(screenGraphics, 4 + difficulty * 2, 0, boardX, boardY, 0, 0, 0);
                break;
                
            case 5:
                if (!undoing) {
                    drawMode = 0;
                    if (gameMode == 7) {
                        for (int k = 0; k < 24 && (cardStack[k][0] & 1) != 0; k++) {
                            cardStack[k][0] &= ~2;
                        }
                    } else {
                        cardStack[0][0] &= ~2;
                    }
                    savedHandSize = handSize;
                    handSize = 0;
                    handIndex = 0;
                    updateMenuSelectLock();
                    dirtyRegion = 72;
                } else {
                    dirtyRegion = 72;
                    drawMode = 1;
                    dealPhase = 0;
                    anchorX = boardX + footerHeight + cellWidth + cardGap + 4;
                    anchorY = boardY + moveLimit;
                    autoMoveFlag = 1;
                    drawBoard();
                    undoing = false;
                    dispatchEvent(2);
                }
                break;
        }
        if (!undoing) {
            stepCounter--;
        } else {
            stepCounter++;
        }
    }
    
    public static final void stepChooseSlot() {
        if (stepCounter == drawCount) {
            dialogButtons.frameIndex = -1;
            dialogButtons.elapsed = 0;
            dialogButtons.setPosition(anchorX, anchorY);
            dialogButtons.setSequence(11 + difficulty * 2);
            drawMode = 0;
            dirtyRegion = sourceIndex;
            liftCard(sourceIndex);
        } else {
            drawBoard();
            screenGraphics.setClip(0, 0, 128, 160);
            dialogButtons.paint(screenGraphics);
            if (stepCounter == 1) {
                dropCard(sourceIndex);
                tableau[sourceIndex][columnSizes[sourceIndex] - 1][0] = 3;
                dirtyRegion = sourceIndex;
                drawBoard();
            }
            if (stepCounter == 0) {
                drawMode = 1;
                drawBoard();
            }
        }
        stepCounter--;
    }
    
    public static final void stepReturnCard() {
        if (stepCounter == drawCount) {
            dialogButtons.frameIndex = -1;
            dialogButtons.elapsed = 0;
            dialogButtons.setPosition(boardX, boardY);
            dialogButtons.setSequence(3 + difficulty * 2);
            drawMode = 0;
            dirtyRegion = 72;
        } else {
            if (stepCounter == 1) {
                handIndex--;
                cardStack[handIndex][0] |= 2;
                autoMoveFlag = 1;
                dirtyRegion = 72;
            }
            drawBoard();
            screenGraphics.setClip(0, 0, 128, 160);
            dialogButtons.paint(screenGraphics);
            if (stepCounter == 0) {
                drawMode = 1;
            }
        }
        stepCounter--;
    }
    
    public static final void stepDoubleDown() {
        if (stepCounter == drawCount) {
            dialogButtons.frameIndex = -1;
            dialogButtons.elapsed = 0;
            dialogButtons.setPosition(boardX, boardY);
            dialogButtons.setSequence(4 + difficulty * 2);
            drawMode = 0;
            liftCard(72);
            stepCounter -= 2;
            dirtyRegion = 72;
        }
        
        if (stepCounter == 0) {
            drawMode = 1;
            dealPhase = 1;
            anchorX = boardX + footerHeight;
            undoing = false;
            dropCard(72);
            handIndex++;
            updateMenuSelectLock();
            dirtyRegion = 72;
            drawBoard();
        } else {
            drawBoard();
            screenGraphics.setClip(0, 0, 128, 160);
            dialogButtons.paint(screenGraphics);
        }
        stepCounter--;
    }
    
    public static final void stepDrawCard() {
        if (stepCounter == 7) {
            liftCard(sourceIndex);
            dropCard(activeColumn);
            autoMoveFound = findAutoMove(false);
            liftCard(activeColumn);
            dropCard(sourceIndex);
            if (autoMoveFound) {
                stepCounter = 2;
            }
        }
        
        if (!autoMoveFound) {
            switch (stepCounter) {
                case 1:
                    bonusView.frameIndex = -1;
                    bonusView.setSequence(0);
                    bonusView.setPosition(baseX + (activeColumn >> 4) * (cellWidth + cardGap), boardY + 10);
                    break;
                case 2:
                    dropCard(activeColumn);
                    dirtyRegion = activeColumn;
                    break;
                case 3:
                    liftCard(activeColumn);
                    dirtyRegion = activeColumn;
                    break;
                case 4:
                    bonusView.setPosition(baseX + (activeColumn >> 4) * (cellWidth + cardGap), boardY + 10);
                    dropCard(activeColumn);
                    dirtyRegion = activeColumn;
                    break;
                case 7:
                    bonusView.frameIndex = -1;
                    bonusView.setSequence(1);
                    computeCellPosition(sourceIndex);
                    bonusView.setPosition(cellX, cellY);
                    playMusic(4);
                    // fall through
                case 5:
                    liftCard(sourceIndex);
                    dirtyRegion = sourceIndex;
                    break;
                case 6:
                    dropCard(sourceIndex);
                    dirtyRegion = sourceIndex;
                    break;
            }
        } else {
            switch (stepCounter) {
                case 1:
                    dropCard(activeColumn);
                    dirtyRegion = activeColumn;
                    break;
                case 2:
                    liftCard(sourceIndex);
                    dirtyRegion = sourceIndex;
                    break;
            }
        }
        
        if (stepCounter < 9) {
            drawMode = 0;
        }
        drawBoard();
        screenGraphics.setClip(0, 0, 128, 160);
        dialogButtons.paint(screenGraphics);
        if (!autoMoveFound) {
            bonusView.paint(screenGraphics);
        }
        drawMode = 1;
        stepCounter--;
    }
    
    public static final void stepPayOut() {
        int i;
        if (stepCounter == 10) {
            moveTargetX = 108;
            moveTargetY = 0;
            if (!altKeyLayout) {
                moveHistory[historyIndex][0] = selectedPiles[0];
                moveHistory[historyIndex][1] = selectedPiles[1];
                moveHistory[historyIndex][2] = selectionCount;
                nextTurn();
            }
            for (i = 0; i < selectionCount; i++) {
                moveSelectedToHand(i);
                drawBoard();
                selectedPiles[i] = -1;
            }
            i = 0;
            while (i < selectionCount) {
                curXs[i] = selStartX[i];
                curYs[i] = selStartY[i];
                flyDx[i] = (moveTargetX - selStartX[i]) / 7;
                flyDy[i] = (moveTargetY - selStartY[i]) / 7;
                i++;
            }
            drawBoard();
        } else if (stepCounter > 2) {
            i = 0;
            while (i < selectionCount) {
                curXs[i] += flyDx[i];
                curYs[i] += flyDy[i];
                i++;
            }
            drawBoard();
            i = 0;
            while (i < selectionCount) {
                drawTile(screenGraphics, heldCards[i] - 1, curXs[i], curYs[i], false);
                i++;
            }
        } else if (stepCounter == 0) {
            i = 0;
            while (i < selectionCount) {
                discardCards[discardCount++] = heldCards[i];
                scoreValue += betAmounts[currentStage] * powerOf(10, difficulty);
                i++;
            }
            if (!altKeyLayout || altKeyLayout && chipIndex < attackTimer - 1) {
                playMusic(4);
            }
            dirtyRegion = 80;
            animFlag = 1;
            drawBoard();
        }
        stepCounter--;
    }
    
    public static final void stepCollectCards() {
        int i;
        int cell;
        if (stepCounter == 10) {
            moveTargetX = 108;
            moveTargetY = 0;
            i = 0;
            while (i < moveHistory[historyIndex][2]) {
                cell = moveHistory[historyIndex][i == 0 ? 0 : 1];
                if (cell < tableauCount) {
                    selStartX[i] = 56 + cell * 8 - columnSizes[cell] * 8;
                    selStartY[i] = baseY + cell * 10 + columnSizes[cell] * 10;
                } else {
                    selStartX[i] = boardX + (cell != 72 ? 0 : cellWidth + bannerWidth);
                    selStartY[i] = boardY;
                }
                i++;
            }
            i = 0;
            while (i < moveHistory[historyIndex][2]) {
                heldCards[i] = discardCards[discardCount + i - moveHistory[historyIndex][2]];
                curXs[i] = moveTargetX;
                curYs[i] = moveTargetY;
                flyDx[i] = (moveTargetX - selStartX[i]) / 7;
                flyDy[i] = (moveTargetY - selStartY[i]) / 7;
                i++;
            }
            discardCount -= moveHistory[historyIndex][2];
            dirtyRegion = 80;
            drawBoard();
        } else if (stepCounter > 2) {
            i = 0;
            while (i < moveHistory[historyIndex][2]) {
                curXs[i] -= flyDx[i];
                curYs[i] -= flyDy[i];
                i++;
            }
            drawBoard();
            i = 0;
            while (i < moveHistory[historyIndex][2]) {
                drawTile(screenGraphics, heldCards[i] - 1, curXs[i], curYs[i], false);
                i++;
            }
        } else if (stepCounter == 0) {
            i = 0;
            while (i < moveHistory[historyIndex][2]) {
                placeCard(moveHistory[historyIndex][i == 0 ? 0 : 1], i);
                drawBoard();
                scoreValue -= betAmounts[currentStage] * powerOf(10, difficulty);
                i++;
            }
            animFlag = 1;
            drawBoard();
            undoing = false;
        }
        stepCounter--;
    }
    
    public static final void stepSlotSelect() {
        switch (stepCounter) {
            case 0:
                drawBoard();
                break;
            case 1:
                if (!undoing) {
                    tableau[lastPile][cardIndex][0] = 1;
                } else {
                    undoing = false;
                    tableau[lastPile][cardIndex][0] = 1;
                    if (moveHistory[historyIndex][1] == moveHistory[historyIndex][0] && moveHistory[historyIndex][0] != 72) {
                        undoMove();
                    }
                }
                dirtyRegion = lastPile;
                drawBoard();
                dirtyRegion = -1;
                break;
            case 2:
                drawBoard();
                break;
            case 3:
                tableau[lastPile][cardIndex][0] = 0;
                dirtyRegion = lastPile;
                drawBoard();
                dirtyRegion = -1;
                break;
            case 4:
                cardIndex = columnSizes[lastPile] - 1;
                break;
        }
        stepCounter--;
    }
    
    // =========================================================================
    // Scene transitions and drawing helpers
    // =========================================================================
    
    public static final void startNewRound() {
        if (returnScreen != 2) {
            screenId = returnScreen;
            stepCounter = savedStepCounter;
            returnScreen = 2;
            needsRedraw = true;
            return;
        }
        frameCounter = 0;
        stepCounter = -1;
        cursorRow = 1;
        animFlag = 1;
        setScene(2);
        needsRedraw = true;
        drawMode = 1;
        activeColumn = sourceIndex;
        selectColumn(sourceIndex);
        drawBoard();
        dirtyRegion = -1;
        if (altKeyLayout) {
            exitRequested = true;
        }
    }
    
    public static final void drawGradientBar(Graphics g, int steps, int segments, int y) {
        g.setColor(16777215);
        int gradientY = 0;
        int gradientX = 0;
        int gradientZ = 0;
        int segHeight = 128 / (segments + 1);
        int totalWidth = segHeight * (steps + '\u0001');
        if (totalWidth > 128) {
            totalWidth = 128;
        }
        int x = 0;
        while (x <= totalWidth) {
            int colorR = 255;
            int colorG = 119 + 126 * x / 128;
            int colorB = 0;
            g.setColor(colorR, colorG, colorB);
            g.drawLine(x, y, x, y + 7);
            x++;
        }
    }
    
    // Fills the rectangle with diagonal lines, two pixels apart
    public static final void drawHatchedRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(-2147483648);
        for (int i = x - h; i < x + w; i += 2) {
            g.drawLine(i, y, i + h, y + h);
        }
        g.setClip(0, 0, 128, 160);
    }
    
    public static final void drawButton(Graphics g, Sprite sprite, int color, String label, 
                                         int anchorX, int y, int arrowOffset, boolean leftArrow, 
                                         int anchor) {
        drawLabeledButton(g, sprite, color, label, anchorX, y, arrowOffset, leftArrow, anchor, 0);
    }
    
    public static final void drawLabeledButton(Graphics g, Sprite sprite, int color, String label,
                                                int anchorX, int y, int arrowOffset, boolean leftArrow,
                                                int anchor, int pressed) {
        sprite.setText(label);
        sprite.color = color;
        int btnW = Sprite.spriteWidth + 14;
        int btnH = Sprite.spriteHeight + 14;
        
        int x2 = anchorX;
        if ((anchor & 8) != 0) {
            x2 = anchorX - btnW;
        } else if ((anchor & 2) != 0) {
            x2 = anchorX - (btnW >> 1);
        }
        
        int y2 = y;
        if ((anchor & 32) != 0) {
            y2 = y - btnH;
        } else if ((anchor & 1) != 0) {
            y2 = y - (btnH >> 1);
        }
        
        int arrowX;
        int arrowY;
        if (leftArrow) {
            arrowX = x2 + btnW - arrowOffset;
            arrowY = y2 + btnH - 1;
        } else {
            arrowX = x2;
            arrowY = y + arrowOffset;
        }
        g.setColor(0);
        g.fillRoundRect(x2, y2, btnW, btnH, 21, 21);
        g.setColor(16777189);
        g.fillRoundRect(x2 + 1, y2 + 1, btnW - 2, btnH - 2, 21, 21);
        sprite.drawText(g, label, x2 + (btnW >> 1), y2 + (btnH >> 1), 3);
        if (leftArrow) {
            buttonSprite.paint(g, 1, arrowX, arrowY, pressed != 0 ? 1 : 0, 0, 0);
        } else {
            buttonSprite.paint(g, 0, arrowX, arrowY, pressed != 0 ? 2 : 0, 0, 0);
        }
    }
    
    public static final void drawGradientPanel(int x, int y, int w, int h) {
        drawGradientPanel(x, y, w, h, false);
    }
    
    public static final void drawGradientPanel(int x, int y, int w, int h, boolean fillOnly) {
        int i = 0;
        while (i < h) {
            int r = 50 + i * 60 / h;
            int gc = 4 + i * 70 / h;
            int b = 71 + i * 85 / h;
            screenGraphics.setColor(r, gc, b);
            screenGraphics.drawLine(x, y + i, x + w, y + i);
            i++;
        }
        screenGraphics.setColor(156, 189, 231);
        screenGraphics.drawRect(x, y, w, h);
    }
    
    public static final void releaseGameSprites() {
        buttonSprite = null;
        dialogButtons = null;
        handSprite = null;
        backgroundSprite2 = null;
        croupierAnimator = null;
        croupierSprite = null;
        hudButton = null;
        levelSelectScreen = null;
        backgroundSprite3 = null;
        hudSprite = null;
        bonusView = null;
        particleSprite = null;
        cardSetSprite = null;
        cardAnimator = null;
        idleTicks = 1;
        System.gc();
    }
    
    public static final void releaseTitleSprites() {
        arrowButtons = null;
        aboutScreen = null;
        iconImage = null;
        backgroundImage = null;
        System.gc();
    }
    
    public static final void loadGameSprites() {
        if (!altKeyLayout) {
            Object localObj = null;
            croupierSprite = new Sprite();
            croupierSprite.load("/croupier0.bsprite", true, false);
            croupierSprite.init();
            croupierAnimator = new SpriteAnimator(croupierSprite);
            croupierAnimator.setPosition(0, 160);
            levelSelectScreen = new Sprite();
            levelSelectScreen.load("/zzz.bsprite", true, false);
            hudButton = new SpriteAnimator(levelSelectScreen);
            hudButton.frameIndex = -1;
            hudButton.layer = -1;
            hudButton.setSequence(0);
            hudButton.setPosition(16, 105);
        }
        handSprite = new Sprite();
        handSprite.load("/hand.bsprite", true, false);
        handSprite.init();
        dialogButtons = new SpriteAnimator(handSprite);
        backgroundSprite2 = new Sprite();
        backgroundSprite2.load("/backgrounds.bsprite", true, false);
        backgroundSprite2.init();
        backgroundSprite3 = new Sprite();
        backgroundSprite3.load("/ingame_menu.bsprite", true, false);
        hudSprite = new Sprite();
        hudSprite.load("/zoomin.bsprite", true, false);
        particleSprite = new Sprite();
        particleSprite.load("/particles.bsprite", true, false);
        particleSprite.init();
        bonusView = new SpriteAnimator(particleSprite);
        cardSetSprite = new Sprite();
        cardSetSprite.load("/cardset.bsprite", true, false);
        cardSetSprite.setFrame(0, 0, -1);
        cardAnimator = new SpriteAnimator(cardSetSprite);
        idleTicks = 0;
    }
    
    public static final void drawSplash() {
        if (iconImage == null) {
            try {
                iconImage = Image.createImage("/splash.png");
            } catch (Exception e) {
            }
        }
        if (iconImage != null) {
            bufferGraphics.setClip(0, 0, 128, 160);
            bufferGraphics.drawImage(iconImage, 0, 0, 0);
        }
    }
    
    // Precomputes the randomized left and right edges of the intro wipe lines
    public final void initDots() {
        int count = 0;
        int halfWidth = 0;
        while (halfWidth < 8) {
            int row = 0;
            while (row < 20) {
                int halfRow = row - 10;
                if (halfRow < 0) {
                    halfRow = -halfRow;
                }
                int sq = halfRow * halfRow;
                random = new Random(System.currentTimeMillis() + count);
                int x1 = halfWidth * 20 + sq;
                int x2 = halfWidth * 20 + sq;
                dotPositions[count++] = x1 + Math.abs(random.nextInt() % 50);
                dotPositions[count++] = x2 + Math.abs(random.nextInt() % 50);
                random = null;
                row++;
            }
            halfWidth++;
        }
    }
    
    public final void drawDots(int width, int yOffset, Graphics g) {
        int idx = 0;
        for (int col = 0; col < width; col++) {
            g.setColor(colorTable[col]);
            for (int row = 0; row < 20; row++) {
                int x1 = dotPositions[idx++] - yOffset * 10;
                int x2 = 128 - dotPositions[idx++] + yOffset * 10;
                if (x1 < x2) {
                    g.drawLine(x1, 72 + row, x2, 72 + row);
                }
            }
        }
    }
    
    public final void paintScene(Graphics g) {
        if (introPhase == 10) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
        }
        if (introPhase == 10) {
            initDots();
        }
        if (introPhase >= 11 && introPhase <= 19) {
            g.setColor(0);
            g.fillRect(0, 60, 128, 40);
        }
        if (introPhase >= 11 && introPhase <= 14) {
            int width = (introPhase - 10) * 2;
            drawDots(width, 9 - width, g);
        }
        if (introPhase >= 15 && introPhase <= 18) {
            int width = (introPhase - 14) * 2;
            drawDots(width, width, g);
        }
        if (introPhase == 19) {
            g.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, 62, 0);
        }
    }
}
