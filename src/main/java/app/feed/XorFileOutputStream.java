/*
 * Writes a file while XOR-ing each byte with the inverted key byte, cycling through the key.
 * Whether to encode is decided once, on the first write call, from that call's first buffer byte:
 * 'P' leaves the whole file plain. The key position carries over between calls, so splitting the
 * data into several writes gives the same output.
 */
package app.feed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class XorFileOutputStream extends FileOutputStream {
    /**
     * Must not be empty, because keyPosition %= 0 would throw ArithmeticException.
     */
    private final byte[] key;
    private int keyPosition = 0;
    private Boolean xorEnabled = null;

    public XorFileOutputStream(File file, String k) throws FileNotFoundException {
        super(file);
        key = k.getBytes();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        byte[] xorData = buffer;

        // Decided only once, so later buffers starting with 'P' are still encoded.
        if (xorEnabled == null) {
            if (buffer[0] == 'P' /* 0x50 */) {
                xorEnabled = false;
            } else {
                xorEnabled = true;
            }
        }

        if (xorEnabled) {
            xorData = new byte[count];
            for (int i = 0; i < count; i++) {
                keyPosition %= key.length;
                // Key byte 0x41 becomes 0xBE, and data 0x50 then encodes to 0xEE. Applying the
                // same step again restores the data.
                xorData[i] = (byte) ((key[keyPosition] ^ 255 ^ buffer[offset + i]) & 0xFF);
                keyPosition++;
            }
            // the encoded bytes start at the beginning of the new array
            offset = 0;
        }

        super.write(xorData, offset, count);
    }
}
