/*
 * Reads one resource through a byte-counting wrapper and hands the opened stream to a parser,
 * keeping the parsed object in result. Either constructor draws a distinct taskId from the shared
 * counter in Source. load resets the byte count, opens the spec, parses, and closes the reader
 * whether or not parsing succeeds.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;

// Carrega um recurso e o converte com o parser informado

public final class ParsingLoader implements Loadable {

    public final long taskId;
    public final byte priority;

    public final CountingSource dataSource;
    public final StreamParser parser;
    public final SourceSpec dataSpec;

    /**
     * This is volatile so a thread other than the one that ran load sees the parsed object. It
     * stays null until a parse succeeds.
     */
    public volatile Object result;

    // ====================================================

    public ParsingLoader(Triple builder) {
        // The triple supplies the upstream source, the spec and the parser, in that order. This
        // path fixes priority at 4.
        dataSource = new CountingSource( (ByteSource) builder.first );
        dataSpec = (SourceSpec) builder.second;
        priority = 4;
        parser = (StreamParser) builder.third;

        // getAndIncrement gives each instance its own id, whichever constructor runs.
        taskId = Source.idCounter.getAndIncrement();
    }

    // ====================================================

    @Override
    public final void cancel() {
    }

    @Override
    public final void load() throws IOException {
        // The counter is reset so that bytesRead reflects only this load.
        dataSource.bytesRead = 0L;

        SourceInputStream dataReader = new SourceInputStream( dataSource, this.dataSpec );

        try {
            dataReader.source.open(dataReader.spec);
            // The flag is set only after open returns, so an open that throws leaves the reader
            // marked unopened.
            dataReader.opened = true;

            // The URI is taken from the upstream after open and passed to the parser together with
            // the reader.
            Uri uri = dataSource.upstream.getUri();

            this.result = this.parser.parse(
                uri,
                dataReader
            );
        } finally {
            // An IOException from close is dropped, so an exception thrown by open or parse is the
            // one that reaches the caller.
            try { dataReader.close(); } catch ( IOException ignored ) { }
        }
    }

    public ParsingLoader(
            final ByteSource dataSource,
            final SourceSpec dataSpec,
            int priority,
            final StreamParser parser
    ) {
        this.dataSource = new CountingSource( dataSource );
        this.dataSpec = dataSpec;
        this.priority = (byte) priority;
        this.parser = parser;

        taskId = Source.idCounter.getAndIncrement();
    }

} // ParsingLoader
