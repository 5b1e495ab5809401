// Stand-in for androidx.core's ActivityCompat: the runtime-permission calls that callers use,
// handed on to the framework's Activity methods.
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {
  private ActivityCompat() {}

  public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
    return activity.shouldShowRequestPermissionRationale(permission);
  }

  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    activity.requestPermissions(permissions, requestCode);
  }
}
