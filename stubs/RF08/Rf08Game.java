/*
 * Stand-in for the RF08 game, whose code is not part of this project: the jukebox constructs it
 * and launches it like the other games.
 */
package RF08;

import standin.StandInCanvas;

public final class Rf08Game {
	public Rf08Game() {
	}

	public static void launch() {
		StandInCanvas.show("RF08");
	}
}
