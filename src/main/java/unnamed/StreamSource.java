package unnamed;

/** A stream's URL, its host and the address dialed for it (null: the host name is dialed). */
public final class StreamSource {
    public final String url;
    public final String host;
    public final String ip;

    public StreamSource(String url, String host, String ip, byte flags) {
        this.url = url;
        this.host = host;
        this.ip = ip;
    }
}
