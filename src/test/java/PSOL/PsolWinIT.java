package PSOL;

import static PSOL.PsolIT.*;
import static PSOL.PsolPlayIT.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import suite.Suite;

/** The last king put up wins: the win animation, the jackpot screen, then the menu. */
class PsolWinIT {
	@Test
	void theLastKingUpShowsTheWinScreens() {
		launch(5);
		Suite.key(53);
		waitScreen(11);
		play();
		int[] n = (int[]) Suite.get(S, "foundationCounts");
		n[0] = n[1] = n[2] = 13;
		n[3] = 12;
		((int[][][]) Suite.get(S, "foundations"))[3][11] = new int[] {3, 0x3C};
		deal(0x3D, SPADES4);
		Suite.key(48);
		waitScreen(43);
		waitScreen(44);
		assertEquals(13, n[3]);
		Suite.key(53);
		waitScreen(11);
		assertEquals(0, get("hintCount"));
		select(1);
		waitScreen(2);
		assertEquals(4, plays());
	}
}
