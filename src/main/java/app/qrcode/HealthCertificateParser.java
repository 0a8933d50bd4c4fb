/*
 * Turns a certificate QR text into the holder's given and family name. parse strips the prefix,
 * base45 decodes the rest to bytes, inflate unpacks them when they begin like a zlib stream, and
 * the Cbor reader first reads the COSE array and then, with a second reader, its payload bytes
 * down to the name map. Rejected input raises IllegalArgumentException; the unchecked casts and
 * map lookups raise ClassCastException or NullPointerException when the payload has another shape.
 */
package app.qrcode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads an EU digital COVID certificate QR text ("HC1:" + Base45 of the zlib-compressed COSE_Sign1
 * message) down to the holder's name (CWT claim -260 / 1 / "nam": "gn" given, "fn" family name).
 * The signature is not checked: the trust list of the issuers is not part of the app.
 */
final class HealthCertificateParser {

    private static final String PREFIX = "HC1:";
    private static final String BASE45 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    /** Holder name of a certificate. */
    static final class Name {
        final String given;
        final String family;

        Name(String given, String family) {
            this.given = given;
            this.family = family;
        }
    }

    private HealthCertificateParser() {
    }

    /** @throws IllegalArgumentException when the text is no readable certificate */
    static Name parse(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            throw new IllegalArgumentException("no HC1 prefix");
        }
        // The order is fixed: Base45 yields the possibly compressed bytes, inflate turns them into
        // the CBOR-encoded COSE message, and only then can the CBOR be read.
        byte[] cose = inflate(base45(text.substring(PREFIX.length())));
        Object message = new Cbor(cose).read();
        // A COSE_Sign1 array holds the protected header, unprotected header, payload and
        // signature, so index 2 is the payload, which is itself CBOR inside a byte string.
        if (!(message instanceof Object[]) || ((Object[]) message).length != 4) {
            throw new IllegalArgumentException("no COSE_Sign1 message");
        }
        Object payload = new Cbor((byte[]) ((Object[]) message)[2]).read();
        // The keys must be long literals because the reader returns every integer as Long; an
        // Integer key such as -260 would find nothing.
        Map<?, ?> hcert = (Map<?, ?>) ((Map<?, ?>) payload).get(-260L);
        Map<?, ?> dcc = (Map<?, ?>) hcert.get(1L);
        Map<?, ?> nam = (Map<?, ?>) dcc.get("nam");
        String given = (String) nam.get("gn");
        String family = (String) nam.get("fn");
        if (given == null && family == null) {
            throw new IllegalArgumentException("no holder name");
        }
        // A missing part becomes an empty string, so either name alone is enough.
        return new Name(given != null ? given : "", family != null ? family : "");
    }

    /**
     * Each group of three characters gives two bytes from c0 + 45*c1 + 2025*c2, accumulated from
     * the last character back. For example, "ABC" is 10 + 45*11 + 2025*12 = 24805, which is
     * written as 0x60 then 0xE5. A final pair gives a single byte.
     */
    static byte[] base45(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i += 3) {
            int n = 0;
            int len = Math.min(3, s.length() - i);
            // A lone trailing character can carry no byte, so text lengths such as 4 or 7 are
            // rejected.
            if (len < 2) {
                throw new IllegalArgumentException("bad Base45 length");
            }
            for (int j = len - 1; j >= 0; j--) {
                int v = BASE45.indexOf(s.charAt(i + j));
                if (v < 0) {
                    throw new IllegalArgumentException("bad Base45 character");
                }
                n = n * 45 + v;
            }
            if (len == 3) {
                out.write(n >> 8);
            }
            out.write(n & 0xFF);
        }
        return out.toByteArray();
    }

    /**
     * 0x78 is the first byte of a zlib stream with the default window, and anything else is passed
     * on as already plain CBOR.
     */
    private static byte[] inflate(byte[] data) {
        if (data.length < 2 || data[0] != 0x78) {
            return data; // not compressed
        }
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // A step that yields no output while the inflater wants more input or a preset
                // dictionary means the stream ended early. Without this check the loop would never
                // finish.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("truncated zlib data");
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException(e);
        } finally {
            // end() releases the native zlib memory on every path, including the exception paths.
            inflater.end();
        }
        return out.toByteArray();
    }

    /** Minimal CBOR reader: integers (as Long), byte and text strings, arrays, maps, tags, simple values. */
    private static final class Cbor {
        private final byte[] data;
        /**
         * pos is the read cursor shared by read and argument. Each read advances it past exactly
         * the item it returns, which lets arrays and maps recurse one element after another.
         */
        private int pos;

        Cbor(byte[] data) {
            this.data = data;
        }

        Object read() {
            // The top three bits are the major type and the low five are the argument code. For
            // example, 0xA2 is major type 5, a map with 2 pairs.
            int initial = data[pos++] & 0xFF;
            int major = initial >> 5;
            long arg = argument(initial & 0x1F);
            switch (major) {
                case 0:
                    return arg;
                case 1:
                    // Negative integers store -1 - n, so an argument of 259 yields -260, the
                    // certificate claim key.
                    return -1 - arg;
                case 2: {
                    byte[] b = new byte[(int) arg];
                    System.arraycopy(data, pos, b, 0, b.length);
                    pos += b.length;
                    return b;
                }
                case 3: {
                    String s = new String(data, pos, (int) arg, StandardCharsets.UTF_8);
                    pos += (int) arg;
                    return s;
                }
                case 4: {
                    Object[] a = new Object[(int) arg];
                    for (int i = 0; i < a.length; i++) {
                        a[i] = read();
                    }
                    return a;
                }
                case 5: {
                    Map<Object, Object> m = new LinkedHashMap<>();
                    for (long i = 0; i < arg; i++) {
                        // The key is read before the value, and both reads advance pos, so
                        // swapping them would pair the values wrongly.
                        Object key = read();
                        m.put(key, read());
                    }
                    return m;
                }
                case 6:
                    // The tag number is dropped, which also unwraps a tagged COSE_Sign1 into the
                    // bare four-element array that parse checks for.
                    return read(); // tag: the tagged item
                default:
                    // For major type 7, only 20 and 21 map to false and true; null, undefined,
                    // floats and every other simple value become null, although float bytes are
                    // still skipped.
                    return arg == 20 ? Boolean.FALSE : arg == 21 ? Boolean.TRUE : null;
            }
        }

        private long argument(int info) {
            if (info < 24) {
                return info;
            }
            // Codes 24 to 27 mean the value follows in 1, 2, 4 or 8 big-endian bytes, for example
            // 0x19 0x01 0x03 gives 259. Codes 28 to 31 are rejected.
            int bytes = info == 24 ? 1 : info == 25 ? 2 : info == 26 ? 4 : info == 27 ? 8 : -1;
            if (bytes < 0) {
                throw new IllegalArgumentException("indefinite CBOR lengths are not used in certificates");
            }
            long v = 0;
            for (int i = 0; i < bytes; i++) {
                v = (v << 8) | (data[pos++] & 0xFF);
            }
            return v;
        }
    }
}
