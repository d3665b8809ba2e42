/*
 * Metadata entry that carries only a string identifier, stored as it is given.
 */
package unnamed;

public final class TextMetadataEntry implements MetadataEntry {
    public final String identifier;

    public TextMetadataEntry(String identifier) {
        this.identifier = identifier;
    }
}
