// Stand-in for Flutter's FlutterUiDisplayListener.
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
  void onFlutterUiDisplayed();

  void onFlutterUiNoLongerDisplayed();
}
