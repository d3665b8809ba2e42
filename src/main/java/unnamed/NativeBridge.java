package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.naviplusplayer.app.MainActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * NativeBridge — interface JS↔nativo exposta ao WebView.
 *
 *   • Validação de URL de stream (esquemas permitidos, host público).
 *   • Player Exo: play/pause/resume/stop/reconnect/seek e seleção de faixas.
 *   • O player só é tocado na thread UI (runOnUiThread).
 */
@SuppressWarnings("unused")
public final class NativeBridge
{
    /**
     * Filled on the first getMacAddress call and returned from then on. There is no
     * synchronization, so two concurrent first calls may each compute the value.
     */
    public String cachedMac;
    public final MainActivity _act;

    public NativeBridge(MainActivity act)
    {
        _act = act;
    }

    // -------------------------------------------------------------------------
    // URL de stream: esquemas e host públicos
    // -------------------------------------------------------------------------

    /**
     * Valida URLs recebidas do lado web:
     *   • https/http apenas (só https quando {@code requireHttps});
     *   • host não privado;
     *   • sem userinfo na authority;
     *   • sem espaços ou caracteres de controle;
     *   • limite de tamanho.
     */
    public static boolean isAllowedStreamUrl(String channelUrl, boolean requireHttps)
    {
        if(channelUrl == null)
            return false;
        channelUrl = channelUrl.trim();
        // Leading and trailing whitespace is trimmed first and tolerated. Empty input and input
        // longer than 4096 chars are rejected before any parsing.
        if(channelUrl.isEmpty() || channelUrl.length() > 4096)
            return false;
        for(int i = 0; i < channelUrl.length(); i++)
        {
            char c = channelUrl.charAt(i);
            // Rejects space, every control char up to 0x20, and DEL. Characters above 0x7F are not
            // checked here.
            if(c <= 0x20 || c == 0x7F)
                return false;
        }

        try
        {
            final Uri uri = Uri.parse(channelUrl);
            final String scheme = uri.getScheme();
            final String host = uri.getHost();

            // Opaque or relative URIs have no host, so they are rejected here.
            if(scheme == null || host == null || host.trim().isEmpty())
                return false;

            // Rejeita userinfo na authority.
            final String userInfo = uri.getUserInfo();
            if(userInfo != null && !userInfo.isEmpty())
                return false;

            // Bloqueia hosts privados/loopback.
            if(MainActivity.isPrivateHost(host))
                return false;

            // With requireHttps, only https passes, even when the host is public.
            if(requireHttps)
                return "https".equalsIgnoreCase(scheme);

            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }
        catch(final Exception e)
        {
            // Any parse failure counts as a rejection.
            return false;
        }
    }

    /**
     * Valida MAC Address: formato padrão, rejeitando 02:00:00:00:00:00 e
     * 00:00:00:00:00:00.
     */
    public static boolean isValidMacAddress(String mac)
    {
        // Hex digits in either case with colon separators. The two placeholder values are rejected
        // so that getMacAddress moves on to its next source.
        return mac != null
                && mac.matches("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")
                && !mac.equals("02:00:00:00:00:00")
                && !mac.equals("00:00:00:00:00:00");
    }

    // -------------------------------------------------------------------------
    // JS<->nativo: atualização OTA e utilitários
    // -------------------------------------------------------------------------

    @JavascriptInterface
    public void downloadAndInstallApk(String url)
    {
        // A atualização só aceita URLs HTTPS de hosts oficiais do aplicativo.
        if(isAllowedStreamUrl(url, true))
        {
            boolean appHost = false;
            try
            {
                // The host is checked again against the official-host list. A parse error leaves
                // appHost false and ends in the generic error below.
                appHost = MainActivity.isAppHost(Uri.parse(url.trim()).getHost());
            }
            catch(final Exception e)
            {
                // Host ilegível: tratado como não oficial.
            }
            if(appHost)
            {
                final MainActivity activity = _act;
                final String apkUrl = url.trim();
                if(apkUrl != null && apkUrl.toLowerCase(Locale.US).startsWith("https://"))
                {
                    // Uma única atualização em andamento por vez.
                    if(!activity.otaRunning)
                    {
                        // The flag is set before the task is queued. A call that arrives while the
                        // flag is set is dropped with no callback to JS.
                        activity.otaRunning = true;
                        MainActivity.executor.execute(new OtaDownloadTask(activity, apkUrl, (byte)0));
                    }
                }
                else
                {
                    activity.runJsOnUi("window.onNativeOtaError && window.onNativeOtaError('URL do instalador inválida (HTTPS obrigatório).');");
                }
                // Returning here skips the generic error, even when an update is already running.
                return;
            }
        }

        // Reached for non-https URLs, private hosts and non-official hosts.
        _act.runJsOnUi("window.onNativeOtaError && window.onNativeOtaError('A atualização OTA exige uma URL HTTPS do domínio oficial.');");
    }

