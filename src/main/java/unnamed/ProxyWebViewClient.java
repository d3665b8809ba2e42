/*
 * Intercepts WebView requests in two ways. Paths on the two asset host names are answered from
 * bundled files through AssetLoader. External http or https requests that look like media are
 * fetched on the app's side with HttpURLConnection. Each proxied hop rejects credentials in the
 * URI and hosts that MainActivity does not accept as public, and redirects are followed by
 * recursion so every hop passes the same checks. Navigation is limited by
 * MainActivity.isAllowedUrl, and a dead renderer is restarted up to three times.
 */
package unnamed;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.naviplusplayer.app.AssetLoader;
import com.naviplusplayer.app.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

// Serve os assets locais via AssetLoader e faz proxy das requisições de mídia externas

public final class ProxyWebViewClient extends WebViewClient {

    /**
     * The activity supplies the User-Agent for proxied requests and holds the renderer restart
     * counter.
     */
    public final MainActivity activity;

    public ProxyWebViewClient( final MainActivity activity ) {
        this.activity = activity;
    }

    /**
     * Returning null lets the WebView load the request itself. httpRequest is null when the call
     * comes from the string-URL overload, and in that case the method is treated as GET and no
     * headers are copied.
     */
    public final WebResourceResponse interceptRequest( Uri uri, WebResourceRequest httpRequest ) {
        if (uri == null) return null;

        String host = uri.getHost();
        // Both asset host names are matched without regard to case. An empty or "/" path maps to
        // index.html, and a leading slash is removed, so "/css/app.css" becomes "css/app.css".
        if ("player-assets.example".equalsIgnoreCase(host) || "appassets.local".equalsIgnoreCase(host)) {
            String path = uri.getPath();
            if (path == null || path.isEmpty() ||
                    "/".equals(path)) {
                path = "index.html";
            }
            if (path.startsWith("/")) path = path.substring(1);

            // Carrega o asset pelo AssetLoader
            byte[] bytes = AssetLoader.getFile(path);
            // A missing asset falls through to the checks below. The asset hosts are excluded
            // there, so the result is null.
            if (bytes != null) {
                String mime = AssetLoader.getMimeType(path);
                return new WebResourceResponse(mime, "utf-8", new ByteArrayInputStream(bytes));
            }
        }

        // Proxy silencioso para requisições de mídia
        String scheme = uri.getScheme();
        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            // The asset hosts and the home host are never proxied.
            if (host != null && !"player-assets.example".equalsIgnoreCase(host) && !"appassets.local".equalsIgnoreCase(host) && !"player-home.example".equalsIgnoreCase(host)) {
                // Bloqueio de SSRF para hosts privados/reservados via WebView Proxy
                if (MainActivity.isPrivateHost(host)) {
                    Log.w("MainActivity", "Bloqueado acesso WebView a host privado/reservado: " + host);
                    return MainActivity.forbiddenResponse();
                }

                // The method falls back to GET when there is no request object.
                String method = httpRequest != null ? httpRequest.getMethod() : "GET";

                // CORS preflights are answered locally with 204 and permissive headers, and never
                // reach the remote host. A max-age of 86400 seconds lets the browser cache the
                // preflight for one day.
                if ("OPTIONS".equalsIgnoreCase(method)) {
                    HashMap<String, String> corsHeaders = new HashMap<>();
                    corsHeaders.put("Access-Control-Allow-Origin", "*");
                    corsHeaders.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS, HEAD");
                    corsHeaders.put("Access-Control-Allow-Headers", "*");
                    corsHeaders.put("Access-Control-Max-Age", "86400");

                    return new WebResourceResponse("text/plain", "utf-8", 204, "No Content", corsHeaders, new ByteArrayInputStream(new byte[0]));
                }

                // Locale.US keeps lowercasing independent of the device language, so the suffix
                // checks below match as written.
                String pathLower = uri.getPath() != null ? uri.getPath().toLowerCase(Locale.US) : "";
                String queryLower = uri.getQuery() != null ? uri.getQuery().toLowerCase(Locale.US) : "";

                // A request counts as media unless its path starts with /api/. For example,
                // "/live/u/p/1.ts" is media and "/api/live/x" is not. In the query, only ".ts" and
                // ".m3u8" are looked for.
                boolean isMediaRequest = !pathLower.startsWith("/api/") && (pathLower.endsWith(".ts")
                        || pathLower.endsWith(".m3u8")
                        || pathLower.endsWith(".mp4")
                        || pathLower.endsWith(".mkv")
                        || pathLower.contains("/live/")
                        || pathLower.contains("/movie/")
                        || pathLower.contains("/series/")
                        || pathLower.contains("get.php")
                        || pathLower.contains("player_api.php")
                        || queryLower.contains(".ts")
                        || queryLower.contains(".m3u8"));

                // External requests that are not media also return null and load directly in the
                // WebView.
                if (isMediaRequest) {
                    return proxyExternal(uri, httpRequest, 0);
                }
            }
        }

