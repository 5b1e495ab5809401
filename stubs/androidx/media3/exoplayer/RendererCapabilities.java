// Stand-in for media3's RendererCapabilities: how well a renderer handles a format (C.FORMAT_*).
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public interface RendererCapabilities {
  int supportsFormat(Format format);
}
