// Stand-in for media3's HlsManifest: the media playlist an HLS window was loaded from.
package androidx.media3.exoplayer.hls;

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;

public final class HlsManifest {
  public final HlsMediaPlaylist mediaPlaylist;

  public HlsManifest(HlsMediaPlaylist mediaPlaylist) {
    this.mediaPlaylist = mediaPlaylist;
  }
}
