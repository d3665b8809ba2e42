/*
 * Describes a media source by its URI, normalized name, stream list, item list and length, and
 * compares instances by those values. The name is normalized once in the constructor, so equals
 * and hashCode both work on the normalized form.
 */
package unnamed;

import android.net.Uri;

import java.util.List;
import java.util.Objects;

public final class MediaSourceInfo {

    public final long length;
    public final FrozenList items;
    public final List streams;
    public final Uri uri;
    public final String normalizedName;

    public MediaSourceInfo(
            final Uri uri,
            final String name,
            final MediaExtras mimeTypes,
            final List streams,
            FrozenList items,
            final long length
    ) {
        this.uri = uri;

        normalizedName = StringNormalizer.normalize(name);

        this.streams = streams;

        this.items = items;

        FrozenListBuilder itemCopies = FrozenList.builder();

        for (int i = 0; i < items.size(); ++i) {
            SourceItem item = ((SourceItem) items.get(i));

            itemCopies.add(
                    new SourceItem()
            );
        }

        itemCopies.build();

        this.length = length;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof MediaSourceInfo) {
            MediaSourceInfo other = (MediaSourceInfo) o;
            // Objects.equals lets the normalized name be null. uri, streams and items are
            // dereferenced directly, so this instance must hold non-null values for them.
            return (
                    uri.equals(other.uri) &&
                            Objects.equals(normalizedName, other.normalizedName) &&
                            streams.equals(other.streams) &&
                            items.equals(other.items) &&
                            length == other.length
            );
        } else return false;
    }

    @Override
    public final int hashCode() {
        // The field hashes are mixed with powers of 31: 31 after the uri, 29791 (31 cubed) after
        // the name, and 961 (31 squared) after the streams.
        int result = uri.hashCode() * 31;
        result = (result + (normalizedName == null ? 0 : normalizedName.hashCode())) * 29791;
        result = (streams.hashCode() + result) * 961;

        // items is added and the sum is multiplied by 961 again in long arithmetic, then length is
        // added and the cast keeps only the low 32 bits. For example, a length of 2^32 changes
        // nothing.
        return (int) ((items.hashCode() + result) * 31 * 31L + length);
    }

} // MediaSourceInfo
