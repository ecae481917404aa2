/*
 * Drives one PSOL session through ordered tests that share a single launch. Only the first test
 * spends a play, and each later test starts from the board the last one left. Helpers write into
 * the game's live arrays to lay known cards, and keys then drive the moves (53, 55, 48 and 35 are
 * the MIDP codes for 5, 7, 0 and #).
 */
package PSOL;

import static PSOL.PsolIT.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import suite.Suite;

/** Play: the demo gate, the deal, moves by the rules, undo, the stock, the pause menu and Quit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PsolPlayIT {
	static final int CLUBS3 = 0x23, DIAMONDS4 = 0x34, SPADES4 = 0x04;

	/**
	 * Suite.get hands back the game's own array, so writes into it change the board in play.
	 */
	static int[][][] board() {
		return (int[][][]) Suite.get(S, "board");
	}

	static int count(int column) {
		return ((int[]) Suite.get(S, "columnSizes"))[column];
	}

	/** Column 0 holds only the card, face up, and column 1 only the target card. */
	static void deal(int card, int target) {
		// Only the sizes change, so count reports one card per column; the card code sits at index
		// 1, where the asserts read it back.
		int[] n = (int[]) Suite.get(S, "columnSizes");
		board()[0][0] = new int[] {3, card};
		board()[1][0] = new int[] {3, target};
		n[0] = n[1] = 1;
	}

	/** Waits until the board is idle with the condition holding. */
	static void idle(java.util.function.BooleanSupplier cond) {
		assertTrue(Suite.waitFor(() -> cond.getAsBoolean() && get("screenId") == 2, 5000));
		Suite.sleep(200);
	}

	/** Takes the top card of column 0 and drops it on column 1, then waits for the board. */
	static void moveFirstToSecond() {
		// heldCount returns to 0 whether the drop is taken or refused, so the illegal-drop test
		// uses this same path.
		Suite.key(55);
		idle(() -> get("cursor") == 0);
		Suite.key(OK);
		idle(() -> get("heldCount") == 1);
		Suite.key(RIGHT);
		idle(() -> get("cursor") == 1);
		Suite.key(OK);
		idle(() -> get("heldCount") == 0);
		Suite.sleep(300);
	}

	@Test
	@Order(1)
	void playUsesOnePlayAndDeals() {
		launch(5);
		Suite.key(53);
		waitScreen(11);
		play();
		assertEquals(4, plays());
		// Columns 0 to 6 hold 1 to 7 cards, 28 in all, which leaves 52 - 28 = 24 in the stock.
		for (int c = 0; c < 7; c++) assertEquals(c + 1, count(c), "column " + c);
		assertEquals(24, get("stockIndex"), "the stock");
	}

	@Test
	@Order(2)
	void aLegalDropMovesTheCardAndUndoTakesItBack() {
		deal(CLUBS3, DIAMONDS4);
		moveFirstToSecond();
		assertEquals(0, count(0));
		assertEquals(2, count(1));
		assertEquals(CLUBS3, board()[1][1][1]);
		Suite.key(35);
		assertTrue(Suite.waitFor(() -> count(0) == 1 && count(1) == 1, 3000), "undone");
		assertEquals(CLUBS3, board()[0][0][1]);
	}

	@Test
	@Order(3)
	void anIllegalDropLeavesTheCardWhereItWas() {
		deal(CLUBS3, SPADES4);
		moveFirstToSecond();
		assertEquals(1, count(0));
		assertEquals(1, count(1));
		assertEquals(CLUBS3, board()[0][0][1]);
	}

	@Test
	@Order(4)
	void zeroFirstMovesAnAceUpToAFoundation() {
		deal(0x21, SPADES4);
		Suite.key(48);
		// The ace leaves column 0 when its flight starts and lands on the foundation when it ends.
		assertTrue(Suite.waitFor(() -> count(0) == 0 && aceUp(), 5000), "the ace is on a foundation");
	}

	static boolean aceUp() {
		int[] n = (int[]) Suite.get(S, "foundationCounts");
		int[][][] up = (int[][][]) Suite.get(S, "foundations");
		boolean found = false;
		// The n[f] > 0 test runs first, so an empty foundation never reads index n[f] - 1 = -1.
		for (int f = 0; f < 4; f++) found |= n[f] > 0 && up[f][n[f] - 1][1] == 0x21;
		return found;
	}

	@Test
	@Order(5)
	void zeroDrawsFromTheStockAndRedealsItWhenEmpty() {
		// Presses 0 up to 60 times until the first redeal, waiting for the board after each press.
		for (int i = 0; i < 60 && get("dealCount") == 0; i++) {
			Suite.key(48);
			Suite.waitFor(() -> get("screenId") == 2, 3000);
		}
		assertEquals(1, get("dealCount"), "redealt");
		assertTrue(Suite.waitFor(() -> get("stockIndex") > 0 && get("screenId") == 2, 3000), "the stock is full again");
	}

	@Test
	@Order(6)
	void thePauseMenuOpensOnTheRightSoftKeyAndWhenHidden() {
		Suite.key(RSK);
		waitScreen(11);
		assertEquals(2, get("hintCount"));
		select(11);
		waitScreen(2);
		// Making a Form current hides the canvas; when the canvas returns, the pause menu must be
		// up with the same two hints the soft key gave.
		Display display = Display.getDisplay(Suite.midlet);
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("Call"));
		assertTrue(Suite.waitFor(() -> (Boolean) Suite.get(S, "hidden"), 3000));
		display.setCurrent(canvas);
		waitScreen(11);
		assertEquals(2, get("hintCount"));
	}

	@Test
	@Order(7)
	void quitInThePauseMenuAsksAndEndsTheSuite() {
		// plays stays at 4 at the end: pausing, hiding and Quit spend no further play.
		select(14);
		waitScreen(39);
		Suite.key(LSK);
		assertTrue(ended());
		assertEquals(4, plays(), "one play per session");
	}
}
