/*
 * Robolectric tests for how WriteBufferTask moves a PCM buffer through AudioRenderer into
 * AudioOutputSink and its AudioTrack. setUp connects a sink set for 48 kHz stereo 16-bit audio to
 * a renderer through a Delegate listener and marks it playing. write runs one task synchronously
 * and returns the result stored on the renderer. Tests then set sink fields directly to create
 * partial writes, timestamp jumps, pending configurations and failing track creation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WriteBufferTaskTest {
    private AudioOutputSink sink;
    private AudioRenderer renderer;

    private static SinkConfig pcm(int sampleRate, int encoding) {
        // Uses one TrackFormat for both input and output, and a stereo track of the given encoding
        // and rate with a 19200-byte buffer.
        TrackFormat format = new TrackFormat(sampleRate, 0, 0);
        return new SinkConfig(format, format,
                new TrackConfig(encoding, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, 19200, false), 4);
    }

    @Before
    public void setUp() {
        sink = new AudioOutputSink(pcm(48000, AudioFormat.ENCODING_PCM_16BIT));
        renderer = new AudioRenderer(sink);
        sink.listener = new Delegate(renderer);
        sink.playing = true;
    }

    /** 25 ms of 48 kHz stereo 16-bit PCM. */
    private static ByteBuffer buffer() {
        // 4800 bytes at 4 bytes per stereo 16-bit frame is 1200 frames, the amount each write adds
        // to the playback head.
        return ByteBuffer.allocateDirect(4800).order(ByteOrder.LITTLE_ENDIAN);
    }

    private boolean write(ByteBuffer buffer, long timeUs) throws Exception {
        new WriteBufferTask(renderer, buffer, timeUs, 1).run();
        return renderer.writeResult.get();
    }

    @Test
    public void fullBufferReachesTheAudioTrack() throws Exception {
        ByteBuffer buffer = buffer();
        assertTrue(write(buffer, 1000));
        // The whole buffer is consumed and no partial input is kept; the head moves 1200 frames
        // per buffer, and the first timestamp becomes startMediaTimeUs.
        assertFalse(buffer.hasRemaining());
        assertNull(sink.inputBuffer);
        AudioTrack track = sink.track.audioTrack;
        assertEquals(48000, track.getSampleRate());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals(1200, track.getPlaybackHeadPosition());
        assertEquals(1000, sink.startMediaTimeUs);
        // 26000 us is close to the expected 25000 us continuation, so no discontinuity is
        // reported.
        assertTrue(write(buffer(), 26_000));
        assertEquals(2400, track.getPlaybackHeadPosition());
        assertFalse(renderer.positionDiscontinuity);
    }

    @Test
    public void aPartlyWrittenBufferMustComeBack() throws Exception {
        write(buffer(), 0);
        // With inputBuffer holding a different buffer, the sink has unfinished input, so passing a
        // new buffer throws IllegalStateException.
        sink.inputBuffer = buffer();
        assertThrows(IllegalStateException.class, () -> write(buffer(), 25_000));
    }

    @Test
    public void timestampFarFromTheWrittenDataIsADiscontinuity() throws Exception {
        ShadowLog.clear();
        write(buffer(), 0);
        // After 25000 us of data from time 0, the next buffer is expected at 25000; 325000 is
        // 300000 us later, so the write succeeds but is flagged, startMediaTimeUs moves from 0 to
        // 300000, and Delegate logs a DiscontinuityException.
        assertTrue(write(buffer(), 25_000 + 300_000));
        assertTrue(renderer.positionDiscontinuity);
        assertEquals(300_000, sink.startMediaTimeUs);
        assertTrue(ShadowLog.getLogsForTag("Delegate").get(0).msg.contains("DiscontinuityException"));
    }

    @Test
    public void pendingConfigIsAppliedAfterTheOldDataDrained() throws Exception {
        write(buffer(), 0);
        AudioTrack first = sink.track.audioTrack;
        SinkConfig same = pcm(48000, AudioFormat.ENCODING_PCM_16BIT);
        // An equal configuration is applied on the next write without replacing the AudioTrack.
        sink.pendingConfig = same;
        assertTrue(write(buffer(), 25_000));
        assertSame(same, sink.config);
        assertSame(first, sink.track.audioTrack);

        SinkConfig slower = pcm(44100, AudioFormat.ENCODING_PCM_16BIT);
        sink.pendingConfig = slower;
        int[] rateSet = {0};
        // The replacement track records setPlaybackRate calls, so the test can see whether the
        // rate changes while audio is queued.
        sink.track = new AudioTrackWrapper(new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, 19200, AudioTrack.MODE_STREAM) {
            @Override
            public int setPlaybackRate(int rate) {
                rateSet[0] = rate;
                return AudioTrack.SUCCESS;
            }
        }, false);
        sink.track.writtenFrames += 1200; // frames that the track has not played yet
        ByteBuffer next = buffer();
        // While written frames are still unplayed, the write returns false and the new config
        // stays pending.
        assertFalse(write(next, 50_000));
        assertEquals(0, rateSet[0]); // the queued audio plays at its own rate
        assertSame(same, sink.config);
        assertSame(slower, sink.pendingConfig);
        // Once nothing is queued, the pending config is applied with a new 44100 Hz track, and
        // startMediaTimeUs restarts at the buffer's 50000.
        sink.track.writtenFrames -= 1200;
        assertTrue(write(next, 50_000));
        assertSame(slower, sink.config);
        assertNull(sink.pendingConfig);
        assertNotSame(first, sink.track.audioTrack);
        assertEquals(44100, sink.track.audioTrack.getSampleRate());
        assertEquals(50_000, sink.startMediaTimeUs);
    }

    @Test
    public void initFailureIsHeldUntilItsDeadline() throws Exception {
        // With -7 as the encoding, track creation fails, so the first write returns false and
        // holds the error instead of throwing.
        sink.config = pcm(48000, -7);
        assertFalse(write(buffer(), 0));
        assertTrue(sink.initErrorHolder.pendingError != null);
        // After 100 ms on the main looper, the next write throws the held error as not recoverable
        // and clears it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AudioInitException error = assertThrows(AudioInitException.class, () -> write(buffer(), 0));
        assertFalse(error.recoverable);
        assertNull(sink.initErrorHolder.pendingError);
    }
}
