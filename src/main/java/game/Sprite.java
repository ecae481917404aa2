/*
 * Holds one on-screen object in 8.8 fixed point; its state picks how data is laid out: 1 a plain
 * animated sprite, 2 a falling item, 3 a text label and 6 a filled square. The constructor fills
 * data and the sheet for that state. Each kind then has its own per-frame pair, such as advance
 * with drawSprite for items, countDown with drawLabel for labels, and moveBySpeed with drawBlock
 * for squares. update steps through frames using per-frame delays from GameEngine.sheets, and
 * state 0 marks a sprite as finished.
 */
package game;

import javax.microedition.lcdui.Graphics;

final class Sprite {
    byte state;
    int posX;
    int posY;
    int[] data;
    byte sequence;
    byte frame;
    /**
     * Ticks spent on the current frame; a negative value stops update and makes draw use
     * whole-sequence or single-frame drawing.
     */
    byte frameTick;
    /**
     * The low 4 bits are the draw transform; 0x10000 keeps the sprite alive after its sequence
     * ends.
     */
    int flags;
    /**
     * Index into GameEngine.sheets; a negative value turns off update and draw.
     */
    byte sheet;
    /**
     * Label strings, indexed by data[0] of state-3 sprites.
     */
    static String[] labelTexts;

    Sprite(final byte state, final int posX, final int posY, final int[] params, final byte sheet) {
        this.state = state;
        this.posX = posX;
        this.posY = posY;
        this.sheet = sheet;
        switch (this.state) {
            // Plain sprite: params hold the starting sequence, the palette that draw passes to
            // setPalette, and a nonzero value to keep the sprite alive after its sequence ends.
            case 1: {
                this.setSequence((byte)params[0]);
                (this.data = new int[1])[0] = params[1];
                if (params[2] != 0) {
                    this.flags |= 0x10000;
                    return;
                }
                return;
            }
            case 2: {
                (this.data = new int[7])[0] = params[0];
                this.data[1] = this.data[0] - 1;
                this.data[2] = 18;
                this.data[6] = 512;
                if (this.data[0] >= 70 && this.data[0] <= 73) {
                    this.data[1] = this.data[0] - 70;
                    this.data[2] = 60;
                }
                else if (this.data[0] >= 74 && this.data[0] <= 77) {
                    this.data[1] = this.data[0] - 74;
                    this.data[2] = 63;
                }
                else if (this.data[0] == 16) {
                    // The level number uses digit level % 10 from sheet 30 + level / 10; level 23
                    // uses frame 3 of sheet 32.
                    this.data[1] = GameEngine.level % 10;
                    this.data[2] = 30 + GameEngine.level / 10;
                }
                else if (this.data[0] == 100) {
                    this.data[1] = 0;
                    this.data[2] = 63;
                    // nextInt can be negative, so the sideways speed lies strictly between -2560
                    // and 2560.
                    this.data[5] = GameEngine.random.nextInt() % 2560;
                    this.data[6] = 512 + GameEngine.randomInt(768);
                }
                this.data[3] = GameEngine.sheets[this.data[2]].frameWidth(this.data[1]);
                this.data[4] = GameEngine.sheets[this.data[2]].frameHeight(this.data[1]);
                // Animated pickups and id 100 switch to sheet 63 animations and stay alive after
                // their sequence ends; other items draw one fixed frame.
                if (!this.isAnimatedPickup() && this.data[0] != 100) {
                    break;
                }
                this.sheet = 63;
                if (this.data[0] == 100) {
                    this.setSequence((byte)0);
                }
                else {
                    this.setSequence(this.getAnimatedSequence());
                }
                this.flags |= 0x10000;
                return;
            }
            case 3: {
                (this.data = new int[5])[0] = params[0];
                this.data[1] = params[1];
                this.data[2] = 28;
                this.data[4] = 2;
                GameEngine.sheets[this.data[4]].measureText(Sprite.labelTexts[this.data[0]].getBytes());
                this.data[3] = 0;
                // Fall back to narrower text styles when the label is wider than the playfield
                if (Stage.textWidth > 154) {
                    this.data[3] = -1;
                    Stage.textStyle = -1;
                    GameEngine.sheets[this.data[4]].measureText(Sprite.labelTexts[this.data[0]].getBytes());
                    Stage.textStyle = 0;
                    if (Stage.textWidth > 154) {
                        // Last resort is font sheet 1 at style 0, which also changes palette 10 to
                        // 1.
                        this.data[3] = 0;
                        this.data[4] = 1;
                        GameEngine.sheets[this.data[4]].measureText(Sprite.labelTexts[this.data[0]].getBytes());
                        if (this.data[1] == 10) {
                            this.data[1] = 1;
                        }
                    }
                }
                // A label that is still too wide is centred on x 88 pixels (22528), the middle of
                // the 11 to 165 span. Otherwise it is shifted to stay inside that span; a 40-pixel
                // label at x 20 moves to x 31.
                if (Stage.textWidth > 154) {
                    this.posX = 22528;
                    return;
                }
                if ((this.posX >> 8) - Stage.textWidth / 2 < 11) {
                    this.posX = 11 + Stage.textWidth / 2 << 8;
                    return;
                }
                if ((this.posX >> 8) + Stage.textWidth / 2 > 165) {
                    this.posX = 165 - Stage.textWidth / 2 << 8;
                    return;
                }
                return;
            }
            case 6: {
                (this.data = new int[5])[0] = 15 + GameEngine.randomInt(8);
                this.data[1] = params[0];
                this.data[2] = params[1];
                this.data[3] = params[2];
                this.data[4] = 1 + GameEngine.randomInt(params[3]);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Advances the animation by one tick. With a frame delay of 3 the frame changes on every third
     * call and wraps to 0 after the last frame; a delay of 0 holds the frame.
     */
    final void update() {
        if (this.sheet < 0) {
            return;
        }
        // Flag 0x10000 keeps the sprite alive once its sequence has finished
        if (this.isSequenceDone() && (this.flags & 0x10000) == 0x0) {
            this.state = 0;
            return;
        }
        // A negative frameTick marks a non-animated sprite that never steps.
        if (this.frameTick < 0) {
            return;
        }
        int delay;
        if ((delay = GameEngine.sheets[this.sheet].frameDelay(this.sequence, this.frame)) == 0) {
            return;
        }
        ++this.frameTick;
        if (delay > this.frameTick) {
            return;
        }
        this.frameTick = 0;
        ++this.frame;
        if (this.frame >= GameEngine.sheets[this.sheet].frameCount(this.sequence)) {
            this.frame = 0;
        }
    }

    /**
     * Sets data[0] as the palette, then uses the first drawing mode that applies: animated frame,
     * whole sequence or single frame.
     */
    final void draw(final Graphics graphics) {
        if (this.sheet < 0) {
            return;
        }
        final int transform = this.flags & 0xF;
        GameEngine.sheets[this.sheet].setPalette(this.data[0]);
        if (this.frameTick >= 0) {
            GameEngine.sheets[this.sheet].drawAnimated(graphics, this.sequence, this.frame, this.posX >> 8, this.posY >> 8, transform);
        }
        else if (this.sequence >= 0) {
            GameEngine.sheets[this.sheet].drawSequence(graphics, this.sequence, this.posX >> 8, this.posY >> 8, transform);
        }
        else if (this.frame >= 0) {
            GameEngine.sheets[this.sheet].drawFrame(graphics, this.frame, this.posX >> 8, this.posY >> 8, transform);
        }
    }

    /**
     * Ignores sequences the sheet lacks, and resets frame and tick only when the sequence really
     * changes, so callers can set it every frame.
     */
    final void setSequence(final byte newSequence) {
        if (newSequence < 0 || this.sheet < 0 || GameEngine.sheets[this.sheet].sequences == null || newSequence >= GameEngine.sheets[this.sheet].sequences.length) {
            return;
        }
        if (newSequence != this.sequence) {
            this.sequence = newSequence;
            this.frame = 0;
            this.frameTick = 0;
        }
    }

    /**
     * True on the last frame once its final tick (delay - 1) is reached, or at once when that
     * frame has no delay.
     */
    private boolean isSequenceDone() {
        if (this.frame != GameEngine.sheets[this.sheet].frameCount(this.sequence) - 1) {
            return false;
        }
        final int delay;
        if ((delay = GameEngine.sheets[this.sheet].frameDelay(this.sequence, this.frame)) != 0 && this.frameTick != delay - 1) {
            return false;
        }
        return true;
    }

    final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Counts a label down; drawLabel shows it only while data[2] is 11 or more.
     */
    final void countDown() {
        --this.data[2];
        if (this.data[2] <= 0) {
            this.state = 0;
        }
    }

    final void drawLabel(final Graphics graphics) {
        final int palette = this.data[1];
        // Blink while the countdown is in its last steps
        if (this.data[2] >= 11 && this.data[2] <= 18 && this.data[2] % 2 == 0) {
            return;
        }
        if (this.data[2] < 11) {
            return;
        }
        GameEngine.sheets[this.data[4]].setPalette(palette);
        // Stage.textStyle is shared, so this style applies only to this draw and is reset to 0
        // afterwards.
        Stage.textStyle = (byte)this.data[3];
        GameEngine.sheets[this.data[4]].prepareText();
        final short[] lines = GameEngine.sheets[this.data[4]].wrapText(Sprite.labelTexts[this.data[0]].getBytes(), 154);
        // The y offset is twice the counter, so the label rises from 56 pixels below posY at 28 to
        // 22 pixels at 11.
        GameEngine.sheets[this.data[4]].drawText(graphics, Sprite.labelTexts[this.data[0]].getBytes(), lines, this.posX >> 8, (this.posY >> 8) + this.data[2] * 2, 0, -1, 33);
        Stage.textStyle = 0;
    }

    /**
     * Moves an item one step. While item 18 is active, both speeds shrink to three quarters per
     * call; falling speed below 128 and sideways speed below 64 in size become zero.
     */
    final void advance() {
        if (GameEngine.activeItem == 18) {
            this.data[6] = this.data[6] * 3 / 4;
            if (this.data[6] < 128) {
                this.data[6] = 0;
            }
            this.data[5] = this.data[5] * 3 / 4;
            if (Math.abs(this.data[5]) < 64) {
                this.data[5] = 0;
            }
        }
        if (this.data[0] == 100) {
            this.posY += this.data[6];
            this.posX += this.data[5];
            // Sideways speed reverses when either edge of the data[3]-pixel-wide frame crosses the
            // 2816 to 42240 span.
            if (this.posX - (this.data[3] << 8) / 2 < 2816 || this.posX + (this.data[3] << 8) / 2 > 42240) {
                this.data[5] *= -1;
            }
            if (GameEngine.activeItem != 18) {
                // Without item 18, falling speed grows by 256 per call up to 2560, and sideways
                // speed moves 64 toward zero.
                if (this.data[6] < 2560) {
                    this.data[6] += 256;
                }
                else {
                    this.data[6] = 2560;
                }
                if (this.data[5] != 0) {
                    if (this.data[5] > 0) {
                        this.data[5] -= 64;
                    }
                    else {
                        this.data[5] += 64;
                    }
                }
            }
        }
        else {
            this.posY += this.data[6];
        }
        // Only animated items need frame stepping; the others draw a fixed frame.
        if (this.isAnimatedPickup() || this.data[0] == 100) {
            this.update();
        }
    }

    final void drawSprite(final Graphics graphics) {
        if (this.isAnimatedPickup() || this.data[0] == 100) {
            this.draw(graphics);
            return;
        }
        if (this.isLevelNumber()) {
            GameEngine.sheets[30 + GameEngine.level / 10].drawNumber(GameEngine.level % 10, this.posX >> 8, this.posY >> 8, 0);
            return;
        }
        GameEngine.sheets[this.data[2]].drawFrame(graphics, this.data[1], this.posX >> 8, this.posY >> 8, 0);
    }

    /**
     * Horizontally, the item's width is centred on posX and the overlap must be strict, so
     * touching edges miss. Vertically, only the item's bottom, posY plus data[4] pixels, is
     * checked against box.top.
     */
    public final boolean collidesWith(final Box box) {
        return Math.max(this.posX - (this.data[3] << 8 >> 1), box.left()) < Math.min(this.posX + (this.data[3] << 8 >> 1), box.right()) && this.posY + (this.data[4] << 8) >= box.top;
    }

    public final boolean isStillPickup() {
        return this.data[0] >= 70 && this.data[0] <= 73;
    }

    public final boolean isAnimatedPickup() {
        return this.data[0] >= 74 && this.data[0] <= 77;
    }

    public final boolean isLevelNumber() {
        return this.data[0] == 16;
    }

    public final byte getStillFrame() {
        return (byte)(this.data[0] - 70);
    }

    public final byte getAnimatedSequence() {
        return (byte)(this.data[0] - 74);
    }

    /**
     * Each call moves the sprite up one 7-pixel row (1792) and checks the grid cell it then lies
     * in. Cells are 14 by 7 pixels from the playfield origin, so posX 10000 gives column 2. Any
     * brick found is hit, type 4 with the false flag, and the sprite ends; above 30 pixels (7680)
     * the sprite ends without a hit.
     */
    final void hitTile() {
        if (this.posY >= 7680) {
            this.posY -= 1792;
            // Grid cell under the sprite, relative to the playfield origin
            final int col = (this.posX - 2816) / 3584;
            final int row = (this.posY - 5888) / 1792;
            byte tile;
            if ((tile = GameEngine.tileAt(col, row)) > 0) {
                if (tile != 4) {
                    GameEngine.hitBrick(col, row, true, 0, null);
                }
                else {
                    GameEngine.hitBrick(col, row, false, 0, null);
                }
                this.state = 0;
            }
        }
        else {
            this.state = 0;
        }
    }

    /**
     * Draws frame 0 of sheet 53 over a sheet-54 frame that cycles through 0, 1 and 2 with
     * GameEngine.tick.
     */
    final void drawFlash(final Graphics graphics) {
        GameEngine.sheets[54].drawFrame(graphics, (GameEngine.tick + 1) % 3, this.posX >> 8, this.posY >> 8, 0);
        GameEngine.sheets[53].drawFrame(graphics, 0, this.posX >> 8, this.posY >> 8, 0);
    }

    /**
     * Moves by 1.5 times the velocity (384 / 256), then reduces the velocity by 3/32 (384 / 4096):
     * 1024 moves 1536 and drops to 928. data[0] rises by 768 per call and the sprite ends at
     * 10240, so starting from 15 it ends on the 14th call.
     */
    final void moveBySpeed() {
        this.posX += this.data[1] * 384 >> 8;
        this.posY += this.data[2] * 384 >> 8;
        this.data[1] -= this.data[1] * 384 >> 12;
        this.data[2] -= this.data[2] * 384 >> 12;
        this.data[0] += 768;
        if (this.data[0] >= 10240) {
            this.state = 0;
        }
    }

    /**
     * Fills a data[4]-pixel square in colour data[3], with its top-left corner at the sprite's
     * pixel position.
     */
    final void drawBlock(final Graphics graphics) {
        graphics.setColor(this.data[3]);
        graphics.fillRect(this.posX >> 8, this.posY >> 8, this.data[4], this.data[4]);
    }
}
