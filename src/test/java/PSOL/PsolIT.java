/*
 * Drives PSOL through the launcher's Try and its menus in one shared session. The ordered tests
 * each start where the previous one left the game, so only the first launches and the last ends
 * the suite. The helpers read SolitaireCanvas and launcher fields by name through Suite and poll
 * them with time limits.
 */
package PSOL;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import suite.Suite;

/** PSOL from the launcher's Try: title, main menu, Options, Help, About and Exit, in one session. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PsolIT {
	/**
	 * The classes whose static fields Suite reads.
	 */
	static final String S = "PSOL.SolitaireCanvas", J = "jukebox.JukeboxCanvas";
	static final int DOWN = -2, RIGHT = -4, OK = -5, LSK = -6, RSK = -7;

	static int get(String f) {
		return Suite.getInt(S, f);
	}

	static void waitScreen(int s) {
		// Waits up to 30 s for the screen, then another 300 ms for it to draw.
		assertTrue(Suite.waitFor(() -> get("screenId") == s, 30000), "screen " + s + ", not " + get("screenId"));
		Suite.sleep(300);
	}

	static boolean ended() {
		return Suite.waitFor(() -> (Boolean) Suite.get("jukebox.CMIDlet", "destroyed"), 5000);
	}

	static byte plays() {
		// The launcher's first save byte, read as the plays left.
		return ((byte[]) Suite.get(J, "saveData"))[0];
	}

	/** Try on the PSOL panel with the given plays left, up to "press any key". */
	static void launch(int plays) {
		Suite.tryGame(0, plays);
		waitScreen(54);
	}

	/** Play from the main menu: the first deal of a session shows the key help until a key. */
	static void play() {
		select(1);
		waitScreen(30);
		Suite.key(53);
		waitScreen(2);
	}

	/** Moves the menu cursor down to the entry and selects it. */
	static void select(int entry) {
		// drawOffsetX holds the menu cursor; if 8 DOWN presses do not reach the entry, the
		// assertion fails.
		for (int i = 0; i < 8 && get("drawOffsetX") != entry; i++) Suite.key(DOWN);
		assertEquals(entry, get("drawOffsetX"));
		Suite.key(OK);
		Suite.sleep(300);
	}

	static int lit(int y0, int y1) {
		int[] px = Suite.shot(null);
		int n = 0;
		// Compares the packed RGB as one number, so red dominates: 0x810000 counts and 0x80FFFF
		// does not.
		for (int i = y0 * 176; i < y1 * 176; i++) if ((px[i] & 0xFFFFFF) > 0x808080) n++;
		return n;
	}

	@Test
	@Order(1)
	void launchShowsThePromptThenTheMainMenu() {
		launch(5);
		assertEquals(S, Suite.display().getCurrent().getClass().getName());
		assertTrue(Suite.waitFor(() -> lit(100, 120) > 50, 2000), "the prompt is drawn with the font");
		Suite.key(53);
		waitScreen(11);
		assertEquals(0, get("hintCount"));
		assertTrue(Suite.waitFor(() -> lit(60, 75) > 50, 2000), "the plays-left title");
	}

	@Test
	@Order(2)
	void optionsToggleSoundAndLockedEntriesDoNothing() {
		select(2);
		assertEquals(3, get("hintCount"));
		int flags = get("flags2");
		Suite.key(OK);
		assertEquals(flags ^ 16, get("flags2"), "sound toggled");
		Suite.key(DOWN);
		Suite.key(OK);
		assertEquals(flags ^ 16, get("flags2"), "zoom is locked");
		Suite.key(RSK);
		assertEquals(0, get("hintCount"));
	}

	@Test
	@Order(3)
	void helpShowsKeysRulesAndAboutPages() {
		select(3);
		assertEquals(4, get("hintCount"));
		Suite.key(OK);
		assertEquals(10, get("hintCount"), "keys");
		Suite.key(RSK);
		Suite.key(DOWN);
		Suite.key(OK);
		assertEquals(11, get("hintCount"), "rules");
		Suite.key(RIGHT);
		assertEquals(1, get("textPage"), "next page");
		Suite.key(RSK);
		Suite.key(RSK);
		assertEquals(0, get("hintCount"));
		select(4);
		assertEquals(8, get("hintCount"), "about");
		Suite.key(RSK);
		assertEquals(0, get("hintCount"));
	}

	@Test
	@Order(4)
	void exitAsksAndYesEndsTheSuite() {
		select(5);
		waitScreen(38);
		Suite.key(RSK);
		waitScreen(11);
		Suite.key(OK);
		waitScreen(38);
		Suite.key(LSK);
		assertTrue(ended());
		// Still five plays, since no deal was started.
		assertEquals(5, plays(), "no play used without playing");
	}
}
