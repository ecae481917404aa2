/*
 * Background thread that, every delay milliseconds (100 while running), either advances loading by
 * one step or passes the current pointer position to GameEngine.pointerMoved.
 */
package game;

final class GameLoop implements Runnable {
    /**
     * Volatile so a stop() from another thread is seen; the loop ends after its current sleep.
     */
    static volatile boolean running;
    static long delay;
    static int lastX = -2;
    static int lastY;

    /**
     * The thread starts at minimum priority inside the constructor, so creating a GameLoop starts
     * the polling.
     */
    GameLoop() {
        final Thread thread;
        (thread = new Thread(this)).setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void stop() {
        running = false;
    }

    public final void run() {
        GameLoop.running = true;
        GameLoop.delay = 100L;
        while (GameLoop.running) {
            if (GameEngine.loading) {
                if (GameEngine.loadStep()) {
                    GameEngine.loaded = true;
                    GameEngine.finishLoading();
                }
            }
            else if (GameEngine.pointerActive) {
                GameLoop.lastX = GameEngine.pointerX;
                GameLoop.lastY = GameEngine.pointerY;
                GameEngine.pointerMoved(GameLoop.lastX, GameLoop.lastY);
            }
            try {
                Thread.sleep(GameLoop.delay);
            }
            catch (Exception ex) {}
        }
    }
}
