/*
 * Tests installing an over-the-air update: a small file is written to the cache's ota folder and
 * handed to the system installer through FileProvider. Two chained OtaDownloadTasks hand over that
 * file. When install permission is missing, the file is kept pending and the installer opens on a
 * later resume once permission is granted. Further tests check which URLs the bridge refuses, that
 * a second request is dropped while one is running, and that a failed download reports an error
 * and clears the running flag.
 */
package com.naviplusplayer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import unnamed.NativeBridge;
import unnamed.OtaDownloadTask;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NativeBridge bridge;
    private File apk;

    @Before
    public void launch() throws Exception {
        // FileProvider keeps its roots across tests, and each test has its own cache dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The controller is kept so tests can drive pause and resume later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (NativeBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE);
        // This path matches the content URI asserted below under the provider's ota root.
        apk = new File(new File(activity.getCacheDir(), "ota"), "naviplus-update.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{0x50, 0x4B, 0x03, 0x04});
    }

    private String lastJs() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private void openInstaller() {
        // An outer task with code 2 wraps a code-0 task and runs synchronously on the test thread,
        // so any intent is started before run returns.
        new OtaDownloadTask(new OtaDownloadTask(activity, "https://player-home.example/a.apk", (byte) 0), apk, (byte) 2).run();
    }

    private void assertInstallerOpened() {
        // Started activities are read from the application's shadow, not from the activity's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The FLAG_GRANT_READ_URI_PERMISSION check below lets the installer read this content URI.
        assertEquals("content://com.naviplusplayer.app.fileprovider/ota/naviplus-update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadedUpdateOpensTheInstaller() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        openInstaller();
        assertInstallerOpened();
        // After a successful hand-off, nothing is left pending.
        assertNull(activity.pendingApkFile);
    }

    @Test
    public void withoutInstallPermissionTheFileWaitsForTheUserToComeBack() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        openInstaller();
        // Without permission, the file is kept and the user is sent to the unknown-sources
        // settings for this package.
        assertSame(apk, activity.pendingApkFile);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.naviplusplayer.app", settings.getDataString());
        // A resume while permission is still denied keeps the file pending. After permission is
        // granted, the next resume opens the installer and clears the file.
        controller.pause().resume();
        assertSame(apk, activity.pendingApkFile);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertInstallerOpened();
        assertNull(activity.pendingApkFile);
    }

    @Test
    public void bridgeRefusesNonHttpsPrivateAndForeignUrls() {
        // The three URLs are refused for these reasons: plain http, a loopback host, and a host
        // that only begins with the app domain. Each refusal shows the same message and leaves the
        // running flag off.
        for (String url : new String[]{"http://player-home.example/a.apk", "https://127.0.0.1/a.apk",
                "https://player-home.example.evil.com/a.apk"}) {
            bridge.downloadAndInstallApk(url);
            assertTrue(url, lastJs().contains("A atualização OTA exige uma URL HTTPS do domínio oficial."));
            assertFalse(activity.otaRunning);
        }
        // isAppHost ignores case and accepts subdomains, but a name merely ending in the domain
        // without a dot boundary fails.
        assertTrue(MainActivity.isAppHost("cdn.PLAYER-HOME.example"));
        assertFalse(MainActivity.isAppHost("evilplayer-home.example"));
    }

    @Test
    public void secondRequestWhileOneRunsIsDropped() {
        activity.otaRunning = true;
        // The marker proves the dropped request evaluated no JavaScript at all.
        activity.runJsOnUi("marker");
        bridge.downloadAndInstallApk("https://player-home.example/a.apk");
        assertEquals("marker", lastJs());
        assertTrue(activity.otaRunning);
    }

    @Test
    public void failedDownloadReportsAndClearsTheFlag() throws Exception {
        // Both URLs fail inside the task, one with credentials and one with plain http. Joining
        // the worker and idling the looper delivers the posted error before the asserts.
        for (String url : new String[]{"https://user:pw@player-home.example/a.apk", "http://player-home.example/a.apk"}) {
            activity.otaRunning = true;
            Thread worker = new Thread(new OtaDownloadTask(activity, url, (byte) 0));
            worker.start();
            worker.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(lastJs().startsWith("window.onNativeOtaError && window.onNativeOtaError('"));
            assertFalse(activity.otaRunning);
        }
        // The file written in launch is gone after the failed downloads.
        assertFalse(apk.exists());
    }
}
