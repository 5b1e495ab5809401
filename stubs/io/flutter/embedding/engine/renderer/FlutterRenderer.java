// Stand-in for the Flutter engine's FlutterRenderer. There is no rasterizer: the host reports the
// first Flutter frame with onFirstFrame, and the renderer tells its display listeners.
package io.flutter.embedding.engine.renderer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FlutterRenderer {
  private final Set<FlutterUiDisplayListener> listeners = new CopyOnWriteArraySet<>();
  private boolean displayingFlutterUi;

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
