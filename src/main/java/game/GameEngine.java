/*
 * Runs a brick breaker on a canvas. loadStep is called repeatedly until it returns true, and
 * finishLoading then clears loading; startGame takes a play, shows the canvas and starts the frame
 * thread. Each pass of run calls update for one tick and then repaints, and update and paint hold
 * the same lock, so drawing never sees a half-finished tick. All state is static and shared by the
 * key handlers, the tick and the painter. Positions are 8-bit fixed point, and the playfield's
 * origin is pixel (11, 23), where brick (0, 0) is drawn.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.JukeboxCanvas;

/**
 * The brick breaker: bricks of 14x7 pixels on an 11-column grid over the playfield, a paddle,
 * balls and falling pickups. Positions are 8-bit fixed point (see Ball).
 */
final class GameEngine extends Canvas implements Runnable {
    static boolean loading;
    static boolean loaded;
    static int loadStage;
    static boolean pointerActive;
    static int pointerX;
    static int pointerY;
    static boolean fixedSpeed;
    static boolean slowServe;
    static boolean levelSpeedPending;
    static int level = 1;
    static int ballCount;
    static int activeItem;
    static int paddleHits;
    static int heldBalls;
    static Box[] paddles = new Box[3];
    static boolean topWall;
    static boolean topBarrier;
    static int ceilingY;
    static boolean gateActive;
    static boolean[] gateParts = new boolean[3];
    static Random random = new Random();
    static int tick;
    static Stage[] sheets = new Stage[64];
    /**
     * Indexed [row][col]; a value of 1..3 picks a colour from BRICK_COLOURS, and 0 is empty.
     */
    static byte[][] grid = new byte[24][11];
    static int bricksLeft;
    /**
     * Holds Ball objects; update walks this list and the three Sprite lists below backwards, so
     * removing the current element skips none.
     */
    static Vector balls = new Vector();
    static Vector pickups = new Vector();
    static Vector labels = new Vector();
    static Vector particles = new Vector();
    static boolean playing;
    static boolean noPlays;
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean serveRequested;
    static boolean quitRequested;
    static int gameOverTicks;
    /**
     * Held by run around each tick and by paint, so the key handlers only set flags that the next
     * tick reads.
     */
    static final Object lock = new Object();
    /**
     * Indexed by brick value; a LAYOUT digit above 3 would index past the end of this array when
     * painted.
     */
    static final int[] BRICK_COLOURS = { 0, 0xE04040, 0x40A0E0, 0xE0C040 };
    /** Level layout: one string per grid row, one digit per column (0 = no brick). */
    static final String[] LAYOUT = {
        "",
        "",
        "",
        "11111111111",
        "22222222222",
        "33333333333",
        "02222222220",
        "00111111100",
    };

    /**
     * Cheap: loading runs on the GameLoop thread, the display is taken in startGame.
     */
    GameEngine() {
        // Until finishLoading clears this flag, run does not tick and paint shows LOADING.
        GameEngine.loading = true;
        this.setFullScreenMode(true);
    }

    /**
     * Takes the display and starts the frame thread. With no plays left for this game no play
     * starts; otherwise one play is used.
     */
    final void startGame() {
        if (JukeboxCanvas.getCurrentValue() <= 0) {
            // The thread still starts below, so paint shows the message, and any key then quits.
            GameEngine.noPlays = true;
        }
        else {
            JukeboxCanvas.saveCurrentRecord();
            GameEngine.playing = true;
        }
        Display.getDisplay(Launcher.midlet).setCurrent(this);
        new Thread(this).start();
    }

    static boolean loadStep() {
        // The stage counter advances on every call: the first call loads the font, the second the
        // shapes, and every later call places the paddle, builds the level and returns true.
        switch (GameEngine.loadStage++) {
            case 0: {
                try {
                    // A failed font load is swallowed, so sheets[2] stays null and drawString then
                    // draws nothing.
                    GameEngine.sheets[1] = GameEngine.sheets[2] = new Stage(Image.createImage("/game/font.png"));
                }
                catch (Exception ex) {}
                return false;
            }
            case 1: {
                GameEngine.sheets[38] = new Stage(12, 12, 0xFFFFFF, true);
                GameEngine.sheets[18] = new Stage(14, 7, 0x40E040, false);
                Sprite.labelTexts = new String[] { "EXTRA BALL" };
                return false;
            }
            default: {
                // In pixels: centre 88 (the middle of the 176-pixel screen), top 181, width 32,
                // height 6.
                GameEngine.paddles[0] = new Box(22528, 46336, 8192, 1536);
                GameEngine.buildLevel();
                return true;
            }
        }
    }

    static void finishLoading() {
        GameEngine.loading = false;
    }

