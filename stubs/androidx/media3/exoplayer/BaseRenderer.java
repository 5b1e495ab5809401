// Stand-in for media3's BaseRenderer: the renderer state (disabled, enabled, started), its stream
// and positions, shared by the stand-in renderers. Nothing is read from streams: a renderer whose
// stream is final counts as having read it to its end.
package androidx.media3.exoplayer;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import java.io.IOException;

public abstract class BaseRenderer implements Renderer, RendererCapabilities {
  private final int trackType;
  private int index;
  private int state = STATE_DISABLED;
  @Nullable private SampleStream stream;
  private long readingPositionUs = C.TIME_END_OF_SOURCE;
  private boolean streamIsFinal;

  protected BaseRenderer(int trackType) {
    this.trackType = trackType;
  }

  @Override
  public final int getTrackType() {
    return trackType;
  }

  @Override
  public final RendererCapabilities getCapabilities() {
    return this;
  }

  @Override
  public final void init(int index, PlayerId playerId, Clock clock) {
    // The player id and clock are dropped here, unlike media3's renderer, which keeps them for
    // getPlayerId and getClock.
    this.index = index;
  }

  @Nullable
  @Override
  public MediaClock getMediaClock() {
    return null;
  }

  @Override
  public final int getState() {
    return state;
  }

  @Override
  public final void enable(
      RendererConfiguration configuration,
      Format[] formats,
      SampleStream stream,
      long positionUs,
      boolean joining,
      boolean mayRenderStartOfStream,
      long startPositionUs,
      long offsetUs,
      MediaSource.MediaPeriodId mediaPeriodId)
      throws ExoPlaybackException {
    if (state != STATE_DISABLED) throw new IllegalStateException("renderer already enabled");
    // No onEnabled or onStarted hook runs here, so subclasses see only the stream and position
    // callbacks, unlike media3, which calls onEnabled before the stream is set.
    state = STATE_ENABLED;
    replaceStream(formats, stream, startPositionUs, offsetUs, mediaPeriodId);
    resetPosition(positionUs, joining);
  }

  @Override
  public final void start() {
    if (state != STATE_ENABLED) throw new IllegalStateException("renderer not enabled");
    state = STATE_STARTED;
  }

  @Override
  public final void replaceStream(
      Format[] formats,
      SampleStream stream,
      long startPositionUs,
      long offsetUs,
      MediaSource.MediaPeriodId mediaPeriodId)
      throws ExoPlaybackException {
    if (streamIsFinal) throw new IllegalStateException("the current stream is final");
    this.stream = stream;
    if (readingPositionUs == C.TIME_END_OF_SOURCE) readingPositionUs = startPositionUs;
    onStreamChanged(formats, startPositionUs, offsetUs);
  }

  @Nullable
  @Override
  public final SampleStream getStream() {
    return stream;
  }

  @Override
  public final boolean hasReadStreamToEnd() {
    return readingPositionUs == C.TIME_END_OF_SOURCE;
  }

  @Override
  public final long getReadingPositionUs() {
    return readingPositionUs;
  }

  @Override
  public final void setCurrentStreamFinal() {
    streamIsFinal = true;
    readingPositionUs = C.TIME_END_OF_SOURCE;
  }

  @Override
  public final boolean isCurrentStreamFinal() {
    return streamIsFinal;
  }

  @Override
  public final void maybeThrowStreamError() throws IOException {
    if (stream != null) stream.maybeThrowError();
  }

  @Override
  public final void resetPosition(long positionUs, boolean joining) {
    streamIsFinal = false;
    readingPositionUs = positionUs;
    onPositionReset(positionUs, joining);
  }

  /**
   * Ignored here, unlike media3, which stores a changed timeline and calls onTimelineChanged.
   */
  @Override
  public final void setTimeline(Timeline timeline) {}

  @Override
  public void handleMessage(int messageType, @Nullable Object message) {}

  @Override
  public final void stop() {
    // Stopping a renderer that is not started does nothing here, unlike media3, which throws
    // IllegalStateException.
    if (state == STATE_STARTED) state = STATE_ENABLED;
  }

  @Override
  public final void disable() {
    if (state != STATE_ENABLED) throw new IllegalStateException("renderer not enabled and stopped");
    state = STATE_DISABLED;
    stream = null;
    streamIsFinal = false;
    onDisabled();
  }

  @Override
  public final void reset() {
    if (state != STATE_DISABLED) throw new IllegalStateException("renderer not disabled");
    readingPositionUs = C.TIME_END_OF_SOURCE;
  }

  @Override
  public void release() {}

  protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs)
      throws ExoPlaybackException {}

  protected void onPositionReset(long positionUs, boolean joining) {}

  protected void onDisabled() {}

  /** An error of this renderer, naming it and its index. */
  protected final ExoPlaybackException createRendererException(
      @Nullable Throwable cause, @Nullable Format format, int errorCode) {
    return ExoPlaybackException.createForRenderer(cause, getName(), index, format, errorCode);
  }
}
