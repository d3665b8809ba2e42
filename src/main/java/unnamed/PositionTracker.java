package unnamed;

import com.google.android.exoplayer2.C;

/** Playback position state of one track: end of stream and when output stalled. */
public final class PositionTracker {
    public boolean offloadEndOfStream;
    public final TimestampPoller timestampPoller = new TimestampPoller();
    /** When the track last stopped taking data, or the unset value while it takes data. */
    public long stallStartMs = C.TIME_UNSET;

    public static final class TimestampPoller {
        public final Timestamp timestamp = new Timestamp();
    }

    public static final class Timestamp {
        public boolean endOfStream;
    }
}
