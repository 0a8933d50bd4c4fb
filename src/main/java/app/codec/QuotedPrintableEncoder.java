/*
 * Encodes text in quoted-printable style. The string is turned into bytes with the charset given
 * at construction, and bytes in the safe set are copied as they are. Every other byte becomes '='
 * plus two upper-case hex digits, and the result is read back as US-ASCII.
 */
package app.codec;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

public class QuotedPrintableEncoder {

  /**
   * Bytes 33–60 and 62–126 plus tab (9) and space (32) pass through; 61, the '=' sign, is left out
   * so it is always escaped.
   */
  private static final BitSet safeChars;

  static {
    safeChars = new BitSet(256);
    for (int i = 33; i <= 60; ++i) {
      safeChars.set(i);
    }
    for (int i = 62; i <= 126; ++i) {
      safeChars.set(i);
    }
    safeChars.set(9);
    safeChars.set(32);
  }

  private static void writeEscape(int b, ByteArrayOutputStream buffer) {
    // '=' followed by two upper-case hex digits
    buffer.write(61);
    char e1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
    char e2 = Character.toUpperCase(Character.forDigit(b & 0xF, 16));
    buffer.write(e1);
    buffer.write(e2);
  }

  private final String charset;

  public QuotedPrintableEncoder(String charset) {
    this.charset = charset;
  }

  public String encode(String text) throws EncodingException {
    byte[] bytes = null;
    try {
      bytes = text.getBytes(charset);
    }
    catch (UnsupportedEncodingException ex) {
      throw new EncodingException(ex);
    }
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int b = 0;
    for (int i = 0, n = bytes.length; i < n; i++) {
      b = bytes[i];
      // Java bytes are signed, so adding 256 maps -61 to 195, which can index the set and is
      // escaped as =C3.
      if (b < 0) {
        b = 256 + b;
      }
      if (safeChars.get(b)) {
        buffer.write(b);
      }
      else {
        writeEscape(b, buffer);
      }
    }

    try {
      return new String(buffer.toByteArray(), "US-ASCII");
    }
    catch (UnsupportedEncodingException ex) {
      throw new EncodingException(ex);
    }

  }

}
