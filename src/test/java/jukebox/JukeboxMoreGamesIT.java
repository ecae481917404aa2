package jukebox;

import static jukebox.JukeboxIT.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import suite.Suite;

/** The "more games" panel opens its link and ends the suite. */
class JukeboxMoreGamesIT {

	@Test
	void moreGamesOpensItsLinkAndEnds() {
		toList(RSK);
		for (int i = 0; i < 5; i++) Suite.key(DOWN);
		Suite.key(OK);
		waitState(5);
		assertEquals(5, Suite.getInt(J, "subState"));
		Suite.key(OK);
		assertTrue(ended());
		assertEquals("http://more-games.invalid/", Suite.get(J, "urlTarget"));
	}
}
