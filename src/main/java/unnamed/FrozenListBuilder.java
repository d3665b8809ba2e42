package unnamed;

public final class FrozenListBuilder extends ObjectArrayBuilder {
    public FrozenListBuilder() {
        super(4);
    }

    /** Hands the array to the list; a later add copies it first, so the list never changes. */
    public FrozenList build() {
        copyOnWrite = true;
        return new FrozenList(contents, size);
    }
}
