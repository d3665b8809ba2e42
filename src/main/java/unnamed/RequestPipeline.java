package unnamed;

/** A stream's request rewriting; the base hands requests on unchanged. */
public class RequestPipeline {
    public final StreamSource stream;
    public final Session session;
    public final Pair mp4Streams;

    public RequestPipeline(StreamSource stream, Session session, Pair mp4Streams) {
        this.stream = stream;
        this.session = session;
        this.mp4Streams = mp4Streams;
    }

    public MediaRequest rewriteRequest(MediaRequest request) {
        return request;
    }
}
