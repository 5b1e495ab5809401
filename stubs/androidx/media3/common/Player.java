// Stand-in for media3's Player: the player state that the app's video files read (state, play
// and pause, position, duration, video size, timeline), its video output and its listeners.
package androidx.media3.common;

import android.view.Surface;
import android.view.SurfaceView;
import androidx.annotation.Nullable;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;

  int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

  interface Listener {
    default void onPlaybackStateChanged(int playbackState) {}

    default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

    default void onVideoSizeChanged(VideoSize videoSize) {}

    /** A first frame was rendered to the video output set last. */
    default void onRenderedFirstFrame() {}

    default void onPlayerError(PlaybackException error) {}
  }

  void addListener(Listener listener);

  void removeListener(Listener listener);

  void prepare();

  void pause();

  boolean getPlayWhenReady();

  int getPlaybackState();

  long getCurrentPosition();

  /** The duration in milliseconds, or C.TIME_UNSET while unknown. */
  long getDuration();

  Timeline getCurrentTimeline();

  @Nullable
  Object getCurrentManifest();

  VideoSize getVideoSize();

  void setVideoSurface(@Nullable Surface surface);

  void setVideoSurfaceView(@Nullable SurfaceView surfaceView);

  /** Clears the output only if it is this view. */
  void clearVideoSurfaceView(@Nullable SurfaceView surfaceView);

  void release();
}
