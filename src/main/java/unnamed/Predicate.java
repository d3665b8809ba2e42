/*
 * Single-method test on an untyped input that returns true when the input matches.
 */
package unnamed;

public interface Predicate {
    boolean apply(Object input);
}
