package app.game2;

/**
 * Switches read by the map code; both are on.
 */
public final class Settings {
    /** The map scrolls its tile buffer along with the camera. */
    public static boolean smoothScroll = true;
    /** The tile buffer paints the map's background grid. */
    public static boolean drawGrid = true;
}
