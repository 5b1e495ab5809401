// Stand-in for media3's Util: content types of file extensions and their manifest MIME types.
package androidx.media3.common.util;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import java.util.Locale;

public final class Util {
  private Util() {}

  public static int inferContentTypeForExtension(String fileExtension) {
    switch (fileExtension.toLowerCase(Locale.ROOT)) {
      case "mpd":
        return C.TYPE_DASH;
      case "m3u8":
        return C.TYPE_HLS;
      case "ism":
      case "isml":
        return C.TYPE_SS;
      default:
        return C.TYPE_OTHER;
    }
  }

  /** The manifest MIME type of an adaptive content type, or null for other content. */
  @Nullable
  public static String getAdaptiveMimeTypeForContentType(int contentType) {
    switch (contentType) {
      case C.TYPE_DASH:
        return MimeTypes.APPLICATION_MPD;
      case C.TYPE_HLS:
        return MimeTypes.APPLICATION_M3U8;
      case C.TYPE_SS:
        return MimeTypes.APPLICATION_SS;
      default:
        return null;
    }
  }
}
