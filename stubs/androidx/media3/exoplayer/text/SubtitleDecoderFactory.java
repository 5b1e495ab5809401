// Stand-in for media3's SubtitleDecoderFactory: which subtitle formats can be decoded. DEFAULT
// takes the text MIME types.
package androidx.media3.exoplayer.text;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

public interface SubtitleDecoderFactory {
  SubtitleDecoderFactory DEFAULT = format -> MimeTypes.isText(format.sampleMimeType);

  boolean supportsFormat(Format format);
}
