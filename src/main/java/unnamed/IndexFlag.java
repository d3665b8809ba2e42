/*
 * Holds an index and whether it is enabled.
 */
package unnamed;

public final class IndexFlag {

    public final int index;
    public final boolean enabled;

    public IndexFlag(final int flags, final int index, final boolean enabled) {
        this.index = index;
        this.enabled = enabled;
    }

} // IndexFlag
