/*
 * The suite's MIDlet: it shows the jukebox launcher, which constructs and launches the games.
 * Launched games end the suite through destroyApp.
 */
package jukebox;

import javax.microedition.midlet.MIDlet;

public final class CMIDlet extends MIDlet {
	public static CMIDlet midlet;
	public static CMIDlet instance;

	static JukeboxCanvas canvas;
	static boolean destroyed;

	public CMIDlet() {
		midlet = instance = this;
	}

	/**
	 * Resuming while the launcher is still on screen only wakes it: setting the current canvas
	 * again would queue a hideNotify that pauses it once more.
	 */
	protected final void startApp() {
		if (canvas == null) canvas = new JukeboxCanvas();
		if (canvas.isShown()) canvas.showNotify();
		else canvas.activate();
	}

	protected final void pauseApp() {
		canvas.deactivate();
	}

	/**
	 * The launcher's frame loop ends with a call here once a game is launched (state 15); the
	 * game keeps running then. Every other call ends the suite, once.
	 */
	public final void destroyApp(boolean unconditional) {
		if (JukeboxCanvas.screenState == 15 && Thread.currentThread() == JukeboxCanvas.thread) return;
		if (destroyed) return;
		destroyed = true;
		JukeboxCanvas.quit = true;
		notifyDestroyed();
	}
}
