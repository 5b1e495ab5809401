// Stand-in for media3's AnalyticsListener: the video events a player reports, each with the time,
// timeline, media period and playback position at which it happened.
package androidx.media3.exoplayer.analytics;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.source.MediaSource;

public interface AnalyticsListener {
  /**
   * EventTime here keeps only the timeline, media period and playback position; media3's EventTime
   * also carries the realtime, window index and current-timeline fields.
   */
  final class EventTime {
    public final Timeline timeline;
    @Nullable public final MediaSource.MediaPeriodId mediaPeriodId;
    public final long eventPlaybackPositionMs;

    public EventTime(
        Timeline timeline,
        @Nullable MediaSource.MediaPeriodId mediaPeriodId,
        long eventPlaybackPositionMs) {
      this.timeline = timeline;
      this.mediaPeriodId = mediaPeriodId;
      this.eventPlaybackPositionMs = eventPlaybackPositionMs;
    }
  }

  default void onVideoDecoderInitialized(
      EventTime eventTime,
      String decoderName,
      long initializedTimestampMs,
      long initializationDurationMs) {}

  default void onVideoInputFormatChanged(
      EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {}

  default void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {}

  default void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {}

  default void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {}
}
