package unnamed;

import com.naviplusplayer.app.MainActivity;

/** Starts a play whose address is already known, unless a newer play has begun. */
public final class DirectPlayTask implements Runnable {
    public final MainActivity activity;
    public final long generation;
    public final String url;
    public final String host;
    public final String connectHost;
    public final String tier;
    public final long startMs;

    public DirectPlayTask(MainActivity activity, long generation, String url, String host, String connectHost,
                          String tier, long startMs) {
        this.activity = activity;
        this.generation = generation;
        this.url = url;
        this.host = host;
        this.connectHost = connectHost;
        this.tier = tier;
        this.startMs = startMs;
    }

    @Override
    public void run() {
        // The direct path is only taken for plays that let the player follow redirects.
        if (generation == activity.playbackGeneration.get()) {
            activity.startPlayback(url, host, connectHost, true, tier, startMs);
        }
    }
}