        return null;
    }

    /**
     * Calls start with redirectCount 0. A redirect from the call at count 5 reaches count 6 and is
     * refused, so at most five redirects are followed.
     */
    public final WebResourceResponse proxyExternal(Uri uri, WebResourceRequest httpRequest, int redirectCount) {
        if (uri == null) return MainActivity.forbiddenResponse();
        if (redirectCount > 5) return MainActivity.forbiddenResponse();

        String scheme = uri.getScheme();
        // The scheme is checked again because a redirect target can carry any scheme.
        if (scheme == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
            return MainActivity.forbiddenResponse();
        }

        if (uri.getUserInfo() != null && !uri.getUserInfo().isEmpty()) {
            return MainActivity.forbiddenResponse();
        }

        String host = uri.getHost();
        String pinnedHostAddress = null;
        boolean isHttp = "http".equalsIgnoreCase(scheme);

        // For HTTP, the one resolved public address is kept and used for the connection. For
        // HTTPS, only the check is done; the URL keeps the host name, so the connection performs
        // its own lookup.
        if (isHttp) {
            pinnedHostAddress = MainActivity.resolvePublicAddress(host);
            if (pinnedHostAddress == null) {
                Log.w("MainActivity", "Bloqueado SSRF/LAN em proxyExternalRequest (HTTP): " + host);
                return MainActivity.forbiddenResponse();
            }
        } else {
            if (!MainActivity.resolvesToPublic(host)) {
                Log.w("MainActivity", "Bloqueado SSRF/LAN em proxyExternalRequest (HTTPS): " + host);
                return MainActivity.forbiddenResponse();
            }
        }

        HttpURLConnection connection = null;
        try {
            String originalUrl = uri.toString();
            String urlString = originalUrl;

            // Em HTTP conecta no endereço já validado e mantém o host original no header Host
            String originalHost = null;
            if (isHttp && host != null && pinnedHostAddress != null && !pinnedHostAddress.isEmpty() && !host.equalsIgnoreCase(pinnedHostAddress)) {
                originalHost = host;
                // Pattern.quote and Matcher.quoteReplacement make dots in the host and any '$' in
                // the address count literally.
                urlString = urlString.replaceFirst("(?i)^http://" + Pattern.quote(host), "http://" + Matcher.quoteReplacement(pinnedHostAddress));

                // getPort returns -1 when the URI has no port, so the Host header then carries
                // only the name.
                int port = uri.getPort();
                if (port > 0 && port != 80 && port != 443) {
                    originalHost = host + ":" + port;
                }
            }

            // The scheme is known to be http or https here, so the cast to HttpURLConnection
            // holds.
            connection = (HttpURLConnection) new URL(urlString).openConnection();

            String method = httpRequest != null ? httpRequest.getMethod() : "GET";
            connection.setRequestMethod(method != null ? method : "GET");

            // The connection waits up to 10 seconds to connect and up to 45 seconds between reads.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(45000);
            // Automatic redirects are turned off so each hop returns here and is checked again
            // through recursion.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", activity.userAgent);

            if (originalHost != null) {
                connection.setRequestProperty("Host", originalHost);
            }

            if (httpRequest != null && httpRequest.getRequestHeaders() != null) {
                for (Map.Entry<String, String> entry : httpRequest.getRequestHeaders().entrySet()) {
                    String key = entry.getKey();
                    if (key == null) continue;

                    // Keys are lowercased only for matching. The header is sent with the key as
                    // the page gave it.
                    String lowerKey = key.toLowerCase(Locale.US);

                    // Descarta headers de rede; os demais (Range, Authorization, If-Range etc.) são repassados, salvo os abaixo.
                    if ("host".equals(lowerKey) || "origin".equals(lowerKey) || "referer".equals(lowerKey) || "accept-encoding".equals(lowerKey) || "connection".equals(lowerKey) || "user-agent".equals(lowerKey) || "x-requested-with".equals(lowerKey) || "cookie".equals(lowerKey) || lowerKey.startsWith("sec-")) {
                        continue;
                    }
                    // A 304 cannot be passed on, so the validators are dropped and the full body comes back.
                    if ("if-none-match".equals(lowerKey) || "if-modified-since".equals(lowerKey)) continue;
                    // Credentials go only to the host that the page asked, not to a redirect target on another host.
                    if ("authorization".equals(lowerKey) && !host.equalsIgnoreCase(httpRequest.getUrl().getHost())) continue;

                    connection.setRequestProperty(key, entry.getValue());
                }
            }

            // getResponseCode sends the request and reads the status line.
            int code = connection.getResponseCode();

            // These are 301, 302, 303, 307 and 308. The same method and headers are reused on
            // every hop, including after a 303, but Authorization only on the asked host.
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();

                if (location != null && !location.isEmpty()) {
                    URL nextUrl = new URL(new URL(originalUrl), location);
                    return proxyExternal(Uri.parse(nextUrl.toString()), httpRequest, redirectCount + 1);
                }

                // A redirect without a Location header gets the forbidden response.
                return MainActivity.forbiddenResponse();
            }

            String contentType = connection.getContentType();
            String charset = "utf-8";
            // For example, 'application/vnd.apple.mpegurl; charset="UTF-8"' splits into that media
            // type and the charset "utf-8". The parameters are lowercased before parsing, and the
            // charset stays "utf-8" when none is given.
            if (contentType != null) {
                int idx = contentType.indexOf(';');
                if (idx >= 0) {
                    String payloadParams = contentType.substring(idx + 1).toLowerCase(Locale.US);
                    contentType = contentType.substring(0, idx).trim();
                    int charsetIdx = payloadParams.indexOf("charset=");
                    if (charsetIdx >= 0) {
                        charset = payloadParams.substring(charsetIdx + "charset=".length()).trim().replace("\"", "");
                        int semicolonIdx = charset.indexOf(';');
                        if (semicolonIdx >= 0) charset = charset.substring(0, semicolonIdx).trim();
                        if (charset.isEmpty()) charset = "utf-8";
                    }
                }
            }

            String pathLower = uri.getPath() != null ? uri.getPath().toLowerCase(Locale.US) : "";
            // A missing or octet-stream type is guessed from the path in this order, so
            // "/live/x.m3u8" gets video/mp2t, because /live/ is checked before .m3u8. Anything
            // unmatched also gets video/mp2t.
            if (contentType == null || contentType.isEmpty() || contentType.contains("octet-stream")) {
                if (pathLower.contains("player_api.php")) contentType = "application/json";
                else if (pathLower.contains("get.php")) contentType = "text/plain";
                else if (pathLower.endsWith(".ts") || pathLower.contains("/live/")) contentType = "video/mp2t";
                else if (pathLower.endsWith(".m3u8")) contentType = "application/vnd.apple.mpegurl";
                else if (pathLower.endsWith(".mp4")) contentType = "video/mp4";
                else if (pathLower.endsWith(".mkv")) contentType = "video/x-matroska";
                else contentType = "video/mp2t";
            }

            String contentEncoding = connection.getContentEncoding();
            // Only a gzip encoding causes the body to be wrapped in a decompressing stream below.
            boolean isGzip = (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.trim()));

            HashMap<String, String> responseHeaders = new HashMap<>();
            // HttpURLConnection lists the status line under a null key, and that entry is skipped.
            // For repeated headers, only the first value is kept.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                String key = entry.getKey();

                if (key != null && !entry.getValue().isEmpty()) {
                    // O corpo é entregue já sem chunking e descompactado, então esses headers não valem mais
                    if ("Transfer-Encoding".equalsIgnoreCase(key) || "Content-Encoding".equalsIgnoreCase(key) || (isGzip && "Content-Length".equalsIgnoreCase(key))) {
                        continue;
                    }
                    responseHeaders.put(key, entry.getValue().get(0));
                }
            }

            // These are put after the copy, so they replace any CORS headers that came from
            // upstream.
            responseHeaders.put("Access-Control-Allow-Origin", "*");
            responseHeaders.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS, HEAD");
            responseHeaders.put("Access-Control-Allow-Headers", "*");
            responseHeaders.put("Access-Control-Expose-Headers", "*");

            // getInputStream throws for error statuses, so the error stream is used from 400
            // upward to pass the upstream body through.
            InputStream responseStream = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();

            if (responseStream == null) {
                responseStream = new ByteArrayInputStream(new byte[0]);
            } else if (isGzip) {
                responseStream = new GZIPInputStream(responseStream);
            }

            // WebResourceResponse does not accept an empty reason phrase, so a blank one is
            // replaced with "OK".
            String statusText = connection.getResponseMessage();
            if (statusText == null || statusText.trim().isEmpty()) statusText = "OK";

            // The WebView reads the returned stream; it is not closed here.
            return new WebResourceResponse(contentType, charset, code, statusText, responseHeaders, responseStream);

        } catch (Exception e) {
            if (connection != null) {
                try { connection.disconnect(); } catch (Exception ignored) {}
            }
            Log.w("MainActivity", "Erro no proxy local de mídia (" + uri + "): " + e.getMessage());
            // Any failure in a hop, including a malformed Location, ends as a 502 response rather
            // than an exception.
            return MainActivity.buildTextResponse(502, "Bad Gateway");
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest( WebView view, String url ) {
        // This overload has no request object, so interceptRequest proxies it as a GET without
        // forwarding the page's headers.
        Uri uri = Uri.parse( url );

        WebResourceResponse response = interceptRequest( uri, null );

        return (
                response != null ?
                        response :
                        super.shouldInterceptRequest( view, url )
        );
    }

    @Override
    public final boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
        String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;

        // Returning true cancels the navigation, so only URLs that isAllowedUrl accepts are
        // loaded. A missing request or URL is passed on as null.
        return !MainActivity.isAllowedUrl(url);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest( WebView view, WebResourceRequest request ) {
        Uri uri = request.getUrl();

        WebResourceResponse response = interceptRequest( uri, request );

        return (
                response != null ?
                        response :
                        super.shouldInterceptRequest( view, request )
        );
    }

    @Override
    public final boolean shouldOverrideUrlLoading( WebView view, String url ) {
        return !MainActivity.isAllowedUrl( url );
    }

    @Override
    public final boolean onRenderProcessGone( WebView view, RenderProcessGoneDetail detail ) {
        // didCrash is read only from API 26 on. On older versions it is reported as false.
        boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null && detail.didCrash();

        Log.e( "MainActivity", "WebView render process encerrado (didCrash=" + crashed + ", tentativas=" + this.activity.rendererRestarts + ")" );

        // With the counter at 0, 1 and 2, the renderer is restarted. At 3, returning false leaves
        // the WebView's default handling, which ends the app process.
        if (this.activity.rendererRestarts >= 3) return false;

        this.activity.rendererRestarts += 1;
        // The counter is increased before posting, and the restart itself runs on the UI thread.
        this.activity.runOnUiThread( new ExitRunnable( this, (byte) 4 ) );

        return true;
    }

} // ProxyWebViewClient
