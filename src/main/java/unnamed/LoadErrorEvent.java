/*
 * Captures the details of a failed load and, when accept is handed a listener, calls that
 * listener's onLoadError with them. All fields are fixed at construction, so one instance can be
 * passed to several listeners.
 */
package unnamed;

import java.io.IOException;

// Repassa um erro de carregamento ao ouvinte recebido em accept

public final class LoadErrorEvent implements Consumer {

    public final Source dataSpec;
    public final Sink response;
    public final IOException exception;
    public final boolean wasCanceled;

    /**
     * The pair's first and second values become the first two arguments of onLoadError.
     */
    public final Pair source;

    // ====================================================

    public LoadErrorEvent(
            final Pair source,
            final Source dataSpec,
            final Sink response,
            final IOException exception,
            final boolean wasCanceled
    ) {
        this.source = source;
        this.dataSpec = dataSpec;
        this.response = response;
        this.exception = exception;
        this.wasCanceled = wasCanceled;
    }

    // ====================================================

    @Override
    public final void accept(Object value) {
        // The consumer contract passes an Object, so any value that is not a Target fails here
        // with ClassCastException.
        Target target = (Target) value;
        target.onLoadError(
                source.first,
                source.second,
                dataSpec,
                response,
                exception,
                wasCanceled
        );
    }

} // LoadErrorEvent
