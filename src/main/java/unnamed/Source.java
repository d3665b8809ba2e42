package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/** A load's source; idCounter hands out the ids of loads and loaders. */
public final class Source {
    public static final AtomicLong idCounter = new AtomicLong();
}
