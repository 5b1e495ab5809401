// Stand-in for the FFmpeg video renderer (native FFmpeg decoders, not available here): a software
// video renderer that handles every video format and decodes nothing (see DecoderVideoRenderer).
// Its decoder is named "ffmpeg" followed by the format's MIME subtype.
package io.github.dordatec.nextlib.media3ext.ffdecoder;

import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.video.DecoderVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public class FfmpegVideoRenderer extends DecoderVideoRenderer {
  public FfmpegVideoRenderer(
      long allowedJoiningTimeMs,
      @Nullable Handler eventHandler,
      @Nullable VideoRendererEventListener eventListener,
      int maxDroppedFramesToNotify) {
    super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
  }

  @Override
  public String getName() {
    return "FfmpegVideoRenderer";
  }

  @Override
  public int supportsFormat(Format format) {
    return MimeTypes.isVideo(format.sampleMimeType) ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_TYPE;
  }

  @Override
  protected String initDecoder(Format format) {
    String mimeType = format.sampleMimeType;
    return "ffmpeg-" + mimeType.substring(mimeType.indexOf('/') + 1);
  }
}
