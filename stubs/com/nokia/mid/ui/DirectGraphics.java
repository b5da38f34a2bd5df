/*
 * Stand-in for the handset's com.nokia.mid.ui.DirectGraphics, which no registry serves: only
 * drawPixels with ARGB 4444 shorts and the constants it takes, as Sprite calls it. The manipulation
 * is applied the way Sprite's transformTable draws the same codes: mirror, flip, then a quarter turn
 * clockwise. The pixels are painted as an RGB image, since MicroEmulator's drawRGB neither blends
 * alpha nor keeps to the translation and clip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // Only ARGB 4444 is accepted here, while the handset API also draws other short formats
        // such as TYPE_USHORT_565_RGB.
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        // Only ROTATE_90 turns the pixels here; the handset's ROTATE_180 and ROTATE_270 values
        // would be drawn unturned.
        boolean turn = (manipulation & 0x0fff) == ROTATE_90;
        int outWidth = turn ? height : width;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // Each nibble is repeated into a byte: 0xF369 becomes 0xFF336699.
                int c = ((p & 0xf000) << 16) | ((p & 0xf00) << 12) | ((p & 0xf0) << 8) | ((p & 0xf) << 4);
                c |= c >>> 4;
                if (!transparency) {
                    c |= 0xff000000;
                }
                int mx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int my = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                // A quarter turn clockwise moves (mx, my) to (height - 1 - my, mx).
                argb[turn ? mx * outWidth + height - 1 - my : my * outWidth + mx] = c;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, outWidth, turn ? width : height, true), x, y, 0);
    }
}
