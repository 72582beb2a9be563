/*
 * Runs the whole game as one full-screen canvas that acts as a state machine over the byte STATE_
 * constants. A background thread loops about every 100 ms: it runs updateState under the canvas
 * lock, then repaints, and paint draws the current state and, while a stage is being played, also
 * advances the level. keyPressed runs on the event thread and moves between states through
 * setState. setState loads or frees numbered image slots in Resources and records previousState,
 * which lets the help, about and sound screens return to either the pause menu or the main menu.
 * Record stores keep the music setting, the highest stage reached and two flags that gate play
 * past stage 0 and stage 3, and one static Player holds the MIDI track that is playing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the frame loop and PlayerListener supplies the loop-on-end handling of the
 * music player; nearly all game state lives in static fields shared with Level, Resources and
 * HeroStatus.
 */
public final class GameScreen extends FullCanvas implements Runnable,
        PlayerListener {

    /**
     * Cleared only by the main menu's quit item, which ends the while loop in run after the
     * current iteration.
     */
    private boolean running = true;

    private Thread thread;

    /**
     * Set to true for the time keyPressed is running so the frame loop skips its update and
     * repaint for that frame.
     */
    private boolean keyHandling = false;

    /**
     * Screen and phase identifiers; the values are used only as switch labels in setState,
     * updateState, keyPressed and paint.
     */
    public static final byte
            STATE_LOGO = 0,
            STATE_MENU = 1,
            STATE_HELP = 2,
            STATE_ABOUT = 3,
            STATE_GAME_SPLASH = 4,
            STATE_LOADING = 5,
            STATE_GAME_PLAYING = 6,
            STATE_GAME_PAUSED = 7,
            STATE_GAME_ITRO = 8,
            STATE_GAME_OVER = 9,
            STATE_GAME_ACTION_SOU = 10,
            STATE_GAME_DIALOGUE = 11,
            STATE_GAME_TRANSITION = 12,
            STATE_WIN_GAME_INTRO = 13,
            STATE_STAGE_LIST = 14,
            STATE_STAGE_SELECT = 15,
            STATE_MUS_OPTION = 16,
            STATE_INTRO_TXT = 17,
            STATE_BUY_INFO = 18,
            STATE_INTRO_TXT_NEXT = 19;

    /**
     * Written through setState, except in updateStageEnd, which writes it directly and so skips
     * every entry side effect.
     */
    public static byte state = 0;
    /**
     * Holds the state that was current before the last setState; help, about and sound options use
     * it to decide whether the right soft key goes back to the pause menu or the main menu.
     */
    public static byte previousState = 0;

    /**
     * Shared counter whose meaning depends on the state: menu and pause selection, logo tick
     * count, help page, status-message timer, transition frame count and ending animation size.
     * Many setState cases reset it to 0.
     */
    public static int cursor = 0;

    /**
     * Option highlighted on the sound screen, 0 for on and 1 for off; it is copied into musicMode
     * only when the choice is confirmed.
     */
    public static int musicOption = 0;

    /**
     * A value of 0 means no fade is in progress; drawFadeTransition sets it to 10 or 1 at the
     * start and puts it back to 0 when the fade ends.
     */
    public static byte fadeLevel = 0;

    /**
     * The six main-menu labels, indexed directly by cursor; index 1 is skipped by the up/down keys
     * while hasSavedGame is false.
     */
    public String[] menuItems = {"开始游戏", "继续游戏", "游戏设置", "帮助", "关于", "退出游戏"};

    public static Level game;

    /**
     * Start time of the current loop iteration, used with frameTime to pad each frame to 100 ms.
     */
    public static long lastFrameTime;

    public static long frameTime;

    /**
     * Refreshed each time the menu is entered, from whether the "monkey" record store has a
     * record.
     */
    public static boolean hasSavedGame;

    /**
     * Cleared in the respawn screen once HeroStatus.lives reaches 0, and set again on entering the
     * menu or after buying extra lives; respawn and life counting are keyed on it.
     */
    public static boolean gameStarted = false;

    /**
     * Indexed by Effects.messageIndex, which must stay within 0..7.
     */
    public String[] statusMessages = {"误伤村民，恶", "增加小血", "增加中血", "增加大血",
            "变成无敌", "增加攻击", "增加善值", "增加恶值"};

    /**
     * Moves the About text up 5 pixels per unit; reset on entry to the menu and the pause menu.
     */
    public static short scrollOffset = 0;

    /**
     * Cycles through 0..6, one step per menu paint, to sway the two decorations on the menu.
     */
    private static int animTick = 0;

    /**
     * Index of the current line within storyScript[chapter]; subPageIndex picks which 26-character
     * chunk of that line is shown.
     */
    private static byte pageIndex;

    private static byte subPageIndex;

    /**
     * Row of storyScript that the dialogue shows; it is not assigned in this class, so it must be
     * set before STATE_GAME_DIALOGUE is entered.
     */
    public static byte chapter;

    public static boolean showEnding = false;

    /**
     * Four chapters of dialogue lines; drawDialogue shows each line in 26-character chunks.
     */
    private static String[][] storyScript =
    {
    {"唐僧：好徒儿，为师有点饥渴，你去化点斋饭来吧！", "孙悟空：好的，师傅，徒儿去去就来！"},
     
     {"唐僧：你这泼猴！村民纷纷跟我告状说你到处伤害人蓄性命！你满手血腥，我没有你这样的徒弟！",
     "孙悟空：师傅，徒儿一路没见一个村民，倒是妖怪有不少，想必是这里已经被妖精占据了，那报信的怕也是妖怪吧，师傅你别相信谣言啊！",
     "唐僧：还死不悔改！你我师徒情份已尽，你走吧！",
     "孙悟空：......"},

    {"白骨精：有只猴子送上门了，猴肉酸，不好吃！",
    "孙悟空：妖精！看棒！"},

    {"唐僧：（呜呜呜，好可怕啊，原来真是妖怪）悟空！为师错怪你了！唉......",
    "孙悟空：徒儿一心护送师傅去西天取经，走吧，天色不早了，路还长着呢！"}
    };

    /**
     * Holds two meanings. After updateStageGroup it is the 1-based number of the area holding
     * Level.stage (1..3), which is used as the music track and as the area count. After confirming
     * on the area screen it holds the 0-based area index, which the stage list uses.
     */
    private static byte stageGroup = 0;

    /**
     * Stage indices grouped by area, 4 + 4 + 2 = 10 stages in total; the stage list reads only the
     * row lengths.
     */
    private int[][] stageLayout = {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9}};

    /**
     * The only music player; null means no track is loaded, and several states start music only
     * when it is null.
     */
    public static Player music;
    /**
     * 0 means music is on and 1 means music is off; it is stored as a single byte in the "music"
     * record store.
     */
    public static byte musicMode = 0;

    public GameScreen(GameMidlet gm) {
        // Entering the logo state first loads image slot 0 and reads musicMode before the loop
        // thread starts painting.
        setState(STATE_LOGO);
        Display.getDisplay(gm).setCurrent(this);
        setFullScreenMode(true);
        thread = new Thread(this);
        thread.start();
        // Map data is read after the thread has started, so the logo ticks can already run during
        // this load.
        Resources.loadMapData("/res/mapedit.init.bin");
    }

    public final void run() {

        while (running) {
            // Records the start of this frame; the sleep below pads the whole iteration to 100 ms.
            lastFrameTime = System.currentTimeMillis();

            // While keyPressed is changing state on the event thread, this frame's update and
            // repaint are skipped, and a key pressed during an update waits for it to end.
            if (!keyHandling) {
                synchronized (this) {
                    updateState();
                }
                repaint();
                serviceRepaints();
            }

            frameTime = System.currentTimeMillis();

            // Sleeps only for what is left of the 100 ms budget; for example, 30 ms of update and
            // paint gives a 70 ms sleep, and a frame that takes 100 ms or more does not sleep at
            // all.
            if (frameTime - lastFrameTime < 100) {

                try {

                    Thread.sleep(100 - (frameTime - lastFrameTime));
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Runs the entry side effects for the new state while GameScreen.state still holds the old
     * one, then records the old state as previousState. The parameter shadows the static field, so
     * the field is always written as GameScreen.state. Image slot numbers must match the ones
     * Resources loads.
     */
    public static final void setState(byte state) {

        switch (state) {

        case STATE_LOGO:            
            Resources.loadImage((byte) 0);
            // loadMusicSetting also writes musicMode itself; with no stored record it returns 0,
            // so music defaults to on.
            musicMode = (byte) loadMusicSetting();
            break;

        case STATE_MENU:
            // Reading the save also overwrites Level.stage with the stored highest stage.
            hasSavedGame = loadMonkeyLevel();           
            gameStarted = true;
            // Stores the current musicMode each time the menu is entered, so a choice made on the
            // sound screen survives a restart.
            saveMusicSetting();
            // Slot 5 is the background used by drawBackground on the option screens; the menu
            // draws slots 1 and 12 instead.
            Resources.releaseImage((byte) 5);
            Resources.loadImage((byte) 1);
            Resources.loadImage((byte) 12);
            Resources.loadImage((byte) 9);           
            cursor = 0;
            scrollOffset = 0;
            animTick = 0;
            break;

        case STATE_HELP:
            cursor = 0;
            Resources.loadImage((byte) 5);
            break;

        case STATE_ABOUT:
            Resources.loadImage((byte) 5);
            break;

        case STATE_GAME_SPLASH:
            // Starts loading a stage: the menu images are freed and the stage images 6, 7, 8 and
            // 13 are loaded (13 is the strip used by drawEdgeBars).
            showEnding = false;
            Resources.releaseImage((byte) 1);
            Resources.releaseImage((byte) 12);

            Resources.loadImage((byte) 8);
            Resources.loadImage((byte) 6);
            Resources.loadImage((byte) 7);
            Resources.loadImage((byte) 13);
            Resources.releaseImage((byte) 5);
            // Stopping the menu music here lets updateState start the area track once play begins,
            // because it only plays when music is null.
            if (music != null) {
                releaseMusic();
            }
            break;

        // A respawn, the entry from STATE_GAME_ITRO while gameStarted is true, takes one from
        // HeroStatus.lives.
        case STATE_GAME_PLAYING:
            // GameScreen.state is still the previous state at this point, so this check asks
            // whether play is being entered from the respawn screen. Bought lives show this: 3
            // lives, then the first entry into play leaves 2.
            if (gameStarted && GameScreen.state == STATE_GAME_ITRO) {
                HeroStatus.lives--;
            }
            // Slot 9 is loaded for the menu and the stage list and is not needed during play.
            Resources.releaseImage((byte) 9);           
            break;

        case STATE_GAME_PAUSED:
            // The pause menu always opens with its first item, "continue", selected.
            scrollOffset = 0;
            cursor = 0;
            saveMusicSetting();
            break;

        case STATE_GAME_ITRO:

            // When no game is running, the respawn state frees the stage images; updateState also
            // drops Level.data and the music on each tick in this case.
            if (!gameStarted) {
                Resources.releaseImage((byte) 8);
                Resources.releaseImage((byte) 6);
                Resources.releaseImage((byte) 7);
                Resources.releaseImage((byte) 13);               
            }
            break;

        case STATE_GAME_OVER:
            // Game over frees image slots 2, 3 and 4, the stage images and the map, because a new
            // stage is rebuilt from the splash state.
            Resources.releaseImage((byte) 2);
            Resources.releaseImage((byte) 3);
            Resources.releaseImage((byte) 4);

            Resources.releaseImage((byte) 8);
            Resources.releaseImage((byte) 6);
            Resources.releaseImage((byte) 7);
            Resources.releaseImage((byte) 13);
            Resources.clearMap();
            break;

        case STATE_GAME_DIALOGUE:
            // Each dialogue opens at the first line of the chapter and the first chunk of that
            // line.
            pageIndex = subPageIndex = 0;
            break;

        case STATE_GAME_TRANSITION:

            Resources.releaseImage((byte) 2);
            Resources.releaseImage((byte) 3);
            Resources.releaseImage((byte) 4);
            break;

        case STATE_WIN_GAME_INTRO:
            // Slot 10 is the image that drawEndingScene scales up, slot 11 appears after the
            // animation, and slot 5 is the background.
            Resources.loadImage((byte) 10);
            Resources.loadImage((byte) 11);           
            Resources.loadImage((byte) 5);

            break;

        case STATE_STAGE_LIST:
            Resources.loadImage((byte) 5);
            Resources.loadImage((byte) 9);
            break;

        case STATE_STAGE_SELECT:
            Resources.loadImage((byte) 5);
            break;

        case STATE_MUS_OPTION:
            musicOption = loadMusicSetting();
            Resources.loadImage((byte) 5);
            break;

        case STATE_INTRO_TXT:
        // These three information screens share a setup: slots 14 and 15 are drawn in the bottom
        // corners, slot 5 is the background, and any music is stopped.
        case STATE_INTRO_TXT_NEXT:
        case STATE_BUY_INFO:
            cursor = 0;            
            Resources.loadImage((byte) 14);
            Resources.loadImage((byte) 15);           
            Resources.loadImage((byte) 5);
            if (music != null) {
                releaseMusic();
            }
            break;
        }        

        // Must run after the switch and read the field before it is overwritten, so previousState
        // holds the screen being left.
        previousState = GameScreen.state;
        GameScreen.state = state;
    }

    /**
     * Per-tick logic, called from run while holding the canvas lock. States that are driven only
     * by keys or by paint (menu, loading, dialogue) do nothing here.
     */
    private void updateState() {

        byte nextState;

        switch (state) {

        case STATE_LOGO:

            // cursor starts at 0, so the logo stays for 11 ticks, about 1.1 s at 100 ms per frame,
            // before the menu opens; setState(STATE_MENU) then resets cursor to 0.
            if (++cursor > 10) {
                setState(STATE_MENU);
                playMusic(0);
            }

            break;

        case STATE_MENU:

            break;

        case STATE_GAME_SPLASH:

            // Queues a repaint of the loading text, then builds and loads the level on this
            // thread; the LOADING state's paint then fades into play.
            repaint();
            game = new Level();
            game.load();
            // Sets stageGroup to the 1-based area of Level.stage, and that number becomes the
            // music track; for example, stage 5 gives group 2 and "/images/2guan.mid".
            updateStageGroup();

            setState(STATE_LOADING);
            break;

        case STATE_LOADING:

            break;

        case STATE_GAME_PLAYING:
            // Restarts music lazily: any state that released the player, such as pause or the
            // splash, gets the area track back on the first tick of play.
            if ((musicMode == 0) && (music == null)) {
                playMusic(stageGroup);
            }
            break;

        case STATE_GAME_PAUSED:
            if (music != null) {
                releaseMusic();
            }
            break;

        case STATE_GAME_ITRO:

            if (!gameStarted) {
                if (music != null) {
                    releaseMusic();
                }
                Level.data = null;
            }
            break;

        case STATE_GAME_OVER:

            HeroStatus.eventActive = false;
            break;

        case STATE_GAME_ACTION_SOU:
            if (music != null) {
                releaseMusic();
            }
            break;

        case STATE_GAME_DIALOGUE:

            break;

        case STATE_GAME_TRANSITION:

            // This runs on the first tick in this state, so the finished stage is torn down and
            // the next state is chosen at once.
            HeroStatus.eventActive = false;
            game.unload();
            Resources.releaseImage((byte) 2);
            Resources.releaseImage((byte) 3);
            Resources.releaseImage((byte) 4);
            Resources.releaseImage((byte) 8);
            Resources.releaseImage((byte) 6);
            Resources.releaseImage((byte) 7);
            Resources.releaseImage((byte) 13);
            Resources.clearMap();

            // Stage 0 without flag A leads to the first purchase screen, and stage 3 without flag
            // B leads to the second. Level.stage is not advanced on this path; the purchase
            // handlers advance it after a successful charge.
            if (!hasProgressA() && (Level.stage == 0)) {
                nextState = STATE_INTRO_TXT;
            } else if (!hasProgressB() && (Level.stage == 3)) {
                nextState = STATE_INTRO_TXT_NEXT;
            } else {

                // An ordinary advance; for example, finishing stage 4 makes the stage 5, saves it,
                // and starts the next splash.
                Level.stage++;

                // Once the last stage is done the ending is shown; the return skips
                // setState(nextState), because nextState is not assigned on this path.
                if (Level.stage == Config.stageCount) {
                    if (music != null) {
                        releaseMusic();
                    }

                    setState(STATE_WIN_GAME_INTRO);
                    saveMonkeyLevel();
                    return;
                } else {

                    // saveMonkeyLevel only ever raises the stored value, so the stored stage is
                    // the highest one reached.
                    saveMonkeyLevel();

                    // Reloads slot 9, which was freed when play began, because the splash state
                    // does not load it.
                    Resources.loadImage((byte) 9);
                    nextState = STATE_GAME_SPLASH;
                }
            }

            setState(nextState);
            break;

        case STATE_WIN_GAME_INTRO:

            // During the ending, cursor grows by 1 here on each tick and by 10 in drawEndingScene
            // on each paint.
            saveMonkeyLevel();

            ++cursor;

            break;

        }

    }

    // Key codes: -6 left soft key, -7 right soft key, -5 select,
    // -1 up, -2 down, -3 left, -4 right
    public final synchronized void keyPressed(int key) {

        // The flag covers the whole handler; the method is also synchronized on the canvas, so it
        // never overlaps an updateState call.
        keyHandling = true;

        switch (state) {

        case STATE_MENU:

            switch (key) {

            case -6:
            case -5:

                // cursor is the index of the menu item shown, using the same order as menuItems.
                switch (cursor) {

                case 0:
                    // A new game always starts from stage 0; the stored highest stage is left
                    // untouched, because saving never lowers it.
                    Level.stage = 0;

                    if (music != null) {
                        releaseMusic();
                    }

                    setState(STATE_GAME_SPLASH);
                    break;

                case 1:
                    // Continuing re-reads the stored stage into Level.stage; with no stored record
                    // it behaves like a new game. The early return skips the cursor reset below.
                    if (!loadMonkeyLevel()) {
                        Level.stage = 0;
                        if (music != null) {
                            releaseMusic();
                        }
                        setState(STATE_GAME_SPLASH);
                        return;
                    }

                    // The area screen lists as many areas as updateStageGroup derives from the
                    // stored stage.
                    cursor = 0;
                    setState(STATE_STAGE_SELECT);

                    break;

                case 2:

                    setState(STATE_MUS_OPTION);

                    break;

                case 3:

                    setState(STATE_HELP);

                    break;

                case 4:

                    setState(STATE_ABOUT);

                    break;

                case 5:
                    if (music != null) {
                        releaseMusic();
                    }
                    running = false;
                    GameMidlet.quit();
                    break;
                }

                // After a confirm, the screen that was chosen starts with its first entry
                // selected.
                cursor = 0;

                break;

            case -4:
            case -2:

                // Without a save, down from item 0 jumps straight to item 2, skipping "continue"
                // at index 1; otherwise the cursor wraps from 5 back to 0.
                if ((hasSavedGame == false) && (cursor == 0)) {
                    cursor = 2;
                } else {
                    cursor = (cursor >= menuItems.length - 1) ? 0 : ++cursor;
                }

                break;

            case -3:
            case -1:

                // The mirror of the down key: without a save, up from item 2 goes to 0, and up
                // from 0 wraps to 5.
                if ((hasSavedGame == false) && (cursor == 2)) {
                    cursor = 0;
                } else {
                    cursor = (cursor <= 0) ? menuItems.length - 1 : --cursor;
                }

                break;

            }

            break;

        case STATE_HELP:

            switch (key) {

            case -7:
                setState(previousState == STATE_GAME_PAUSED ? STATE_GAME_PAUSED
                        : STATE_MENU);
                break;

            case -4:
                // Help has two pages, and each of the left and right keys flips cursor between 0
                // and 1; cursor selects the row of helpMessages.
                cursor = (cursor == 0) ? 1 : 0;
                break;

            case -3:
                cursor = (cursor == 1) ? 0 : 1;
                break;

            }

            break;

        case STATE_ABOUT:

            if (key == -7) {
                setState(previousState == STATE_GAME_PAUSED ? STATE_GAME_PAUSED
                        : STATE_MENU);
            }

            break;

        case STATE_GAME_PLAYING:

            // The soft keys change state, but every key, soft keys included, is still forwarded to
            // Level.keyPressed.
            if (key == -6) {
                setState(STATE_GAME_PAUSED);
            }

            if (key == -7) {
                setState(STATE_GAME_ACTION_SOU);
            }

            Level.keyPressed(key);

            break;

        case STATE_GAME_PAUSED:

            switch (key) {

            case -7:
                setState(STATE_GAME_PLAYING);
                break;

            case -6:
            case -5:

                switch (cursor) {
                // The order follows drawPauseMenu's labels: continue, sound options, help, back to
                // menu.
                case 0:
                    setState(STATE_GAME_PLAYING);
                    break;
                case 1:
                    setState(STATE_MUS_OPTION);
                    break;
                case 2:
                    setState(STATE_HELP);
                    break;
                // Going back to the menu frees all stage resources and saves the stage first; the
                // menu music starts only while music is on.
                case 3:
                    if (music != null) {
                        releaseMusic();
                    }
                    game.unload();
                    Resources.releaseImage((byte) 2);
                    Resources.releaseImage((byte) 3);
                    Resources.releaseImage((byte) 4);

                    Resources.releaseImage((byte) 8);
                    Resources.releaseImage((byte) 6);
                    Resources.releaseImage((byte) 7);
                    Resources.releaseImage((byte) 13);
                    Resources.clearMap();

                    saveMonkeyLevel();

                    setState(STATE_MENU);
                    if (musicMode == 0) {
                        playMusic(0);
                    }

                    break;
                }

                break;

            case -2:

                // Four pause items, so the cursor wraps within 0..3.
                cursor = (cursor >= 3) ? 0 : ++cursor;

                break;

            case -1:

                cursor = (cursor <= 0) ? 3 : --cursor;

                break;

            }

            break;

        case STATE_GAME_OVER:

            // Any key leaves game over; saving first and then reloading sets Level.stage to the
            // highest stage stored.
            saveMonkeyLevel();
            cursor = 0;
            loadMonkeyLevel();
            setState(STATE_MENU);
            playMusic(0);

            break;

        // Any key returns to the menu once the ending's prompt shows.
        case STATE_WIN_GAME_INTRO:

            // drawEndingScene caps cursor at 110, so keys are ignored until the animation has
            // finished.
            if (cursor >= 110) {

                setState(STATE_MENU);
                Level.stage = 0;
                cursor = 0;
            }

            break;

        case STATE_GAME_ACTION_SOU:

            if (key == -7) {
                setState(STATE_GAME_PLAYING);
            }
            break;

        case STATE_GAME_DIALOGUE:

            if (key == KEY_NUM5 || key == -5) {

                // Ceiling division by the 26-character chunk size; for example, a 60-character
                // line gives (60 + 25) / 26 = 3 chunks, with subPageIndex running 0, 1, 2 before
                // the next line starts.
                int lines = (storyScript[chapter][pageIndex].length() + 26 - 1)
                        / 26;

                if (++subPageIndex >= lines) {

                    subPageIndex = 0;

                    // After the last line of the chapter, play resumes; chapters 1 and 3 also set
                    // showEnding.
                    if (++pageIndex >= storyScript[chapter].length) {

                        switch (chapter) {
                        case 1:
                        case 3:

                            showEnding = true;
                            break;
                        }

                        setState(STATE_GAME_PLAYING);
                    }
                }

            }

            break;

        case STATE_STAGE_LIST:

            // The 0-based row of the furthest stage reached; for example, stage 5 gives 1 and
            // stages 8 to 10 give 2.
            int stageRow = (Level.stage / 4);

            switch (key) {
            case -7:

                // Going back to the area screen puts stageGroup back to its 1-based area count.
                cursor = 0;
                stageGroup = updateStageGroup();
                Resources.releaseImage((byte) 5);
                setState(STATE_STAGE_SELECT);

                break;

            case -6:
            case -5:

                // stageGroup is the 0-based area chosen on the area screen here; for example, area
                // 1 with cursor 2 gives stage 6.
                Level.stage = (byte) (cursor + (stageGroup * 4));
                setState(STATE_GAME_SPLASH);

                break;

            case -4:
            case -2:

                // In the furthest area reached, only unlocked stages can be selected; for example,
                // at stage 6 the cursor runs 0..2 and wraps. In earlier areas the full row length
                // is used. stageRow - 1 is at least 0 in the else branch, because stageGroup
                // cannot be negative.
                if (stageGroup >= stageRow) {

                    if (Level.stage <= 9) {
                        cursor = (cursor >= Level.stage % 4) ? 0 : ++cursor;
                    } else {
                        cursor = (cursor >= stageLayout[2].length - 1) ? 0
                                : ++cursor;
                    }

                } else {
                    cursor = (cursor >= stageLayout[stageRow - 1].length - 1) ? 0
                            : ++cursor;
                }

                break;

            case -3:
            case -1:

                if (stageGroup >= stageRow) {

                    if (Level.stage <= 9) {
                        cursor = (cursor <= 0) ? Level.stage % 4 : --cursor;
                    } else {
                        cursor = (cursor <= 0) ? stageLayout[2].length - 1
                                : --cursor;
                    }

                } else {
                    cursor = (cursor <= 0) ? stageLayout[stageRow - 1].length - 1
                            : --cursor;
                }

                break;

            }

            break;

        case STATE_STAGE_SELECT:
            switch (key) {
            case -7:
                Resources.releaseImage((byte) 5);
                setState(STATE_MENU);
                break;

            case -6:
            case -5:
                // The confirmed cursor becomes the 0-based area index that the stage list reads.
                stageGroup = (byte) cursor;
                setState(STATE_STAGE_LIST);

                break;

            case -4:
            case -2:
                // stageGroup holds the 1-based area count at this point (paint recomputes it), so
                // the cursor wraps over that many areas; for example, 2 areas give 0..1.
                cursor = (cursor >= stageGroup - 1) ? 0 : ++cursor;
                break;

            case -3:
            case -1:
                cursor = (cursor <= 0) ? stageGroup - 1 : --cursor;
                break;

            }
            break;

        case STATE_MUS_OPTION:

            switch (key) {

            case -7:
                setState(previousState == STATE_GAME_PAUSED ? STATE_GAME_PAUSED
                        : STATE_MENU);

                break;

            case -6:
            case -5:
                // The confirmed choice is applied and the screen returned to is set before the
                // music check, so the check sees the new state. Music starts here only when the
                // choice is "on" and the target is the menu; play restarts its own track from
                // updateState.
                musicMode = (byte) musicOption;
                setState(previousState == STATE_GAME_PAUSED ? STATE_GAME_PAUSED
                        : STATE_MENU);

                if ((musicMode == 0) && (GameScreen.state != STATE_GAME_PAUSED)) {

                    if (music == null) {
                        playMusic(0);
                    }

                    break;

                } else {
                    releaseMusic();
                }

                break;

            case -2:
            case -1:
                // Two options, so both the up and down keys flip between them.
                musicOption = (musicOption == 0) ? 1 : 0;
                break;
            }

            break;

        case STATE_INTRO_TXT:

            switch (key) {
            case -7:
                // Backing out of the first purchase screen drops its images, saves, and goes to
                // the menu; Level.stage stays at 0.
                Resources.images[14] = null;
                Resources.images[15] = null;
                Resources.images[5] = null;
                System.gc();

                saveMonkeyLevel();

                setState(STATE_MENU);

                if (musicMode == 0) {
                    playMusic(0);
                }

                break;

            case -6:
                // A successful charge moves past stage 0, starts the next splash, and stores flag
                // A so that later stage-0 transitions skip this screen. On failure the screen
                // returns to the menu the same way as backing out.
                if (GameMidlet.charge("BILLING_ID_1")) {
                    Resources.images[14] = null;
                    Resources.images[15] = null;
                    Resources.images[5] = null;
                    saveMonkeyLevel();
                    Level.stage++;
                    setState(STATE_GAME_SPLASH);
                    saveProgressA();
                } else {
                    Resources.images[14] = null;
                    Resources.images[15] = null;
                    Resources.images[5] = null;
                    System.gc();

                    setState(STATE_MENU);

                    if (musicMode == 0) {
                        playMusic(0);
                    }

                }

                break;

            case -4:
            case -3:

                cursor = (cursor == 0) ? 1 : 0;

                break;
            }

            break;

        case STATE_BUY_INFO:

            switch (key) {
            case -7:
                // Declining the extra lives ends the run: the level is dropped, Level.revived is
                // cleared, and game over is shown.
                game = null;
                Level.revived = false;
                Resources.releaseImage((byte) 5);
                Resources.releaseImage((byte) 15);
                Resources.releaseImage((byte) 14);
                System.gc();

                saveMonkeyLevel();

                setState(STATE_GAME_OVER);

                break;

            case -6:

                // A successful charge gives 3 lives and goes back to the respawn screen with
                // gameStarted set, which then respawns the hero and fades into play.
                if (GameMidlet.charge("BILLING_ID_3")) {
                    gameStarted = true;
                    HeroStatus.lives = 3;
                    setState(STATE_GAME_ITRO);
                    Resources.releaseImage((byte) 5);
                    Resources.releaseImage((byte) 15);
                    Resources.releaseImage((byte) 14);
                } else {
                    game = null;
                    Resources.releaseImage((byte) 5);
                    Resources.releaseImage((byte) 15);
                    Resources.releaseImage((byte) 14);
                    System.gc();

                    setState(STATE_GAME_OVER);
                }
                break;

            case -4:
            case -3:

                cursor = (cursor == 0) ? 1 : 0;

                break;
            }

            break;

        case STATE_INTRO_TXT_NEXT:

            switch (key) {
            case -7:
                Resources.images[14] = null;
                Resources.images[15] = null;
                Resources.images[5] = null;
                System.gc();

                saveMonkeyLevel();

                setState(STATE_MENU);

                if (musicMode == 0) {
                    playMusic(0);
                }

                break;

            case -6:

                // The second purchase gate, reached after stage 3; success advances the stage and
                // stores flag B.
                if (GameMidlet.charge("BILLING_ID_2")) {
                    Resources.images[14] = null;
                    Resources.images[15] = null;
                    Resources.images[5] = null;
                    saveMonkeyLevel();
                    Level.stage++;
                    setState(STATE_GAME_SPLASH);
                    saveProgressB();
                } else {
                    Resources.images[14] = null;
                    Resources.images[15] = null;
                    Resources.images[5] = null;
                    System.gc();

                    setState(STATE_MENU);

                    if (musicMode == 0) {
                        playMusic(0);
                    }
                }

                break;

            case -4:
            case -3:

                cursor = (cursor == 0) ? 1 : 0;

                break;
            }

            break;
        }

        keyHandling = false;
    }

    public final void keyReleased(int key) {

        // Key releases matter only during play and are not passed to Level in any other state.
        if (state == STATE_GAME_PLAYING) {
            Level.keyReleased();
        }
    }

    public final void paint(Graphics g2) {

        // Resets the clip to the full 240x320 screen, because several draw helpers leave a smaller
        // clip behind.
        g2.setClip(0, 0, 240, 320);

        switch (state) {

        case STATE_LOGO:
            fillColor(g2, 0xffffff);
            g2.drawImage(Resources.images[0], 120, 160, Graphics.VCENTER
                    | Graphics.HCENTER);
            break;

        case STATE_MENU:
            drawMenu(g2);
            break;

        case STATE_HELP:
            drawHelpScreen(g2);
            break;

        case STATE_ABOUT:
            drawAboutScreen(g2);
            break;

        case STATE_GAME_SPLASH:
            drawLoading(g2);
            break;

        case STATE_LOADING:
            clearScreen(g2, 0xffffff);
            // A positive direction shrinks a full grid of black squares until the play state
            // starts.
            drawFadeTransition(g2, 1, STATE_GAME_PLAYING);
            break;

        case STATE_GAME_PLAYING:

            fillColor(g2, 0);

            // The playfield is drawn 40 pixels lower, under the top strip that drawEdgeBars fills.
            g2.translate(0, 40);

            // Level logic advances inside paint, so the game speed follows the paint rate and
            // stops once the hero is dead.
            if (!Level.hero.dead) {
                game.update();
            }

            game.draw(g2);

            drawSprites(g2);


            // The message stays up while cursor counts up to 15, then it is hidden.
            if (Effects.showMessage) {

                Resources.drawColorString(g2, statusMessages[Effects.messageIndex], Viewport.x + 30,
                        Viewport.y + 120, 0, 0xff0000);

                if (cursor < 15) {
                    cursor++;
                } else {
                    Effects.showMessage = false;
                }
            }

            // A flash lasts 31 paints, with flashTimer counting 0 to 30, before it is cleared.
            if (Effects.flashing) {
                if (Effects.flashTimer <= 30) {
                    Effects.flashTimer++;
                } else {
                    Effects.flashTimer = 0;
                    Effects.flashing = false;
                }
            }

            drawEdgeBars(g2, Viewport.x, Viewport.y);

            // The HUD is clipped to the 240x240 viewport, so it cannot draw over the edge strips.
            g2.setClip(Viewport.x, Viewport.y, 240, 240);

            Level.drawHud(g2, Viewport.x, Viewport.y);

            break;

        case STATE_GAME_PAUSED:
            fillColor(g2, 0);
            g2.translate(0, 40);
            game.draw(g2);
            drawSprites(g2);
            drawEdgeBars(g2, Viewport.x, Viewport.y);
            drawPauseMenu(g2);
            break;

        case STATE_GAME_ITRO:

            g2.translate(0, 40);

            if (HeroStatus.lives <= 0) {
                gameStarted = false;
            }

            // A respawn restores full health and the stored spawn point, then fades to play, where
            // setState takes one life.
            if (gameStarted) {
                Level.hero.health = 100;
                Level.hero.x = HeroStatus.spawnX;
                Level.hero.y = HeroStatus.spawnY;
                Level.hero.dead = false;
                drawFadeTransition(g2, -1, STATE_GAME_PLAYING);
                Level.hero.setAction(0, 0);
            } else {
                // With no lives left, stage 6 and later offer the extra-lives purchase; earlier
                // stages fade straight to game over.
                if (Level.stage >= 6) {
                    setState(STATE_BUY_INFO);
                } else {
                    drawFadeTransition(g2, -1, STATE_GAME_OVER);
                }
            }

            break;

        case STATE_GAME_OVER:
            fillColor(g2, 0);
            Resources.drawOutlinedString(g2, "游戏结束", 120, 160, Graphics.TOP
                    | Graphics.HCENTER, 0xff0000, 0xffffff);
            Resources.drawOutlinedString(g2, "按任意键继续", 120, 310, Graphics.HCENTER
                    | Graphics.BOTTOM, 0xff0000, 0xffffff);
            break;

        case STATE_GAME_ACTION_SOU:

            drawPausedScreen(g2);
            break;

        case STATE_GAME_DIALOGUE:

            g2.translate(0, 40);

            drawDialogue(g2);

            break;

        case STATE_GAME_TRANSITION:

            g2.translate(0, 40);

            clearScreen(g2, 0);

            game.update();

            // updateStageEnd counts 30 paints here and then switches to the respawn state.
            updateStageEnd();

            game.draw(g2);


            drawEdgeBars(g2, Viewport.x, Viewport.y);

            break;

        case STATE_WIN_GAME_INTRO:

            drawEndingScene(g2);

            break;

        case STATE_STAGE_LIST:
            // The stage list shows every stage up to the one reached; for example, stage 3 gives 4
            // entries, and stage 10 still gives 10 because only 10 stages exist.
            int unlockedStages = (Level.stage <= 9) ? Level.stage + 1 : Level.stage;
            drawStageSelect(g2, unlockedStages, stageGroup + 1);
            break;

        case STATE_STAGE_SELECT:
            // Recomputed on each paint, so stageGroup is the 1-based area count both when the area
            // menu is drawn and when keys are handled.
            updateStageGroup();

            drawAreaMenu(g2, stageGroup);

            break;

        case STATE_MUS_OPTION:

            drawSoundMenu(g2);

            break;

        case STATE_INTRO_TXT:
            drawIntroText(g2);
            break;

        case STATE_BUY_INFO:
            drawPurchaseNotice(g2);
            break;

        case STATE_INTRO_TXT_NEXT:
            drawIntroTextNext(g2);
            break;
        }
    }

    /**
     * Maps stages 0-3 to 1, 4-7 to 2 and 8-10 to 3, and returns the result; any other stage value
     * leaves stageGroup unchanged.
     */
    private static byte updateStageGroup() {
        switch (Level.stage) {
        case 0:
        case 1:
        case 2:
        case 3:
            stageGroup = 1;
            break;
        case 4:
        case 5:
        case 6:
        case 7:
            stageGroup = 2;
            break;
        case 8:
        case 9:
        case 10:
            stageGroup = 3;
            break;
        }

        return stageGroup;
    }

    /**
     * Also sets the font and resets the clip, unlike fillColor.
     */
    private static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Resources.font);
        g.setClip(0, 0, 240, 320);
    }

    private void drawMenu(Graphics g2) {
        clearScreen(g2, 0);

        int scrollTextWidth = Resources.images[12].getWidth();
        int scrollTextHeight = Resources.images[12].getHeight();

        g2.drawImage(Resources.images[1], 120, 160, Graphics.HCENTER
                | Graphics.VCENTER);

        // animTick runs 0..6 and then wraps, so the original image moves right and its mirrored
        // copy moves left by the same amount.
        animTick = (animTick > 5) ? 0 : animTick + 1;

        g2.drawImage(Resources.images[12], 170 + animTick, 298,
                Graphics.HCENTER | Graphics.BOTTOM);

        g2.drawRegion(Resources.images[12], 0, 0, scrollTextWidth,
                scrollTextHeight, Sprite.TRANS_MIRROR, 70 - animTick, 298,
                Graphics.HCENTER | Graphics.BOTTOM);

        g2.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));

        // Only the selected label is drawn, between the two decorations.
        g2.drawString(menuItems[cursor], 120, 300, Graphics.BOTTOM
                | Graphics.HCENTER);
    }

    private static void drawLoading(Graphics g) {
        fillColor(g, 0);
        Resources.drawOutlinedString(g, "读取...", 120, 160, Graphics.TOP
                | Graphics.HCENTER, 0xff0000, 0xffffff);
    }

    /**
     * Draws a grid of 14 x 17 black squares on a 20-pixel pitch, each 2 x fadeLevel pixels wide. A
     * positive direction starts at 10 and counts down, drawing 18 down to 4 pixels; at level 1 it
     * switches to nextState. A negative direction starts at 1 and counts up, drawing 4 to 18
     * pixels; at 10 it switches and fills the screen black. A negative nextState means no switch,
     * and a direction of 0 leaves fadeLevel unchanged.
     */
    private static void drawFadeTransition(Graphics g2, int fadeDir,
            byte nextState) {

        int i, j;

        if (fadeLevel == 0) {

            if (fadeDir > 0) {
                fadeLevel = 10;
            } else if (fadeDir < 0) {
                fadeLevel = 1;
            }

        }

        // Each call moves one step before drawing; for example, a fade-in draws levels 9 to 2 over
        // 8 paints and switches state on the 9th.
        if (fadeDir > 0) {
            if (--fadeLevel <= 1) {
                if (nextState >= 0) {
                    setState(nextState);
                }

                // Resetting to 0 lets the next fade start fresh from its own starting level.
                fadeLevel = 0;

                return;
            }

        } else if (fadeDir < 0) {
            if (++fadeLevel >= 10) {
                if (nextState >= 0) {
                    setState(nextState);
                }

                fadeLevel = 0;
                g2.setColor(0);
                g2.fillRect(0, 0, 240, 320);

                return;
            }
        }

        g2.setColor(0);

        for (j = 0; j < 14; j++) {
            for (i = 0; i < 17; i++) {
                g2.fillRect(j * 20, i * 20, fadeLevel << 1,
                        fadeLevel << 1);
            }
        }

    }

    private static void updateStageEnd() {

        // The hero is frozen and given action 1 if it is standing or in action 1.
        if ((Level.hero.action == 1) || (Level.hero.action == 0)) {
            Level.hero.active = false;
            Level.hero.setAction(1, 1);
        }

        if (++cursor == 30) {
            cursor = 0;
            // Writes the state directly, so setState's entry effects for the respawn state do not
            // run here.
            state = STATE_GAME_ITRO;
        }

    }

    /**
     * Insertion sort of spriteOrder by ascending spriteDepth; the strict comparison keeps sprites
     * of equal depth in the order they were queued, and lower depths are drawn first, underneath.
     */
    private static void sortSprites() {

        for (int i = 1; i < Resources.spriteCount; i++) {

            if (Resources.spriteDepth[Resources.spriteOrder[i]] < Resources.spriteDepth[Resources.spriteOrder[i - 1]]) {

                int last = Resources.spriteOrder[i];
                int j = i - 1;

                do {
                    Resources.spriteOrder[j + 1] = Resources.spriteOrder[j];
                    --j;
                } while (j >= 0 && Resources.spriteDepth[last] < Resources.spriteDepth[Resources.spriteOrder[j]]);

                Resources.spriteOrder[j + 1] = last;

            }
        }
    }

    private void drawSprites(Graphics g) {

        sortSprites();

        for (int i = 0; i < Resources.spriteCount; i++) {
            Resources.drawSprite(g, Resources.spriteOrder[i]);
        }

        // The draw queue is emptied after each frame, so sprites must be queued again before the
        // next drawSprites.
        Resources.spriteCount = 0;

    }

    private static void fillColor(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws slot 13 into two 40-pixel strips, one above the viewport and one at y + 242. The lower
     * copy is placed 40 pixels higher, so that strip shows rows 40 to 79 of the image.
     */
    private static void drawEdgeBars(Graphics g, int x, int y) {

        g.setClip(x, y - 40, 240, 40);
        g.drawImage(Resources.images[13], x, y - 40, 0);

        g.setClip(x, y + 320 - 78, 240, 40);
        g.drawImage(Resources.images[13], x, y + 320 - 78 - 40, 0);

    }

    /**
     * Draws slot 5 at the top and a vertically flipped copy anchored at the bottom edge, filling
     * the rest of the screen with the same blue as the pause box.
     */
    private static void drawBackground(Graphics g) {
        fillColor(g, 0x9aa9d4);
        g.drawImage(Resources.images[5], 0, 0, 0);

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        dg.drawImage(Resources.images[5], 0, 320, Graphics.LEFT | Graphics.BOTTOM,
                DirectGraphics.FLIP_VERTICAL);

    }

    private static void drawPauseMenu(Graphics g) {
        // Coordinates become relative to the viewport, so the box and items sit at fixed positions
        // within it.
        g.translate(Viewport.x, Viewport.y);

        String[] menuString = {"继续游戏", "游戏设置", "帮  助", "返回菜单"};

        g.setClip(0, 0, 240, 240);

        g.setColor(0x9aa9d4);

        g.fillRect(60, 60, 115, 140);

        int menuItemY = 75, offsetY = 30;

        for (int i = 0, count = menuString.length; i < count; i++) {

            // Items are 30 pixels apart from y 75 (75, 105, 135, 165) inside the 60..200 box, and
            // the selected one is drawn in red.
            int textColor = (i == cursor) ? 0xff0000 : 0;

            Resources.drawMenuString(g, menuString[i], 120, menuItemY + (i * offsetY),
                    Graphics.TOP | Graphics.HCENTER, textColor);
        }

        g.setClip(0, 0, 240, 240);
    }

    private static void drawSoundMenu(Graphics g) {

        String[] menuItems = {"音乐开", "音乐关"};

        drawBackground(g);

        g.setColor(0);

        for (int i = 0; i <= menuItems.length - 1; i++) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_MEDIUM));

            // musicOption, not musicMode, is highlighted, so the highlight follows the keys before
            // anything is confirmed.
            g.setColor((i == musicOption) ? 0xff0000 : 0);

            g.drawString(menuItems[i], 120, 110 + (i * 40), Graphics.TOP
                    | Graphics.HCENTER);
        }

    }

    private static void drawPurchaseNotice(Graphics g) {

        String[] text = {"尊敬的用户,感谢您使", "用西游记2之三打白骨",
                "精.按确认键,可拥有", "3条生命.帮助您顺利",
                "打败大怪, 争取早日", "闯关成功.本信息收费", " 2 元,无其他费用."};

        drawBackground(g);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));

        g.setColor(0);

        // Seven lines at a 20-pixel spacing starting at y 50; slots 15 and 14 go in the bottom
        // right and bottom left corners.
        for (int i = 0; i < text.length; i++) {
            g.drawString(text[i], 15, 50 + (i * 20), Graphics.LEFT
                    | Graphics.TOP);
        }

        g.drawImage(Resources.images[15], 177, 290, Graphics.LEFT | Graphics.TOP);

        g.drawImage(Resources.images[14], 0, 290, Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, 240, 240);
    }

    private static void drawIntroText(Graphics g) {
        String[] text = {"尊敬的用户,感谢您", "使用西游记2之三打", "白骨精.本游戏共3",
                "关,每关4节(除第3", "关2节),共计10节.", "您现在位于第1关第",
                "1节.按确认键,您将", "可以体验后续的精彩", "内容.本信息收费 2 ",
                "元,无其他费用."};

        fillColor(g, 0);

        drawBackground(g);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));

        g.setColor(0);

        for (int i = 0; i < text.length; i++) {
            g.drawString(text[i], 20, 50 + (i * 20), Graphics.LEFT
                    | Graphics.TOP);
        }

        g.drawImage(Resources.images[15], 177, 290, Graphics.LEFT | Graphics.TOP);

        g.drawImage(Resources.images[14], 0, 290, Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, 240, 240);
    }

    private static void drawIntroTextNext(Graphics g) {
        String[] text = {"尊敬的用户,感谢您", "使用西游记2之三打", "白骨精.本游戏共3",
                "关,每关4节(除第3", "关2节),共计10节.", "您现在位于第1关第",
                "4节.按确认键,您将", "可以体验后续的所有", "关卡.本信息收费 2 ",
                "元,无其他费用."};

        fillColor(g, 0);

        drawBackground(g);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));

        g.setColor(0);

        for (int i = 0; i < text.length; i++) {

            g.drawString(text[i], 20, 50 + (i * 20), Graphics.LEFT
                    | Graphics.TOP);
        }

        g.drawImage(Resources.images[15], 177, 290, Graphics.LEFT | Graphics.TOP);

        g.drawImage(Resources.images[14], 0, 290, Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, 240, 240);

    }

    private static void drawAboutScreen(Graphics g) {

        String[] aboutMessages = {"示例工作室", " ", "客服电话:", "000-00000000",
                " ", "客服邮箱:", "service@studio.example", " "};

        drawBackground(g);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));

        g.setColor(0xff0000);

        g.drawString("关        于", 120, 45, Graphics.TOP
                | Graphics.HCENTER);

        g.setColor(0);

        g.setClip(0, 0, 240, 320);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));

        // Lines are 17 pixels apart from y 70, moved up by 5 pixels per unit of scrollOffset.
        for (int i = 0; i < aboutMessages.length; i++) {

            if (i <= 7) {
                g.drawString(aboutMessages[i], 120, 70 + (i * 17) - (scrollOffset * 5), Graphics.TOP
                        | Graphics.HCENTER);
            } else {
                g.drawString(aboutMessages[i], 35, 60 + (i * 17) - (scrollOffset * 5), 0);
            }

        }

        g.setClip(0, 0, 240, 320);

    }

    private static void drawHelpScreen(Graphics g) {

        String[][] helpMessages = {

        {"菜单中:", "左软键确定，右软键返", "回。", "游戏中:", "左软键调出菜单,右软",
                "键暂停/继续,1、3键斜", "跳,4、6键移动,2键上跳",
                "5键攻击,7键大招,8键/", "下方向键斗战圣炎,当", "玩家分别连续按两下左",
                "右方向键/4,6键后,将"}, {"发动冲刺技能。连续两", "下按8键/下键圣炎连击,",
                "玩家跳起后按方向上键", "/2键，将奋力一击.玩家", "跳起后按5键远程攻击，",
                "在游戏中很多地方有普", "通的平民请在作战时小", "心避开他们,如果误伤", "群众,会影响您的善恶",
                "值，进而改变大招的", "属性。"},};

        drawBackground(g);

        g.setClip(0, 0, 240, 320);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));

        g.setColor(0xff0000);

        g.drawString("帮      助", 120, 40, Graphics.TOP
                | Graphics.HCENTER);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));

        // cursor (0 or 1) chooses the page, and the page indicator below matches it.
        for (int i = 0; i < helpMessages[cursor].length; i++) {
            Resources.drawMenuString(g, helpMessages[cursor][i], 20, 70 + (i * 17),
                    Graphics.TOP | Graphics.LEFT, 0);
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));

        g.setColor(0xff0000);

        if (cursor == 0) {
            g.drawString("<< 1 >>", 120, 290, Graphics.TOP
                    | Graphics.HCENTER);
        } else if (cursor == 1) {
            g.drawString("<< 2 >>", 120, 290, Graphics.TOP
                    | Graphics.HCENTER);
        }

        g.setClip(0, 0, 240, 320);

    }

    private void drawPausedScreen(Graphics g) {

        clearScreen(g, 0);

        Resources.drawTitleString(g, "暂  停", 120, 130, Graphics.TOP | Graphics.HCENTER,
                0xffffff);
    }

    public final void showNotify() {

        // When the canvas is shown again on a menu-type screen with music on and no player, the
        // menu track restarts; in dialogue the area track restarts.
        if ((state == STATE_HELP) || (state == STATE_ABOUT) || (state == STATE_MENU)
                || (state == STATE_MUS_OPTION) || (state == STATE_STAGE_LIST)
                || (state == STATE_STAGE_SELECT)) {

            if ((musicMode == 0) && (music == null)) {
                playMusic(0);
            }
        }

        if (state == STATE_GAME_DIALOGUE) {
            if ((musicMode == 0) && (music == null)) {
                playMusic(stageGroup);
            }
        }

    }

    public final void hideNotify() {

        // Hiding the canvas during play moves to the paused screen, and music is always released,
        // so showNotify or play can recreate it later.
        if (state == STATE_GAME_PLAYING) {
            setState(STATE_GAME_ACTION_SOU);
        }

        if (music != null) {
            releaseMusic();
        }

    }

    private static void drawDialogue(Graphics g) {

        int arcWidth = 15;
        int arcHeight = 15;
        int stringPosX = 5;
        int[] stringPosY = {198, 198, 240, 240};

        // Four outlines stepped 1 pixel inward give a graded purple border around a black box from
        // y 196 that is 44 pixels tall.
        g.setColor(0);
        g.fillRoundRect(-1, stringPosY[1] - 2, 240, 44, arcWidth,
                arcHeight);

        g.setColor(0x731884);
        g.drawRoundRect(-1, stringPosY[1] - 2, 240, 44, arcWidth,
                arcHeight);

        g.setColor(0xde2cf7);
        g.drawRoundRect(0, stringPosY[1] - 1, 238, 42, arcWidth,
                arcHeight);

        g.setColor(0xce82e7);
        g.drawRoundRect(1, stringPosY[1], 236, 40, arcWidth, arcHeight);
        g.drawRoundRect(2, stringPosY[1] + 1, 234, 38, arcWidth,
                arcHeight);

        // Only the chunk at subPageIndex of the current line is drawn, in a 230x34 area.
        Resources.drawTextBox(g, storyScript[chapter][pageIndex], stringPosX, 199, 230, 34,
                subPageIndex);
    }

    /**
     * Flag A is stored as the presence of one empty record in "Declare1"; the record is written
     * again when it already exists.
     */
    private static void saveProgressA() {

        try {

            RecordStore rs = null;
            rs = RecordStore.openRecordStore("Declare1", true);

            if (rs.getNumRecords() > 0) {

                byte[] b = new byte[0];
                rs.setRecord(1, b, 0, b.length);

            } else {

                byte[] b = new byte[0];
                rs.addRecord(b, 0, b.length);
            }

            rs.closeRecordStore();

        } catch (Exception e) {
            System.out.println("erro in saveGame");
        }

    }

    private static boolean hasProgressA() {

        boolean res = false;

        try {

            RecordStore rs = null;
            // Opening without create fails when the store is missing, and the catch then returns
            // false, so no store means the flag is not set.
            rs = RecordStore.openRecordStore("Declare1", false);

            if (rs.getNumRecords() > 0) {
                res = true;
            }

            rs.closeRecordStore();

            return res;

        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }

    }

    /**
     * Same scheme as flag A, using the "Declare2" store.
     */
    private static void saveProgressB() {

        try {

            RecordStore rs = null;
            rs = RecordStore.openRecordStore("Declare2", true);

            if (rs.getNumRecords() > 0) {

                byte[] b = new byte[0];
                rs.setRecord(1, b, 0, b.length);

            } else {

                byte[] b = new byte[0];
                rs.addRecord(b, 0, b.length);
            }

            rs.closeRecordStore();

        } catch (Exception e) {
            System.out.println("erro in saveGame");
        }

    }

    private static boolean hasProgressB() {

        boolean res = false;

        try {

            RecordStore rs = null;
            rs = RecordStore.openRecordStore("Declare2", false);

            if (rs.getNumRecords() > 0) {
                res = true;
            }

            rs.closeRecordStore();

            return res;

        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }

    }

    /**
     * Stores musicMode as a single byte in record 1.
     */
    private static void saveMusicSetting() {

        try {

            RecordStore rs = RecordStore.openRecordStore("music", true);

            if (rs.getNumRecords() > 0) {

                byte[] b = {musicMode};
                rs.setRecord(1, b, 0, b.length);

            } else {

                byte[] b = {musicMode};
                rs.addRecord(b, 0, b.length);
            }

            rs.closeRecordStore();

        } catch (Exception e) {
            System.out.println("erro in saveGame");
        }

    }

    /**
     * Besides returning the stored byte, this assigns musicMode; with no record, or on an error,
     * it returns 0 and leaves musicMode as it was.
     */
    private static int loadMusicSetting() {

        int res = 0;

        try {

            RecordStore rs = RecordStore.openRecordStore("music", false);

            if (rs.getNumRecords() > 0) {

                byte[] b = rs.getRecord(1);
                musicMode = b[0];
                res = musicMode;

            }

            rs.closeRecordStore();

        } catch (Exception e) {
            System.out.println("erro in loadGame");
        }

        return res;

    }

    /**
     * Record 1 holds one byte, the highest stage reached; a lower Level.stage never overwrites it,
     * so a stored 5 stays 5 after playing stage 3.
     */
    private static void saveMonkeyLevel() {

        try {

            RecordStore rs = RecordStore.openRecordStore("monkey", true);

            if (rs.getNumRecords() > 0) {

                byte[] b = rs.getRecord(1);

                if (Level.stage > b[0]) {
                    b = new byte[]{Level.stage};
                    rs.setRecord(1, b, 0, b.length);
                }

            } else {

                byte[] b = {Level.stage};
                rs.addRecord(b, 0, b.length);
            }

            rs.closeRecordStore();

        } catch (Exception e) {
            System.out.println("erro in saveGame");
        }

    }

    /**
     * Overwrites Level.stage with the stored byte and returns true only when a record exists; a
     * missing store returns false through the catch.
     */
    private static boolean loadMonkeyLevel() {

        boolean res = false;

        try {

            RecordStore rs = RecordStore.openRecordStore("monkey", false);

            if (rs.getNumRecords() > 0) {

                byte[] b = rs.getRecord(1);
                Level.stage = b[0];
                res = true;
            }

            rs.closeRecordStore();

            return res;

        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }

    }

    private static void drawEndingScene(Graphics g) {

        drawBackground(g);

        // After cursor passes 100, slot 11 is drawn in the bottom right corner.
        if (cursor > 100) {
            g.drawImage(Resources.images[11], Viewport.width,
                    Viewport.height - 45, Graphics.RIGHT | Graphics.BOTTOM);

        }

        if (cursor >= 10) {

            // Slot 10 is scaled to a square cursor pixels wide and centred on the viewport; for
            // example, cursor 50 draws 50x50 pixels starting at (width/2 - 25, height/2 - 25).
            int scale = cursor;
            int[] pixels = Resources.scaleImage(Resources.images[10], scale, scale);

            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawPixels(pixels, true, 0, scale, (Viewport.width >> 1)
                    - (scale >> 1), (Viewport.height >> 1) - (scale >> 1), scale,
                    scale, 0, DirectGraphics.TYPE_INT_8888_ARGB);

        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0xff0000);

        cursor += 10;

        // Held at 110 here, with the prompt, until a key returns to the menu.
        if (cursor > 110) {
            cursor = 110;

            g.drawString("按任意键返回", 120, 290, Graphics.BOTTOM
                    | Graphics.HCENTER);

        }
    }

    /**
     * Draws the first unlockedAreas names from a fixed list of three, 30 pixels apart, with the
     * cursor row in red.
     */
    private static void drawAreaMenu(Graphics g, int unlockedAreas) {

        int textColor;

        drawBackground(g);
        g.setColor(0);

        String[] menuString = {"青山村", "绿水涧", "黑蛛洞"};

        for (int i = 0; i < unlockedAreas; i++) {

            textColor = (i == cursor) ? 0xff0000 : 0;

            Resources.drawMenuString(g, menuString[i], 120, 110 + (i * 30),
                    Graphics.TOP | Graphics.HCENTER, textColor);
        }
    }

    /**
     * unlockedStages is a count of absolute stage indices, and group is the 1-based area; only
     * stages in that area are drawn, numbered from 1 within it. For example, in group 2 stage 6 is
     * labelled 3 and drawn at y 140.
     */
    private static void drawStageSelect(Graphics g, int unlockedStages,
            int group) {

        int textColor;

        drawBackground(g);
        g.setColor(0);

        for (int i = 0; i < unlockedStages; i++) {

            // Compares the absolute stage index i with the cursor shifted by the row offset of the
            // 1-based group.
            textColor = (i == cursor + ((group - 1) * 4)) ? 0xff0000 : 0;

            if (group == 1) {
                if (i < 4) {
                    Resources.drawMenuString(g, "第" + (i + 1) + "节", 120, 80 + i * 30,
                            Graphics.TOP | Graphics.HCENTER, textColor);
                }
            } else if (group == 2) {
                if (i >= 4 && i < 8) {
                    Resources.drawMenuString(g, "第" + (i + 1 - 4) + "节", 120, 80 + (i - 4)
                            * 30, Graphics.TOP | Graphics.HCENTER,
                            textColor);
                }
            } else {

                if (i >= 8) {
                    Resources.drawMenuString(g, "第" + (i + 1 - 8) + "节", 120, 80 + (i - 8)
                            * 30, Graphics.TOP | Graphics.HCENTER,
                            textColor);
                }
            }
        }
    }

    /**
     * Track 0 is the menu and tracks 1 to 3 are the areas, so track equals stageGroup; anything
     * above 3 is ignored, and music off does nothing.
     */
    private void playMusic(int track) {

        if (musicMode == 1) {
            return;
        }

        try {

            if (track > 3) {
                return;
            }

            String[] strMusicFiles =
            {"/images/caidan.mid", "/images/1guan.mid", "/images/2guan.mid",
             "/images/3guan.mid"};

            music = createPlayer(strMusicFiles[track]);
            if (music == null) {
                return;
            }

            music.realize();
            music.prefetch();
            // A loop count of -1 tells the player to repeat the track without end.
            music.setLoopCount(-1);
            music.start();

        } catch (MediaException e) {
        }

    }

    /**
     * Returns null when the resource cannot be opened as MIDI, and callers check for that.
     */
    private final Player createPlayer(String name) {

        Player p = null;

        try {

            InputStream stream = this.getClass().getResourceAsStream(name);
            p = Manager.createPlayer(stream, "audio/midi");

        } catch (MediaException e) {
        } catch (IOException e) {
        }

        return p;
    }

    private static void stopMusic() {

        // Stops the player only when it is running, so the call is harmless on a player that is
        // loaded but not started.
        if (music != null && music.getState() == Player.STARTED) {
            try {
                music.stop();
            } catch (MediaException e) { }
        }
    }

    /**
     * Stops and closes the player and clears the field; null checks here and in callers make
     * repeated calls harmless.
     */
    private static void releaseMusic() {
        if (music != null) {
            stopMusic();
            music.close();
            music = null;
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {

        // Rewinds to the start when the track ends.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            try {
                player.setMediaTime(0L);
            } catch (MediaException e) { }
        }
    }
}
