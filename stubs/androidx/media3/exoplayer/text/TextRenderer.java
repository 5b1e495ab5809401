// Stand-in for media3's TextRenderer: a text renderer that decodes no subtitles. It handles the
// formats its decoder factory supports, keeps the renderer state (see BaseRenderer), is always
// ready, and ends once rendered with a final stream.
package androidx.media3.exoplayer.text;

import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.BaseRenderer;

public class TextRenderer extends BaseRenderer {
  private final TextOutput output;
  @Nullable private final Looper outputLooper;
  private final SubtitleDecoderFactory decoderFactory;
  private boolean ended;

  public TextRenderer(
      TextOutput output, @Nullable Looper outputLooper, SubtitleDecoderFactory decoderFactory) {
    super(C.TRACK_TYPE_TEXT);
    this.output = output;
    this.outputLooper = outputLooper;
    this.decoderFactory = decoderFactory;
  }

  @Override
  public String getName() {
    return "TextRenderer";
  }

  @Override
  public int supportsFormat(Format format) {
    if (decoderFactory.supportsFormat(format)) return C.FORMAT_HANDLED;
    return MimeTypes.isText(format.sampleMimeType) ? C.FORMAT_UNSUPPORTED_SUBTYPE : C.FORMAT_UNSUPPORTED_TYPE;
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) {
    ended = false;
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {
    if (isCurrentStreamFinal()) ended = true;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public boolean isEnded() {
    return ended;
  }
}
