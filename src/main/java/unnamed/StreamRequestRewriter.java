/*
 * Rewrites each media request before handing it to the base pipeline. The target becomes
 * forcedTarget when that is set, and is then swapped for a stablePts entry keyed by the target's
 * key. The transport stream timestamp text entry is removed from the metadata. A new request is
 * built only when the target or metadata object actually changed; otherwise the original request
 * passes through untouched.
 */
package unnamed;

import java.util.Map;

public final class StreamRequestRewriter extends RequestPipeline {
    public final Map stablePts;
    public MediaTarget forcedTarget;

    public StreamRequestRewriter(StreamSource stream, Session session,
                                 Pair mp4Streams, Map stablePts) {
        super(stream, session, mp4Streams);
        this.stablePts = stablePts;
    }

    @Override
    public final MediaRequest rewriteRequest(MediaRequest request) {
        MediaTarget target = this.forcedTarget;
        // With no forced target the request's own target is used; both may be null, in which case
        // no stablePts lookup happens.
        if (target == null) target = request.target;

        if (target != null) {
            // A lookup miss keeps the current target.
            MediaTarget fixed = (MediaTarget) this.stablePts.get(target.key);
            if (fixed != null) target = fixed;
        }

        MetadataTable meta = request.metadata;
        if (meta != null) {
            MetadataEntry[] entries = meta.entries;
            int index = -1;
            // Only the first matching entry is found and removed; any later entry with the same
            // identifier stays.
            for (int i = 0; i < entries.length; i++) {
                MetadataEntry e = entries[i];
                if (e instanceof TextMetadataEntry
                        && "com.apple.streaming.transportStreamTimestamp"
                            .equals(((TextMetadataEntry) e).identifier)) {
                    index = i;
                    break;
                }
            }

            // Drop the transport stream timestamp entry; an emptied table becomes null.
            if (index != -1) {
                MetadataTable replacement = null;
                if (entries.length != 1) {
                    // Copies every entry except the match, keeping order: four entries with the
                    // match at index 1 yield entries 0, 2 and 3.
                    MetadataEntry[] filtered = new MetadataEntry[entries.length - 1];
                    int out = 0;
                    for (int i = 0; i < entries.length; i++) {
                        if (i != index) {
                            filtered[out++] = entries[i];
                        }
                    }
                    replacement = new MetadataTable(filtered);
                }
                meta = replacement;
            }
        }

        // These are reference comparisons: untouched fields leave the request object as it is, so
        // no builder round trip happens.
        if (target != request.target || meta != request.metadata) {
            MediaRequestBuilder builder = request.toBuilder();
            builder.target = target;
            builder.metadata = meta;
            request = new MediaRequest(builder);
        }

        return super.rewriteRequest(request);
    }
}
