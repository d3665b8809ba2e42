/*
 * A period's offset within its window and its duration, in microseconds; duration defaults to
 * unset.
 */
package unnamed;

import com.google.android.exoplayer2.C;

public final class TimelinePeriod {
    public long positionInWindowUs;
    public long durationUs = C.TIME_UNSET;
}
