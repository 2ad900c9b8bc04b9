package app.codec;

/**
 * G.711 mu-law decoder: one byte to one 16-bit linear PCM sample.
 */
public final class UlawDecoder {

    private static short[] table;

    private UlawDecoder() {
    }

    /**
     * Builds the 256-entry lookup table once; later calls do nothing.
     */
    public static synchronized void init() {
        if (table != null) {
            return;
        }
        short[] t = new short[256];
        for (int i = 0; i < 256; i++) {
            int u = ~i & 0xff;
            int exponent = (u >> 4) & 0x07;
            int mantissa = u & 0x0f;
            int sample = (((mantissa << 3) + 0x84) << exponent) - 0x84;
            t[i] = (short) (((u & 0x80) != 0) ? -sample : sample);
        }
        table = t;
    }

    /**
     * Decodes count bytes of src from srcOffset into dst from dstOffset. init() must have run.
     */
    public static void decode(byte[] src, int srcOffset, short[] dst, int dstOffset, int count) {
        for (int i = 0; i < count; i++) {
            dst[dstOffset + i] = table[src[srcOffset + i] & 0xff];
        }
    }
}
