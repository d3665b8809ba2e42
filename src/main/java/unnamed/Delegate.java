package unnamed;

/** Hands work on to its target; errors reported to it are logged. */
public class Delegate {
    public final Object target;

    public Delegate(Object target) {
        this.target = target;
    }

    public void onError(Exception error) {
        LogHelper.warn("Delegate", "Error reported for " + target + ": " + error);
    }
}
