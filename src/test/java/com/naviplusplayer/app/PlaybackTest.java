/*
 * Runs MainActivity under Robolectric and drives playback both through its NativeBridge JavaScript
 * interface and by calling the activity directly. It then checks player state, the head of the
 * main looper's message queue and the last JavaScript evaluated in the WebView. Before each test,
 * a loopback HTTP server is started that serves a generated WAV file and records the Host header
 * it receives; after each test, the player is released and the server stopped. The helpers advance
 * the paused main looper while background loading runs in real time, and they run bridge calls on
 * a separate thread.
 */
package com.naviplusplayer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Browser;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unnamed.DirectPlayTask;
import unnamed.NativeBridge;
import unnamed.PlaybackStartTask;
import unnamed.PlayerTask;
import unnamed.ReconnectTask;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private MainActivity activity;
    private NativeBridge bridge;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String hostHeader;

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is fetched from the WebView under the interface name, so tests call the same
        // object the page would.
        bridge = (NativeBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE);
        byte[] wav = wav();
        // Port 0 lets the system pick a free port, which localUrl reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /a.wav reach this handler, so any other path gets the server's own 404.
        server.createContext("/a.wav", exchange -> {
            hostHeader = exchange.getRequestHeaders().getFirst("Host");
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        server.start();
    }

    @After
    public void close() {
        // Runs after every test, including failed ones, so no player or server outlives a test.
        activity.releasePlayer();
        server.stop(0);
    }

    /** Ten seconds of 8 kHz mono 16-bit silence. */
    private static byte[] wav() {
        // 160000 bytes is 10 s × 8000 samples/s × 2 bytes. The byte rate 16000 is 8000 × 1 channel
        // × 2 bytes, and the block align is 2. The RIFF size 36 + data is the total length minus
        // the 8-byte RIFF header. ByteBuffer.allocate zero-fills, so the samples are silence.
        int data = 160000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }

    private String localUrl(String host) {
        return "http://" + host + ":" + server.getAddress().getPort() + "/a.wav";
    }

    /**
     * Each round advances the simulated clock by 50 ms and sleeps 20 ms of real time so background
     * loading can progress. With at most 200 rounds, that is 10 s simulated and about 4 s real,
     * and the final assert turns a timeout into a failure.
     */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Joining makes the call finish before the test goes on, while the call still runs off the
     * main looper thread.
     */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        Thread bridgeThread = new Thread(call);
        bridgeThread.start();
        bridgeThread.join();
    }

    /**
     * Reads the queue's head field by reflection, which is the earliest scheduled message, or null
     * when nothing is queued.
     */
    private static Message queued() {
        return ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
    }

    private String lastJs() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * The URL names media.test but pins the connection to 127.0.0.1. The wait ends once an audio
     * track is listed and bytes have arrived.
     */
    private void playLocally(String tier) throws InterruptedException {
        activity.startPlayback(localUrl("media.test"), "media.test", "127.0.0.1", false, tier, 0L);
        idleUntil(() -> activity.trackListJson.contains("audio") && activity.rxBytes.get() > 0);
    }

    @Test
    public void playStartsExoPlayerOnTheStreamThroughThePinnedAddress() throws Exception {
        playLocally("movie");
        // The Host header carries the URL's name and port even though the socket went to the
        // pinned loopback address.
        assertEquals("media.test:" + server.getAddress().getPort(), hostHeader);
        assertEquals(View.VISIBLE, activity.playerView.getVisibility());
        assertEquals(Color.TRANSPARENT, shadowOf(activity.webView).getBackgroundColor());
        assertEquals(localUrl("media.test"), activity.sourceUrl);
        assertEquals("movie", activity.sourceTier);
        assertFalse(activity.isLive);
        // timeUpdatesActive together with a pending what=0 message shows that the periodic time
        // updates were scheduled.
        assertTrue(activity.player.getPlayWhenReady());
        // Robolectric's AudioTrack plays what it is given at once, so only the scheduled updates show.
        assertTrue(activity.timeUpdatesActive && activity.mainHandler.hasMessages(0));
    }

    @Test
    public void bridgeRefusesLocalStreams() {
        // A loopback URL is refused before any player is built, and the refusal is reported to the
        // page as JavaScript.
        bridge.playExoStream(localUrl("127.0.0.1"), true, "live", 0);
        assertTrue(lastJs().contains("URL de stream inválida"));
        assertNull(activity.player);
    }

    @Test
    public void bridgeTakesTheDirectPathForPublicLiteralsAndNewerPlaysWin() throws Exception {
        // Called off the main thread, a public IPv4 literal is posted as a DirectPlayTask
        // connecting to that literal, and the start of -5 ms is clamped to 0.
        onBridgeThread(() -> bridge.playExoStream("http://8.8.8.8/live/1.ts", true, "live", -5));
        DirectPlayTask task = (DirectPlayTask) queued().getCallback();
        assertEquals("8.8.8.8", task.connectHost);
        assertEquals(0L, task.startMs);
        assertEquals(activity.playbackGeneration.get(), task.generation);
        // Bumping the generation before idling makes the queued task stale, so running it builds
        // no player.
        activity.playbackGeneration.incrementAndGet();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.player);
    }

    @Test
    public void bridgeResolvesOtherHostsOffTheUiThread() throws Exception {
        // An IPv6 literal takes the resolving path, which posts its PlaybackStartTask from another
        // thread, so the test waits in real time for the post.
        bridge.playExoStream("https://[2001:4860:4860::8888]/movie/1.mp4", true, "movie", 1000);
        idleUntilQueued();
        PlaybackStartTask task = (PlaybackStartTask) queued().getCallback();
        assertEquals("https://[2001:4860:4860::8888]/movie/1.mp4", task.source.url);
        assertNull(task.source.ip);
        assertEquals(1000L, task.startMs);
        activity.playbackGeneration.incrementAndGet();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.player);
    }

    /**
     * Polls real time only, without advancing the looper, for up to 200 × 10 ms = 2 s.
     */
    private void idleUntilQueued() throws InterruptedException {
        for (int i = 0; i < 200 && queued() == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(queued());
    }

    @Test
    public void playbackErrorsAreKeptAndReported() throws Exception {
        // /missing.wav falls outside the /a.wav handler, so the server answers 404. ExoPlayer
        // classes that as ERROR_CODE_IO_BAD_HTTP_STATUS, whose code is 2004. No address is pinned
        // here.
        activity.startPlayback(localUrl("127.0.0.1").replace("a.wav", "missing.wav"), "127.0.0.1", null, false, "movie", 0L);
        idleUntil(() -> activity.lastErrorCode != 0);
        assertEquals(2004, activity.lastErrorCode);
        // The JavaScript report is only checked after 15 simulated seconds, so it may be sent
        // later than the code is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(lastJs().startsWith("window.onNativePlayerError && window.onNativePlayerError('ERROR_CODE_IO_BAD_HTTP_STATUS"));
    }

    @Test
    public void pauseResumeSeekAndStop() throws Exception {
        // The live tier sets isLive and arms the live watchdog.
        playLocally("live");
        assertTrue(activity.isLive);
        assertNotNull(activity.liveWatchdogTask);
        bridge.pauseExoStream();
        assertFalse(activity.player.getPlayWhenReady());
        bridge.resumeExoStream();
        assertTrue(activity.player.getPlayWhenReady());
        bridge.seekExoStream(500);
        assertEquals(500, activity.player.getCurrentPosition());
        bridge.stopExoStream();
        // Idling lets the posted stop run. It must release the player, hide its view, restore the
        // black WebView background and drop the pending time update.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.player);
        assertFalse(activity.isLive);
        assertEquals(View.GONE, activity.playerView.getVisibility());
        assertEquals(Color.BLACK, shadowOf(activity.webView).getBackgroundColor());
        assertFalse(activity.mainHandler.hasMessages(0));
    }

    @Test
    public void reconnectBacksOffThenRefuses() {
        // The player and flags are set by hand to meet the preconditions reconnect checks, without
        // loading a stream.
        activity.player = new ExoPlayer.Builder(activity).build();
        activity.isLive = true;
        activity.hasRenderedFrame = true;
        long[] delays = {150, 450, 900};
        for (long delay : delays) {
            bridge.reconnectExoStream();
            Message message = queued();
            assertTrue(message.getCallback() instanceof ReconnectTask);
            // The paused looper keeps uptime fixed, so each delay is exact: 150, then 450, then
            // 900 ms. A null next field shows that each call leaves exactly one message queued.
            assertEquals(SystemClock.uptimeMillis() + delay, message.getWhen());
            assertNull(ReflectionHelpers.getField(message, "next"));
        }
        // A fourth attempt after three retries is refused and reported as RECONNECT_UNAVAILABLE.
        bridge.reconnectExoStream();
        assertTrue(lastJs().contains("RECONNECT_UNAVAILABLE"));
    }

    @Test
    public void reconnectRestartsTheKeptStream() throws Exception {
        playLocally("live");
        ExoPlayer first = activity.player;
        activity.hasRenderedFrame = true;
        bridge.reconnectExoStream();
        // 150 ms is the first backoff delay, so the ReconnectTask has run by the end of this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNotSame(first, activity.player);
        assertTrue(activity.reconnecting);
        // The retry counter and the stored source URL survive the restart onto a new player.
        assertEquals(1, activity.retryCount);
        assertEquals(localUrl("media.test"), activity.sourceUrl);
    }

    @Test
    public void tracksAreListedAndSelectable() throws Exception {
        playLocally("movie");
        JSONObject audio = new JSONObject(bridge.getTracksJson()).getJSONArray("audio").getJSONObject(0);
        // The WAV is mono, so its single audio track reports one channel in group 0.
        assertEquals(0, audio.getInt("group"));
        assertEquals(1, audio.getInt("channels"));
        bridge.selectTrack("audio", audio.getInt("group"), audio.getInt("index"));
        assertEquals(1, activity.player.getTrackSelectionParameters().overrides.size());
        bridge.selectTrack("video", 0, 0);
        // Selecting group 0 of video leaves the override count at one.
        assertEquals(1, activity.player.getTrackSelectionParameters().overrides.size());
    }

    @Test
    public void configAndDiagnostics() throws Exception {
        bridge.setExoConfig(true, true);
        assertTrue(activity.aggressiveBuffer);
        assertTrue(activity.activeSoftwareDecoder);
        playLocally("movie");
        String[] json = new String[1];
        // Diagnostics are read from a non-main thread, as the page's bridge calls would be.
        onBridgeThread(() -> json[0] = bridge.getExoDiagnosticsJson());
        JSONObject diagnostics = new JSONObject(json[0]);
        assertTrue(diagnostics.has("device"));
        assertTrue(diagnostics.getBoolean("aggressiveBuffer"));
        assertTrue(diagnostics.getBoolean("activeSoftwareDecoder"));
        assertEquals(bridge.getExoRxBytes(), diagnostics.getLong("rxBytes"));
        // 16044 is the 44-byte header plus 16000 bytes, which is one second of the audio.
        assertTrue(bridge.getExoRxBytes() >= 16044);
    }

    @Test
    public void startupTimeoutOnlyForAStartStillBuffering() throws Exception {
        playLocally("movie");
        // A stream that has reached STATE_ENDED must not draw a startup timeout even after 15 s.
        idleUntil(() -> activity.player.getPlaybackState() == ExoPlayer.STATE_ENDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(String.valueOf(lastJs()).contains("STARTUP_TIMEOUT"));
        // The socket is never accepted or answered, so the new start stays buffering until the 15
        // s idle triggers STARTUP_TIMEOUT. try-with-resources closes the socket afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            activity.startPlayback("http://127.0.0.1:" + silent.getLocalPort() + "/a.wav", "127.0.0.1", null, false, "movie", 0L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertTrue(lastJs().contains("STARTUP_TIMEOUT"));
        }
    }

    @Test
    public void externalPlayerGetsTheStreamAndItsHeaders() {
        // The stream URL becomes the VIEW intent's data, and the Referer and User-Agent travel in
        // the Browser.EXTRA_HEADERS bundle.
        bridge.openExternalPlayer("https://cdn.example.com/a.m3u8", "https://player-home.example/", "UA/1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://cdn.example.com/a.m3u8", intent.getDataString());
        Bundle headers = intent.getBundleExtra(Browser.EXTRA_HEADERS);
        assertEquals("https://player-home.example/", headers.getString("Referer"));
        assertEquals("UA/1", headers.getString("User-Agent"));
    }

    @Test
    public void liveWatchdogReportsAFrozenStreamAfterThreeQuietPolls() {
        activity.player = new ExoPlayer.Builder(activity).build();
        activity.player.setPlayWhenReady(true);
        activity.isLive = true;
        activity.hasRenderedFrame = true;
        // Code 4 selects the live watchdog, run by hand here without the looper.
        PlayerTask watchdog = new PlayerTask(activity, (byte) 4);
        activity.liveWatchdogTask = watchdog;
        // The first run takes a baseline. After rxBytes grows by 1000, the second run sees
        // progress and keeps frozenPolls at 0.
        watchdog.run();
        activity.rxBytes.addAndGet(1000);
        watchdog.run();
        assertEquals(0, activity.frozenPolls);
        watchdog.run();
        watchdog.run();
        // Two quiet runs give 2. The third quiet run reports STREAM_STALLED and resets the count
        // to 0.
        assertEquals(2, activity.frozenPolls);
        watchdog.run();
        assertEquals(0, activity.frozenPolls);
        assertTrue(lastJs().contains("STREAM_STALLED"));
    }
}
