/*
 * Lazily yields the items of an underlying iterator that pass a filter: either a Predicate, or
 * membership in an ItemSet's set2 while iterating its set1. hasNext searches for the next match,
 * caches it in nextItem and records the outcome in state. next hands out the cached item and
 * resets state so that the following hasNext searches again. The no-argument constructor sets
 * neither iterator nor source.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteredIterator extends AbstractIterator {
    public Object nextItem;
    // 1: ready, 2: not ready, 3: done, 4: failed
    public int state = 2;
    // 0: filter by predicate, 1: keep items contained in the item set's second set
    public byte mode;
    public Iterator iterator;
    public Object source;

    public FilteredIterator(ItemSet itemSet) {
        mode = 1;
        source = itemSet;
        iterator = itemSet.set1.iterator();
    }

    public FilteredIterator(Iterator iterator, Predicate predicate) {
        mode = 0;
        this.iterator = iterator;
        source = predicate;
    }

    public FilteredIterator() {
    }

    @Override
    public boolean hasNext() {
        // State 4 is set before each search, so if a predicate or contains call throws, every
        // later call fails here instead of resuming from a half-advanced iterator.
        Assertions.checkState(this.state != 4);
        switch (Iterables.ordinal(this.state)) {
            case 0:
                return true;
            case 2:
                return false;
            default:
                break;
        }
        this.state = 4;
        Object found = null;
        switch (this.mode) {
            case 0:
                while (true) {
                    if (!this.iterator.hasNext()) {
                        // Exhausting the source sets state 3, which leaves found null and makes
                        // hasNext return false.
                        this.state = 3;
                        break;
                    }
                    Object obj = this.iterator.next();
                    if (((Predicate) this.source).apply(obj)) {
                        found = obj;
                        break;
                    }
                }
                break;
            default:
                while (true) {
                    if (!this.iterator.hasNext()) {
                        this.state = 3;
                        break;
                    }
                    Object obj2 = this.iterator.next();
                    if (((ItemSet) this.source).set2.contains(obj2)) {
                        found = obj2;
                        break;
                    }
                }
                break;
        }
        this.nextItem = found;
        if (this.state == 3) {
            return false;
        }
        this.state = 1;
        return true;
    }

    @Override
    public Object next() {
        if (hasNext()) {
            // Resetting to state 2 makes the next hasNext search again, and clearing nextItem
            // means the iterator no longer holds the returned item.
            this.state = 2;
            Object obj = this.nextItem;
            this.nextItem = null;
            return obj;
        }
        throw new NoSuchElementException();
    }
}
