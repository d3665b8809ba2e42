/*
 * An immutable labelled time span in milliseconds. The constructor takes both times before the
 * label.
 */
package unnamed;

public final class KeyedTimeRange {

    public final String label;
    public final long startMs;
    public final long endMs;

    public KeyedTimeRange(final long startMs, final long endMs, final String label) {
        this.label = label;
        this.startMs = startMs;
        this.endMs = endMs;
    }

} // KeyedTimeRange
