package PSOL;

/**
 * The launcher constructs this about three seconds before launch(); the constructor creates the
 * canvas (whose thread idles while hidden) and launch() puts it on screen.
 */
public class PsolGame {

    static SolitaireCanvas canvas;

    public PsolGame() {
        canvas = new SolitaireCanvas();
    }

    public static void launch() {
        canvas.showGame();
    }
}
