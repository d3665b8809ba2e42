package unnamed;

/** Walks samples or chunks; next() must return true before the times are read. */
public interface SampleCursor {
    boolean next();

    long getTimeUs();

    long getStartTimeUs();
}
