/*
 * Stand-in for the PETZ game, whose code is not part of this project: the jukebox constructs it
 * and launches it like the other games.
 */
package PETZ;

import standin.StandInCanvas;

public final class PetzGame {
	public PetzGame() {
	}

	public static void launch() {
		StandInCanvas.show("PETZ");
	}
}
