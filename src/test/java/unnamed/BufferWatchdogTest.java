/*
 * Tests BufferWatchdog on the main looper against a Player with one period that starts 60 s into
 * its window and lasts 10 s, and a 10 s duration. checkPlayback either arms a pending timeout when
 * the position sits at the end, or schedules its next check for when the end should arrive. The
 * handler routes the watchdog's messages, and an ErrorSink collects the reported events. If the
 * timeout elapses while armed, one PlayerEvent is reported with a PlaybackTimeout cause. Changes,
 * pauses, unknown durations, an empty timeline and calls from a non-looper thread are each
 * checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BufferWatchdogTest {
    private final List<PlayerEvent> reported = new ArrayList<>();
    private Player player;
    private PlaybackHandler handler;
    private BufferWatchdog watchdog;

    @Before
    public void setUp() {
        player = new Player(Looper.getMainLooper());
        player.timeline = new MediaTimeline(new Object[]{"p0"}, new TimelinePeriod[]{period(60_000_000, 10_000_000)});
        player.windowIndex = 0;
        player.durationMs = 10_000;
        player.playing = true;
        handler = new PlaybackHandler(Looper.getMainLooper());
        // 4000 is the timeout in milliseconds before a stuck end is reported.
        watchdog = new BufferWatchdog(new PlayerHolder(player, handler, new ErrorSink(reported::add)), 4000);
        handler.watchdog = watchdog;
    }

    private static TimelinePeriod period(long positionInWindowUs, long durationUs) {
        TimelinePeriod period = new TimelinePeriod();
        period.positionInWindowUs = positionInWindowUs;
        period.durationUs = durationUs;
        return period;
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playbackStuckAtItsEndIsReportedAfterTheTimeout() {
        player.currentPositionMs = 10_000;
        watchdog.checkPlayback();
        // At 3999 ms nothing is reported, and the report fires at exactly 4000 ms.
        advance(3999);
        assertTrue(reported.isEmpty());
        advance(1);
        assertEquals(1, reported.size());
        PlayerEvent event = reported.get(0);
        assertEquals(2, event.type);
        // The event has type 2 and error code 1003, and its cause carries operation 3 and the 4000
        // ms timeout.
        assertEquals(1003, event.errorCode);
        PlaybackTimeout timeout = (PlaybackTimeout) event.cause;
        assertEquals(3, timeout.operation);
        assertEquals(4000, timeout.timeoutMs);
    }

    @Test
    public void changesPausesAndUnknownDurationsReset() {
        player.currentPositionMs = 10_000;
        watchdog.checkPlayback();
        advance(3000);
        // A new period index restarts the timer, so 3000 + 3000 ms passes without a report because
        // only 3000 ms follows the restart.
        player.periodIndex = 1;
        watchdog.checkPlayback();
        advance(3000);
        assertTrue(reported.isEmpty());
        player.playing = false;
        watchdog.checkPlayback();
        // Pausing disarms the watchdog and removes its what=3 message.
        assertFalse(watchdog.pending);
        assertFalse(handler.handler.hasMessages(3));
        player.playing = true;
        // With an unknown duration, the end cannot be known, so nothing is armed even after 10 s.
        player.durationMs = C.TIME_UNSET;
        watchdog.checkPlayback();
        assertFalse(watchdog.pending);
        advance(10_000);
        assertTrue(reported.isEmpty());
    }

    @Test
    public void beforeTheEndTheNextCheckIsScheduledAtTheRemainingTimeBySpeed() {
        player.currentPositionMs = 5_000;
        player.playbackInfo.playbackParameters.speed = 2f;
        watchdog.checkPlayback();
        assertFalse(watchdog.pending);
        // 5000 ms remain at speed 2, so the next check is due 5000 / 2 = 2500 ms later.
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 2500),
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        player.currentPositionMs = 10_000;
        advance(2500);
        // The scheduled check finds the position at the end and arms the timeout.
        assertTrue(watchdog.pending);
    }

    @Test
    public void withoutAWindowIndexThePositionIsTakenInThePeriod() {
        // With no window index, the position is read within the period. 69000 ms is short of its
        // end at 60000 + 10000 = 70000 ms, and 70000 ms arms the timeout.
        player.windowIndex = -1;
        player.currentPositionMs = 69_000;
        watchdog.checkPlayback();
        assertFalse(watchdog.pending);
        player.currentPositionMs = 70_000;
        watchdog.checkPlayback();
        assertTrue(watchdog.pending);
        // The armed period's uid is remembered for later change checks.
        assertSame("p0", watchdog.lastPeriodUid);
        // An empty timeline disarms the watchdog.
        player.timeline = new MediaTimeline(new Object[0], new TimelinePeriod[0]);
        watchdog.checkPlayback();
        assertFalse(watchdog.pending);
    }

    @Test
    public void schedulingFromAnotherThreadIsRefused() throws Exception {
        player.currentPositionMs = 5_000;
        Throwable[] thrown = new Throwable[1];
        // checkPlayback called off the looper thread throws IllegalStateException instead of
        // scheduling.
        Thread other = new Thread(() -> {
            try {
                watchdog.checkPlayback();
            } catch (IllegalStateException e) {
                thrown[0] = e;
            }
        });
        other.start();
        other.join();
        assertTrue(thrown[0] instanceof IllegalStateException);
    }
}
