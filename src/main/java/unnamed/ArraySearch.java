package unnamed;

import com.google.android.exoplayer2.C;

public final class ArraySearch {
    private ArraySearch() {
    }

    /**
     * Index of the last element of the sorted array that is at or below value (below it when not
     * inclusive), or -1 when there is none.
     */
    public static int binarySearchFloor(long[] array, long value, boolean inclusive) {
        int low = 0;
        int high = array.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (array[mid] < value || (inclusive && array[mid] == value)) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return high;
    }

    /** Microseconds to milliseconds; the unset time stays unset. */
    public static long usToMs(long timeUs) {
        return timeUs == C.TIME_UNSET ? C.TIME_UNSET : timeUs / 1000;
    }
}
