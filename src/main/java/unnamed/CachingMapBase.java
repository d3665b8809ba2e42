/*
 * Subclasses supply createMap and createKeySet, and asMap calls createMap only while mapCache is
 * null. The three Object methods are final, so every subclass compares, hashes and prints through
 * the same map view.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

// Base cuja igualdade, hash e texto vêm da visão em Map, criada uma vez e guardada

public abstract class CachingMapBase {

    /**
     * These caches are transient, so an instance restored by Java serialization has them null; the
     * next asMap call then builds mapCache again.
     */
    public transient Map mapCache;

    public transient Collection valuesCache;

    public transient Set entrySetCache;

    // ====================================================

    public CachingMapBase() {
    }

    public CachingMapBase(int marker) {
    }

    // ====================================================

    public final Map asMap() {
        Map map = mapCache;

        // A null cache means the map was not built yet. If createMap itself returns null, the
        // build is repeated on every call.
        if (map == null) {
            map = createMap();
            mapCache = map;
        }

        return map;
    }

    public abstract Map createMap();

    public abstract Set createKeySet();

    // ====================================================

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        // Instances of different subclasses still compare by their map views, so any two that
        // expose equal maps are equal.
        if (object instanceof CachingMapBase) {
            CachingMapBase that = (CachingMapBase) object;
            return this.asMap().equals(that.asMap());
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Equal map views give equal hashes, which keeps hashCode consistent with equals.
        return asMap().hashCode();
    }

    @Override
    public final String toString() {
        return asMap().toString();
    }

} // CachingMapBase
