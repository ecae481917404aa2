package game;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import suite.Suite;

class Bbrk15NoPlaysIT {
	@Test
	void withNoPlaysLeftNoPlayStartsAndAKeyEndsTheSuite() {
		Suite.boot();
		assertTrue(Suite.waitFor(() -> Suite.getInt(Bbrk15IT.J, "screenState") == 2, 20000));
		((byte[]) Suite.get(Bbrk15IT.J, "saveData"))[3] = 0;
		Bbrk15IT.tryBbrk15();
		assertTrue(Suite.waitFor(() -> (Boolean) Suite.get(Bbrk15IT.G, "noPlays"), 2000));
		Suite.sleep(500);
		assertFalse((Boolean) Suite.get(Bbrk15IT.G, "playing"));
		assertEquals(0, Bbrk15IT.plays());
		Suite.shot("bbrk15-noplays");
		Suite.key(-5);
		assertTrue(Suite.waitFor(() -> (Boolean) Suite.get("jukebox.CMIDlet", "destroyed"), 3000));
	}
}
