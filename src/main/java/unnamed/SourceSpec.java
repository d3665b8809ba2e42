package unnamed;

import android.net.Uri;

/** What a ByteSource is opened with. */
public final class SourceSpec {
    public final Uri uri;

    public SourceSpec(Uri uri) {
        this.uri = uri;
    }
}
