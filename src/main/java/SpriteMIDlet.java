/*
 * Starts the sprite demo. startApp parses the jar's sprite data, decodes palette bank 0, maps
 * characters to glyph parts, loads the bitmap font and lays out one fixed text, all before the
 * Canvas exists. layoutText leaves its results in Sprite's static fields, which paint later reads
 * through drawText. A Timer raises tick every 200 ms and asks for a repaint, and paint passes tick
 * to drawLooped to step the sequence.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Loads the sprite and the wide font from the jar and shows an animated sequence and laid-out text
 * on a Canvas. Sprite glyphs are parts of record 0: '!' to '~' in order, then the copyright sign.
 */
public final class SpriteMIDlet extends MIDlet {
  /**
   * Set up fully in startApp before the Canvas is shown; after that paint only reads it.
   */
  private final Sprite sprite = new Sprite();
  private final Timer timer = new Timer();
  /**
   * Written on the timer's thread and read by paint as the time drawLooped steps sequence 0 by.
   */
  private int tick;

  protected final void startApp() throws MIDletStateChangeException {
    try {
      sprite.parseData(read("/sprite.bin"), 0);
      // Bank 1, the highlight, stays undecoded and is drawn through DirectGraphics.
      sprite.decodeBank(0, 0, -1, -1);
      sprite.glyphWidths = new byte[170];
      for (int c = '!'; c <= '~'; c++) {
        sprite.glyphWidths[c] = (byte)(c - '!');
      }
      // Part 94 follows '~', which has part 93.
      sprite.glyphWidths['\u00a9'] = 94;
      sprite.resetRowHeight();
      BitmapFont.instance = new BitmapFont();
      // Loaded before layoutText, as the text tests also do, because the string holds Cyrillic and
      // Greek characters that have no entry in glyphWidths.
      BitmapFont.instance.load(getClass().getResourceAsStream("/font.bin"));
      sprite.colorToggle = true;
      byte[] text = ("Sprite text, ~highlighted~ word\n\u00a9 2026 "
        + "\u041f\u0440\u0438\u0432\u0435\u0442 \u03a9\u03bc").getBytes("UTF-8");
      sprite.layoutText(text, 0, text.length, 0, 0, 0);
    } catch (IOException e) {
      throw new MIDletStateChangeException(e.toString());
    }
    final Canvas canvas = new Canvas() {
      protected void paint(Graphics g) {
        g.setColor(0x203048);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Sprite draws through a static Graphics, so each paint must hand over its own Graphics
        // before it draws anything.
        Sprite.setGraphics(g);
        sprite.drawLooped(0, tick, getWidth() / 2, 40);
        // Draws every character that startApp laid out, using the static count that layoutText
        // left.
        sprite.drawText(8, 80, 0, Sprite.charCount);
      }
    };
    Display.getDisplay(this).setCurrent(canvas);
    // The first run starts at once and later runs follow every 200 ms on the timer's thread;
    // repaint only queues a paint.
    timer.schedule(new TimerTask() {
      public void run() {
        tick++;
        canvas.repaint();
      }
    }, 0, 200);
  }

  protected final void pauseApp() {
  }

  protected final void destroyApp(boolean unconditional) {
    // Stops the timer thread so that no repaint is requested after the MIDlet is destroyed.
    timer.cancel();
  }

  private byte[] read(String name) throws IOException {
    InputStream in = getClass().getResourceAsStream(name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Copies one byte at a time until read returns -1 at the end of the resource.
    for (int b = in.read(); b >= 0; b = in.read()) {
      out.write(b);
    }
    in.close();
    return out.toByteArray();
  }
}
