package unnamed;

import android.os.Build;

public final class MediaUtils {
    /** Manufacturer, model and SDK level, for logs. */
    public static final String deviceInfo = Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.VERSION.SDK_INT;

    private MediaUtils() {
    }

    /** Duration of frameCount frames at sampleRate, in microseconds. */
    public static long samplesToDurationUs(int sampleRate, long frameCount) {
        return frameCount * 1_000_000L / sampleRate;
    }
}
