/*
 * Simulates one ball in 8.8 fixed-point playfield coordinates. Each update picks an animation,
 * then either keeps the ball on the first paddle or moves it by its velocity and reflects it off
 * the playfield walls and any ceiling. Brick hits go through bounceOff, which picks the axis to
 * reverse from the brick shape and the ball's heading. Paddle hits go through launch. Both raise
 * the speed and then call clampSpeed, which stops the path getting too flat and rescales the
 * velocity to the current speed. Much of the shared state lives in GameEngine statics: level,
 * active item, ball and paddle-hit counters, paddle flags and the gate.
 */
package game;

import javax.microedition.lcdui.Graphics;

final class Ball {
    /**
     * Centre of the ball in 8.8 fixed point; draw shifts it right by 8 to get pixels, so 2816 is
     * the 11-pixel left edge of the playfield clip and 5888 its 23-pixel top.
     */
    int posX;
    int posY;
    /**
     * Distance moved per update in 8.8 fixed point; clampSpeed keeps its length near speed. While
     * attached, velX instead holds the ball's offset from the paddle centre.
     */
    int velX;
    int velY;
    /**
     * Starts at 3072, which also gives halfSize. The values 4096 and 4097 add 256 to the vector
     * length in clampSpeed and change the animation, and 4097 makes bounceOff ignore unforced
     * hits.
     */
    int mode;
    int halfSize;
    /**
     * Target length of the velocity vector. It grows with every wall, brick and paddle bounce, is
     * held at 768 or more unless item 18 is active, and update caps it at 2048.
     */
    int speed;
    Sprite sprite;
    boolean paused;
    boolean wasHit;
    int hitTimer;
    /**
     * Frames left to show hit sequence 3; bounceOff and speedUp set it to 4 and update counts it
     * down.
     */
    int timer;
    boolean released;
    int startX;
    int startY;
    /**
     * Kinds 0 and 1 get different sprite sheets. Kind 1 is not counted in GameEngine.ballCount,
     * never chases, keeps its animation and bounces off the bottom edge.
     */
    byte kind;
    /**
     * Together with countdown and cooldown this drives steering toward the first paddle while its
     * 0x8 flag is set; see update and resetCounters.
     */
    boolean chasing;
    int countdown;
    int cooldown;
    boolean upHeld;
    /**
     * While true the ball sits on the first paddle and update only repositions it; serve clears
     * it.
     */
    boolean attached;

    Ball(final int posX, int posY, final int velX, final int velY, final byte kind) {
        this.paused = false;
        this.timer = 0;
        this.countdown = 0;
        this.cooldown = 0;
        this.kind = kind;
        this.posX = posX;
        this.startX = posX;
        this.posY = posY;
        this.startY = posY;
        this.velX = velX;
        this.velY = velY;
        this.mode = 3072;
        this.halfSize = this.mode / 2;
        // Speed choice: a fixed 1536, a one-off level-based speed, or the engine's normal ball
        // speed.
        if (GameEngine.fixedSpeed || GameEngine.slowServe) {
            this.speed = 1536;
        }
        else if (GameEngine.levelSpeedPending) {
            // Example: level 35 gives 1024 + 8960 / 70 = 1152. Clearing the flag means only the
            // next ball created gets this level-based speed.
            this.speed = 1024 + 256 * GameEngine.level / 70;
            GameEngine.levelSpeedPending = false;
        }
        else {
            this.speed = GameEngine.ballSpeed();
        }
        this.chasing = false;
        this.released = false;
        this.upHeld = false;
        this.attached = false;
        // A ball created at rest keeps zero velocity, because clampSpeed would force velY to 1024.
        if (this.velX != 0 || this.velY != 0) {
            this.clampSpeed();
        }
        // Only kinds 0 and 1 get a sprite here, on sheets 38 and 61.
        if (this.kind == 0) {
            this.sprite = new Sprite((byte)1, 0, 0, new int[] { 0, 0, 1 }, (byte)38);
        }
        else if (this.kind == 1) {
            this.sprite = new Sprite((byte)1, 0, 0, new int[] { 0, 0, 1 }, (byte)61);
        }
        if (this.kind != 1) {
            ++GameEngine.ballCount;
        }
    }

