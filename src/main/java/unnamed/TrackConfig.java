/*
 * An immutable value of five track settings that compares field by field. hashCode mixes the same
 * five fields that equals compares, so equal configs always hash alike and can serve as map keys.
 */
package unnamed;

import java.util.Objects;

/** What an AudioTrack is built with; a track is rebuilt when this changes. */
public final class TrackConfig {
    public final int encoding;
    public final int sampleRate;
    public final int channelMask;
    public final int bufferSize;
    public final boolean offload;

    public TrackConfig(int encoding, int sampleRate, int channelMask, int bufferSize, boolean offload) {
        this.encoding = encoding;
        this.sampleRate = sampleRate;
        this.channelMask = channelMask;
        this.bufferSize = bufferSize;
        this.offload = offload;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check also rejects null, so equals(null) returns false instead of
        // throwing.
        if (!(o instanceof TrackConfig)) {
            return false;
        }
        TrackConfig other = (TrackConfig) o;
        return encoding == other.encoding && sampleRate == other.sampleRate && channelMask == other.channelMask
                && bufferSize == other.bufferSize && offload == other.offload;
    }

    @Override
    public int hashCode() {
        return Objects.hash(encoding, sampleRate, channelMask, bufferSize, offload);
    }
}
