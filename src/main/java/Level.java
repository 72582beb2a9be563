import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Level {

    public static byte stage = 0;

    // The stage's objects: demons, villagers, the boss and items. Null after game over.
    public static Actor[] data;

    public static boolean revived = false;

    public static Actor hero;

    // Hero actions past 0 stand and 1 walk. The action is also the hero's frame in image 3.
    public static final int STAND = 0, WALK = 1, JUMP = 2;

    // Object types in the map file.
    public static final byte DEMON = 1, VILLAGER = 2, BOSS = 3;

    private static final int TILE = 16;

    private static int rows;

    // Good and evil values, shown on the HUD.
    public static int good, evil;

    // The walk key held: -1 left, 1 right, 0 none.
    private static int heldDir = 0;

    // The opening story has been looked at in this stage.
    private static boolean storyShown;

    /**
     * Images 2-4, the stage's map and objects, the hero at the spawn with 3 lives, the camera.
     */
    public void load() {
        Resources.loadImage((byte) 2);
        Resources.loadImage((byte) 3);
        Resources.loadImage((byte) 4);
        Resources.map = Resources.stageTiles[stage];
        Resources.mapWidth = Resources.stageWidth[stage];
        rows = Resources.stageHeight[stage];

        short[] objects = Resources.stageObjects[stage];
        data = new Actor[objects.length / 3];
        for (int i = 0; i < data.length; i++) {
            data[i] = new Actor((byte) objects[i * 3], objects[i * 3 + 1], objects[i * 3 + 2]);
        }

        HeroStatus.spawnX = Resources.stageSpawn[stage][0];
        HeroStatus.spawnY = Resources.stageSpawn[stage][1];
        hero = new Actor((byte) 0, HeroStatus.spawnX, HeroStatus.spawnY);
        HeroStatus.lives = 3;
        good = evil = 0;
        heldDir = 0;
        storyShown = false;
        moveCamera();
    }

    public void unload() {
        data = null;
    }

    /**
     * One frame. Stage 0 opens with chapter 0 and the last stage with chapter 2, once a stage.
     */
    public void update() {
        if (Resources.map == null || data == null) {
            return;
        }

        if (!storyShown) {
            storyShown = true;
            if (stage == 0 || stage == Config.stageCount - 1) {
                GameScreen.chapter = (byte) ((stage == 0) ? 0 : 2);
                GameScreen.setState(GameScreen.STATE_GAME_DIALOGUE);
                return;
            }
        }

        moveHero();
        moveCamera();
        checkStageEnd();
    }

    /**
     * Walks while a direction is held on the ground, steers in the air. Not under the player's
     * control, the hero walks on by himself.
     */
    private static void moveHero() {
        Actor h = hero;
        int dir = h.active ? heldDir : (h.facingLeft ? -1 : 1);
        h.frame++;

        if (h.action == JUMP) {
            h.x += h.vx + dir * 4;
        } else if (h.action == STAND || h.action == WALK) {
            if (dir != 0) {
                h.x += dir * 5;
                h.facingLeft = dir < 0;
                if (h.action != WALK) {
                    h.setAction(WALK, 0);
                }
            } else if (h.action == WALK) {
                h.setAction(STAND, 0);
            }
        }

        fall(h);

        if (h.action == JUMP && grounded(h)) {
            h.setAction(STAND, 0);
        }

        int right = Resources.mapWidth * TILE - TILE / 2;
        h.x = Math.max(TILE / 2, Math.min(h.x, right));
    }

    /**
     * Gravity, and landing on the first solid tile below the feet. Below the map is ground.
     */
    private static void fall(Actor a) {
        if (grounded(a)) {
            return;
        }
        a.vy = Math.min(a.vy + 2, 12);
        int ny = a.y + a.vy;
        if (a.vy > 0) {
            for (int r = (a.y + TILE - 1) / TILE; r * TILE <= ny; r++) {
                if (solid(a.x, r)) {
                    ny = r * TILE;
                    a.vy = 0;
                    a.vx = 0;
                    break;
                }
            }
        }
        a.y = ny;
    }

    private static boolean grounded(Actor a) {
        return a.vy == 0 && a.y % TILE == 0 && solid(a.x, a.y / TILE);
    }

    private static boolean solid(int x, int row) {
        if (row >= rows) {
            return true;
        }
        return row >= 0 && Resources.map[row * Resources.mapWidth + x / TILE] != 0;
    }

    private static void moveCamera() {
        Viewport.x = Math.max(0, Math.min(hero.x - 120, Resources.mapWidth * TILE - 240));
        Viewport.y = 0;
    }

    /**
     * The stage ends with the hero at the map's right edge and the boss, where there is one,
     * dead. Stage 3 closes with chapter 1 and the last stage with chapter 3; GameScreen sets
     * showEnding after them.
     */
    private static void checkStageEnd() {
        if (HeroStatus.eventActive) {
            if (GameScreen.showEnding) {
                GameScreen.setState(GameScreen.STATE_GAME_TRANSITION);
            }
            return;
        }

        if (hero.x < Resources.mapWidth * TILE - TILE / 2) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i].type == BOSS && !data[i].dead) {
                return;
            }
        }

        if (stage == 3 || stage == Config.stageCount - 1) {
            HeroStatus.eventActive = true;
            GameScreen.chapter = (byte) ((stage == 3) ? 1 : 3);
            GameScreen.setState(GameScreen.STATE_GAME_DIALOGUE);
        } else {
            GameScreen.setState(GameScreen.STATE_GAME_TRANSITION);
        }
    }

    /**
     * Translates g to world coordinates and leaves it so, draws the tiles in view and queues the
     * objects and the hero, who blinks while flashing. Nothing more once the stage's images are
     * released, as setState(STATE_GAME_TRANSITION) does in the frame that ends the stage.
     */
    public void draw(Graphics g) {
        g.translate(-Viewport.x, -Viewport.y);
        if (Resources.map == null || data == null || Resources.images[2] == null) {
            return;
        }

        g.setColor(0x9ad4f0);
        g.fillRect(Viewport.x, Viewport.y, 240, rows * TILE);

        int first = Viewport.x / TILE;
        int last = Math.min(first + 240 / TILE, Resources.mapWidth - 1);
        for (int r = 0; r < rows; r++) {
            for (int c = first; c <= last; c++) {
                int t = Resources.map[r * Resources.mapWidth + c];
                if (t != 0) {
                    g.drawRegion(Resources.images[2], (t - 1) * TILE, 0, TILE, TILE,
                            Sprite.TRANS_NONE, c * TILE, r * TILE, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        for (int i = 0; i < data.length; i++) {
            Actor a = data[i];
            if (a.dead) {
                continue;
            }
            if (a.type > BOSS) {
                Resources.queueSprite(6, a.type - BOSS - 1, a.x - 8, a.y - 16, 0, false);
            } else {
                Resources.queueSprite(4, a.type - 1, a.x - 16, a.y - 32, 1, a.facingLeft);
            }
        }

        if (!Effects.flashing || (Effects.flashTimer & 1) == 0) {
            Resources.queueSprite(3, hero.action, hero.x - 16, hero.y - 32, 2, hero.facingLeft);
        }
    }

    /**
     * Health bar, lives, good and evil values, in the play area's top.
     */
    public static void drawHud(Graphics g, int x, int y) {
        g.drawImage(Resources.images[8], x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xff0000);
        g.fillRect(x + 6, y + 6, hero.health, 6);
        Resources.drawColorString(g, "命" + HeroStatus.lives + " 善" + good + " 恶" + evil,
                x + 236, y + 2, Graphics.TOP | Graphics.RIGHT, 0xffffff);
    }

    // Key codes as GameScreen's: 49-57 the digits 1-9, -1 up, -2 down, -3 left, -4 right.
    public static void keyPressed(int key) {
        Actor h = hero;
        if (h == null || h.dead || !h.active) {
            return;
        }
        boolean ground = grounded(h) && (h.action == STAND || h.action == WALK);

        switch (key) {
        case 52:
        case -3:
            heldDir = -1;
            break;
        case 54:
        case -4:
            heldDir = 1;
            break;
        case 50:
        case -1:
            if (ground) {
                jump(h, 0);
            }
            break;
        case 49:
            if (ground) {
                jump(h, -5);
            }
            break;
        case 51:
            if (ground) {
                jump(h, 5);
            }
            break;
        }
    }

    private static void jump(Actor h, int vx) {
        h.vy = -16;
        h.vx = vx;
        if (vx != 0) {
            h.facingLeft = vx < 0;
        }
        h.setAction(JUMP, 0);
    }

    public static void keyReleased() {
        heldDir = 0;
    }
}
