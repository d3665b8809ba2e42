/*
 * Hands one buffer to the audio output held by sink and writes true to writeResult when the buffer
 * was fully taken or discarded, and false when it must be offered again. On each call it may first
 * apply a pending configuration, then create the track if needed, set or correct the start media
 * time, count the submitted data, process it, and reset an output that has stalled. A partly
 * consumed buffer is kept in audio.inputBuffer between calls.
 */
package unnamed;

import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

// Entrega um buffer ao sink de áudio e grava em writeResult se ele foi totalmente consumido

public final class WriteBufferTask implements ThrowingRunnable {

    public final int frameCount;
    public final ByteBuffer buffer;
    public final long timeUs;
    public final AudioRenderer sink;

    // ====================================================

    public WriteBufferTask(
            final AudioRenderer sink,
            final ByteBuffer buffer,
            final long timeUs,
            final int frameCount
    ) {
        this.sink = sink;
        this.buffer = buffer;
        this.timeUs = timeUs;
        this.frameCount = frameCount;
    }

    // ====================================================

    @Override
    public final void run() throws AudioInitException {
        // All state lives on the sink and its audio output, so this task holds only the arguments
        // of one call.
        final AtomicBoolean writeResult = sink.writeResult;
        final AudioOutputSink audio = sink.audioSink;
        final PendingErrorHolder initErrorHolder = audio.initErrorHolder;

        // While a buffer is only partly consumed, the same buffer object must be offered again
        // until it is used up.
        Assertions.checkState(audio.inputBuffer == null || buffer == audio.inputBuffer);

        // Every break out of this block writes false at the end. A return writes true first.
        handle: {
            if (audio.pendingConfig != null) {
                // The old configuration's output must be drained before switching. Until then, the
                // buffer is refused.
                if (!audio.drainToEnd()) {
                    break handle;
                }
                apply: {
                    if (audio.track != null) {
                        TrackConfig previous = audio.config.trackConfig;
                        audio.applyFormat(audio.pendingConfig.outputFormat);
                        // When the track settings differ, pending data is played out first. The
                        // track is flushed only once nothing remains; until then the write is
                        // refused.
                        if (!audio.pendingConfig.trackConfig.equals(previous)) {
                            audio.playPendingData();
                            if (!audio.hasPendingData()) {
                                audio.flush();
                                break apply;
                            }
                            break handle;
                        }
                    }
                    audio.config = audio.pendingConfig;
                    audio.pendingConfig = null;
                    AudioTrackWrapper track = audio.track;
                    // When both the current track and the new configuration use offload, end of
                    // stream is signalled to a playing track on API 29 and later, and the new
                    // encoder delay and padding are passed on.
                    if (track != null && track.isOffloaded() && audio.config.trackConfig.offload) {
                        AudioTrack audioTrack = track.audioTrack;
                        int sdk = Build.VERSION.SDK_INT;
                        if (sdk >= Build.VERSION_CODES.Q && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            audioTrack.setOffloadEndOfStream();
                            PositionTracker tracker = track.positionTracker;
                            tracker.offloadEndOfStream = true;
                            tracker.timestampPoller.timestamp.endOfStream = true;
                        }
                        TrackFormat format = audio.config.inputFormat;
                        int encoderDelay = format.encoderDelay;
                        int encoderPadding = format.encoderPadding;
                        if (sdk >= Build.VERSION_CODES.Q) {
                            audio.track.audioTrack.setOffloadDelayPadding(encoderDelay, encoderPadding);
                        }
                        audio.awaitingOffloadEos = true;
                    }
                }
                audio.applyPlaybackParams(timeUs);
            }

            // Track creation can report that it is not ready yet by returning false, and the
            // buffer is then refused.
            if (!audio.isTrackReady()) {
                try {
                    if (!audio.initTrack()) {
                        break handle;
                    }
                } catch (AudioInitException e) {
                    // A recoverable error propagates at once. Any other error is handed to the
                    // holder, which may throw it, and otherwise the write reports false.
                    if (e.recoverable) {
                        throw e;
                    }
                    initErrorHolder.throwIfDeadlineReached(e);
                    break handle;
                }
            }

            // The track is ready, so the held error is cleared.
            initErrorHolder.pendingError = null;
            initErrorHolder.throwDeadlineMs = C.TIME_UNSET;
            initErrorHolder.nextThrowTimeMs = C.TIME_UNSET;

            // The first buffer after setup fixes the start media time, clamped at zero, so a
            // timeUs of -5000 gives 0.
            if (audio.startTimeNeedsInit) {
                audio.startMediaTimeUs = Math.max(0L, timeUs);
                audio.startTimeNeedsSync = false;
                audio.startTimeNeedsInit = false;

                if (audio.usesTrackPlaybackParams()) {
                    audio.applyTrackPlaybackParams();
                }

                audio.applyPlaybackParams(timeUs);

                if (audio.playing) {
                    audio.play();
                }
            }

            if (audio.inputBuffer == null) {
                Assertions.checkState(buffer.order() == ByteOrder.LITTLE_ENDIAN);

                // buffer vazio, ou formato codificado sem quadros por amostra conhecidos
                if (!buffer.hasRemaining() || !audio.config.isPcm() && audio.framesPerEncodedSample == 0
                        && (audio.framesPerEncodedSample = AudioOutputSink.countFramesPerSample(audio.config.trackConfig.encoding, buffer)) == 0) {
                    writeResult.set(true);
                    return;
                }

                // Playback parameters queued for after a drain are applied only once the output
                // has drained.
                if (audio.paramsAfterDrain != null) {
                    if (!audio.drainToEnd()) {
                        break handle;
                    }
                    audio.applyPlaybackParams(timeUs);
                    audio.paramsAfterDrain = null;
                }

                long startUs = audio.startMediaTimeUs;
                SinkConfig config = audio.config;
                // For PCM, the frame count is submitted bytes divided by the frame size, so 192000
                // bytes at 4 bytes per frame gives 48000 frames. Trimmed frames are then
                // subtracted, and expectedUs derives from this count and the input sample rate,
                // offset by the start time.
                long frames = (config.isPcm() ? audio.submittedPcmBytes / audio.config.pcmFrameSize : audio.submittedEncodedFrames) - audio.trimmer.trimmedFrames;
                long expectedUs = MediaUtils.samplesToDurationUs(config.inputFormat.sampleRate, frames) + startUs;

                // A gap of more than 200000 microseconds between the expected and the given time
                // is reported once and marks the start time for correction.
                if (!audio.startTimeNeedsSync && Math.abs(expectedUs - timeUs) > 200000L) {
                    Delegate listener = audio.listener;
                    if (listener != null) {
                        listener.onError(new DiscontinuityException("Unexpected audio track timestamp discontinuity: expected " + expectedUs + ", got " + timeUs));
                    }
                    audio.startTimeNeedsSync = true;
                }

                if (audio.startTimeNeedsSync) {
                    if (!audio.drainToEnd()) {
                        break handle;
                    }
                    // For example, expected 1000000 and got 1300000 moves the start time forward
                    // by 300000. A nonzero shift flags a position discontinuity on the renderer.
                    long adjustmentUs = timeUs - expectedUs;
                    audio.startMediaTimeUs += adjustmentUs;
                    audio.startTimeNeedsSync = false;
                    audio.applyPlaybackParams(timeUs);
                    Delegate listener = audio.listener;
                    if (listener != null && adjustmentUs != 0L) {
                        ((AudioRenderer) listener.target).positionDiscontinuity = true;
                    }
                }

                boolean pcm = audio.config.isPcm();
                if (pcm) {
                    // Data is counted when the buffer is first accepted, not as it is written. For
                    // encoded data, 1024 frames per sample with frameCount 2 adds 2048.
                    audio.submittedPcmBytes += buffer.remaining();
                } else {
                    audio.submittedEncodedFrames = (long) audio.framesPerEncodedSample * frameCount + audio.submittedEncodedFrames;
                }

                audio.inputBuffer = buffer;
                audio.accessUnitCount = frameCount;
                audio.inputBufferSize = buffer.remaining();
                audio.inputBytesWritten = 0L;
            }

            // processBuffers writes as much as the output takes, so the buffer can remain partly
            // consumed.
            audio.processBuffers(timeUs);

            if (!audio.inputBuffer.hasRemaining()) {
                audio.inputBuffer = null;
                audio.accessUnitCount = 0;
                writeResult.set(true);
                return;
            }

            // saída parada há 200 ms ou mais: reinicia o sink
            AudioTrackWrapper track = audio.track;
            // The stall check applies only once frames have been written and a stall start time is
            // set. After a reset, the buffer is reported as taken even though its unwritten data
            // was flushed.
            PositionTracker tracker = track.positionTracker;
            long writtenFrames = track.getWrittenFrames();
            if (tracker.stallStartMs != C.TIME_UNSET && writtenFrames > 0L) {
                if (SystemClock.elapsedRealtime() - tracker.stallStartMs >= 200L) {
                    LogHelper.warn("DefaultAudioSink", "Resetting stalled audio output");
                    audio.flush();
                    writeResult.set(true);
                    return;
                }
            }
        }

        // The buffer stays pending, or was refused, and must be offered again later.
        writeResult.set(false);

    } // run

} // WriteBufferTask
