/*
 * Plays the falling-block game in one emulator, with tests run in name order, each continuing from
 * where the previous one left the game. A daemon thread samples nextState every 5 ms while the
 * game is in state 7 and records it in seenPlay. Tests clear that set before a stretch of play and
 * then check which play sub-states occurred. playUntil keeps play moving by fast-dropping each new
 * piece, while other tests set GameCanvas statics to skip long play, or reach private methods by
 * reflection while the menu is showing. The lost game's test also reads the saved score table back
 * from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue: the falling-block game, played from the main menu with keys. The steps run in order in
 * one emulator and each continues from where the previous one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FallingBlockGameTest {
    /** Play sub-states (nextState in state 7) seen since the last clear. */
    static final Set<Integer> seenPlay = ConcurrentHashMap.newKeySet();

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        assertTrue("main menu", GameHarness.waitFor(() -> GameCanvas.gameState == 1 && MenuScreen.screen == 0, 20000));
        // The thread is a daemon so that it never keeps the JVM alive. It writes the concurrent
        // set while the test thread reads and clears it. Because it samples only every 5 ms, a
        // sub-state shorter than that can be missed.
        Thread watcher = new Thread(() -> {
            while (true) {
                if (GameCanvas.gameState == 7) seenPlay.add(GameCanvas.nextState);
                try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
    }

    /** A key on a menu screen, after the menu's short guard against repeated keys. */
    static void menuKey(int code) throws Exception {
        Thread.sleep(300);
        GameHarness.key(code);
    }

    /** Main menu: the start-level code *#13 with two digits (null: none), New game, then row 0 (normal). */
    static void newGame(String level) throws Exception {
        // Each character is sent as its character code: '*', '#', '1', '3', then the two digits of
        // the level.
        if (level != null) for (char c : ("*#13" + level).toCharArray()) menuKey(c);
        menuKey(-5);
        assertTrue("new game screen", GameHarness.waitFor(() -> MenuScreen.screen == 13, 2000));
        // The second fire picks row 0 of the new-game screen.
        menuKey(-5);
    }

    /** Fast-drops each piece as it enters until the condition holds. */
    static boolean playUntil(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // Returns false on timeout rather than failing, so the caller's assertion can report
            // its own message.
            if (System.currentTimeMillis() > end) return false;
            // Presses down only while a piece is entering (nextState 1) and fastDrop is not yet
            // set, so each piece gets a single press.
            if (GameCanvas.gameState == 7 && GameCanvas.nextState == 1 && !GameCanvas.fastDrop) GameHarness.key(-2);
            else Thread.sleep(20);
        }
        return true;
    }

    /** The in-play code *#13. */
    static void skipCode() throws Exception {
        // The same code typed during play moves straight on to the next level, which test d uses
        // twice.
        for (char c : "*#13".toCharArray()) GameHarness.key(c);
    }

    @Test
    public void a_levelClearedAndNextSetUp() throws Exception {
        newGame(null);
        assertTrue("level intro", GameHarness.waitFor(() -> GameCanvas.gameState == 4 && GameCanvas.showingLevelIntro, 3000));
        assertEquals(1, GameCanvas.currentLevel);
        // The level's target count is the unsigned byte at gameData[0][0]; level 2's comes from
        // gameData[0][1].
        assertEquals("targets from gamedata.bin", GameCanvas.gameData[0][0] & 0xff, GameCanvas.targetsLeft);
        assertTrue("a piece enters", GameHarness.waitFor(() -> GameCanvas.gameState == 7 && GameCanvas.nextState == 1, 3000));
        int column = GameCanvas.boardColumn;
        GameHarness.key(-4);
        // A piece spans two cells, so each step right or left moves boardColumn by 2.
        assertEquals("right", column + 2, GameCanvas.boardColumn);
        GameHarness.key(-3);
        assertEquals("left", column, GameCanvas.boardColumn);

        seenPlay.clear();
        GameCanvas.targetsLeft = 4;  // the level's targets nearly counted down, as late in a level
        assertTrue("level 2 set up", playUntil(() -> GameCanvas.gameState == 4 && GameCanvas.currentLevel == 2, 60000));
        // The required sub-states are 0, 1, 2, 3, 4 and 14.
        assertTrue("landed, settled, matched, removed, cleared: " + seenPlay, seenPlay.containsAll(Arrays.asList(0, 1, 2, 3, 4, 14)));
        assertTrue("scored", GameCanvas.score > 0);
        assertEquals(GameCanvas.gameData[0][1] & 0xff, GameCanvas.targetsLeft);
        assertEquals("empty board", 0, GameCanvas.blockCount);
    }

    @Test
    public void b_lostGameGoesToNameEntryAndTheTableIsSaved() throws Exception {
        // Level 2's intro is showing: a board filled up to the second row of non-matching blocks
        // (colour 7), and a score that beats the whole normal table.
        int n = 0;
        // Rows 1-10 each get eight blocks at x 2, 4, up to 16, which makes 80 two-cell blocks of
        // colour 7. That colour never matches, so the next piece has no room.
        for (int y = 1; y < 11; y++) {
            for (int x = 2; x < 18; x += 2, n++) {
                GameCanvas.blockX[n] = x;
                GameCanvas.blockY[n] = y;
                GameCanvas.blockColor[n] = 7;
                GameCanvas.boardCells[x][y][0] = GameCanvas.boardCells[x + 1][y][0] = 7;
            }
        }
        GameCanvas.firstBlock = GameCanvas.blockCount = n;
        // A score one above slot 4, the top of the normal table (slots 0-4), so it must rank first
        // there.
        int score = GameCanvas.highScores[4] + 1, oldTop = GameCanvas.highScores[4];
        GameCanvas.score = score;
        assertEquals("still the intro", 4, GameCanvas.gameState);

        // The game-over state clears the board before name entry begins.
        assertTrue("game over", GameHarness.waitFor(() -> GameCanvas.gameState == 12, 20000));
        assertEquals("board cleared first", 0, GameCanvas.blockCount);
        assertTrue("name entry", GameHarness.waitFor(() -> GameCanvas.gameState == 13, 5000));
        assertEquals("top of the normal table", 5, GameCanvas.rankCount);
        for (int key : new int[] {'2', '2', '4', -7, '3'}) GameHarness.key(key);  // B, g deleted, d
        GameHarness.key(-5);
        assertTrue("menu back", GameHarness.waitFor(() -> GameCanvas.gameState == 1 && MenuScreen.screen == 0, 2000));
        assertEquals("Bd......", GameCanvas.names[4]);
        assertEquals(score, GameCanvas.highScores[4]);
        assertEquals("old top moved down", oldTop, GameCanvas.highScores[3]);

        RecordStore store = RecordStore.openRecordStore("hs4", false);
        byte[] rec = store.getRecord(1);
        store.closeRecordStore();
        // The record has a 4-byte header followed by 12-byte entries, so slot 4 starts at 52. Each
        // entry holds an 8-byte name followed by the score.
        int at = 4 + 4 * 12;
        assertEquals("saved name", "Bd......", new String(rec, at, 8));
        // The score is stored little-endian. Masking each byte with 0xff stops sign extension when
        // a byte is above 127.
        assertEquals("saved score", score, (rec[at + 8] & 0xff) | (rec[at + 9] & 0xff) << 8 | (rec[at + 10] & 0xff) << 16 | (rec[at + 11] & 0xff) << 24);
    }

    /** A bonus piece of shape 4 or 5 falls half again as fast as one of shape 3. */
    @Test
    public void bb_bonusPiecesOfShapes4And5FallFaster() throws Exception {
        // at the menu: no piece falls
        Method tick = GameCanvas.class.getDeclaredMethod("tickFallTimer", boolean.class);
        tick.setAccessible(true);
        // Sets a fall rate of 2.0. Each tick adds the rate to the accumulator, which is zeroed per
        // shape, so shape 3 adds 2 while shapes 4 and 5 add 3, half again as much.
        GameCanvas.fallRateWhole = 2;
        GameCanvas.fallRateFrac = 0;
        for (int shape = 3; shape <= 5; shape++) {
            GameCanvas.bonusPieceType = shape;
            GameCanvas.fallAccumWhole = GameCanvas.fallAccumFrac = 0;
            tick.invoke(GameHarness.canvas(), false);
            assertEquals("shape " + shape, shape == 3 ? 2 : 3, GameCanvas.fallAccumWhole);
        }
    }

    static void put(int x, int y, int colour) {
        // Appends a block at the end of the list and marks both of its cells, x and x + 1, in row
        // y.
        int i = GameCanvas.blockCount++;
        GameCanvas.blockX[i] = x;
        GameCanvas.blockY[i] = y;
        GameCanvas.blockColor[i] = colour;
        GameCanvas.boardCells[x][y][0] = GameCanvas.boardCells[x + 1][y][0] = colour;
    }

    /**
     * The settled board of a special level of kind 1: its special blocks (13) on rows 9 and 10, and groups of four
     * of colours 1 and 2 on row 8 that touch them more than twelve times. The scan and the clearing take them all.
     */
    @Test
    public void bc_groupsTouchingManySpecialBlocksClearThem() throws Exception {
        // at the menu: no piece falls
        for (int x = 2; x < 18; x++) for (int y = 0; y < 11; y++) GameCanvas.boardCells[x][y][0] = 0;
        GameCanvas.blockCount = 0;
        // Row 10's special blocks start at x 3 and row 9's at x 2, so the two rows are offset by
        // one cell.
        for (int k = 1; k <= 8; k++) put(2 * k + 1, 10, 13);
        for (int k = 1; k <= 8; k++) put(2 * k, 9, 13);
        // Four colour-1 blocks fill x 3-10 of row 8. Colour 2 fills x 11-16 of row 8, plus one
        // block at (14,7) above them.
        put(3, 8, 1); put(5, 8, 1); put(7, 8, 1); put(9, 8, 1);
        put(11, 8, 2); put(13, 8, 2); put(15, 8, 2); put(14, 7, 2);
        // Resets the counters, since both steps add to them.
        GameCanvas.matchCount = GameCanvas.pendingClearCount = 0;
        Object canvas = GameHarness.canvas();
        // Runs the scan and then the marking, each given the current block count.
        for (String step : new String[] {"scanMatches", "markMatches"}) {
            Method method = GameCanvas.class.getDeclaredMethod(step, int.class);
            method.setAccessible(true);
            method.invoke(canvas, GameCanvas.blockCount);
        }
        assertEquals("two groups", 2, GameCanvas.matchCount);
        assertEquals("special block under colour 1 cleared", -1, GameCanvas.boardCells[8][9][0]);
        assertEquals("special block under colour 2 cleared", -1, GameCanvas.boardCells[14][9][0]);
        assertEquals("row 10 untouched", 13, GameCanvas.boardCells[3][10][0]);
        // Leaves no blocks behind for the next test.
        GameCanvas.blockCount = 0;
    }

    @Test
    public void c_bonusSequenceFromLevel4() throws Exception {
        // Starts a new game at level 4 through the start-level code.
        newGame("04");
        assertTrue("level 4", GameHarness.waitFor(() -> GameCanvas.gameState == 7 && GameCanvas.currentLevel == 4, 5000));
        seenPlay.clear();
        GameCanvas.bonusCooldown = 0;  // as after the level's first big match
        // Playing on reaches the hint screen (16), with nextState 9 waiting behind it.
        assertTrue("hint screen 16", playUntil(() -> GameCanvas.gameState == 14 && MenuScreen.screen == 16, 20000));
        assertEquals("foxy", 9, GameCanvas.nextState);
        menuKey(-5);
        assertTrue("bonus piece", GameHarness.waitFor(() -> GameCanvas.nextState == 12, 3000));
        // The bonus sequence is over once a normal piece enters and foxyActive is false.
        assertTrue("bonus ended, next piece: " + seenPlay, GameHarness.waitFor(() -> GameCanvas.nextState == 1 && !GameCanvas.foxyActive, 20000));
        assertTrue("foxy appears, bonus piece, foxy leaves or dice: " + seenPlay, seenPlay.containsAll(Arrays.asList(9, 11, 12, 4))
                && (seenPlay.contains(10) || seenPlay.contains(16)));
    }

    @Test
    public void d_specialLevelWon() throws Exception {
        // The first code moves from level 4 to 5; the second opens a special level, whose intro
        // screen is 31 plus its kind.
        skipCode();
        assertTrue("level 5", GameHarness.waitFor(() -> GameCanvas.gameState == 7 && GameCanvas.currentLevel == 5, 5000));
        skipCode();
        assertTrue("special level intro", GameHarness.waitFor(() -> GameCanvas.gameState == 14, 3000));
        assertTrue(GameCanvas.specialLevel);
        assertEquals(31 + GameCanvas.specialLevelKind, MenuScreen.screen);
        menuKey(-5);
        assertTrue("special level play", GameHarness.waitFor(() -> GameCanvas.gameState == 7, 2000));
        // Records the credit count, so that the reward for the win can be checked.
        int credits = GameCanvas.bestLevel;
        GameCanvas.targetsLeft = 0;  // its targets met
        assertTrue("won", playUntil(() -> GameCanvas.gameState == 5, 20000));
        // Fire is pressed inside the poll until the game leaves state 5. The lambda swallows
        // InterruptedException because BooleanSupplier cannot throw it.
        assertTrue("after the message", GameHarness.waitFor(() -> { try { GameHarness.key(-5); } catch (InterruptedException e) { } return GameCanvas.gameState != 5; }, 5000));
        assertEquals("a credit", credits + 1, GameCanvas.bestLevel);
        // After the special level, the game goes on to level 6, which is a normal level.
        assertTrue("level 6", GameHarness.waitFor(() -> GameCanvas.gameState == 4 && GameCanvas.currentLevel == 6 && !GameCanvas.specialLevel, 2000));
    }

    /** The bonus piece after special acorns (nextState 8) is steered; it covers boardColumn and the cell right of it. */
    @Test
    public void e_steeredBonusPieceStopsAtFilledCellsAndTheWall() throws Exception {
        GameCanvas.bonusPieceEarned = true;  // as when special acorns were cleared beside a match
        assertTrue("steered bonus piece", playUntil(() -> GameCanvas.nextState == 12, 15000));
        int column = GameCanvas.boardColumn;
        // Fills the column left of the piece in every row except the last.
        for (int y = 0; y < ScreenLayout.boardRows - 1; y++) GameCanvas.boardCells[column - 1][y][0] = 7;
        GameHarness.key(-3);
        assertEquals("no move onto the filled column at its left", column, GameCanvas.boardColumn);
        // Presses right at most five times, stopping if the bonus piece lands first.
        for (int i = 0; i < 5 && GameCanvas.nextState == 12; i++) GameHarness.key(-4);
        // The piece's right cell must then stop against the wall.
        assertEquals("last column left of the right wall", ScreenLayout.boardCols - 5, GameCanvas.boardColumn);
    }
}
