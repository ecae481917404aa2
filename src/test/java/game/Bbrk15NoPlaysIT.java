/*
 * Try with the counter at 0 sets noPlays and never starts play. The counter stays at 0, and key -5
 * then destroys the MIDlet.
 */
package game;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import suite.Suite;

class Bbrk15NoPlaysIT {
	@Test
	void withNoPlaysLeftNoPlayStartsAndAKeyEndsTheSuite() {
		Bbrk15IT.tryBbrk15(0);
		assertTrue(Suite.waitFor(() -> (Boolean) Suite.get(Bbrk15IT.G, "noPlays"), 2000));
		Suite.sleep(500);
		assertFalse((Boolean) Suite.get(Bbrk15IT.G, "playing"));
		assertEquals(0, Bbrk15IT.plays());
		Suite.shot("bbrk15-noplays");
		Suite.key(-5);
		assertTrue(Suite.waitFor(() -> (Boolean) Suite.get("jukebox.CMIDlet", "destroyed"), 3000));
	}
}
