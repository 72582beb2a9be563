/**
 * Shared flags: Level sets them on hurts and item pickups, and its draw blinks the hero by
 * flashTimer.
 */
public final class Effects {

    // A status message is up; messageIndex indexes GameScreen.statusMessages.
    public static boolean showMessage = false;
    public static byte messageIndex = 0;

    // While flashing the hero blinks and takes no damage; GameScreen ends it after ~30 frames.
    public static boolean flashing = false;
    public static byte flashTimer = 0;
}
