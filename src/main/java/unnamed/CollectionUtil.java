/*
 * Static check of whether an Iterable also implements Collection; a null argument gives false,
 * since instanceof is false for null.
 */
package unnamed;

import java.util.Collection;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    public static boolean isCollection(Iterable iterable) {
        return iterable instanceof Collection;
    }
}
