package unnamed;

import android.net.Uri;

import java.io.IOException;

/** Bytes of a resource: opened with a spec, read, then closed. */
public interface ByteSource {
    void open(SourceSpec spec) throws IOException;

    /** Reads up to length bytes into buffer at offset; -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    void close() throws IOException;
}
