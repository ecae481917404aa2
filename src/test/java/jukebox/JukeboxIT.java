/*
 * Walks the launcher through ordered tests that share one booted suite, since Suite.boot starts it
 * once per JVM. Each test begins on the screen the last one left and waits on screenState numbers.
 * listTop carries the stack depth of the game list from the menu test to the test that unwinds
 * back to it. Screen checks compare bands of the last painted frame, at 176 ARGB pixels per row.
 */
package jukebox;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import suite.Suite;

/** The launcher's jobs in the packaged suite, walked in order as a user would, with sound on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JukeboxIT {
	static final String J = "jukebox.JukeboxCanvas";
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LSK = -6, RSK = -7;

	/**
	 * Set in test 3 while on the list, and checked in test 6 after the menu path unwinds.
	 */
	static int listTop;

	static int state() {
		return Suite.getInt(J, "screenState");
	}

	static void waitState(int s) {
		assertTrue(Suite.waitFor(() -> state() == s, 20000), "state " + s + ", not " + state());
		Suite.sleep(200);
	}

	/** A band of screen rows, y0 to y1. */
	static int[] rows(int y0, int y1) {
		// Row y starts at index y * 176, so rows(20, 32) copies indexes 3520 to 5631, which is
		// twelve rows.
		return Arrays.copyOfRange(Suite.shot(null), y0 * 176, y1 * 176);
	}

	/**
	 * Returns the live array, so the tests' writes reach the launcher directly.
	 */
	static byte[] plays() {
		return (byte[]) Suite.get(J, "saveData");
	}

	/** Boots the suite and answers the sound prompt with the given soft key, up to the game list. */
	static void toList(int soundKey) {
		Suite.boot();
		waitState(2);
		Suite.key(soundKey);
		waitState(4);
	}

	/** Opens the option rows of a game (0-4) from the list at row 0. */
	static void toOptions(int game) {
		// DOWN presses count from row 0; the first OK opens the panel (state 5) and the second
		// opens its option rows (state 10).
		for (int i = 0; i < game; i++) Suite.key(DOWN);
		Suite.key(OK);
		waitState(5);
		Suite.key(OK);
		waitState(10);
	}

	static int count(int[] px, int rgb) {
		int n = 0;
		for (int p : px) if (p == rgb) n++;
		return n;
	}

	static void panel(int p) {
		assertTrue(Suite.waitFor(() -> Suite.getInt(J, "subState") == p, 3000), "panel " + p);
		Suite.sleep(200);
	}

	static boolean ended() {
		return Suite.waitFor(() -> (Boolean) Suite.get("jukebox.CMIDlet", "destroyed"), 5000);
	}

	@Test
	@Order(1)
	void introLoadingThenTheSoundPromptTurnsSoundOn() {
		Suite.boot();
		waitState(0);
		assertTrue(Suite.waitFor(() -> Suite.shot(null)[110 * 176 + 88] == 0xFF808080, 3000), "intro logo");
		waitState(2);
		Suite.key(LSK);
		// After the answer the screen may pass through state 3 or go straight to 4, so either is
		// accepted before waiting for 4.
		assertTrue(Suite.waitFor(() -> state() == 3 || state() == 4, 5000));
		waitState(4);
		assertTrue((Boolean) Suite.get(J, "soundOn"));
		Player[] cues = (Player[]) Suite.get(J, "players");
		assertNotNull(cues[0]);
		assertNotNull(cues[1]);
		assertArrayEquals(new byte[] {5, 5, 5, 5, 5}, plays());
	}

	@Test
	@Order(2)
	void theListMovesOverFiveGamesAndMoreGamesWithCues() {
		int[] top = rows(20, 32);
		// Seven DOWN presses leave the cursor at 5, so it stops on the sixth row; scrollStart 1
		// means the list has scrolled by one.
		for (int i = 0; i < 7; i++) Suite.key(DOWN);
		assertEquals(5, Suite.getInt(J, "cursor"));
		assertEquals(1, Suite.getInt(J, "scrollStart"));
		assertFalse(Arrays.equals(top, rows(20, 32)), "the up arrow shows");
		assertEquals(Player.STARTED, ((Player[]) Suite.get(J, "players"))[1].getState());
		for (int i = 0; i < 6; i++) Suite.key(UP);
		assertEquals(0, Suite.getInt(J, "cursor"));
		assertEquals(0, Suite.getInt(J, "scrollStart"));
	}

	@Test
	@Order(3)
	void theMenuPushesOnTheStackAndContinuePopsBack() {
		Suite.key(DOWN);
		Suite.key(DOWN);
		listTop = Suite.getInt(J, "stackTop");
		Suite.key(RSK);
		waitState(6);
		// The menu pushes one entry; Continue pops it and keeps the cursor at 2.
		assertEquals(listTop + 1, Suite.getInt(J, "stackTop"));
		Suite.key(OK);
		waitState(4);
		assertEquals(listTop, Suite.getInt(J, "stackTop"));
		assertEquals(2, Suite.getInt(J, "cursor"));
	}

	@Test
	@Order(4)
	void panelsFadeLeftAndRightAndShowPlaysLeft() {
		Suite.key(OK);
		waitState(5);
		assertEquals(2, Suite.getInt(J, "subState"));
		Suite.key(LEFT);
		assertTrue(Suite.waitFor(() -> Suite.getInt(J, "subState") == -1, 1000), "fading");
		panel(1);
		assertEquals(255, Suite.getInt(J, "fadeValue"));
		int[] line = rows(156, 168);
		// Changing row 1's counter must redraw the bottom band; it is set back to 5 so later tests
		// see the counts that test 1 checked.
		plays()[1] = 2;
		assertTrue(Suite.waitFor(() -> !Arrays.equals(line, rows(156, 168)), 2000), "plays left redrawn");
		plays()[1] = 5;
		Suite.key(LEFT);
		panel(0);
		// LEFT from panel 0 wraps to panel 5, and in test 6, RIGHT from panel 5 wraps to 0.
		Suite.key(LEFT);
		panel(5);
	}

	@Test
	@Order(5)
	void aboutShowsTheVersionAndBackReturns() {
		Suite.key(RSK);
		waitState(7);
		Suite.key(DOWN);
		Suite.key(OK);
		waitState(9);
		assertTrue(Suite.waitFor(() -> count(rows(90, 101), 0xFFFFFF00) > 50, 2000), "version line drawn");
		assertEquals("1.0", Suite.midlet.getAppProperty("MIDlet-Version"));
		Suite.key(RSK);
		waitState(5);
	}

	@Test
	@Order(6)
	void gameListFromTheMenuUnwindsToTheList() {
		Suite.key(RIGHT);
		panel(0);
		Suite.key(OK);
		waitState(10);
		Suite.key(RSK);
		waitState(7);
		Suite.key(DOWN);
		Suite.key(DOWN);
		Suite.key(OK);
		waitState(4);
		// Choosing the list from the menu pops every screen pushed since listTop was taken.
		assertEquals(listTop, Suite.getInt(J, "stackTop"));
	}

	@Test
	@Order(7)
	void hidingOpensThePauseMenu() {
		Display display = Display.getDisplay(Suite.midlet);
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("Call"));
		waitState(6);
		assertTrue((Boolean) Suite.get(J, "paused"));
		display.setCurrent(canvas);
		assertTrue(Suite.waitFor(() -> !(Boolean) Suite.get(J, "paused"), 3000));
		// setCurrent also paints the canvas once outside the frame loop, and each paint acts on the
		// keys the loop last took: OK waits until that paint is queued ahead of it, or it can act twice.
		assertTrue(Suite.waitFor(() -> display.getCurrent() == canvas, 3000));
		boolean[] queued = new boolean[1];
		display.callSerially(() -> queued[0] = true);
		assertTrue(Suite.waitFor(() -> queued[0], 3000));
		Suite.key(OK);
		waitState(4);
	}

	@Test
	@Order(8)
	void pausedAndResumedTheSuiteTakesKeysOnThePauseMenu() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess(Suite.midlet);
		// Three pause-and-resume rounds; after each one, OK leaves the pause menu, DOWN must move
		// the cursor by one, and UP puts it back.
		for (int i = 0; i < 3; i++) {
			EventQueue.invokeAndWait(access::pauseApp);
			waitState(6);
			EventQueue.invokeAndWait(() -> {
				try {
					access.startApp();
				} catch (MIDletStateChangeException e) {
					throw new IllegalStateException(e);
				}
			});
			Suite.key(OK);
			waitState(4);
			int cursor = Suite.getInt(J, "cursor");
			Suite.key(DOWN);
			assertEquals(cursor + 1, Suite.getInt(J, "cursor"));
			Suite.key(UP);
		}
	}

	@Test
	@Order(9)
	void landscapeShowsTheMessageAndPortraitRestores() throws Exception {
		Object canvas = Suite.get("jukebox.CMIDlet", "canvas");
		Method size = canvas.getClass().getDeclaredMethod("sizeChanged", int.class, int.class);
		size.setAccessible(true);
		// Calls the canvas's sizeChanged directly: landscape 220x176 opens state 17 and widens the
		// back buffer, and portrait returns to the pause menu, state 6.
		size.invoke(canvas, 220, 176);
		waitState(17);
		assertEquals(220, ((Image) Suite.get(J, "backBuffer")).getWidth());
		assertTrue(Suite.waitFor(() -> count(rows(70, 110), 0xFFFFFFFF) > 100, 2000), "message drawn");
		size.invoke(canvas, 176, 220);
		waitState(6);
		assertEquals(176, ((Image) Suite.get(J, "backBuffer")).getWidth());
		Suite.key(OK);
		waitState(4);
	}

	@Test
	@Order(10)
	void exitAsksFirstThenEndsTheSuite() {
		Suite.key(RSK);
		waitState(6);
		Suite.key(UP);
		Suite.key(OK);
		// The first OK on the exit question (state 13) goes back to the pause menu; only UP then
		// OK ends the suite.
		waitState(13);
		Suite.key(OK);
		waitState(6);
		Suite.key(OK);
		waitState(13);
		Suite.key(UP);
		Suite.key(OK);
		assertTrue(ended());
	}
}
