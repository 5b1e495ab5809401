// Stand-in for media3's RendererCapabilities: how well a renderer handles a format (C.FORMAT_*).
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public interface RendererCapabilities {
  int FORMAT_SUPPORT_MASK = 0b111;

  /** The C.FORMAT_* part of what supportsFormat returns. */
  static int getFormatSupport(int supportFlags) {
    return supportFlags & FORMAT_SUPPORT_MASK;
  }

  int supportsFormat(Format format);
}
