/*
 * Tells whether and how a stream can be seeked by time.
 */
package unnamed;

public interface SeekMap {
    boolean isSeekable();

    long getDurationUs();

    boolean isLive();

    SeekPoints getSeekPoints(long timeUs);
}
