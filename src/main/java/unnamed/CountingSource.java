/*
 * Open and close go straight to the upstream source, while each read adds its byte count to
 * bytesRead before returning it unchanged.
 */
package unnamed;

import java.io.IOException;

/** Passes everything to its upstream source and counts the bytes read through it. */
public final class CountingSource {
    public final ByteSource upstream;
    public long bytesRead;

    public CountingSource(ByteSource upstream) {
        this.upstream = upstream;
    }

    public void open(SourceSpec spec) throws IOException {
        upstream.open(spec);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = upstream.read(buffer, offset, length);
        // The end-of-stream result -1 and an empty read of 0 leave the total alone; for example,
        // reads of 10, then 5, then -1 give bytesRead 15.
        if (read > 0) {
            bytesRead += read;
        }
        return read;
    }

    public void close() throws IOException {
        upstream.close();
    }
}
