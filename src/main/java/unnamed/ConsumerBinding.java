/*
 * Captures a pair, source, sink and index so that accepting a Target delivers them through its
 * onLoadEvent, with the pair split into its first and second values.
 */
package unnamed;

public final class ConsumerBinding implements Consumer {
    public final Pair pair;
    public final Source source;
    public final Sink sink;
    public final int index;

    public ConsumerBinding(Pair pair, Source source, Sink sink, int index) {
        this.pair = pair;
        this.source = source;
        this.sink = sink;
        this.index = index;
    }

    @Override
    public void accept(Object obj) {
        Target target = (Target) obj;
        target.onLoadEvent(pair.first, pair.second, this.source, this.sink, this.index);
    }
}
