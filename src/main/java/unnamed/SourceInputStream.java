/*
 * Adapts the counting source to InputStream. The single-byte read goes through the array read,
 * which passes calls to the source, and close closes the source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** An InputStream over a source that its caller opens with spec (and marks opened) before reading. */
public final class SourceInputStream extends InputStream {
    public final CountingSource source;
    public final SourceSpec spec;
    public boolean opened;

    public SourceInputStream(CountingSource source, SourceSpec spec) {
        this.source = source;
        this.spec = spec;
    }

    @Override
    public int read() throws IOException {
        // The byte is masked with 0xFF, so a stored byte of -1 returns 255 and is not taken for
        // end of stream.
        byte[] one = new byte[1];
        int read = read(one, 0, 1);
        return read == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 without calling the source.
        return length == 0 ? 0 : source.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
