package unnamed;

public final class ByteSizedOffset {
    public final byte flags;
    public final int length;

    /**
     * Size must be non-negative. The value keeps only its low 8 bits, so 0x1FF becomes -1.
     */
    public ByteSizedOffset(int value, long size) {
        boolean nonNegative = true;
        if (size < 0) {
            nonNegative = false;
        }
        Assertions.checkArgument(nonNegative);
        this.flags = (byte) value;
        this.length = (int) size;
    }
}
