/*
 * Immutable request made of a target and a metadata table, both taken from a MediaRequestBuilder.
 */
package unnamed;

public final class MediaRequest {
    public final MediaTarget target;
    public final MetadataTable metadata;

    public MediaRequest(MediaRequestBuilder builder) {
        this.target = builder.target;
        this.metadata = builder.metadata;
    }

    /**
     * Both references are handed back as they are, so the rebuilt request shares the same table
     * object.
     */
    public MediaRequestBuilder toBuilder() {
        MediaRequestBuilder builder = new MediaRequestBuilder();
        builder.target = target;
        builder.metadata = metadata;
        return builder;
    }
}
