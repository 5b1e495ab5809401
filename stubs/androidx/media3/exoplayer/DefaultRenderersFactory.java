// Stand-in for media3's DefaultRenderersFactory: builds the platform (MediaCodec) video renderer
// through buildVideoRenderers, with the codec selector and decoder fallback that it was given.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory {
  public static final int EXTENSION_RENDERER_MODE_OFF = 0;
  public static final long DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS = 5000;
  public static final int MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY = 50;

  private final Context context;
  private MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;
  private boolean enableDecoderFallback;

  public DefaultRenderersFactory(Context context) {
    this.context = context;
  }

  public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
    this.enableDecoderFallback = enableDecoderFallback;
    return this;
  }

  public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector mediaCodecSelector) {
    this.mediaCodecSelector = mediaCodecSelector;
    return this;
  }

  @Override
  public Renderer[] createRenderers(
      Handler eventHandler, VideoRendererEventListener videoRendererEventListener) {
    // Only video renderers are built here, unlike media3's factory, which also adds audio, text,
    // metadata, camera motion and image renderers.
    ArrayList<Renderer> renderers = new ArrayList<>();
    // The joining time here is always the default, unlike media3, which takes it from
    // setAllowedVideoJoiningTimeMs.
    buildVideoRenderers(
        context,
        EXTENSION_RENDERER_MODE_OFF,
        mediaCodecSelector,
        enableDecoderFallback,
        eventHandler,
        videoRendererEventListener,
        DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS,
        renderers);
    return renderers.toArray(new Renderer[0]);
  }

  protected void buildVideoRenderers(
      Context context,
      int extensionRendererMode,
      MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback,
      Handler eventHandler,
      VideoRendererEventListener eventListener,
      long allowedVideoJoiningTimeMs,
      ArrayList<Renderer> out) {
    out.add(
        new MediaCodecVideoRenderer(
            context,
            mediaCodecSelector,
            allowedVideoJoiningTimeMs,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
  }
}