    static void buildLevel() {
        GameEngine.bricksLeft = 0;
        for (int row = 0; row < 24; ++row) {
            for (int col = 0; col < 11; ++col) {
                // Rows past LAYOUT and columns past a short string are empty; the layout shown
                // gives 11+11+11+9+7 = 49 bricks.
                GameEngine.grid[row][col] = row < GameEngine.LAYOUT.length && GameEngine.LAYOUT[row].length() > col ? (byte)(GameEngine.LAYOUT[row].charAt(col) - '0') : 0;
                if (GameEngine.grid[row][col] > 0) {
                    ++GameEngine.bricksLeft;
                }
            }
        }
        GameEngine.balls.removeAllElements();
        GameEngine.pickups.removeAllElements();
        GameEngine.ballCount = 0;
        GameEngine.heldBalls = 0;
        GameEngine.newBall();
    }

    /**
     * Parks a new ball on the paddle, a quarter of its width right of centre.
     */
    static void newBall() {
        final Ball ball = new Ball(GameEngine.paddles[0].x, GameEngine.paddles[0].top - 1536, 0, 0, (byte)0);
        ball.velX = GameEngine.paddles[0].width / 4;
        ball.attached = true;
        ++GameEngine.heldBalls;
        GameEngine.balls.addElement(ball);
    }

    static int ballSpeed() {
        return 1024;
    }

    static int isqrt(final int n) {
        return (int)Math.sqrt(n);
    }

    static int sign(final int n) {
        return n > 0 ? 1 : n < 0 ? -1 : 0;
    }

    static int randomInt(final int n) {
        return GameEngine.random.nextInt(n);
    }

    static void playSound(final int sound, final int times) {
    }

    static byte tileAt(final int col, final int row) {
        if (col < 0 || col >= 11 || row < 0 || row >= 24) {
            return 0;
        }
        return GameEngine.grid[row][col];
    }

    /**
     * A damaging hit removes the brick, scatters debris and may drop an extra-ball pickup.
     */
    static void hitBrick(final int col, final int row, final boolean damage, final int unused, final Ball ball) {
        final byte tile = GameEngine.tileAt(col, row);
        if (tile <= 0 || !damage) {
            return;
        }
        GameEngine.grid[row][col] = 0;
        --GameEngine.bricksLeft;
        // Brick centre across and brick top down: column 0 gives 2816 + 1792 = 4608, pixel 18, and
        // row 0 gives pixel 23.
        final int x = 2816 + col * 3584 + 1792;
        final int y = 5888 + row * 1792;
        for (int i = 0; i < 4; ++i) {
            // Four debris pieces in the brick's colour, each with a speed drawn from -512..511 on
            // each axis.
            GameEngine.particles.addElement(new Sprite((byte)6, x, y, new int[] { GameEngine.randomInt(1024) - 512, GameEngine.randomInt(1024) - 512, GameEngine.BRICK_COLOURS[tile], 3 }, (byte)0));
        }
        if (GameEngine.randomInt(5) == 0) {
            GameEngine.pickups.addElement(new Sprite((byte)2, x, y, new int[] { 1 }, (byte)18));
        }
    }

    /**
     * Read as a rectangle relative to the playfield; a ball centred in it is reflected when asked.
     */
    static boolean hitsRegion(final Ball ball, final int x, final int y, final int w, final int h, final boolean bounce) {
        final int bx = ball.posX - 2816;
        final int by = ball.posY - 5888;
        if (bx < x || bx >= x + w || by < y || by >= y + h) {
            return false;
        }
        if (bounce) {
            ball.velY = -ball.velY;
        }
        return true;
    }

    static void pointerMoved(final int x, final int y) {
        GameEngine.movePaddle(x << 8);
    }

    static void movePaddle(int x) {
        final Box paddle = GameEngine.paddles[0];
        // Keeps the paddle inside pixels 11..165; with its 32-pixel width, the centre stays within
        // 27..149.
        x = Math.max(2816 + paddle.width / 2, Math.min(42240 - paddle.width / 2, x));
        paddle.x = x;
    }

