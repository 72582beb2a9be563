/*
 * Plays the game end to end in MicroEmulator through the Play helper's start, key, wait and sleep
 * calls. The tests set Level's static fields directly to place the hero and objects, then check
 * health, actions and GameScreen states against Level's numbers. They rely on the stage layouts:
 * stage 0's data[0] is used as a demon and data[1] as a villager, and stage 9's boss is data[5].
 */
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FightTest {

    @After
    public void exit() {
        if (MIDletBridge.getMIDletContext(Play.midlet) != null) {
            Play.exit();
        }
    }

    /** Puts the hero on the ground dist px to the left of a, facing it, once his action ends. */
    private static void face(Actor a, int dist) {
        // Waits for stand or walk, since ground attacks are ignored during other actions.
        Play.until(() -> Level.hero.action <= Level.WALK);
        Level.hero.y = a.y;
        Level.hero.x = a.x - dist;
        Level.hero.facingLeft = false;
        Play.sleep(150);
    }

    /** Presses key and returns how much health a lost to it. */
    private static int damage(Actor a, int key) {
        int before = a.health;
        // Melee damage lands inside keyPressed, so it shows as soon as the key is handled; the
        // shot hurts in later frames and is waited for instead.
        Play.key(key);
        return before - a.health;
    }

    /** Drops the hero's health low and lets the first demon touch him. */
    private static void die() {
        Actor demon = Level.data[0];
        demon.dead = false;
        // Cleared so hurt applies: 5 health minus a 10 touch starts dying, and the end of DYING
        // switches to STATE_GAME_ITRO.
        Effects.flashing = false;
        Level.hero.health = 5;
        demon.x = Level.hero.x;
        Play.waitFor(GameScreen.STATE_GAME_ITRO);
    }

    @Test
    public void everyControlActsOnTheDemons() {
        Play.start();
        Play.newGame();
        Actor demon = Level.data[0];
        demon.health = 1000;

        face(demon, 40);
        // From 40 px the attack box hero.x..hero.x+32 reaches the body at a.x-12; 20 damage.
        assertEquals(20, damage(demon, Canvas.KEY_NUM5));
        face(demon, 60);
        assertEquals(25, damage(demon, Canvas.KEY_NUM8));
        // -2 maps to 8 within the double-press window: COMBO's two 25 hits.
        assertEquals(50, damage(demon, -2));
        assertEquals(Level.COMBO, Level.hero.action);
        face(demon, 100);
        // Out of melee reach but in view: the special does 40 while good and evil are both 0.
        assertEquals(40, damage(demon, Canvas.KEY_NUM7));

        face(demon, 20);
        Play.key(Canvas.KEY_NUM2);
        // The first 2 jumps; the second, in the air, is the 35 strike.
        assertEquals(35, damage(demon, Canvas.KEY_NUM2));
        face(demon, 80);
        int before = demon.health;
        Play.key(Canvas.KEY_NUM2);
        Play.key(Canvas.KEY_NUM5);
        Play.until(() -> demon.health < before);
        assertEquals(before - 15, demon.health);

        Play.until(() -> Level.hero.action <= Level.WALK);
        int x = Level.hero.x;
        Play.key(-4);
        // -4 then 6 count as the same key twice: a dash.
        Play.key(Canvas.KEY_NUM6);
        assertEquals(Level.DASH, Level.hero.action);
        Play.sleep(600);
        assertTrue(Level.hero.x > x + 40);
        x = Level.hero.x;
        Play.key(Canvas.KEY_NUM1);
        Play.sleep(1000);
        assertTrue(Level.hero.x < x - 30);

        demon.health = 10;
        face(demon, 40);
        Play.key(Canvas.KEY_NUM5);
        assertTrue(demon.dead);
    }

    @Test
    public void demonsHurtVillagersPunishAndItemsHelp() {
        Play.start();
        Play.newGame();
        Effects.flashing = false;
        Level.data[0].x = Level.hero.x;
        // A demon on the hero costs 10 once; 500 ms more of contact while flashing costs nothing.
        Play.until(() -> Effects.flashing);
        assertEquals(90, Level.hero.health);
        Play.sleep(500);
        assertEquals(90, Level.hero.health);
        Level.data[0].dead = true;
        Level.data[2].dead = true;

        face(Level.data[1], 20);
        Play.key(Canvas.KEY_NUM5);
        // A villager hit removes it, adds 1 evil and shows message 0.
        assertTrue(Level.data[1].dead);
        assertEquals(1, Level.evil);
        assertTrue(Effects.showMessage);
        assertEquals(0, Effects.messageIndex);

        Actor item = Level.data[3];
        int[] health = {70, 100, 100};
        // data[3] becomes each item in turn: from 50 health types 4-6 give 70, 100, 100; messages
        // run 1-7; only type 7 flashes.
        for (byte type = 4; type <= 10; type++) {
            Effects.flashing = false;
            Level.hero.health = 50;
            item.type = type;
            item.y = Level.hero.y;
            item.x = Level.hero.x;
            item.dead = false;
            Play.until(() -> item.dead);
            assertEquals(type - 3, Effects.messageIndex);
            assertEquals((type < 7) ? health[type - 4] : 50, Level.hero.health);
            assertEquals(type == 7, Effects.flashing);
        }
        assertEquals(5, Level.attack);
        assertEquals(1, Level.good);
        assertEquals(2, Level.evil);
    }

    @Test
    public void specialIsStrongerWhileGoodIsAtLeastEvil() {
        Play.start();
        Play.newGame();
        Actor demon = Level.data[0];
        demon.health = 1000;
        face(Level.data[1], 20);
        // With good and evil both 0 the special does 40, wherever the demon is in view.
        assertEquals(40, damage(demon, Canvas.KEY_NUM7));
        Play.sleep(500);
        // The attack hits the villager beside the hero, so evil passes good and the special drops
        // to 15.
        Play.key(Canvas.KEY_NUM5);
        assertEquals(1, Level.evil);
        Play.sleep(500);
        assertEquals(15, damage(demon, Canvas.KEY_NUM7));
    }

    @Test
    public void deathTakesALifeOnlyOnRespawnThenGameOver() throws Exception {
        Play.start();
        Play.newGame();
        Play.key(-6);
        Play.key(-5);
        Play.key(-7);
        Play.key(-7);
        assertEquals(3, HeroStatus.lives);

        for (int lives = 2; lives >= 0; lives--) {
            die();
            Play.waitFor(GameScreen.STATE_GAME_PLAYING);
            // Each death costs a life only on respawn, back at the spawn with 100 health.
            assertEquals(lives, HeroStatus.lives);
            assertEquals(100, Level.hero.health);
            assertEquals(HeroStatus.spawnX, Level.hero.x);
        }
        die();
        Play.waitFor(GameScreen.STATE_GAME_OVER);
        Play.key(-5);
        assertEquals(GameScreen.STATE_MENU, GameScreen.state);
    }

    @Test
    public void fromStageSixTheUnpaidBuyLivesOfferEndsTheRun() throws Exception {
        Play.continueAt(6);
        Play.waitFor(GameScreen.STATE_GAME_PLAYING);
        for (int i = 0; i < 3; i++) {
            die();
            Play.waitFor(GameScreen.STATE_GAME_PLAYING);
        }
        die();
        // From stage 6, -6 on the offer leads straight to game over.
        Play.waitFor(GameScreen.STATE_BUY_INFO);
        Play.key(-6);
        assertEquals(GameScreen.STATE_GAME_OVER, GameScreen.state);
        Play.key(-5);
        assertEquals(GameScreen.STATE_MENU, GameScreen.state);
        // The record saved under "monkey" holds 6.
        assertEquals(6, Play.saved("monkey"));
    }

    @Test
    public void theBossBeatenEndsTheGame() throws Exception {
        Play.continueAt(9);
        Play.waitFor(GameScreen.STATE_GAME_DIALOGUE);
        assertEquals(2, GameScreen.chapter);
        Play.readStory();
        Play.waitFor(GameScreen.STATE_GAME_PLAYING);

        Actor boss = Level.data[5];
        assertEquals(Level.BOSS, boss.type);
        Play.walkToRightEdge();
        // The edge does not end the stage while the boss lives.
        assertEquals(GameScreen.STATE_GAME_PLAYING, GameScreen.state);
        for (int i = 0; i < 20 && !boss.dead; i++) {
            Play.key(Canvas.KEY_NUM7);
            // 40 a special while good >= evil, so 300 health takes 8; the pauses let each SPECIAL
            // end, as specials start only from stand or walk.
            Play.sleep(450);
        }
        assertTrue(boss.dead);
        assertFalse(Level.hero.dead);

        Play.walkToRightEdge();
        Play.waitFor(GameScreen.STATE_GAME_DIALOGUE);
        assertEquals(3, GameScreen.chapter);
        Play.readStory();
        Play.waitFor(GameScreen.STATE_WIN_GAME_INTRO);
        Play.until(() -> GameScreen.cursor >= 110);
        Play.sleep(500);
        assertEquals(GameScreen.STATE_WIN_GAME_INTRO, GameScreen.state);
        Play.key(-5);
        assertEquals(GameScreen.STATE_MENU, GameScreen.state);
        assertEquals(10, Play.saved("monkey"));
    }
}
