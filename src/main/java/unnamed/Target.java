package unnamed;

import java.io.IOException;

/** Receives load events and load errors. */
public interface Target {
    void onLoadEvent(Object first, Object second, Source source, Sink sink, int index);

    void onLoadError(Object first, Object second, Source source, Sink sink, IOException error, boolean wasCanceled);
}
