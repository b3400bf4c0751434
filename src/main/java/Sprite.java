/*
 * Draws one frame of a sprite sheet. The constructor loads "/<name>.png" and the frame table from
 * "<name>.bin", and paint clips GameCanvas.graphics to the current frame and draws the sheet
 * shifted so only that frame shows. Callers set frame, posX and posY before paint; a frame below 0
 * or visible set to false draws nothing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public Image image;
    public short[] frameX;

    public byte[] offsetX;

    public byte[] offsetY;


    public short[] clipWidths;

    public short[] clipHeights;

    public int frame;

    public int frameCount;

    public int posX;

    public int posY;
    public boolean visible = true;
    public static int instanceCount = 0;
    public static boolean initialized = false;

    public Sprite() {
    }

    /**
     * Any load failure is swallowed, leaving image or the tables null.
     */
    public Sprite(String name) {
        try {
            image = Image.createImage("/" + name + ".png");
            InputStream stream = getClass().getResourceAsStream(name + ".bin");
            readData(stream);
            stream.close();
            stream = null;
            visible = true;
        } catch (Exception ex) {
        }
    }

    // Frame count, then per frame: image x offset, draw offsets and clip size.
    public void readData(InputStream stream) throws Exception {
        try {
            frameCount = stream.read();
            frameX = new short[frameCount];
            clipWidths = new short[frameCount];
            clipHeights = new short[frameCount];
			offsetX = new byte[frameCount];
            offsetY = new byte[frameCount];
            int index = 0;
            do {
                // Little-endian, low byte first, so bytes 44 and 1 give 44 + 256 = 300.
                frameX[index] = (short) (stream.read() + (stream.read() << 8));
                ++index;
            } while (index < frameCount);
            // Offsets are signed bytes, so a frame can be drawn up to 128 pixels left of or above
            // posX and posY.
            stream.read(offsetX);
            stream.read(offsetY);
            index = 0;
            do {
                clipWidths[index] = (short) stream.read();
                ++index;
            } while (index < frameCount);
            index = 0;
            do {
                clipHeights[index] = (short) stream.read();
                ++index;
            } while (index < frameCount);
        } catch (Exception ex) {
        }
    }

    public void paint() {
        if (frame < 0) {
            return;
        }
        if (!visible) {
            return;
        }
        int x = posX;
        int y = posY;
        int index = frame;
        int tx = x + offsetX[index];
        int ty = y + offsetY[index];
        // Skips frames wholly off screen: those starting at or past the right or bottom edge here,
        // or ending before the left or top edge below. For example, tx -21 with width 20 is
        // skipped.
        if (tx >= ScreenLayout.screenWidth || ty >= ScreenLayout.screenHeight) {
            return;
        }
        int tw = clipWidths[index];
        int th = clipHeights[index];
        if (tx < -tw || ty < -th) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        g.setClip(tx, ty, tw, th);
        // Shifting the sheet left by the frame's x puts the frame inside the clip.
        g.drawImage(image, tx - frameX[index], ty, Graphics.TOP | Graphics.LEFT);
    }
}
