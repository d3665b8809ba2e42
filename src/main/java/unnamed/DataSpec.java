/*
 * Empty final class whose instances carry no state and serve only as a type.
 */
package unnamed;

public final class DataSpec {
}
