package unnamed;

public final class ArraySearch {
    /** The unset time, kept as is by the conversions. */
    private static final long TIME_UNSET = -9223372036854775807L;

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

    public static long usToMs(long timeUs) {
        return timeUs == TIME_UNSET ? TIME_UNSET : timeUs / 1000;
    }
}
