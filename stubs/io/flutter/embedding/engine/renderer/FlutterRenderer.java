// Stand-in for the Flutter engine's FlutterRenderer. There is no rasterizer: the host reports the
// first Flutter frame with onFirstFrame, and the renderer tells its display listeners. As the
// engine's texture registry it keeps the SurfaceTextures it hands out, by id, until released.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
  private final Set<FlutterUiDisplayListener> listeners = new CopyOnWriteArraySet<>();
  private final AtomicLong nextTextureId = new AtomicLong();
  private final Map<Long, SurfaceTexture> textures = new ConcurrentHashMap<>();
  private boolean displayingFlutterUi;

  @Override
  public SurfaceTextureEntry createSurfaceTexture() {
    long id = nextTextureId.getAndIncrement();
    SurfaceTexture texture = new SurfaceTexture(0);
    textures.put(id, texture);
    return new SurfaceTextureEntry() {
      @Override
      public SurfaceTexture surfaceTexture() {
        return texture;
      }

      @Override
      public long id() {
        return id;
      }

      @Override
      public void release() {
        if (textures.remove(id, texture)) texture.release();
      }
    };
  }

  public boolean isDisplayingFlutterUi() {
    return displayingFlutterUi;
  }

  public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
    listeners.add(listener);
    if (displayingFlutterUi) listener.onFlutterUiDisplayed();
  }

  public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
    listeners.remove(listener);
  }

  /** The engine drew its first frame. */
  public void onFirstFrame() {
    displayingFlutterUi = true;
    for (FlutterUiDisplayListener listener : listeners) listener.onFlutterUiDisplayed();
  }

}
