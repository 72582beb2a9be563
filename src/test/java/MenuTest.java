/*
 * Drives the real game through Play to check the main menu. It covers the path from logo to menu
 * with music, cursor wrapping that skips the continue entry when nothing is saved, and the
 * continue lists built from a saved best stage. It also checks that the music option survives a
 * restart through the file-backed record store, the help and about screens, and exit. Each test
 * launches its own MIDlet, and the @After hook closes it so the next launch finds a new screen.
 */
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenuTest {

    @After
    public void exit() {
        // The exit test has already ended the MIDlet and left no context, so only a MIDlet that is
        // still running is closed here.
        if (MIDletBridge.getMIDletContext(Play.midlet) != null) {
            Play.exit();
        }
    }

    @Test
    public void startShowsLogoThenMenuWithMusic() {
        Play.launch("memory");
        // Checked right after launch returns, while the logo still shows; its images are already
        // loaded by then.
        assertEquals(GameScreen.STATE_LOGO, GameScreen.state);
        assertNotNull(Resources.images[0]);
        Play.waitFor(GameScreen.STATE_MENU);
        // The pause lets the menu's music start before it is checked.
        Play.sleep(300);
        assertNotNull(GameScreen.music);
    }

    @Test
    public void cursorSkipsContinueWithoutSave() throws Exception {
        Play.start();
        // With no save, -2 from entry 0 lands on 2, passing over entry 1 (continue).
        Play.key(-2);
        assertEquals(2, GameScreen.cursor);
        Play.key(-1);
        assertEquals(0, GameScreen.cursor);
        Play.key(-1);
        // -1 from 0 wraps to the last entry, 5, and -2 from 5 wraps back to 0.
        assertEquals(5, GameScreen.cursor);
        Play.key(-2);
        assertEquals(0, GameScreen.cursor);

        // With a save, entering the menu again offers "continue".
        Play.save("monkey", 2);
        // From 0, two -2 presses reach entry 3, which opens help (see the help test), and -7
        // returns, so the menu is entered again and reads the save.
        Play.key(-2);
        Play.key(-2);
        Play.key(-5);
        Play.key(-7);
        Play.key(-2);
        // The cursor is back at 0 after returning, and -2 now stops at 1 because continue is
        // offered.
        assertEquals(1, GameScreen.cursor);
    }

    @Test
    public void continueListsUnlockedAreasAndSections() throws Exception {
        Play.launch("memory");
        // Saved while the logo still shows, so the menu finds best stage 5 when it opens.
        Play.save("monkey", 5);
        Play.waitFor(GameScreen.STATE_MENU);
        Play.key(-2);
        Play.key(-5);
        assertEquals(GameScreen.STATE_STAGE_SELECT, GameScreen.state);
        // Stage 5 unlocks areas 0 and 1 (four stages an area), so two -2 presses wrap from 0 back
        // to 0.
        Play.key(-2);
        Play.key(-2);
        assertEquals(0, GameScreen.cursor);
        Play.key(-2);
        Play.key(-5);
        assertEquals(GameScreen.STATE_STAGE_LIST, GameScreen.state);
        // Area 2 has sections 1 and 2 unlocked: the cursor wraps over them.
        Play.key(-2);
        assertEquals(0, GameScreen.cursor);
        // Back to index 1; area 1, index 1 gives stage 1*4+1 = 5.
        Play.key(-2);
        Play.key(-5);
        Play.waitFor(GameScreen.STATE_GAME_PLAYING);
        assertEquals(5, Level.stage);
    }

    @Test
    public void musicSettingIsKeptAcrossRestarts() throws Exception {
        // Removes MicroEmulator's on-disk store directory so that no earlier run's records are
        // read by the "file" store.
        deleteFiles(new File(System.getProperty("user.home"), ".microemulator"));
        Play.launch("file");
        Play.waitFor(GameScreen.STATE_MENU);
        // With no save, -2 reaches entry 2, which opens the music option.
        Play.key(-2);
        Play.key(-5);
        assertEquals(GameScreen.STATE_MUS_OPTION, GameScreen.state);
        // Option 1 is chosen and confirmed; it returns to the menu and leaves no music playing.
        Play.key(-2);
        Play.key(-5);
        assertEquals(GameScreen.STATE_MENU, GameScreen.state);
        assertEquals(1, GameScreen.musicMode);
        assertNull(GameScreen.music);

        Play.exit();
        // Statics outlive the relaunch in this JVM, so this reset makes the later check prove that
        // 1 was read back from the file store.
        GameScreen.musicMode = 0;
        Play.launch("file");
        Play.waitFor(GameScreen.STATE_MENU);
        assertEquals(1, GameScreen.musicMode);
        Play.sleep(300);
        assertNull(GameScreen.music);
    }

    /**
     * Deletes depth first, because File.delete does not remove a directory that still has entries;
     * listFiles gives null for a plain file or a missing path, which ends the recursion.
     */
    private static void deleteFiles(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteFiles(children[i]);
        }
        f.delete();
    }

    @Test
    public void helpHasTwoPagesAndAboutGoesBack() {
        Play.start();
        // -1 three times from 0 gives 5, 4, 3, and entry 3 is help.
        Play.key(-1);
        Play.key(-1);
        Play.key(-1);
        Play.key(-5);
        assertEquals(GameScreen.STATE_HELP, GameScreen.state);
        // -4 turns to page 1 and then wraps back to page 0, so help has exactly two pages.
        Play.key(-4);
        assertEquals(1, GameScreen.cursor);
        Play.key(-4);
        assertEquals(0, GameScreen.cursor);
        Play.key(-7);
        assertEquals(GameScreen.STATE_MENU, GameScreen.state);

        // The cursor returns at 0, so two -1 presses give 5, then 4, which is about.
        Play.key(-1);
        Play.key(-1);
        Play.key(-5);
        assertEquals(GameScreen.STATE_ABOUT, GameScreen.state);
        Play.key(-7);
        assertEquals(GameScreen.STATE_MENU, GameScreen.state);
    }

    @Test
    public void exitEndsTheMidlet() {
        Play.start();
        // -1 from 0 wraps to entry 5, exit.
        Play.key(-1);
        Play.key(-5);
        // Gives the emulator time to tear the MIDlet down.
        Play.sleep(200);
        assertNull(MIDletBridge.getMIDletContext(Play.midlet));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        // Play.midlet still holds the ended MIDlet, which the @After check relies on to skip
        // Play.exit.
        assertTrue(Play.midlet instanceof GameMidlet);
    }
}
