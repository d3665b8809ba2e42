package unnamed;

public final class MediaUtils {
    private MediaUtils() {
    }

    /** Duration of frameCount frames at sampleRate, in microseconds. */
    public static long samplesToDurationUs(int sampleRate, long frameCount) {
        return frameCount * 1_000_000L / sampleRate;
    }
}
