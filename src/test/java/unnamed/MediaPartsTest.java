/*
 * Robolectric tests for media helpers: walking chunk times, looking up seek points per track,
 * loading and parsing a byte source, delivering load events to a listener, and rewriting media
 * requests. TextSource is a test ByteSource over fixed text that counts close calls, so the loader
 * tests can check that each load closes its source even when open or parsing fails. The request
 * helper builds a MediaRequest through its builder, leaving metadata null when no entries are
 * passed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.SparseArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPartsTest {
    @Test
    public void chunkCursorWalksChunksInOrder() {
        // Each chunk starts at the base 1000 plus its first value and ends at that start plus its
        // second value: 1500 to 1700, then 1700 to 2000. The time getters throw before the first
        // next and after next has returned false.
        ChunkCursor cursor = new ChunkCursor(1000, Arrays.asList(new ChunkInfo(500, 200), new ChunkInfo(700, 300)));
        assertThrows(NoSuchElementException.class, cursor::getTimeUs);
        assertTrue(cursor.next());
        assertEquals(1500, cursor.getStartTimeUs());
        assertEquals(1700, cursor.getTimeUs());
        assertTrue(cursor.next());
        assertEquals(1700, cursor.getStartTimeUs());
        assertEquals(2000, cursor.getTimeUs());
        assertFalse(cursor.next());
        assertThrows(NoSuchElementException.class, cursor::getStartTimeUs);
        // An empty chunk list gives false on the first next.
        assertFalse(new ChunkCursor(0, Collections.emptyList()).next());
    }

    @Test
    public void seekMapFindsThePointAtOrBeforeTheTime() {
        SparseArray times = new SparseArray();
        SparseArray positions = new SparseArray();
        times.put(2, new long[]{100, 200, 300});
        positions.put(2, new long[]{10, 20, 30});
        times.put(7, new long[]{150});
        positions.put(7, new long[]{77});
        // With 7 as the last argument, a time past every entry returns that key's only point, 150
        // at position 77.
        SeekPoints points = new SparseIndexSeekMap(times, positions, 400, 5, 7).getSeekPoints(999);
        assertEquals(150, points.first.timeUs);
        assertEquals(77, points.first.position);
        // With 3 as the last argument the results come from the arrays under key 2: 250 falls
        // between 200 and 300 and picks the earlier point, position 20. Exactly 200 gives one
        // point for both ends, and 50, before the first entry, gives time 0 at position 5, the
        // fourth constructor argument.
        SparseIndexSeekMap map = new SparseIndexSeekMap(times, positions, 400, 5, 3);
        assertEquals(20, map.getSeekPoints(250).first.position);
        SeekPoints exact = map.getSeekPoints(200);
        assertSame(exact.first, exact.second);
        SeekPoint start = map.getSeekPoints(50).first;
        assertEquals(0, start.timeUs);
        assertEquals(5, start.position);
    }

    /** The caller's source: bytes of a string, with open and close recorded. */
    static final class TextSource implements ByteSource {
        final byte[] data;
        final boolean failOpen;
        /**
         * Set to 0 by a successful open and stays -1 when open fails.
         */
        int position = -1;
        /**
         * Counted so tests can check how many times each load closes the source.
         */
        int closes;

        TextSource(String text, boolean failOpen) {
            data = text.getBytes(StandardCharsets.UTF_8);
            this.failOpen = failOpen;
        }

        public void open(SourceSpec spec) throws IOException {
            if (failOpen) {
                throw new IOException("open failed");
            }
            position = 0;
        }

        /**
         * Copies at most length bytes from the current position and returns -1 once all the text
         * has been read, ending the reader's loop.
         */
        public int read(byte[] buffer, int offset, int length) {
            if (position >= data.length) {
                return -1;
            }
            int n = Math.min(length, data.length - position);
            System.arraycopy(data, position, buffer, offset, n);
            position += n;
            return n;
        }

        public Uri getUri() {
            return Uri.parse("https://media.example/list.m3u8");
        }

        public void close() {
            closes++;
        }
    }

    @Test
    public void parsingLoaderParsesCountsAndCloses() throws Exception {
        TextSource source = new TextSource("#EXTM3U", false);
        SourceSpec spec = new SourceSpec(source.getUri());
        // The parser joins the source's Uri with the full stream text, so the result shows both
        // reached it.
        ParsingLoader loader = new ParsingLoader(new Triple(source, spec, (StreamParser) (uri, stream) ->
                uri + " " + new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
        loader.load();
        assertEquals("https://media.example/list.m3u8 #EXTM3U", loader.result);
        // #EXTM3U is 7 bytes. A second load leaves bytesRead at 7 while closing the source again,
        // so after two loads closes is 2.
        assertEquals(7, loader.dataSource.bytesRead);
        loader.load();
        assertEquals(7, loader.dataSource.bytesRead);
        assertEquals(2, source.closes);
        ParsingLoader next = new ParsingLoader(source, spec, 1, (uri, stream) -> null);
        // Each new loader takes a task id one above the loader created before it.
        assertEquals(loader.taskId + 1, next.taskId);
    }

    @Test
    public void parsingLoaderClosesWhenOpenOrParseFails() {
        TextSource broken = new TextSource("x", true);
        ParsingLoader failsOpen = new ParsingLoader(broken, new SourceSpec(null), 1, (uri, stream) -> "never");
        // An open failure propagates, still closes the source once and leaves result null; a
        // parser failure also closes it once.
        assertThrows(IOException.class, failsOpen::load);
        assertEquals(1, broken.closes);
        assertNull(failsOpen.result);
        TextSource source = new TextSource("x", false);
        ParsingLoader failsParse = new ParsingLoader(source, new SourceSpec(null), 1, (uri, stream) -> {
            throw new IOException("parse failed");
        });
        assertThrows(IOException.class, failsParse::load);
        assertEquals(1, source.closes);
    }

    @Test
    public void loadEventsReachTheTarget() {
        List<Object> seen = new ArrayList<>();
        Target target = new Target() {
            public void onLoadEvent(Object first, Object second, Source source, Sink sink, int index) {
                seen.addAll(Arrays.asList(first, second, source, sink, index));
            }

            public void onLoadError(Object first, Object second, Source source, Sink sink, IOException error, boolean canceled) {
                seen.addAll(Arrays.asList(first, second, source, sink, error, canceled));
            }
        };
        Pair pair = new Pair("window", "period");
        Source source = new Source();
        Sink sink = new Sink();
        // ConsumerBinding passes the pair's two values, the source, the sink and the index to
        // onLoadEvent in that order; LoadErrorEvent passes the error and the canceled flag to
        // onLoadError instead of the index.
        new ConsumerBinding(pair, source, sink, 4).accept(target);
        assertEquals(Arrays.asList("window", "period", source, sink, 4), seen);
        seen.clear();
        IOException error = new IOException("boom");
        new LoadErrorEvent(pair, source, sink, error, true).accept(target);
        assertEquals(Arrays.asList("window", "period", source, sink, error, true), seen);
    }

    private static MediaRequest request(MediaTarget target, MetadataEntry... entries) {
        MediaRequestBuilder builder = new MediaRequestBuilder();
        builder.target = target;
        // No entries means a null metadata table, not an empty one.
        builder.metadata = entries.length == 0 ? null : new MetadataTable(entries);
        return new MediaRequest(builder);
    }

    @Test
    public void rewriterReplacesTargetsAndDropsTheTimestampEntry() {
        MediaTarget original = new MediaTarget("a");
        MediaTarget stable = new MediaTarget("stable");
        // The map sends target a to stable; other targets pass through unless forcedTarget is set.
        StreamRequestRewriter rewriter = new StreamRequestRewriter(new StreamSource("u", "h", null, (byte) 8),
                new Session(), new Pair(null, null), Map.of("a", stable));
        TextMetadataEntry ts = new TextMetadataEntry("com.apple.streaming.transportStreamTimestamp");
        TextMetadataEntry other = new TextMetadataEntry("other");

        // The timestamp entry appears twice and one copy is removed, leaving other and ts in their
        // order. When ts is the only entry, the metadata becomes null.
        MediaRequest mapped = rewriter.rewriteRequest(request(original, other, ts, ts));
        assertSame(stable, mapped.target);
        assertArrayEquals(new MetadataEntry[]{other, ts}, mapped.metadata.entries);
        assertNull(rewriter.rewriteRequest(request(null, ts)).metadata);

        // A request with an unmapped target and no timestamp entry comes back as the same object.
        MediaRequest unchanged = request(new MediaTarget("b"), other);
        assertSame(unchanged, rewriter.rewriteRequest(unchanged));

        // A forced target replaces the target even when no mapping applies.
        rewriter.forcedTarget = new MediaTarget("forced");
        assertSame(rewriter.forcedTarget, rewriter.rewriteRequest(unchanged).target);
    }
}
