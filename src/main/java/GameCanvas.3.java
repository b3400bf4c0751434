import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas that draws the board, the cursor and the per-state overlays. Every
 * field is static, so all instances share one board, one cursor and one set of images.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    // Animation counter for blinking cells (counts down, wraps to 4)
    public static int frame = 0;

    // State flags
    public static boolean hasBonus = false;
    public static boolean dismissed = false;
    public static boolean paused = false;
    /**
     * Hides the cursor tile on the board and the state-1 outline. The cursor redraws over 1 and -1
     * cells and the state-2 outline do not read it.
     */
    public static boolean cursorHidden = false;

    // Cursor position and current board
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * Indexed row first, as board[y][x]. render walks y below scoreY and x below scoreX, and both
     * must stay at 9 or less, or the lookups throw ArrayIndexOutOfBoundsException.
     */
    public static int[][] board = new int[9][9];

    // Counters drawn in green and purple
    public static int bestScore2 = 0;
    public static int blackCount = 0;

    // Images
    public static Image cellImage;
    public static Image hiddenImage;
    public static Image distantImage;
    public static Image acornsImage;
    public static Image backgroundImage2;
    public static Image backgroundImage3;
    public static Image foxyImage;

    public static long lastTick = 0L;

    // Sprite whose frame follows the comparison of the two counters
    public static Sprite chickenSpecies;

    // Horizontal board offset and tile size
    public static int boardOffsetY = 0;
    public static int tileSize = 8;

    // Font used to draw centred messages
    public static BitmapFont screenLayout;

    // Message strings
    public static String[] messages;

    // UI font
    public static Font smallFont;

    // Animation value: bit 1 picks the sprite frame, it also shortens some clips
    public static int cellOffsetX = 16;

    // Current screen state
    public static int nextState;

    // Rendering: draws background, board tiles, pointer and overlays
    private void render(Graphics graphics) {

                        int y, q, x, z;
                        int frameShift, sheetX1, sheetX2;

                        // Local alias for the sprite sheet that every windowed frame below draws
                        // from.
                        Image tm = acornsImage;

                        graphics.setFont(smallFont);

                        // The background takes boardOffsetY like every board cell, so it moves
                        // with the board. It is drawn first because everything after paints over
                        // it.
                        graphics.drawImage(backgroundImage3, -42 + boardOffsetY, 0, Graphics.TOP | Graphics.LEFT);

                        // bestScore2 number
                        graphics.setColor(0, 127, 0);
                        drawNumber(bestScore2, ScreenLayout.buttonHeight, ScreenLayout.menuGap);

                        // blackCount number, shifted left when it has two digits
                        graphics.setColor(127, 0, 127);
                        z = 0;
                        // Counts of 10 or more start 7 pixels further left. Values of 100 and
                        // above get the same single 7-pixel shift.
                        if (blackCount >=10)
                            z = 7;
                        drawNumber(blackCount, ScreenLayout.rightMargin - z, ScreenLayout.countX);

                        // Two fixed frames from the sprite sheet
                        graphics.setClip(ScreenLayout.countY, ScreenLayout.dotSize, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                        graphics.drawImage(tm, ScreenLayout.leftWall + ScreenLayout.countY, ScreenLayout.dotSize, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(ScreenLayout.wallRight, ScreenLayout.borderWidth, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                        graphics.drawImage(tm, ScreenLayout.rightWall + ScreenLayout.wallRight, ScreenLayout.borderWidth, Graphics.TOP | Graphics.LEFT);
                        // The full-screen clip is restored here because the -4 cells below are
                        // drawn without setting a clip of their own. Otherwise they would be
                        // confined to the last sheet window.
                        graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);

                        // Cells marked -4
                        for (x = 0; x < ScreenLayout.scoreX; x++) {
                                for (y = 0; y < ScreenLayout.scoreY; y++) {
                                        // Isometric placement. Column minus row sets the
                                        // horizontal step, and column plus row sets a half step
                                        // down. Example with pointerOffset 8: x=2 and y=1 land
                                        // (2-1)*8 = 8 pixels right and (2+1)*8/2 = 12 pixels down
                                        // from the board origin. The product is formed before
                                        // halving, so only an odd product loses its last half
                                        // pixel.
                                        if (board[y][x] == -4) graphics.drawImage(cellImage, (x - y) * ScreenLayout.pointerOffset + ScreenLayout.aimY + boardOffsetY - 6,
                                                ScreenLayout.launchX + (x + y) * ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                                }
                        }

                        // Game cursor box
                        if (!cursorHidden){
                                graphics.setColor(0, 0, 200);
                                // The cursor tile goes down before the units so that units cover
                                // it. Its clip begins one row above the image (+3 against +4) and
                                // is 2*pointerOffset+1 wide by pointerOffset+1 high.
                                graphics.setClip(ScreenLayout.aimY + (cursorX-cursorY) * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                        ScreenLayout.launchX + (cursorY+cursorX) * ScreenLayout.pointerOffset/2 + 3,
                                        ScreenLayout.pointerOffset * 2 +1, ScreenLayout.pointerOffset + 1);
                                graphics.drawImage(backgroundImage2, ScreenLayout.aimY + (cursorX-cursorY) * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                        ScreenLayout.launchX + (cursorY+cursorX) * ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                        }

                        // Units and specials
                        for (x = 0; x < ScreenLayout.scoreX; x++) {
                                for (y = 0; y < ScreenLayout.scoreY; y++) {
                                        q = x - y;
                                        z = x + y;
                                        switch (board[y][x]) {

                                                case 3:
                                                        graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset -1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                                        // Sprite-sheet pattern used by most codes. The clip
                                                        // frames one cell-sized window at the cell, and the
                                                        // whole sheet is drawn offset by leftWall so that
                                                        // the wanted frame falls inside it. Clip and image
                                                        // share the same -1 nudge, so the frame's position
                                                        // in the sheet is set by leftWall alone.
                                                        graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + ScreenLayout.leftWall - 1,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                                        break;
                                                case 1:
                                                        graphics.setClip(ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, ScreenLayout.pointerOffset * 2 +1, ScreenLayout.pointerOffset + 1);
                                                        graphics.drawImage(distantImage, ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                                                        // Cells holding 1 or -1 paint over the cursor tile
                                                        // that was drawn before this loop. The tile is drawn
                                                        // again on top when the cursor stands here; without
                                                        // this step, the cursor vanishes on those cells.
                                                        if((cursorX==x) && (cursorY==y)){
                                                                graphics.setClip(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4, ScreenLayout.pointerOffset * 2 + 1, ScreenLayout.pointerOffset + 1);
                                                                graphics.drawImage(backgroundImage2, ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                                                        }
                                                        break;
                                                case 4:
                                                        // Code 4 uses a window one pixel narrower and
                                                        // shorter than codes 1 and -1, since it has no +1.
                                                        graphics.setClip(ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, ScreenLayout.pointerOffset * 2, ScreenLayout.pointerOffset);
                                                        graphics.drawImage(backgroundImage2, ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                                                        break;
                                                case -1:
                                                        graphics.setClip(ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, ScreenLayout.pointerOffset * 2 +1, ScreenLayout.pointerOffset + 1);
                                                        graphics.drawImage(hiddenImage, ScreenLayout.aimY + q*ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                                                        if ((cursorX==x) && (cursorY==y)){
                                                                graphics.setClip(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4, ScreenLayout.pointerOffset * 2 + 1, ScreenLayout.pointerOffset + 1);
                                                                graphics.drawImage(backgroundImage2, ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                                                        }
                                                        break;

                                                case 2:
                                                        if (frame < 2){
                                                                // The 2 and -2 windows are cellWidth square rather
                                                                // than cellWidth by cellHeight. They start one pixel
                                                                // right and lower than the image's -1 nudge, so the
                                                                // frame's first column and row fall outside the
                                                                // clip.
                                                                graphics.setClip(ScreenLayout.aimY + q*ScreenLayout.pointerOffset + boardOffsetY, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2,
                                                                        ScreenLayout.cellWidth, ScreenLayout.cellWidth);
                                                                graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q*ScreenLayout.pointerOffset + ScreenLayout.leftWall - 1,
                                                                        ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);

                                                        }
                                                        // frame is shared by every 2 and -2 cell and steps
                                                        // down once per such cell drawn, not once per paint,
                                                        // cycling 4, 3, 2, 1, 0 and back to 4. A cell shows
                                                        // only while frame is 1 or 0. With a single blinking
                                                        // cell it appears on two paints out of five. With
                                                        // several, the phase each one sees depends on how
                                                        // many came before it in the scan.
                                                        frame --;
                                                        if (frame < 0) frame = 4;
                                                        break;

                                                case 5:
                                                        // Same shortened window as code 6: cellOffsetX rows
                                                        // are taken off the bottom, and nothing shows once
                                                        // it reaches cellHeight.
                                                        graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset -1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                                 ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellOffsetX);
                                                        graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + ScreenLayout.leftWall - 1,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                                        break;

                                                case 6:
                                                        // Bit 1 of cellOffsetX selects the frame in the sprite sheet
                                                        frameShift = cellOffsetX >> 1;
                                                        frameShift &= 1;
                                                        frameShift *= ScreenLayout.cellWidth*6;

                                                         sheetX1 = ScreenLayout.leftWall - frameShift;
                                                         sheetX2 = ScreenLayout.leftWall - frameShift;

                                                        graphics.setClip(ScreenLayout.aimY  + boardOffsetY + q * ScreenLayout.pointerOffset -1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                                        graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + sheetX2 - 1,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);

                                                        // The clip is cellHeight - cellOffsetX tall, so a
                                                        // larger cellOffsetX cuts more rows off the bottom
                                                        // of the window. Once cellOffsetX reaches
                                                        // cellHeight, the height is zero or less and the
                                                        // clip is empty, so nothing from this draw appears.
                                                        graphics.setClip(ScreenLayout.aimY + boardOffsetY + q*ScreenLayout.pointerOffset -1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellOffsetX);
                                                        graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + sheetX1 - 1,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                                        break;

                                                case 7:
                                                        // Code 7 draws backgroundImage2 without the -6 and
                                                        // +4 nudges and clips it to a pointerOffset square.
                                                        // The tile therefore sits higher and further right
                                                        // than the cursor tile, and only its top-left part
                                                        // shows.
                                                        graphics.setClip(ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2, ScreenLayout.pointerOffset, ScreenLayout.pointerOffset);
                                                        graphics.drawImage(backgroundImage2, ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2, Graphics.TOP | Graphics.LEFT);
                                                        break;

                                                case 0: break;

                                                case -5:
                                                        graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset-1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellOffsetX);
                                                        // Negative codes -5, -2 and -3 take their frame
                                                        // through the rightWall offset, where 5, 2 and 3 use
                                                        // leftWall.
                                                        graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + ScreenLayout.rightWall - 1,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                                        break;

                                                case -2:
                                                        if (frame < 2){
                                                                graphics.setClip(ScreenLayout.aimY + q*ScreenLayout.pointerOffset + boardOffsetY, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2,
                                                                        ScreenLayout.cellWidth, ScreenLayout.cellWidth);
                                                                graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q*ScreenLayout.pointerOffset + ScreenLayout.rightWall - 1,
                                                                        ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                                        }
                                                        // Same shared countdown as code 2, so 2 and -2 cells
                                                        // draw the counter down together.
                                                        frame --;
                                                        if (frame<0) frame = 4;
                                                        break;

                                                case -3:
                                                        graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset-1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                                        graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + ScreenLayout.rightWall - 1,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                                        break;

                                                case -6:
                                                        frameShift = cellOffsetX >> 1;
                                                        frameShift &= 1;
                                                        frameShift *= ScreenLayout.cellWidth*6;
                                                        sheetX1 = ScreenLayout.leftWall - frameShift;
                                                        sheetX2 = ScreenLayout.leftWall - frameShift;

                                                        graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset-1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                                        graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + sheetX1 - 1,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);

                                                        graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset-1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellOffsetX);
                                                        graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + sheetX2 - 1,
                                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                                        break;
                                        }
                                }
                        }

                        // Overlays for the current screen state, painted after the board so they
                        // sit on top. Values not listed here add nothing.
                        switch (nextState) {

                                case 0:
                                        // State 0 only resets the font and draws no overlay.
                                        graphics.setFont(smallFont);
                                        break;

                                case 1:
                                        // The sprite frame follows the counters: 4 when blackCount
                                        // leads, 0 when it trails, 2 on a tie. States 3 and 7
                                        // repeat the same rule while paused.
                                        chickenSpecies.frame = 2;
                                        if (blackCount > bestScore2) chickenSpecies.frame = 4;
                                        if (blackCount < bestScore2) chickenSpecies.frame = 0;
                                        chickenSpecies.paint();

                                        graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                                        // Only the outline respects cursorHidden. The chicken
                                        // sprite above is painted in every case.
                                        if (!cursorHidden){
                                                graphics.setColor(0, 0, 255);
                                                graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                                                // Cursor diamond outline, with X and Y the left
                                                // corner and p = pointerOffset. The corners are left
                                                // (X, Y), top (X+p, Y-p/2), right (X+2p, Y) and
                                                // bottom (X+p, Y+p/2). The edges run left-bottom,
                                                // left-top, top-right, then right-bottom.
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 + ScreenLayout.pointerOffset/2);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 - ScreenLayout.pointerOffset/2);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 - ScreenLayout.pointerOffset/2,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 + ScreenLayout.pointerOffset/2);
                                                // The same diamond again in green, one row lower
                                                // than the blue one, giving a two-colour edge.
                                                graphics.setColor(0, 255, 0);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 + ScreenLayout.pointerOffset/2);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 - ScreenLayout.pointerOffset/2);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 - ScreenLayout.pointerOffset/2,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 + ScreenLayout.pointerOffset/2);
                                        }
                                        break;

                                case 2:
                                        // The foxyImage window is 80 by 51, centred horizontally,
                                        // and starts 11 rows above the screen, so only its lower
                                        // 40 rows show. On a 176-pixel-wide screen, x = 88 - 40 =
                                        // 48.
                                        graphics.setClip((ScreenLayout.screenWidth>>1) - 40, -11, 80, 51);
                                        graphics.drawImage(foxyImage, (ScreenLayout.screenWidth>>1) - 40, -11, Graphics.TOP | Graphics.LEFT);
                                        // In this state the cursor outline appears only while
                                        // hasBonus is set and dismissed is clear. Either flag
                                        // alone leaves just the banner.
                                        if (hasBonus && (!dismissed)){
                                                graphics.setColor(0, 0, 255);
                                                // The clip must be widened here, because the banner
                                                // above left it at the 80 by 51 window and the
                                                // outline would otherwise be cut to that box.
                                                graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 + ScreenLayout.pointerOffset/2);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 - ScreenLayout.pointerOffset/2);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 - ScreenLayout.pointerOffset/2,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 + ScreenLayout.pointerOffset/2);
                                                graphics.setColor(0, 255, 0);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 + ScreenLayout.pointerOffset/2);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 - ScreenLayout.pointerOffset/2);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 - ScreenLayout.pointerOffset/2,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4);
                                                graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                                        ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                                        ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 + ScreenLayout.pointerOffset/2);
                                        }
                                        break;

                                case 3:
                                        // While paused, the comparison sprite shows; otherwise the
                                        // foxyImage banner takes its place, clipped to the same
                                        // window as state 2.
                                        if (paused){
                                                chickenSpecies.frame = 2;
                                                if (blackCount > bestScore2) chickenSpecies.frame = 4;
                                                if (blackCount < bestScore2) chickenSpecies.frame = 0;
                                                chickenSpecies.paint();
                                        }else{
                                                graphics.setClip((ScreenLayout.screenWidth>>1) - 40, -11, 80, 51);
                                                graphics.drawImage(foxyImage, (ScreenLayout.screenWidth>>1) - 40, -11, Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;

                                case 7:
                                        // Identical to state 3: paused shows the sprite, otherwise
                                        // the banner.
                                        if (paused){
                                                chickenSpecies.frame = 2;
                                                if (blackCount > bestScore2) chickenSpecies.frame = 4;
                                                if (blackCount < bestScore2) chickenSpecies.frame = 0;
                                                chickenSpecies.paint();
                                        }else{
                                                graphics.setClip((ScreenLayout.screenWidth>>1) - 40, -11, 80, 51);
                                                graphics.drawImage(foxyImage, (ScreenLayout.screenWidth>>1) - 40, -11, Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;

                                case 4:

                                        // The clip is reset before text because the board loop
                                        // leaves it at the window of the last cell drawn, which
                                        // would cut the message.
                                        graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                                        if (hasBonus){
                                                String stringWin2 = messages[60];
                                                // Centred by halves: a 176-pixel screen and a
                                                // 60-pixel string give drawX = 88 - 30 = 58. drawX
                                                // and drawY are fields on screenLayout, so each must
                                                // be set before every drawString.
                                                screenLayout.drawX = (ScreenLayout.screenWidth>>1) - (screenLayout.measureString(stringWin2)>>1);
                                                // With the bonus, the single line is raised by the
                                                // font's imageHeight above the middle.
                                                screenLayout.drawY = (ScreenLayout.screenHeight >>1) - screenLayout.imageHeight;
                                                screenLayout.drawString(stringWin2);
                                        }else{
                                                String stringWin1 = messages[58];
                                                screenLayout.drawX = (ScreenLayout.screenWidth >> 1) - (screenLayout.measureString(stringWin1) >> 1);
                                                // Without the bonus, two lines sit titleGap above
                                                // and below the vertical middle, so their spacing is
                                                // 2*titleGap.
                                                screenLayout.drawY = (ScreenLayout.screenHeight >>1) - ScreenLayout.titleGap;
                                                screenLayout.drawString(stringWin1);

                                                String stringWin2 = messages[59];
                                                screenLayout.drawX = (ScreenLayout.screenWidth >> 1) - (screenLayout.measureString(stringWin2) >> 1);
                                                screenLayout.drawY = (ScreenLayout.screenHeight >>1) + ScreenLayout.titleGap;
                                                screenLayout.drawString(stringWin2);
                                        }
                                        break;

                                case 6:

                                        // messages must hold at least 63 entries, since this reads
                                        // index 62. States 4 and 5 also read 57 to 61.
                                        String stringWin3 = messages[62];
                                        screenLayout.drawX = (ScreenLayout.screenWidth >> 1) - (screenLayout.measureString(stringWin3) >> 1);
                                        screenLayout.drawY = ScreenLayout.screenHeight >>1;
                                        screenLayout.drawString(stringWin3);
                                        break;


                                case 5:

                                        // Same reset as state 4, for the same reason.
                                        graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                                        if (hasBonus){
                                                String stringWin4 = messages[61];
                                                screenLayout.drawX = (ScreenLayout.screenWidth>>1) - (screenLayout.measureString(stringWin4)>>1);
                                                screenLayout.drawY = ScreenLayout.screenHeight >>1;
                                                screenLayout.drawString(stringWin4);
                                        }else{
                                                String stringWin5 = messages[57];
                                                screenLayout.drawX = (ScreenLayout.screenWidth >> 1) - (screenLayout.measureString(stringWin5) >> 1);
                                                screenLayout.drawY = ScreenLayout.screenHeight >>1;
                                                screenLayout.drawString(stringWin5);
                                        }
                                        break;
                        }


        }

}
