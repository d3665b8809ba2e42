package unnamed;

import android.os.SystemClock;

/** Holds a non-recoverable init error and throws it once its deadline has passed. */
public final class PendingErrorHolder {
    public final long retryDurationMs;
    public AudioInitException pendingError;
    public long throwDeadlineMs = -9223372036854775807L;
    public long nextThrowTimeMs = -9223372036854775807L;

    public PendingErrorHolder(long retryDurationMs) {
        this.retryDurationMs = retryDurationMs;
    }

    public void throwIfDeadlineReached(AudioInitException error) throws AudioInitException {
        long nowMs = SystemClock.elapsedRealtime();
        if (pendingError == null) {
            pendingError = error;
            throwDeadlineMs = nowMs + retryDurationMs;
            nextThrowTimeMs = throwDeadlineMs;
        }
        if (nowMs >= throwDeadlineMs) {
            AudioInitException held = pendingError;
            if (held != error) {
                held.addSuppressed(error);
            }
            pendingError = null;
            throwDeadlineMs = -9223372036854775807L;
            nextThrowTimeMs = -9223372036854775807L;
            throw held;
        }
    }
}
