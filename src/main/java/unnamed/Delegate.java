package unnamed;

/** Holds its target, and logs the errors reported for it. */
public class Delegate {
    public final Object target;

    public Delegate(Object target) {
        this.target = target;
    }

    public void onError(Exception error) {
        LogHelper.warn("Delegate", "Error reported for " + target + ": " + error);
    }
}
