/*
 * Holds the entries array as it is given, without making a copy.
 */
package unnamed;

public final class MetadataTable {
    public final MetadataEntry[] entries;

    public MetadataTable(MetadataEntry[] entries) {
        this.entries = entries;
    }
}
