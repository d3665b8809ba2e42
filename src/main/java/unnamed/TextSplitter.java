package unnamed;

/** Splits text on what its delegate's matcher accepts. */
public final class TextSplitter {
    public final Delegate delegate;

    public TextSplitter(Delegate delegate) {
        this.delegate = delegate;
    }
}
