/*
 * Loads a binary sprite asset and draws from it. The asset holds frames with sizes and pixel data,
 * part records that place frames or nested records at offsets, and sequences whose elements place
 * records with a delay and an offset. parseData fills the tables and either keeps compressed
 * per-frame pixel streams with palettes or builds one image per palette bank; decodeBank turns the
 * streams into Images, after which releaseWorkBuffers may drop them. Drawing runs drawSeqElement
 * to drawSequence to drawPart to drawFrame, carrying a transform whose bit 0 flips horizontally,
 * bit 1 flips vertically and bit 2 rotates by 90 degrees. The same walk measures bounds or marks
 * used transforms when the static drawMode is switched, and layoutText with drawText sets out text
 * whose ASCII glyphs are parts of record 0.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static fields (Graphics, draw mode, bounds accumulators and all text layout buffers) are
 * shared by every instance. So setGraphics must run before any drawing, measuring and layout calls
 * must not overlap, and only one text layout exists at a time.
 */
final class Sprite {
  /**
   * Set only by setGraphics. drawFrame reads its clip for culling and draws decoded images through
   * it, and drawText draws characters with it.
   */
  private static Graphics graphics;
  /**
   * Wraps the same Graphics so that frames with no decoded Image can be drawn straight from 16-bit
   * pixels with a flip and rotate manipulation.
   */
  private static DirectGraphics directGraphics;
  /**
   * Maps the 3-bit transform code to the MIDP Sprite transform constants used by drawRegion.
   * TRANS_MIRROR_ROT180 is a vertical flip.
   */
  private static int[] transformTable = new int[] {
    javax.microedition.lcdui.game.Sprite.TRANS_NONE,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
    javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
    javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
    javax.microedition.lcdui.game.Sprite.TRANS_ROT270};

    // Text
  static int maxWidth;
  /**
   * Width of the widest line in the candidate substring that wrapText is measuring, less one; it
   * is compared against the wrap width minus 20.
   */
  private static int lineWidth;
  /**
   * Height of the last layout: rowHeight + lineGap for each line end, counting the implicit end of
   * the text, minus one rowHeight. One line gives 15; two lines with rowHeight 6 give 2 * 21 - 6 =
   * 36.
   */
  static int textHeight;
    
  /**
   * Running height that wrapText accumulates for the candidate substring: lineGap, plus rowHeight
   * + lineGap for each embedded newline.
   */
  private static int wrapHeight;
    
  /**
   * Number of filled entries in the per-character arrays after layoutText, including colour toggle
   * markers.
   */
  static int charCount;
  /**
   * Parallel per-character arrays of 30 * 12 = 360 entries, indexed together by layoutText and
   * drawText: pixel x, row y, part index (or -1 for a colour toggle), and the character itself.
   * layoutText caps its input at the same 360 bytes.
   */
  private static short[] charX = new short[30 * 12];
  private static short[] charY = new short[30 * 12];
  private static short[] charGlyph = new short[30 * 12];
  private static char[] charCodes = new char[30 * 12];
  /**
   * Copy of the raw input bytes that is handed to TextCodec.decode; it is replaced on each
   * layoutText call.
   */
  private static byte[] textBytes = new byte[30 * 12];
  /**
   * Number of line ends counted by layoutText, including the end of the text itself.
   */
  static int lineCount;
  /**
   * lineStarts[n] is the character-array index where line n begins. layoutText also writes the
   * entry at lineCount + 1, so with 21 slots at most 19 line ends fit.
   */
  static int[] lineStarts = new int[20 + 1];
  /**
   * Indexed by character code. layoutText stores the entry as a part index within record 0, and
   * drawText draws that part, so the entries are part numbers rather than pixel widths.
   */
  byte[] glyphWidths;

  /**
   * Extra vertical space per text line. resetRowHeight sets it to half of frame 0's height; until
   * then it is 0.
   */
  private int rowHeight;

