package unnamed;

/**
 * UI-thread jobs of the shell, chosen by kind. 0: leave the app (owner: the NativeBridge). 4: the
 * WebView's renderer died: the activity gets a new WebView with the same client and bridge, and
 * the page loads again (owner: the ProxyWebViewClient).
 */
public final class ExitRunnable implements Runnable {
    public final Object owner;
    public final byte kind;

    public ExitRunnable(Object owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            ((NativeBridge) owner)._act.finish();
            return;
        }
        ProxyWebViewClient client = (ProxyWebViewClient) owner;
        client.activity.createWebView(client, client.activity.bridge);
    }
}
