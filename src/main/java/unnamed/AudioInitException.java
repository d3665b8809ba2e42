package unnamed;

/** The AudioTrack could not be built; a recoverable one is passed on at once. */
public final class AudioInitException extends Exception {
    public final boolean recoverable;

    public AudioInitException(String message, Throwable cause, boolean recoverable) {
        super(message, cause);
        this.recoverable = recoverable;
    }
}
