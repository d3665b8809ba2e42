/*
 * Collects non-null objects into a growable backing array, with size marking how much of it is
 * filled. Every append goes through ensureCapacity, which grows the array by about half again via
 * newCapacity. It also copies the array when copyOnWrite is set, so the array in use before that
 * flag was raised is not written to.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public abstract class ObjectArrayBuilder {
    public Object[] contents;
    public int size;
    public boolean copyOnWrite;

    public ObjectArrayBuilder(int initialCapacity) {
        Preconditions.checkNonnegative(initialCapacity, "initialCapacity");
        this.contents = new Object[initialCapacity];
        this.size = 0;
    }

    /**
     * Returns oldLength when that already fits. Otherwise it grows to oldLength*1.5+1, or to the
     * power of two above minLength-1 if that is still short, and caps at MAX_VALUE on overflow.
     * Example: old 10, min 12 gives 16; old 4, min 20 gives 7, too small, so it gives 32.
     */
    public static int newCapacity(int oldLength, int minLength) {
        // A negative minLength means that size plus the requested count overflowed int.
        if (minLength < 0) {
            Errors.illegalArgument("cannot store more than MAX_VALUE elements");
            return 0;
        }

        if (minLength <= oldLength) {
            return oldLength;
        }

        int newLength = oldLength + (oldLength >> 1) + 1;
        if (newLength < minLength) {
            newLength = Integer.highestOneBit(minLength - 1) << 1;
        }

        if (newLength < 0) {
            return Integer.MAX_VALUE;
        }

        return newLength;
    }

    public ObjectArrayBuilder add(Object value) {
        addOne(value);
        return this;
    }

    public final void addOne(Object value) {
        // Calling getClass throws NullPointerException for a null value before anything is stored.
        value.getClass();
        ensureCapacity(1);
        this.contents[this.size++] = value;
    }

    public final void addAll(Iterable elements) {
        if (CollectionUtil.isCollection(elements)) {
            Collection collection = (Collection) elements;
            // Room for the whole collection is reserved first, so the bulk copy can write past
            // size without further checks.
            ensureCapacity(collection.size());
            if (collection instanceof ArrayCollection) {
                ArrayCollection array = (ArrayCollection) collection;
                // The value copyInto returns becomes the new size.
                this.size = array.copyInto(this.size, this.contents);
                return;
            }
        }

        Iterator iterator = elements.iterator();
        while (iterator.hasNext()) {
            add(iterator.next());
        }
    }

    public final void ensureCapacity(int minCapacity) {
        Object[] current = this.contents;
        int requiredLength = this.size + minCapacity;
        int newCapLength = newCapacity(current.length, requiredLength);
        // Copies even when no growth is needed if copyOnWrite is set; newCapacity then returns the
        // current length, so only the array identity changes.
        if (newCapLength > current.length || this.copyOnWrite) {
            this.contents = Arrays.copyOf(this.contents, newCapLength);
            this.copyOnWrite = false;
        }
    }
}
