/*
 * Runs on the activity and starts an ACTION_VIEW intent for the URL typed as video, so any
 * installed app that plays video can take the stream.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import com.naviplusplayer.app.MainActivity;

/** Hands the stream to another app, with its Referer and User-Agent headers. */
public final class ExternalPlayerTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final String referer;
    public final String userAgent;

    public ExternalPlayerTask(MainActivity activity, String url, String referer, String userAgent) {
        this.activity = activity;
        this.url = url;
        this.referer = referer;
        this.userAgent = userAgent;
    }

    @Override
    public void run() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        // The Referer and User-Agent travel as a Bundle under Browser.EXTRA_HEADERS; a null
        // referer or agent is stored as a null value rather than being left out.
        Bundle headers = new Bundle();
        headers.putString("Referer", referer);
        headers.putString("User-Agent", userAgent);
        intent.putExtra(Browser.EXTRA_HEADERS, headers);
        // When no installed app handles the intent, startActivity throws ActivityNotFoundException
        // and the page is told instead of the app failing.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The script tests that window.onNativePlayerError exists before calling it with
            // EXTERNAL_PLAYER_UNAVAILABLE, so a page without that hook raises no script error.
            activity.runJsOnUi("window.onNativePlayerError && window.onNativePlayerError('EXTERNAL_PLAYER_UNAVAILABLE');");
        }
    }
}
