// Stand-in for media3's MediaItem: a URI to play, with the MIME type of its container or manifest.
package androidx.media3.common;

import android.net.Uri;
import androidx.annotation.Nullable;

/**
 * Holds just a URI and MIME type, lacking the media id, metadata and equals of media3's MediaItem.
 */
public final class MediaItem {
  public static final class LocalConfiguration {
    public final Uri uri;
    @Nullable public final String mimeType;

    LocalConfiguration(Uri uri, @Nullable String mimeType) {
      this.uri = uri;
      this.mimeType = mimeType;
    }
  }

  @Nullable public final LocalConfiguration localConfiguration;

  private MediaItem(@Nullable LocalConfiguration localConfiguration) {
    this.localConfiguration = localConfiguration;
  }

  public static final class Builder {
    @Nullable private Uri uri;
    @Nullable private String mimeType;

    public Builder setUri(@Nullable Uri uri) {
      this.uri = uri;
      return this;
    }

    public Builder setMimeType(@Nullable String mimeType) {
      this.mimeType = mimeType;
      return this;
    }

    public MediaItem build() {
      return new MediaItem(uri == null ? null : new LocalConfiguration(uri, mimeType));
    }
  }
}
