// Stand-in for media3's DefaultTrackSelector. The stand-in player selects, for the video track,
// the first renderer that handles it; this selector only asks it to select again.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

public class DefaultTrackSelector extends TrackSelector {
  public DefaultTrackSelector(Context context) {}
}
