// Stand-in for media3's PlayerId: identifies the player a renderer belongs to.
package androidx.media3.exoplayer.analytics;

public final class PlayerId {
  public static final PlayerId UNSET = new PlayerId();

  private PlayerId() {}
}
