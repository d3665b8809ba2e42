/*
 * Holds the single character that matches are made against, with no logic.
 */
package unnamed;

public final class SingleCharMatcher {
    public final char match;

    public SingleCharMatcher(char match) {
        this.match = match;
    }
}
