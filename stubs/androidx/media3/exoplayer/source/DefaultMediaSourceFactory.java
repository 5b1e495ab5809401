// Stand-in for media3's DefaultMediaSourceFactory: makes the source of a media item. A progressive
// item is read through the platform's MediaExtractor (track formats and duration) when the player
// first asks; adaptive manifests (DASH, HLS, SmoothStreaming) are not read, so such a source has
// an unknown duration and no tracks.
package androidx.media3.exoplayer.source;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Timeline;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DefaultMediaSourceFactory {
  private final Context context;

  public DefaultMediaSourceFactory(Context context) {
    this.context = context.getApplicationContext();
  }

  public MediaSource createMediaSource(MediaItem mediaItem) {
    // A missing local configuration gives IllegalArgumentException here; media3's factory fails it
    // through checkNotNull, a NullPointerException.
    if (mediaItem.localConfiguration == null) throw new IllegalArgumentException("media item has no URI");
    return new ItemSource(context, mediaItem.localConfiguration);
  }

  private static final class ItemSource implements MediaSource {
    private final Context context;
    private final MediaItem.LocalConfiguration configuration;
    @Nullable private Timeline timeline;
    private List<Format> formats = Collections.emptyList();
    @Nullable private IOException error;

    ItemSource(Context context, MediaItem.LocalConfiguration configuration) {
      this.context = context;
      this.configuration = configuration;
    }

    @Nullable
    @Override
    public Timeline getInitialTimeline() {
      read();
      return timeline;
    }

    @Override
    public List<Format> getTrackFormats() {
      read();
      return formats;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
      read();
      if (error != null) throw error;
    }

    private void read() {
      if (timeline != null || error != null) return;
      String mimeType = configuration.mimeType;
      // HLS, DASH and SmoothStreaming items get a timeline of unknown duration, a null manifest
      // and no track formats, where media3 loads their manifests.
      if (MimeTypes.APPLICATION_M3U8.equals(mimeType)
          || MimeTypes.APPLICATION_MPD.equals(mimeType)
          || MimeTypes.APPLICATION_SS.equals(mimeType)) {
        timeline = new SinglePeriodTimeline(C.TIME_UNSET, null);
        return;
      }
      MediaExtractor extractor = new MediaExtractor();
      try {
        // The media is read synchronously on whichever thread first asks, through the platform's
        // MediaExtractor; media3 loads progressive media on its own loader thread with its own
        // extractors.
        extractor.setDataSource(context, configuration.uri, null);
        List<Format> read = new ArrayList<>();
        long durationUs = C.TIME_UNSET;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
          MediaFormat format = extractor.getTrackFormat(i);
          read.add(
              new Format.Builder()
                  .setSampleMimeType(format.getString(MediaFormat.KEY_MIME))
                  .setWidth(integer(format, MediaFormat.KEY_WIDTH))
                  .setHeight(integer(format, MediaFormat.KEY_HEIGHT))
                  .setFrameRate(format.containsKey(MediaFormat.KEY_FRAME_RATE)
                      ? format.getNumber(MediaFormat.KEY_FRAME_RATE).floatValue() : Format.NO_VALUE)
                  .setAverageBitrate(integer(format, MediaFormat.KEY_BIT_RATE))
                  .build());
          if (format.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
          }
        }
        formats = Collections.unmodifiableList(read);
        timeline = new SinglePeriodTimeline(durationUs, null);
      } catch (IOException e) {
        error = e;
      } finally {
        extractor.release();
      }
    }

    private static int integer(MediaFormat format, String key) {
      return format.containsKey(key) ? format.getInteger(key) : Format.NO_VALUE;
    }
  }
}
