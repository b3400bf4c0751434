/*
 * Starts the MIDlet and follows gameState through the start-up states to the main menu. It then
 * leaves through the Exit row and its confirmation until the host has destroyed the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue: build and start. The host starts the MIDlet; splash, loading and title give way to the main menu; Exit leaves. */
public class StartAndExitTest {
    @Test
    public void startsIntoTheMainMenuAndExitsThroughItsExitRow() throws Exception {
        GameHarness.start();
        assertTrue("splash", GameHarness.waitFor(() -> GameCanvas.gameState == -1, 5000));
        assertTrue("loading and title", GameHarness.waitFor(() -> GameCanvas.gameState == 0, 5000));
        assertTrue("main menu", GameHarness.waitFor(() -> GameCanvas.gameState == 1 && MenuScreen.screen == 0, 15000));
        assertEquals("loaded to the end", 100, GameCanvas.loadStep);
        assertEquals("New game, Help, High scores, Statistics, Options, About, Exit", 7, MenuScreen.itemCount);
        // More than two colours rules out a blank or two-tone screen.
        assertTrue("menu painted", GameHarness.distinctColours(GameHarness.paint()) > 2);

        GameHarness.key(-1);  // up from the first row wraps to Exit
        assertEquals(MenuScreen.itemCount - 1, MenuScreen.cursor);
        GameHarness.key(-5);
        assertTrue("exit confirmation", GameHarness.waitFor(() -> MenuScreen.screen == 20, 2000));
        // Fire on confirmation screen 20 confirms the exit.
        GameHarness.key(-5);
        assertTrue("loop ended", GameHarness.waitFor(() -> GameCanvas.gameState == 15, 2000));
        assertTrue("destroyed", GameHarness.waitFor(GameHarness::destroyed, 5000));
    }
}
