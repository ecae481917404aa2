package PSOL;

import static PSOL.PsolIT.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import suite.Suite;

/** Buy in the main menu opens the launcher's full-version link, which ends the suite. */
class PsolBuyIT {
	@Test
	void buyOpensTheFullVersionLinkAndEnds() {
		launch(5);
		Suite.key(53);
		waitScreen(11);
		select(0);
		assertTrue(ended());
		assertEquals(12, Suite.getInt(J, "screenState"), "goToLink");
	}
}
