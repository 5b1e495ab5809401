// Stand-in for media3's MediaCodecVideoRenderer: a video renderer on the platform's decoders. It
// handles a video format when the codec selector offers a decoder for its MIME type, and names
// the first one offered as its decoder. It decodes nothing (see DecoderVideoRenderer).
package androidx.media3.exoplayer.video;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import java.util.List;

public class MediaCodecVideoRenderer extends DecoderVideoRenderer {
  private final MediaCodecSelector mediaCodecSelector;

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
  protected String getDecoderName(Format format) {
    List<MediaCodecInfo> decoders = decoders(format);
    if (decoders.isEmpty()) throw new IllegalStateException("no decoder for " + format.sampleMimeType);
    return decoders.get(0).name;
  }

  private List<MediaCodecInfo> decoders(Format format) {
    return mediaCodecSelector.getDecoderInfos(format.sampleMimeType, false, false);
  }
}
