/*
 * Drives the board game from the main menu through one harness, with the tests run in name order
 * so that each one continues from the state the last one left. Test a unlocks the game with
 * credits and plays one move and the computer's answer. Test b finishes that same game. Tests c
 * and d start new games from the menu, and test e calls the computer's search directly while the
 * menu is showing. The board array is the running game's own, so the cells written here are the
 * cells it plays on. The shown values are 3 for the first side, -3 for the other, 0 for empty, -4
 * for blocked, and -1 and 1 for copy and jump targets once a piece is chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue: the board game (state 10), from the main menu through screens 13 and 19: moves that copy
 * or jump and take over, the computer's answer, turns between two players, and the endings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardGameTest {
    /**
     * This shares GameCanvas.board's array. The comments give cells as (x, y), while the array is
     * indexed [y][x], so (7,8) is board[8][7].
     */
    static int[][] board = GameCanvas.board;

    @BeforeClass
    public static void start() throws Exception {
        // Starts the game once for the whole class. Every test depends on the state that the
        // earlier tests left behind.
        GameHarness.start();
        assertTrue("main menu", GameHarness.waitFor(() -> GameCanvas.gameState == 1 && MenuScreen.screen == 0, 20000));
    }

    static void keys(int... codes) throws Exception {
        for (int k : codes) GameHarness.key(k);
    }

    static void menuRow(int row) throws Exception {
        // Presses down (-2) at most six times. A row that is not reached fails the assertion
        // instead of looping forever, and fire (-5) then opens that row.
        for (int i = 0; i < 6 && MenuScreen.cursor != row; i++) GameHarness.key(-2);
        assertEquals(row, MenuScreen.cursor);
        GameHarness.key(-5);
    }

    /** New game, board game row, then one player (row 0) or two (row 1); the intro, then the first turn. */
    static void newBoardGame(int players) throws Exception {
        assertTrue(GameHarness.waitFor(() -> GameCanvas.menuScreen.actionDelay == 0, 1000));  // the menu takes keys after a few frames
        // Fire on the main menu's row 0 opens the new-game screen.
        GameHarness.key(-5);
        assertEquals("new game", 13, MenuScreen.screen);
        // Row 4 of screen 13 is the board game, which test a has already unlocked.
        menuRow(4);
        assertEquals("board game setup", 19, MenuScreen.screen);
        // The player count doubles as the row index: row 0 is one player, row 1 is two.
        menuRow(players);
        assertTrue("intro", GameHarness.waitFor(() -> GameCanvas.gameState == 14 && MenuScreen.screen == 18, 2000));
        GameHarness.key(-5);
        // nextState 1 is the first side's turn and 2 is the other's. Test c relies on this for the
        // second player, and test a for the computer.
        assertTrue("first turn", GameHarness.waitFor(() -> GameCanvas.gameState == 10 && GameCanvas.nextState == 1, 2000));
        assertEquals("a board from infection.bin", 3, board[8][8]);
        assertEquals(-3, board[8][0]);
    }

    /** Whether the ending's message is on screen: the text's colour (BitmapFont draws messages in 0xffdf00). */
    static boolean messageShown() {
        // Copies every pixel of a freshly painted frame. The mask drops the alpha byte so that
        // only the RGB value is compared, and the scan stops at the first match.
        int[] rgb = new int[GameHarness.WIDTH * GameHarness.HEIGHT];
        GameHarness.paint().getRGB(rgb, 0, GameHarness.WIDTH, 0, 0, GameHarness.WIDTH, GameHarness.HEIGHT);
        for (int c : rgb) if ((c & 0xffffff) == 0xffdf00) return true;
        return false;
    }

    static int count(int piece) {
        int n = 0;
        for (int[] row : board) for (int v : row) if (v == piece) n++;
        return n;
    }

    /** Fills the board as a long game would leave it: rows 0-3 and the first cells of row 4 negative, the rest positive. */
    static void nearFullBoard(int firstPositive) {
        // Cell i goes to row i/9, column i%9, so every cell is filled and none is empty. For
        // example, firstPositive 40 makes rows 0-3 (36 cells) plus row 4's columns 0-3 negative,
        // and the remaining 41 cells positive.
        for (int i = 0; i < 81; i++) board[i / 9][i % 9] = i < firstPositive ? -3 : 3;
    }

    @Test
    public void a_onePlayerMoveIsAnsweredByTheComputer() throws Exception {
        // These are the character codes of "*#13" and then "00".
        keys(42, 35, 49, 51, 48, 48);  // *#13 00: four credits
        assertEquals(4, GameCanvas.bestLevel);
        GameHarness.key(-5);
        // Row 5 of the main menu spends two credits: bestLevel goes from 4 to 2, and the board
        // game's row on screen 13 is enabled.
        menuRow(5);  // two credits unlock the board game
        assertTrue(MenuScreen.itemEnabled[4]);
        assertEquals(2, GameCanvas.bestLevel);
        GameHarness.key(-7);
        assertEquals(0, MenuScreen.screen);
        newBoardGame(0);
        assertEquals("cursor on the player's piece", 8, GameCanvas.cursorX);

        // The -7 key opens the pause menu, and fire on that menu's first row resumes play.
        GameHarness.key(-7);
        assertTrue("pause menu", GameCanvas.gameState == 2 && MenuScreen.screen == 1);
        GameHarness.key(-5);
        assertTrue("resumed", GameHarness.waitFor(() -> GameCanvas.gameState == 10, 1000));

        keys(-5, -3);  // choose the piece at (8,8), cursor to (7,8)
        assertEquals("a neighbouring cell is a copy target", -1, board[8][7]);
        // Fire on a cell marked -1 copies the piece into it.
        GameHarness.key(-5);
        assertTrue("computer's turn", GameHarness.waitFor(() -> GameCanvas.nextState == 2, 2000));
        assertEquals("copied: the source stays", 3, board[8][8]);
        assertEquals(3, board[8][7]);
        // Each side starts with two pieces, as test c's count of -3 shows, and a copy adds one.
        // Counts of 3 and 3 therefore mean the computer took none of the player's pieces.
        assertTrue("computer answered", GameHarness.waitFor(() -> GameCanvas.nextState == 1, 5000));
        assertEquals(3, GameCanvas.whiteCount);
        assertEquals("the computer copied next to one of its pieces", 3, GameCanvas.blackCount);
        assertEquals(3, count(-3));
        assertEquals("cursor back on the player's last piece", 7, GameCanvas.cursorX);
        assertTrue("the view followed the cursor to the computer's corner", GameCanvas.boardScrollX != 0);
    }

    @Test
    public void b_lastMoveTakesOverAndWinsThenTheMenu() throws Exception {
        // This starts from test a's game, on the player's turn with the cursor at (7,8).
        nearFullBoard(40);          // 40 negative, 41 positive
        // These three cells were positive (indices 51-53), so the counts become 43 negative and 38
        // positive.
        board[5][6] = board[5][7] = board[5][8] = -3;
        board[6][7] = 0;            // the last empty cell, three negative pieces around it: 37 positive, 43 negative
        // Up (-1) moves the cursor from (7,8) to (7,7), fire chooses that piece, and up again
        // targets the empty neighbour (7,6).
        keys(-1, -5, -1);           // choose (7,7), cursor to (7,6)
        // The copy fills the last cell and takes over row 5's three negatives around it: 37 + 1 +
        // 3 = 41 against 43 - 3 = 40. With the board full, the side with more pieces wins
        // (nextState 4).
        GameHarness.key(-5);
        assertTrue("player wins", GameHarness.waitFor(() -> GameCanvas.nextState == 4, 3000));
        assertTrue("taken over", board[5][6] == 3 && board[5][7] == 3 && board[5][8] == 3);
        assertEquals(41, GameCanvas.whiteCount);
        assertEquals(40, GameCanvas.blackCount);
        assertTrue("win message", messageShown());
        // The ending returns to the menu by itself, without any key press.
        assertTrue("main menu", GameHarness.waitFor(() -> GameCanvas.gameState == 1 && MenuScreen.screen == 0, 5000));
    }

    @Test
    public void c_twoPlayersTakeTurns() throws Exception {
        newBoardGame(1);
        // The piece starts at (8,8); two presses of up move the cursor to (8,6).
        keys(-5, -1, -1);  // choose (8,8), cursor to (8,6)
        assertEquals("two away is a jump target", 1, board[6][8]);
        GameHarness.key(-5);
        assertTrue("second player's turn", GameHarness.waitFor(() -> GameCanvas.nextState == 2, 2000));
        // A jump leaves the source cell empty, so the first side stays at two pieces.
        assertEquals("jumped: the source is left empty", 0, board[8][8]);
        assertEquals(3, board[6][8]);
        assertTrue("cursor on the second player's piece", GameCanvas.cursorX == 0 && GameCanvas.cursorY == 8);
        // A delay longer than the computer took in test a; the unchanged count shows that nobody
        // moves for the second player in a two-player game.
        Thread.sleep(1500);
        assertEquals("no computer move", 2, count(-3));
        keys(-5, -1);  // choose (0,8), cursor to (0,7)
        GameHarness.key(-5);
        assertTrue("first player's turn again", GameHarness.waitFor(() -> GameCanvas.nextState == 1, 2000));
        assertEquals(-3, board[7][0]);
        assertEquals(-3, board[8][0]);
        assertEquals(2, GameCanvas.whiteCount);
        assertEquals(3, GameCanvas.blackCount);

        // In play, "*#13" sets nextState 4 at once, the same end state that test b's win reaches.
        keys(42, 35, 49, 51);  // *#13 ends the game
        assertEquals(4, GameCanvas.nextState);
        assertTrue("main menu", GameHarness.waitFor(() -> GameCanvas.gameState == 1 && MenuScreen.screen == 0, 5000));
    }

    @Test
    public void d_equalCountsAreADraw() throws Exception {
        newBoardGame(0);
        nearFullBoard(40);
        // Index 40 was positive, so this leaves 40 positive. The blocked cell counts for neither
        // side.
        board[4][4] = -4;  // a blocked cell, not counted
        // Index 71 was also positive, which leaves 40 negative and 39 positive, with one empty
        // cell.
        board[7][8] = 0;   // 40 negative, 39 positive
        // The cursor starts on the player's piece at (8,8), and up targets (8,7). The copy brings
        // the player to 40, and its neighbours in rows 6-8 are all positive, so nothing is taken
        // over and 40 against 40 is a draw (nextState 6).
        keys(-5, -1);
        GameHarness.key(-5);
        assertTrue("draw", GameHarness.waitFor(() -> GameCanvas.nextState == 6, 3000));
        assertEquals(40, GameCanvas.whiteCount);
        assertEquals(40, GameCanvas.blackCount);
        assertTrue("draw message", messageShown());
        assertTrue("main menu", GameHarness.waitFor(() -> GameCanvas.gameState == 1 && MenuScreen.screen == 0, 5000));
    }

    /** The computer's only move is a jump into a cell walled in by blocked cells (-4): its search picks it every time. */
    @Test
    public void e_computerFindsItsOnlyMoveIntoAWalledCell() throws Exception {
        // at the menu: no game moves on the board
        nearFullBoard(0);
        // Every other cell is positive, since nearFullBoard(0) filled the whole board.
        for (int r = 3; r <= 5; r++) for (int c = 3; c <= 5; c++) board[r][c] = -4;
        board[4][4] = 0;   // the only empty cell, no piece around it
        board[2][4] = -3;  // the computer's only piece, two cells above it
        // findBestMove is private, so reflection opens it. The test runs with the menu showing, so
        // no game is moving pieces at the same time.
        Method search = GameCanvas.class.getDeclaredMethod("findBestMove", int.class);
        search.setAccessible(true);
        for (int i = 0; i < 10; i++) {
            GameCanvas.bestFromX = GameCanvas.bestFromY = GameCanvas.bestToX = GameCanvas.bestToY = -1;  // as a new game starts
            // The argument selects the side to search for (-3). The result comes back through the
            // four best* fields in x, y order: a two-cell jump straight down from (4,2) to (4,4).
            search.invoke(GameHarness.canvas(), -3);
            assertEquals("from (4,2) to (4,4)", "4 2 4 4", GameCanvas.bestFromX + " " + GameCanvas.bestFromY + " " + GameCanvas.bestToX + " " + GameCanvas.bestToY);
        }
    }
}