    @JavascriptInterface
    public String getAppVersionName()
    {
        try
        {
            final String versionName = _act.getPackageManager().getPackageInfo(
                    _act.getPackageName(),
                    0)
                    .versionName;
            if(versionName != null)
                return versionName;
        }
        catch(final Exception e)
        {
        }
        // Returned when the package lookup throws or versionName is null.
        return "1.1.0";
    }

    @JavascriptInterface
    public int getAppVersionCode()
    {
        try
        {
            PackageInfo pInfo = _act.getPackageManager().getPackageInfo(
                    _act.getPackageName(),
                    0);

            // From API 28 the long version code is cast to int, which keeps only its low 32 bits.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int)pInfo.getLongVersionCode()
                    : pInfo.versionCode;
        }
        catch(final Exception e)
        {
            // Returned only when the package lookup throws.
            return 2;
        }
    }

    @JavascriptInterface
    public void exitApp()
    {
        _act.runOnUiThread(new ExitRunnable(this, (byte)0));
    }



    @JavascriptInterface
    public void setUserAgent(String userAgent)
    {
        // Remove CR/LF e limita o tamanho antes de aplicar o User-Agent.
        if(userAgent == null)
            return;
        // Only CR and LF are removed; other control characters pass through. The 160-char limit
        // applies after trimming.
        String ua = userAgent.replace(
                "\r",
                "")
                .replace(
                        "\n",
                        "")
                .trim();

        // Empty or oversize values keep the previous User-Agent and report nothing to JS.
        if(ua.isEmpty() || ua.length() > 160)
            return;
        _act.userAgent = ua;
    }

    /**
     * Toca um stream no ExoPlayer da activity.
     *
     * <p>Com {@code usesRedirect} e um IP público já conhecido para o host,
     * o play é feito direto na thread UI; nos demais casos a resolução roda
     * no executor antes do play.</p>
     * {@code startPositionMs} (mínimo 0): posição inicial em ms.
     */
    @JavascriptInterface
    public void playExoStream(String url, boolean usesRedirect, String streamTier, long startPositionMs)
    {
        if(!isAllowedStreamUrl(url, false))
        {
            _act.runJsOnUi("window.onNativePlayerError && window.onNativePlayerError('URL de stream inválida ou esquema bloqueado.');");
            return;
        }
        final String tier = streamTier != null ? streamTier : "";
        // Negative start positions become 0.
        final long startMs = Math.max(0L, startPositionMs);
        final MainActivity activity = _act;
        final String playbackUrl = url.trim();
        if(playbackUrl == null || playbackUrl.isEmpty()) return;

        // Nova geração de playback; o estado do playback anterior é zerado.
        final long generation = activity.playbackGeneration.incrementAndGet();
        // Per-play state is reset. The software-decoder choice returns to the user preference,
        // which drops any fallback set for the previous channel.
        activity.channelSwFallback   = false;
        activity.recoveryPending     = false;
        activity.retryScheduled      = false;
        activity.reconnecting        = false;
        activity.activeSoftwareDecoder = activity.userSoftwareDecoder;
        activity.lastErrorCode       = 0;
        activity.lastErrorMessage    = "";
        activity.renderedFrames      = 0;
        activity.droppedFrames       = 0;
        activity.videoWidth          = 0;
        activity.videoHeight         = 0;
        // Restarting at 0 makes getExoRxBytes report bytes received since this play.
        activity.rxBytes.set(
                0L);

        Uri requested = null;
        try
        {
            requested = Uri.parse(
                    playbackUrl);
        }
        catch(final Exception e)
        {
            requested = null;
        }
        final Uri requestedUri = requested;
        final String requestedScheme = requestedUri != null ? requestedUri.getScheme() : null;
        final String requestedHost = requestedUri != null ? requestedUri.getHost() : null;

        // Repeats the scheme, userinfo and private-host rules on the parsed URL. A failure here
        // sends a different error message than the first check.
        if(requestedUri == null
                || requestedScheme == null
                || (!"http".equalsIgnoreCase(requestedScheme) && !"https".equalsIgnoreCase(requestedScheme))
                || (requestedUri.getUserInfo() != null && !requestedUri.getUserInfo().isEmpty())
                || MainActivity.isPrivateHost(requestedHost))
        {
            activity.runJsOnUi("window.onNativePlayerError && window.onNativePlayerError('URL de stream bloqueada por política de segurança.');");
            return;
        }

        // Null when no cached address exists for the host.
        String resolvedHost =
                MainActivity.getCachedAddress(
                requestedHost);
        final boolean plainHttp = "http".equalsIgnoreCase(requestedScheme);
        final boolean hostIsPublicIp = MainActivity.isPublicIpv4Literal(requestedHost);

        // The direct path needs usesRedirect plus either a public IPv4 literal host, or plain http
        // with a cached public IPv4. An https URL with only a cached address always goes through
        // the executor.
        if(usesRedirect
                && (hostIsPublicIp
                    || (plainHttp && resolvedHost != null && MainActivity.isPublicIpv4Literal(resolvedHost))))
        {
            if(hostIsPublicIp)
                resolvedHost = requestedHost;

            activity.runOnUiThread(
                    new DirectPlayTask(
                            activity,
                            generation,
                            playbackUrl,
                            requestedHost,
                            resolvedHost,
                            tier,
                            startMs));
            return;
        }

        // Demais casos: o host é resolvido no executor antes do play.
        MainActivity.executor.execute(
                new StreamResolveTask(
                        activity,
                        generation,
                        plainHttp,
                        resolvedHost,
                        requestedHost,
                        playbackUrl,
                        usesRedirect,
                        tier,
                        startMs));
    }

