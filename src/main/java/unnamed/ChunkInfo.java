/*
 * Immutable value holding a chunk's relative start time and its duration, both in microseconds.
 */
package unnamed;

public final class ChunkInfo {
    public final long relativeStartTimeUs;
    public final long durationUs;

    public ChunkInfo(long relativeStartTimeUs, long durationUs) {
        this.relativeStartTimeUs = relativeStartTimeUs;
        this.durationUs = durationUs;
    }
}
