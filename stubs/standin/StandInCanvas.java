/*
 * Stand-in, not a game: the code of ASP3, RF08 and PETZ is not part of this project. Launched from
 * the jukebox, it keeps the launcher's trial counter (no play at 0, otherwise one play used), shows
 * the game's name and ends the suite on any key.
 */
package standin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import jukebox.CMIDlet;
import jukebox.JukeboxCanvas;

public final class StandInCanvas extends Canvas {
	final String name;
	final boolean playing;

	StandInCanvas(String name, boolean playing) {
		this.name = name;
		this.playing = playing;
		setFullScreenMode(true);
	}

	/** Takes the display for the named game, using one play when any is left. */
	public static void show(String name) {
		boolean playing = JukeboxCanvas.getCurrentValue() > 0;
		if (playing) JukeboxCanvas.saveCurrentRecord();
		Display.getDisplay(CMIDlet.midlet).setCurrent(new StandInCanvas(name, playing));
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		int x = getWidth() / 2;
		g.drawString(name, x, 60, Graphics.TOP | Graphics.HCENTER);
		g.drawString(playing ? "stand-in game" : "no plays left", x, 90, Graphics.TOP | Graphics.HCENTER);
		g.drawString("plays left: " + JukeboxCanvas.getCurrentValue(), x, 110, Graphics.TOP | Graphics.HCENTER);
		g.drawString("any key: exit", x, 150, Graphics.TOP | Graphics.HCENTER);
	}

	protected void keyPressed(int key) {
		CMIDlet.midlet.destroyApp(true);
	}
}
