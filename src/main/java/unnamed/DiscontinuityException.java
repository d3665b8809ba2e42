package unnamed;

/** A buffer's timestamp is far from the time that the written data implies. */
public final class DiscontinuityException extends Exception {
    public DiscontinuityException(String message) {
        super(message);
    }
}
