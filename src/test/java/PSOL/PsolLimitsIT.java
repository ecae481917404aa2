package PSOL;

import static PSOL.PsolIT.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import suite.Suite;

/** With no plays left, Play ends the suite and no play starts. */
class PsolLimitsIT {
	@Test
	void withNoPlaysLeftPlayEndsTheSuite() {
		launch(0);
		Suite.key(53);
		waitScreen(11);
		Suite.key(DOWN);
		Suite.display().keyPressed(OK); // the suite ends before the key is released
		assertTrue(ended());
		assertNotEquals(2, get("screenId"));
		assertEquals(0, plays());
	}
}
