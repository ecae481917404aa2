/*
 * Serves the ball, then keeps the paddle away from it until playing turns false. It then checks
 * that the MIDlet is destroyed only after a short delay.
 */
package game;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import suite.Suite;

class Bbrk15EndIT {
	@Test
	void losingTheLastBallEndsTheGameAndTheSuite() {
		Bbrk15IT.tryBbrk15(5);
		Suite.key(-5);
		// keep the paddle on the far side from the ball
		assertTrue(Suite.waitFor(() -> {
			if (!(Boolean) Suite.get(Bbrk15IT.G, "playing")) return true;
			// posX >> 8 is the ball's x in pixels; left of 88 sends the paddle to 160, otherwise
			// to 16.
			Suite.display().pointerDragged(Bbrk15IT.px(Bbrk15IT.list("balls").elementAt(0), "posX") < 88 ? 160 : 16, 150);
			return false;
		}, 20000));
		Suite.display().pointerReleased(0, 0);
		Suite.sleep(200);
		Suite.shot("bbrk15-over");
		assertFalse((Boolean) Suite.get("jukebox.CMIDlet", "destroyed"));
		assertTrue(Suite.waitFor(() -> (Boolean) Suite.get("jukebox.CMIDlet", "destroyed"), 4000));
	}
}
