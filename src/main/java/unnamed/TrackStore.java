/*
 * Keeps tracks in a SparseArray keyed by int id and creates them on first request.
 */
package unnamed;

import android.util.SparseArray;

import java.util.Set;

public final class TrackStore {

    public int count;
    public Set keys;
    public SparseArray tracks;

    /**
     * tracks is never assigned in this class, so it must be set before the first call. Repeated
     * calls with the same id return the same slot.
     */
    public final TrackSlot getOrCreateTrack(final int id) {
        TrackSlot track = (TrackSlot) tracks.get(id);

        if (track == null) {
            track = new TrackSlot();
            tracks.put(id, track);
        }

        return track;
	}

} // TrackStore
