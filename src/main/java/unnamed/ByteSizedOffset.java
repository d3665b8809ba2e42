/*
 * Pairs a byte of flags with an int length, rejecting negative sizes before narrowing them.
 */
package unnamed;

public final class ByteSizedOffset {
    public final byte flags;
    public final int length;

    public ByteSizedOffset(int value, long size) {
        Assertions.checkArgument(size >= 0);
        this.flags = (byte) value;
        this.length = (int) size;
    }
}
