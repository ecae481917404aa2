package PSOL;

/** A static reference the game drops at shutdown so its memory can be reclaimed. */
final class ItemGen {
    static Object items;
}
