/*
 * Declares a cancellable unit of loading work whose load may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface Loadable {
    void load() throws IOException;

    void cancel();
}
