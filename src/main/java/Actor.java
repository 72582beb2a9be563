/**
 * The hero, a demon, a villager, the boss or an item. x is the middle, y the feet, in world px.
 */
public final class Actor {

    /**
     * 0 for the hero and the shot, which Level creates itself; map objects use 1-3 for demon,
     * villager and boss and 4-10 for items.
     */
    public byte type;

    public int x, y;

    /**
     * Pixels per frame, with vy growing downward; vx is a jump's sideways drift and is cleared on
     * landing.
     */
    public int vx, vy;

    public int health = 100;

    // For an item: taken. For a demon, villager or boss: gone.
    public boolean dead = false;

    // 0 stand, 1 walk, then the rest of Level's actions.
    public int action = 0;

    // Frames since the action started.
    public int frame = 0;

    // False: not under the player's control.
    public boolean active = true;

    public boolean facingLeft = false;

    public Actor(byte type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public void setAction(int action, int frame) {
        this.action = action;
        this.frame = frame;
    }
}
