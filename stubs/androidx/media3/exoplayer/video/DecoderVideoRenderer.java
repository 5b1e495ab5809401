// Stand-in for media3's DecoderVideoRenderer: a video renderer that decodes nothing. When enabled
// with a format it reports its decoder as initialized; each render call counts one rendered frame
// at the given position, tells the frame metadata listener, and reports the first frame after
// enabling, a position reset or an output change. Its events go through the event handler.
package androidx.media3.exoplayer.video;

import android.os.Handler;
import android.os.SystemClock;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlaybackException;

public abstract class DecoderVideoRenderer extends BaseRenderer {
  @Nullable private final Handler eventHandler;
  @Nullable private final VideoRendererEventListener eventListener;
  @Nullable private Object output;
  @Nullable private VideoFrameMetadataListener frameMetadataListener;
  @Nullable private Format inputFormat;
  private DecoderCounters decoderCounters = new DecoderCounters();
  private boolean renderedFirstFrame;

  protected DecoderVideoRenderer(
      long allowedJoiningTimeMs,
      @Nullable Handler eventHandler,
      @Nullable VideoRendererEventListener eventListener,
      int maxDroppedFramesToNotify) {
    super(C.TRACK_TYPE_VIDEO);
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  /** Sets up the decoder for the format and returns its name. */
  protected abstract String initDecoder(Format format) throws ExoPlaybackException;

  @Override
  public void handleMessage(int messageType, @Nullable Object message) {
    if (messageType == MSG_SET_VIDEO_OUTPUT) {
      if (output != message) {
        output = message;
        renderedFirstFrame = false;
      }
    } else if (messageType == MSG_SET_VIDEO_FRAME_METADATA_LISTENER) {
      frameMetadataListener = (VideoFrameMetadataListener) message;
    }
  }

  @Override
  protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs)
      throws ExoPlaybackException {
    Format format = formats[0];
    if (format == inputFormat) return;
    boolean initialized = inputFormat != null;
    // The decoder is set up for the first format; a failure leaves the renderer without input.
    String decoderName = initialized ? null : initDecoder(format);
    inputFormat = format;
    if (!initialized) decoderCounters = new DecoderCounters();
    long now = SystemClock.elapsedRealtime();
    dispatch(
        listener -> {
          if (!initialized) listener.onVideoDecoderInitialized(decoderName, now, 0);
          listener.onVideoInputFormatChanged(format, null);
        });
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) {
    renderedFirstFrame = false;
  }

  @Override
  protected void onDisabled() {
    inputFormat = null;
    renderedFirstFrame = false;
    DecoderCounters counters = decoderCounters;
    dispatch(listener -> listener.onVideoDisabled(counters));
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {
    Format format = inputFormat;
    Object target = output;
    if (getState() == STATE_DISABLED || format == null || target == null) return;
    VideoFrameMetadataListener metadataListener = frameMetadataListener;
    if (metadataListener != null) {
      metadataListener.onVideoFrameAboutToBeRendered(positionUs, System.nanoTime(), format, null);
    }
    decoderCounters.renderedOutputBufferCount++;
    if (renderedFirstFrame) return;
    renderedFirstFrame = true;
    long renderTimeMs = SystemClock.elapsedRealtime();
    dispatch(listener -> listener.onRenderedFirstFrame(target, renderTimeMs));
  }

  @Override
  public boolean isReady() {
    return inputFormat != null;
  }

  @Override
  public boolean isEnded() {
    return isCurrentStreamFinal() && hasReadStreamToEnd();
  }

  private interface Event {
    void send(VideoRendererEventListener listener);
  }

  private void dispatch(Event event) {
    VideoRendererEventListener listener = eventListener;
    if (listener == null) return;
    if (eventHandler == null) {
      event.send(listener);
    } else {
      eventHandler.post(() -> event.send(listener));
    }
  }
}
