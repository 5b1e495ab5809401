// Stand-in for the Flutter engine's FlutterRenderer. There is no rasterizer: no Flutter frame is
// ever displayed, so its display listeners are never told. As the engine's texture registry it
// keeps the SurfaceTextures it hands out, by id, until released.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
  private final AtomicLong nextTextureId = new AtomicLong();
  private final Map<Long, SurfaceTexture> textures = new ConcurrentHashMap<>();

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

  public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {}

  public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {}
}
