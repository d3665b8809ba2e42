/*
 * Immutable holder of one untyped key; equality is Object's identity, since equals is not
 * overridden.
 */
package unnamed;

public final class MediaTarget {
    public final Object key;

    public MediaTarget(Object key) {
        this.key = key;
    }
}
