package jukebox;

import static jukebox.JukeboxIT.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

import suite.Suite;

/** Buy on a game's option rows opens its full-version link and ends the suite (sound off). */
class JukeboxBuyIT {

	@Test
	void buyOpensTheFullVersionLinkAndEnds() {
		toList(RSK);
		assertFalse((Boolean) Suite.get(J, "soundOn"));
		toOptions(1);
		assertNotEquals(Player.STARTED, ((Player[]) Suite.get(J, "players"))[1].getState(), "no cue with sound off");
		Suite.key(OK);
		assertTrue(ended());
		assertEquals("http://full-version.invalid/asp3", Suite.get(J, "urlTarget"));
	}
}
