/*
 * Walks one running game through its menus with raw key presses, asserting on the statics of
 * GameCanvas, MenuScreen and MusicPlayer after each step. The helpers build on each other: press
 * holds a key until a condition holds, row and choose move the cursor and fire, and back presses
 * Back until a screen shows. Steps run in name order and share the game started in start(), so
 * each must leave the game where the next expects it. Most leave it in the main menu, while d
 * leaves a game in play for e.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue: the menus. Help pages, high-score tables and their reset, statistics, options (also from
 * play) and sound. One game for all steps, in name order; each step starts where the last ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        // Twenty seconds covers the splash, loading and title before the main menu.
        assertTrue("main menu", GameHarness.waitFor(() -> GameCanvas.gameState == 1 && MenuScreen.screen == 0, 20000));
    }

    /** Holds a key until the condition holds (at most 3 s), then releases it. */
    static void press(int code, BooleanSupplier until) throws InterruptedException {
        // In the in-game menu a soft key pressed before the menu's delay runs out is dropped.
        if (GameCanvas.gameState == 2) GameHarness.waitFor(() -> GameCanvas.menuScreen.actionDelay == 0, 1000);
        // The key stays down while until is polled, so a slow condition can let the game see it
        // held for several frames.
        GameHarness.display().keyPressed(code);
        boolean held = GameHarness.waitFor(until, 3000);
        GameHarness.display().keyReleased(code);
        // Asserts only after the release, so a failed wait never leaves the key down for the next
        // step.
        assertTrue("after key " + code, held);
        Thread.sleep(60);
    }

    static void row(int row) throws InterruptedException {
        while (MenuScreen.cursor != row) {
            int from = MenuScreen.cursor;
            // Each press ends as soon as the cursor leaves its row, and the loop repeats until the
            // cursor stands on the target. Rows the menu skips cost no extra press.
            press(DOWN, () -> MenuScreen.cursor != from);
        }
    }

    /** Cursor down to the row, fire, wait for the screen. */
    static void choose(int row, int screen) throws InterruptedException {
        row(row);
        press(FIRE, () -> MenuScreen.screen == screen);
    }

    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // Waits for n separate changes of frameCounter, each within 1 s, so frames(10) lasts
            // at least ten game ticks.
            int f = GameCanvas.frameCounter;
            assertTrue("game loop runs", GameHarness.waitFor(() -> GameCanvas.frameCounter != f, 1000));
        }
    }

    static void assertStopped() throws InterruptedException {
        int frame = GameCanvas.frameCounter;
        // A running loop would step frameCounter within 300 ms, so no change in that time counts
        // as stopped.
        Thread.sleep(300);
        assertEquals("game loop stopped", frame, GameCanvas.frameCounter);
    }

    static int fallRate() {
        // Fixed point with 8 fraction bits: whole 2 and frac 128 give 2 * 256 + 128 = 640.
        return (GameCanvas.fallRateWhole << 8) + GameCanvas.fallRateFrac;
    }

    /** Back until the screen shows. */
    static void back(int screen) throws InterruptedException {
        while (MenuScreen.screen != screen) {
            int from = MenuScreen.screen;
            // One Back per screen level, each ending when the screen changes, until the target
            // shows.
            press(BACK, () -> MenuScreen.screen != from);
        }
    }

    /** The screen's pixels once its text is drawn (a paint that meets the game's own is skipped). */
    static int[] shown() throws InterruptedException {
        int[] rgb = new int[GameHarness.WIDTH * GameHarness.HEIGHT];
        assertTrue("text drawn", GameHarness.waitFor(() -> {
            // Repaints on every poll, because a paint that meets the game's own can come out
            // without text. It succeeds once any pixel has this exact colour, with alpha ignored.
            GameHarness.paint().getRGB(rgb, 0, GameHarness.WIDTH, 0, 0, GameHarness.WIDTH, GameHarness.HEIGHT);
            return Arrays.stream(rgb).anyMatch(c -> (c & 0xFFFFFF) == 16768768);
        }, 2000));
        return rgb;
    }

    static int trackState(int track) throws Exception {
        // players is private to MusicPlayer, so reflection reads the array, and track indexes it
        // directly.
        Field players = MusicPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(null))[track].getState();
    }

    @Test
    public void a_helpPagesAndAboutOpenFromTheirRowsAndScroll() throws Exception {
        choose(1, 2);  // Help (Continue is hidden: no saved game)
        // Each entry is {screen to go back to, row to choose, screen expected}. For example, {3,
        // 1, 5} goes back to screen 3, fires row 1 and waits for screen 5. Screen 3 is itself a
        // menu over pages 4 to 6, so it skips the read-only checks.
        int[][] pages = {{2, 0, 3}, {3, 0, 4}, {3, 1, 5}, {3, 2, 6}, {2, 1, 67}, {2, 2, 8}, {2, 3, 7}};
        for (int[] p : pages) {
            back(p[0]);
            choose(p[1], p[2]);
            if (p[2] == 3) continue;
            assertEquals("read-only page " + p[2], 2, MenuScreen.lineType);
            assertTrue("text on page " + p[2], MenuScreen.itemCount > 3 && MenuScreen.lines[1].length() > 0);
        }
        // The longest page (4): down scrolls to its last line, up back to the top.
        back(2);
        choose(0, 3);
        choose(0, 4);
        int last = MenuScreen.itemCount - 1;
        // One held press: the wait ends only when the cursor reaches the last line, so the key may
        // repeat down through the page.
        press(DOWN, () -> MenuScreen.cursor == last);
        assertTrue("scrolled", MenuScreen.scrollTarget < 0);
        // scrollTarget changes at once, while scrollPos reaches it over later frames, so the drawn
        // position is awaited on its own.
        assertTrue("drawn scrolled", GameHarness.waitFor(() -> MenuScreen.scrollPos == MenuScreen.scrollTarget, 2000));
        press(UP, () -> MenuScreen.cursor == 0);
        assertEquals("back at the top", 0, MenuScreen.scrollTarget);
        back(0);
        choose(5, 11);
        assertEquals("About: read-only", 2, MenuScreen.lineType);
        back(0);
    }

    @Test
    public void b_highScoreTablesShowTheirSlotsAndResetAfterConfirmation() throws Exception {
        choose(2, 14);
        String[] best = {"5000", "10000", "500"};  // top of each table: slot 4 (normal), 9 (hard), 14 (catch)
        for (int t = 0; t < 3; t++) {
            // Rows 0 to 2 all open screen 21. MenuScreen.level tells which table it shows, one
            // more than the row.
            choose(t, 21);
            assertEquals("table " + t, t + 1, MenuScreen.level);
            assertEquals("name without its dots", "XXX", MenuScreen.lines[1]);
            assertEquals("best score first", best[t], MenuScreen.lines[2]);
            back(14);
        }
        // Set directly so the reset has something to undo; the slot's default is 5000, as checked
        // in the loop above.
        GameCanvas.highScores[4] = 77777;  // a score a player would need a long game for
        choose(3, 66);
        back(14);  // "No"
        assertEquals("kept without confirmation", 77777, GameCanvas.highScores[4]);
        choose(3, 66);
        // Fire on the confirmation screen 66 resets the tables and returns to 14.
        press(FIRE, () -> MenuScreen.screen == 14);
        assertEquals("reset", 5000, GameCanvas.highScores[4]);
        choose(0, 21);
        assertEquals("table shows the reset score", "5000", MenuScreen.lines[2]);
        back(0);
    }

    @Test
    public void c_statisticsPagesShowTheNormalAndTheHardGame() throws Exception {
        // Play statistics a player gathers over many games
        GameCanvas.bestLevelReached = 12;
        GameCanvas.piecesDropped = 345;
        GameCanvas.longestGameMs = 3725000L;
        GameCanvas.totalPlayMs = 7200000L;
        GameCanvas.bestBonusLevel = 3;
        GameCanvas.bonusPiecesDropped = 40;
        GameCanvas.longestBonusGameMs = 65000L;
        GameCanvas.totalBonusPlayMs = 90000L;
        choose(3, 9);
        // Screen 1000 serves both pages, and level 1 or 2 chooses which numbers it shows.
        choose(0, 1000);
        assertEquals("normal game", 1, MenuScreen.level);
        int[] normal = shown();
        back(9);
        press(DOWN, () -> MenuScreen.cursor != 0);
        // Row 1 of screen 9 cannot be chosen, so one Down lands on row 2.
        assertEquals("row 1 is skipped", 2, MenuScreen.cursor);
        press(FIRE, () -> MenuScreen.screen == 1000);
        assertEquals("hard game", 2, MenuScreen.level);
        // Compares whole-screen pixels, since the two pages differ in the numbers drawn from the
        // statistics set above.
        assertFalse("other numbers", Arrays.equals(normal, shown()));
        back(9);
        back(0);
    }

    @Test
    public void d_optionsCycleTheirChoicesKeepThemAndOpenFromPlay() throws Exception {
        choose(4, 10);
        assertEquals("sound, music track, speed, hints", 4, MenuScreen.itemCount);
        for (int r = 0; r < 4; r++) {
            row(r);
            int row = r, n = GameCanvas.menuScreen.optionCounts[r];
            for (int k = 1; k <= n; k++) {
                // Each fire steps the value by one and wraps. With n = 3 the values go 1, 2, then
                // 0, so every option ends the loop back at 0.
                int expect = k % n;
                press(FIRE, () -> GameCanvas.optionValues[row] == expect);
            }
        }
        // The cursor is still on row 3 after the loop.
        press(FIRE, () -> GameCanvas.optionValues[3] == 1);  // hints off
        press(UP, () -> MenuScreen.cursor == 0);
        press(FIRE, () -> GameCanvas.optionValues[0] == 1);  // sound: music
        back(0);
        choose(4, 10);
        // All values were 0 after the loop, so only sound and hints, set just above, are 1.
        assertArrayEquals("kept", new byte[] {1, 0, 0, 1}, GameCanvas.optionValues);
        back(0);

        choose(0, 13);
        press(FIRE, () -> GameCanvas.gameState != 1);  // normal game
        assertTrue("playing", GameHarness.waitFor(() -> GameCanvas.gameState == 7, 5000));
        int tempo = GameCanvas.tempo;
        // Expected rate is speedFactors[speed] * tempo / 4 in fallRate()'s units. Speed is 0 here
        // because the loop reset it.
        assertEquals("normal speed", GameCanvas.speedFactors[0] * tempo / 4, fallRate());
        // In play the left soft key opens the in-game menu, gameState 2, and the wait requires it
        // to show options screen 10 directly.
        press(LEFT_SOFT, () -> GameCanvas.gameState == 2 && MenuScreen.screen == 10);
        row(2);
        press(FIRE, () -> GameCanvas.optionValues[2] == 1);
        assertEquals("fall rate of the new speed", GameCanvas.speedFactors[1] * tempo / 4, fallRate());
        // Guards against the two factors giving the same rate, which would let the check above
        // pass with no change.
        assertTrue("another rate", GameCanvas.speedFactors[0] * tempo / 4 != fallRate());
        press(BACK, () -> GameCanvas.gameState == 7);
    }

    @Test
    public void e_soundPlaysRequestedTracksOffSilencesHidingAndPausingStopGameAndMusic() throws Exception {
        assertNotNull("made while loading", GameCanvas.musicPlayer);
        // Music tracks start at index 18, offset by the music-track option, which is 0 after d.
        int music = 18 + GameCanvas.optionValues[1];
        assertTrue("the game's music started", GameHarness.waitFor(() -> MusicPlayer.playing && MusicPlayer.currentTrack == music, 3000));
        assertEquals(Player.STARTED, trackState(music));

        press(LEFT_SOFT, () -> GameCanvas.gameState == 2);
        row(0);  // the options screen keeps its cursor while it stays the menu's screen
        press(FIRE, () -> GameCanvas.optionValues[0] == 2);  // sound off
        press(BACK, () -> GameCanvas.gameState == 7);
        // Ten frames give the game loop time to act on the new sound value.
        frames(10);
        assertFalse("silent", MusicPlayer.playing);
        // Off leaves the track PREFETCHED rather than closing it.
        assertEquals(Player.PREFETCHED, trackState(music));

        press(LEFT_SOFT, () -> GameCanvas.gameState == 2);
        // Two fires get back to music, because the value wraps from 2 to 0 and then goes 0 to 1.
        press(FIRE, () -> GameCanvas.optionValues[0] == 0);
        press(FIRE, () -> GameCanvas.optionValues[0] == 1);  // music again
        press(BACK, () -> GameCanvas.gameState == 7);
        assertTrue("music again", GameHarness.waitFor(() -> MusicPlayer.playing && MusicPlayer.currentTrack == music, 3000));

        // The host shows another screen (a call) over the game, then the game again.
        GameHarness.display().setCurrent(new Form("Call"));
        assertTrue("game and music paused", GameHarness.waitFor(() -> GameCanvas.suspended && !MusicPlayer.playing, 3000));
        assertEquals(Player.PREFETCHED, trackState(music));
        assertStopped();
        // Calls startApp as the host would on return. The game resumes into the pause menu with
        // the music still off until Resume.
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("back in the pause menu", GameHarness.waitFor(() -> !GameCanvas.suspended && GameCanvas.gameState == 2 && MenuScreen.screen == 1, 3000));
        assertFalse(MusicPlayer.playing);
        press(FIRE, () -> GameCanvas.gameState == 7);  // Resume
        // The host pauses the MIDlet.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(GameCanvas.suspended);
        assertStopped();
    }
}
