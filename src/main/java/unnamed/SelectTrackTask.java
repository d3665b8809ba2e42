/*
 * Checks the group and index against the player's current tracks. Only when both fit and the
 * group's type name equals type does it set an override that selects that one track.
 */
package unnamed;

import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.naviplusplayer.app.MainActivity;

/** Selects track index of group, as getTracksJson lists them; a group of another type is ignored. */
public final class SelectTrackTask implements Runnable {
    public final MainActivity activity;
    public final String type;
    public final int group;
    public final int index;

    public SelectTrackTask(MainActivity activity, String type, int group, int index) {
        this.activity = activity;
        this.type = type;
        this.group = group;
        this.index = index;
    }

    @Override
    public void run() {
        if (activity.player == null) {
            return;
        }
        Tracks tracks = activity.player.getCurrentTracks();
        // Group numbers are positions in getCurrentTracks, so if the tracks have changed since the
        // list was made, a group out of range is dropped silently.
        if (group < 0 || group >= tracks.getGroups().size()) {
            return;
        }
        Tracks.Group trackGroup = tracks.getGroups().get(group);
        // The type name check stops a group number that now points at another kind of group; for
        // example, an audio choice sent for what is now a text group is ignored.
        if (!MainActivity.trackTypeName(trackGroup.getType()).equals(type) || index < 0 || index >= trackGroup.length) {
            return;
        }
        // setOverrideForType replaces any earlier override of the same track type, so each type
        // keeps only one selection.
        activity.player.setTrackSelectionParameters(activity.player.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(trackGroup.getMediaTrackGroup(), index))
                .build());
    }
}
