/*
 * Runs one of three jobs for MainActivity, picked by kind. Kind 0 downloads an update APK from the
 * URL in payload into the cache, following redirects by hand and checking each hop. It streams the
 * body under a size cap while pushing progress to the page through window.onNativeOtaProgress,
 * then checks the file and posts a kind 2 task to the UI thread, with this task as owner and the
 * file as payload. Kind 1 evaluates the payload string in the activity's WebView. Kind 2 reaches
 * the activity through the kind 0 task and either opens install-permission settings or calls
 * installApk.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.naviplusplayer.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class OtaDownloadTask implements Runnable {
    // 0: download the update, 1: evaluate JavaScript, 2: open the installer
    public final byte kind;
    /**
     * Holds the URL string for kind 0, the script for kind 1 and the downloaded File for kind 2.
     */
    public final Object payload;
    /**
     * Holds the MainActivity for kinds 0 and 1, but the posting kind 0 task for kind 2.
     */
    public final Object owner;

    public OtaDownloadTask(Object owner, Object payload, byte kind) {
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                HttpURLConnection connection = null;
                FileOutputStream fos = null;
                InputStream in = null;
                try {
                    ((MainActivity) this.owner).runJsOnUi("window.onNativeOtaProgress && window.onNativeOtaProgress(3, 'Conectando ao servidor de atualização...');");
                    // Any earlier APK at the same cache path is removed first, so a failure before
                    // writing leaves no old package there.
                    File cacheDir = new File(((MainActivity) owner).getCacheDir(), "ota");
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    File apkFile = new File(cacheDir, "naviplus-update.apk");
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }

                    long contentLength = -1;
                    // The cap is 150 MiB (157,286,400 bytes) and is checked against both the
                    // declared length and the bytes actually read.
                    final long maxApkSize = 150 * 1024 * 1024; // 150 MB

                    String currentUrl = ((String) payload).trim();
                    boolean connected = false;
                    // Makes six requests at most. If all six answer with a redirect, connection is
                    // null after the loop and the limit error is thrown, so up to five redirects
                    // can be followed.
                    for (int redirects = 0; redirects < 6; redirects++) {
                        URL url = new URL(currentUrl);

                        // Every hop, redirect targets included, must use https and carry no user
                        // info. Its host must pass both MainActivity.isAppHost and
                        // MainActivity.resolvesToPublic, otherwise the whole download fails.
                        if (!"https".equalsIgnoreCase(url.getProtocol())) {
                            throw new Exception("Redirecionamento inseguro bloqueado (HTTPS obrigatório).");
                        }
                        if (url.getUserInfo() != null && !url.getUserInfo().isEmpty()) {
                            throw new Exception("Credenciais na URL de atualização não permitidas.");
                        }
                        if (!MainActivity.isAppHost(url.getHost()) || !MainActivity.resolvesToPublic(url.getHost())) {
                            throw new Exception("Domínio de atualização não autorizado.");
                        }

                        connection = (HttpURLConnection) url.openConnection();
                        // Redirects are followed in the loop rather than by HttpURLConnection, so
                        // each Location goes through the checks above before it is requested.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(12000);
                        connection.setReadTimeout(30000);
                        connection.setRequestProperty("User-Agent", "NaviPlusUpdater/1.1");

                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                                || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307
                                || responseCode == 308) {
                            String location = connection.getHeaderField("Location");
                            // Disconnecting and nulling here keeps a redirect response from
                            // counting as the connection after the loop.
                            connection.disconnect();
                            connection = null;
                            if (location == null || location.trim().isEmpty()) {
                                throw new Exception("Redirecionamento inválido do servidor de atualização.");
                            }
                            // Resolving against the current URL makes relative Location values
                            // work, e.g. /files/app.apk keeps the current scheme and host.
                            currentUrl = new URL(url, location.trim()).toString();
                            continue;
                        }
                        // Any other status, such as 404 or 304, aborts with the code in the
                        // message.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new Exception("Servidor retornou HTTP " + responseCode);
                        }
                        connected = true;
                        break;
                    }

                    if (!connected || connection == null) {
                        throw new Exception("Limite de redirecionamentos excedido ao baixar atualização.");
                    }

                    // getContentLength is -1 when no length is sent, which passes this check and
                    // switches progress to the byte-count formula below.
                    contentLength = connection.getContentLength();
                    if (contentLength > maxApkSize) {
                        throw new Exception("Pacote de atualização excede o tamanho máximo permitido.");
                    }

                    in = connection.getInputStream();
                    fos = new FileOutputStream(apkFile);

                    byte[] buffer = new byte[16384];
                    int read;
                    long totalRead = 0;
                    long lastUpdate = 0;

                    while ((read = in.read(buffer)) != -1) {
                        totalRead += read;
                        // The running total enforces the cap even when the declared length was
                        // missing or understated. The partial file is closed and deleted before
                        // throwing.
                        if (totalRead > maxApkSize) {
                            fos.close();
                            apkFile.delete();
                            throw new Exception("Pacote de atualização excede o tamanho máximo permitido.");
                        }
                        fos.write(buffer, 0, read);

                        long now = System.currentTimeMillis();
                        // Progress is sent at most every 250 ms, and lastUpdate starts at 0, so
                        // the first chunk always reports.
                        if (now - lastUpdate >= 250) {
                            int percentage;
                            if (contentLength > 0) {
                                // With a known length the percentage is clamped to 5..98, e.g. 30
                                // MB of 60 MB gives 50, which leaves 100 for the completion
                                // message.
                                percentage = (int) ((totalRead * 100) / contentLength);
                                percentage = Math.min(98, Math.max(5, percentage));
                            } else {
                                // Without a length the formula adds 3 points per whole 256 KiB to
                                // 10, capped at 95, e.g. 1 MiB read gives 4*3+10 = 22.
                                percentage = Math.min(95, (int) ((totalRead / (1024 * 256)) * 3) + 10);
                            }

                            double mbRead = totalRead / (1024.0 * 1024.0);
                            String progressMessage = String.format(Locale.US, "%.1f MB", mbRead);
                            // The percentage appears in the text only when the length is known.
                            // The message is passed through escapeForJs because it sits inside a
                            // single-quoted JavaScript string.
                            if (contentLength > 0) {
                                progressMessage = "Baixando atualização... " + percentage + "% (" + progressMessage + ")";
                            } else {
                                progressMessage = "Baixando atualização... " + progressMessage;
                            }

                            ((MainActivity) this.owner).runJsOnUi("window.onNativeOtaProgress && window.onNativeOtaProgress("
                                    + percentage + ", '" + MainActivity.escapeForJs(progressMessage) + "');");
                            lastUpdate = now;
                        }
                    }
                    fos.flush();
                    fos.close();
                    // Nulling the streams after closing them stops the finally block from closing
                    // them again.
                    fos = null;
                    in.close();
                    in = null;

                    // A file under 100 KiB (102,400 bytes) is treated as incomplete and removed.
                    if (apkFile.length() < 100 * 1024) {
                        apkFile.delete();
                        throw new Exception("Arquivo APK incompleto ou inválido.");
                    }
                    // An APK is a ZIP archive and must start with "PK\3\4"
                    byte[] magic = new byte[4];
                    FileInputStream fis = new FileInputStream(apkFile);
                    int magicRead = fis.read(magic);
                    fis.close();
                    // magicRead rejects a short read before the four bytes are compared.
                    if (magicRead < 4 || magic[0] != 0x50 || magic[1] != 0x4B
                            || magic[2] != 0x03 || magic[3] != 0x04) {
                        apkFile.delete();
                        throw new Exception("O link configurado não aponta para um arquivo .apk válido.");
                    }

                    ((MainActivity) this.owner).runJsOnUi("window.onNativeOtaProgress && window.onNativeOtaProgress(100, 'Download concluído! Abrindo instalador do Android...');");
                    ((MainActivity) this.owner).runOnUiThread(new OtaDownloadTask(this, apkFile, (byte) 2));

                    ((MainActivity) this.owner).otaRunning = false;

                } catch (Exception e) {
                    // Every failure, including the validation errors thrown above, goes to the
                    // page's error hook. otaRunning is cleared here just as it is on success, so a
                    // later update can start.
                    Log.e("MainActivity", "Erro no download OTA", e);
                    // A null exception message falls back to a fixed connection-failure text.
                    String errMsg = e.getMessage() != null ? e.getMessage() : "Falha na conexão";
                    ((MainActivity) this.owner).runJsOnUi("window.onNativeOtaError && window.onNativeOtaError('" + MainActivity.escapeForJs(errMsg) + "');");
                    ((MainActivity) this.owner).otaRunning = false;
                } finally {
                    // Each resource is closed in its own try, so a failure closing one does not
                    // skip the others.
                    try {
                        if (fos != null) fos.close();
                    } catch (Exception ex) {
                        /* Ignorar */
                    }
                    try {
                        if (in != null) in.close();
                    } catch (Exception ex) {
                        /* Ignorar */
                    }
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception ex) {
                            /* Ignorar */
                        }
                    }
                }
                return;

            case 1:
                // If the activity has no WebView, the script is dropped without error.
                WebView wv = ((MainActivity) this.owner).webView;
                if (wv != null) {
                    wv.evaluateJavascript((String)this.payload, null);
                }
                return;

            default:
                // For kind 2 the owner is the kind 0 task that posted this one, and that task's
                // owner is the activity.
                MainActivity act = (MainActivity) ((OtaDownloadTask) this.owner).owner;
                File file = (File) this.payload;

                // Install permission is only checked on Android 8.0 (API 26) and later, and older
                // versions go straight to installApk.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!act.getPackageManager().canRequestPackageInstalls()) {
                        // The file is kept in pendingApkFile, and this run returns without
                        // installing once a settings screen opens.
                        act.pendingApkFile = file;
                        act.runJsOnUi("window.onNativeOtaProgress && window.onNativeOtaProgress(100, 'Permita instalar apps desta fonte na tela do Android...');");
                        try {
                            // The per-app unknown-sources screen is tried first, then the general
                            // security settings. If neither can be started, the code falls through
                            // to installApk.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            act.startActivity(intent);
                            return;
                        } catch (Exception e) {
                            try {
                                Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                act.startActivity(intent);
                                return;
                            } catch (Exception ex) {
                                /* Ignorar */
                            }
                        }
                    }
                }
                act.installApk(file);
                return;
        }
    }
}
