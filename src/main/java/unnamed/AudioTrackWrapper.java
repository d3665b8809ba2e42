package unnamed;

import android.media.AudioTrack;

/** An AudioTrack with its position tracker and the count of frames written to it. */
public final class AudioTrackWrapper {
    public final AudioTrack audioTrack;
    public final PositionTracker positionTracker = new PositionTracker();
    public final boolean offloaded;
    public long writtenFrames;

    public AudioTrackWrapper(AudioTrack audioTrack, boolean offloaded) {
        this.audioTrack = audioTrack;
        this.offloaded = offloaded;
    }

    public boolean isOffloaded() {
        return offloaded;
    }

    public long getWrittenFrames() {
        return writtenFrames;
    }
}