    @JavascriptInterface
    public boolean isNativeExoAvailable()
    {
        // Always true.
        return true;
    }

    // -------------------------------------------------------------------------
    // Controle do player Exo — executado na thread UI.
    // -------------------------------------------------------------------------

    @JavascriptInterface
    public void pauseExoStream()
    {
        _act.runOnUiThread(new PlayerTask(_act, (byte)1));

    }

    /**
     * Abre o vídeo em um player externo, repassando Referer e User-Agent.
     *
     * <p>Só aceita URLs aprovadas por {@link #isAllowedStreamUrl}.</p>
     */
    @JavascriptInterface
    public void openExternalPlayer(String url, String referer, String userAgent)
    {
        // Rejected URLs are dropped without any JS callback.
        if(!isAllowedStreamUrl(url, false))
            return;

        final String cleanUrl = url.trim();
        // A null referer or User-Agent becomes an empty string.
        final String cleanReferer = referer != null ? referer : "";
        final String cleanUserAgent = userAgent != null ? userAgent : "";
        final MainActivity activity = _act;

        activity.runOnUiThread(
                new ExternalPlayerTask(
                        activity,
                        cleanUrl,
                        cleanReferer,
                        cleanUserAgent));
    }

    @JavascriptInterface
    public void resumeExoStream()
    {
        _act.runOnUiThread(new PlayerTask(_act, (byte)2));

    }

    @JavascriptInterface
    public void stopExoStream()
    {
        // Called directly on the bridge thread, not posted with runOnUiThread like the other
        // controls.
        _act.stopPlayback();
    }

    @JavascriptInterface
    public void reconnectExoStream()
    {
        _act.runOnUiThread(new PlayerTask(_act, (byte)5));
    }

    @JavascriptInterface
    public void seekExoStream(long positionMs)
    {
        // Negative positions are clamped to 0.
        final long safePos = Math.max(0L, positionMs);
        final MainActivity activity = _act;

        activity.runOnUiThread(new SeekTask(activity, safePos));
    }

    /** Configura buffer agressivo e decoder por software. */
    @JavascriptInterface
    public void setExoConfig(boolean aggressiveBuffer, boolean softwareDecoder)
    {
        // Values are only stored on the activity here. For example, softwareDecoder=false with
        // channelSwFallback=true keeps the active decoder on software.
        final MainActivity activity = _act;

        activity.aggressiveBuffer = aggressiveBuffer;
        activity.userSoftwareDecoder = softwareDecoder;
        // Decoder ativo: preferência do usuário ou fallback do canal atual.
        activity.activeSoftwareDecoder = softwareDecoder || activity.channelSwFallback;
    }

