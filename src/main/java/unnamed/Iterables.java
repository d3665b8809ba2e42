package unnamed;

public final class Iterables {
    private Iterables() {
    }

    /** Position of an iterator state among 1 ready, 2 not ready, 3 done, 4 failed. */
    public static int ordinal(int state) {
        return state - 1;
    }
}
