/*
 * Stand-in for the ASP3 game, whose code is not part of this project: the jukebox constructs it
 * and launches it like the other games.
 */
package ASP3;

import standin.StandInCanvas;

public final class Asp3Game {
	public Asp3Game() {
	}

	public static void launch() {
		StandInCanvas.show("ASP3");
	}
}
