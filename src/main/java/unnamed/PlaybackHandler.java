package unnamed;

import android.os.Handler;
import android.os.Looper;

/** The check loop: message 3 runs the watchdog's checkPlayback on the handler's thread. */
public final class PlaybackHandler {
    public final Handler handler;
    public BufferWatchdog watchdog;

    public PlaybackHandler(Looper looper) {
        handler = new Handler(looper, message -> {
            if (message.what == 3 && watchdog != null) {
                watchdog.checkPlayback();
                return true;
            }
            return false;
        });
    }

    public void removeMessages(int what) {
        handler.removeMessages(what);
    }
}
