// Stand-in for media3's TrackGroup: formats of one kind of track, typed by the first format.
package androidx.media3.common;

public final class TrackGroup {
  public final int length;
  public final int type;

  public TrackGroup(Format... formats) {
    length = formats.length;
    type = formats.length == 0 ? C.TRACK_TYPE_UNKNOWN : MimeTypes.getTrackType(formats[0].sampleMimeType);
  }
}
