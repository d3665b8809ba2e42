/*
 * The first call stores the error and sets throwDeadlineMs to now plus retryDurationMs, and later
 * calls return quietly until that time. Once the deadline is reached, the call throws the stored
 * error and clears the state, so the next error starts a new cycle.
 */
package unnamed;

import android.os.SystemClock;

import com.google.android.exoplayer2.C;

/** Holds a non-recoverable init error and throws it once its deadline has passed. */
public final class PendingErrorHolder {
    public final long retryDurationMs;
    public AudioInitException pendingError;
    public long throwDeadlineMs = C.TIME_UNSET;
    public long nextThrowTimeMs = C.TIME_UNSET;

    public PendingErrorHolder(long retryDurationMs) {
        this.retryDurationMs = retryDurationMs;
    }

    public void throwIfDeadlineReached(AudioInitException error) throws AudioInitException {
        long nowMs = SystemClock.elapsedRealtime();
        // Only the first error of a cycle sets the deadline. For example, with retryDurationMs
        // 100, a call at 1000 sets the deadline to 1100, a call at 1050 returns, and a call at
        // 1100 throws.
        if (pendingError == null) {
            pendingError = error;
            throwDeadlineMs = nowMs + retryDurationMs;
            nextThrowTimeMs = throwDeadlineMs;
        }
        if (nowMs >= throwDeadlineMs) {
            AudioInitException held = pendingError;
            // A different error from the final call is attached as suppressed, so it is not lost;
            // with retryDurationMs 0, the first call throws its own error with nothing attached.
            if (held != error) {
                held.addSuppressed(error);
            }
            pendingError = null;
            throwDeadlineMs = C.TIME_UNSET;
            nextThrowTimeMs = C.TIME_UNSET;
            throw held;
        }
    }
}
