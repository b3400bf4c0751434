/*
 * Draws and measures text either with the platform font or with a bitmap font whose glyphs sit
 * side by side in one PNG strip, choosing the path from AcornAvalanche.useSystemFont on every
 * call. The constructor loads the strip and the per-glyph widths and offsets. The draw and measure
 * methods pass each character through selectGlyph, which leaves its result in the glyphIndex and
 * glyphWidth fields for the caller to read. Callers place text by setting drawX and drawY before
 * drawing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    /**
     * Indexed by glyph number: 0 to 25 for letters and 26 to 35 for digits; charOffsets uses the
     * same numbering.
     */
    public byte[] charWidths;
    public short[] charOffsets;
    public int drawX;
    public int drawY;

    public int imageHeight;


    private Image glyphImage;
    /**
     * Shared scratch buffer for drawString and measureString; String.getChars throws if the text
     * is longer than its 100 characters.
     */
    private static char[] charBuffer = new char[100];
    /**
     * Working state for selectGlyph: set currentChar, call it, then read glyphIndex and
     * glyphWidth.
     */
    private char currentChar;
    private int glyphIndex;
    private int glyphWidth;
    public int spaceWidth;

    /**
     * The .bin holds one width byte per glyph, and offsets accumulate: widths 5, 6, 4 give offsets
     * 0, 5, 11. Space is a third of the widest glyph, so 9 gives 3. With useSystemFont nothing is
     * read and all widths stay 0.
     */
    public BitmapFont(String name) {
        this.charWidths = new byte[36];
        this.charOffsets = new short[36];
        if (AcornAvalanche.useSystemFont) {
            GameCanvas.graphics.setFont(GameCanvas.font);
            return;
        }
        InputStream is = getClass().getResourceAsStream(name + ".bin");
        int maxW = 0;
        try {
            this.glyphImage = Image.createImage(name + ".png");
            this.imageHeight = this.glyphImage.getHeight();
            int offset = 0;
            int i = 0;
            do {
                int w = is.read();
                if (w > maxW) {
                    maxW = w;
                }
                this.charWidths[i] = (byte) w;
                this.charOffsets[i] = (short) offset;
                offset += w;
            } while (++i < 36);
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.spaceWidth = maxW / 3;
    }

    public void drawChars(char[] chars, int start, int length) {
        if (AcornAvalanche.useSystemFont) {
            GameCanvas.graphics.setFont(GameCanvas.font);
            GameCanvas.graphics.setColor(0xffdf00);
            // Draws the text twice, with the second copy one pixel right and down in the other
            // colour.
            GameCanvas.graphics.drawChars(chars, start, length, this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.graphics.setColor(0xff1000);
            GameCanvas.graphics.drawChars(chars, start, length, this.drawX + 1, this.drawY + 1, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int x = this.drawX;
        for (int i = 0; i < length; ++i) {
            this.currentChar = chars[i + start];
            this.selectGlyph();
            if (this.glyphIndex >= 0) {
                // Clipping to the glyph's cell and shifting the strip left by its offset shows
                // just that glyph: with widths 5, 6, 4 and offsets 0, 5, 11, a 'c' at x 20 draws
                // the strip at 9 inside a clip 4 pixels wide. The clip is still set when the loop
                // ends.
                GameCanvas.graphics.setClip(x, this.drawY, this.glyphWidth, this.imageHeight);
                GameCanvas.graphics.drawImage(this.glyphImage, x - this.charOffsets[this.glyphIndex], this.drawY, 0);
            }
            // Spaces advance by spaceWidth and unmapped characters by 0, so unmapped characters
            // take no room.
            x += this.glyphWidth;
        }
    }

    public void drawString(String text) {
        if (AcornAvalanche.useSystemFont) {
            GameCanvas.graphics.setFont(GameCanvas.font);
            GameCanvas.graphics.setColor(0xffdf00);
            GameCanvas.graphics.drawString(text, this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.graphics.setColor(0xff1000);
            GameCanvas.graphics.drawString(text, this.drawX + 1, this.drawY + 1, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int length = text.length();
        text.getChars(0, length, charBuffer, 0);
        this.drawChars(charBuffer, 0, length);
    }


    public int measureChars(char[] str, int offset, int len) {
        if (AcornAvalanche.useSystemFont) {
            int i = len;
            int w = 0;
            while (--i >= 0) {
                w += GameCanvas.font.charWidth(str[offset + i]);
            }
            return w;
        }
        int i = len;
        int w = 0;
        while (--i >= 0) {
            this.currentChar = str[offset + i];
            this.selectGlyph();
            w += this.glyphWidth;
        }
        return w;
    }

    public int measureString(String text) {
        if (AcornAvalanche.useSystemFont) {
            return GameCanvas.font.stringWidth(text);
        }
        int length = text.length();
        text.getChars(0, length, charBuffer, 0);
        return this.measureChars(charBuffer, 0, length);
    }

    /**
     * Letters map regardless of case, so 'C' and 'c' both give glyph 2, and '7' gives 26 + 7 = 33;
     * any other character keeps index -1 and width 0.
     */
    public void selectGlyph() {
        this.glyphIndex = -1;
        this.glyphWidth = 0;
        if (this.currentChar == ' ') {
            this.glyphWidth = this.spaceWidth;
            return;
        }
        if (this.currentChar >= 'a' && this.currentChar <= 'z') {
            this.glyphIndex = this.currentChar - 'a';
        } else if (this.currentChar >= 'A' && this.currentChar <= 'Z') {
            this.glyphIndex = this.currentChar - 'A';
        } else if (this.currentChar >= '0' && this.currentChar <= '9') {
            this.glyphIndex = 26 + (this.currentChar - '0');
        }
        if (this.glyphIndex >= 0) {
            this.glyphWidth = this.charWidths[this.glyphIndex];
        }
    }
}
