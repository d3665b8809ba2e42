/*
 * Empty final class with no state; it serves only as a type.
 */
package unnamed;

public final class FormatSnapshot {
}
