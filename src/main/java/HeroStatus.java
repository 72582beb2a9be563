/**
 * Static hero state shared across classes: lives, respawn point, closing-story flag.
 */
public final class HeroStatus {

    public static int lives = 3;

    // Where the hero respawns (feet, px).
    public static int spawnX, spawnY;

    // A stage's closing story event is under way.
    public static boolean eventActive = false;
}
