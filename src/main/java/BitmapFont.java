/*
 * Loads a monochrome bitmap font from a stream and draws single characters with a Graphics object.
 * load fills the character table and a flat array of glyph rows, then sets ready, and drawChar
 * does nothing until then. drawChar finds the character's index, jumps to that glyph's rows and
 * fills each run of set bits as a one-pixel-high rectangle.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class BitmapFont {
    
    /**
     * Set only at the end of load; drawChar returns early while it is false.
     */
    boolean ready;
    
    /**
     * Flat row arrays holding glyphHeight consecutive rows per glyph, in the same order as chars;
     * only one of the two is filled, as chosen by useShortGlyphs.
     */
    short[] shortGlyphRows;
    int[] intGlyphRows;
    char[] chars;
    int glyphWidth;
    int glyphHeight;
    boolean useShortGlyphs;
    
    /**
     * Combines four bytes, most significant first; any exception thrown while reading leaves the
     * result at 0.
     */
    final int readInt(final InputStream s) {
        int result = 0;
        try {
            result = (s.read() << 24) | (s.read() << 16) | (s.read() << 8)
                    | s.read();
        } catch (Exception e) {
        }
        return result;
    }
    
    final char readChar(final InputStream s) {
        char result = 0;
        try {
            result = (char) ((s.read() << 8) | s.read());
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * Reads the glyph table big-endian: the glyph count, glyphWidth and glyphHeight as ints, one char
     * per glyph, then glyphHeight rows per glyph, as chars when glyphWidth is 16 or less.
     */
    final void load(final InputStream s) {
        final int count = readInt(s);
        glyphWidth = readInt(s);
        glyphHeight = readInt(s);
        chars = new char[count];
        for (int i = 0; i < count; i++) {
            chars[i] = readChar(s);
        }
        // A 16-bit char holds every column of a row up to width 16; wider glyphs need ints.
        useShortGlyphs = glyphWidth <= 16;
        final int rows = count * glyphHeight;
        if (useShortGlyphs) {
            shortGlyphRows = new short[rows];
            for (int i = 0; i < rows; i++) {
                shortGlyphRows[i] = (short) readChar(s);
            }
        } else {
            intGlyphRows = new int[rows];
            for (int i = 0; i < rows; i++) {
                intGlyphRows[i] = readInt(s);
            }
        }
        ready = true;
    }
    
    public final void drawChar(final Graphics g, final char ch,
            final int x, final int y) {
        if (!ready) {
            return;
        }
        // Linear search; the first match wins if a character appears twice.
        int found = -1;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ch) {
                found = i;
                break;
            }
        }
        // Turns the glyph index into its first row, e.g. index 3 with height 8 gives rows 24 to
        // 31.
        if (found > 0) {
            found *= glyphHeight;
        }
        if (found < 0) {
            return;
        }
        int posY = y;
        final int endRow = found + glyphHeight;
        // Each glyph row is a bit mask; set bits are drawn as horizontal runs.
        for (int i = found; i < endRow; i++) {
            int rowData = useShortGlyphs ? shortGlyphRows[i] : intGlyphRows[i];
            final int rowY = posY++;
            int runWidth = 0;
            int runStart = 0;
            for (int j = 0; j < glyphWidth; j++) {
                // Bit j is drawn at x + j, so bit 0 is the leftmost pixel.
                if ((rowData & (1 << j)) != 0) {
                    if (runWidth++ == 0) {
                        runStart = j;
                    }
                    // A run that reaches the last column has no clear bit after it, so it is drawn
                    // here; with width 4 and bits 2 and 3 set, one rect of width 2 at x + 2.
                    if (j >= glyphWidth - 1) {
                        g.fillRect(x + runStart, rowY, runWidth, 1);
                    }
                } else {
                    if (runWidth > 0) {
                        g.fillRect(x + runStart, rowY, runWidth, 1);
                    }
                    runWidth = 0;
                }
            }
        }
    }
    
    public static BitmapFont instance;
    
}
