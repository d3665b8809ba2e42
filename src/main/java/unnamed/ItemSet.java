package unnamed;

import java.util.Set;

/** Two sets; FilteredIterator walks set1 and keeps the items that set2 holds. */
public final class ItemSet {
    public final Set set1;
    public final Set set2;

    public ItemSet(Set set1, Set set2) {
        this.set1 = set1;
        this.set2 = set2;
    }
}
