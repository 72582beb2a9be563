/*
 * Drives gameplay through Play: a new game and its story, moving the hero and camera, and the
 * pause menu with its save on return. It also covers pausing by soft key or by losing the display,
 * the end of a stage loading the next one, and the gates at story breaks. Those gates go back to
 * the menu unless Billing answers paid. The paid flag is static, so the paid test sets it before
 * starting and Play.exit clears it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StageTest {

    @After
    public void exit() {
        // Ends the MIDlet unless the test already has.
        if (MIDletBridge.getMIDletContext(Play.midlet) != null) {
            Play.exit();
        }
    }

    @Test
    public void newGameOpensStageZeroWithItsStory() {
        Play.start();
        Play.key(-5);
        Play.waitFor(GameScreen.STATE_GAME_DIALOGUE);
        assertEquals(0, Level.stage);
        assertEquals(0, GameScreen.chapter);
        // The hero is already at the spawn point while the story is still showing.
        assertEquals(HeroStatus.spawnX, Level.hero.x);
    }

    @Test
    public void storyPagesAdvanceWithFiveOrSelect() {
        Play.start();
        Play.key(-5);
        Play.waitFor(GameScreen.STATE_GAME_DIALOGUE);
        // KEY_NUM5 turns a page without leaving the story; -5 then carries it through to play.
        Play.key(Canvas.KEY_NUM5);
        assertEquals(GameScreen.STATE_GAME_DIALOGUE, GameScreen.state);
        Play.key(-5);
        Play.waitFor(GameScreen.STATE_GAME_PLAYING);
    }

    @Test
    public void walkingAndJumpingMoveTheHeroAndCamera() {
        Play.start();
        Play.newGame();
        int x = Level.hero.x;
        Play.hold(Canvas.KEY_NUM6, 60);
        // About 6 s of holding 6 must move the hero more than 150 to the right and scroll the
        // camera off 0.
        assertTrue(Level.hero.x > x + 150);
        assertTrue(Viewport.x > 0);
        int ground = Level.hero.y;
        // A tap of 2 lifts the hero above the ground, and after 1.5 s he has landed at the same y.
        Play.key(Canvas.KEY_NUM2);
        assertTrue(Level.hero.y < ground);
        Play.sleep(1500);
        assertEquals(ground, Level.hero.y);
    }

    @Test
    public void pauseMenuContinuesSetsHelpsAndSavesOnReturn() throws Exception {
        Play.start();
        Play.newGame();
        // -6 pauses, and -5 on the first entry resumes.
        Play.key(-6);
        assertEquals(GameScreen.STATE_GAME_PAUSED, GameScreen.state);
        Play.key(-5);
        assertEquals(GameScreen.STATE_GAME_PLAYING, GameScreen.state);

        Play.key(-6);
        Play.key(-2);
        Play.key(-5);
        assertEquals(GameScreen.STATE_MUS_OPTION, GameScreen.state);
        // Entered from the pause menu, the music option returns there rather than to the main
        // menu.
        Play.key(-2);
        Play.key(-5);
        assertEquals(GameScreen.STATE_GAME_PAUSED, GameScreen.state);
        assertEquals(1, GameScreen.musicMode);

        Play.key(-2);
        Play.key(-2);
        Play.key(-5);
        assertEquals(GameScreen.STATE_HELP, GameScreen.state);
        Play.key(-7);
        assertEquals(GameScreen.STATE_GAME_PAUSED, GameScreen.state);

        Play.key(-1);
        Play.key(-5);
        assertEquals(GameScreen.STATE_MENU, GameScreen.state);
        // Returning to the menu saves the current stage, 0, as the value of record 1 and enables
        // continue.
        assertEquals(0, Play.saved("monkey"));
        assertTrue(GameScreen.hasSavedGame);
    }

    @Test
    public void rightSoftKeyAndLosingTheScreenPause() {
        Play.start();
        Play.newGame();
        // -7 toggles between playing and this pause state.
        Play.key(-7);
        assertEquals(GameScreen.STATE_GAME_ACTION_SOU, GameScreen.state);
        Play.key(-7);
        assertEquals(GameScreen.STATE_GAME_PLAYING, GameScreen.state);

        // Making a Form current takes the canvas off the display, as a call would, and the game
        // must pause on its own.
        Display.getDisplay(Play.midlet).setCurrent(new Form("call"));
        Play.waitFor(GameScreen.STATE_GAME_ACTION_SOU);
        Display.getDisplay(Play.midlet).setCurrent(Play.screen);
        // Lets the canvas be shown again before the key that resumes.
        Play.sleep(200);
        Play.key(-7);
        assertEquals(GameScreen.STATE_GAME_PLAYING, GameScreen.state);
    }

    @Test
    public void stageEndStartsTheNextStageAndSaves() throws Exception {
        // Area 0, section 1, so play starts in stage 1.
        Play.continueAt(1);
        Play.waitFor(GameScreen.STATE_GAME_PLAYING);
        assertEquals(1, Level.stage);
        Play.walkToRightEdge();
        Play.waitFor(GameScreen.STATE_LOADING);
        Play.waitFor(GameScreen.STATE_GAME_PLAYING);
        assertEquals(2, Level.stage);
        // Record 1 now holds the new best stage, 2.
        assertEquals(2, Play.saved("monkey"));
    }

    @Test
    public void unpaidGatesGoBackToTheMenu() throws Exception {
        Play.start();
        Play.newGame();
        // Stage 0's end is a gate; unpaid, -6 there goes to the menu.
        Play.walkToRightEdge();
        Play.waitFor(GameScreen.STATE_INTRO_TXT);
        Play.key(-6);
        assertEquals(GameScreen.STATE_MENU, GameScreen.state);
        // Closed here so that continueAt's launch gets a new MIDlet.
        Play.exit();

        // Stage 3 closes with chapter 1, whose long lines take several pages, then the second gate.
        Play.continueAt(3);
        Play.waitFor(GameScreen.STATE_GAME_PLAYING);
        Play.walkToRightEdge();
        Play.waitFor(GameScreen.STATE_GAME_DIALOGUE);
        assertEquals(1, GameScreen.chapter);
        Play.readStory();
        Play.waitFor(GameScreen.STATE_INTRO_TXT_NEXT);
        Play.key(-6);
        assertEquals(GameScreen.STATE_MENU, GameScreen.state);
        // The save stays at 3 because the unpaid gate did not advance.
        assertEquals(3, Play.saved("monkey"));
    }

    @Test
    public void paidGateStartsTheNextStage() {
        // Set before start, so every charge answers paid until Play.exit clears it.
        Billing.setPaid(true);
        Play.start();
        Play.newGame();
        Play.walkToRightEdge();
        Play.waitFor(GameScreen.STATE_INTRO_TXT);
        // Paid, the same -6 at the gate continues into stage 1.
        Play.key(-6);
        Play.waitFor(GameScreen.STATE_GAME_PLAYING);
        assertEquals(1, Level.stage);
    }
}
