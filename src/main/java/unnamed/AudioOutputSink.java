package unnamed;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;

import java.nio.ByteBuffer;

/**
 * Writes audio to an AudioTrack built from its config. WriteBufferTask drives it one buffer at a
 * time; the fields are the state that a write reads and advances.
 */
public final class AudioOutputSink {
    public final PendingErrorHolder initErrorHolder = new PendingErrorHolder(100);
    public final Trimmer trimmer = new Trimmer();
    public SinkConfig config;
    public SinkConfig pendingConfig;
    public AudioTrackWrapper track;
    public Delegate listener;
    public ByteBuffer inputBuffer;
    public int accessUnitCount;
    public int inputBufferSize;
    public long inputBytesWritten;
    public long submittedPcmBytes;
    public long submittedEncodedFrames;
    public int framesPerEncodedSample;
    public long startMediaTimeUs;
    public boolean startTimeNeedsInit = true;
    public boolean startTimeNeedsSync;
    public boolean playing;
    public boolean awaitingOffloadEos;
    /** Track playback params to apply once the data written before them has drained. */
    public PlaybackParams paramsAfterDrain;
    public PlaybackParams playbackParams;

    public AudioOutputSink(SinkConfig config) {
        this.config = config;
    }

    public boolean isTrackReady() {
        return track != null;
    }

    /** Builds the AudioTrack from the config's track config. */
    public boolean initTrack() throws AudioInitException {
        TrackConfig trackConfig = config.trackConfig;
        AudioTrack audioTrack;
        try {
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(trackConfig.encoding)
                    .setSampleRate(trackConfig.sampleRate)
                    .setChannelMask(trackConfig.channelMask)
                    .build();
            audioTrack = new AudioTrack.Builder()
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(trackConfig.bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setOffloadedPlayback(trackConfig.offload)
                    .build();
        } catch (RuntimeException e) {
            // An offloaded track can be retried without offload, so that failure is recoverable.
            throw new AudioInitException("AudioTrack could not be built", e, trackConfig.offload);
        }
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            audioTrack.release();
            throw new AudioInitException("AudioTrack is not initialized", null, trackConfig.offload);
        }
        track = new AudioTrackWrapper(audioTrack, trackConfig.offload);
        return true;
    }

    /** Writes what the track takes of the input buffer and advances the counters. */
    public void processBuffers(long timeUs) {
        ByteBuffer buffer = inputBuffer;
        if (buffer == null || !buffer.hasRemaining() || track == null) {
            return;
        }
        int written = track.audioTrack.write(buffer, buffer.remaining(), AudioTrack.WRITE_NON_BLOCKING);
        PositionTracker tracker = track.positionTracker;
        if (written > 0) {
            inputBytesWritten += written;
            tracker.stallStartMs = C.TIME_UNSET;
            if (config.isPcm()) {
                track.writtenFrames += written / config.pcmFrameSize;
            } else if (!buffer.hasRemaining()) {
                track.writtenFrames += (long) framesPerEncodedSample * accessUnitCount;
            }
        } else if (tracker.stallStartMs == C.TIME_UNSET) {
            tracker.stallStartMs = SystemClock.elapsedRealtime();
        }
    }

    /** Writes out the rest of the input buffer; true when nothing is left to write. */
    public boolean drainToEnd() {
        if (inputBuffer != null) {
            processBuffers(C.TIME_UNSET);
            if (inputBuffer.hasRemaining()) {
                return false;
            }
            inputBuffer = null;
            accessUnitCount = 0;
        }
        return true;
    }

    /** Whether the track still has written frames to play. */
    public boolean hasPendingData() {
        return track != null && track.getWrittenFrames() > (track.audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL);
    }

    /** Lets the track play out what was written to it. */
    public void playPendingData() {
        if (track != null) {
            track.audioTrack.stop();
        }
    }

    /** Drops the track and what is queued, so the next write builds a new track from the pending config. */
    public void flush() {
        if (track != null) {
            track.audioTrack.flush();
            track.audioTrack.release();
            track = null;
        }
        if (pendingConfig != null) {
            config = pendingConfig;
            pendingConfig = null;
        }
        inputBuffer = null;
        accessUnitCount = 0;
        inputBytesWritten = 0;
        submittedPcmBytes = 0;
        submittedEncodedFrames = 0;
        framesPerEncodedSample = 0;
        trimmer.trimmedFrames = 0;
        startTimeNeedsInit = true;
        startTimeNeedsSync = false;
        awaitingOffloadEos = false;
    }

    /** Puts the track on the format's sample rate, unless a pending track config is to rebuild it. */
    public void applyFormat(TrackFormat format) {
        if (track != null && (pendingConfig == null || pendingConfig.trackConfig.equals(config.trackConfig))
                && track.audioTrack.getPlaybackRate() != format.sampleRate) {
            track.audioTrack.setPlaybackRate(format.sampleRate);
        }
    }

    /** Takes up the params waiting for a drain, and puts the current ones on the track. */
    public void applyPlaybackParams(long timeUs) {
        if (paramsAfterDrain != null) {
            playbackParams = paramsAfterDrain;
        }
        if (track != null && usesTrackPlaybackParams()) {
            applyTrackPlaybackParams();
        }
    }

    public boolean usesTrackPlaybackParams() {
        return playbackParams != null;
    }

    public void applyTrackPlaybackParams() {
        track.audioTrack.setPlaybackParams(playbackParams);
    }

    public void play() {
        playing = true;
        if (track != null) {
            track.audioTrack.play();
        }
    }

    /** Frames per encoded sample (access unit) of the encodings the sink takes; 0 when unknown. */
    public static int countFramesPerSample(int encoding, ByteBuffer buffer) {
        switch (encoding) {
            case AudioFormat.ENCODING_MP3:
                return 1152;
            case AudioFormat.ENCODING_AAC_LC:
                return 1024;
            case AudioFormat.ENCODING_AAC_HE_V1:
            case AudioFormat.ENCODING_AAC_HE_V2:
                return 2048;
            case AudioFormat.ENCODING_AC3:
            case AudioFormat.ENCODING_E_AC3:
                return 1536;
            case AudioFormat.ENCODING_DTS:
                return 512;
            default:
                return 0;
        }
    }

    /** Frames trimmed from the data (encoder delay and padding). */
    public static final class Trimmer {
        public long trimmedFrames;
    }
}
