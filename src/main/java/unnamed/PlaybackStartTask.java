/*
 * A task queued after a stream is resolved to its URL, host and address.
 */
package unnamed;

/** Starts the play that StreamResolveTask resolved, unless a newer play has begun. */
public final class PlaybackStartTask implements Runnable {
    public final StreamResolveTask resolveTask;
    public final long requestId;
    public final StreamSource source;
    public final boolean usesRedirect;
    public final String tier;
    public final long startMs;

    public PlaybackStartTask(StreamResolveTask resolveTask, long requestId, StreamSource source, boolean usesRedirect,
                             String tier, long startMs) {
        this.resolveTask = resolveTask;
        this.requestId = requestId;
        this.source = source;
        this.usesRedirect = usesRedirect;
        this.tier = tier;
        this.startMs = startMs;
    }

    @Override
    public void run() {
        // The request id is compared with the activity's current playbackGeneration. For example,
        // if resolution for play 3 finishes after play 4 has begun, the counter reads 4 and the
        // result is dropped; a null ip is passed through as it is.
        if (requestId == resolveTask.activity.playbackGeneration.get()) {
            resolveTask.activity.startPlayback(source.url, source.host, source.ip, usesRedirect, tier, startMs);
        }
    }
}
