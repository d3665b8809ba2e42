/*
 * Immutable bundle of a sink's input and output formats, its track configuration and the PCM frame
 * size.
 */
package unnamed;

import android.media.AudioFormat;

/** The sink's configuration: input and output formats, the track's config and the PCM frame size. */
public final class SinkConfig {
    public final TrackFormat inputFormat;
    public final TrackFormat outputFormat;
    public final TrackConfig trackConfig;
    public final int pcmFrameSize;

    public SinkConfig(TrackFormat inputFormat, TrackFormat outputFormat, TrackConfig trackConfig, int pcmFrameSize) {
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.trackConfig = trackConfig;
        this.pcmFrameSize = pcmFrameSize;
    }

    /**
     * Judges only by the track config's encoding and does not read pcmFrameSize.
     */
    public boolean isPcm() {
        int encoding = trackConfig.encoding;
        // Only these five linear PCM encodings count; any other encoding, such as a compressed one
        // like ENCODING_AC3, gives false.
        return encoding == AudioFormat.ENCODING_PCM_8BIT || encoding == AudioFormat.ENCODING_PCM_16BIT
                || encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED || encoding == AudioFormat.ENCODING_PCM_32BIT
                || encoding == AudioFormat.ENCODING_PCM_FLOAT;
    }
}
