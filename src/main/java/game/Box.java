package game;

/**
 * The paddle. x is its centre, top its top edge; all in 8-bit fixed point.
 */
final class Box {
    static int hitsRemaining;
    int x;
    int top;
    int width;
    int height;
    int flags;

    Box(final int x, final int top, final int width, final int height) {
        this.x = x;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    final int left() {
        return this.x - this.width / 2;
    }

    final int right() {
        return this.x + this.width / 2;
    }

    final int bottom() {
        return this.top + this.height;
    }
}
