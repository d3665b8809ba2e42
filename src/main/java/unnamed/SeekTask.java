/*
 * Seeks the activity's current player to positionMs in milliseconds; if there is no player when
 * the task runs, the seek is dropped.
 */
package unnamed;

import com.naviplusplayer.app.MainActivity;

public final class SeekTask implements Runnable {
    public final MainActivity activity;
    public final long positionMs;

    public SeekTask(MainActivity activity, long positionMs) {
        this.activity = activity;
        this.positionMs = positionMs;
    }

    @Override
    public void run() {
        if (activity.player != null) {
            activity.player.seekTo(positionMs);
        }
    }
}
