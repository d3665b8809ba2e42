/*
 * Mutable holder of the target and the metadata that MediaRequest's constructor reads.
 */
package unnamed;

public final class MediaRequestBuilder {
    public MediaTarget target;
    public MetadataTable metadata;
}
