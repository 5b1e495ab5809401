// Stand-in for media3's Tracks: the track groups of the media, with each track's support by the
// renderers and whether it is selected.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
  public static final Tracks EMPTY = new Tracks(Collections.emptyList());

  public static final class Group {
    public final int length;
    private final TrackGroup mediaTrackGroup;
    private final int[] trackSupport;
    private final boolean[] trackSelected;

    public Group(TrackGroup mediaTrackGroup, int[] trackSupport, boolean[] trackSelected) {
      if (trackSupport.length != mediaTrackGroup.length || trackSelected.length != mediaTrackGroup.length) {
        throw new IllegalArgumentException("one support and one selection flag per track");
      }
      this.mediaTrackGroup = mediaTrackGroup;
      this.length = mediaTrackGroup.length;
      this.trackSupport = trackSupport.clone();
      this.trackSelected = trackSelected.clone();
    }

    public int getType() {
      return mediaTrackGroup.type;
    }

    public boolean isTrackSelected(int trackIndex) {
      return trackSelected[trackIndex];
    }

    /** Handled, or (when allowed) handled beyond the renderer's declared capabilities. */
    public boolean isTrackSupported(int trackIndex, boolean allowExceedsCapabilities) {
      return trackSupport[trackIndex] == C.FORMAT_HANDLED
          || (allowExceedsCapabilities && trackSupport[trackIndex] == C.FORMAT_EXCEEDS_CAPABILITIES);
    }
  }

  private final List<Group> groups;

  public Tracks(List<Group> groups) {
    // The caller's list is wrapped without a copy, so later changes to it show through, unlike
    // media3, which copies the groups into an immutable list.
    this.groups = Collections.unmodifiableList(groups);
  }

  public List<Group> getGroups() {
    return groups;
  }

  public boolean isEmpty() {
    return groups.isEmpty();
  }

  public boolean containsType(int trackType) {
    for (Group group : groups) {
      if (group.getType() == trackType) return true;
    }
    return false;
  }
}
