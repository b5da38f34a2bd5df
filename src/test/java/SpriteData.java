/*
 * Builds test sprites by writing bytes in the little-endian layout that parseData reads, through
 * chained u8, u16, u32 and table calls on one buffer. Loading the class installs a MicroEmulator
 * J2SE device, so Image and Graphics work inside plain JUnit. canvas then creates an image and
 * points Sprite's static Graphics at it, and picture turns the pixels back into a string of
 * palette entry names that tests compare against.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test help: a headless MicroEmulator device, sprite bytes laid out as parseData reads them, and
 * pixels read back from a mutable image.
 */
final class SpriteData {
    /** Two palette banks of 8 entries in ARGB 8888; entry 0 is transparent. */
    static final int[] PAL0 = new int[8];
    static final int[] PAL1 = new int[8];
    /**
     * No palette entry equals this grey, so picture can tell untouched pixels apart from drawn
     * ones.
     */
    static final int BACKGROUND = 0xff808080;

    /**
     * Every writer appends here, so the order of the calls is the order of the bytes.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    static {
        try {
            // A minimal context for a device with no window: getDisplayComponent gives null,
            // platformRequest refuses every URL, and resources come from the test class path.
            EmulatorContext context = new EmulatorContext() {
                final DeviceDisplay display = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();
                final InputMethod input = new J2SEInputMethod();

                public DisplayComponent getDisplayComponent() { return null; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) {
                    return SpriteData.class.getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            // This has to happen before any Image is created. It runs the first time SpriteData is
            // touched, and every test here does that before it draws.
            DeviceFactory.setDevice(DeviceImpl.create(context, SpriteData.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            // If this fails, SpriteData cannot be used, and later uses of the class throw
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
        // Entry 0 of each bank stays 0, the transparent entry. Each step raises red and lowers
        // green by 0x22, so i = 1 gives 0xff22cc33 in PAL0 and 0xffcc22cc in PAL1. PAL0's blue is
        // always 0x33 and PAL1's red is always 0xcc, so no two entries match.
        for (int i = 1; i < 8; i++) {
            PAL0[i] = 0xff000033 | i * 0x220000 | (7 - i) * 0x2200;
            PAL1[i] = 0xffcc0000 | i * 0x2200 | (7 - i) * 0x22;
        }
    }

    /**
     * A palette sprite: frame 0 is w x h with the given pixel block, frame 1 is empty. Record 0 has
     * parts (frame 0 at 0, 0) and (frame 0 at 1, 0); record 1 has frame 0 at 5, 1 and record 2 nested
     * at -4, 2 mirrored; record 2 has frame 0 at 0, 0. Sequence 0 is elements (record 1, delay 3) and
     * (record 2 at 2, -1 mirrored, delay 5); sequence 1 is (record 2, delay 7).
     */
    static Sprite sprite(int magic, int[][] banks, int format, int w, int h, int... block) {
        // Sections go in the order parseData reads them. First come the frame sizes, where frame 1
        // is 0 x 0, then the parts as index, x, y and flag columns, then the part counts 2, 2, 1
        // and each record's x, y, width and height box. After those come the sequence elements and
        // the element count of each sequence.
        SpriteData d = new SpriteData().u8(0).table(new int[] {w, h}, new int[] {0, 0})
                .table(new int[] {0, 0, 0, 0}, new int[] {0, 1, 0, 0}, new int[] {0, 5, 1, 0},
                        new int[] {2, -4, 2, 0x11}, new int[] {0, 0, 0, 0})
                .u16(3).u8(2, 2, 1).u8(0, 0, 4, 2, -8, -2, 16, 6, 0, 0, 3, 2)
                .table(new int[] {1, 3, 0, 0, 0}, new int[] {2, 5, 2, -1, 1}, new int[] {2, 7, 0, 0, 0})
                .table(new int[] {2}, new int[] {1})
                .u16(0).u32(0x1000000).u16(magic).u8(banks.length, banks[0].length);
        // Under magic 0x8888 each entry takes 4 bytes, and under any other magic 2 bytes, so
        // 16-bit entries are passed in their stored form.
        for (int[] bank : banks) {
            for (int c : bank) {
                if (magic == 0x8888) d.u32(c); else d.u16(c);
            }
        }
        // The pixel block is written as its format code, its length and its bytes, followed by a
        // 16-bit 0.
        d.u16(format, block.length).u8(block).u16(0);
        Sprite s = new Sprite();
        s.parseData(d.bytes(), 0);
        return s;
    }

    /** Frame 0 is 3 x 2 in format 0x5602: indices 1 2 3 over 4 5 6; banks PAL0 and PAL1. */
    static Sprite sprite() {
        // Row-major indices 1 2 3 over 4 5 6 draw as "123/456" in PAL0.
        return sprite(0x8888, new int[][] {PAL0, PAL1}, 0x5602, 3, 2, 1, 2, 3, 4, 5, 6);
    }

    SpriteData u8(int... values) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so -8 is written as 0xf8.
        for (int v : values) out.write(v);
        return this;
    }

    SpriteData u16(int... values) {
        // Little-endian: 0x1234 is written as 0x34, then 0x12.
        for (int v : values) u8(v, v >> 8);
        return this;
    }

    SpriteData u32(int v) {
        // The low half goes first, so 0x1000000 becomes the bytes 00 00 00 01.
        return u16(v, v >>> 16);
    }

    /** A count, then the rows' fields a column at a time, as parseData reads its tables. */
    SpriteData table(int[]... rows) {
        u16(rows.length);
        // Every row must be as long as the first. The guard reduces an empty table to its 2-byte
        // count of 0, and rows {w, h} and {0, 0} give the count 2 followed by w, 0, h, 0.
        for (int c = 0; rows.length > 0 && c < rows[0].length; c++) {
            for (int[] row : rows) u8(row[c]);
        }
        return this;
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    static Image canvas(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, w, h);
        // Later Sprite draws land on this image until another canvas is made, so tests call this
        // before drawing.
        Sprite.setGraphics(g);
        return img;
    }

    /**
     * The image as rows of characters: '.' background, 1-7 and a-g the entries of PAL0 and PAL1,
     * W white, K black, ? anything else; rows end in /.
     */
    static String picture(Image img) {
        int w = img.getWidth();
        int[] rgb = new int[w * img.getHeight()];
        // Reads the whole image into one row-major array of ARGB values.
        img.getRGB(rgb, 0, w, 0, 0, w, img.getHeight());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rgb.length; i++) {
            // A colour outside the named ones shows as ?, so a blended or shifted colour fails the
            // comparison visibly.
            char c = rgb[i] == BACKGROUND ? '.' : rgb[i] == -1 ? 'W' : rgb[i] == 0xff000000 ? 'K' : '?';
            for (int k = 1; k < 8; k++) {
                if (rgb[i] == PAL0[k]) c = (char) ('0' + k);
                if (rgb[i] == PAL1[k]) c = (char) ('a' + k - 1);
            }
            // A / follows every row but the last, so a 3 x 2 image reads "123/456".
            sb.append(c).append(i % w == w - 1 && i < rgb.length - 1 ? "/" : "");
        }
        return sb.toString();
    }
}
