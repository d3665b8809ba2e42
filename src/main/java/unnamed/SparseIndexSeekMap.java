/*
 * Answers seeks by looking up a track's sorted time and byte-position arrays. It always reports
 * itself seekable and not live, with a fixed duration.
 */
package unnamed;

import android.util.SparseArray;

public final class SparseIndexSeekMap implements SeekMap {
    public final SparseArray timesByKey;
    public final SparseArray positionsByKey;
    public final long durationUs;
    public final long dataEndPosition;
    public final int trackIndex;

    public SparseIndexSeekMap(SparseArray timesByKey, SparseArray positionsByKey, long durationUs, long dataEndPosition, int trackIndex) {
        this.timesByKey = timesByKey;
        this.positionsByKey = positionsByKey;
        this.durationUs = durationUs;
        this.dataEndPosition = dataEndPosition;
        this.trackIndex = trackIndex;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        // Both arrays come from the entry for trackIndex, and if either is missing, the first
        // entry of each SparseArray is used instead.
        long[] timesArray = (long[]) timesByKey.get(trackIndex);
        long[] positionsArray = (long[]) positionsByKey.get(trackIndex);
        if (timesArray == null || positionsArray == null) {
            timesArray = (long[]) timesByKey.valueAt(0);
            positionsArray = (long[]) positionsByKey.valueAt(0);
        }
        // An empty table, or a time before the first entry, maps to time 0 at dataEndPosition.
        if (timesArray.length == 0 || timeUs < timesArray[0]) {
            SeekPoint seekPoint = new SeekPoint(0, dataEndPosition);
            return new SeekPoints(seekPoint, seekPoint);
        }
        int index = ArraySearch.binarySearchFloor(timesArray, timeUs, true);
        // Time and position share an index, and the same point is returned as both seek points.
        SeekPoint matchPoint = new SeekPoint(timesArray[index], positionsArray[index]);
        return new SeekPoints(matchPoint, matchPoint);
    }
}
