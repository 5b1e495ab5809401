// Stand-in for media3's VideoFrameMetadataListener: told about each video frame before it renders.
package androidx.media3.exoplayer.video;

import android.media.MediaFormat;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;

public interface VideoFrameMetadataListener {
  void onVideoFrameAboutToBeRendered(
      long presentationTimeUs, long releaseTimeNs, Format format, @Nullable MediaFormat mediaFormat);
}
