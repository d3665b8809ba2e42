/*
 * An immutable record of a move from one format snapshot to another for a track type.
 */
package unnamed;

// registro para comparação de mudança

public final class FormatChange {

    public final boolean sameInstance;
    public final FormatSnapshot oldFormat;
    public final FormatSnapshot newFormat;
    public final int trackType;

    // ====================================================

    public FormatChange(
            final FormatSnapshot oldFormat,
            final FormatSnapshot newFormat,
            final int trackType
    ) {
        this.oldFormat = oldFormat;
        this.newFormat = newFormat;
        this.trackType = trackType;

        // This compares references, not equals, so two distinct snapshots with equal contents give
        // false and two nulls give true.
        sameInstance = oldFormat == newFormat;
    }

} // FormatChange
