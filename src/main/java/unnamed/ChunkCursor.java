/*
 * Walks a list of ChunkInfo entries one at a time and reports each chunk's start and end time,
 * shifted by a fixed startUs. Index begins at -1, so next must be called before either time
 * getter.
 */
package unnamed;

import java.util.List;
import java.util.NoSuchElementException;

public final class ChunkCursor implements SampleCursor {
    public final long lastIndex;
    public long index = -1;
    public final long startUs;
    public final List chunks;

    public ChunkCursor(long startUs, List chunks) {
        this.lastIndex = chunks.size() - 1;
        this.startUs = startUs;
        this.chunks = chunks;
    }

    @Override
    public boolean next() {
        this.index++;
        // With an empty list lastIndex is -1, so the first call already returns false.
        return !(this.index > this.lastIndex);
    }

    @Override
    public long getTimeUs() {
        long i = this.index;
        if (i < 0 || i > this.lastIndex) {
            throw new NoSuchElementException();
        }
        ChunkInfo info = (ChunkInfo) this.chunks.get((int) i);
        // Gives the end time, e.g. startUs 1000, relative start 500 and duration 200 give 1700.
        return this.startUs + info.relativeStartTimeUs + info.durationUs;
    }

    @Override
    public long getStartTimeUs() {
        long i = this.index;
        if (i < 0 || i > this.lastIndex) {
            throw new NoSuchElementException();
        }
        return this.startUs + ((ChunkInfo) this.chunks.get((int) i)).relativeStartTimeUs;
    }
}
