/*
 * Stand-in for the handset's com.nokia.mid.ui.DirectUtils, which no registry serves: only the call
 * that Sprite makes, handing out a DirectGraphics that paints on the given MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
