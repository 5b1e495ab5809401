// Stand-in for media3's MediaCodecVideoRenderer: a video renderer on the platform's decoders. It
// handles a video format when the codec selector offers a decoder for its MIME type. Enabled, it
// creates, configures and starts the first offered decoder that the platform can set up, moving on
// to the next one only with decoder fallback; when none starts, it fails with a decoder
// initialization error. It decodes nothing (see DecoderVideoRenderer).
package androidx.media3.exoplayer.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import java.io.IOException;
import java.util.List;

public class MediaCodecVideoRenderer extends DecoderVideoRenderer {
  private final MediaCodecSelector mediaCodecSelector;
  private final boolean enableDecoderFallback;
  @Nullable private MediaCodec codec;

  public MediaCodecVideoRenderer(
      Context context,
      MediaCodecSelector mediaCodecSelector,
      long allowedJoiningTimeMs,
      boolean enableDecoderFallback,
      @Nullable Handler eventHandler,
      @Nullable VideoRendererEventListener eventListener,
      int maxDroppedFramesToNotify) {
    super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
    this.mediaCodecSelector = mediaCodecSelector;
    this.enableDecoderFallback = enableDecoderFallback;
  }

  @Override
  public String getName() {
    return "MediaCodecVideoRenderer";
  }

  @Override
  public int supportsFormat(Format format) {
    if (!MimeTypes.isVideo(format.sampleMimeType)) return C.FORMAT_UNSUPPORTED_TYPE;
    return decoders(format).isEmpty() ? C.FORMAT_UNSUPPORTED_SUBTYPE : C.FORMAT_HANDLED;
  }

  @Override
  protected String initDecoder(Format format) throws ExoPlaybackException {
    Exception failure = null;
    for (MediaCodecInfo decoder : decoders(format)) {
      MediaCodec created = null;
      try {
        created = MediaCodec.createByCodecName(decoder.name);
        created.configure(
            MediaFormat.createVideoFormat(format.sampleMimeType, format.width, format.height), null, null, 0);
        created.start();
        codec = created;
        return decoder.name;
      } catch (IOException | RuntimeException e) {
        if (created != null) created.release();
        failure = e;
        if (!enableDecoderFallback) break;
      }
    }
    throw createRendererException(failure, format, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
  }

  @Override
  protected void onDisabled() {
    if (codec != null) codec.release();
    codec = null;
    super.onDisabled();
  }

  private List<MediaCodecInfo> decoders(Format format) {
    return mediaCodecSelector.getDecoderInfos(format.sampleMimeType, false, false);
  }
}