    /**
     * Copies the motion, size and speed, but the new launch point is the copy's current position.
     * The kind-0 sprite sheet is used whatever the source kind, and the timers and chase flags
     * start fresh.
     */
    Ball(final Ball ball) {
        this.paused = false;
        this.timer = 0;
        this.countdown = 0;
        this.cooldown = 0;
        this.kind = ball.kind;
        this.posX = ball.posX;
        this.posY = ball.posY;
        this.startX = this.posX;
        this.startY = this.posY;
        this.velX = ball.velX;
        this.velY = ball.velY;
        this.mode = ball.mode;
        this.halfSize = ball.halfSize;
        this.speed = ball.speed;
        this.sprite = new Sprite((byte)1, 0, 0, new int[] { 0, 0, 1 }, (byte)38);
        if (this.kind != 1) {
            ++GameEngine.ballCount;
        }
    }

    /**
     * Reflects off a brick of the given shape code, choosing which velocity components to negate
     * from the shape and the heading from getDirection. For some shape and heading pairs the
     * choice depends on how deep the ball's edges sit inside the cell, and unlisted pairs leave
     * the velocity unchanged. Every call that passes the mode check still resets the hit timer and
     * adds 10 + level / 3 to speed before clampSpeed rescales.
     */
    final void bounceOff(final int shape, final int cellWidth, final int cellHeight, final boolean forced) {
        if (this.mode == 4097 && !forced) {
            return;
        }
        final byte direction = this.getDirection();
        // Resolve the bounce in playfield-relative coordinates
        this.posX -= 2816;
        this.posY -= 5888;
        this.hitTimer = 0;
        this.timer = 4;
        this.speed += 10 + GameEngine.level / 3;
        resolve:
        {
            flipVertical:
            switch (shape) {
                case 1: {
                    switch (direction) {
                        case 1: {
                            // Heading 1 into shape 1: compare the left edge's offset in its cell
                            // with the top edge's. For example, with cellWidth 3584, left 4000 and
                            // top 1000 give 416 against 1000 for a 1792-high cell, so velY flips;
                            // a left offset of 1000 or more flips velX instead.
                            if (this.getLeft() % cellWidth >= this.getTop() % cellHeight) {
                                break;
                            }
                            this.velY = -this.velY;
                            break resolve;
                        }
                        case 2: {
                            this.velY = -this.velY;
                            break resolve;
                        }
                        case 4: {
                            break;
                        }
                        default: {
                            break resolve;
                        }
                    }
                    // Reached only by a plain break out of the inner switch, so the horizontal
                    // component flips.
                    this.velX = -this.velX;
                    break resolve;
                }
                case 2: {
                    switch (direction) {
                        case 1: {
                            this.velY = -this.velY;
                            break resolve;
                        }
                        case 2: {
                            if (this.getRight() % cellWidth >= this.getTop() % cellHeight) {
                                break;
                            }
                            this.velY = -this.velY;
                            break resolve;
                        }
                        case 8: {
                            break;
                        }
                        default: {
                            break resolve;
                        }
                    }
                    this.velX = -this.velX;
                    break resolve;
                }
                case 3: {
                    switch (direction) {
                        case 1:
                        case 2: {
                            this.velY = -this.velY;
                            break;
                        }
                        case 4:
                        case 8: {
                            this.velX = -this.velX;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break resolve;
                }
                case 4: {
                    switch (direction) {
                        case 1: {
                            this.velX = -this.velX;
                            break;
                        }
                        case 4: {
                            if (this.getLeft() % cellWidth >= this.getBottom() % cellHeight) {
                                this.velX = -this.velX;
                                break;
                            }
                            this.velY = -this.velY;
                            break;
                        }
                        case 8: {
                            this.velY = -this.velY;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break resolve;
                }
                case 5: {
                    switch (direction) {
                        case 1:
                        case 4: {
                            this.velX = -this.velX;
                            break;
                        }
                        case 2:
                        case 8: {
                            this.velY = -this.velY;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break resolve;
                }
                case 6:
                case 7:
                case 9:
                case 11:
                case 13:
                case 14:
                case 15: {
                    // Reverse both axes
                    this.velX = -this.velX;
                    break;
                }
                case 8: {
                    switch (direction) {
                        case 2: {
                            this.velX = -this.velX;
                            break;
                        }
                        case 4: {
                            this.velY = -this.velY;
                            break;
                        }
                        case 8: {
                            if (this.getRight() % cellWidth >= this.getBottom() % cellHeight) {
                                this.velX = -this.velX;
                                break;
                            }
                            // Leaving flipVertical reaches the velY flip after the switch, the
                            // same path the both-axes shapes take.
                            break flipVertical;
                        }
                        default: {
                            break;
                        }
                    }
                    break resolve;
                }
                case 10: {
                    switch (direction) {
                        case 1:
                        case 4: {
                            this.velY = -this.velY;
                            break;
                        }
                        case 2:
                        case 8: {
                            this.velX = -this.velX;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break resolve;
                }
                case 12: {
                    switch (direction) {
                        case 1:
                        case 2: {
                            this.velX = -this.velX;
                            break;
                        }
                        case 4:
                        case 8: {
                            this.velY = -this.velY;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break resolve;
                }
                // Shape 0 and any other code leave the velocity unchanged but still count toward
                // speed and the hit timer.
                default: {
                    break resolve;
                }
            }
            // Reached only by a plain break out of flipVertical: the both-axes shapes, and shape 8
            // heading 8 when the edge test fails.
            this.velY = -this.velY;
        }
        // Rescale before restoring the offsets; clampSpeed does not read the position.
        this.clampSpeed();
        this.posX += 2816;
        this.posY += 5888;
    }

    /**
     * Reflects off a paddle. bottomPaddle true accepts only a ball with velY >= 0, and false only
     * one with velY <= 0, so a ball already moving away is not hit twice. The new horizontal aim
     * is scaled by 5/4 (800 becomes 1000). clampSpeed then rescales the whole vector to the raised
     * speed, so velX sets the angle, not the size. Only accepted hits add to
     * GameEngine.paddleHits.
     */
    final boolean launch(final int velX, final boolean bottomPaddle) {
        // Even a rejected hit starts the 5-frame chase cooldown, during which update stops
        // steering toward the paddle.
        if (this.cooldown == 0 && this.chasing) {
            this.cooldown = 5;
        }
        if (this.velY < 0 && bottomPaddle) {
            return false;
        }
        if (this.velY > 0 && !bottomPaddle) {
            return false;
        }
        this.velX = velX * 5 / 4;
        this.velY = -this.velY;
        this.speed += 8 + GameEngine.level / 3;
        this.clampSpeed();
        ++GameEngine.paddleHits;
        return true;
    }

    /**
     * Edges that just touch count as overlapping. Each overlapping call plays the hit sound and
     * uses one of Box.hitsRemaining, which stops at zero, so repeated calls for one contact use up
     * several.
     */
    public final boolean collidesWith(final Box box) {
        final int overlapLeft = Math.max(this.getLeft(), box.left());
        final int overlapTop = Math.max(this.getTop(), box.top);
        final int overlapRight = Math.min(this.getRight(), box.right());
        final int overlapBottom = Math.min(this.getBottom(), box.bottom());
        if (overlapLeft > overlapRight) {
            return false;
        }
        if (overlapTop > overlapBottom) {
            return false;
        }
        GameEngine.playSound(9, 1);
        if (Box.hitsRemaining > 0) {
            --Box.hitsRemaining;
        }
        return true;
    }

    /**
     * Enforces the minimum speed, replaces a zero velY with 1024, limits the horizontal component,
     * then scales the vector to length speed, or speed + 256 in modes 4096 and 4097. For example,
     * velX 300 and velY 400 have length 500; with speed 1000 they become 600 and 800. Integer
     * division truncates, so the result can fall slightly short of speed.
     */
    final void clampSpeed() {
        if (this.speed < 768 && GameEngine.activeItem != 18) {
            this.speed = 768;
        }
        if (this.velY == 0) {
            this.velY = 1024;
        }
        // Limit how flat the ball may travel
        if (Math.abs((this.velX << 8) / this.velY) > 1024) {
            // A ratio above 1024 means |velX| > 4|velY|. For example, 5000 against 1000 gives
            // 1280, so velX becomes 4000 and keeps its sign.
            this.velX = GameEngine.sign(this.velX) * (Math.abs(this.velY) * 1024 >> 8);
        }
        final int length;
        // A zero length leaves the vector as it is and avoids dividing by zero below.
        if ((length = GameEngine.isqrt(this.velX * this.velX + this.velY * this.velY)) == 0) {
            return;
        }
        if ((this.mode == 4096 || this.mode == 4097) && GameEngine.activeItem != 18) {
            this.velX = (this.speed + 256) * this.velX / length;
            this.velY = (this.speed + 256) * this.velY / length;
        }
        else {
            this.velX = this.speed * this.velX / length;
            this.velY = this.speed * this.velY / length;
        }
    }

    /**
     * While the first paddle's 0x8 flag is set, the kind-0 ball also gets a dotted white aiming
     * line from the paddle top to itself. The playfield clip set here is not reset before
     * returning.
     */
    final void draw(final Graphics graphics) {
        if ((GameEngine.paddles[0].flags & 0x8) != 0x0 && this.kind == 0) {
            graphics.setColor(16777215);
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.drawLine(GameEngine.paddles[0].x >> 8, GameEngine.paddles[0].top >> 8, this.posX >> 8, this.posY >> 8);
            graphics.setStrokeStyle(Graphics.SOLID);
        }
        // Clip drawing to the playfield
        graphics.setClip(11, 23, 154, 170);
        this.sprite.setPosition(this.posX, this.posY);
        this.sprite.draw(graphics);
    }

    /**
     * Runs one frame. Animation priority is paddle flag 0x10, then flag 0x8, then modes 4096/4097,
     * then released, then the post-hit timer. setSequence restarts a sequence only when it
     * changes, so setting it every frame keeps the animation running.
     */
    final void update() {
        this.sprite.update();
        if ((GameEngine.paddles[0].flags & 0x10) != 0x0) {
            if (this.upHeld) {
                this.setAnim((byte) 7);
            }
            else {
                this.setAnim((byte) 8);
            }
            this.timer = 0;
        }
        else if ((GameEngine.paddles[0].flags & 0x8) != 0x0) {
            if (this.chasing) {
                this.setAnim((byte) 4);
            }
            else {
                this.setAnim((byte) 1);
            }
            this.timer = 0;
        }
        else if (this.mode == 4096 || this.mode == 4097) {
            if (this.mode == 4096) {
                this.setAnim((byte) 2);
            }
            else {
                this.setAnim((byte) 5);
            }
            this.timer = 0;
        }
        else {
            if (this.released) {
                this.setAnim((byte) 6);
                this.timer = 0;
            }
            else if (this.timer == 0) {
                this.setAnim((byte) 0);
            }
            else {
                // Calls the sprite directly rather than setAnim, so kind 1 also shows sequence 3
                // after a bounce.
                this.sprite.setSequence((byte) 3);
                --this.timer;
            }
        }
        if (this.attached) {
            // Ride on the paddle, keeping within the side walls
            if (GameEngine.paddles[0].x + this.velX + this.halfSize >= 42240) {
                // Example: paddle x 40000, offset 1000 and halfSize 1536 reach 42536, so the
                // offset is pulled in to 448, another 256 inside the wall.
                this.velX = 42240 - GameEngine.paddles[0].x - this.halfSize - 256;
            }
            if (GameEngine.paddles[0].x + this.velX - this.halfSize < 2816) {
                this.velX = 2816 - GameEngine.paddles[0].x + this.halfSize;
            }
            this.posX = GameEngine.paddles[0].x + this.velX;
            this.posY = GameEngine.paddles[0].top - this.halfSize;
            return;
        }
        // A ball moving exactly along one axis is nudged by 10 and does not move this frame;
        // fixedSpeed and item 18 turn the nudge off.
        if (!GameEngine.fixedSpeed && GameEngine.activeItem != 18) {
            if (this.velY == 0) {
                this.velY += 10;
                return;
            }
            if (this.velX == 0) {
                this.velX += 10;
                return;
            }
        }
        if ((GameEngine.paddles[0].flags & 0x8) != 0x0) {
            // Steering is skipped while the cooldown runs, when not chasing, and on the first
            // frame after resetCounters (countdown 10); those frames count both counters down.
            // Countdown stays unchanged on steering frames.
            if (this.cooldown != 0 || !this.chasing || (this.chasing && this.countdown == 10)) {
                if (this.cooldown > 0) {
                    --this.cooldown;
                }
                if (this.countdown > 0) {
                    --this.countdown;
                }
            }
            else {
                // Steer towards the paddle, keeping the current speed
                final long dx = GameEngine.paddles[0].x - this.posX;
                final long dy = GameEngine.paddles[0].top - this.posY;
                // Keeps the current velocity's length so only the direction changes. A ball
                // exactly on the paddle's top point keeps its velocity and does not move this
                // frame.
                final long distance = (long)Math.sqrt(dx * dx + dy * dy);
                final long velocity = (long)Math.sqrt(this.velX * this.velX + this.velY * this.velY);
                if (distance == 0L) {
                    return;
                }
                final long newVelX = dx * velocity / distance;
                final long newVelY = dy * velocity / distance;
                this.velX = (int)newVelX;
                this.velY = (int)newVelY;
            }
        }
        // Caps speed at 2048, and forces it to 2048 while a chase countdown runs; clampSpeed then
        // rescales the steered vector to that speed.
        if (this.speed > 2048 || (this.countdown > 0 && this.chasing)) {
            this.speed = 2048;
        }
        if (this.countdown > 0 || this.chasing) {
            this.clampSpeed();
        }
        this.posY += this.velY;
        this.posX += this.velX;
        // The else-if chain handles at most one edge per frame. The ball is put back just inside,
        // reversed and sped up. The top edge applies only without a third paddle, and the bottom
        // edge, 49408 or 193 pixels (the clip's 23 + 170), only for kind 1.
        if (this.posX - this.halfSize <= 2816) {
            this.posX = 2816 + this.halfSize;
            this.velX =  - this.velX;
            this.speedUp();
        }
        else if (this.posX + this.halfSize >= 42240) {
            this.posX = 42240 - this.halfSize;
            this.velX =  - this.velX;
            this.speedUp();
        }
        else if (this.posY - this.halfSize <= 5888 && GameEngine.paddles[2] == null) {
            this.posY = 5888 + this.halfSize;
            this.velY =  - this.velY;
            this.speedUp();
        }
        else if (this.posY + this.halfSize >= 49408 && this.kind == 1) {
            this.posY = 49408 - this.halfSize;
            this.velY =  - this.velY;
            this.speedUp();
        }
        if (GameEngine.topWall || GameEngine.topBarrier) {
            // The ceiling bounce does not speed the ball up and ends the frame.
            if (this.posY - this.halfSize <= GameEngine.ceilingY << 8) {
                this.posY = (GameEngine.ceilingY << 8) + this.halfSize;
                this.velY =  - this.velY;
                return;
            }
        }
        else if (GameEngine.gateActive && GameEngine.hitsRegion(this, 6912, 0, 25600, (GameEngine.ceilingY << 8) - 5888 + this.halfSize, true)) {
            for (int i = 0; i < 3; ++i) {
                if (GameEngine.gateParts[i]) {
                    GameEngine.gateParts[i] = false;
                    return;
                }
            }
        }
    }

    /**
     * Chasing restarts for every kind except 1. Countdown 10 makes update skip steering on the
     * next frame, and cooldown 0 lets it steer on the frame after.
     */
    final void resetCounters() {
        if (this.kind == 1) {
            this.chasing = false;
        }
        else {
            this.chasing = true;
        }
        this.cooldown = 0;
        this.countdown = 10;
    }

    /**
     * Used by the wall bounces: shows the hit sequence for 4 frames and adds 8 + level / 3 to
     * speed (19 at level 33) before rescaling.
     */
    private void speedUp() {
        this.timer = 4;
        this.speed += 8 + GameEngine.level / 3;
        this.clampSpeed();
    }

    private void setAnim(final byte sequence) {
        // Kind 1 keeps whatever sequence it has.
        if (this.kind == 1) {
            return;
        }
        this.sprite.setSequence(sequence);
    }

    /**
     * Encodes the heading as one of four bits: 1 right-down, 4 right-up, 2 left-down, 8 left-up,
     * where positive velY moves down the screen. A zero component counts as the non-positive side,
     * so a stopped ball reads as 8.
     */
    private byte getDirection() {
        if (this.velX > 0) {
            if (this.velY > 0) {
                return 1;
            }
            return 4;
        }
        else {
            if (this.velY > 0) {
                return 2;
            }
            return 8;
        }
    }

    private int getLeft() {
        // Box edges come from the centre and halfSize, in the same fixed-point units as posX and
        // posY.
        return this.posX - this.halfSize;
    }

    private int getRight() {
        return this.posX + this.halfSize;
    }

    private int getBottom() {
        return this.posY + this.halfSize;
    }

    private int getTop() {
        return this.posY - this.halfSize;
    }

    /**
     * Releases a held ball from the first paddle. Setting velY to speed first makes launch see a
     * downward ball, so the bottom-paddle check passes and the ball leaves upward. The horizontal
     * aim grows with the offset from the paddle centre: for example, offset 1024, speed 1536 and
     * width 8192 give 384, which launch turns into 480 before rescaling and adding its own speed
     * bump.
     */
    final void serve() {
        this.velY = this.speed;
        this.launch((this.posX - GameEngine.paddles[0].x) * 2 * this.speed / GameEngine.paddles[0].width, true);
        this.attached = false;
        --GameEngine.heldBalls;
    }
}
