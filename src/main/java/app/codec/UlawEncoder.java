package app.codec;

/**
 * G.711 mu-law encoder: 16-bit linear PCM samples to one byte each.
 */
public final class UlawEncoder {

    private static final int BIAS = 0x84;

    private static final int CLIP = 32635;

    private static byte[] table;

    private UlawEncoder() {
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
        int sample = pcm;
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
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
