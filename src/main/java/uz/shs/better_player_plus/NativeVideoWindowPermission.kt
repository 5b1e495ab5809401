/*
 * Reports and checks the app-op that allows picture-in-picture, and opens system settings for it.
 * `availability` maps the state to "unsupported", "available" or "disabled". `openSettings` tries
 * a PiP settings screen first, then app details, and answers the result exactly once.
 */
package uz.shs.better_player_plus

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import io.flutter.plugin.common.MethodChannel

internal object NativeVideoWindowPermission {
  fun availability(activity: Activity?): String =
    if (!NativeVideoWindowBridge.supported(activity)) "unsupported"
    else if (allowed(activity!!)) "available" else "disabled"

  fun allowed(context: Context): Boolean {
    // False is returned below API 26, when AppOpsManager is missing, or on SecurityException. Only
    // MODE_ALLOWED counts, so a default or ignored mode reads as not allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    val appOps = context.getSystemService(AppOpsManager::class.java) ?: return false
    return try {
      @Suppress("DEPRECATION")
      appOps.checkOpNoThrow(
        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
        context.applicationInfo.uid,
        context.packageName,
      ) == AppOpsManager.MODE_ALLOWED
    } catch (error: SecurityException) {
      false
    }
  }

  fun openSettings(activity: Activity?, result: MethodChannel.Result) {
    if (activity == null) {
      result.error("pip_settings_unavailable", "请在系统应用设置中允许画中画", null)
      return
    }
    Toast.makeText(activity, "请开启画中画权限", Toast.LENGTH_LONG).show()
    val dataUri = Uri.parse("package:${activity.packageName}")
    // The first intent that starts gets success and returns; a RuntimeException moves on to the
    // next. If both fail, the error below is sent.
    listOf(
        Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS", dataUri),
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, dataUri),
      )
      .forEach { intent ->
        try {
          activity.startActivity(intent)
          result.success(null)
          return
        } catch (error: RuntimeException) {
        }
      }
    result.error("pip_settings_unavailable", "请在系统应用设置中允许画中画", null)
  }
}
