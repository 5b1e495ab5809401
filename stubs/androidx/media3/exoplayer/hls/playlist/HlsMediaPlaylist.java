// Stand-in for media3's HlsMediaPlaylist: its segments (start relative to the playlist, duration)
// and whether it has an end tag (the playlist is complete).
package androidx.media3.exoplayer.hls.playlist;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist {
  public static final class Segment {
    public final long relativeStartTimeUs;
    public final long durationUs;

    public Segment(long relativeStartTimeUs, long durationUs) {
      this.relativeStartTimeUs = relativeStartTimeUs;
      this.durationUs = durationUs;
    }
  }

  public final List<Segment> segments;
  public final boolean hasEndTag;

  public HlsMediaPlaylist(List<Segment> segments, boolean hasEndTag) {
    this.segments = Collections.unmodifiableList(segments);
    this.hasEndTag = hasEndTag;
  }
}