  private static Font font = Font.getFont(
    Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Fixed spacing added per text line on top of rowHeight, in both wrapText and layoutText.
   */
  private static int lineGap = 15;
  /**
   * Shared scratch of 320 * 64 = 20480 entries that decodeRGB fills and returns. A frame must have
   * at most 20480 pixels, and each call overwrites what the previous call returned.
   */
  private static short[] pixelBuffer = new short[320 * 64];

  /**
   * Read from header bytes 1 and 2 as a little-endian unsigned value.
   */
  private int frameCount;
  /**
   * Source corner of each frame inside its bank's single Image. The arrays exist only when header
   * byte 0 is 1 and are read only in the bank-image format.
   */
  private byte[] frameX;
  private byte[] frameY;
  /**
   * Frame sizes as unsigned bytes (0 to 255). A frame with either size 0 is skipped by decoding,
   * drawing and measuring.
   */
  private byte[] frameWidths;
  private byte[] frameHeights;
  /**
   * Bit t of a frame's entry is set when drawFrame runs with drawMode 3 and transform t.
   */
  byte[] frameMarks;
  /**
   * Parts per record. partStarts holds their running sum, so record r's parts sit at partStarts[r]
   * up to partStarts[r] + count - 1 in the part arrays.
   */
  private byte[] partCounts;
  short[] partStarts;
  /**
   * Four bytes per record: signed x and y, then the unsigned width and height of its bounding box,
   * read by the getRecord accessors.
   */
  private byte[] partRecords;
  /**
   * Low 8 bits of each part's target. partFlags bits 6 and 7 supply bits 8 and 9, bit 4 makes the
   * target a nested record instead of a frame, and the low 4 bits are XORed into the transform.
   */
  byte[] partFrames;
  private byte[] partX;
  private byte[] partY;
  byte[] partFlags;
  /**
   * Elements per sequence. seqStarts holds their running sum, so element e of sequence s sits at
   * seqStarts[s] + e in the per-element arrays.
   */
  private byte[] seqCounts;
  short[] seqStarts;
  /**
   * Per-element tables: low byte of the target record, delay, signed x and y offsets, and flags.
   * Flag bits 6 and 7 extend the record number and the low 4 bits are XORed into the transform.
   */
  private byte[] seqFrames;
  private byte[] seqDelays;
  byte[] seqX;
  byte[] seqY;
  private byte[] seqFlags;

  /**
   * Read as a little-endian int. Bit 0x1000000 selects palettes with compressed per-frame pixels;
   * bit 0x20000000 selects one image per bank, cut into frames by frameX and frameY.
   */
  private int formatFlags;
  /**
   * Per-bank palettes, as 32-bit ARGB for Image creation and as 16-bit ARGB 4444 for direct pixel
   * drawing. Both arrays have room for 10 banks.
   */
  private int[][] palettes;
  private short[][] palettes16;
  /**
   * Per-bank palette and transparency blocks for the bank-image format, held only while parseData
   * builds the images.
   */
  private byte[][] rawImages;
  /**
   * Number of palette banks read from the asset; setCurrentPalette accepts only smaller values.
   */
  int bankCount;
  /**
   * Entries per bank; a stored 0 means 256.
   */
  private int paletteSize;
  /**
   * Bank used by drawFrame and decodeRGB. decodeBank and drawText change it temporarily and
   * restore it.
   */
  private int currentPalette;
  /**
   * Set when any palette entry is not fully opaque. It is passed to createRGBImage and drawPixels
   * so that alpha is honoured.
   */
  private boolean hasAlpha;
  /**
   * Tag that chooses the pixel stream decoder in decodeBank and decodeRGB.
   */
  private short pixelFormat;
  /**
   * Used only by the run-length format tagged 0x64f0: indexMask takes the palette index from the
   * low indexShift bits of each byte.
   */
  private int indexMask;
  private int indexShift;
  /**
   * In the palette format, every frame's compressed stream back to back, located through
   * frameOffsets. In the bank-image format it is a scratch buffer that parseData discards when
   * done.
   */
  byte[] pixelData;
  private int[] frameOffsets;
  /**
   * Decoded images per bank and frame; the bank-image format keeps a single image per bank at
   * index 0.
   */
  Image[][] frameImages;
    
  // Measuring Boundary
    static int drawMode = 0x00;
    /**
     * Bounds collected by drawFrame while the static drawMode is 1. drawMode 0 draws with clip
     * culling, 1 measures, and 3 only marks frameMarks. Any other value draws nothing, except in
     * the bank-image format, where it draws without culling.
     */
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;

  /**
   * When true, layoutText turns each '~' into a -1 marker that drawText uses to switch palette
   * bank. When false, '~' is dropped from the layout.
   */
  boolean colorToggle = false;

  /**
   * Reads the asset in sequence: header, frame sizes, parts, record counts and boxes, sequence
   * elements, sequence counts, two skipped bytes, then format flags and pixel data. Section counts
   * are 16-bit little-endian unsigned values.
   */
  final void parseData(byte[] data, int offset) {
    int pos = offset;
    // The header fields are always read from the start of the array
    int hasXY = data[0];
    pos++;
    pos++;
    int countLow = data[1] & 0xff;
    pos++;
    // Bytes 1 and 2 form the frame count, low byte first: 0x2C, 0x01 gives 300.
    frameCount = countLow + ((data[2] & 0xff) << 8);

    if (frameCount > 0) {
      // frameX and frameY exist in the stream only when byte 0 is 1; otherwise they stay null.
      if (hasXY == 1) {
        frameX = new byte[frameCount];
        frameY = new byte[frameCount];
        System.arraycopy(data, 3, frameX, 0, frameCount);
        pos = 3 + frameCount;
        System.arraycopy(data, pos, frameY, 0, frameCount);
        pos += frameCount;
      }
      frameWidths = new byte[frameCount];
      frameHeights = new byte[frameCount];
      frameMarks = new byte[frameCount];
      System.arraycopy(data, pos, frameWidths, 0, frameCount);
      pos += frameCount;
      System.arraycopy(data, pos, frameHeights, 0, frameCount);
      pos += frameCount;
    }

    // Part tables: four arrays of partTotal bytes each, stored one whole array after another
    // rather than interleaved.
    int partTotal = (data[pos++] & 0xff) +
      ((data[pos++] & 0xff) << 8);
    if (partTotal > 0) {
      partFrames = new byte[partTotal];
      partX = new byte[partTotal];
      partY = new byte[partTotal];
      partFlags = new byte[partTotal];
      System.arraycopy(data, pos, partFrames, 0, partTotal);
      pos += partTotal;
      System.arraycopy(data, pos, partX, 0, partTotal);
      pos += partTotal;
      System.arraycopy(data, pos, partY, 0, partTotal);
      pos += partTotal;
      System.arraycopy(data, pos, partFlags, 0, partTotal);
      pos += partTotal;
    }

    int recCount = (data[pos++] & 0xff) +
      ((data[pos++] & 0xff) << 8);
    if (recCount > 0) {
      partCounts = new byte[recCount];
      partStarts = new short[recCount];
      int acc;
      System.arraycopy(data, pos, partCounts, 0, recCount);
      pos += recCount;
      acc = 0;
      // Prefix sum of part counts: counts {3, 1, 2} give starts {0, 3, 4}. Starts are stored as
      // short, so running totals beyond 32767 would wrap.
      for (int idx = 0; idx < recCount; idx++) {
        partStarts[idx] = (short)acc;
        acc += (partCounts[idx] & 0xff);
      }
      // Each record has a 4-byte box, so recCount << 2 bytes follow.
      int recBytes = recCount << 2;
      partRecords = new byte[recBytes];
      for (int idx = 0; idx < recBytes; idx++) {
        partRecords[idx] = data[pos++];
      }
    }

    // Element tables for all sequences together, stored as five arrays of seqCount bytes each.
    int seqCount = (data[pos++] & 0xff) +
      ((data[pos++] & 0xff) << 8);
    if (seqCount > 0) {
      seqFrames = new byte[seqCount];
      seqDelays = new byte[seqCount];
      seqX = new byte[seqCount];
      seqY = new byte[seqCount];
      seqFlags = new byte[seqCount];
      System.arraycopy(data, pos, seqFrames, 0, seqCount);
      pos += seqCount;
      System.arraycopy(data, pos, seqDelays, 0, seqCount);
      pos += seqCount;
      System.arraycopy(data, pos, seqX, 0, seqCount);
      pos += seqCount;
      System.arraycopy(data, pos, seqY, 0, seqCount);
      pos += seqCount;
      System.arraycopy(data, pos, seqFlags, 0, seqCount);
      pos += seqCount;
    }

    // seqTotal is the number of sequences. Each count byte says how many consecutive elements
    // belong to that sequence, and seqStarts is their running sum.
    int seqTotal = (data[pos++] & 0xff) +
      ((data[pos++] & 0xff) << 8);
    if (seqTotal > 0) {
      seqCounts = new byte[seqTotal];
      seqStarts = new short[seqTotal];
      System.arraycopy(data, pos, seqCounts, 0, seqTotal);
      pos += seqTotal;
      int accSeq = 0;
      for (int idx = 0; idx < seqTotal; idx++) {
        seqStarts[idx] = (short)accSeq;
        accSeq += (seqCounts[idx] & 0xff);
      }
    }

    // Two bytes are skipped before the flags.
    pos++;
    pos++;

    formatFlags = (data[pos++] & 0xff) +
      ((data[pos++] & 0xff) << 8) +
      ((data[pos++] & 0xff) << 16) +
      ((data[pos++] & 0xff) << 24);

    // Palette format: a 16-bit palette tag, the bank count and the palette size come first. Then
    // follow bankCount palettes, a pixel format tag and every frame's stream.
    if ((formatFlags & 0x1000000) != 0) {
      short palMagic = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
      bankCount = data[pos++] & 0xff;
      paletteSize = data[pos++] & 0xff;
      if (paletteSize == 0) {
        paletteSize = 256;
      }

      // Room for 10 banks is allocated whatever bankCount says, so bankCount must not exceed 10.
      palettes16 = new short[10][];
      palettes = new int[10][];

      // Each bank gets fresh arrays. A tag matching none of the three branches leaves both arrays
      // zero-filled and reads no entries.
      for (int bank = 0; bank < bankCount; bank++) {
        palettes16[bank] = new short[paletteSize];
        palettes[bank] = new int[paletteSize];

        // Tag 0x8888: four little-endian bytes per entry, read as ARGB. The 16-bit copy keeps the
        // top nibble of each channel, so 0xFF336699 becomes 0xF369.
        if (palMagic == (short)0x8888) {
          for (int c = 0; c < paletteSize; c++) {
            int argb = (data[pos++] & 0xff) +
              ((data[pos++] & 0xff) << 8) +
              ((data[pos++] & 0xff) << 16) +
              ((data[pos++] & 0xff) << 24);
            if ((argb & 0xff000000) != 0xff000000) {
              hasAlpha = true;
            }
            palettes16[bank][c] =
              (short)(((argb & 0xf0000000) >> 16) |
                ((argb & 0xf00000) >> 12) |
                ((argb & 0xf000) >> 8) |
                ((argb & 0xf0) >> 4));
            palettes[bank][c] = argb;
          }
        } else if (palMagic == 0x4444) {
          // Tag 0x4444: two bytes per entry. Each nibble is duplicated to fill its 8-bit channel,
          // so 0xF369 becomes 0xFF336699.
          for (int c = 0; c < paletteSize; c++) {
            int argb16 = (data[pos++] & 0xff) +
              ((data[pos++] & 0xff) << 8);
            if ((argb16 & 0xf000) != 0xf000) {
              hasAlpha = true;
            }
            int argb = (argb16 & 0xf000) << 16;
            argb |= (argb16 & 0xf000) << 12;
            argb |= (argb16 & 0xf00) << 12;
            argb |= (argb16 & 0xf00) << 8;
            argb |= (argb16 & 0xf0) << 8;
            argb |= (argb16 & 0xf0) << 4;
            argb |= (argb16 & 0xf) << 4;
            argb |= (argb16 & 0xf);
            palettes16[bank][c] = (short)argb16;
            palettes[bank][c] = argb;
          }
        } else if (palMagic == 0x6505) {
          // Tag 0x6505: two bytes per entry, split 5-6-5 into red, green and blue, each shifted to
          // the top of its channel, with full alpha. 0xFFFF becomes 0xFFF8FCF8, and its 16-bit
          // copy is 0xFFFF.
          for (int c = 0; c < paletteSize; c++) {
            int c16 = (data[pos++] & 0xff) +
              ((data[pos++] & 0xff) << 8);
            int argb = 0xff000000;
            // The entry 0xf81f alone gets alpha 0 while keeping its colour bits, and it marks the
            // sprite as having alpha.
            if (c16 == 0xf81f) {
              argb = 0x00000000;
              hasAlpha = true;
            }
            argb |= ((c16 & 0xf800) << 8);
            argb |= ((c16 & 0x7e0) << 5);
            argb |= ((c16 & 0x1f) << 3);
            // The 16-bit palette keeps the top nibble of each channel of the widened value.
            palettes16[bank][c] =
              (short)((((argb >> 24) & 0xf0) << 8) |
                (((argb >> 16) & 0xf0) << 4) |
                (((argb >> 8) & 0xf0)) |
                (((argb) & 0xf0) >> 4));
            palettes[bank][c] = argb;
          }
        }
      }

      pixelFormat = (short)((data[pos++] & 0xff) +
        ((data[pos++] & 0xff) << 8));
      // For the format tagged 0x64f0, the index field is just wide enough to hold paletteSize - 1.
      // Size 16 gives 4 bits, mask 15 and shift 4, so each byte holds an index in its low 4 bits
      // and a repeat count in its high 4. Size 256 gives shift 8, which leaves one pixel per byte.
      if (pixelFormat == 0x64f0) {
        int rest = paletteSize - 1;
        int span = 1;
        int bits = 0;
        while (rest != 0) {
          rest >>= 1;
          span <<= 1;
          bits++;
        }
        indexMask = span - 1;
        indexShift = bits;
      }

      // Two passes over the same blocks. The first only sums the 2-byte little-endian lengths to
      // size pixelData and records each frame's offset: lengths 10 and 4 give offsets 0 and 10 and
      // a total of 14. The second copies the bytes into place.
      if (frameCount > 0) {
        int total = 0;
        int scan = pos;
        frameOffsets = new int[frameCount];
        for (int fi = 0; fi < frameCount; fi++) {
          int len = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
          frameOffsets[fi] = total;
          scan += len;
          total += len;
        }
        pixelData = new byte[total];

        for (int fi = 0; fi < frameCount; fi++) {
          int len = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
          System.arraycopy(data, pos, pixelData, frameOffsets[fi], len);
          pos += len;
        }
      }
    }

    // Bank-image format: the stream holds the shared image bytes once plus a small palette and
    // transparency block per bank. One complete encoded image is assembled and decoded for each
    // bank.
    if ((formatFlags & 0x20000000) != 0) {
      bankCount = data[pos++] & 0xff;
      paletteSize = data[pos++] & 0xff;
      if (paletteSize == 0) {
        paletteSize = 256;
      }

      // Length of the shared image data placed at dataStart.
      int dataLen = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

      // Build one PNG per bank from a shared header and image data and per-bank palette blocks
      int transStart = 33 + paletteSize * 3 + 12;
      // With 16 palette entries transStart is 33 + 48 + 12 = 93, dataStart is 93 + 16 + 12 = 121,
      // and the file is 121 + dataLen bytes. The per-bank fill below writes 41 + palDataLen + 8 +
      // paletteSize + 4 bytes, which ends exactly at dataStart, so the two layouts must change
      // together.
      int dataStart = transStart + paletteSize + 12;
      int fileSize = dataStart + dataLen;
      pixelData = new byte[fileSize];

      // The first 41 bytes are the shared file start, kept at offset 0 in every bank's image.
      System.arraycopy(data, pos, pixelData, 0, 41);
      pos += 41;

      // These 8 bytes sit between the end of the per-bank palette block and the start of the
      // transparency bytes.
      System.arraycopy(data, pos, pixelData, transStart, 8);
      pos += 8;

      System.arraycopy(data, pos, pixelData, dataStart, dataLen);
      // The per-bank blocks start right after the shared image data; scan walks them while pos
      // stays where it is.
      int scan = pos + dataLen;

      rawImages = new byte[bankCount][];

      int palDataLen = paletteSize * 3 + 4;
      for (int bank = 0; bank < bankCount; bank++) {
        // Each block is preceded by one byte giving its transparency length. The block holds the
        // palette bytes (paletteSize * 3 + 4), those transparency bytes and 4 more; with 16
        // entries and a length byte of 5 that is 52 + 5 + 4 = 61 bytes.
        int rawLen = palDataLen + (data[scan++] & 0xff) + 4;
        rawImages[bank] = new byte[rawLen];
        System.arraycopy(data, scan, rawImages[bank], 0, rawLen);
        scan += rawLen;
      }

      frameImages = new Image[bankCount][];

      for (int bank = 0; bank < bankCount; bank++) {
        System.arraycopy(rawImages[bank], 0, pixelData, 41, palDataLen);
        int dst = 41 + palDataLen;
        dst += 8;
        // Recovers the transparency length from the block size.
        int transLen = rawImages[bank].length - palDataLen - 4;
        System.arraycopy(rawImages[bank], palDataLen, pixelData, dst, transLen);
        int fill = dst + transLen;
        // Entries beyond the stored transparency bytes are filled with 0xff bytes. The block then
        // always has paletteSize entries, and its trailing 4 bytes land exactly at dataStart - 4.
        for (int fillIdx = transLen; fillIdx < paletteSize; fillIdx++) {
          pixelData[fill++] = -1;
        }
        System.arraycopy(rawImages[bank], palDataLen + transLen, pixelData, fill, 4);

        frameImages[bank] = new Image[1];
        // Each bank's image is decoded from the buffer before the next bank overwrites the palette
        // region.
        frameImages[bank][0] = Image.createImage(pixelData, 0, fileSize);
      }
      // The assembled bytes are no longer needed once every bank has its Image.
      pixelData = null;
      rawImages = null;
    }

    System.gc();
  }

  /**
   * Builds Images for one bank over frames startFrame to endFrame inclusive, and only in the
   * palette format; endFrame -1 means the last frame. With srcBank 0 or more it reuses another
   * bank's Image objects instead of decoding, so that bank must already be decoded over the range.
   */
  final void decodeBank(int bank, int startFrame, int endFrame,
                        int srcBank) {
    if (frameCount == 0) {
      return;
    }
    if (endFrame == -1) {
      endFrame = frameCount - 1;
    }
    // The outer array has one slot per bank. Each bank's frame array is created on first use and
    // then kept, so repeated calls fill in further frames.
    if (frameImages == null) {
      frameImages = new Image[bankCount][];
    }

    if ((formatFlags & 0x1000000) != 0) {
      if (frameImages[bank] == null) {
        frameImages[bank] = new Image[frameCount];
      }

      if (srcBank >= 0) {
        for (int idx = startFrame; idx <= endFrame; idx++) {
          frameImages[bank][idx] = frameImages[srcBank][idx];
        }
      } else {
        // Decoding reads palettes[currentPalette], so the target bank is selected for the loop and
        // the caller's bank is restored afterwards.
        int savedPalette = currentPalette;
        currentPalette = bank;

        System.gc();
        for (int idx = startFrame; idx <= endFrame; idx++) {
          int fw = frameWidths[idx] & 0xff;
          int fh = frameHeights[idx] & 0xff;
          // Zero-sized frames keep a null Image.
          if (fw <= 0 || fh <= 0) {
            continue;
          }

          int[] rgbData = null;

          // After releaseWorkBuffers no stream is left, so frames get no Image.
          if (pixelData == null || frameOffsets == null) {
            rgbData = null;
          } else {
            byte[] pd = pixelData;
            int offset = frameOffsets[idx];
            int id = 0;
            int length = fw * fh;
            // Seven spare slots absorb the packed formats, which always write a whole byte's worth
            // of pixels: a 1-bit frame of 9 pixels writes 16.
            rgbData = new int[length + 7];
            int[] pal = palettes[currentPalette];
            if (pal == null) {
              rgbData = null;
            } else {
              int col, count, run;

              // Each byte gives an index in its low bits and a repeat count in its high bits,
              // meaning count + 1 pixels. With shift 4, 0x35 writes pal[5] four times.
              if (pixelFormat == 0x64f0) {
                while (id < length) {
                  int dat = pd[offset++] & 0xff;
                  col = pal[dat & indexMask];
                  count = dat >> indexShift;
                  for (run = count; run >= 0; run--) {
                    rgbData[id++] = col;
                  }
                }
              } else if (pixelFormat == 0x27f1) {
                // A byte above 127 starts a run: the next byte is the index and byte - 128 is the
                // length, so 0x83 0x05 writes pal[5] three times. A byte of 127 or less is itself
                // the index of a single pixel.
                while (id < length) {
                  count = pd[offset++] & 0xff;
                  if (count > 127) {
                    col = pal[pd[offset++] & 0xff];
                    run = count - 128;
                    for (; run > 0; run--) {
                      rgbData[id++] = col;
                    }
                  } else {
                    rgbData[id++] = pal[count];
                  }
                }
              } else if (pixelFormat == 0x56f2) {
                // A byte above 127 is followed by byte - 128 literal indices, so 0x82 0x01 0x02
                // writes pal[1] then pal[2]. A byte of 127 or less is a repeat count for the index
                // in the next byte, so 0x04 0x07 writes pal[7] four times.
                while (id < length) {
                  count = pd[offset++] & 0xff;
                  if (count > 127) {
                    run = count - 128;
                    for (; run > 0; run--) {
                      rgbData[id++] = pal[pd[offset++] & 0xff];
                    }
                  } else {
                    col = pal[pd[offset++] & 0xff];
                    for (; count > 0; count--) {
                      rgbData[id++] = col;
                    }
                  }
                }
              } else if (pixelFormat == 0x1600) {
                // Two 4-bit indices per byte, high nibble first.
                while (id < length) {
                  int d = pd[offset++] & 0xff;
                  rgbData[id++] = pal[(d >> 4) & 0xf];
                  rgbData[id++] = pal[d & 0xf];
                }
              } else if (pixelFormat == 0x0800) {
                // Eight 3-bit indices per three bytes, most significant bits first. The third
                // pixel takes the low 2 bits of d1 and the top bit of d2; the sixth takes the low
                // bit of d2 and the top 2 bits of d3.
                while (id < length) {
                  int d1 = pd[offset] & 0xff;
                  rgbData[id++] = pal[(d1 >> 5) & 0x7];
                  rgbData[id++] = pal[(d1 >> 2) & 0x7];
                  // Stopping here lets a frame end after 2 or 5 pixels of a group without reading
                  // further bytes.
                  if (id >= length) {
                    break;
                  }
                  int d2 = pd[offset + 1] & 0xff;
                  rgbData[id++] = pal[((d1 << 1) & 0x6) |
                    ((d2 >> 7) & 0x1)];
                  rgbData[id++] = pal[(d2 >> 4) & 0x7];
                  rgbData[id++] = pal[(d2 >> 1) & 0x7];
                  if (id >= length) {
                    break;
                  }
                  int d3 = pd[offset + 2] & 0xff;
                  rgbData[id++] = pal[((d2 << 2) & 0x4) |
                    ((d3 >> 6) & 0x3)];
                  rgbData[id++] = pal[(d3 >> 3) & 0x7];
                  rgbData[id++] = pal[d3 & 0x7];
                  offset += 3;
                }
              } else if (pixelFormat == 0x0400) {
                // Four 2-bit indices per byte, most significant pair first.
                while (id < length) {
                  int d = pd[offset] & 0xff;
                  rgbData[id++] = pal[(d >> 6) & 0x3];
                  rgbData[id++] = pal[(d >> 4) & 0x3];
                  rgbData[id++] = pal[(d >> 2) & 0x3];
                  rgbData[id++] = pal[d & 0x3];
                  offset++;
                }
              } else if (pixelFormat == 0x0200) {
                // Eight 1-bit indices per byte, most significant bit first.
                while (id < length) {
                  int d = pd[offset] & 0xff;
                  rgbData[id++] = pal[(d >> 7) & 0x1];
                  rgbData[id++] = pal[(d >> 6) & 0x1];
                  rgbData[id++] = pal[(d >> 5) & 0x1];
                  rgbData[id++] = pal[(d >> 4) & 0x1];
                  rgbData[id++] = pal[(d >> 3) & 0x1];
                  rgbData[id++] = pal[(d >> 2) & 0x1];
                  rgbData[id++] = pal[(d >> 1) & 0x1];
                  rgbData[id++] = pal[d & 0x1];
                  offset++;
                }
              } else if (pixelFormat == 0x5602) {
                // One index byte per pixel.
                while (id < length) {
                  int d = pd[offset++] & 0xff;
                  rgbData[id++] = pal[d];
                }
              }
            }
          }

          // A format tag matching no branch leaves the buffer zeroed, and the image is still
          // created. Frames left without an Image fall back to decodeRGB in drawFrame.
          if (rgbData != null) {
            frameImages[bank][idx] = Image.createRGBImage(
              rgbData, fw, fh, hasAlpha);
          }
        }
        System.gc();
        currentPalette = savedPalette;
      }
    }
    System.gc();
  }

  /**
   * Drops the compressed streams and offsets. Afterwards decodeBank makes no new Images and
   * decodeRGB returns null, so every bank and frame to be drawn must already be decoded.
   */
  final void releaseWorkBuffers() {
    if ((formatFlags & 0x20000000) != 0) {
      rawImages = null;
    }
    pixelData = null;
    frameOffsets = null;
    System.gc();
  }

  /**
   * Sequence accessors index the flat element tables through seqStarts, so frame is relative to
   * the sequence's first element.
   */
  final int getSeqDelay(int seq, int frame) {
    return seqDelays[seqStarts[seq] + frame] & 0xff;
  }

  final int getSeqCount(int seq) {
    return seqCounts[seq] & 0xff;
  }

  final int getPartCount(int record) {
    return partCounts[record] & 0xff;
  }

  /**
   * x and y are signed bytes (-128 to 127); width and height are unsigned (0 to 255).
   */
  final int getRecordX(int record) {
    return partRecords[(record << 2)];
  }

  final int getRecordY(int record) {
    return partRecords[(record << 2) + 1];
  }

  final int getRecordWidth(int record) {
    return partRecords[(record << 2) + 2] & 0xff;
  }

  final int getRecordHeight(int record) {
    return partRecords[(record << 2) + 3] & 0xff;
  }

  final int getSeqFrame(int seq, int frame) {
    return seqFrames[seqStarts[seq] + frame] & 0xff;
  }

  /**
   * Runs the normal draw walk with drawMode 1, so drawFrame only grows minX to maxY, then copies
   * them into bounds as {left, top, right, bottom} with right and bottom exclusive. If no frame
   * has non-zero size, bounds keep the starting values and left exceeds right. drawMode is set
   * back to 0, not to its earlier value.
   */
  final void measureElement(int[] bounds, int seq, int frame, int x, int y, int trans) {
    minX = 0x19000;
    minY = 0x19000;
    maxX = -0x19000;
    maxY = -0x19000;
    drawMode = 1;
    drawSeqElement(seq, frame, x, y, trans);
    drawMode = 0;
    bounds[0] = minX;
    bounds[1] = minY;
    bounds[2] = maxX;
    bounds[3] = maxY;
  }

  /**
   * Same as measureElement but for a whole record, with wider starting limits of plus or minus
   * 0x1900000.
   */
  final void measureSequence(int[] bounds, int record, int startX, int startY, int transform) {
    minX = 0x1900000;
    minY = 0x1900000;
    maxX = -0x1900000;
    maxY = -0x1900000;
    drawMode = 1;
    drawSequence(record, startX, startY, transform);
    drawMode = 0;
    bounds[0] = minX;
    bounds[1] = minY;
    bounds[2] = maxX;
    bounds[3] = maxY;
  }

  /**
   * Measures a single frame: a 10 by 8 frame at (5, 3) gives {5, 3, 15, 11}.
   */
  final void measureFrame(int[] rect, int frameIdx, int startX, int startY, int transform) {
    minX = 0x19000;
    minY = 0x19000;
    maxX = -0x19000;
    maxY = -0x19000;
    drawMode = 1;
    drawFrame(frameIdx, startX, startY, transform);
    drawMode = 0;
    rect[0] = minX;
    rect[1] = minY;
    rect[2] = maxX;
    rect[3] = maxY;
  }


  /**
   * Must run before any draw in mode 0 and before drawText.
   */
  static void setGraphics(Graphics g) {
    graphics = g;
    directGraphics = DirectUtils.getDirectGraphics(graphics);
  }

    /**
     * Places one element of sequence seq. The element's record number is its frame byte plus flag
     * bits 6 and 7 as bits 8 and 9, so frame byte 5 with flags 0x40 gives record 261.
     */
    final void drawSeqElement(int seq, int frame, int basePointX, int basePointY, int basicTrans) {
        int index = seqStarts[seq] + frame;
        int sourceFrame = seqFrames[index] & 0xff;
        int highBits = (seqFlags[index] & 0xc0) << 2;
        int record = highBits | sourceFrame;
        int x;
        int y;

        // Offsets are negated along each flipped axis, so a mirrored sequence mirrors its element
        // positions about the base point.
        if ((basicTrans & 0x4) != 0) {
            x = ((basicTrans & 0x1) != 0) ? basePointX - seqX[index] : basePointX + seqX[index];
            y = ((basicTrans & 0x2) != 0) ? basePointY - seqY[index] : basePointY + seqY[index];
        } else {
            x = ((basicTrans & 0x1) != 0) ? basePointX - seqX[index] : basePointX + seqX[index];
            y = ((basicTrans & 0x2) != 0) ? basePointY - seqY[index] : basePointY + seqY[index];
        }

        // Flag bits are XORed into the inherited transform, so an element flipped inside a flipped
        // sequence ends up unflipped. Bit 3 may be carried along; drawFrame uses only the low 3
        // bits.
        drawSequence(record, x, y, basicTrans ^ (seqFlags[index] & 0x0f));
    }

  /**
   * Draws every part of a record at one base point. It is also used for nested records, so the
   * recursion depth follows the nesting in the data.
   */
  final void drawSequence(int record, int x, int y, int basicTrans) {
    int count = partCounts[record] & 0xff;
    for (int idx = 0; idx < count; idx++) {
      drawPart(record, idx, x, y, basicTrans);
    }
  }

    /**
     * Positions one part of a record and draws it as a frame or, when flag bit 4 is set, as a
     * nested record.
     */
    private void drawPart(int record, int part, int basePointX, int basePointY, int basicTrans) {
        int index = partStarts[record] + part;
        int partFlag = partFlags[index] & 0xff;
        int frameByte = partFrames[index] & 0xff;
        int sourceFrame = frameByte | ((partFlag & 0xc0) << 2);
        int x;
        int y;

        // With rotation, the part's x offset runs along y and its y offset along x. A rotated
        // frame's width lies along y, so the width is what gets subtracted from y.
        if ((basicTrans & 0x4) != 0) {
            if ((partFlag & 0x10) != 0) {
                y = ((basicTrans & 0x1) != 0) ? basePointY - partX[index] : basePointY + partX[index];
                x = ((basicTrans & 0x2) != 0) ? basePointX - partY[index] : basePointX + partY[index];
            } else {
                y = ((basicTrans & 0x1) != 0) ? basePointY - (partX[index] + (frameWidths[sourceFrame] & 0xff)) : basePointY + partX[index];
                x = ((basicTrans & 0x2) != 0) ? basePointX - (partY[index] + (frameHeights[sourceFrame] & 0xff)) : basePointX + partY[index];
            }
        } else {
            if ((partFlag & 0x10) != 0) {
                x = ((basicTrans & 0x1) != 0) ? basePointX - partX[index] : basePointX + partX[index];
                y = ((basicTrans & 0x2) != 0) ? basePointY - partY[index] : basePointY + partY[index];
            } else {
                // A flipped frame also subtracts its size, so its far edge lands on the mirrored
                // offset. Base 100, offset 4, width 10 and a horizontal flip give x = 86, covering
                // 86 to 96, the mirror of 104 to 114.
                x = ((basicTrans & 0x1) != 0) ? basePointX - (partX[index] + (frameWidths[sourceFrame] & 0xff)) : basePointX + partX[index];
                y = ((basicTrans & 0x2) != 0) ? basePointY - (partY[index] + (frameHeights[sourceFrame] & 0xff)) : basePointY + partY[index];
            }
        }

        // Nested records use the bare offset because their own parts are mirrored about the new
        // base point.
        if ((partFlag & 0x10) != 0) {
            drawSequence(sourceFrame, x, y, basicTrans ^ (partFlag & 0x0f));
            return;
        }

        drawFrame(sourceFrame, x, y, basicTrans ^ (partFlag & 0x0f));
    }

  /**
   * Centres record seq's box on (cx, cy): a box at x 2 with width 10 puts the base at cx - 7.
   */
  final void drawCentered(int seq, int cx, int cy) {
    drawSequence(seq,
      cx - (getRecordX(seq) + (getRecordWidth(seq) >> 1)),
      cy - (getRecordY(seq) + (getRecordHeight(seq) >> 1)),
      0);
  }

  /**
   * Wraps frame into the sequence's range, so frame 7 of a 3-element sequence draws element 1. A
   * sequence with no elements throws ArithmeticException.
   */
  final void drawLooped(int seq, int frame, int x, int y) {
    drawSeqElement(seq, frame % getSeqCount(seq), x, y, 0);
  }

  /**
   * Draws, measures or marks one frame depending on drawMode; the transform's low 3 bits select
   * the orientation.
   */
  final void drawFrame(int frameIndex, int x, int y, int transform) {
    if (drawMode == 3) {
      frameMarks[frameIndex] |= 1 << (transform & 0x07);
      return;
    }

    // Measuring and drawing skip zero-sized frames; marking happens before this check and so
    // records them too.
    int fw = frameWidths[frameIndex] & 0xff;
    int fh = frameHeights[frameIndex] & 0xff;
    if (fw <= 0 || fh <= 0) {
      return;
    }

    // Grows the box to cover x to x + fw and y to y + fh, using the frame's stored size.
    if (drawMode == 1) {
      if (x < minX) minX = x;
      if (y < minY) minY = y;
      if (x + fw > maxX) maxX = x + fw;
      if ((y + fh) > maxY) maxY = y + fh;
      return;
    }

        int clipX;
        int clipY;
        int clipW;
        int clipH;
        if (drawMode == 0) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipW = graphics.getClipWidth();
            clipH = graphics.getClipHeight();
            // Frames wholly outside the clip rectangle are skipped before any image work. Only
            // mode 0 tests the clip.
            if (x + fw < clipX || y + fh < clipY || x >= clipX + clipW || y >= clipY + clipH) {
                return;
            }
        }

        Image img = null;

        // Bank-image format: every frame is a region of the bank's single image at frameX, frameY.
        // It is drawn with the transform from transformTable and anchored top-left.
        if ((formatFlags & 0x20000000) != 0) {
            if (frameImages == null || frameImages[currentPalette] == null) {
                decodeBank(currentPalette, 0, 0, 0);
            }
            img = frameImages[currentPalette][0];

            graphics.drawRegion(img,
                    frameX[frameIndex] & 0xff,
                    frameY[frameIndex] & 0xff,
                    fw, fh,
                    transformTable[transform & 0x07],
                    x, y, 0);
            return;
        } else if ((frameImages != null && frameImages[currentPalette] != null)) {
            // Palette format: the decoded Image is used if this bank has one; null frames fall
            // through to direct pixel drawing.
            img = frameImages[currentPalette][frameIndex];
        }

        // This is the same transform as a DirectGraphics manipulation.
        int manipulation = 0x0000;
        if ((transform & 0x01) != 0) manipulation += DirectGraphics.FLIP_HORIZONTAL;
        if ((transform & 0x02) != 0) manipulation += DirectGraphics.FLIP_VERTICAL;
        if ((transform & 0x04) != 0) manipulation += DirectGraphics.ROTATE_90;

        // In the palette format only mode 0 draws.
        if (drawMode == 0) {
            if (img == null) {
                // A frame with no decoded image is expanded from the ARGB 4444 palette on every
                // call and drawn as ARGB 4444.
                directGraphics.drawPixels(decodeRGB(frameIndex), hasAlpha, 0, fw, x, y, fw, fh, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
                return;
            }

      graphics.drawRegion(img, 0, 0, fw, fh,
        transformTable[transform & 0x07], x, y, 0);
        }
    }

    /**
     * Expands one frame's stream through the current bank's 16-bit palette into the shared
     * pixelBuffer, using the same stream formats as decodeBank. Returns null after
     * releaseWorkBuffers or when the bank has no palette.
     */
    private short[] decodeRGB(int frameIndex) {
        short[] rgbData = null;

        if (pixelData == null || frameOffsets == null) {
            return null;
        } else {
            int pixelWidth = frameWidths[frameIndex] & 0xff;
            int pixelHeight = frameHeights[frameIndex] & 0xff;
            byte[] pd = pixelData;
            int offset = frameOffsets[frameIndex];
            int id = 0;
            int length = pixelWidth * pixelHeight;

            // The returned array is the shared buffer, so it must be used before the next call. It
            // has no spare room beyond its 20480 entries.
            rgbData = pixelBuffer;
            short[] pal = palettes16[currentPalette];
            if (pal == null) {
                rgbData = null;
            } else {
                int col, count, run;

                // The stream formats follow the matching branches in decodeBank, with each 16-bit
                // palette value copied unchanged.
                if (pixelFormat == 0x64f0) {
                    while (id < length) {
                        int dat = pd[offset++] & 0xff;
                        col = pal[dat & indexMask];
                        count = dat >> indexShift;
                        for (run = count; run >= 0; run--) {
                            rgbData[id++] = (short) col;
                        }
                    }
                } else if (pixelFormat == 0x27f1) {
                    while (id < length) {
                        count = pd[offset++] & 0xff;
                        if (count > 127) {
                            col = pal[pd[offset++] & 0xff];
                            run = count - 128;
                            for (; run > 0; run--) {
                                rgbData[id++] = (short) col;
                            }
                        } else {
                            rgbData[id++] = pal[count];
                        }
                    }
                } else if (pixelFormat == 0x56f2) {
                    while (id < length) {
                        count = pd[offset++] & 0xff;
                        if (count > 127) {
                            run = count - 128;
                            for (; run > 0; run--) {
                                rgbData[id++] = pal[pd[offset++] & 0xff];
                            }
                        } else {
                            col = pal[pd[offset++] & 0xff];
                            for (; count > 0; count--) {
                                rgbData[id++] = (short) col;
                            }
                        }
                    }
                } else if (pixelFormat == 0x1600) {
                    while (id < length) {
                        int d = pd[offset++] & 0xff;
                        rgbData[id++] = pal[(d >> 4) & 0xf];
                        rgbData[id++] = pal[d & 0xf];
                    }
                } else if (pixelFormat == 0x0800) {
                    while (id < length) {
                        int d1 = pd[offset] & 0xff;
                        rgbData[id++] = pal[(d1 >> 5) & 0x7];
                        rgbData[id++] = pal[(d1 >> 2) & 0x7];
                        if (id >= length) {
                            break;
                        }
                        int d2 = pd[offset + 1] & 0xff;
                        rgbData[id++] = pal[((d1 << 1) & 0x6) |
                                ((d2 >> 7) & 0x1)];
                        rgbData[id++] = pal[(d2 >> 4) & 0x7];
                        rgbData[id++] = pal[(d2 >> 1) & 0x7];
                        if (id >= length) {
                            break;
                        }
                        int d3 = pd[offset + 2] & 0xff;
                        rgbData[id++] = pal[((d2 << 2) & 0x4) |
                                ((d3 >> 6) & 0x3)];
                        rgbData[id++] = pal[(d3 >> 3) & 0x7];
                        rgbData[id++] = pal[d3 & 0x7];
                        offset += 3;
                    }
                } else if (pixelFormat == 0x0400) {
                    while (id < length) {
                        int d = pd[offset] & 0xff;
                        rgbData[id++] = pal[(d >> 6) & 0x3];
                        rgbData[id++] = pal[(d >> 4) & 0x3];
                        rgbData[id++] = pal[(d >> 2) & 0x3];
                        rgbData[id++] = pal[d & 0x3];
                        offset++;
                    }
                } else if (pixelFormat == 0x0200) {
                    while (id < length) {
                        int d = pd[offset] & 0xff;
                        rgbData[id++] = pal[(d >> 7) & 0x1];
                        rgbData[id++] = pal[(d >> 6) & 0x1];
                        rgbData[id++] = pal[(d >> 5) & 0x1];
                        rgbData[id++] = pal[(d >> 4) & 0x1];
                        rgbData[id++] = pal[(d >> 3) & 0x1];
                        rgbData[id++] = pal[(d >> 2) & 0x1];
                        rgbData[id++] = pal[(d >> 1) & 0x1];
                        rgbData[id++] = pal[d & 0x1];
                        offset++;
                    }
                } else if (pixelFormat == 0x5602) {
                    while (id < length) {
                        int d = pd[offset++] & 0xff;
                        rgbData[id++] = pal[d];
                    }
                }
            }
        }
        return rgbData;
    }

  final int getRowHeight() {
    return rowHeight;
  }

  /**
   * Half of frame 0's height, rounded down: 13 gives 6.
   */
  final void resetRowHeight() {
    rowHeight = frameHeights[0] & 0xff;
    rowHeight >>= 1;
  }

  /**
   * Full height of frame 0.
   */
  final int getBaseHeight() {
    return frameHeights[0] & 0xff;
  }

    /**
     * Inserts line breaks so that each line's estimated width stays under width - 20. The width is
     * estimated rather than measured from glyphs: 2 per space, 6 per ASCII character and 13 per
     * character above 127, and a newline restarts the count.
     */
    private String wrapText(String text, int width) {
        int i = 0;
        int end = 1;
        int wordEnd = 0;
        String wrapped = "";
        int textWidth;

        // The candidate line is text from i up to end, exclusive. It is measured again from its
        // start each time end grows by one.
        while (end < text.length()) {
            String line = text.substring(i, end);
            lineWidth = 0;
            wrapHeight = lineGap;
            textWidth = 0;
            for (int k = 0; k < line.length(); k++) {
                char ch = line.charAt(k);
                if (ch == ' ') {
                    textWidth += 2;
                } else if (ch == '\n') {
                    if (textWidth > lineWidth) {
                        lineWidth = textWidth;
                    }
                    textWidth = 0;
                    wrapHeight += rowHeight + lineGap;
                } else if (ch >= ' ') {
                    if (ch > 127) {
                        textWidth += 13;
                    } else {
                        textWidth += 6;
                    }
                }
            }
            if (textWidth > lineWidth) {
                lineWidth = textWidth;
            }
            // One pixel is taken off the width before the comparison.
            if (lineWidth > 0) {
                lineWidth--;
            }

            // With width 240, a line breaks once its estimate reaches 220, which takes 37 ASCII
            // characters (37 * 6 - 1 = 221). The break falls at the current position; wordEnd only
            // decides whether spaces there are trimmed backwards or skipped forwards.
            if (lineWidth >= width - 20) {
                if (wordEnd > 0) {
                    if (text.charAt(end) == ' ') {
                        end--;
                    }
                    while (end >= 0 && text.charAt(end) == ' ') {
                        end--;
                    }
                } else {
                    // With no space seen on this line, the spaces after the break point are
                    // skipped; if only spaces remain, the rest is returned as the last line.
                    while (end < text.length() &&
                            text.charAt(end) == ' ') {
                        end++;
                    }
                    if (end == text.length()) {
                        return wrapped +
                                text.substring(i, end);
                    }
                }
                // Up to two following characters from isPunctuation's list are pulled onto the
                // current line, so they never start the next one.
                try {
                    if (end + 1 < text.length() &&
                            isPunctuation(text.charAt(end + 1))) {
                        end++;
                    }
                    if (end + 1 < text.length() &&
                            isPunctuation(text.charAt(end + 1))) {
                        end++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The emitted line includes the character at end, and the next line starts right
                // after it.
                wrapped = wrapped + text.substring(i,
                        end + 1) + "\n";
                i = end + 1;
                end = i + 1;
                wordEnd = 0;
            } else {
                // wordEnd records the position of the latest space, relative to the line start.
                if (text.charAt(end) == ' ') {
                    wordEnd = end - i;
                }
                end++;
            }
        }
        // Whatever remains is appended without a trailing newline.
        end = text.length();
        return wrapped + text.substring(i, end);
    }

  /**
   * True when ch is one of the listed code points. The list is rebuilt and searched linearly on
   * each call.
   */
  private static boolean isPunctuation(char ch) {
    char[] all = {
              0xff1a, 0xff0c, 0x3002, 0xff1b, 0xff1f, 0xff01, 0xff09,
              0x3001, 0xff1f, 0x201d
    };
    for (int i = 0; i < all.length; i++) {
      if (all[i] == ch) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lays out up to 360 bytes of encoded text into the static per-character arrays. It decodes,
   * optionally wraps, gives each visible character a part index or bitmap-font code and a
   * position, and tracks line starts, the widest line and the total height. Flag 0x08 right-aligns
   * and 0x01 centres each line on x 0; flag 0x20 bottom-aligns and 0x02 centres the block on y 0.
   * rowHeight, set by resetRowHeight, feeds every line step.
   */
  final void layoutText(byte[] data, int start, int len,
                        int flags, int wrapWidth, int align) {
    if (len > 12 * 30) {
      len = 12 * 30;
    }
    textBytes = null;
    textBytes = new byte[len];
    System.arraycopy(data, start, textBytes, 0, len);

    String text = TextCodec.decode(textBytes);
    
    // Wrapping happens only for widths above 100.
    if (wrapWidth > 100) {
      text = wrapText(text, wrapWidth);
    }

    byte[] bytes = text.getBytes();

    int glyph;
    int ch;
    int cx = 0;
    int idx = 0;
    int xLineStart = 0;
    
    lineStarts[0] = 0;
    maxWidth = 0;
    textHeight = 0;
    lineCount = 0;

    // An extra pass at i == text.length() acts as a final newline, so the last line is aligned and
    // counted like the others.
    for (int i = 0; i <= text.length(); i++) {
      ch = '\n';
      glyph = 10;
      if (i < text.length()) {
        ch = text.charAt(i);
        glyph = bytes[i] & 0xff;
      }

      // A '~' never moves the pen, and its marker slot gets no position.
      if (ch == '~') {
        if (colorToggle) {
          charGlyph[idx] = -1;
            idx++;
        }
      }
      else if (ch > ' ') {
        if (ch > 127) {
            switch (ch) {
                case '\u00a9':
                    glyph = glyphWidths['\u00a9'] & 0xff;
                    break;
                default:
                    glyph = 0;
                    break;
            }
        } else {
          // Every printable ASCII character maps to glyphWidths at its own code. The ' ' and '~'
          // cases are never reached, because spaces and tildes are handled elsewhere.
          switch (ch) {
            case ' ':
              glyph = glyphWidths[' '] & 0xff;
              break;
            case '!':
              glyph = glyphWidths['!'] & 0xff;
              break;
            case '"':
              glyph = glyphWidths['"'] & 0xff;
              break;
            case '#':
              glyph = glyphWidths['#'] & 0xff;
              break;
            case '$':
              glyph = glyphWidths['$'] & 0xff;
              break;
            case '%':
              glyph = glyphWidths['%'] & 0xff;
              break;
            case '&':
              glyph = glyphWidths['&'] & 0xff;
              break;
            case '\'':
              glyph = glyphWidths['\''] & 0xff;
              break;
            case '(':
              glyph = glyphWidths['('] & 0xff;
              break;
            case ')':
              glyph = glyphWidths[')'] & 0xff;
              break;
            case '*':
              glyph = glyphWidths['*'] & 0xff;
              break;
            case '+':
              glyph = glyphWidths['+'] & 0xff;
              break;
            case ',':
              glyph = glyphWidths[','] & 0xff;
              break;
            case '-':
              glyph = glyphWidths['-'] & 0xff;
              break;
            case '.':
              glyph = glyphWidths['.'] & 0xff;
              break;
            case '/':
              glyph = glyphWidths['/'] & 0xff;
              break;
            case '0':
              glyph = glyphWidths['0'] & 0xff;
              break;
            case '1':
              glyph = glyphWidths['1'] & 0xff;
              break;
            case '2':
              glyph = glyphWidths['2'] & 0xff;
              break;
            case '3':
              glyph = glyphWidths['3'] & 0xff;
              break;
            case '4':
              glyph = glyphWidths['4'] & 0xff;
              break;
            case '5':
              glyph = glyphWidths['5'] & 0xff;
              break;
            case '6':
              glyph = glyphWidths['6'] & 0xff;
              break;
            case '7':
              glyph = glyphWidths['7'] & 0xff;
              break;
            case '8':
              glyph = glyphWidths['8'] & 0xff;
              break;
            case '9':
              glyph = glyphWidths['9'] & 0xff;
              break;
            case ':':
              glyph = glyphWidths[':'] & 0xff;
              break;
            case ';':
              glyph = glyphWidths[';'] & 0xff;
              break;
            case '<':
              glyph = glyphWidths['<'] & 0xff;
              break;
            case '=':
              glyph = glyphWidths['='] & 0xff;
              break;
            case '>':
              glyph = glyphWidths['>'] & 0xff;
              break;
            case '?':
              glyph = glyphWidths['?'] & 0xff;
              break;
            case '@':
              glyph = glyphWidths['@'] & 0xff;
              break;
            case 'A':
              glyph = glyphWidths['A'] & 0xff;
              break;
            case 'B':
              glyph = glyphWidths['B'] & 0xff;
              break;
            case 'C':
              glyph = glyphWidths['C'] & 0xff;
              break;
            case 'D':
              glyph = glyphWidths['D'] & 0xff;
              break;
            case 'E':
              glyph = glyphWidths['E'] & 0xff;
              break;
            case 'F':
              glyph = glyphWidths['F'] & 0xff;
              break;
            case 'G':
              glyph = glyphWidths['G'] & 0xff;
              break;
            case 'H':
              glyph = glyphWidths['H'] & 0xff;
              break;
            case 'I':
              glyph = glyphWidths['I'] & 0xff;
              break;
            case 'J':
              glyph = glyphWidths['J'] & 0xff;
              break;
            case 'K':
              glyph = glyphWidths['K'] & 0xff;
              break;
            case 'L':
              glyph = glyphWidths['L'] & 0xff;
              break;
            case 'M':
              glyph = glyphWidths['M'] & 0xff;
              break;
            case 'N':
              glyph = glyphWidths['N'] & 0xff;
              break;
            case 'O':
              glyph = glyphWidths['O'] & 0xff;
              break;
            case 'P':
              glyph = glyphWidths['P'] & 0xff;
              break;
            case 'Q':
              glyph = glyphWidths['Q'] & 0xff;
              break;
            case 'R':
              glyph = glyphWidths['R'] & 0xff;
              break;
            case 'S':
              glyph = glyphWidths['S'] & 0xff;
              break;
            case 'T':
              glyph = glyphWidths['T'] & 0xff;
              break;
            case 'U':
              glyph = glyphWidths['U'] & 0xff;
              break;
            case 'V':
              glyph = glyphWidths['V'] & 0xff;
              break;
            case 'W':
              glyph = glyphWidths['W'] & 0xff;
              break;
            case 'X':
              glyph = glyphWidths['X'] & 0xff;
              break;
            case 'Y':
              glyph = glyphWidths['Y'] & 0xff;
              break;
            case 'Z':
              glyph = glyphWidths['Z'] & 0xff;
              break;
            case '[':
              glyph = glyphWidths['['] & 0xff;
              break;
            case '\\':
              glyph = glyphWidths['\\'] & 0xff;
              break;
            case ']':
              glyph = glyphWidths[']'] & 0xff;
              break;
            case '^':
              glyph = glyphWidths['^'] & 0xff;
              break;
            case '_':
              glyph = glyphWidths['_'] & 0xff;
              break;
            case '`':
              glyph = glyphWidths['`'] & 0xff;
              break;
            case 'a':
              glyph = glyphWidths['a'] & 0xff;
              break;
            case 'b':
              glyph = glyphWidths['b'] & 0xff;
              break;
            case 'c':
              glyph = glyphWidths['c'] & 0xff;
              break;
            case 'd':
              glyph = glyphWidths['d'] & 0xff;
              break;
            case 'e':
              glyph = glyphWidths['e'] & 0xff;
              break;
            case 'f':
              glyph = glyphWidths['f'] & 0xff;
              break;
            case 'g':
              glyph = glyphWidths['g'] & 0xff;
              break;
            case 'h':
              glyph = glyphWidths['h'] & 0xff;
              break;
            case 'i':
              glyph = glyphWidths['i'] & 0xff;
              break;
            case 'j':
              glyph = glyphWidths['j'] & 0xff;
              break;
            case 'k':
              glyph = glyphWidths['k'] & 0xff;
              break;
            case 'l':
              glyph = glyphWidths['l'] & 0xff;
              break;
            case 'm':
              glyph = glyphWidths['m'] & 0xff;
              break;
            case 'n':
              glyph = glyphWidths['n'] & 0xff;
              break;
            case 'o':
              glyph = glyphWidths['o'] & 0xff;
              break;
            case 'p':
              glyph = glyphWidths['p'] & 0xff;
              break;
            case 'q':
              glyph = glyphWidths['q'] & 0xff;
              break;
            case 'r':
              glyph = glyphWidths['r'] & 0xff;
              break;
            case 's':
              glyph = glyphWidths['s'] & 0xff;
              break;
            case 't':
              glyph = glyphWidths['t'] & 0xff;
              break;
            case 'u':
              glyph = glyphWidths['u'] & 0xff;
              break;
            case 'v':
              glyph = glyphWidths['v'] & 0xff;
              break;
            case 'w':
              glyph = glyphWidths['w'] & 0xff;
              break;
            case 'x':
              glyph = glyphWidths['x'] & 0xff;
              break;
            case 'y':
              glyph = glyphWidths['y'] & 0xff;
              break;
            case 'z':
              glyph = glyphWidths['z'] & 0xff;
              break;
            case '{':
              glyph = glyphWidths['{'] & 0xff;
              break;
            case '|':
              glyph = glyphWidths['|'] & 0xff;
              break;
            case '}':
              glyph = glyphWidths['}'] & 0xff;
              break;
            case '~':
              glyph = glyphWidths['~'] & 0xff;
              break;
          }
        }

        // The position is taken before the pen advances, relative to the line start and the top of
        // the block.
        charX[idx] = (short)cx;
        charY[idx] = (short)textHeight;

        if (ch > 127) {
          cx += 12;
        } else {
          // The ASCII advance is the glyph frame's width plus the glyph part's x offset plus part
          // 0's x offset, plus 2 when the next character is above 127. A 5-wide frame with offsets
          // 0 and 1 advances 6. The text's final character adds nothing.
          int glyphFrame = partFrames[glyph] & 0xff;
          try {
            if (i < text.length() - 1) {
              cx += (frameWidths[glyphFrame] & 0xff) +
                                  partX[glyph] + partX[0] +
                                  ((text.charAt(i + 1) > 127) ? 2 : 0);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        charGlyph[idx] = (short)glyph;
        charCodes[idx] = (char)ch;
        idx++;
      } else if (ch == ' ') {
        // Spaces only move the pen by 4 and store nothing.
        cx += 4;
      } else if (ch == '\n') {
        // Alignment shifts the finished line's characters by its full width (0x08) or by half
        // (0x01), so x becomes the right edge or the centre; 0x08 wins if both are set. A 40-wide
        // centred line moves each character 20 to the left.
        if ((flags & 0x08) != 0) {
          for (int k = xLineStart; k < idx; k++) {
            charX[k] = (short)(charX[k] - cx);
          }
        } else if ((flags & 0x01) != 0) {
          for (int k = xLineStart; k < idx; k++) {
            charX[k] = (short)(charX[k] - (cx >> 1));
          }
        }

        if (cx > maxWidth) {
          maxWidth = cx;
        }

        cx = 0;
        // Each line step is rowHeight + lineGap: 21 with rowHeight 6.
        textHeight += rowHeight + lineGap;
        lineCount++;
        // The next line starts at the current slot count; toggle markers count as slots.
        lineStarts[lineCount] = idx;
        xLineStart = idx;
      }
    }

    charCount = idx;
    // Both lineStarts[lineCount] and this entry equal charCount, so a range lookup one line past
    // the end is empty.
    lineStarts[lineCount + 1] = idx;
    // Drops the last line's rowHeight, as in the example on textHeight.
    textHeight -= rowHeight;

    // Vertical alignment moves every character up by the full height (0x20, so the bottom lands at
    // y 0) or by half of it (0x02, centred); 0x20 wins if both are set.
    if ((flags & 0x20) != 0) {
      for (int i = 0; i < idx; i++) {
        charY[i] = (short)(charY[i] - textHeight);
      }
    } else if ((flags & 0x02) != 0) {
      for (int i = 0; i < idx; i++) {
        charY[i] = (short)(charY[i] - (textHeight >> 1));
      }
    }
  }

  /**
   * Draws the laid-out characters from startIndex up to endIndex (exclusive), stopping at
   * charCount, offset by (x, y). Toggle markers switch between the caller's bank and the next one.
   * The bank is restored at the end, so a toggle left open does not carry over.
   */
  final void drawText(int x, int y, int startIndex, int endIndex) {
    int savedPalette = currentPalette;
    boolean colorFlag = false;
    for (int i = startIndex; i < endIndex && i < charCount; i++) {
      // Negative entries are markers; only -1 has an effect.
      if (charGlyph[i] < 0) {
        if (charGlyph[i] == -1) {
          colorFlag = !colorFlag;
          if (colorFlag) {
            currentPalette = savedPalette + 1;
          } else {
            currentPalette = savedPalette;
          }
        }
      } else {
          // Each character first sets a colour chosen by bank (bank 0, bank 1 and all higher banks
          // each have their own) plus the shared font.
          if(currentPalette == 0){
              graphics.setColor(0xf8ecd8);
          } else if(currentPalette == 1){
              graphics.setColor(0x000000);
          } else {
              graphics.setColor(0xe06800);
          }
          graphics.setFont(font);
        
        if (charCodes[i] > 127 && charCodes[i] != '\u00a9') {
            if (currentPalette == 0 || currentPalette == 1) {
                graphics.setColor(colorFlag ? 0xf8ecd8 : 0xffffff);
                BitmapFont.instance.drawChar(graphics, charCodes[i],
                        x + charX[i] - 1, y + charY[i]);
                BitmapFont.instance.drawChar(graphics, charCodes[i],
                        x + charX[i], y + charY[i] - 1);
                BitmapFont.instance.drawChar(graphics, charCodes[i],
                        x + charX[i] + 1, y + charY[i]);
                BitmapFont.instance.drawChar(graphics, charCodes[i],
                        x + charX[i], y + charY[i] + 1);

                // The fill copy goes last so it sits on top of the outline; toggled text uses a
                // different outline and fill pair.
                graphics.setColor(colorFlag ? 0xff0000 : 0);
                BitmapFont.instance.drawChar(graphics, charCodes[i],
                        x + charX[i], y + charY[i]);
            } else {
                BitmapFont.instance.drawChar(graphics, charCodes[i],
                        x + charX[i], y + charY[i]);
            }
        } else {

            // Other characters draw their part from record 0, whose start is always 0, so the
            // glyph index is used as the part index directly. The & 0xff limits it to 0 to 255.
            drawPart(0, charGlyph[i] & 0xff,
                    x + charX[i], y + charY[i], 0);
        }
      }
    }
    currentPalette = savedPalette;
  }

  /**
   * Values at or above bankCount are ignored, and the current bank is kept.
   */
  final void setCurrentPalette(int bank) {
    if (bank < bankCount) {
      currentPalette = bank;
    }
  }

  final int getCurrentPalette() {
    return currentPalette;
  }
}
