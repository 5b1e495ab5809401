// Stand-in for media3's ExoPlayer: a Player that takes media sources, analytics and frame metadata
// listeners, built from a renderers factory and a track selector. See ExoPlayerImpl.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

public interface ExoPlayer extends Player {
  final class Builder {
    private final Context context;
    private final RenderersFactory renderersFactory;
    @Nullable private TrackSelector trackSelector;

    public Builder(Context context, RenderersFactory renderersFactory) {
      this.context = context;
      this.renderersFactory = renderersFactory;
    }

    public Builder setTrackSelector(TrackSelector trackSelector) {
      this.trackSelector = trackSelector;
      return this;
    }

    /** The player runs on the calling thread's looper, or the main looper. */
    public ExoPlayer build() {
      Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
      return new ExoPlayerImpl(
          looper,
          renderersFactory,
          trackSelector != null ? trackSelector : new DefaultTrackSelector(context));
    }
  }

  /** Replaces the media, to start at the position; prepared at once if the player is. */
  void setMediaSource(MediaSource mediaSource, long startPositionMs);

  void addAnalyticsListener(AnalyticsListener listener);

  int getRendererCount();

  /** The C.TRACK_TYPE_* of the renderer at the index. */
  int getRendererType(int index);

  Renderer getRenderer(int index);

  void setVideoFrameMetadataListener(VideoFrameMetadataListener listener);

  /** Clears the listener only if it is the one set. */
  void clearVideoFrameMetadataListener(VideoFrameMetadataListener listener);
}
