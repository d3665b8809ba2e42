/*
 * Declares a buffer-based output sink that is addressed by index. It covers readiness and size
 * queries, queuing and filling ByteBuffers, speed and volume per index, configuration of rates,
 * encoding, channel count and bit rate, timestamp ranges, and flush and reset. Implementations
 * define the effect of each call and the order in which they may be made.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface SampleSink {

    boolean isReady();

    int getSize();

    // ====================================================

    void queueBuffer(
            final int index,
            final ByteBuffer buffer
    );

    // ====================================================

    void setSpeed(final int index, int speed);

    void setVolume(final int index, int volume);

    // ====================================================

    void fillBuffer(
            final int index,
            final ByteBuffer buffer
    );

    // ====================================================

    Object getInputBuffer();

    // ====================================================

    void configure(
            final int nativeRate,
            final int resampleRate,
            final int encoding,
            final int channelCount,
            final int bitsRate
    );

    void setMode(final int mode);

    void setTimestamps(
            final int format,
            final long startTimeUs,
            final long endTimeUs
    );

    void pauseAt(final int guide);

    void setOption(final int option);

    /**
     * Takes a size and a flag and returns an index as an int.
     */
    int dequeueIndex(int size, int flag);

    /**
     * Offset and size are in bytes, and the returned int comes from the implementation.
     */
    int writeFrames(
            final int index,
            final int offsetInBytes,
            final int sizeInBytes
    );

    /**
     * flush and reset are separate operations, and each implementation defines how they differ.
     */
    void flush();

    Object getInputSurface();

    Object getOutput();

    void reset();

} // SampleSink
