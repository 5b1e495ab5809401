// Stand-in for Flutter's FlutterPlugin and its engine binding.
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /**
   * The library's binding also offers the engine, a platform-view registry and asset lookups.
   */
  class FlutterPluginBinding {
    private final Context applicationContext;
    private final FlutterEngine flutterEngine;

    public FlutterPluginBinding(Context applicationContext, FlutterEngine flutterEngine) {
      this.applicationContext = applicationContext;
      this.flutterEngine = flutterEngine;
    }

    public Context getApplicationContext() {
      return applicationContext;
    }

    public BinaryMessenger getBinaryMessenger() {
      return flutterEngine.getDartExecutor();
    }

    /** The engine's renderer, which registers the textures. */
    public TextureRegistry getTextureRegistry() {
      return flutterEngine.getRenderer();
    }
  }
}
