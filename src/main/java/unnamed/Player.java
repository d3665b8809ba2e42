/*
 * Getters return plain fields that are set from outside, with no calculation. The one check is
 * verifyThread, which compares the calling thread's looper with the looper given at construction.
 */
package unnamed;

import android.os.Looper;

import com.google.android.exoplayer2.C;

/** The playback state that the caller's player keeps, held plainly. */
public final class Player {
    public final Looper looper;
    public final PlaybackInfo playbackInfo = new PlaybackInfo();
    /**
     * Starts as an empty timeline with no uids or periods, so isEmpty is true until a timeline is
     * assigned.
     */
    public MediaTimeline timeline = new MediaTimeline(new Object[0], new TimelinePeriod[0]);
    public int currentPeriodIndex;
    /**
     * Starts at -1, while the two period indices start at 0.
     */
    public int windowIndex = -1;
    public int periodIndex;
    public long currentPositionMs;
    /**
     * Holds ExoPlayer's C.TIME_UNSET marker for an unknown time until a duration is assigned.
     */
    public long durationMs = C.TIME_UNSET;
    public boolean playing;

    public Player(Looper looper) {
        this.looper = looper;
    }

    public MediaTimeline getTimeline() {
        return timeline;
    }

    public int getCurrentPeriodIndex() {
        return currentPeriodIndex;
    }

    public int getWindowIndex() {
        return windowIndex;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public long getCurrentPositionMs() {
        return currentPositionMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Refuses a call from another thread than the player's. */
    public void verifyThread() {
        // Looper.myLooper() is null on a thread without a looper, so such a caller also fails this
        // check.
        if (Looper.myLooper() != looper) {
            throw new IllegalStateException("Player is accessed on the wrong thread");
        }
    }

    public static final class PlaybackInfo {
        public final PlaybackParameters playbackParameters = new PlaybackParameters();
    }

    public static final class PlaybackParameters {
        /**
         * Starts at normal speed.
         */
        public float speed = 1f;
    }
}
