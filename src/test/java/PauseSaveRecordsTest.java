/*
 * Plays through the pause menu, saving, cheats, credits and unlocks, then checks the records by
 * starting the game again in a separate JVM. Records are file-backed through --rms file, so the
 * store cleared in start() and written by the game outlives this JVM for the child that test4
 * starts with the same user.home. Steps share one game in name order. test1 leaves a game in play
 * for test2 and test3, and test4 ends with the MIDlet destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Issue: pause menu and saved game, credits and unlocks, records kept between starts, the start-level cheat.
 * Records go to files under user.home (--rms file, as in the window start); the restart runs in a child JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSaveRecordsTest {
    @BeforeClass
    public static void start() throws Exception {
        deleteStores(new File(System.getProperty("user.home"), ".microemulator"));
        startWithFileRecords();
        // Headless is launched here rather than by GameHarness.start, so the harness's field is
        // set by hand.
        GameHarness.midlet = MIDletBridge.getCurrentMIDlet();
    }

    static void startWithFileRecords() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "176", "208",
                "AcornAvalanche", "--propertiesjad", new File("AcornAvalanche.jad").getAbsolutePath()});
        assertTrue("main menu", GameHarness.waitFor(PauseSaveRecordsTest::inMainMenu, 20000));
        Thread.sleep(300);  // the menu takes keys after a few frames
    }

    static void deleteStores(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) deleteStores(f);
        // Depth first: children are visited before the file's own name is checked. listFiles gives
        // null for a plain file, which ends the recursion there.
        if (dir.getName().equals("hs4.rs")) dir.delete();
    }

    static boolean inMainMenu() {
        return GameCanvas.gameState == 1 && MenuScreen.screen == 0;
    }

    /** Keys one by one; the new-game screen moves at most every 400 ms. */
    static void keys(int... codes) throws InterruptedException {
        for (int c : codes) {
            GameHarness.key(c);
            // A longer pause on screen 13 adds to key's own 200 ms, giving 500 ms per key, more
            // than the 400 ms between moves.
            Thread.sleep(MenuScreen.screen == 13 ? 300 : 100);
        }
    }

    static void type(String s) throws InterruptedException {
        // Each char goes as its own key code, so '*', '#' and the digits are sent as their
        // character values.
        for (char c : s.toCharArray()) keys(c);
    }

    static void newGame(int row) throws Exception {
        // Assumes the main-menu cursor rests on the new-game row.
        keys(-5);
        assertTrue(GameHarness.waitFor(() -> MenuScreen.screen == 13, 2000));
        for (int i = 0; i < row; i++) keys(-2);
        keys(-5);
        assertTrue("playing", GameHarness.waitFor(() -> GameCanvas.gameState == 7, 5000));
    }

    static void pauseThenRow(int row) throws Exception {
        keys(-7);
        assertTrue("pause menu", GameHarness.waitFor(() -> GameCanvas.gameState == 2 && MenuScreen.screen == 1, 2000));
        assertEquals("Resume, Save, Main menu, Exit", 4, MenuScreen.itemCount);
        // Rows below Resume: 1 Save, 2 Main menu, 3 Exit.
        for (int i = 0; i < row; i++) keys(-2);
        keys(-5);
    }

    @Test
    public void test1_pauseMenuSaveThenContinueRestoresModeLevelScoreAndRounds() throws Exception {
        assertEquals("no Continue row without a saved game", 7, MenuScreen.itemCount);
        newGame(1);  // hard game
        type("*#13");  // skip to level 2
        assertTrue(GameHarness.waitFor(() -> GameCanvas.gameState == 7 && GameCanvas.currentLevel == 2, 5000));
        pauseThenRow(0);  // Resume
        assertTrue(GameHarness.waitFor(() -> GameCanvas.gameState == 7, 2000));
        // Set straight in the statics so the save has values to restore that differ from a new
        // game.
        GameCanvas.score = 4321;  // a score and rounds left, as after some play
        GameCanvas.retryLimit = 3;
        pauseThenRow(1);  // Save
        assertTrue("saved flag", GameCanvas.savedGameExists);
        assertTrue("saved message flashes", MenuScreen.flashStart > 0);
        // The hint shows message 63, the text of the saved flash.
        assertEquals(GameCanvas.messages[63], GameCanvas.menuScreen.hint);
        // Opens without creating, so a missing store fails here rather than giving an empty one.
        RecordStore store = RecordStore.openRecordStore("hs4", false);
        byte[] rec = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("written on Save: hard, level 2 - 1, flag", "1 1 1", rec[184] + " " + rec[185] + " " + rec[190]);

        // After Save the cursor is still on Save, so one Down reaches Main menu.
        keys(-2, -5);  // Main menu
        assertTrue(GameHarness.waitFor(PauseSaveRecordsTest::inMainMenu, 2000));
        assertEquals("Continue row shown", 8, MenuScreen.itemCount);
        newGame(0);  // a normal game in between
        assertEquals(0, GameCanvas.score);
        pauseThenRow(2);
        assertTrue(GameHarness.waitFor(PauseSaveRecordsTest::inMainMenu, 2000));
        // Continue sits on row 1 now that a saved game exists.
        keys(-2, -5);  // Continue
        assertTrue(GameHarness.waitFor(() -> GameCanvas.gameState == 7, 5000));
        assertTrue("hard", GameCanvas.bonusRound);
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(4321, GameCanvas.score);
        assertEquals(3, GameCanvas.retryLimit);
    }

    @Test
    public void test2_cheatInTheMainMenuPicksTheStartLevel() throws Exception {
        pauseThenRow(2);
        assertTrue(GameHarness.waitFor(PauseSaveRecordsTest::inMainMenu, 2000));
        // The two digits after the cheat pick level 5 for the next new game.
        type("*#1305");
        newGame(0);
        assertFalse(GameCanvas.bonusRound);
        assertEquals(5, GameCanvas.currentLevel);
    }

    @Test
    public void test3_wonSpecialLevelEarnsACreditCheat00GivesFourRows3And5SpendTwoEach() throws Exception {
        // Played on from test2's level 5, the skip leads to the special level.
        type("*#13");  // level 5 done: the special level and its intro
        assertTrue(GameHarness.waitFor(() -> GameCanvas.gameState == 14 && GameCanvas.specialLevel, 5000));
        keys(-5);
        assertTrue(GameHarness.waitFor(() -> GameCanvas.gameState == 7, 2000));
        GameCanvas.targetsLeft = 0;  // its target reached: won when the next piece settles
        keys(-2);  // drop it
        assertTrue("won", GameHarness.waitFor(() -> GameCanvas.gameState == 5, 20000));
        // Waits until frameCounter passes 45 before fire, so the key comes after the win screen
        // has run a while.
        assertTrue(GameHarness.waitFor(() -> GameCanvas.frameCounter > 45, 5000));
        keys(-5);
        assertTrue(GameHarness.waitFor(() -> GameCanvas.gameState != 5, 2000));
        // bestLevel holds the credit count.
        assertEquals("a credit earned", 1, GameCanvas.bestLevel);

        assertTrue(GameHarness.waitFor(() -> GameCanvas.gameState == 7, 5000));
        pauseThenRow(2);
        assertTrue(GameHarness.waitFor(PauseSaveRecordsTest::inMainMenu, 2000));
        type("*#1300");
        assertEquals("00 gives credits", 4, GameCanvas.bestLevel);
        keys(-5);
        assertTrue(GameHarness.waitFor(() -> MenuScreen.screen == 13, 2000));
        assertTrue("rows 3 and 5 offered", MenuScreen.itemEnabled[3] && MenuScreen.itemEnabled[5]);
        // Each unlock spends 2 credits, 4 to 2 and then 2 to 0. Once bought, a row is disabled and
        // the game's row enabled.
        keys(-2, -2, -5);  // row 3 (row 2 is skipped while locked)
        assertTrue("catch game unlocked", MenuScreen.itemEnabled[2] && !MenuScreen.itemEnabled[3]);
        assertEquals(2, GameCanvas.bestLevel);
        keys(-2, -2, -2, -5);  // rows 1, 2, then 3 and 4 skipped, 5
        assertTrue("board game unlocked", MenuScreen.itemEnabled[4] && !MenuScreen.itemEnabled[5]);
        assertEquals(0, GameCanvas.bestLevel);
    }

    @Test
    public void test4_recordsSurviveARestart() throws Exception {
        keys(-5);  // row 0: a normal game after the Save, ended with a table score
        assertTrue(GameHarness.waitFor(() -> GameCanvas.gameState == 7, 5000));
        GameCanvas.score = 4500;
        // Fills rows 0 to 3 of columns 2 to 17 with value 15. The wait below gives the game up to
        // 20 s to end and ask for a name.
        for (int c = 2; c < 18; c++) for (int r = 0; r < 4; r++) GameCanvas.boardCells[c][r][0] = 15;  // pile at the top
        assertTrue("name entry", GameHarness.waitFor(() -> GameCanvas.gameState == 13, 20000));
        keys('2', -5);
        assertTrue(GameHarness.waitFor(PauseSaveRecordsTest::inMainMenu, 2000));
        // 4500 lands in slot 3 of the normal table.
        assertEquals("A.......", GameCanvas.names[3]);
        type("*#1300");  // 4 credits to keep
        // With Continue shown, five Downs reach Options. Then Down moves to the music-track row,
        // fire steps it, and Back leaves.
        keys(-2, -2, -2, -2, -2, -5, -2, -5, -7);  // Options: music track to the second
        assertEquals(1, GameCanvas.optionValues[1]);
        assertTrue(GameHarness.waitFor(PauseSaveRecordsTest::inMainMenu, 2000));
        newGame(0);
        pauseThenRow(3);  // Exit, then confirm: records written
        assertTrue(GameHarness.waitFor(() -> MenuScreen.screen == 20, 2000));
        keys(-5);
        assertTrue(GameHarness.waitFor(GameHarness::destroyed, 5000));

        // The child uses the same java, class path and user.home, so it reads the record files
        // just written.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                Restart.class.getName()).redirectErrorStream(true).start();
        String result = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
        // Keeps the last RESTART line. Other output, with errors merged in, is ignored.
        for (String line; (line = out.readLine()) != null; ) if (line.startsWith("RESTART ")) result = line;
        child.waitFor();
        assertEquals("RESTART music 1, A....... 4500, credits 4 true true, Continue 8: hard level 2 score 4321 rounds 3",
                result);
    }

    /** The second start: reads the records, continues the saved game, prints what it found. */
    public static class Restart {
        public static void main(String[] args) throws Exception {
            startWithFileRecords();
            String s = "RESTART music " + GameCanvas.optionValues[1] + ", " + GameCanvas.names[3] + " "
                    + GameCanvas.highScores[3] + ", credits " + GameCanvas.bestLevel + " " + MenuScreen.itemEnabled[2]
                    + " " + MenuScreen.itemEnabled[4] + ", Continue " + MenuScreen.itemCount;
            // Row 1 is Continue. The line is printed only after the saved game loads, so it holds
            // both the records and the restored play.
            keys(-2, -5);
            GameHarness.waitFor(() -> GameCanvas.gameState == 7, 5000);
            System.out.println(s + ": " + (GameCanvas.bonusRound ? "hard" : "normal") + " level "
                    + GameCanvas.currentLevel + " score " + GameCanvas.score + " rounds " + GameCanvas.retryLimit);
            // Ends the child JVM so the parent's read loop and waitFor return.
            System.exit(0);
        }
    }
}
