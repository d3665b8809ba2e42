package unnamed;

/** Holds the delegate it is built with, and does nothing else. */
public final class TextSplitter {
    public final Delegate delegate;

    public TextSplitter(Delegate delegate) {
        this.delegate = delegate;
    }
}
