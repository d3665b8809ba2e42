package unnamed;

/** Hands the player's errors to the caller's target. */
public final class ErrorSink {
    public final ErrorTarget target;

    public ErrorSink(ErrorTarget target) {
        this.target = target;
    }

    public interface ErrorTarget {
        void reportError(PlayerEvent event);
    }
}
