/**
 * Camera corner and fixed screen size in pixels; Level.moveCamera sets x.
 */
public final class Viewport {

    // The camera's top left in world pixels.
    public static int x, y;

    public static final int width = 240, height = 320;
}
