// Stand-in for the Flutter engine: its messenger (DartExecutor), renderer and plug-ins, and the
// activity that plug-ins are attached to. There is no Dart VM; see DartExecutor.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final FlutterRenderer renderer = new FlutterRenderer();
  private final Plugins plugins;
  private boolean destroyed;

  /**
   * The library's constructor also loads the native engine and registers the app's generated
   * plug-ins, but here the engine starts with no plug-ins, so each must be added.
   */
  public FlutterEngine(Context context) {
    plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this));
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public FlutterRenderer getRenderer() {
    return renderer;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  /** The host activity's side: attaches, detaches and feeds results to ActivityAware plug-ins. */
  public Plugins getActivityControlSurface() {
    return plugins;
  }

  public void destroy() {
    if (destroyed) return;
    plugins.detachFromActivity();
    plugins.removeAll();
    dartExecutor.destroy();
    destroyed = true;
  }

  public static final class Plugins implements PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private Binding activityBinding;
    private boolean detachedForConfigChange;

    Plugins(FlutterPlugin.FlutterPluginBinding pluginBinding) {
      this.pluginBinding = pluginBinding;
    }

    @Override
    public void add(FlutterPlugin plugin) {
      if (plugins.containsKey(plugin.getClass())) return;
      plugins.put(plugin.getClass(), plugin);
      plugin.onAttachedToEngine(pluginBinding);
      if (activityBinding != null && plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }

    private void remove(Class<? extends FlutterPlugin> pluginClass) {
      FlutterPlugin plugin = plugins.remove(pluginClass);
      if (plugin == null) return;
      if (activityBinding != null && plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
      plugin.onDetachedFromEngine(pluginBinding);
    }

    void removeAll() {
      for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(plugins.keySet())) remove(pluginClass);
    }

    /**
     * The library's attachToActivity takes an exclusive app component and a Lifecycle, not a bare
     * activity.
     */
    public void attachToActivity(Activity activity) {
      if (activityBinding != null) detachFromActivity();
      activityBinding = new Binding(activity);
      boolean reattach = detachedForConfigChange;
      detachedForConfigChange = false;
      for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
        if (!(plugin instanceof ActivityAware)) continue;
        if (reattach) {
          ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(activityBinding);
        } else {
          ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
      }
    }

    public void detachFromActivityForConfigChanges() {
      if (activityBinding == null) return;
      for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
        if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
      }
      activityBinding = null;
      detachedForConfigChange = true;
    }

    public void detachFromActivity() {
      if (activityBinding == null) return;
      for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
        if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
      }
      activityBinding = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      if (activityBinding == null) return false;
      boolean handled = false;
      for (ActivityResultListener listener : new ArrayList<>(activityBinding.resultListeners)) {
        handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
      }
      return handled;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (activityBinding == null) return false;
      boolean handled = false;
      for (RequestPermissionsResultListener listener : new ArrayList<>(activityBinding.permissionListeners)) {
        handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
      }
      return handled;
    }
  }

  private static final class Binding implements ActivityPluginBinding {
    private final Activity activity;
    final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    final List<ActivityResultListener> resultListeners = new ArrayList<>();

    Binding(Activity activity) {
      this.activity = activity;
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
      permissionListeners.add(listener);
    }

    @Override
    public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
      permissionListeners.remove(listener);
    }

    @Override
    public void addActivityResultListener(ActivityResultListener listener) {
      resultListeners.add(listener);
    }

    @Override
    public void removeActivityResultListener(ActivityResultListener listener) {
      resultListeners.remove(listener);
    }
  }
}
