package unnamed;

/** A player operation that did not finish within timeoutMs. */
public final class PlaybackTimeout extends RuntimeException {
    public final int operation;
    public final long timeoutMs;

    public PlaybackTimeout(int operation, long timeoutMs) {
        super("Operation " + operation + " timed out after " + timeoutMs + " ms");
        this.operation = operation;
        this.timeoutMs = timeoutMs;
    }
}
