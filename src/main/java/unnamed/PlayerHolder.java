package unnamed;

/** What BufferWatchdog reads: the player, a period to fill, the check loop and the error sink. */
public final class PlayerHolder {
    public final TimelinePeriod period = new TimelinePeriod();
    public final PlaybackHandler messageHandler;
    public final Player player;
    public final ErrorSink errorSink;

    public PlayerHolder(Player player, PlaybackHandler messageHandler, ErrorSink errorSink) {
        this.player = player;
        this.messageHandler = messageHandler;
        this.errorSink = errorSink;
    }
}
