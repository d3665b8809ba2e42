/*
 * An IllegalStateException subtype without message or cause, recognised only by type.
 */
package unnamed;

public final class InvalidChunkStateException extends IllegalStateException {
    public InvalidChunkStateException() {
    }
}
