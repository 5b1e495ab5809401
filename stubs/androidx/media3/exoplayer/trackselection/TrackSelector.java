// Stand-in for media3's TrackSelector: tells the player (its invalidation listener) that the
// current selections must be made again.
package androidx.media3.exoplayer.trackselection;

import androidx.annotation.Nullable;

public abstract class TrackSelector {
  public interface InvalidationListener {
    void onTrackSelectionsInvalidated();
  }

  @Nullable private InvalidationListener listener;

  public void init(InvalidationListener listener) {
    this.listener = listener;
  }

  public void release() {
    listener = null;
  }

  protected final void invalidate() {
    if (listener != null) listener.onTrackSelectionsInvalidated();
  }
}
