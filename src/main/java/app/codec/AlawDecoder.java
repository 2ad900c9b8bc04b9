package app.codec;

/**
 * G.711 A-law decoder: one byte to one 16-bit linear PCM sample.
 */
public final class AlawDecoder {

    private static short[] table;

    private AlawDecoder() {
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
            int a = i ^ 0x55;
            int segment = (a & 0x70) >> 4;
            int value = (a & 0x0f) << 4;
            if (segment == 0) {
                value += 8;
            } else {
                value = (value + 0x108) << (segment - 1);
            }
            t[i] = (short) (((a & 0x80) != 0) ? value : -value);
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
