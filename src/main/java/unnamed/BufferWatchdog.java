/*
 * Detects playback that stays stuck at or past the known end of the current content, using the
 * handler's message 3 as a repeating check. Each checkPlayback call computes position and
 * duration, then either arms a pending state with the current period and indices, or reports error
 * 1003 once the same state has lasted timeoutMs. The pending fields carry this state between
 * calls.
 */
package unnamed;

import android.os.SystemClock;

import com.google.android.exoplayer2.C;

import java.util.Objects;

/**
 * Checagem periódica (mensagem 3 do handler): se o player está ativo e a
 * posição já alcançou a duração conhecida sem mudar de período/índices,
 * reporta o erro 1003 depois de {@link #timeoutMs} ms.
 */
public final class BufferWatchdog
{
    public final PlayerHolder playerHolder;

    /**
     * True once the end was reached with a recorded identity; cleared whenever the end condition
     * fails.
     */
    public boolean pending;
    public long pendingSinceMs;
    public Object lastPeriodUid;
    public int lastWindowIndex;
    public int lastPeriodIndex;
    public final int timeoutMs;

    public BufferWatchdog(PlayerHolder playerHolder, int timeoutMs) {
        this.playerHolder = playerHolder;
        this.timeoutMs = timeoutMs;
    }

    public final void checkPlayback() {
        PlayerHolder h = this.playerHolder;
        TimelinePeriod period = h.period;
        PlaybackHandler messageDispatcherHandler = h.messageHandler;
        Player player = h.player;
        int windowIndex;
        int periodIndex;
        long currentPositionMs;
        MediaTimeline timeline = player.getTimeline();
        Object currentPeriodUid = timeline.isEmpty() ? null : timeline.getUidOfPeriod(player.getCurrentPeriodIndex());
        windowIndex = player.getWindowIndex();
        periodIndex = player.getPeriodIndex();
        currentPositionMs= player.getCurrentPositionMs();
        long contentDurationMs;
        // A window index of -1 measures position relative to the period's start within its window,
        // with the period's own duration.
        if (currentPeriodUid != null && windowIndex == -1) {
            timeline.getPeriodByUid(currentPeriodUid, period);
            currentPositionMs -= ArraySearch.usToMs(period.positionInWindowUs);
            contentDurationMs = ArraySearch.usToMs(period.durationUs);
        }
        else if (windowIndex != -1) {
            contentDurationMs = player.getDurationMs();
        }
        else {
            contentDurationMs = C.TIME_UNSET;
        }
        boolean playing = player.isPlaying();
        if (playing
                && contentDurationMs != C.TIME_UNSET
                && currentPositionMs >= contentDurationMs) {
            long nowMs = SystemClock.elapsedRealtime();
            // The timeout only counts while period uid and both indices match the recorded ones;
            // any change restarts the wait.
            if (pending
                    && Objects.equals(currentPeriodUid, lastPeriodUid)
                    && windowIndex == lastWindowIndex
                    && periodIndex == lastPeriodIndex) {
                // On timeout nothing is rescheduled here, so the report follows only if message 3
                // is delivered again.
                if (nowMs - pendingSinceMs >= timeoutMs) {
                    PlaybackTimeout timeout = new PlaybackTimeout(3, timeoutMs);
                    h.errorSink.target.reportError(new PlayerEvent(2, timeout, 1003));
                }
            }
            else {
                this.pending = true;
                this.pendingSinceMs = nowMs;
                this.lastPeriodUid = currentPeriodUid;
                this.lastWindowIndex = windowIndex;
                this.lastPeriodIndex = periodIndex;
                // Removing first keeps a single pending message 3.
                messageDispatcherHandler.removeMessages(3);
                messageDispatcherHandler.handler.sendEmptyMessageDelayed(3, this.timeoutMs);
            }
        }
        else {
            messageDispatcherHandler.removeMessages(3);
            if (playing && contentDurationMs != C.TIME_UNSET) {
                player.verifyThread();
                // The delay is the remaining media time divided by playback speed, e.g. 60000 -
                // 58000 at speed 2.0 gives ceil(1000) = 1000 ms.
                messageDispatcherHandler.handler.sendEmptyMessageDelayed(3,
                        (int) Math.ceil((contentDurationMs - currentPositionMs) / player.playbackInfo.playbackParameters.speed));
            }
            this.pending = false;
        }
    }
}
