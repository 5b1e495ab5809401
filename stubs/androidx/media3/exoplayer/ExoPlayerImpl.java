// Stand-in for media3's ExoPlayer implementation: a plain player that decodes nothing. It keeps the
// media source, the prepared state, play and pause, the position (running while playing and
// ready), the duration and manifest of the source's timeline, the video size of its video track,
// the video output and the listeners. Preparing reads the source on the player's looper; once
// ready, the first video renderer that handles the video track is enabled and renders a frame at
// the current position whenever the output, the source or the selection changes. Renderer events
// reach the analytics listeners, and a first frame the player listeners too. A renderer that fails
// to enable leaves the player idle and reports its error to the listeners, as a source error does.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {
  private static final SampleStream NO_SAMPLES = () -> {};

  private final Handler handler;
  private final Renderer[] renderers;
  private final TrackSelector trackSelector;
  private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<AnalyticsListener> analyticsListeners = new CopyOnWriteArraySet<>();
  @Nullable private MediaSource mediaSource;
  private int sourceGeneration;
  private Timeline timeline = Timeline.EMPTY;
  @Nullable private MediaSource.MediaPeriodId periodId;
  private int playbackState = STATE_IDLE;
  private boolean playWhenReady;
  private long positionMs;
  private long positionSetAtMs;
  @Nullable private Format videoFormat;
  private VideoSize videoSize = VideoSize.UNKNOWN;
  @Nullable private Renderer videoRenderer;
  @Nullable private Object videoOutput;
  @Nullable private VideoFrameMetadataListener frameMetadataListener;
  private boolean released;

  ExoPlayerImpl(Looper looper, RenderersFactory renderersFactory, TrackSelector trackSelector) {
    // Renderers run on the application looper here, unlike media3, which drives them on a separate
    // playback thread and posts their events back to this looper.
    handler = new Handler(looper);
    renderers = renderersFactory.createRenderers(handler, new RendererEvents());
    for (int i = 0; i < renderers.length; i++) renderers[i].init(i, PlayerId.UNSET, Clock.DEFAULT);
    this.trackSelector = trackSelector;
    trackSelector.init(this::selectVideoRenderer);
  }

  @Override
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  @Override
  public void addAnalyticsListener(AnalyticsListener listener) {
    analyticsListeners.add(listener);
  }

  @Override
  public int getRendererCount() {
    return renderers.length;
  }

  @Override
  public int getRendererType(int index) {
    return renderers[index].getTrackType();
  }

  @Override
  public Renderer getRenderer(int index) {
    return renderers[index];
  }

  @Override
  public void setMediaSource(MediaSource mediaSource, long startPositionMs) {
    checkNotReleased();
    this.mediaSource = mediaSource;
    sourceGeneration++;
    enableVideoRenderer(null);
    timeline = Timeline.EMPTY;
    periodId = null;
    videoFormat = null;
    setPosition(Math.max(0, startPositionMs));
    if (playbackState != STATE_IDLE) {
      setPlaybackState(STATE_BUFFERING);
      loadSource();
    }
  }

  @Override
  public void prepare() {
    checkNotReleased();
    // With no media source the player stays idle here, unlike media3's player, which moves to
    // STATE_ENDED when prepared with an empty playlist.
    if (mediaSource == null || playbackState != STATE_IDLE) return;
    setPlaybackState(STATE_BUFFERING);
    loadSource();
  }

  private void loadSource() {
    int generation = sourceGeneration;
    MediaSource source = mediaSource;
    handler.post(
        () -> {
          if (released || generation != sourceGeneration || playbackState == STATE_IDLE) return;
          try {
            source.maybeThrowSourceInfoRefreshError();
          } catch (IOException e) {
            fail(new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
            return;
          }
          // The timeline comes only from getInitialTimeline here, so a source with none is
          // reported ready with an empty timeline. Media3's player instead prepares the source and
          // stays buffering until the source reports its timeline.
          Timeline loaded = source.getInitialTimeline();
          timeline = loaded == null ? Timeline.EMPTY : loaded;
          periodId = timeline.getPeriodCount() == 0
              ? null
              : new MediaSource.MediaPeriodId(timeline.getPeriod(0, new Timeline.Period()).uid);
          for (Renderer renderer : renderers) renderer.setTimeline(timeline);
          long duration = getDuration();
          if (duration != C.TIME_UNSET && positionMs > duration) setPosition(duration);
          videoFormat = null;
          for (Format format : source.getTrackFormats()) {
            if (MimeTypes.isVideo(format.sampleMimeType)) {
              videoFormat = format;
              break;
            }
          }
          Format format = videoFormat;
          // The size is taken from the track format as soon as the source loads, unlike media3,
          // which reports it from the video renderer once decoded frames arrive.
          setVideoSize(format == null || format.width <= 0 || format.height <= 0
              ? VideoSize.UNKNOWN
              : new VideoSize(format.width, format.height, format.pixelWidthHeightRatio));
          setPlaybackState(STATE_READY);
          selectVideoRenderer();
        });
  }

  /** Enables the first video renderer that handles the video track, then renders a frame. */
  private void selectVideoRenderer() {
    if (released || playbackState != STATE_READY) return;
    Renderer selected = null;
    if (videoFormat != null) {
      for (Renderer renderer : renderers) {
        // Only FORMAT_HANDLED counts here, and the track selector is never asked. Media3 takes the
        // selection from its track selector, which can also pick formats that exceed the
        // renderer's capabilities.
        if (renderer.getTrackType() == C.TRACK_TYPE_VIDEO
            && renderer.getCapabilities().supportsFormat(videoFormat) == C.FORMAT_HANDLED) {
          selected = renderer;
          break;
        }
      }
    }
    enableVideoRenderer(selected);
    renderFrame();
  }

  private void enableVideoRenderer(@Nullable Renderer selected) {
    if (selected == videoRenderer) return;
    Renderer previous = videoRenderer;
    videoRenderer = null;
    if (previous != null) {
      previous.stop();
      previous.disable();
    }
    if (selected == null || videoFormat == null) return;
    long positionUs = periodPositionUs();
    try {
      selected.enable(
          RendererConfiguration.DEFAULT,
          new Format[] {videoFormat},
          NO_SAMPLES,
          positionUs,
          false,
          true,
          positionUs,
          0,
          periodId);
    } catch (ExoPlaybackException e) {
      selected.disable();
      fail(e);
      return;
    }
    if (playWhenReady) selected.start();
    videoRenderer = selected;
  }

  private void fail(PlaybackException error) {
    setPlaybackState(STATE_IDLE);
    for (Listener listener : listeners) listener.onPlayerError(error);
  }

  private void renderFrame() {
    if (playbackState == STATE_READY && videoRenderer != null) {
      // One render call per trigger here, unlike media3's player, which calls render repeatedly on
      // its playback thread while renderers are enabled.
      videoRenderer.render(periodPositionUs(), SystemClock.elapsedRealtime() * 1000);
    }
  }

  /** The position in the current period, where frames are timed. */
  private long periodPositionUs() {
    long windowPositionUs = getCurrentPosition() * 1000;
    if (timeline.getPeriodCount() == 0) return windowPositionUs;
    return windowPositionUs - timeline.getPeriod(0, new Timeline.Period()).positionInWindowUs;
  }

  @Override
  public void pause() {
    setPlayWhenReady(false);
  }

  private void setPlayWhenReady(boolean value) {
    if (playWhenReady == value) return;
    setPosition(getCurrentPosition());
    playWhenReady = value;
    if (videoRenderer != null) {
      if (value) videoRenderer.start(); else videoRenderer.stop();
    }
    for (Listener listener : listeners) {
      listener.onPlayWhenReadyChanged(value, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
    }
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public long getCurrentPosition() {
    long position = positionMs;
    if (playWhenReady && playbackState == STATE_READY) {
      position += SystemClock.elapsedRealtime() - positionSetAtMs;
    }
    long duration = getDuration();
    // The position stops at the duration, but the state stays STATE_READY here, unlike media3's
    // player, which moves to STATE_ENDED at the end of the media.
    return duration == C.TIME_UNSET ? position : Math.min(position, duration);
  }

  @Override
  public long getDuration() {
    if (timeline.isEmpty()) return C.TIME_UNSET;
    long durationUs = timeline.getWindow(0, new Timeline.Window()).durationUs;
    return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
  }

  @Override
  public Timeline getCurrentTimeline() {
    return timeline;
  }

  @Nullable
  @Override
  public Object getCurrentManifest() {
    return timeline.isEmpty() ? null : timeline.getWindow(0, new Timeline.Window()).manifest;
  }

  @Override
  public VideoSize getVideoSize() {
    return videoSize;
  }

  @Override
  public void setVideoSurface(@Nullable Surface surface) {
    setVideoOutput(surface);
  }

  @Override
  public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
    setVideoOutput(surfaceView);
  }

  @Override
  public void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {
    if (surfaceView != null && surfaceView == videoOutput) setVideoOutput(null);
  }

  private void setVideoOutput(@Nullable Object output) {
    if (released || output == videoOutput) return;
    videoOutput = output;
    sendToVideoRenderers(Renderer.MSG_SET_VIDEO_OUTPUT, output);
    renderFrame();
  }

  @Override
  public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener) {
    frameMetadataListener = listener;
    sendToVideoRenderers(Renderer.MSG_SET_VIDEO_FRAME_METADATA_LISTENER, listener);
  }

  @Override
  public void clearVideoFrameMetadataListener(VideoFrameMetadataListener listener) {
    if (frameMetadataListener != listener) return;
    frameMetadataListener = null;
    sendToVideoRenderers(Renderer.MSG_SET_VIDEO_FRAME_METADATA_LISTENER, null);
  }

  private void sendToVideoRenderers(int messageType, @Nullable Object message) {
    for (Renderer renderer : renderers) {
      if (renderer.getTrackType() == C.TRACK_TYPE_VIDEO) renderer.handleMessage(messageType, message);
    }
  }

  @Override
  public void release() {
    if (released) return;
    enableVideoRenderer(null);
    released = true;
    for (Renderer renderer : renderers) renderer.release();
    trackSelector.release();
    handler.removeCallbacksAndMessages(null);
    listeners.clear();
    analyticsListeners.clear();
    videoOutput = null;
    mediaSource = null;
    playbackState = STATE_IDLE;
  }

  private void checkNotReleased() {
    if (released) throw new IllegalStateException("player released");
  }

  private void setPosition(long position) {
    positionMs = position;
    positionSetAtMs = SystemClock.elapsedRealtime();
  }

  private void setPlaybackState(int state) {
    if (playbackState == state) return;
    if (playWhenReady && playbackState == STATE_READY) setPosition(getCurrentPosition());
    if (state == STATE_READY) positionSetAtMs = SystemClock.elapsedRealtime();
    playbackState = state;
    for (Listener listener : listeners) listener.onPlaybackStateChanged(state);
  }

  private void setVideoSize(VideoSize size) {
    if (videoSize.equals(size)) return;
    videoSize = size;
    for (Listener listener : listeners) listener.onVideoSizeChanged(size);
  }

  private AnalyticsListener.EventTime eventTime() {
    return new AnalyticsListener.EventTime(timeline, periodId, getCurrentPosition());
  }

  /** Passes the renderers' events on; they arrive on the player's looper. */
  private final class RendererEvents implements VideoRendererEventListener {
    @Override
    public void onVideoDecoderInitialized(
        String decoderName, long initializedTimestampMs, long initializationDurationMs) {
      AnalyticsListener.EventTime time = eventTime();
      for (AnalyticsListener listener : analyticsListeners) {
        listener.onVideoDecoderInitialized(time, decoderName, initializedTimestampMs, initializationDurationMs);
      }
    }

    @Override
    public void onVideoInputFormatChanged(Format format, @Nullable DecoderReuseEvaluation evaluation) {
      AnalyticsListener.EventTime time = eventTime();
      for (AnalyticsListener listener : analyticsListeners) {
        listener.onVideoInputFormatChanged(time, format, evaluation);
      }
    }

    @Override
    public void onRenderedFirstFrame(Object output, long renderTimeMs) {
      if (released) return;
      AnalyticsListener.EventTime time = eventTime();
      for (AnalyticsListener listener : analyticsListeners) {
        listener.onRenderedFirstFrame(time, output, renderTimeMs);
      }
      if (output == videoOutput) {
        for (Listener listener : listeners) listener.onRenderedFirstFrame();
      }
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
      AnalyticsListener.EventTime time = eventTime();
      for (AnalyticsListener listener : analyticsListeners) listener.onVideoDisabled(time, counters);
    }
  }
}
