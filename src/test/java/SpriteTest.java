/*
 * Checks Sprite against small hand-built sprites: table parsing, palette bank decoding and
 * sharing, every pixel format and palette magic, PNG-encoded frames, transforms, nested records
 * and sequences, measurement, and draw mode 3. Many tests draw the same frame twice, once from a
 * decoded Image and once straight from undecoded pixel data through DirectGraphics, and require
 * identical pictures. Each drawing test makes its canvas first, because drawing goes through
 * Sprite's static Graphics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {

    @Test
    public void parsesTables() {
        Sprite s = SpriteData.sprite();
        assertEquals(2, s.getPartCount(1));
        // Record 1's box is the second group of four in the box bytes SpriteData writes: -8, -2,
        // 16, 6.
        assertEquals(-8, s.getRecordX(1));
        assertEquals(-2, s.getRecordY(1));
        assertEquals(16, s.getRecordWidth(1));
        assertEquals(6, s.getRecordHeight(1));
        assertEquals(2, s.getSeqCount(0));
        assertEquals(1, s.getSeqCount(1));
        assertEquals(2, s.getSeqFrame(0, 1));
        assertEquals(5, s.getSeqDelay(0, 1));
        assertEquals(7, s.getSeqDelay(1, 0));
        assertEquals(2, s.getBaseHeight());
        s.resetRowHeight();
        assertEquals(1, s.getRowHeight());
    }

    @Test
    public void decodesBankSharesItAndStopsAfterRelease() {
        Sprite s = SpriteData.sprite();
        // Only frames with pixel data get an image; frame 1 is empty, so its slot stays null.
        s.decodeBank(0, 0, -1, -1);
        assertNull(s.frameImages[0][1]);
        Image img = SpriteData.canvas(3, 2);
        s.drawFrame(0, 0, 0, 0);
        assertEquals("123/456", SpriteData.picture(img));
        s.releaseWorkBuffers();
        // After release, decoding bank 1 with a last argument of -1 is expected to make no image.
        // With 0, bank 1 is expected to reuse bank 0's Image object itself.
        s.decodeBank(1, 0, -1, -1);
        assertNull(s.frameImages[1][0]);
        s.decodeBank(1, 0, -1, 0);
        assertSame(s.frameImages[0][0], s.frameImages[1][0]);
    }

    @Test
    public void decodesEveryPixelFormat() {
        // Each row is a format code followed by the pixel block of a 4 x 2 frame in PAL0. Pixels
        // of index 0 stay background, as the dots in the pictures show.
        int[][] formats = {
            {0x64f0, 0x13, 0x00, 0x05, 0x06, 0x0f},
            {0x27f1, 0x83, 0x03, 0x00, 0x05, 0x06, 0x82, 0x07},
            {0x56f2, 0x03, 0x03, 0x83, 0x00, 0x05, 0x06, 0x02, 0x07},
            {0x1600, 0x33, 0x30, 0x56, 0x77},
            {0x0800, 0x6d, 0x8b, 0xbf},
            {0x5602, 3, 3, 3, 0, 5, 6, 7, 7},
            {0x0400, 0xfc, 0x65},
            {0x0200, 0xeb},
        };
        // The 2-bit and 1-bit formats, last, have pictures of their own.
        String[] expected = {"333./5677", "333./1211", "111./1.11"};
        int[][] banks = {SpriteData.PAL0};
        for (int f = 0; f < formats.length; f++) {
            int[] block = new int[formats[f].length - 1];
            System.arraycopy(formats[f], 1, block, 0, block.length);
            Sprite decoded = SpriteData.sprite(0x8888, banks, formats[f][0], 4, 2, block);
            // This second copy stays undecoded, so it is drawn from the raw data through
            // DirectGraphics and must give the same picture.
            Sprite direct = SpriteData.sprite(0x8888, banks, formats[f][0], 4, 2, block);
            decoded.decodeBank(0, 0, -1, -1);
            // Rows 0 to 5 share picture 0. Row 6 gives max(0, 1) = 1 and row 7 gives 2.
            String want = expected[Math.max(0, f - 5)];
            Image img = SpriteData.canvas(4, 2);
            decoded.drawFrame(0, 0, 0, 0);
            assertEquals(Integer.toHexString(formats[f][0]), want, SpriteData.picture(img));
            img = SpriteData.canvas(4, 2);
            direct.drawFrame(0, 0, 0, 0);
            assertEquals(Integer.toHexString(formats[f][0]), want, SpriteData.picture(img));
        }
    }

    @Test
    public void readsEveryPaletteMagic() {
        // Each row is a palette magic followed by three entries. These fill indices 0, 1 and 2 of
        // the bank, which the 3 x 1 frame's pixels 0 1 2 use.
        int[][] magics = {
            {0x8888, 0x00000000, 0xff336699, 0x80ffffff},
            {0x4444, 0x0000, 0xf369, 0x8fff},
            {0x6505, 0xf81f, 0x3334, 0xffff},
        };
        // Under 0x4444 each nibble is doubled, so 0xf369 becomes 0xff336699. The third row's
        // entries split 5-6-5: 0x3334 gives 6, 25 and 20, shifted up to 0x30, 0x64 and 0xa0. Its
        // 0xf81f entry is expected to come out with alpha 0.
        int[][] colors = {
            {0x00000000, 0xff336699, 0x80ffffff},
            {0x00000000, 0xff336699, 0x88ffffff},
            {0x00f800f8, 0xff3064a0, 0xfff8fcf8},
        };
        // The DirectGraphics path keeps the top nibble of each channel.
        int[] direct = {0xff336699, 0xff336699, 0xff3366aa};
        for (int m = 0; m < magics.length; m++) {
            int[] palette = new int[8];
            System.arraycopy(magics[m], 1, palette, 0, 3);
            Sprite s = SpriteData.sprite(magics[m][0], new int[][] {palette}, 0x5602, 3, 1, 0, 1, 2);
            Sprite undecoded = SpriteData.sprite(magics[m][0], new int[][] {palette}, 0x5602, 3, 1, 0, 1, 2);
            s.decodeBank(0, 0, -1, -1);
            int[] rgb = new int[3];
            // getRGB reads the decoded frame directly, so no canvas blending affects these values.
            s.frameImages[0][0].getRGB(rgb, 0, 3, 0, 0, 3, 1);
            assertArrayEquals(Integer.toHexString(magics[m][0]), colors[m], rgb);
            Image img = SpriteData.canvas(3, 1);
            undecoded.drawFrame(0, 0, 0, 0);
            img.getRGB(rgb, 0, 3, 0, 0, 3, 1);
            // Entries 0 and 2 of the first rows are transparent or half-transparent and would mix
            // with the grey canvas, so only the opaque entry 1 is compared.
            assertEquals(Integer.toHexString(magics[m][0]), direct[m], rgb[1]);
        }
    }

    @Test
    public void drawsEncodedImageFrames() throws IOException {
        // A 3 x 2 indexed PNG of indices 0 1 2 over 3 3 1, cut into the shared parts and one
        // palette block per bank.
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        // Each row starts with PNG filter byte 0, meaning none, followed by one index byte per
        // pixel at bit depth 8.
        DeflaterOutputStream z = new DeflaterOutputStream(rows);
        z.write(new byte[] {0, 0, 1, 2, 0, 3, 3, 1});
        z.close();
        // The IHDR fields are width 3, height 2, bit depth 8 and colour type 3, which is indexed.
        // head stops after the PLTE chunk's length of 12 and its type, because the palette bytes
        // differ per bank.
        byte[] head = concat(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'},
                chunk("IHDR", new byte[] {0, 0, 0, 3, 0, 0, 0, 2, 8, 3, 0, 0, 0}),
                new byte[] {0, 0, 0, 12, 'P', 'L', 'T', 'E'});
        byte[] tail = concat(chunk("IDAT", rows.toByteArray()), chunk("IEND", new byte[0]));
        // head and tail are stored once for both banks, with tail's length written ahead of head.
        // The tRNS chunk's length and type sit between them.
        SpriteData d = new SpriteData().u8(1).table(new int[] {1, 0, 2, 1}, new int[] {0, 1, 3, 1})
                .u16(0, 0, 0, 0, 0).u32(0x20000000).u8(2, 4).u16(tail.length).u8(unsigned(head))
                .u8(0, 0, 0, 4, 't', 'R', 'N', 'S').u8(unsigned(tail));
        // Each bank then stores its own bytes: one tRNS entry count, the 12 PLTE bytes and their
        // CRC, the single tRNS value, and the CRC of the padded tRNS data. parseData must splice
        // these between head and tail to form a valid PNG for each bank.
        for (int[] pal : new int[][] {SpriteData.PAL0, SpriteData.PAL1}) {
            byte[] plte = new byte[12];
            for (int i = 0; i < 12; i++) {
                // Entries 0 to 3 give red, green and blue in turn. For example, i = 4 is entry 1
                // shifted right by 8, which is its green byte.
                plte[i] = (byte) (pal[i / 3] >> (16 - 8 * (i % 3)));
            }
            // One transparency entry, padded by parseData to 0 -1 -1 -1.
            d.u8(1).u8(unsigned(plte)).u8(crc("PLTE", plte)).u8(0)
                    .u8(crc("tRNS", new byte[] {0, -1, -1, -1}));
        }
        Sprite s = new Sprite();
        s.parseData(d.bytes(), 0);
        Image img = SpriteData.canvas(3, 2);
        s.drawFrame(0, 0, 0, 0);
        s.setCurrentPalette(1);
        s.drawFrame(1, 0, 1, 1);
        // Digits come from PAL0 and letters from PAL1, which shows that each bank's own palette
        // block was spliced in.
        assertEquals("12./acc", SpriteData.picture(img));
    }

    @Test
    public void drawsFrameTransformedAndSkipsFramesOutsideClip() {
        Sprite s = SpriteData.sprite();
        s.decodeBank(0, 0, -1, -1);
        Image img = SpriteData.canvas(3, 3);
        // Transform 4 turns the 3 x 2 frame a quarter turn clockwise into 2 x 3, drawn here from x
        // 1, so the first row reads 4 1.
        s.drawFrame(0, 1, 0, 4);
        assertEquals(".41/.52/.63", SpriteData.picture(img));
        // With no image and no pixel data left, a frame inside the clip would fail to draw.
        Sprite released = SpriteData.sprite();
        released.releaseWorkBuffers();
        // At x 3 the frame lies just right of the 3 x 3 clip, and at y -3 it ends at y -1, above
        // the clip; both calls must return without drawing.
        released.drawFrame(0, 3, 0, 0);
        released.drawFrame(0, 0, -3, 0);
    }

    @Test
    public void directPathPaintsAsDecodedPathForEveryTransform() {
        Sprite decoded = SpriteData.sprite();
        decoded.decodeBank(0, 0, -1, -1);
        Sprite direct = SpriteData.sprite();
        // Covers all eight transform codes. The 5 x 5 canvas with the frame at 1, 1 fits the frame
        // both upright and turned.
        for (int t = 0; t < 8; t++) {
            Image img = SpriteData.canvas(5, 5);
            decoded.drawFrame(0, 1, 1, t);
            String want = SpriteData.picture(img);
            img = SpriteData.canvas(5, 5);
            direct.drawFrame(0, 1, 1, t);
            assertEquals("transform " + t, want, SpriteData.picture(img));
            // A blank result would let both paths match trivially, so each picture must differ
            // from an untouched canvas.
            assertNotEquals(SpriteData.picture(SpriteData.canvas(5, 5)), want);
        }
    }

    @Test
    public void drawsRecordsAndSequences() {
        Sprite s = SpriteData.sprite();
        s.decodeBank(0, 0, -1, -1);
        // Record 1: frame 0 at 5, 1 and record 2 mirrored at -4, 2, whose frame moves left by its
        // width.
        Image img = SpriteData.canvas(16, 4);
        // Draws record 1 at x 8, y 0. The frame at 5, 1 lands at 13, 1, and the mirrored record
        // lands at 8 - 4 - 3 = 1, 2.
        s.drawSequence(1, 8, 0, 0);
        assertEquals("................/.............123/.321.........456/.654............",
                SpriteData.picture(img));
        // Turned half round, both offsets turn round and the nested record is only flipped.
        img = SpriteData.canvas(16, 3);
        // Turned half round about 8, 4, the frame's box 5..8, 1..3 becomes -8..-5, -3..-1, so it
        // lands at columns 0 to 2 of rows 1 and 2.
        s.drawSequence(1, 8, 4, 3);
        assertEquals("............456./654.........123./321.............", SpriteData.picture(img));
        // Element 1 of sequence 0 (reached by looping 3) is record 2 at 2, -1, mirrored.
        img = SpriteData.canvas(4, 2);
        // At 1, 1 the element's offset gives 3, 0, and mirroring moves the 3-wide frame left to
        // column 0.
        s.drawLooped(0, 3, 1, 1);
        assertEquals("321./654.", SpriteData.picture(img));
        img = SpriteData.canvas(4, 2);
        s.drawSeqElement(0, 1, 3, 1, 1);
        assertEquals(".123/.456", SpriteData.picture(img));
        // Record 2's box is 3 x 2 from 0, 0, so centred on 2, 1 it starts at 1, 0.
        img = SpriteData.canvas(4, 3);
        s.drawCentered(2, 2, 1);
        assertEquals(".123/.456/....", SpriteData.picture(img));
    }

    @Test
    public void measuresWhatDrawingCovers() {
        Sprite s = SpriteData.sprite();
        int[] r = new int[4];
        // r holds left, top, right and bottom, with right and bottom exclusive. Frame 0 at 5, 6 is
        // 3 x 2, which gives 8, 8.
        s.measureFrame(r, 0, 5, 6, 0);
        assertArrayEquals(new int[] {5, 6, 8, 8}, r);
        // This is the same box as the picture drawsRecordsAndSequences expects for these
        // arguments: columns 1 to 15 of rows 1 to 3.
        s.measureSequence(r, 1, 8, 0, 0);
        assertArrayEquals(new int[] {1, 1, 16, 4}, r);
        // A quarter turn swaps the offsets' axes: the part at 5, 1 lands at 8 - 3, 8 - 8.
        s.measureSequence(r, 1, 8, 8, 7);
        assertArrayEquals(new int[] {4, 0, 8, 14}, r);
        // Uses drawSeqElement's arguments from the drawing test and matches its picture: columns 1
        // to 3 of rows 0 and 1.
        s.measureElement(r, 0, 1, 3, 1, 1);
        assertArrayEquals(new int[] {1, 0, 4, 2}, r);
        // For the empty frame, the box is expected to have left and top greater than right and
        // bottom, so it covers nothing.
        s.measureFrame(r, 1, 5, 6, 0);
        assertArrayEquals(new int[] {0x19000, 0x19000, -0x19000, -0x19000}, r);
    }

    @Test
    public void ignoresPaletteAtOrAboveBankCount() {
        Sprite s = SpriteData.sprite();
        s.setCurrentPalette(1);
        // The bank count is 2, so index 2 is dropped and the earlier 1 stays current.
        s.setCurrentPalette(2);
        assertEquals(1, s.getCurrentPalette());
    }

    @Test
    public void drawModeThreeMarksFramesByTransform() {
        Sprite s = SpriteData.sprite();
        // drawMode is static and shared by every Sprite, so the finally restores 0 for later
        // tests.
        Sprite.drawMode = 3;
        try {
            s.drawFrame(0, 0, 0, 5);
            s.drawFrame(1, 0, 0, 2);
            s.drawFrame(0, 9, 9, 1);
        } finally {
            Sprite.drawMode = 0;
        }
        // Each frame's mark byte sets bit 1 << transform. Frame 0 was drawn with transforms 5 and
        // 1, giving 0x20 | 0x02 = 0x22, and frame 1 with transform 2, giving 0x04. The draw at 9,
        // 9 is marked too.
        assertArrayEquals(new byte[] {0x22, 0x04}, s.frameMarks);
    }

    /**
     * A PNG chunk is a big-endian length, the type, the data and the CRC. Only the length's low
     * byte is written, so the data must stay under 256 bytes.
     */
    private static byte[] chunk(String type, byte[] data) {
        int[] crc = crc(type, data);
        return concat(new byte[] {0, 0, 0, (byte) data.length}, type.getBytes(), data,
                new byte[] {(byte) crc[0], (byte) crc[1], (byte) crc[2], (byte) crc[3]});
    }

    /**
     * The CRC covers the type and the data but not the length. It is split big-endian into
     * unsigned bytes for u8.
     */
    private static int[] crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        int v = (int) crc.getValue();
        return new int[] {v >>> 24, (v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Maps bytes to 0 to 255 so that u8 writes them back unchanged; 0x89 stays 137 instead of
     * becoming -119.
     */
    private static int[] unsigned(byte[] b) {
        int[] v = new int[b.length];
        for (int i = 0; i < b.length; i++) v[i] = b[i] & 0xff;
        return v;
    }
}
