package unnamed;

public final class TimelinePeriod {
    public long positionInWindowUs;
    public long durationUs = -9223372036854775807L;
}
