/*
 * Static helper for argument errors.
 */
package unnamed;

public final class Errors {
    private Errors() {
    }

    /**
     * Always throws IllegalArgumentException with the given message, so a call never returns
     * normally.
     */
    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
