// Stand-in for media3's MediaCodecInfo: one platform decoder and the MIME type it was listed for.
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
  public final String name;
  public final String mimeType;

  public MediaCodecInfo(String name, String mimeType) {
    this.name = name;
    this.mimeType = mimeType;
  }
}
