/*
 * Plays one catch game across tests a to e and a second one in tests h and i, with tests f and g
 * calling grid and item-list methods directly while the menu is showing. steer reads the falling
 * items' positions and moves the catcher toward or away from the lowest one. catchAndDropOnTwo
 * plants two matching cells under the catcher so that a single drop completes a vertical line.
 * Many tests write GameCanvas's static grid, item and stage fields to skip long play, so each one
 * must leave those fields in a state the next test can use. Line scores are checked as
 * differences, because the running total carries over between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue: the catch game (state 11). Credits from the menu cheat open row 2 of the new-game screen; the catcher
 * takes falling items and drops them into the 5x5 grid, where lines of three score; a stage ends by its rule,
 * the sweep adds 10 a cell and the next stage starts; the end ranks the score in slots 10-14. The tests
 * continue one game in name order; the last plays a second game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatchGameTest {
    /**
     * These are the key codes sent through GameHarness.key for fire and for moving the catcher.
     */
    static final int FIRE = -5, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        assertTrue("main menu", GameHarness.waitFor(() -> GameCanvas.gameState == 1 && MenuScreen.screen == 0, 20000));
    }

    /** Moves the cursor of the new-game screen down to a row (it takes a down key every 400 ms). */
    static void row(int r) throws Exception {
        // Pauses before each down press so that presses are not lost to the screen's key guard. It
        // gives up after six presses and lets the assertion report the row that was reached.
        for (int i = 0; i < 6 && MenuScreen.cursor != r; i++) {
            Thread.sleep(300);
            GameHarness.key(-2);
        }
        assertEquals(r, MenuScreen.cursor);
    }

    /** Fire on a message screen, once it takes keys (5 frames after it opens). */
    static void confirm() throws Exception {
        assertTrue(GameHarness.waitFor(() -> GameCanvas.menuScreen.actionDelay == 0, 1000));
        GameHarness.key(FIRE);
    }

    /** Row 2 of the new-game screen: the intro (17), stage 1's intro (47), then play. */
    static void startCatchGame() throws Exception {
        row(2);
        GameHarness.key(FIRE);
        // The intro is screen 17 in state 14. Stage 1's intro is screen 47, with gameMode holding
        // the stage number. Play is state 11 with nextState 2.
        assertTrue("intro", GameHarness.waitFor(() -> GameCanvas.gameState == 14 && MenuScreen.screen == 17, 3000));
        confirm();
        assertTrue("stage 1", GameHarness.waitFor(() -> MenuScreen.screen == 47 && GameCanvas.gameMode == 1, 3000));
        confirm();
        assertTrue("play", GameHarness.waitFor(() -> GameCanvas.gameState == 11 && GameCanvas.nextState == 2, 3000));
    }

    /** Steers the catcher with left and right, under the lowest falling item or away from it, until done. */
    static void steer(boolean under, BooleanSupplier done) throws Exception {
        // Gives up after 30 seconds, and the assertion after the loop then fails.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            int low = -1;
            for (int i = 0; i < GameCanvas.itemCount; i++)
                if (GameCanvas.itemState[i] == 0 && (low < 0 || GameCanvas.itemY[i] > GameCanvas.itemY[low])) low = i;
            // The target column comes from the item's x offset within the grid divided by the
            // column width. With no falling item, the catcher stays where it is.
            int col = low < 0 ? GameCanvas.catcherColumn : (GameCanvas.itemX[low] - ScreenLayout.gridLeft) / ScreenLayout.columnWidth;
            // To avoid the item, the catcher aims two columns over, wrapping at five; for example,
            // column 4 becomes 1.
            if (!under) col = (col + 2) % 5;
            // Takes one step per pass toward the target column and sleeps once it is there.
            if (col != GameCanvas.catcherColumn) GameHarness.key(col < GameCanvas.catcherColumn ? LEFT : RIGHT);
            else Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Catches an item, then arranges two of its kind at the foot of the catcher's column and drops it there
     * with fire. A settled cell of another kind stays in row 0: updateRandomSpawn's marker loop never ends
     * while the filled cells of the low rows are all vanishing.
     */
    static int catchAndDropOnTwo() throws Exception {
        // Takes a snapshot of the count, so the loop waits for a new catch and not an earlier one.
        int held = GameCanvas.caughtCount;
        steer(true, () -> GameCanvas.caughtCount > held);
        // selectedIndex is the caught item, which state 2 confirms.
        int s = GameCanvas.selectedIndex, c = GameCanvas.catcherColumn;
        assertEquals("caught", 2, GameCanvas.itemState[s]);
        if (GameCanvas.itemImageIndex[s] == 6) GameCanvas.itemImageIndex[s] = 0; // 6 turns random when dropped
        int kind = GameCanvas.itemImageIndex[s];
        // Each entry is {slot, column, image}. Slots 0 and 1 of the catcher's column get the held
        // image, so the drop lands in slot 2 and makes a vertical three. The third cell sits two
        // columns over with the next image (mod 6), so it never joins that line.
        int[][] cells = {{0, c, kind}, {1, c, kind}, {0, (c + 2) % 5, (kind + 1) % 6}};
        for (int[] cell : cells) {
            // Type 1 is an ordinary cell, and state 5 leaves it settled in place.
            GameCanvas.cellType[cell[0]][cell[1]] = 1;
            GameCanvas.cellImageIndex[cell[0]][cell[1]] = cell[2];
            GameCanvas.cellState[cell[0]][cell[1]] = 5;
        }
        GameHarness.key(FIRE);
        return c;
    }

    @Test
    public void a_caughtItemDroppedIntoTheGridCompletesALineAndScores() throws Exception {
        // These are the character codes of "*#13" and "00", which give four credits.
        for (int k : new int[] {42, 35, 49, 51, 48, 48}) GameHarness.key(k); // *#13 then 00
        assertEquals("credits", 4, GameCanvas.bestLevel);
        GameHarness.key(FIRE);
        assertTrue("new-game screen", GameHarness.waitFor(() -> MenuScreen.screen == 13, 2000));
        // Row 3 of the new-game screen spends two credits to unlock row 2.
        row(3);
        GameHarness.key(FIRE);
        assertTrue("row 2 unlocked", MenuScreen.itemEnabled[2]);
        assertEquals("two credits spent", 2, GameCanvas.bestLevel);
        startCatchGame();

        int c = catchAndDropOnTwo();
        assertTrue("a line of three scores 100", GameHarness.waitFor(() -> GameCanvas.catchScore == 100, 2000));
        // Waits until play can move again and slot 0 of the dropped column is empty, meaning all
        // three cells of the line have gone.
        assertTrue("the line vanishes", GameHarness.waitFor(() -> GameCanvas.canMove && GameCanvas.cellType[0][c] == 0, 3000));
        assertEquals(1, GameCanvas.clearedCount);
        assertEquals("the cell beside stays", 1, GameCanvas.cellType[0][(c + 2) % 5]);
    }

    @Test
    public void b_softKeysOpenThePauseMenuAndTheOptions() throws Exception {
        // The -7 soft key pauses, and fire on the pause menu's first row resumes.
        GameHarness.key(-7);
        assertTrue("pause menu", GameHarness.waitFor(() -> GameCanvas.gameState == 2 && MenuScreen.screen == 1, 2000));
        GameHarness.key(FIRE); // Resume
        assertTrue("play again", GameHarness.waitFor(() -> GameCanvas.gameState == 11, 2000));
        // The other soft key (-6) opens the options (screen 10), and -7 returns straight to play.
        GameHarness.key(-6);
        assertTrue("options", GameHarness.waitFor(() -> GameCanvas.gameState == 2 && MenuScreen.screen == 10, 2000));
        GameHarness.key(-7); // back
        assertTrue("play again", GameHarness.waitFor(() -> GameCanvas.gameState == 11 && GameCanvas.nextState == 2, 2000));
    }

    /** A cell in its dust animation (cellAge 3, frame 1) fills its clip, top rows included, with the dust frame. */
    @Test
    public void bb_dustOfAVanishingCellFillsItsClip() throws Exception {
        // Saves the cell's state so that the grid can be put back after the paint.
        int c = 4, state = GameCanvas.cellState[0][c];
        GameCanvas.cellType[0][c] = 1;
        GameCanvas.cellAge[0][c] = 3;
        GameCanvas.cellState[0][c] = 5; // held: only states 6 and 7 move on
        // Slot 0 is the bottom slot, so the clip's top edge lies one icon height above gridBottom.
        // Both axes are shifted by twice the sprite offset.
        int clipX = ScreenLayout.gridLeft + c * ScreenLayout.columnWidth + 2 * ScreenLayout.spriteOffsetX;
        int clipY = ScreenLayout.gridBottom - ScreenLayout.iconHeight + 2 * ScreenLayout.spriteOffsetY;
        int[] top = new int[ScreenLayout.spriteWidth * 2];
        // Paints one frame, then reads only the top two rows of the clip.
        GameHarness.paint().getRGB(top, 0, ScreenLayout.spriteWidth, clipX, clipY, ScreenLayout.spriteWidth, 2);
        // The cell is restored before the assertion, so a failure cannot leave a dust cell for the
        // next test.
        GameCanvas.cellType[0][c] = GameCanvas.cellAge[0][c] = 0;
        GameCanvas.cellState[0][c] = state;
        int dust = 0;
        for (int rgb : top) if ((rgb & 0xffffff) == 0xd2b48c) dust++; // dust.png's colour
        assertTrue("dust in the clip's top two rows", dust > 0);
    }

    @Test
    public void c_stageEndsBySweepAndTheNextStarts() throws Exception {
        GameCanvas.clearedCount = 4; // stage 1 ends at 5 lines
        // This stage-1 line is the fifth one, which ends the stage.
        catchAndDropOnTwo();
        assertTrue("sweep", GameHarness.waitFor(() -> GameCanvas.nextState == 4, 3000));
        assertTrue("stage 2", GameHarness.waitFor(() -> MenuScreen.screen == 48 && GameCanvas.gameState == 14, 5000));
        assertEquals(2, GameCanvas.gameMode);
        // The sweep adds 10 for every one of the 25 cells, filled or not. With 200 from the two
        // lines, that makes 450.
        assertEquals("100 + 100 for the lines, 25 cells x 10", 450, GameCanvas.catchScore);
        confirm();
        assertTrue("play", GameHarness.waitFor(() -> GameCanvas.gameState == 11 && GameCanvas.nextState == 2, 2000));
        assertEquals("empty grid", 0, GameCanvas.cellType[0][0] + GameCanvas.cellType[0][1] + GameCanvas.cellType[0][2]
                + GameCanvas.cellType[0][3] + GameCanvas.cellType[0][4]);
        // A new stage resets its line count and gives five drops again.
        assertEquals(0, GameCanvas.clearedCount);
        assertEquals(5, GameCanvas.dropsLeft);
    }

    @Test
    public void d_afterStageFiveFireRanksTheScoreAndNameEntryWaitsForAName() throws Exception {
        GameCanvas.gameMode = 5; // as if stages 2-4 were cleared: stage 5 ends after 100 items, 100 came
        GameCanvas.bonusCounter = 100;
        catchAndDropOnTwo();
        assertTrue("end screen", GameHarness.waitFor(() -> GameCanvas.nextState == 5, 5000));
        // 450 carried over, plus 100 for this line, plus 250 for the sweep, makes 800.
        assertEquals(800, GameCanvas.catchScore);
        GameHarness.key(FIRE);
        // rankCount is one past the slot taken, so 15 means slot 14, the top of the catch table's
        // slots 10-14.
        assertEquals("800 beats all five", 15, GameCanvas.rankCount);
        // Key code 50 is the character '2', whose first letter is A.
        GameHarness.key(50); // 'A'
        assertEquals("name entry", 13, GameCanvas.gameState);
        assertEquals('A', GameCanvas.nameChars[0]);
        // Fire confirms the name, which is then padded with dots, as the startsWith check on "A."
        // shows.
        GameHarness.key(FIRE);
        assertTrue("menu", GameHarness.waitFor(() -> GameCanvas.gameState == 1 && MenuScreen.screen == 0, 2000));
        assertEquals(800, GameCanvas.highScores[14]);
        assertTrue(GameCanvas.names[14].startsWith("A."));
        assertEquals("100 dropped off the foot", 200, GameCanvas.highScores[10]);
    }

    @Test
    public void e_lostGameTakesBackTheStageScoreAndALowScoreReturnsToTheMenu() throws Exception {
        // Fire on the main menu reopens the new-game screen, where row 2 is still unlocked.
        GameHarness.key(FIRE);
        assertTrue("new-game screen", GameHarness.waitFor(() -> MenuScreen.screen == 13, 2000));
        startCatchGame();
        assertEquals("a new game", 0, GameCanvas.catchScore);
        GameCanvas.catchScore = 300; // points of this stage
        GameCanvas.dropsLeft = 1;    // one miss left
        // Keeps the catcher off every item until the one miss left ends the game (nextState 1).
        steer(false, () -> GameCanvas.nextState == 1);
        assertEquals("back to the stage's start score", 0, GameCanvas.catchScore);
        // A score that ranks below the whole table skips name entry (rankCount 10) and goes
        // straight back to the menu, leaving the top score unchanged.
        GameHarness.key(FIRE);
        assertTrue("menu", GameHarness.waitFor(() -> GameCanvas.gameState == 1 && MenuScreen.screen == 0, 2000));
        assertEquals(10, GameCanvas.rankCount);
        assertEquals(800, GameCanvas.highScores[14]);
    }

    /** Sets grid cells {slot, column, flag, image}; the rest of the grid is empty. */
    static void grid(int[][] cells) {
        // Empties every cell; state -1 marks a cell as empty.
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                GameCanvas.cellType[r][c] = GameCanvas.cellImageIndex[r][c] = GameCanvas.cellAge[r][c] = 0;
                GameCanvas.cellState[r][c] = -1;
            }
        }
        // Each entry is {slot, column, cellType, image} and is set settled (state 5), so nothing
        // falls before matchAt runs.
        for (int[] cell : cells) {
            GameCanvas.cellType[cell[0]][cell[1]] = cell[2];
            GameCanvas.cellImageIndex[cell[0]][cell[1]] = cell[3];
            GameCanvas.cellState[cell[0]][cell[1]] = 5;
        }
    }

    /**
     * A wildcard (flag 2) at slot 2 of column 2, between a short run of image 3 and a run of two of image 4 on a
     * diagonal, completes the run of image 4. Stacks are filled from slot 0, with no other line through the wildcard.
     * Between two of one image in a row, it makes one line.
     */
    @Test
    public void f_wildcardCompletesARunOnce() throws Exception {
        // at the menu: no game plays the grid
        grid(new int[][] {{0, 0, 1, 4}, {0, 1, 1, 1}, {1, 1, 1, 4}, {0, 2, 1, 0}, {1, 2, 1, 5}, {2, 2, 2, 0},
                {0, 3, 1, 2}, {1, 3, 1, 0}, {2, 3, 1, 5}, {3, 3, 1, 3}});
        // matchAt takes the column first and then the slot, as the call for the wildcard at slot 0
        // of column 2 below shows. On this diagonal, slot s lies in column s.
        assertTrue("lower left to upper right", GameHarness.canvas().matchAt(2, 2));
        // State 6 marks a cell as vanishing. The image-3 cell in slot 3 stays settled (5), so the
        // wildcard joined only the run of image 4.
        assertArrayEquals("the run of image 4 vanishes", new int[] {6, 6, 6, 5},
                new int[] {GameCanvas.cellState[0][0], GameCanvas.cellState[1][1], GameCanvas.cellState[2][2], GameCanvas.cellState[3][3]});

        // This is the mirror case: slot s lies in column 4 - s.
        grid(new int[][] {{0, 4, 1, 4}, {0, 3, 1, 1}, {1, 3, 1, 4}, {0, 2, 1, 0}, {1, 2, 1, 5}, {2, 2, 2, 0},
                {0, 1, 1, 2}, {1, 1, 1, 0}, {2, 1, 1, 5}, {3, 1, 1, 3}});
        assertTrue("lower right to upper left", GameHarness.canvas().matchAt(2, 2));
        assertArrayEquals("the run of image 4 vanishes", new int[] {6, 6, 6, 5},
                new int[] {GameCanvas.cellState[0][4], GameCanvas.cellState[1][3], GameCanvas.cellState[2][2], GameCanvas.cellState[3][1]});

        grid(new int[][] {{0, 1, 1, 3}, {0, 2, 2, 0}, {0, 3, 1, 3}});
        int score = GameCanvas.catchScore;
        assertTrue("between two of one image in a row", GameHarness.canvas().matchAt(2, 0));
        // The score is measured as a difference because the total left by the earlier game carries
        // over.
        assertEquals("one line of three", 500, GameCanvas.catchScore - score);
        // Leaves the grid empty for the later tests.
        grid(new int[0][]);
    }

    static int columnX(int column) {
        return ScreenLayout.gridLeft + column * ScreenLayout.columnWidth;
    }

    /**
     * A full item list takes a removal and a put-back into its middle; a new item goes to a column where no item
     * waits above the screen.
     */
    @Test
    public void g_itemListFullAndNewItemColumns() throws Exception {
        int max = ScreenLayout.maxItems;
        for (int i = 0; i < max; i++) {
            GameCanvas.itemX[i] = columnX(i % 5);
            // Makes the list strictly ordered by y, from 200 for index 0 down to 200 - max + 1.
            GameCanvas.itemY[i] = 200 - i; // ordered by decreasing y
            GameCanvas.itemState[i] = 0;
            GameCanvas.itemType[i] = 1;
        }
        GameCanvas.itemCount = max;
        // Removing index 0 shifts the rest up by one, so index j now holds y 199 - j.
        assertTrue(GameHarness.canvas().removeBlock(0));
        assertEquals(max - 1, GameCanvas.itemCount);
        assertEquals(199, GameCanvas.itemY[0]);
        // After the removal, y 180 sits at index 19. An equal y goes after it, at 20, ahead of y
        // 179.
        assertEquals("goes before the first item above it", 20, GameHarness.canvas().insertSorted(180));
        // The insert shifted the tail back, so the list is full again and ends with its original
        // last item.
        assertEquals(200 - max + 1, GameCanvas.itemY[max - 1]);

        GameCanvas.cellsVanishing = false;
        // Runs ten rounds; every round must pick column 4, the only column with no item waiting
        // above the screen.
        for (int n = 0; n < 10; n++) {
            for (int i = 0; i < 9; i++) {
                // Slots 4-8 are set to x -1, so the spawned item's x is known to be fresh.
                GameCanvas.itemX[i] = i < 4 ? columnX(i) : -1; // items still above the screen in columns 0-3
                GameCanvas.itemY[i] = -ScreenLayout.iconHeight;
            }
            GameCanvas.itemCount = 4;
            GameHarness.canvas().spawnBlock();
            assertEquals(5, GameCanvas.itemCount);
            assertEquals("column 4", columnX(4), GameCanvas.itemX[4]);
        }
        // Empties the item list for the tests that follow.
        GameCanvas.itemCount = 0;
    }

    /** Stage 4 ends once it has lines of all three kinds; flags that an earlier game's stage 4 left do not count. */
    @Test
    public void h_stageFourCountsOnlyItsOwnLines() throws Exception {
        // Starts a second game from the main menu.
        GameHarness.key(FIRE);
        assertTrue("new-game screen", GameHarness.waitFor(() -> MenuScreen.screen == 13, 2000));
        startCatchGame();
        GameCanvas.clearedCount = 4; // stage 1 ends at 5 lines
        catchAndDropOnTwo();
        assertTrue("sweep", GameHarness.waitFor(() -> GameCanvas.nextState == 4, 3000));
        GameCanvas.gameMode = 3; // as if stages 2 and 3 were cleared: the sweep's end starts stage 4
        GameCanvas.verticalLineMade = GameCanvas.horizontalLineMade = GameCanvas.diagonalLineMade = true; // left by an earlier stage 4
        // Stage 4's intro is screen 50.
        assertTrue("stage 4", GameHarness.waitFor(() -> MenuScreen.screen == 50 && GameCanvas.gameState == 14, 8000));
        confirm();
        assertTrue("play", GameHarness.waitFor(() -> GameCanvas.gameState == 11 && GameCanvas.nextState == 2, 2000));
        catchAndDropOnTwo();
        assertTrue("a vertical line", GameHarness.waitFor(() -> GameCanvas.canMove && GameCanvas.clearedCount == 1, 3000));
        // This passes only if starting stage 4 reset the three flags. Left stale, they would let
        // this one vertical line end the stage.
        assertFalse("stage 4 goes on", GameHarness.waitFor(() -> GameCanvas.nextState == 4, 1500));
        assertEquals(4, GameCanvas.gameMode);
    }

    /** A piece that falls into a line when the line below it vanishes scores that line once. */
    @Test
    public void i_chainLineScoresOnce() throws Exception {
        // stage 4 plays on from h_
        GameCanvas.dropsLeft = 5;
        // Waits for a quiet grid, so no earlier line is still vanishing.
        assertTrue(GameHarness.waitFor(() -> GameCanvas.canMove && !GameCanvas.cellsVanishing, 3000));
        int score = GameCanvas.catchScore;
        // An image-1 cell sits in slot 1 of column 2, above the image-2 row, with image 1 in slot
        // 0 of columns 3 and 4.
        grid(new int[][] {{1, 2, 1, 1}, {0, 3, 1, 1}, {0, 4, 1, 1}, {0, 0, 1, 2}, {0, 1, 1, 2}, {0, 2, 1, 2}});
        // When the image-2 row vanishes, the image-1 cell falls into slot 0 and completes a row of
        // image 1 across columns 2-4.
        for (int c = 0; c < 3; c++) GameCanvas.cellState[0][c] = 6; // the line of image 2 vanishes, already scored
        assertTrue("image 1 falls into a line of three", GameHarness.waitFor(() -> GameCanvas.catchScore > score, 3000));
        assertTrue(GameHarness.waitFor(() -> GameCanvas.canMove && GameCanvas.cellType[0][2] == 0, 3000));
        // The chained line is scored once, not again when it settles.
        assertEquals("one line of three", 500, GameCanvas.catchScore - score);
    }
}