    // -------------------------------------------------------------------------
    // Seleção de faixas
    // -------------------------------------------------------------------------

    /** Tracks da mídia atual em JSON. */
    @JavascriptInterface
    public String getTracksJson()
    {
        return _act.trackListJson;
    }

    /** Seleciona a faixa (group,index) do tipo informado. */
    @JavascriptInterface
    public void selectTrack(final String type, final int group, final int index)
    {
        final MainActivity activity = _act;

        // group and index are passed through without range checks.
        activity.runOnUiThread(new SelectTrackTask(activity, type, group, index));
    }

    // -------------------------------------------------------------------------
    // Diagnóstico e informações do dispositivo
    // -------------------------------------------------------------------------

    /** Snapshot de diagnósticos do player (JSON). */
    @JavascriptInterface
    public String getExoDiagnosticsJson()
    {
        try
        {
            // Any exception yields "{}" so the JS side always receives an object.
            return _act.buildDeviceInfoJson();
        }
        catch(final Exception e)
        {
            return "{}";
        }
    }

    /** Fabricante + modelo do aparelho. */
    @JavascriptInterface
    public String getDeviceModel()
    {
        // trim drops the separator space when either part is empty.
        return (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }

    /**
     * Endereço MAC do aparelho. Ordem: sysfs (eth0/wlan0), via legada do
     * Wi-Fi, e por fim um MAC localmente administrado (02:…) derivado do
     * Android ID. O resultado fica em cache.
     */
    @JavascriptInterface
    public String getMacAddress()
    {
        final MainActivity activity = _act;

        // After the first call the result never changes for this bridge instance.
        if(cachedMac != null)
            return cachedMac;

        String mac = null;

        // 1) sysfs
        String[] ifaces = new String[]{"eth0", "wlan0"};

        // eth0 is tried before wlan0, and the loop stops at the first valid address.
        for(int i = 0; i < ifaces.length && mac == null; i++)
        {
            try (BufferedReader reader =
                    new BufferedReader(
                    new FileReader(
                    "/sys/class/net/" + ifaces[i] + "/address")))
            {
                final String line = reader.readLine();
                final String candidate = line != null ? line.trim() : null;
                // Unreadable files and invalid or placeholder values fall through to the next
                // source.
                if(isValidMacAddress(candidate))
                    mac = candidate;
            }
            catch(final Exception ignored)
            {
            }
        }

        // 2) via legada do Wi-Fi (só aceita um MAC válido e não genérico).
        if(mac == null)
        {
            try
            {
                final WifiManager wm =
                        (WifiManager)activity.getApplicationContext()
                        .getSystemService(
                        Context.WIFI_SERVICE);
                if(wm != null && wm.getConnectionInfo() != null)
                {
                    final String candidate = wm.getConnectionInfo()
                            .getMacAddress();
                    // The generic 02:00:00:00:00:00 value is rejected by isValidMacAddress.
                    if(isValidMacAddress(candidate))
                        mac = candidate;
                }
            }
            catch(final Exception ignored)
            {
            }
        }

        // 3) MAC localmente administrado derivado do Android ID.
        if(mac == null)
        {
            try
            {
                String androidId = Settings.Secure.getString(
                        activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                MessageDigest digest = MessageDigest.getInstance(
                        "SHA-256");
                // A fixed prefix plus the Android ID is hashed, so the same ID always gives the
                // same MAC. A null ID is concatenated as the text "null".
                byte[] hash = digest.digest(("naviplus:" + androidId).getBytes(
                        "UTF-8"));
                // The first octet 02 marks the address as locally administered. The other five
                // octets are the first five hash bytes; a hash starting AB 01 … gives 02:AB:01:….
                mac = String.format(Locale.US, "02:%02X:%02X:%02X:%02X:%02X",
                                    hash[0] & 0xFF, hash[1] & 0xFF, hash[2] & 0xFF,
                                    hash[3] & 0xFF, hash[4] & 0xFF);
            }
            catch(final Exception e)
            {
                // Used only when hashing fails.
                mac = "02:00:00:00:00:01";
            }
        }

        // Upper-cased so that lowercase sysfs values share one format.
        cachedMac = mac.toUpperCase(Locale.US);
        return cachedMac;
    }

    /** Bytes recebidos pelo player desde o último play. */
    @JavascriptInterface
    public long getExoRxBytes()
    {
        return _act.rxBytes.get();
    }

}
