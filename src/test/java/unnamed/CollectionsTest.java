/*
 * Robolectric unit tests that check several small collection and helper types through their public
 * results, so android classes such as Uri, Process and SparseArray work. Each test builds its
 * objects directly, sometimes setting package fields such as TrackStore.tracks first, then checks
 * outputs, thrown exceptions and object identity. drain empties a FilteredIterator into a list so
 * that whole sequences can be compared in one assertion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.net.Uri;
import android.os.Process;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    /**
     * Calls hasNext before every next, the order used for FilteredIterator throughout; the list
     * keeps items in iteration order.
     */
    private static List<Object> drain(FilteredIterator it) {
        List<Object> out = new ArrayList<>();
        while (it.hasNext()) {
            out.add(it.next());
        }
        return out;
    }

    @Test
    public void filteredIteratorKeepsPassingItemsInOrder() {
        FilteredIterator evens = new FilteredIterator(Arrays.asList(1, 2, 3, 4, 6).iterator(), o -> (Integer) o % 2 == 0);
        assertEquals(Arrays.asList(2, 4, 6), drain(evens));
        assertThrows(NoSuchElementException.class, evens::next);
        Set<Object> set1 = new LinkedHashSet<>(Arrays.asList("a", "b", "c", "d"));
        Set<Object> set2 = new LinkedHashSet<>(Arrays.asList("d", "a"));
        // The single-argument form over an ItemSet should yield only the first set's elements that
        // are also in the second, in the first set's order: a then d, not d then a.
        assertEquals(Arrays.asList("a", "d"), drain(new FilteredIterator(new ItemSet(set1, set2))));
    }

    @Test
    public void throwingPredicateLeavesTheIteratorFailed() {
        FilteredIterator it = new FilteredIterator(Arrays.asList(1).iterator(), o -> {
            throw new IllegalArgumentException("bad");
        });
        // The predicate's exception reaches the caller of hasNext, and a second call then throws
        // IllegalStateException instead of testing the item again.
        assertThrows(IllegalArgumentException.class, it::hasNext);
        assertThrows(IllegalStateException.class, it::hasNext);
    }

    @Test
    public void builderGrowsCopiesAndLeavesBuiltListsUnchanged() {
        FrozenListBuilder builder = FrozenList.builder();
        for (int i = 0; i < 5; i++) {
            builder.add("x" + i);
        }
        // After five adds the backing array is expected to have length 7, so it grows ahead of the
        // size.
        assertEquals(7, builder.contents.length);
        FrozenListBuilder other = FrozenList.builder();
        other.add("y");
        builder.addAll(other.build());
        builder.addAll(Arrays.asList("z"));
        FrozenList built = builder.build();
        assertEquals(Arrays.asList("x0", "x1", "x2", "x3", "x4", "y", "z"), built);
        // Adding after build must leave the built list at 7 items, and its array is a different
        // object from the builder's.
        builder.add("later");
        assertEquals(7, built.size());
        assertNotSame(built.array, builder.contents);
        assertThrows(NullPointerException.class, () -> builder.add(null));
        assertThrows(IndexOutOfBoundsException.class, () -> built.get(7));
    }

    @Test
    public void capacityRules() {
        // Worked cases for a current capacity of 10: needing 20 gives 32, needing 11 gives 16, and
        // needing 3 keeps 10. Near the int limit the result is capped at Integer.MAX_VALUE; a
        // negative need or a negative initial capacity throws.
        assertEquals(32, ObjectArrayBuilder.newCapacity(10, 20));
        assertEquals(16, ObjectArrayBuilder.newCapacity(10, 11));
        assertEquals(10, ObjectArrayBuilder.newCapacity(10, 3));
        assertEquals(Integer.MAX_VALUE, ObjectArrayBuilder.newCapacity(Integer.MAX_VALUE - 10, Integer.MAX_VALUE - 5));
        assertThrows(IllegalArgumentException.class, () -> ObjectArrayBuilder.newCapacity(10, -1));
        assertThrows(IllegalArgumentException.class, () -> new ObjectArrayBuilder(-1) {
        });
    }

    private static final SourceItem I = new SourceItem();
    private static final SourceItem J = new SourceItem();

    /**
     * Wraps one SourceItem in a FrozenList so that calls differ only in the fields under test;
     * each call gets its own MediaExtras.
     */
    private static MediaSourceInfo info(String uri, String name, List<?> streams, SourceItem item, long length) {
        FrozenListBuilder items = FrozenList.builder();
        items.add(item);
        return new MediaSourceInfo(Uri.parse(uri), name, new MediaExtras(), streams, items.build(), length);
    }

    @Test
    public void mediaSourceInfoEquality() {
        // The names differ only in letter case and surrounding spaces, yet the objects must be
        // equal with equal hash codes; each later line changes one field and expects inequality.
        MediaSourceInfo base = info("https://a/x", " Name ", Arrays.asList("s"), I, 5);
        MediaSourceInfo same = info("https://a/x", "name", Arrays.asList("s"), I, 5);
        assertEquals(base, same);
        assertEquals(base.hashCode(), same.hashCode());
        assertNotEquals(base, info("https://a/y", "name", Arrays.asList("s"), I, 5));
        assertNotEquals(base, info("https://a/x", "other", Arrays.asList("s"), I, 5));
        assertNotEquals(base, info("https://a/x", "name", Arrays.asList("t"), I, 5));
        assertNotEquals(base, info("https://a/x", "name", Arrays.asList("s"), J, 5));
        assertNotEquals(base, info("https://a/x", "name", Arrays.asList("s"), I, 6));
        assertEquals(info("https://a/x", null, Arrays.asList(), I, 0), info("https://a/x", null, Arrays.asList(), I, 0));
    }

    @Test
    public void cachingMapBaseComesFromTheMapBuiltOnce() {
        // Counts createMap calls so the test can show the map is built once and then reused.
        class Counted extends CachingMapBase {
            int built;
            final Map<String, Integer> map;

            Counted(Map<String, Integer> map) {
                this.map = map;
            }

            @Override
            public Map createMap() {
                built++;
                return new HashMap<>(map);
            }

            @Override
            public Set createKeySet() {
                return map.keySet();
            }
        }
        Counted a = new Counted(Map.of("k", 1));
        Counted b = new Counted(Map.of("k", 1));
        // equals, hashCode and toString all follow the created map's contents, so a matches b and
        // prints as {k=1}.
        assertEquals(a, b);
        assertEquals(Map.of("k", 1).hashCode(), a.hashCode());
        assertEquals("{k=1}", a.toString());
        assertSame(a.asMap(), a.asMap());
        // After equals, hashCode, toString and two asMap calls, createMap has run only once on a.
        assertEquals(1, a.built);
        assertNotEquals(a, new Counted(Map.of("k", 2)));
        // A plain Map with the same entries is not equal to a CachingMapBase.
        assertNotEquals(a, Map.of("k", 1));
    }

    @Test
    public void fontsThreadRunsInTheBackground() throws Exception {
        // One-element arrays carry values out of the lambda; join makes the thread's writes
        // visible before the asserts.
        String[] name = new String[1];
        int[] priority = new int[1];
        FontsThread thread = new FontsThread(() -> {
            name[0] = Thread.currentThread().getName();
            priority[0] = Process.getThreadPriority(Process.myTid());
        });
        thread.start();
        thread.join();
        assertEquals("fonts-androidx", name[0]);
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, priority[0]);
    }

    @Test
    public void trackStoreAndOffsets() {
        TrackStore store = new TrackStore();
        // tracks must be set before the first getOrCreateTrack call; the same id then returns the
        // same object and a different id a different one.
        store.tracks = new SparseArray();
        assertSame(store.getOrCreateTrack(3), store.getOrCreateTrack(3));
        assertNotSame(store.getOrCreateTrack(3), store.getOrCreateTrack(4));
        // ByteSizedOffset should report flags -1 for these arguments and reject a negative second
        // argument.
        assertEquals(-1, new ByteSizedOffset(0x1FF, 0).flags);
        assertThrows(IllegalArgumentException.class, () -> new ByteSizedOffset(0, -1));
    }
}
