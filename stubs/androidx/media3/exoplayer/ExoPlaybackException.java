// Stand-in for media3's ExoPlaybackException: a playback error of a type. A renderer's error names
// the renderer's index and the format that it failed on.
package androidx.media3.exoplayer;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;

public final class ExoPlaybackException extends PlaybackException {
  public static final int TYPE_RENDERER = 1;

  public final int type;
  public final int rendererIndex;
  @Nullable public final Format rendererFormat;

  private ExoPlaybackException(
      String message, @Nullable Throwable cause, int errorCode, int rendererIndex, @Nullable Format rendererFormat) {
    super(message, cause, errorCode);
    this.type = TYPE_RENDERER;
    this.rendererIndex = rendererIndex;
    this.rendererFormat = rendererFormat;
  }

  public static ExoPlaybackException createForRenderer(
      @Nullable Throwable cause, String rendererName, int rendererIndex, @Nullable Format rendererFormat, int errorCode) {
    return new ExoPlaybackException(
        rendererName + " error, index=" + rendererIndex, cause, errorCode, rendererIndex, rendererFormat);
  }
}
