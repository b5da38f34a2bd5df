/*
 * Checks text layout and drawing. Sprite keeps the layout results in static fields: charCount,
 * lineCount, lineStarts, maxWidth and textHeight. Each layoutText call overwrites them, so every
 * assertion reads them right after its own layout. The glyph sprite is SpriteData's default one
 * with a small glyph table, and the bitmap font is loaded from bytes in memory for characters
 * outside that table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest {

    /** 'B' and every other character is glyph part 0 (width 3), 'A' and 'C' part 1 (width 3, x 1). */
    private static Sprite textSprite() {
        Sprite s = SpriteData.sprite();
        s.glyphWidths = new byte[170];
        s.glyphWidths['A'] = 1;
        s.glyphWidths['C'] = 1;
        s.resetRowHeight();
        return s;
    }

    private static void layout(Sprite s, String text, int flags, int wrapWidth)
            throws UnsupportedEncodingException {
        // Lays out the whole UTF-8 encoding from offset 0, so a non-ASCII character takes several
        // bytes here.
        byte[] data = text.getBytes("UTF-8");
        s.layoutText(data, 0, data.length, flags, wrapWidth, 0);
    }

    @Test
    public void laysOutLinesMarkersAndWraps() throws Exception {
        Sprite s = textSprite();
        s.colorToggle = true;
        // With colorToggle on, the two '~' are not counted, so eight characters give six.
        // lineStarts holds 0 and 5 for the two lines and 6 as the end.
        layout(s, "A~B~ C\nA", 0, 0);
        assertEquals(6, Sprite.charCount);
        assertEquals(2, Sprite.lineCount);
        assertArrayEquals(new int[] {0, 5, 6}, Arrays.copyOf(Sprite.lineStarts, 3));
        // A advances 3 + 1, B 3, the space 4 and C ends the line at 15; rows are 1 + 15 high.
        assertEquals(15, Sprite.maxWidth);
        assertEquals(31, Sprite.textHeight);
        // Twenty B glyphs, each 3 wide. The test expects a wrap width of 101 to give two lines and
        // 100 to give one.
        layout(s, "BBBBBBBBBBBBBBBBBBBB", 0, 101);
        assertEquals(2, Sprite.lineCount);
        layout(s, "BBBBBBBBBBBBBBBBBBBB", 0, 100);
        assertEquals(1, Sprite.lineCount);
        // A single character still counts as one with that wrap width.
        layout(s, "B", 0, 101);
        assertEquals(1, Sprite.charCount);
    }

    @Test
    public void laysOutSliceFromItsStart() {
        Sprite s = textSprite();
        // Offset 2 and length 2 cover only A and B. The 'x' bytes before them must be neither laid
        // out nor counted.
        s.layoutText(new byte[] {'x', 'x', 'A', 'B'}, 2, 2, 0, 0, 0);
        assertEquals(2, Sprite.charCount);
        assertEquals(4, Sprite.maxWidth);
    }

    @Test
    public void alignsLinesAndBlock() throws Exception {
        Sprite s = textSprite();
        s.decodeBank(0, 0, -1, -1);
        // "BB" is 3 wide and 15 high.
        int[][] cases = {{0, 4, 0}, {0x08 | 0x20, 4, 15}, {0x01 | 0x02, 4, 7}};
        // Flags 0 draws from x 4. Flags 0x28 puts the line at x 1 on the top row even with y 15,
        // and 0x03 puts it at x 3, row 0, with y 7.
        String[] expected = {"....123123/....456456", ".123123.../.456456...", "...123123./...456456."};
        for (int c = 0; c < cases.length; c++) {
            layout(s, "BB", cases[c][0], 0);
            Image img = SpriteData.canvas(10, 2);
            s.drawText(cases[c][1], cases[c][2], 0, Sprite.charCount);
            assertEquals("flags " + cases[c][0], expected[c], SpriteData.picture(img));
        }
    }

    @Test
    public void drawsGlyphsHighlightAndOutlinedWideCharacters() throws Exception {
        Sprite s = textSprite();
        s.decodeBank(0, 0, -1, -1);
        s.colorToggle = true;
        BitmapFont.instance = new BitmapFont();
        BitmapFont.instance.load(new ByteArrayInputStream(
                new byte[] {0, 0, 0, 1, 0, 0, 0, 3, 0, 0, 0, 1, 0x4e, 0x00, 0, 1}));
        // The first B draws in PAL0 digits, and the highlighted B between the markers draws in
        // PAL1 letters from the undecoded bank 1. A space follows, then the wide character from
        // the bitmap font.
        layout(s, "B~B~ \u4e00", 0, 0);
        Image img = SpriteData.canvas(12, 3);
        s.drawText(0, 1, 0, Sprite.charCount);
        // The wide character comes out as one K pixel with W on four sides, at column 10 of rows 0
        // to 2.
        assertEquals("..........W./123abc...WKW/456def....W.", SpriteData.picture(img));
    }

    @Test
    public void loadsFontAndDrawsGlyphBits() {
        Image img = SpriteData.canvas(19, 2);
        BitmapFont font = new BitmapFont();
        font.load(new ByteArrayInputStream(new byte[] {0, 0, 0, 2, 0, 0, 0, 17, 0, 0, 0, 2, 0, 'a', 0, 'b',
            0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 3, 0, 0, 0, 4}));
        Graphics g = img.getGraphics();
        g.setColor(0xffffff);
        // drawChar takes its Graphics directly, so Sprite.setGraphics is not needed here, and the
        // white colour set just above shows as W.
        font.drawChar(g, 'b', 1, 0);
        // Drawn from x 1, the glyph for 'b' sets columns 1, 2 and 17 of row 0 and column 3 of row
        // 1.
        assertEquals(".WW..............W./...W...............", SpriteData.picture(img));
    }
}