    /**
     * One game tick: paddle, serve, balls against bricks, paddle and the open bottom, pickups,
     * labels, debris, then a lost game or a cleared level.
     */
    static void update() {
        final Box paddle = GameEngine.paddles[0];
        if (GameEngine.leftHeld) {
            GameEngine.movePaddle(paddle.x - 1280);
        }
        if (GameEngine.rightHeld) {
            GameEngine.movePaddle(paddle.x + 1280);
        }
        for (int i = GameEngine.balls.size() - 1; i >= 0; --i) {
            final Ball ball = (Ball)GameEngine.balls.elementAt(i);
            // serveRequested is cleared only after the loop, so one FIRE serves every attached
            // ball in the same tick.
            if (ball.attached && GameEngine.serveRequested) {
                ball.serve();
            }
            ball.update();
            // Corners of the ball's box relative to the playfield, inclusive, which is why right
            // and bottom subtract one.
            final int left = ball.posX - ball.halfSize - 2816;
            final int right = ball.posX + ball.halfSize - 1 - 2816;
            final int top = ball.posY - ball.halfSize - 5888;
            final int bottom = ball.posY + ball.halfSize - 1 - 5888;
            // One bit for each corner that lies in a brick: 8 top-left, 4 top-right, 2
            // bottom-left, 1 bottom-right. Java division truncates toward zero, so a coordinate
            // just left of or above the playfield maps to column or row 0.
            final int shape = (GameEngine.tileAt(left / 3584, top / 1792) > 0 ? 8 : 0) | (GameEngine.tileAt(right / 3584, top / 1792) > 0 ? 4 : 0) | (GameEngine.tileAt(left / 3584, bottom / 1792) > 0 ? 2 : 0) | (GameEngine.tileAt(right / 3584, bottom / 1792) > 0 ? 1 : 0);
            if (shape != 0) {
                // The ball reflects against the bricks still in place before hitBrick clears them;
                // a brick under two corners is removed once, since the second call finds 0.
                ball.bounceOff(shape, 3584, 1792, false);
                GameEngine.hitBrick(left / 3584, top / 1792, true, 0, ball);
                GameEngine.hitBrick(right / 3584, top / 1792, true, 0, ball);
                GameEngine.hitBrick(left / 3584, bottom / 1792, true, 0, ball);
                GameEngine.hitBrick(right / 3584, bottom / 1792, true, 0, ball);
            }
            if (!ball.attached && ball.collidesWith(paddle)) {
                // The new horizontal speed grows with the distance from the paddle's centre: an
                // offset of 2048 with width 8192 and speed 1024 gives 2048*2*1024/8192 = 512, and
                // at the edge the result equals speed.
                ball.launch((ball.posX - paddle.x) * 2 * ball.speed / paddle.width, true);
            }
            // 49408 is pixel 193, the bottom of the drawn frame; the ball is removed once its top
            // edge passes it.
            if (ball.posY - ball.halfSize > 49408) {
                GameEngine.balls.removeElementAt(i);
                if (ball.kind != 1) {
                    --GameEngine.ballCount;
                }
            }
        }
        GameEngine.serveRequested = false;
        for (int i = GameEngine.pickups.size() - 1; i >= 0; --i) {
            final Sprite pickup = (Sprite)GameEngine.pickups.elementAt(i);
            pickup.advance();
            // A pickup below the paddle's top is dropped before the catch test, so it can only be
            // caught while its position is at or above that top.
            if (pickup.posY > paddle.top) {
                GameEngine.pickups.removeElementAt(i);
            }
            else if (pickup.collidesWith(paddle)) {
                GameEngine.pickups.removeElementAt(i);
                GameEngine.catchPickup(pickup);
            }
        }
        for (int i = GameEngine.labels.size() - 1; i >= 0; --i) {
            final Sprite label = (Sprite)GameEngine.labels.elementAt(i);
            label.countDown();
            if (label.state == 0) {
                GameEngine.labels.removeElementAt(i);
            }
        }
        for (int i = GameEngine.particles.size() - 1; i >= 0; --i) {
            final Sprite particle = (Sprite)GameEngine.particles.elementAt(i);
            particle.moveBySpeed();
            if (particle.state == 0) {
                GameEngine.particles.removeElementAt(i);
            }
        }
        // Losing is checked first, so losing the last counted ball in the same tick that clears
        // the last brick still ends the game.
        if (GameEngine.ballCount <= 0) {
            GameEngine.playing = false;
            // 40 ticks with 50 ms sleeps give about two seconds of GAME OVER before quitting.
            GameEngine.gameOverTicks = 40;
        }
        else if (GameEngine.bricksLeft <= 0) {
            ++GameEngine.level;
            GameEngine.levelSpeedPending = true;
            GameEngine.buildLevel();
        }
        ++GameEngine.tick;
    }

    /**
     * The extra ball: a free ball is copied with its horizontal direction reversed.
     */
    static void catchPickup(final Sprite pickup) {
        // Only the first free ball is copied; if every ball is attached there is no copy, but the
        // label still appears.
        for (int i = 0; i < GameEngine.balls.size(); ++i) {
            final Ball ball = (Ball)GameEngine.balls.elementAt(i);
            if (!ball.attached) {
                final Ball copy = new Ball(ball);
                copy.velX = -copy.velX;
                GameEngine.balls.addElement(copy);
                break;
            }
        }
        GameEngine.labels.addElement(new Sprite((byte)3, pickup.posX, GameEngine.paddles[0].top - 14848, new int[] { 0, 10 }, (byte)2));
    }

