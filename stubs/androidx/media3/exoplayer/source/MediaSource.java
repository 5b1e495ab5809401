// Stand-in for media3's MediaSource: media the player prepares. It decodes nothing: it presents its
// timeline and the formats of its tracks, or the error that kept it from reading them.
package androidx.media3.exoplayer.source;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import java.io.IOException;
import java.util.List;

public interface MediaSource {
  /** Names one period of a timeline by its uid. */
  final class MediaPeriodId {
    public final Object periodUid;

    public MediaPeriodId(Object periodUid) {
      this.periodUid = periodUid;
    }
  }

  /** The timeline of the media, or null if the source could not be read. */
  @Nullable
  Timeline getInitialTimeline();

  /** The formats of the media's tracks (stand-in: the real player reads them from its periods). */
  List<Format> getTrackFormats();

  default void maybeThrowSourceInfoRefreshError() throws IOException {}
}
