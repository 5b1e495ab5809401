package com.ralvivio.cloud_drive_media_library;

import android.graphics.ImageDecoder;
import android.util.Size;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's image decoder reads streams and buffers, but lacks the file-descriptor entry point
 * that files, content URIs and thumbnails reach on API 35, and the sampled size that thumbnails
 * ask for. This one reads the descriptor as a stream and samples like the platform (rounding up).
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFdImageDecoder extends ShadowImageDecoder {
  private static final Map<Long, Size> sizes = new ConcurrentHashMap<>();

  @Implementation
  protected static ImageDecoder nCreate(
      FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) throws IOException {
    ImageDecoder decoder =
        ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
    long pointer = ReflectionHelpers.getField(decoder, "mNativePtr");
    sizes.put(pointer, new Size(ReflectionHelpers.<Integer>getField(decoder, "mWidth"), ReflectionHelpers.<Integer>getField(decoder, "mHeight")));
    return decoder;
  }

  @Implementation
  protected static Size nGetSampledSize(long nativePtr, int sampleSize) {
    Size size = sizes.get(nativePtr);
    if (size == null) throw new UnsupportedOperationException();
    return new Size(
        (size.getWidth() + sampleSize - 1) / sampleSize, (size.getHeight() + sampleSize - 1) / sampleSize);
  }
}
