package app.codec;

/**
 * G.711 A-law encoder: 16-bit linear PCM samples to one byte each.
 */
public final class AlawEncoder {

    private static byte[] table;

    private AlawEncoder() {
    }

    /**
     * Builds the lookup table over all 65536 sample values once; later calls do nothing.
     */
    public static synchronized void init() {
        if (table != null) {
            return;
        }
        byte[] t = new byte[65536];
        for (int i = 0; i < 65536; i++) {
            t[i] = encodeSample((short) i);
        }
        table = t;
    }

    private static byte encodeSample(short pcm) {
        int sample = pcm >> 3;
        int mask;
        if (sample >= 0) {
            mask = 0xd5;
        } else {
            mask = 0x55;
            sample = -sample - 1;
        }
        int segment = 0;
        for (int end = 0x1f; segment < 8 && sample > end; end = (end << 1) | 1) {
            segment++;
        }
        if (segment >= 8) {
            return (byte) (0x7f ^ mask);
        }
        int aval = segment << 4;
        aval |= (segment < 2) ? ((sample >> 1) & 0x0f) : ((sample >> segment) & 0x0f);
        return (byte) (aval ^ mask);
    }

    /**
     * Encodes count samples of src from srcOffset into dst from dstOffset. init() must have run.
     */
    public static void encode(short[] src, int srcOffset, byte[] dst, int dstOffset, int count) {
        for (int i = 0; i < count; i++) {
            dst[dstOffset + i] = table[src[srcOffset + i] & 0xffff];
        }
    }
}