    public final void run() {
        while (!GameEngine.quitRequested) {
            synchronized (GameEngine.lock) {
                if (GameEngine.playing && GameEngine.loaded && !GameEngine.loading) {
                    GameEngine.update();
                }
                else if (GameEngine.gameOverTicks > 0 && --GameEngine.gameOverTicks == 0) {
                    GameEngine.quitRequested = true;
                }
            }
            // Repainting happens outside the lock so paint can take it; serviceRepaints waits for
            // the paint to finish, giving one frame per loop.
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(50L);
            }
            catch (Exception ex) {}
        }
        GameLoop.stop();
        Launcher.midlet.destroyApp(true);
    }

    protected final void paint(final Graphics g) {
        synchronized (GameEngine.lock) {
            Stage.graphics = g;
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            if (GameEngine.noPlays) {
                GameEngine.drawString(g, "NO PLAYS LEFT", 100);
                GameEngine.drawString(g, "ANY KEY: EXIT", 120);
                return;
            }
            if (!GameEngine.loaded || GameEngine.loading) {
                GameEngine.drawString(g, "LOADING", 110);
                return;
            }
            g.setColor(0x808080);
            // The outline runs from (10, 22) to (165, 193); bricks start one pixel inside, at (11
            // + col*14, 23 + row*7), and are drawn 13x6 to leave a one-pixel gap.
            g.drawRect(10, 22, 155, 171);
            GameEngine.drawString(g, "LEVEL " + GameEngine.level, 8);
            for (int row = 0; row < 24; ++row) {
                for (int col = 0; col < 11; ++col) {
                    if (GameEngine.grid[row][col] > 0) {
                        g.setColor(GameEngine.BRICK_COLOURS[GameEngine.grid[row][col]]);
                        g.fillRect(11 + col * 14, 23 + row * 7, 13, 6);
                    }
                }
            }
            final Box paddle = GameEngine.paddles[0];
            g.setColor(0xC0C0C0);
            g.fillRect(paddle.left() >> 8, paddle.top >> 8, paddle.width >> 8, paddle.height >> 8);
            for (int i = 0; i < GameEngine.pickups.size(); ++i) {
                ((Sprite)GameEngine.pickups.elementAt(i)).drawSprite(g);
            }
            for (int i = 0; i < GameEngine.particles.size(); ++i) {
                ((Sprite)GameEngine.particles.elementAt(i)).drawBlock(g);
            }
            for (int i = 0; i < GameEngine.balls.size(); ++i) {
                ((Ball)GameEngine.balls.elementAt(i)).draw(g);
            }
            g.setClip(0, 0, 176, 220);
            for (int i = 0; i < GameEngine.labels.size(); ++i) {
                ((Sprite)GameEngine.labels.elementAt(i)).drawLabel(g);
            }
            if (!GameEngine.playing) {
                GameEngine.drawString(g, "GAME OVER", 110);
            }
        }
    }

    static void drawString(final Graphics g, final String s, final int y) {
        if (GameEngine.sheets[2] != null) {
            final byte[] text = s.getBytes();
            // The font draws only codes 32..126; lines are wrapped to 154 pixels and centred on x
            // 88, the middle of the screen.
            GameEngine.sheets[2].drawText(g, text, GameEngine.sheets[2].wrapText(text, 154), 88, y, 0, -1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    protected final void keyPressed(final int key) {
        // -6 and -7 are the soft keys; with no plays left, every key quits.
        if (GameEngine.noPlays || key == -6 || key == -7) {
            GameEngine.quitRequested = true;
            return;
        }
        final int action = this.getGameAction(key);
        if (action == Canvas.LEFT) {
            GameEngine.leftHeld = true;
        }
        else if (action == Canvas.RIGHT) {
            GameEngine.rightHeld = true;
        }
        else if (action == Canvas.FIRE) {
            // FIRE only requests a serve; keyReleased does not clear this flag, update does.
            GameEngine.serveRequested = true;
        }
    }

    protected final void keyReleased(final int key) {
        final int action = this.getGameAction(key);
        if (action == Canvas.LEFT) {
            GameEngine.leftHeld = false;
        }
        else if (action == Canvas.RIGHT) {
            GameEngine.rightHeld = false;
        }
    }

    protected final void pointerPressed(final int x, final int y) {
        this.pointerDragged(x, y);
    }

    protected final void pointerDragged(final int x, final int y) {
        GameEngine.pointerX = x;
        GameEngine.pointerY = y;
        GameEngine.pointerActive = true;
    }

    protected final void pointerReleased(final int x, final int y) {
        GameEngine.pointerActive = false;
    }
}
