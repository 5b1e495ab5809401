// Stand-in for media3's VideoRendererEventListener: a video renderer's events, which the player
// passes on to its analytics and player listeners.
package androidx.media3.exoplayer.video;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

public interface VideoRendererEventListener {
  default void onVideoDecoderInitialized(
      String decoderName, long initializedTimestampMs, long initializationDurationMs) {}

  default void onVideoInputFormatChanged(
      Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {}

  default void onRenderedFirstFrame(Object output, long renderTimeMs) {}

  default void onVideoDisabled(DecoderCounters counters) {}
}
