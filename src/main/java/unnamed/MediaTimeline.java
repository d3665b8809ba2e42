package unnamed;

/** Periods in order, each with its uid. */
public final class MediaTimeline {
    public final Object[] uids;
    public final TimelinePeriod[] periods;

    public MediaTimeline(Object[] uids, TimelinePeriod[] periods) {
        this.uids = uids;
        this.periods = periods;
    }

    public boolean isEmpty() {
        return periods.length == 0;
    }

    public Object getUidOfPeriod(int periodIndex) {
        return uids[periodIndex];
    }

    /** Copies the period with this uid into period and returns it. */
    public TimelinePeriod getPeriodByUid(Object uid, TimelinePeriod period) {
        for (int i = 0; i < uids.length; i++) {
            if (uids[i].equals(uid)) {
                period.positionInWindowUs = periods[i].positionInWindowUs;
                period.durationUs = periods[i].durationUs;
                return period;
            }
        }
        throw new IllegalArgumentException("No period with uid " + uid);
    }
}
