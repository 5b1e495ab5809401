// Stand-in for media3's RendererConfiguration: the configuration a renderer is enabled with.
package androidx.media3.exoplayer;

public final class RendererConfiguration {
  public static final RendererConfiguration DEFAULT = new RendererConfiguration();

  private RendererConfiguration() {}
}
