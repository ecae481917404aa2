/*
 * Runs the suite with its record stores kept as files, so the plays counter can be checked across
 * restarts. Test 1 deletes JB_RMS and spends one play through Try, test 2 starts the suite again
 * and reads the counter back, and test 3 saves a counter of zero.
 */
package jukebox;

import static jukebox.JukeboxIT.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import suite.Suite;

/** Try on a stand-in game, the hand-off to it, and the plays counter in JB_RMS across a restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JukeboxTryIT {

	/** Starts the suite with its record stores in files under target/rms-home, as the GUI keeps them. */
	static void start() {
		// The previous MIDlet is remembered so the wait holds out for a new one; Suite.midlet is
		// then replaced, because Suite.boot returns at once while it is set.
		Object old = Suite.midlet;
		System.setProperty("user.home", new File("target/rms-home").getAbsolutePath());
		Headless.main(new String[] {"--rms", "file", "target/jukebox.jad"});
		assertTrue(Suite.waitFor(() -> MIDletBridge.getCurrentMIDlet() != old
				&& Suite.display().getCurrent() != null, 10000));
		Suite.midlet = MIDletBridge.getCurrentMIDlet();
		toList(RSK);
	}

	@Test
	@Order(1)
	void tryConstructsThenLaunchesTheGameAndUsesOnePlay() throws Exception {
		new File("target/rms-home/.microemulator/suite-Jukebox/JB_RMS.rs").delete();
		start();
		toOptions(1);
		Suite.key(DOWN);
		Suite.key(OK);
		waitState(11);
		assertTrue(Suite.waitFor(() -> Suite.get(J, "asp3Game") != null, 10000), "constructed");
		// asp3Game is created while the launcher still sits in state 11, before the hand-off
		// reaches state 15.
		assertEquals(11, state(), "constructed before the launch");
		assertTrue(Suite.waitFor(() -> Suite.display().getCurrent().getClass().getName().equals("standin.StandInCanvas"), 10000));
		assertEquals(15, state());
		assertTrue(Suite.waitFor(() -> !((Thread) Suite.get(J, "thread")).isAlive(), 3000), "launcher loop ended");
		assertFalse((Boolean) Suite.get("jukebox.CMIDlet", "destroyed"), "the hand-off keeps the suite running");
		assertArrayEquals(new byte[] {5, 4, 5, 5, 5}, plays());
		Suite.key(OK);
		assertTrue(ended(), "the game's own exit ends the suite");
	}

	@Test
	@Order(2)
	void thePlaysLeftPersistAcrossARestart() {
		start();
		assertArrayEquals(new byte[] {5, 4, 5, 5, 5}, plays());
	}

	@Test
	@Order(3)
	void thePlaysCounterNeverGoesBelowZero() {
		// Saving with counter 2 at 0 must leave it at 0.
		Suite.set(J, "langIndex", 2);
		plays()[2] = 0;
		Suite.call(J, "saveCurrentRecord");
		assertEquals(0, plays()[2]);
	}
}
