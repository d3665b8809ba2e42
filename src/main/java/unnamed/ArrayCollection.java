package unnamed;

import java.util.AbstractList;

/** A list that can copy its elements straight into an array. */
public abstract class ArrayCollection extends AbstractList {
    /** Copies the elements into array from offset on and returns the index after the last one. */
    public int copyInto(int offset, Object[] array) {
        for (int i = 0; i < size(); i++) {
            array[offset++] = get(i);
        }
        return offset;
    }
}
