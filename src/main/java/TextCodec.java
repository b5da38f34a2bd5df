/**
 * Turns the game's text bytes into a String; the bytes are UTF-8.
 */
final class TextCodec {
  static String decode(byte[] data) {
    try {
      return new String(data, "UTF-8");
    } catch (Exception e) {
      // If the platform lacks UTF-8, falls back to its default encoding.
      return new String(data);
    }
  }
}
