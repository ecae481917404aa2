package PSOL;

import static PSOL.PsolIT.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import suite.Suite;

/** The demo's play time runs down on the board and ends the session at zero. */
class PsolTimeIT {
	@Test
	void theDemoTimeEndsTheSession() {
		launch(5);
		Suite.key(53);
		waitScreen(11);
		play();
		long t = (Long) Suite.get(S, "timeoutMillis");
		assertTrue(Suite.waitFor(() -> (Long) Suite.get(S, "timeoutMillis") < t - 500, 3000), "the clock runs");
		Suite.set(S, "timeoutMillis", 1000L);
		assertTrue(ended());
		assertEquals(63, get("screenId"));
	}
}
