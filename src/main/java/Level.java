/*
 * Runs one stage of play. load builds the hero, the one reusable shot and the stage's objects from
 * the map data in Resources. Each update then moves the hero, the shot, the objects and the
 * camera, in that order, and last checks whether the stage ends, which switches GameScreen's
 * state. draw paints the tiles and queues sprites, and keyPressed turns keys into actions and
 * deals its hits at once. All state is static and shared with GameScreen, Effects, HeroStatus and
 * Viewport, so load must run before update or draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Level {

    /**
     * Index into Resources' per-stage arrays; set it before load.
     */
    public static byte stage = 0;

    // The stage's objects: demons, villagers, the boss and items. Null after game over.
    public static Actor[] data;

    public static boolean revived = false;

    public static Actor hero;

    // Hero actions past 0 stand and 1 walk. The action is also the hero's frame in image 3.
    public static final int STAND = 0, WALK = 1, JUMP = 2, ATTACK = 3, SHOT = 4, STRIKE = 5,
            SPECIAL = 6, FLAME = 7, COMBO = 8, DASH = 9, DYING = 10;

    // Frames each action lasts, by action; 0: until it changes.
    private static final byte[] duration = {0, 0, 0, 3, 2, 3, 5, 4, 6, 5, 5};

    // Frame of image 7 drawn in front of the hero, by action; -1: none.
    private static final byte[] effect = {-1, -1, -1, 0, -1, 0, 3, 2, 2, -1, -1};

    // Health after taking a small, medium or large health item, before the cap at 100.
    private static final byte[] heal = {20, 50, 100};

    // Object types in the map file.
    public static final byte DEMON = 1, VILLAGER = 2, BOSS = 3;

    /**
     * Tile side in px. Feet at y = r * 16 stand on tile row r, which fall, grounded and solid all
     * assume.
     */
    private static final int TILE = 16;

    private static int rows;

    // Good and evil values, shown on the HUD; the special is stronger while good >= evil.
    public static int good, evil;

    // Added to every hit by attack-up items.
    public static int attack;

    // The ranged shot; dead while none flies.
    public static Actor shot;

    // Frames counted by update, and the last key pressed with its frame, for double presses.
    private static int frameCount, lastKey, lastKeyFrame;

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
        // One Actor per type-x-y triple; e.g. 15 shorts give 5 objects.
        data = new Actor[objects.length / 3];
        for (int i = 0; i < data.length; i++) {
            data[i] = new Actor((byte) objects[i * 3], objects[i * 3 + 1], objects[i * 3 + 2]);
            // Items get 40 too but are never hit, since every attack only takes types up to BOSS.
            data[i].health = (data[i].type == BOSS) ? 300 : 40;
        }

        HeroStatus.spawnX = Resources.stageSpawn[stage][0];
        HeroStatus.spawnY = Resources.stageSpawn[stage][1];
        hero = new Actor((byte) 0, HeroStatus.spawnX, HeroStatus.spawnY);
        // Lives, good, evil and attack start over on every load.
        HeroStatus.lives = 3;
        good = evil = attack = 0;
        // dead marks the shot idle; keyPressed fires only then, so at most one flies.
        shot = new Actor((byte) 0, 0, 0);
        shot.dead = true;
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
            // Set before the switch, so the update after the dialogue plays on; e.g. with
            // stageCount 10, stage 9 opens with chapter 2.
            storyShown = true;
            if (stage == 0 || stage == Config.stageCount - 1) {
                GameScreen.chapter = (byte) ((stage == 0) ? 0 : 2);
                GameScreen.setState(GameScreen.STATE_GAME_DIALOGUE);
                return;
            }
        }

        frameCount++;
        moveHero();
        moveShot();
        moveObjects();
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
        // Advanced first, so a 3-frame action set at frame 0 ends on the third call.
        h.frame++;

        if (h.action == DYING) {
            // DYING's 5 frames pass with no movement or gravity.
            if (h.frame >= duration[DYING]) {
                h.dead = true;
                GameScreen.setState(GameScreen.STATE_GAME_ITRO);
            }
            return;
        } else if (duration[h.action] > 0 && h.frame >= duration[h.action]) {
            // A spent timed action falls back to STAND on the ground and JUMP in the air, so an
            // air attack goes on falling.
            h.setAction(grounded(h) ? STAND : JUMP, 0);
        }

        if (h.action == DASH) {
            h.x += h.facingLeft ? -12 : 12;
        } else if (h.action == JUMP || !grounded(h)) {
            // Air steering: drift plus 4 px per held direction; e.g. vx 5 with right held moves 9
            // px a frame.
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

        // Only landing ends a jump; just after jump sets vy -16 he is not grounded, as that needs
        // vy 0.
        if (h.action == JUMP && grounded(h)) {
            h.setAction(STAND, 0);
        }

        // Keeps the middle half a tile inside both edges; e.g. mapWidth 20 gives 8..312, the value
        // checkStageEnd waits for.
        int right = Resources.mapWidth * TILE - TILE / 2;
        h.x = Math.max(TILE / 2, Math.min(h.x, right));
    }

    /**
     * The shot flies forward and down and hits the first demon, villager or boss it meets, or
     * ends on the ground or out of view.
     */
    private static void moveShot() {
        if (shot.dead) {
            return;
        }
        shot.x += shot.facingLeft ? -12 : 12;
        shot.y += 4;
        // Ends once its point leaves the view sideways or lies in a solid tile.
        shot.dead = shot.x < Viewport.x || shot.x > Viewport.x + Viewport.width
                || solid(shot.x, shot.y / TILE);
        // Stops at the first target, so one shot hits at most one.
        for (int i = 0; i < data.length && !shot.dead; i++) {
            if (!data[i].dead && data[i].type <= BOSS && touches(data[i], shot.x - 4, shot.y - 4, 8, 8)) {
                hit(data[i], 15);
                shot.dead = true;
            }
        }
    }

    /**
     * Demons and the boss walk at the hero when near and hurt him on touch; an item touched is
     * taken.
     */
    private static void moveObjects() {
        Actor h = hero;
        for (int i = 0; i < data.length; i++) {
            Actor a = data[i];
            if (a.dead || a.type == VILLAGER) {
                continue;
            }
            boolean touching = touches(a, h.x - 12, h.y - 32, 24, 32);
            // Types above BOSS are items: taken on touch, never chased.
            if (a.type > BOSS) {
                if (touching) {
                    take(a);
                }
                continue;
            }
            if (touching) {
                // Checked every frame, but hurt ignores it while flashing, so steady contact costs
                // one hit per flash.
                hurt((a.type == BOSS) ? 20 : 10);
            }
            int dx = h.x - a.x;
            // Chases within 160 px at 2 px a frame and stops within 4 px; only x changes, as
            // objects never go through fall.
            if (Math.abs(dx) < 160 && Math.abs(dx) > 4) {
                a.x += (dx > 0) ? 2 : -2;
                a.facingLeft = dx < 0;
            }
        }
    }

    /**
     * The item's effect and its status message, 1-7.
     */
    private static void take(Actor item) {
        item.dead = true;
        switch (item.type) {
        case 4:
        case 5:
        case 6:
            // Adds heal[type - 4], capped at 100: from 50 the three give 70, 100 and 100.
            hero.health = Math.min(100, hero.health + heal[item.type - 4]);
            break;
        case 7:
            Effects.flashing = true;
            Effects.flashTimer = 0;
            break;
        case 8:
            attack += 5;
            break;
        case 9:
            good++;
            break;
        case 10:
            evil++;
            break;
        }
        // Types 4-10 show messages 1-7; 0 is the villager message.
        showMessage(item.type - BOSS);
    }

    private static void showMessage(int index) {
        Effects.showMessage = true;
        Effects.messageIndex = (byte) index;
        GameScreen.cursor = 0;
    }

    /**
     * No damage while flashing; every hurt starts it. Health 0 starts the dying action.
     */
    private static void hurt(int damage) {
        // The DYING test keeps a touch during death from restarting its frame count.
        if (Effects.flashing || hero.action == DYING) {
            return;
        }
        // e.g. 5 health and a 10 hit give 0, which starts dying.
        hero.health = Math.max(0, hero.health - damage);
        Effects.flashing = true;
        Effects.flashTimer = 0;
        if (hero.health == 0) {
            heldDir = 0;
            hero.setAction(DYING, 0);
        }
    }

    /**
     * A villager hit is removed, adds 1 to evil and shows message 0. Attack-up items add to every
     * other hit.
     */
    private static void hit(Actor a, int damage) {
        if (a.type == VILLAGER) {
            a.dead = true;
            evil++;
            showMessage(0);
            return;
        }
        a.health -= damage + attack;
        a.dead = a.health <= 0;
    }

    /**
     * Hits every demon, villager and boss whose body meets the box from the hero's middle out to
     * reach in front, from his head down to below px under his feet.
     */
    private static void hitInFront(int reach, int below, int damage) {
        // Facing left the box ends at hero.x: x 100 and reach 32 give 68..100.
        int x = hero.facingLeft ? hero.x - reach : hero.x;
        for (int i = 0; i < data.length; i++) {
            if (!data[i].dead && data[i].type <= BOSS
                    && touches(data[i], x, hero.y - 32, reach, 32 + below)) {
                hit(data[i], damage);
            }
        }
    }

    // A body is 24 px wide and 32 px tall above its feet.
    private static boolean touches(Actor a, int x, int y, int w, int h) {
        // Strict tests, so boxes sharing only an edge don't touch; an actor at x 100 spans
        // 88..112.
        return a.x + 12 > x && a.x - 12 < x + w && a.y > y && a.y - 32 < y + h;
    }

    /**
     * Gravity, and landing on the first solid tile below the feet. Below the map is ground.
     */
    private static void fall(Actor a) {
        if (grounded(a)) {
            return;
        }
        // Downward speed grows 2 a frame up to 12; a jump at -16 rises 14 + 12 + ... + 2 = 56 px
        // over 7 frames.
        a.vy = Math.min(a.vy + 2, 12);
        int ny = a.y + a.vy;
        if (a.vy > 0) {
            // Scans every row top from the rounded-up feet to the new feet, so a 12 px step cannot
            // skip a floor; e.g. y 40, vy 12: row 3 at 48 <= 52, so a solid row 3 lands the feet
            // at 48.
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
        // Needs no vertical speed, feet exactly on a tile top and that row solid.
        return a.vy == 0 && a.y % TILE == 0 && solid(a.x, a.y / TILE);
    }

    private static boolean solid(int x, int row) {
        // Rows below the map are ground so nothing falls out; rows above it are empty.
        if (row >= rows) {
            return true;
        }
        return row >= 0 && Resources.map[row * Resources.mapWidth + x / TILE] != 0;
    }

    private static void moveCamera() {
        // Keeps the hero 120 px, half the view, from its left edge, clamped to the map; e.g.
        // mapWidth 40 caps x at 400, and a map narrower than the view pins it at 0.
        Viewport.x = Math.max(0,
                Math.min(hero.x - 120, Resources.mapWidth * TILE - Viewport.width));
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

        // moveHero's clamp limit, so the hero must push against the right edge.
        if (hero.x < Resources.mapWidth * TILE - TILE / 2) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i].type == BOSS && !data[i].dead) {
                return;
            }
        }

        if (stage == 3 || stage == Config.stageCount - 1) {
            // Set first so the following frames wait above instead of starting the story again.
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
        g.fillRect(Viewport.x, Viewport.y, Viewport.width, rows * TILE);

        int first = Viewport.x / TILE;
        // One column more than 240 / 16 covers a view not aligned to tiles; e.g. Viewport.x 100
        // gives columns 6..21, capped at the last.
        int last = Math.min(first + Viewport.width / TILE, Resources.mapWidth - 1);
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
                // Item frames are type - 4; depth is 0 for items, 1 for characters, 2 for the hero
                // and 3 for effects.
                Resources.queueSprite(6, a.type - BOSS - 1, a.x - 8, a.y - 16, 0, false);
            } else {
                Resources.queueSprite(4, a.type - 1, a.x - 16, a.y - 32, 1, a.facingLeft);
            }
        }

        // Skipped on odd flashTimer values, which makes the blink.
        if (!Effects.flashing || (Effects.flashTimer & 1) == 0) {
            Resources.queueSprite(3, hero.action, hero.x - 16, hero.y - 32, 2, hero.facingLeft);
        }
        if (effect[hero.action] >= 0) {
            // Beside the hero's 32 px sprite: from x + 16 on the right, or x - 48 to x - 16 on the
            // left.
            Resources.queueSprite(7, effect[hero.action], hero.facingLeft ? hero.x - 48
                    : hero.x + 16, hero.y - 32, 3, hero.facingLeft);
        }
        if (!shot.dead) {
            Resources.queueSprite(7, 1, shot.x - 16, shot.y - 16, 3, shot.facingLeft);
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

    // Key codes as GameScreen's: the digit keys, -1 up, -2 down, -3 left, -4 right. The
    // same key again within 4 frames makes a dash (4, 6) or a flame combo (8).
    public static void keyPressed(int key) {
        Actor h = hero;
        if (h == null || h.dead || !h.active || h.action == DYING) {
            return;
        }
        // Arrow codes act as digits: up 2, down 8, left 4, right 6.
        key = (key == -1) ? Canvas.KEY_NUM2 : (key == -2) ? Canvas.KEY_NUM8
                : (key == -3) ? Canvas.KEY_NUM4 : (key == -4) ? Canvas.KEY_NUM6 : key;
        // e.g. the same key at counted frames 10 and 14 is a double press, at 10 and 15 not.
        boolean again = key == lastKey && frameCount - lastKeyFrame <= 4;
        lastKey = key;
        lastKeyFrame = frameCount;
        // Ground moves need stand or walk, so most keys do nothing during another action.
        boolean ground = grounded(h) && (h.action == STAND || h.action == WALK);
        boolean air = h.action == JUMP;

        switch (key) {
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM6:
            heldDir = (key == Canvas.KEY_NUM4) ? -1 : 1;
            if (again && ground) {
                h.facingLeft = heldDir < 0;
                h.setAction(DASH, 0);
            }
            break;
        case Canvas.KEY_NUM2:
            // On the ground 2 jumps; in a jump it strikes 32 px ahead, down to 32 px below the
            // feet, for 35.
            if (ground) {
                jump(h, 0);
            } else if (air) {
                h.setAction(STRIKE, 0);
                hitInFront(32, 32, 35);
            }
            break;
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM3:
            if (ground) {
                jump(h, (key == Canvas.KEY_NUM1) ? -5 : 5);
            }
            break;
        case Canvas.KEY_NUM5:
            if (ground) {
                h.setAction(ATTACK, 0);
                hitInFront(32, 0, 20);
            } else if (air && shot.dead) {
                h.setAction(SHOT, 0);
                shot.dead = false;
                shot.x = h.x;
                shot.y = h.y - 16;
                shot.facingLeft = h.facingLeft;
            }
            break;
        case Canvas.KEY_NUM7:
            if (ground) {
                h.setAction(SPECIAL, 0);
                // Hits every living demon and boss with its middle in view, villagers spared, for
                // 40 while good >= evil, else 15.
                for (int i = 0; i < data.length; i++) {
                    Actor a = data[i];
                    if (!a.dead && (a.type == DEMON || a.type == BOSS) && a.x >= Viewport.x
                            && a.x < Viewport.x + Viewport.width) {
                        hit(a, (good >= evil) ? 40 : 15);
                    }
                }
            }
            break;
        case Canvas.KEY_NUM8:
            // Tested before ground, which FLAME fails: a second 8 within 4 frames while FLAME
            // lasts becomes COMBO, two more 25 hits, 75 with the first.
            if (again && h.action == FLAME) {
                h.setAction(COMBO, 0);
                hitInFront(64, 0, 25);
                hitInFront(64, 0, 25);
            } else if (ground) {
                h.setAction(FLAME, 0);
                hitInFront(64, 0, 25);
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
