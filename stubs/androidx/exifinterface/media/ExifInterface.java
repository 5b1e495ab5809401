// Stand-in for androidx.exifinterface's ExifInterface: reads the EXIF tags of a file or stream by
// handing on to the framework's android.media.ExifInterface.
package androidx.exifinterface.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ExifInterface {
  public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;

  public static final int ORIENTATION_NORMAL = android.media.ExifInterface.ORIENTATION_NORMAL;
  public static final int ORIENTATION_FLIP_HORIZONTAL =
      android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
  public static final int ORIENTATION_ROTATE_180 = android.media.ExifInterface.ORIENTATION_ROTATE_180;
  public static final int ORIENTATION_FLIP_VERTICAL = android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL;
  public static final int ORIENTATION_TRANSPOSE = android.media.ExifInterface.ORIENTATION_TRANSPOSE;
  public static final int ORIENTATION_ROTATE_90 = android.media.ExifInterface.ORIENTATION_ROTATE_90;
  public static final int ORIENTATION_TRANSVERSE = android.media.ExifInterface.ORIENTATION_TRANSVERSE;
  public static final int ORIENTATION_ROTATE_270 = android.media.ExifInterface.ORIENTATION_ROTATE_270;

  private final android.media.ExifInterface exif;

  public ExifInterface(File file) throws IOException {
    // The framework's File constructor needs API 29; the path one works on every supported level.
    exif = new android.media.ExifInterface(file.getAbsolutePath());
  }

  public ExifInterface(InputStream inputStream) throws IOException {
    exif = new android.media.ExifInterface(inputStream);
  }

  public int getAttributeInt(String tag, int defaultValue) {
    return exif.getAttributeInt(tag, defaultValue);
  }
}
