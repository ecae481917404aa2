package PSOL;

/** Help-label boxes of screen 42, one row {x, y, chip offset, pressed} per difficulty and page. */
final class LayoutData {
    static int[][] table = new int[8][4];
}
