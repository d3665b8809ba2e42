package unnamed;

/** An error event of the player: its type, cause and error code. */
public final class PlayerEvent {
    public final int type;
    public final Throwable cause;
    public final int errorCode;

    public PlayerEvent(int type, Throwable cause, int errorCode) {
        this.type = type;
        this.cause = cause;
        this.errorCode = errorCode;
    }
}
