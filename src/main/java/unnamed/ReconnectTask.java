/*
 * Acts only while it is still the activity's pending retryTask and a source URL is kept. It then
 * clears retryTask, sets reconnecting and restarts from the kept URL, host, connect host and tier
 * at position 0.
 */
package unnamed;

import android.util.Log;

import com.naviplusplayer.app.MainActivity;

/** Restarts the current stream from its kept source; scheduled by PlayerTask's reconnect branch. */
public final class ReconnectTask implements Runnable {
    public final MainActivity activity;
    public final int attempt;

    public ReconnectTask(MainActivity activity, int attempt) {
        this.activity = activity;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        // A task whose slot has been taken by another task, or cleared, exits without restarting
        // anything.
        if (activity.retryTask != this || activity.sourceUrl == null) {
            return;
        }
        activity.retryTask = null;
        activity.reconnecting = true;
        // attempt counts from 0, so attempt 0 is logged as reconnection 1.
        Log.w("ExoPlayer", "Reconexão " + (attempt + 1) + " do stream.");
        activity.startPlayback(activity.sourceUrl, activity.sourceHost, activity.sourceConnectHost, true,
                activity.sourceTier, 0L);
    }
}
