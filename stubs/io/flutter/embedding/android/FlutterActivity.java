// Stand-in for Flutter's FlutterActivity. It takes its engine from provideFlutterEngine (or makes
// its own), attaches the engine's ActivityAware plug-ins to itself, forwards activity and
// permission results, and detaches on destroy. It draws nothing: there is no FlutterView.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Unlike the library's activity, it passes no lifecycle, new-intent, user-leave-hint or
 * memory-trim events to the engine or its plug-ins.
 */
public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = provideFlutterEngine(this);
    if (flutterEngine == null) {
      flutterEngine = new FlutterEngine(this);
      flutterEngine.getDartExecutor().executeDartEntrypoint(
          io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint.createDefault());
    }
    flutterEngine.getActivityControlSurface().attachToActivity(this);
  }

  public FlutterEngine provideFlutterEngine(Context context) {
    return null;
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public boolean shouldDestroyEngineWithHost() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (flutterEngine != null) {
      flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (flutterEngine != null) {
      flutterEngine
          .getActivityControlSurface()
          .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onDestroy() {
    if (flutterEngine != null) {
      if (isChangingConfigurations()) {
        flutterEngine.getActivityControlSurface().detachFromActivityForConfigChanges();
      } else {
        flutterEngine.getActivityControlSurface().detachFromActivity();
      }
      if (shouldDestroyEngineWithHost()) flutterEngine.destroy();
      flutterEngine = null;
    }
    super.onDestroy();
  }
}
