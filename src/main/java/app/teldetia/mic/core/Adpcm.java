package app.teldetia.mic.core;

/**
 * Stateful 4-bit IMA ADPCM encoder. One instance encodes a whole stream: the
 * predictor and step index carry over from one block to the next.
 */
public final class Adpcm {
    private static final int[] INDEX_TABLE = {
        -1, -1, -1, -1, 2, 4, 6, 8,
        -1, -1, -1, -1, 2, 4, 6, 8,
    };

    private static final int[] STEP_TABLE = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
        19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
        130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
        5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
    };

    private int predictor;
    private int index;

    /** Bytes of one encoded block of {@code samples} samples, header included. */
    public static int blockSize(int samples) {
        return 4 + (samples + 1) / 2;
    }

    /**
     * Encodes one block: a 4-byte header (the predictor before this block,
     * signed 16-bit little-endian, the step index and a zero byte), then one
     * 4-bit code per sample, the earlier sample in the low nibble.
     *
     * @return the number of bytes written
     */
    public int encode(short[] pcm, int offset, int samples, byte[] out, int outOffset) {
        out[outOffset] = (byte) predictor;
        out[outOffset + 1] = (byte) (predictor >> 8);
        out[outOffset + 2] = (byte) index;
        out[outOffset + 3] = 0;
        for (int i = 0; i < samples; i++) {
            int code = encodeSample(pcm[offset + i]);
            int at = outOffset + 4 + i / 2;
            if ((i & 1) == 0) {
                out[at] = (byte) code;
            } else {
                out[at] |= (byte) (code << 4);
            }
        }
        return blockSize(samples);
    }

    private int encodeSample(int sample) {
        int step = STEP_TABLE[index];
        int diff = sample - predictor;
        int code = 0;
        if (diff < 0) {
            code = 8;
            diff = -diff;
        }
        int delta = step >> 3;
        if (diff >= step) {
            code |= 4;
            diff -= step;
            delta += step;
        }
        if (diff >= step >> 1) {
            code |= 2;
            diff -= step >> 1;
            delta += step >> 1;
        }
        if (diff >= step >> 2) {
            code |= 1;
            delta += step >> 2;
        }
        predictor += (code & 8) != 0 ? -delta : delta;
        predictor = Math.max(-32768, Math.min(32767, predictor));
        index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
        return code;
    }
}
