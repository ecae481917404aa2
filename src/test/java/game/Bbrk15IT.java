/*
 * Walks one BBRK15 game through ordered tests after a single Try, each test continuing from the
 * state the last one left. Helpers read the engine's static fields by class name, and the ball,
 * paddle and pickup objects by reflection. Positions are fixed point with 8 fraction bits. Some
 * tests force a case directly, such as a random source that always draws 0 or a nearly empty grid,
 * and then let the game run.
 */
package game;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import suite.Suite;

/** BBRK15 played from the launcher's Try, job by job, in the packaged suite. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Bbrk15IT {
	static final String G = "game.GameEngine", J = "jukebox.JukeboxCanvas";

	/** Try on the BBRK15 panel (row 3) with the given plays left, until the game shows. */
	static void tryBbrk15(int plays) {
		Suite.tryGame(3, plays);
		assertTrue(Suite.waitFor(() -> Suite.display().getCurrent().getClass().getName().equals(G), 15000));
	}

	/**
	 * Reads an instance field of any object, wrapping any reflection failure in
	 * IllegalStateException.
	 */
	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Drops the 8 fraction bits: a stored 22528 gives 22528 >> 8 = 88 px.
	 */
	static int px(Object o, String name) {
		return (Integer) field(o, name) >> 8;
	}

	static Object paddle() {
		return ((Object[]) Suite.get(G, "paddles"))[0];
	}

	static Vector<?> list(String name) {
		return (Vector<?>) Suite.get(G, name);
	}

	/**
	 * Index 3 of saveData is the counter for the row that tryBbrk15 passes to tryGame.
	 */
	static int plays() {
		return ((byte[]) Suite.get(J, "saveData"))[3];
	}

	@Test
	@org.junit.jupiter.api.Order(1)
	void loadingThenTheLevelWithAParkedBallAndOnePlayUsed() {
		tryBbrk15(5);
		assertTrue(Suite.waitFor(() -> (Boolean) Suite.get(G, "loaded") && !(Boolean) Suite.get(G, "loading"), 5000));
		assertEquals(4, plays());
		Suite.sleep(200);
		int[] s = Suite.shot("bbrk15-level");
		// The shot is 176 pixels wide, so this index is the pixel at x 20, y 46.
		assertEquals(0xFFE04040, s[46 * 176 + 20]);
		assertTrue((Boolean) field(list("balls").elementAt(0), "attached"));
	}

	@Test
	@org.junit.jupiter.api.Order(2)
	void keysMoveThePaddle() {
		int x = px(paddle(), "x");
		// Codes -3 and -4 move left and right; holding either for 300 ms must move the paddle more
		// than 10 px.
		Suite.display().keyPressed(-3);
		Suite.sleep(300);
		Suite.display().keyReleased(-3);
		int left = px(paddle(), "x");
		assertTrue(left < x - 10);
		Suite.display().keyPressed(-4);
		Suite.sleep(300);
		Suite.display().keyReleased(-4);
		assertTrue(px(paddle(), "x") > left + 10);
	}

	@Test
	@org.junit.jupiter.api.Order(3)
	void thePointerMovesThePaddle() {
		Suite.display().pointerPressed(40, 150);
		assertTrue(Suite.waitFor(() -> px(paddle(), "x") == 40, 1000));
		Suite.display().pointerDragged(120, 150);
		assertTrue(Suite.waitFor(() -> px(paddle(), "x") == 120, 1000));
		Suite.display().pointerReleased(120, 150);
	}

	@Test
	@org.junit.jupiter.api.Order(4)
	void aPickupFallsFromABrokenBrickAndIsCaught() {
		// every draw 0: the brick drops a pickup
		Suite.set(G, "random", new Random() {
			public int nextInt(int n) {
				return 0;
			}
		});
		Suite.call(G, "hitBrick", 5, 3, true, 0, null);
		// The plain Random goes back right after the hit, so later ticks draw normally.
		Suite.set(G, "random", new Random());
		Object p = list("pickups").elementAt(0);
		int y = px(p, "posY");
		// The target x is clamped to 27..149 before the paddle is required to reach it exactly.
		int x = Math.max(27, Math.min(149, px(p, "posX")));
		Suite.display().pointerPressed(x, 150);
		assertTrue(Suite.waitFor(() -> px(paddle(), "x") == x, 1000));
		Suite.display().pointerReleased(x, 150);
		assertTrue(px(p, "posY") > y);
		assertTrue(Suite.waitFor(() -> list("pickups").isEmpty(), 5000));
		assertEquals(1, list("labels").size());
		Suite.shot("bbrk15-pickup");
	}

	@Test
	@org.junit.jupiter.api.Order(5)
	void fireServesTheBall() {
		Suite.key(-5);
		Object b = list("balls").elementAt(0);
		assertFalse((Boolean) field(b, "attached"));
		assertTrue((Integer) field(b, "velY") < 0);
	}

	@Test
	@org.junit.jupiter.api.Order(6)
	void theBallBouncesOffWallsAndPaddleAndBreaksBricks() {
		int bricks = Suite.getInt(G, "bricksLeft"), hits = Suite.getInt(G, "paddleHits");
		assertTrue(Suite.waitFor(() -> {
			Suite.display().pointerDragged(px(list("balls").elementAt(0), "posX"), 150);
			// Each poll drags the paddle under the ball, so play keeps going until three more
			// paddle hits and at least one broken brick.
			return Suite.getInt(G, "paddleHits") >= hits + 3 && Suite.getInt(G, "bricksLeft") < bricks;
		}, 30000));
		Suite.display().pointerReleased(0, 0);
		assertTrue((Boolean) Suite.get(G, "playing"));
		Suite.shot("bbrk15-play");
	}

	@Test
	@org.junit.jupiter.api.Order(7)
	void aClearedLevelStartsTheNext() {
		int level = Suite.getInt(G, "level");
		// all bricks but one gone, then the last one is hit
		byte[][] grid = (byte[][]) Suite.get(G, "grid");
		for (int r = 0; r < 24; r++)
			for (int c = 0; c < 11; c++) grid[r][c] = (byte) (r == 3 && c == 0 ? 1 : 0);
		Suite.set(G, "bricksLeft", 1);
		// Suite.call picks hitBrick by its five arguments; column 0, row 3 is the only brick left,
		// so the level advances, 49 bricks are counted and the ball is parked again.
		Suite.call(G, "hitBrick", 0, 3, true, 0, null);
		assertTrue(Suite.waitFor(() -> Suite.getInt(G, "level") == level + 1, 2000));
		assertEquals(49, Suite.getInt(G, "bricksLeft"));
		assertTrue((Boolean) field(list("balls").elementAt(0), "attached"));
	}

	@Test
	@org.junit.jupiter.api.Order(8)
	void aSoftKeyEndsTheSuite() {
		Suite.key(-7);
		assertTrue(Suite.waitFor(() -> (Boolean) Suite.get("jukebox.CMIDlet", "destroyed"), 3000));
	}
}
