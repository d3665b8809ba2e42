package com.naviplusplayer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.NativeBridge;
import unnamed.ProxyWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private MainActivity activity;
    private ProxyWebViewClient client;
    private NativeBridge bridge;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = (ProxyWebViewClient) shadowOf(activity.webView).getWebViewClient();
        bridge = (NativeBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE);
    }

    static String body(WebResourceResponse response) throws Exception {
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static WebResourceRequest request(String url, String method) {
        return request(url, method, Collections.emptyMap());
    }

    static WebResourceRequest request(String url, String method, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void startShowsWebViewOverHiddenPlayerAndLoadsLocalPage() {
        assertEquals("https://appassets.local/", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertSame(activity, client.activity);
        assertSame(activity, bridge._act);
        assertEquals(View.GONE, activity.playerView.getVisibility());
    }

    @Test
    public void localPageIsServedForBothAssetHostsAndMissingFilesFallThrough() throws Exception {
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, "https://appassets.local/");
        assertEquals("text/html", page.getMimeType());
        String html = body(page);
        assertTrue(html.contains("window.onNativePlayerError") && html.contains("NativeBridge.playExoStream"));
        WebResourceResponse same = client.shouldInterceptRequest(activity.webView, request("https://player-assets.example/index.html", "GET"));
        assertEquals(html, body(same));
        assertNull(client.interceptRequest(Uri.parse("https://appassets.local/missing.js"), null));
    }

    @Test
    public void proxyRefusesPrivateHostsAndAnswersPreflightLocally() throws Exception {
        WebResourceResponse blocked = client.interceptRequest(Uri.parse("http://192.168.0.10/live/1.ts"), null);
        assertEquals(403, blocked.getStatusCode());
        assertEquals("Forbidden", body(blocked));
        WebResourceResponse preflight = client.shouldInterceptRequest(activity.webView, request("http://8.8.8.8/live/1.ts", "OPTIONS"));
        assertEquals(204, preflight.getStatusCode());
        assertEquals("*", preflight.getResponseHeaders().get("Access-Control-Allow-Origin"));
        // Not a media path: left to the WebView.
        assertNull(client.interceptRequest(Uri.parse("http://8.8.8.8/api/live/1.ts"), null));
    }

    @Test
    public void proxyKeepsCredentialsOnTheAskedHostAndAnswersConditionalRequestsInFull() throws Exception {
        Map<String, String> seen = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            String location = path.equals("/live/1.ts") ? "http://5.6.7.8/live/2.ts" : path.equals("/live/3.ts") ? "/live/2.ts" : null;
            int code = location != null ? 302 : exchange.getRequestHeaders().containsKey("If-None-Match") ? 304 : 200;
            if (location != null) exchange.getResponseHeaders().add("Location", location);
            exchange.sendResponseHeaders(code, code == 200 ? 2 : -1);
            if (code == 200) exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        // Both public literals are routed to the loopback server, so nothing leaves this machine.
        URL base = new URL("http://127.0.0.1/");
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                boolean routed = u.getHost().equals("1.2.3.4") || u.getHost().equals("5.6.7.8");
                return new URL(base, routed ? "http://127.0.0.1:" + port + u.getFile() : u.toString()).openConnection();
            }
        });
        try {
            Map<String, String> headers = Map.of("Authorization", "Bearer t", "If-None-Match", "\"v1\"");
            WebResourceResponse moved = client.shouldInterceptRequest(activity.webView, request("http://1.2.3.4/live/1.ts", "GET", headers));
            assertEquals(200, moved.getStatusCode());
            assertEquals("ok", body(moved));
            assertEquals("null", seen.get("/live/2.ts"));
            client.shouldInterceptRequest(activity.webView, request("http://1.2.3.4/live/3.ts", "GET", headers));
            assertEquals("Bearer t", seen.get("/live/2.ts"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void privateHostPolicy() {
        for (String host : new String[]{null, "", "127.0.0.1", "10.1.2.3", "169.254.1.1",
                "100.64.0.1", "0.0.0.0", "240.0.0.1", "::1", "[::1]", "fd00::1", "fe80::1", "::ffff:10.0.0.1",
                "localhost", "router", "nas.local", "box.lan", "svc.internal", "999.1.1.1"}) {
            assertTrue(String.valueOf(host), MainActivity.isPrivateHost(host));
        }
        assertFalse(MainActivity.isPrivateHost("8.8.8.8"));
        assertFalse(MainActivity.isPrivateHost("2001:4860:4860::8888"));
        assertFalse(MainActivity.isPrivateHost("cdn.example.com"));
        assertTrue(MainActivity.isPublicIpv4Literal("8.8.8.8"));
        assertFalse(MainActivity.isPublicIpv4Literal("10.0.0.1"));
        assertFalse(MainActivity.isPublicIpv4Literal("cdn.example.com"));
    }

    @Test
    public void resolutionPinsPublicLiteralsAndBlocksPrivateOnes() {
        assertFalse(MainActivity.resolvesToPublic("127.0.0.1"));
        assertEquals("8.8.4.4", MainActivity.resolvePublicAddress("8.8.4.4"));
        assertEquals("8.8.4.4", MainActivity.getCachedAddress("8.8.4.4"));
        assertEquals("", MainActivity.resolvePublicAddress("2001:4860:4860::8888"));
    }

    @Test
    public void navigationStaysOnThePageHosts() {
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://appassets.local/next.html"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://player-assets.example/a", "GET")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "javascript:alert(1)"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, (WebResourceRequest) null));
    }

    @Test
    public void rendererCrashGivesNewWebViewAtMostThreeTimes() {
        for (int i = 0; i < 3; i++) {
            WebView old = activity.webView;
            assertTrue(client.onRenderProcessGone(old, null));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(old, activity.webView);
            assertTrue(shadowOf(old).wasDestroyCalled());
            assertSame(client, shadowOf(activity.webView).getWebViewClient());
            assertSame(bridge, shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE));
            assertEquals("https://appassets.local/", shadowOf(activity.webView).getLastLoadedUrl());
        }
        assertFalse(client.onRenderProcessGone(activity.webView, null));
    }

    @Test
    public void exitAppFinishesTheActivity() {
        bridge.exitApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void macAddressAndUserAgent() {
        String mac = bridge.getMacAddress();
        assertTrue(mac, NativeBridge.isValidMacAddress(mac));
        assertEquals(mac, bridge.getMacAddress());
        bridge.setUserAgent("Test/1.0\r\n");
        assertEquals("Test/1.0", activity.userAgent);
        bridge.setUserAgent("  ");
        assertEquals("Test/1.0", activity.userAgent);
    }

    @Test
    public void streamUrlRules() {
        assertTrue(NativeBridge.isAllowedStreamUrl(" http://8.8.8.8/live/a.ts ", false));
        assertTrue(NativeBridge.isAllowedStreamUrl("https://cdn.example.com/a.m3u8", true));
        assertFalse(NativeBridge.isAllowedStreamUrl("http://cdn.example.com/a.m3u8", true));
        assertFalse(NativeBridge.isAllowedStreamUrl("http://127.0.0.1/a.m3u8", false));
        assertFalse(NativeBridge.isAllowedStreamUrl("http://user:pw@cdn.example.com/a.m3u8", false));
        assertFalse(NativeBridge.isAllowedStreamUrl("http://cdn.example.com/a b.m3u8", false));
        assertFalse(NativeBridge.isAllowedStreamUrl("ftp://cdn.example.com/a.m3u8", false));
        assertFalse(NativeBridge.isAllowedStreamUrl("http://cdn.example.com/" + "a".repeat(4100), false));
    }

    @Test
    public void javascriptIsEscaped() {
        assertEquals("it\\'s \\\"a\\\"\\\\b\\nc\\u0001", MainActivity.escapeForJs("it's \"a\"\\b\nc\u0001"));
    }
}
