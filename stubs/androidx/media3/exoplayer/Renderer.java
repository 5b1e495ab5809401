// Stand-in for media3's Renderer: the calls a player makes on a renderer of one track type.
package androidx.media3.exoplayer;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import java.io.IOException;

public interface Renderer {
  int STATE_DISABLED = 0;
  int STATE_ENABLED = 1;
  int STATE_STARTED = 2;

  /** Message whose payload is the video output (a Surface or a SurfaceView), or null. */
  int MSG_SET_VIDEO_OUTPUT = 1;
  /** Message whose payload is a VideoFrameMetadataListener, or null. */
  int MSG_SET_VIDEO_FRAME_METADATA_LISTENER = 7;

  String getName();

  int getTrackType();

  RendererCapabilities getCapabilities();

  void init(int index, PlayerId playerId, Clock clock);

  @Nullable
  MediaClock getMediaClock();

  int getState();

  void enable(
      RendererConfiguration configuration,
      Format[] formats,
      SampleStream stream,
      long positionUs,
      boolean joining,
      boolean mayRenderStartOfStream,
      long startPositionUs,
      long offsetUs,
      MediaSource.MediaPeriodId mediaPeriodId)
      throws ExoPlaybackException;

  void start();

  void replaceStream(
      Format[] formats,
      SampleStream stream,
      long startPositionUs,
      long offsetUs,
      MediaSource.MediaPeriodId mediaPeriodId)
      throws ExoPlaybackException;

  @Nullable
  SampleStream getStream();

  boolean hasReadStreamToEnd();

  long getReadingPositionUs();

  void setCurrentStreamFinal();

  boolean isCurrentStreamFinal();

  void maybeThrowStreamError() throws IOException;

  void resetPosition(long positionUs, boolean joining);

  void setTimeline(Timeline timeline);

  void handleMessage(int messageType, @Nullable Object message);

  /**
   * Render declares no checked exception here, unlike media3's Renderer, whose render throws
   * ExoPlaybackException.
   */
  void render(long positionUs, long elapsedRealtimeUs);

  boolean isReady();

  boolean isEnded();

  void stop();

  void disable();

  void reset();

  void release();
}
