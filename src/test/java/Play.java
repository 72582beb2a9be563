/*
 * Test helper whose static midlet and screen fields are filled by launch and then used by every
 * other method. launch or start must therefore run first, before key, hold, exit or the walk and
 * continue helpers. Every key goes straight to the screen's handlers and is followed by a sleep so
 * the game thread can run. Waits poll the static GameScreen.state every 50 ms and end in an
 * assertion rather than hang. The record store helpers read and write a single byte in record 1,
 * the form the tests use for a saved best stage.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Starts the real GameMidlet in MicroEmulator's headless launcher and drives its screen as the
 * host does: keys through keyPressed and keyReleased, frames on the game's own thread.
 */
final class Play {

    /**
     * Reset on each launch and kept after exit, so tests can still ask the bridge about the ended
     * MIDlet.
     */
    static MIDlet midlet;

    /**
     * Kept across launches: launch accepts only a screen other than this one, so a relaunch never
     * returns the previous MIDlet's screen.
     */
    static GameScreen screen;

    /** Starts the MIDlet, record stores in memory, and waits for the main menu. */
    static void start() {
        launch("memory");
        waitFor(GameScreen.STATE_MENU);
    }

    /** Starts the MIDlet and returns once its new screen is current, at the logo. */
    static void launch(String rms) {
        Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "GameMidlet"});
        // Polls up to 200 times at 50 ms, about 10 s, and then fails.
        for (int i = 0; i < 200; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof GameMidlet && MIDletBridge.getMIDletContext(midlet) != null
                    && Display.getDisplay(midlet).getCurrent() instanceof GameScreen
                    && Display.getDisplay(midlet).getCurrent() != screen) {
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
                return;
            }
            sleep(50);
        }
        throw new AssertionError("the game did not start");
    }

    /** Ends the MIDlet through the main menu's exit, so that the next test starts afresh. */
    static void exit() {
        // Sets the state and the cursor on exit, entry 5, directly, so one select press ends the
        // MIDlet from any screen, even mid-game.
        GameScreen.setState(GameScreen.STATE_MENU);
        GameScreen.cursor = 5;
        screen.keyPressed(-5);
        // The paid flag is static, so it is reset here to keep one paid test from reaching the
        // next.
        Billing.setPaid(false);
    }

    /** Presses and releases key, then lets a frame pass, as a player would. */
    static void key(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
        // Tests read the game's state right after key returns, so this 120 ms must cover the frame
        // that handles the press.
        sleep(120);
    }

    /** Holds key down for frames frames of about 100 ms. */
    static void hold(int key, int frames) {
        screen.keyPressed(key);
        // For example, hold(KEY_NUM6, 60) keeps the key down for about 6 s.
        sleep(frames * 100);
        screen.keyReleased(key);
    }

    /** Waits up to 20 s for the game to reach state. */
    static void waitFor(byte state) {
        // until gives up silently after 400 × 50 ms = 20 s; the assertion then reports the state
        // actually reached.
        until(() -> GameScreen.state == state);
        assertEquals(state, GameScreen.state);
    }

    /** Waits up to 20 s for condition to hold. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            sleep(50);
        }
    }

    /** From the main menu: a new game, through its opening story, to play in stage 0. */
    static void newGame() {
        key(-5);
        waitFor(GameScreen.STATE_GAME_DIALOGUE);
        readStory();
        waitFor(GameScreen.STATE_GAME_PLAYING);
    }

    /** Pages through the story with 5 until it ends. */
    static void readStory() {
        // At most 20 pages, so a story that never ends stops here, and the caller's waitFor
        // reports it.
        for (int i = 0; i < 20 && GameScreen.state == GameScreen.STATE_GAME_DIALOGUE; i++) {
            key(Canvas.KEY_NUM5);
        }
    }

    /** Continues from a saved best stage, choosing that stage in the lists. */
    static void continueAt(int stage) throws Exception {
        launch("memory");
        // Saved after launch but before the menu appears, so the menu sees it.
        save("monkey", stage);
        waitFor(GameScreen.STATE_MENU);
        key(-2);
        key(-5);
        // Areas hold four stages; for stage 5, one -2 picks area 1, then -2 moves until the cursor
        // is 5 % 4 = 1.
        for (int i = 0; i < stage / 4; i++) {
            key(-2);
        }
        key(-5);
        while (GameScreen.cursor != stage % 4) {
            key(-2);
        }
        key(-5);
    }

    /** Puts the hero a little short of the map's right edge and walks him into it. */
    static void walkToRightEdge() {
        // Walking right for 8 frames of about 100 ms covers the 30 pixels short of mapWidth * 16.
        Level.hero.x = Resources.mapWidth * 16 - 30;
        hold(Canvas.KEY_NUM6, 8);
    }

    /** Puts value in record 1 of store, as a saved game would. */
    static void save(String store, int value) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // In an empty store, RMS gives the first record ID 1, which saved reads back.
        rs.addRecord(new byte[]{(byte) value}, 0, 1);
        rs.closeRecordStore();
    }

    static int saved(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // The byte is signed, so values above 127 come back negative.
        int value = rs.getRecord(1)[0];
        rs.closeRecordStore();
        return value;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause for sleeping.
            throw new RuntimeException(e);
        }
    }
}
