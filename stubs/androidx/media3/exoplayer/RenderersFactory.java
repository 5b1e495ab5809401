// Stand-in for media3's RenderersFactory: builds a player's renderers. The stand-in player plays
// video only, so it hands over the video event listener alone.
package androidx.media3.exoplayer;

import android.os.Handler;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public interface RenderersFactory {
  Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener);
}
