package game;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.app.Headless;

/** The rules the BBRK15 jobs rest on, one game tick (GameEngine.update) at a time. */
class GameRulesTest {
	@BeforeAll
	static void boot() {
		Headless.main(new String[0]);
		while (!GameEngine.loadStep()) {
		}
	}

	@BeforeEach
	void start() {
		GameEngine.playing = true;
		GameEngine.paddles[0].x = 22528;
		GameEngine.buildLevel();
	}

	/** Frees the parked ball and puts it at (x, y) px moving (vx, vy) fixed point per tick. */
	static Ball ball(int x, int y, int vx, int vy) {
		Ball b = (Ball) GameEngine.balls.elementAt(0);
		b.attached = false;
		b.posX = x << 8;
		b.posY = y << 8;
		b.velX = vx;
		b.velY = vy;
		return b;
	}

	@Test
	void aBrickHitBouncesTheBallAndRemovesTheBrick() {
		// just under the brick at column 5, row 7 (px 81..94 x 72..78), moving up
		Ball b = ball(88, 86, 256, -1024);
		GameEngine.update();
		assertEquals(0, GameEngine.tileAt(5, 7));
		assertEquals(48, GameEngine.bricksLeft);
		assertTrue(b.velY > 0);
	}

	@Test
	void wallsBounceTheBall() {
		Ball b = ball(18, 150, -1024, -256);
		GameEngine.update();
		assertTrue(b.velX > 0 && b.posX - b.halfSize >= 2816);
		b = ball(17, 30, 256, -1024);
		GameEngine.update();
		assertTrue(b.velY > 0 && b.posY - b.halfSize >= 5888);
	}

	@Test
	void thePaddleReturnsAFallingBallAngledByWhereItLands() {
		int hits = GameEngine.paddleHits;
		Ball b = ball(96, 173, 256, 1024);
		GameEngine.update();
		assertTrue(b.velY < 0 && b.velX > 0);
		assertEquals(hits + 1, GameEngine.paddleHits);
	}

	@Test
	void aBallBelowThePlayfieldIsLostAndTheLastEndsTheGame() {
		Ball b = ball(30, 60, 256, -1024);
		GameEngine.balls.addElement(new Ball(b));
		ball(150, 196, 256, 1024);
		GameEngine.update();
		assertEquals(1, GameEngine.balls.size());
		assertEquals(1, GameEngine.ballCount);
		assertTrue(GameEngine.playing);
		ball(150, 196, 256, 1024);
		GameEngine.update();
		assertEquals(0, GameEngine.ballCount);
		assertFalse(GameEngine.playing);
	}

	@Test
	void aSpriteWithNoSheetIsKeptAndNotAnimated() {
		Sprite s = new Sprite((byte)1, 0, 0, new int[] { 0, 0, 0 }, (byte)-1);
		s.update();
		assertEquals(1, s.state);
	}
}
