package unnamed;

/** Immutable list over an array that is never written after it is handed in. */
public final class FrozenList extends ArrayCollection {
    public final Object[] array;
    public final int size;

    public FrozenList(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    public static FrozenListBuilder builder() {
        return new FrozenListBuilder();
    }

    @Override
    public Object get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return array[index];
    }

    @Override
    public int size() {
        return size;
    }
}
