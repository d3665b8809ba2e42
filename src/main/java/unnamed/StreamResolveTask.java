/*
 * Checks a stream's host and, unless told to skip it, walks its redirects off the UI thread, then
 * posts a PlaybackStartTask to the UI thread. run compares the activity's playbackGeneration with
 * requestId before and after the slow work, so a request that no longer matches stops silently.
 * The host is either given a fixed IP, from an override literal or resolvePublicAddress, or only
 * checked with resolvesToPublic. Each redirect hop is checked the same way. Refusals are reported
 * to the page's onNativePlayerError handler through runJsOnUi.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;

import com.naviplusplayer.app.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StreamResolveTask implements Runnable {
    public final long requestId;
    public final boolean shouldUseHostOverride;
    public final String hostOverride;
    public final String hostName;
    public final String streamUrl;
    public final boolean skipRedirectResolution;
    public final String streamType;
    public final long startPositionMs;
    public final MainActivity activity;

    public StreamResolveTask(MainActivity activity, long requestId, boolean shouldUseHostOverride,
                             String hostOverride, String hostName, String streamUrl,
                             boolean skipRedirectResolution, String streamType, long startPositionMs) {
        this.requestId = requestId;
        this.shouldUseHostOverride = shouldUseHostOverride;
        this.hostOverride = hostOverride;
        this.hostName = hostName;
        this.streamUrl = streamUrl;
        this.skipRedirectResolution = skipRedirectResolution;
        this.streamType = streamType;
        this.startPositionMs = startPositionMs;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Stops without reporting anything when playbackGeneration no longer equals requestId.
        if (requestId != activity.playbackGeneration.get()) {
            return;
        }
        String resolvedIp;
        if (shouldUseHostOverride) {
            // The override is used only when it is a public IPv4 literal; otherwise the host name
            // is resolved.
            if (hostOverride != null && MainActivity.isPublicIpv4Literal(hostOverride)) {
                resolvedIp = hostOverride;
            } else {
                resolvedIp = MainActivity.resolvePublicAddress(hostName);
            }
            // A null result is a refusal, while an empty string passes and becomes a null IP, so
            // no address is fixed.
            if (resolvedIp == null) {
                activity.runJsOnUi("window.onNativePlayerError && window.onNativePlayerError('Servidor de stream inv\u00e1lido ou bloqueado.');");
                return;
            }
            if (resolvedIp.isEmpty()) {
                resolvedIp = null;
            }
        } else {
            // Without an override the host is only checked, and resolvedIp stays null.
            if (!MainActivity.resolvesToPublic(hostName)) {
                activity.runJsOnUi("window.onNativePlayerError && window.onNativePlayerError('Servidor de stream inv\u00e1lido ou bloqueado.');");
                return;
            }
            resolvedIp = null;
        }
        StreamSource source = new StreamSource(streamUrl, hostName, resolvedIp, (byte) 8);
        if (!skipRedirectResolution) {
            // The source is replaced by one built from the last accepted hop's url, host and IP.
            source = resolveVodRedirectTarget(streamUrl, hostName, resolvedIp);
            if (source == null) {
                activity.runJsOnUi("window.onNativePlayerError && window.onNativePlayerError('Redirecionamento de stream bloqueado por pol\u00edtica de seguran\u00e7a.');");
                return;
            }
        }
        // Checked again because walking up to five redirects, each with 2.5 second timeouts, can
        // take a while.
        if (requestId != activity.playbackGeneration.get()) {
            return;
        }
        activity.runOnUiThread(new PlaybackStartTask(this, requestId, source, skipRedirectResolution, streamType, startPositionMs));
    }

    // Follows at most five redirects by hand; each target must be a public host.
    // Returns null when a redirect is refused or too many redirects occur.
    private StreamSource resolveVodRedirectTarget(String url, String host, String ip) {
        for (int attempt = 0; attempt < 5; attempt++) {
            if (url == null || host == null) {
                return null;
            }
            // Only http and https URLs, matched case-insensitively, are fetched.
            boolean isHttp = url.toLowerCase(Locale.US).startsWith("http://");
            boolean isHttps = url.toLowerCase(Locale.US).startsWith("https://");
            if (!isHttp && !isHttps) {
                return null;
            }
            HttpURLConnection connection = null;
            try {
                int port = Uri.parse(url).getPort();
                String requestUrl;
                String hostHeader;
                // Plain HTTP connects to the pinned address and sends the original host name.
                if (isHttp && ip != null && !ip.isEmpty() && !host.equalsIgnoreCase(ip)) {
                    requestUrl = url.replaceFirst("(?i)^http://" + Pattern.quote(host),
                            "http://" + Matcher.quoteReplacement(ip));
                    // A missing port (-1), 80 or 443 leaves the port out of the Host header.
                    if (port > 0 && port != 80 && port != 443) {
                        hostHeader = host + ":" + port;
                    } else {
                        hostHeader = host;
                    }
                } else {
                    // HTTPS, or HTTP without a fixed IP, connects by name, so for HTTPS the
                    // certificate is checked against the host name.
                    hostHeader = null;
                    requestUrl = url;
                }
                HttpURLConnection opened = (HttpURLConnection) new URL(requestUrl).openConnection();
                connection = opened;
                connection.setRequestMethod("GET");
                // Automatic following is off so that every hop passes through the checks below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(2500);
                connection.setReadTimeout(2500);
                connection.setRequestProperty("User-Agent", activity.userAgent);
                if (hostHeader != null) {
                    connection.setRequestProperty("Host", hostHeader);
                }
                // A one-byte range keeps the probe from pulling the stream body.
                connection.setRequestProperty("Range", "bytes=0-0");
                int responseCode = connection.getResponseCode();
                // Any status that is not 301, 302, 303, 307 or 308, errors included, ends the walk
                // and accepts the current url.
                if (responseCode != HttpURLConnection.HTTP_MOVED_PERM && responseCode != HttpURLConnection.HTTP_MOVED_TEMP
                        && responseCode != HttpURLConnection.HTTP_SEE_OTHER
                        && responseCode != 307 && responseCode != 308) {
                    // connection is cleared first so the finally block does not disconnect a
                    // second time.
                    connection = null;
                    opened.disconnect();
                    return new StreamSource(url, host, ip, (byte) 8);
                }
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                connection = null;
                if (location == null || location.trim().isEmpty()) {
                    return null;
                }
                // Location is resolved against the current url, so relative redirects work.
                URL target = new URL(new URL(url), location.trim());
                String protocol = target.getProtocol();
                String targetHost = target.getHost();
                // Targets carrying user info are refused.
                if (target.getUserInfo() != null && !target.getUserInfo().isEmpty()) {
                    return null;
                }
                if ("http".equalsIgnoreCase(protocol)) {
                    String resolved = MainActivity.resolvePublicAddress(targetHost);
                    if (resolved == null) {
                        Log.w("MainActivity", "Bloqueado redirect VOD HTTP para host n\u00e3o-p\u00fablico: " + targetHost);
                        return null;
                    }
                    url = target.toString();
                    // HTTP hops fix the newly resolved public address, or none when it is empty;
                    // HTTPS hops clear it.
                    ip = resolved.isEmpty() ? null : resolved;
                } else if ("https".equalsIgnoreCase(protocol)) {
                    if (!MainActivity.resolvesToPublic(targetHost)) {
                        Log.w("MainActivity", "Bloqueado redirect VOD HTTPS para host n\u00e3o-p\u00fablico: " + targetHost);
                        return null;
                    }
                    url = target.toString();
                    ip = null;
                } else {
                    return null;
                }
                // The next pass uses this host both for its checks and for the host rewrite.
                host = targetHost;
            } catch (Exception e) {
                // Network errors keep the current target.
                return new StreamSource(url, host, ip, (byte) 8);
            } finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Reached only when five redirect responses in a row came back.
        return null;
    }
}
