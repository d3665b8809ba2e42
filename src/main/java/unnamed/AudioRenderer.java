package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** The caller's side of the audio write: its sink, the last write's result, and a discontinuity flag. */
public final class AudioRenderer {
    public final AtomicBoolean writeResult = new AtomicBoolean();
    public final AudioOutputSink audioSink;
    public boolean positionDiscontinuity;

    public AudioRenderer(AudioOutputSink audioSink) {
        this.audioSink = audioSink;
    }
}
