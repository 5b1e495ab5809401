// Stand-in for media3's TrackGroup: formats of one kind of track, typed by the first format.
package androidx.media3.common;

public final class TrackGroup {
  public final int length;
  public final int type;
  private final Format[] formats;

  public TrackGroup(Format... formats) {
    this.formats = formats;
    length = formats.length;
    type = formats.length == 0 ? C.TRACK_TYPE_UNKNOWN : MimeTypes.getTrackType(formats[0].sampleMimeType);
  }

  public Format getFormat(int index) {
    return formats[index];
  }
}
