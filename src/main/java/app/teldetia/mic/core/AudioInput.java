package app.teldetia.mic.core;

import java.io.IOException;

/**
 * A raw microphone pipeline.
 */
public interface AudioInput {
    /**
     * Opens the microphone for the wanted capture source and sample rate.
     *
     * @return the rate the microphone actually opened at (it may differ from
     *         {@code sampleRate})
     * @throws IOException if the microphone cannot be opened
     */
    int open(int source, int sampleRate) throws IOException;

    /**
     * Reads up to {@code samples} mono 16-bit samples.
     *
     * @return the number of samples read, or a negative value when the
     *         pipeline ended
     * @throws IOException on a recording error
     */
    int read(short[] buffer, int offset, int samples) throws IOException;

    /** Stops and releases the microphone. */
    void close();

    /** Creates audio inputs and tells whether using them is allowed. */
    interface Factory {
        boolean allowed();

        AudioInput create();
    }
}
