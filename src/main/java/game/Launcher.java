/*
 * Creates the engine and its polling thread into static fields; start() needs that engine to
 * exist.
 */
package game;

import jukebox.CMIDlet;

public final class Launcher {
    public static CMIDlet midlet;
    public static GameEngine game;
    public static GameLoop loop;

    public Launcher() {
        Launcher.midlet = CMIDlet.instance;
        Launcher.game = new GameEngine();
        Launcher.loop = new GameLoop();
    }

    public static void start() {
        Launcher.game.startGame();
    }
}
