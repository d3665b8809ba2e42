package unnamed;

import java.util.Iterator;

/** Base of the read-only iterators here; subclasses supply hasNext and next. */
public abstract class AbstractIterator implements Iterator {
}
