/*
 * A thread that runs the given Runnable at background priority.
 */
package unnamed;

import android.os.Process;

public final class FontsThread extends Thread {

    public final byte priority;

    public FontsThread(final Runnable runnable) {
        super(runnable, "fonts-androidx");

        priority = Process.THREAD_PRIORITY_BACKGROUND;
    }

    @Override
    public final void run() {
        // Process.setThreadPriority with one argument changes the calling thread, so it is set
        // here on the new thread and not in the constructor.
        Process.setThreadPriority(priority);

        super.run();
    }

} // FontsThread
