/*
 * Runs the game's lifecycle and main menu as a MIDlet. launch starts a worker thread on run when
 * GameScreen.midlet is null, and otherwise shows the existing screen again; run loads strings,
 * shows the splash, loads saved values and high scores, then loops on showMainMenu and acts on
 * each choice until exit or destroy. destroyApp sets destroyed, releases the screens and spins
 * until run sets runFinished, so each way out of run sets that flag first. High scores live in one
 * flat array of name/score string pairs, shared by loadHighscores, submitScore, insertScore,
 * saveHighscores and showHighscores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import framework.Core;

public final class HugoEvilMirror extends MIDlet implements Runnable {
    
    /**
     * Nine rows stored as pairs, with the name at even indexes and the score as a decimal string
     * at odd indexes, ordered from high to low; loadHighscores accepts a stored table only if it
     * has this same length of 18.
     */
    private static final String[] DEFAULT_SCORES = { "ALPHA", "900", "BRAVO", "800", "CHARLIE", "700", "DELTA", "600", "ECHO",
            "500", "FOXTROT", "400", "GOLF", "300", "HOTEL", "200", "INDIA", "100" };
    
    /**
     * Shares its array with DEFAULT_SCORES until loadHighscores runs; that gives a stored table or
     * a copy of the defaults, so insertScore never writes into DEFAULT_SCORES itself.
     */
    private String[] scores = null;
    
    /**
     * Six labels; showMainMenu returns 6, one past the last index, when the second button closes
     * the menu, and run treats 6 as the exit request.
     */
    private String[] menuLabels;
    /**
     * Null until ensureMenu builds it; playLevel sets it back to null, so the next ensureMenu
     * loads Menu.pak again.
     */
    private MenuScreen menu;
    
    private Thread gameThread;
    /**
     * Set only when the exit dialog in run is confirmed, and checked at the top of the main loop.
     */
    private boolean finished;
    /**
     * Volatile because destroyApp spins on it from another thread while run is still working.
     */
    private volatile boolean runFinished;
    /**
     * Set by destroyApp; run checks it after the splash and after each menu round, and playLevel
     * checks it after a level.
     */
    private volatile boolean destroyed;
    
    /**
     * The last main-menu choice, passed back to selectIndex so the menu reopens on it; run resets
     * it to 0 after the exit dialog.
     */
    private int menuState;
    /**
     * Row (0-based) of the most recently inserted score, or -1; submitScore uses that row's name
     * as the default for the next entry.
     */
    private int lastScoreIndex;
    
    /**
     * Makes the first launch call resetState and skips it on later launches.
     */
    private boolean initialized = false;
    
    private SoundPlayer sound;
    
    public HugoEvilMirror() {
        // Publishes this instance through Core.app as soon as the MIDlet is constructed.
        Core.app = this;
    }
    
    /**
     * Called only from the first launch; puts every field back to its starting value before the
     * game thread exists.
     */
    public void resetState() {
        scores = DEFAULT_SCORES;
        menuLabels = null;
        menu = null;
        finished = false;
        runFinished = false;
        destroyed = false;
        menuState = 0;
        lastScoreIndex = -1;
        sound = null;
    }
    
    /**
     * Only resumes Core.engine; the game thread is started by launch.
     */
    public void startApp() {
        // Resume the engine
        Core.engine.resume();
    }
    
    /**
     * Only the first call releases the screens and waits for run; each call ends with Core.reset.
     * When run itself calls this at its end, runFinished is already true, so the wait loop ends at
     * once.
     */
    public final void destroyApp(boolean unconditional) {
        if (!this.destroyed) {
            this.destroyed = true;
            GameScreen.release();
            PlayScreen.release();
            SoundPlayer.stopCurrent();
            // Busy-waits with Thread.yield until run sets runFinished, so GameScreen.midlet is
            // cleared only after the game thread has stopped.
            while (!this.runFinished) {
                Thread.yield();
            }
            GameScreen.midlet = null;
            Core.reset();
        }
        Core.reset();
    }
    
    public final void pauseApp() {
        Component l;
        // Sets flag 16 on the live PlayScreen unless it already has flag 32, before reporting the
        // pause.
        if ((l = PlayScreen.getInstance()) != null && !l.hasFlags(32)) {
            l.setFlag(16, true);
        }
        notifyPaused();
    }
    
    /**
     * GameScreen.midlet works as the marker of a running game thread: launch sets it before
     * starting the thread, and destroyApp clears it after the thread finishes.
     */
    public void launch() {
        if (!initialized) {
            initialized = true;
            resetState();
        }
        if (GameScreen.midlet == null) {
            // Launch the application
            GameScreen.midlet = this;
            gameThread = new Thread(this);
            gameThread.start();
        } else {
            // Display existing scene.
            Component l;
            // Same flag change on the PlayScreen as in pauseApp, then the current GameScreen is
            // shown again with its background redrawn.
            if ((l = PlayScreen.getInstance()) != null && !l.hasFlags(32)) {
                l.setFlag(16, true);
            }
            GameScreen.getInstance().needsBackground = true;
            Core.setCurrent(Display.getDisplay(this), GameScreen.getInstance());
        }
    }
    
    public final void run() {
        try {
            int choice;
            // Create base game form and preload stuff.
            GameScreen form = GameScreen.getInstance();
            form.startTransition(0, null);
            SoundPlayer.reset();
            // Initialize menu strings.
            menuLabels = new String[] { GameResources.strings[22],
                    GameResources.strings[42],
                    GameResources.strings[10],
                    GameResources.strings[48],
                    GameResources.strings[16],
                    GameResources.strings[1] };
            // Show the splash screen.
            SplashScreen splash = new SplashScreen();
            splash.startOutro();
            // The splash can take a while, so a destroy that arrives during it ends run here.
            if (this.destroyed) {
                this.runFinished = true;
                return;
            }
            // Load persistent data.
            System.gc();
            // A positive option 1 creates a SoundPlayer here; ensureMenu overwrites this field with the
            // menu's sound either way.
            if (GameResources.getOption(1) > 0) sound = new SoundPlayer();
            // loadHighscores reads through GameResources.getLines, so the stored values are loaded
            // first.
            GameResources.loadValues(false);
            loadHighscores();
            // Main loop.
            ensureMenu();
            form.prepareTransition(0, null);
            while (true) {
                if (finished) break;
                menuState = showMainMenu();
                if (this.destroyed) {
                    this.runFinished = true;
                    return;
                }
                // Choices 0 to 5 follow the order of menuLabels; 6 comes from the second button of
                // the main menu.
                switch (menuState) {
                    case 0:
                        // playLevel returns false only when the app was destroyed during the
                        // level.
                        if (!playLevel(0)) {
                            this.runFinished = true;
                            return;
                        }
                        break;
                    case 1:
                        // A level starts only for a positive slot number that has saved data; any
                        // other result returns to the menu.
                        if ((choice = PlayScreen.chooseSlot(menu.overlay, true)) > 0) {
                            if (GameResources.saveExists(choice) && !playLevel(choice)) {
                                this.runFinished = true;
                                return;
                            }
                        }
                        break;
                    case 2:
                        showHighscores();
                        break;
                    case 3:
                        showSettings();
                        break;
                    case 4:
                        showHelp();
                        break;
                    case 5:
                        showAbout();
                        break;
                    case 6:
                        MenuScreen menu = ensureMenu();
                        // The menu icon is hidden while the dialog shows and restored afterward.
                        Sprites spr = MenuScreen.icon;
                        MenuScreen.icon = null;
                        menu.initMessage(GameResources.strings[45],
                                GameResources.strings[7],
                                GameResources.strings[4], true);
                        // Compares by reference, which works because showAndWait returns one of the
                        // string objects passed to initMessage.
                        if (menu.showAndWait() == GameResources.strings[7]) {
                            form.startTransition(0, null);
                            finished = true;
                        }
                        MenuScreen.icon = spr;
                        // If exit is declined, the next main menu opens on the first item.
                        menuState = 0;
                        break;
                }
                if (this.destroyed) {
                    this.runFinished = true;
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameScreen.showError(e.toString());
        }
        this.runFinished = true;
        destroyApp(true);
    }
    
    /**
     * Index 0 starts a new game; a positive index opens that save slot. Dropping menu and its icon
     * makes ensureMenu rebuild them after the level, and the score is submitted only after the
     * level is unloaded and the transition finished.
     */
    private boolean playLevel(int index) throws IOException {
        this.menu = null;
        MenuScreen.icon = null;
        GameScreen form = GameScreen.getInstance();
        form.startTransition(0, null);
        GameScreen.getInstance().resetLayout();
        // Load and run level.
        PlayScreen ui = PlayScreen.openSlot(index);
        form.prepareTransition(0, null);
        ui.start();
        if (this.destroyed) return false;
        form.startTransition(0, GameResources.strings[18]);
        ui.unloadLevel();
        // Flag 65536 on the finished PlayScreen adds the intro splash before scores are handled.
        if (ui.hasFlags(65536)) {
            new SplashScreen().startIntro();
        }
        form.prepareTransition(0, GameResources.strings[18]);
        submitScore(ui.getScore());
        return true;
    }
    
    /**
     * Needs sound to be set, which ensureMenu does; music plays only while option 0 is 0, and play
     * is skipped when this sound is already current.
     */
    private void updateSound() {
        if (GameResources.getOption(0) == 0 && !sound.isCurrent()) {
            sound.play(false);
        }
    }
    
    /**
     * Builds the menu only once per menu lifetime, with the loading message from strings[18] shown
     * while Menu.pak is read and cleared at the end. Each call, including cached ones, makes sure
     * the menu's Level has focus and restarts the music if needed.
     */
    private MenuScreen ensureMenu() throws IOException {
        GameScreen form = GameScreen.getInstance();
        if (menu == null) {
            form.showMessage(-1, 0, 3, GameResources.strings[18], true);
            // Load the game menu.
            GameResources resources = new GameResources();
            resources.load("/Menu.pak", true);
            Sprites sprites = resources.getSprite(0);
            Sprites cursor = resources.getSprite(2);
            byte[] data = resources.getData(1);
            sound = resources.getSound(3);
            sound.setLoopCount(-1);
            form.tick();
            // form.tick between the slow loading steps lets the screen update during loading.
            Entity.load((byte) 0, resources, true);
            form.tick();
            Level.loadLevelData();
            // The menu background is a Level read from data item 1 of Menu.pak, and it becomes
            // menu.overlay.
            Level reader = new Level(new ByteArrayInputStream(data), (byte) 0);
            reader.reset();
            menu = new MenuScreen();
            menu.setFlag(4, true);
            menu.itemHeight = GameScreen.fontHeight(1);
            menu.overlay = reader;
            MenuScreen.icon = sprites;
            MenuScreen.scrollArrow = cursor;
            form.showMessage(-1, 0, 1, null, true);
        }
        if (form.focusTarget != menu.overlay) form.setFocusTarget((Level) menu.overlay);
        updateSound();
        return menu;
    }
    
    private int showMainMenu() throws IOException {
        int ret;
        GameScreen.getInstance();
        MenuScreen menu = ensureMenu();
        menu.initList(null, menuLabels, GameResources.strings[20], GameResources.strings[7], true);
        menu.selectIndex(menuState);
        // Compares by reference with strings[20], which showAndWait returns when that button was
        // pressed; any other result returns menuLabels.length.
        if (menu.showAndWait() == GameResources.strings[20]) ret = menu.getSelectedIndex();
        else ret = menuLabels.length;
        return ret;
    }
    
    private void showHighscores() throws IOException {
        GameScreen.getInstance();
        MenuScreen form = ensureMenu();
        // Splits the flat pairs into two columns; with the defaults, row 0 becomes "1. ALPHA"
        // beside "900".
        String[] names = new String[scores.length / 2];
        String[] scoresCopy = new String[names.length];
        for (int i = 0; i < scoresCopy.length; i++) {
            names[i] = (i + 1) + ". " + scores[i * 2];
            scoresCopy[i] = scores[i * 2 + 1];
        }
        form.initTwoColumn(GameResources.strings[10],
                names, scoresCopy, null,
                GameResources.strings[3], true);
        form.showAndWait();
    }
    
    private void showSettings() throws IOException {
        GameScreen.getInstance();
        MenuScreen form = ensureMenu();
        int w = form.getAvailableWidth();
        // Even slots hold wrapped text, odd slots the sprite shown beside it.
        Object[] text = new Object[35];
        text[0] = GameScreen.wrapText(GameResources.strings[49], 0, w);
        text[2] = GameScreen.wrapText(GameResources.strings[50], 0, w);
        text[4] = GameScreen.wrapText(GameResources.strings[51], 0, w);
        text[6] = GameScreen.wrapText(GameResources.strings[52], 0, w);
        text[8] = GameScreen.wrapText(GameResources.strings[53], 0, w);
        text[10] = GameScreen.wrapText(GameResources.strings[54], 0, w);
        text[12] = GameScreen.wrapText(GameResources.strings[55], 0, w);
        text[14] = GameScreen.wrapText(GameResources.strings[56], 0, w);
        text[16] = GameScreen.wrapText(GameResources.strings[57], 0, w);
        text[18] = GameScreen.wrapText(GameResources.strings[58], 0, w);
        text[20] = GameScreen.wrapText(GameResources.strings[59], 0, w);
        text[22] = GameScreen.wrapText(GameResources.strings[60], 0, w);
        text[24] = GameScreen.wrapText(GameResources.strings[61], 0, w);
        text[26] = GameScreen.wrapText(GameResources.strings[62], 0, w);
        text[28] = GameScreen.wrapText(GameResources.strings[63], 0, w);
        text[30] = GameScreen.wrapText(GameResources.strings[64], 0, w);
        text[32] = GameScreen.wrapText(GameResources.strings[65], 0, w);
        text[34] = GameScreen.wrapText(GameResources.strings[66], 0, w);
        Sprite spr;
        spr = new Sprite(Entity.sheets[1]);
        spr.placeFrame(1, true, false);
        text[1] = spr;
        spr = new Sprite(Entity.sheets[0]);
        spr.placeFrame(0, true, false);
        text[3] = spr;
        spr = new Sprite(Entity.sheets[3]);
        spr.placeFrame(3, true, false);
        text[5] = spr;
        spr = new Sprite(Entity.sheets[2]);
        spr.placeFrame(2, true, false);
        text[7] = spr;
        spr = new Sprite(Entity.sheets[15]);
        spr.placeFrame(15, true, false);
        text[9] = spr;
        spr = new Sprite(Entity.sheets[7]);
        spr.placeFrame(7, true, false);
        text[11] = spr;
        spr = new Sprite(Entity.sheets[8]);
        spr.placeFrame(8, true, false);
        text[13] = spr;
        spr = new Sprite(Entity.sheets[5]);
        spr.placeFrame(5, true, false);
        text[15] = spr;
        spr = new Sprite(Entity.sheets[6]);
        spr.placeFrame(6, true, false);
        text[17] = spr;
        spr = new Sprite(Entity.sheets[11]);
        spr.placeFrame(11, true, false);
        text[19] = spr;
        spr = new Sprite(Entity.sheets[12]);
        spr.placeFrame(12, true, false);
        text[21] = spr;
        spr = new Sprite(Entity.sheets[9]);
        spr.placeFrame(9, true, false);
        text[23] = spr;
        spr = new Sprite(Entity.sheets[10]);
        spr.placeFrame(10, true, false);
        text[25] = spr;
        spr = new Sprite(Entity.sheets[13]);
        spr.placeFrame(13, true, false);
        text[27] = spr;
        spr = new Sprite(Entity.sheets[14]);
        spr.placeFrame(14, true, false);
        text[29] = spr;
        spr = new Sprite(Entity.sheets[4]);
        spr.placeFrame(4, true, false);
        text[31] = spr;
        // Slot 33 uses setFrames with 256 rather than placeFrame like the other sprites.
        spr = new Sprite(Entity.sheets[33]);
        spr.setFrames(null, 256, true);
        text[33] = spr;
        form.initMixed(GameResources.strings[48], text, null, GameResources.strings[3], true);
        form.showAndWait();
    }
    
    private void showAbout() throws IOException {
        GameScreen.getInstance();
        MenuScreen menu = ensureMenu();
        int w = menu.getAvailableWidth();
        // getAppProperty returns null for a missing attribute, and string concatenation then shows
        // the word null.
        String[] text = GameScreen.wrapText(GameResources.strings[2] + getAppProperty("Kiloo-version")
                + " (" + getAppProperty("Kiloo-src") + " build " + getAppProperty("MIDlet-Version") + ")" + "\n\n"
                + GameResources.strings[33], 0, w);
        menu.initScrollable(GameResources.strings[1], text, null, GameResources.strings[3],
                true);
        menu.showAndWait();
    }
    
    private void showHelp() throws IOException {
        GameScreen.getInstance();
        MenuScreen form = ensureMenu();
        form.initSelector(GameResources.strings[16], GameResources.strings[3], true);
        form.showAndWait();
    }
    
    /**
     * Type 0 starts or stops music by option 0, 1 applies the volume, 2 does nothing, and 3 asks
     * for confirmation, deletes every store and replays the other actions so sound follows the
     * reset options.
     */
    public final void onAction(int type) {
        switch (type) {
            case 0:
                if (GameResources.getOption(0) == 0) {
                    updateSound();
                } else SoundPlayer.stopCurrent();
                break;
            case 1:
                SoundPlayer.applyVolume();
                break;
            case 2:
                break;
            case 3: {
                MenuScreen menu;
                (menu = new MenuScreen()).initMessage(GameResources.strings[45],
                        GameResources.strings[36], GameResources.strings[4], true);
                if (menu.showAndWait() == GameResources.strings[36]) {
                    GameResources.deleteAllStores();
                    onAction(0);
                    onAction(1);
                    onAction(2);
                    onAction(4);
                }
            }
        }
    }
    
    private void submitScore(int score) throws IOException {
        // Only a score above the lowest entry asks for a name: insertScore places an equal score
        // below the existing entries, so it would not be added.
        if (score > Integer.parseInt(scores[scores.length - 1])) {
            GameScreen.getInstance();
            MenuScreen form = ensureMenu();
            int w = form.getAvailableWidth();
            String[] text = GameScreen.wrapText(GameResources.strings[11], 0, w);
            String defaultName = null;
            // The name last entered is offered as the default, when a row is recorded.
            if (lastScoreIndex >= 0) defaultName = scores[lastScoreIndex * 2];
            Sprites spr = MenuScreen.icon;
            MenuScreen.icon = null;
            form.initTextInput(null, text, defaultName, true);
            // When the prompt needs scrolling, it is first shown as a scrollable page, and the
            // input is then shown again without the text.
            if (form.isScrollable()) {
                form.initScrollable(null, text, GameResources.strings[5], null, true);
                form.showAndWait();
                form.initTextInput(null, null, defaultName, true);
            }
            form.showAndWait();
            MenuScreen.icon = spr;
            String name = form.getText();
            // The new row is remembered, saved with the table and shown right away.
            lastScoreIndex = insertScore(name, score);
            saveHighscores();
            showHighscores();
        }
    }
    
    private void loadHighscores() {
        String[] lines;
        // A stored table is used only when it has exactly 18 lines; otherwise the defaults are
        // copied so later inserts don't change DEFAULT_SCORES.
        if ((lines = GameResources.getLines("Highscores")) != null && lines.length == DEFAULT_SCORES.length) {
            scores = lines;
            lastScoreIndex = GameResources.getInt("LastHighscore", -1);
        } else {
            scores = new String[DEFAULT_SCORES.length];
            System.arraycopy(DEFAULT_SCORES, 0, scores, 0, scores.length);
            lastScoreIndex = -1;
        }
    }
    
    private void saveHighscores() {
        GameResources.setLines("Highscores", scores);
        GameResources.setInt("LastHighscore", lastScoreIndex);
        try {
            // A failed save is only printed; the updated table stays in memory for this session.
            GameResources.saveValues(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private int insertScore(String name, int score) {
        int i;
        // Walks up from past the last row while the row above scores lower. With the defaults and
        // score 650, i stops at 3 because CHARLIE's 700 is not lower; rows 3 to 7 then move down
        // one, INDIA drops off, and 650 becomes row 3, shown as "4.".
        for (i = scores.length / 2; i > 0 && Integer.parseInt(scores[(i - 1) * 2 + 1]) < score; i--);
        if (i < scores.length / 2) {
            for (int j = scores.length / 2 - 1; j > i; j--) {
                scores[j * 2] = scores[(j - 1) * 2];
                scores[j * 2 + 1] = scores[(j - 1) * 2 + 1];
            }
            scores[i * 2] = name;
            scores[i * 2 + 1] = String.valueOf(score);
            return i;
        }
        // Reached when i stayed at 9, meaning the score beat no row.
        return -1;
    }
    
}
