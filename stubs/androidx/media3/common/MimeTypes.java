// Stand-in for media3's MimeTypes: the adaptive manifest types and the track type of a MIME type.
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class MimeTypes {
  public static final String APPLICATION_MPD = "application/dash+xml";
  public static final String APPLICATION_M3U8 = "application/x-mpegURL";
  public static final String APPLICATION_SS = "application/vnd.ms-sstr+xml";

  private MimeTypes() {}

  public static boolean isVideo(@Nullable String mimeType) {
    return "video".equals(topLevelType(mimeType));
  }

  public static boolean isText(@Nullable String mimeType) {
    return "text".equals(topLevelType(mimeType))
        || "application/x-subrip".equals(mimeType)
        || "application/ttml+xml".equals(mimeType);
  }

  /**
   * Image and metadata MIME types give C.TRACK_TYPE_UNKNOWN here, unlike media3, which gives them
   * their own track types.
   */
  public static int getTrackType(@Nullable String mimeType) {
    if (isVideo(mimeType)) return C.TRACK_TYPE_VIDEO;
    if ("audio".equals(topLevelType(mimeType))) return C.TRACK_TYPE_AUDIO;
    if (isText(mimeType)) return C.TRACK_TYPE_TEXT;
    return C.TRACK_TYPE_UNKNOWN;
  }

  @Nullable
  private static String topLevelType(@Nullable String mimeType) {
    if (mimeType == null) return null;
    int slash = mimeType.indexOf('/');
    return slash < 0 ? null : mimeType.substring(0, slash);
  }
}
