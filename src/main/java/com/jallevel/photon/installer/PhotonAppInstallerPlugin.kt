/*
 * Serves a Flutter method channel that checks a downloaded APK against this app's package name, a
 * requested version code and a SHA-256 digest of its signing certificate. It also reports and
 * opens the unknown-sources permission screen, and hands a checked APK to the system installer.
 * The channel and a single-thread executor are created on engine attach and released on detach,
 * while the Activity reference follows the activity lifecycle callbacks. Verification runs on the
 * executor; the other calls run inline and turn exceptions into channel error codes. Both
 * verifying and opening send the path through UpdateApkFile.resolve, which limits it to the
 * external "update" directory.
 */
package com.jallevel.photon.installer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Opens an app's own APK through the Android system package installer. */
class PhotonAppInstallerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /**
   * Set in onAttachedToEngine, so any method that reads it before engine attach throws.
   */
  private lateinit var context: Context
  private var channel: MethodChannel? = null
  private var activity: Activity? = null
  /**
   * A single thread means verify requests run one at a time in arrival order; null after detach.
   */
  private var archiveExecutor: ExecutorService? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    archiveExecutor = Executors.newSingleThreadExecutor()
    channel = MethodChannel(
      binding.binaryMessenger,
      "com.jallevel.photon/app_installer",
    ).also { it.setMethodCallHandler(this) }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel?.setMethodCallHandler(null)
    channel = null
    // shutdown still runs verifications already queued but rejects new submissions.
    archiveExecutor?.shutdown()
    archiveExecutor = null
    activity = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  /**
   * While detached for a configuration change, openApk and openInstallPermissionSettings fail with
   * UNAVAILABLE until reattachment.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // The specific catches come before Exception. Failed require checks here and in UpdateApkFile
    // become INVALID_APK, and a missing Activity or storage becomes UNAVAILABLE.
    try {
      when (call.method) {
        "verifyApk" -> verifyApkAsync(call, result)
        "canInstallPackages" -> result.success(canInstallPackages())
        "openInstallPermissionSettings" -> {
          openPermissionSettings(requireActivity())
          result.success(null)
        }
        "openApk" -> {
          val apkPath = call.argument<String>("apkPath")
          require(!apkPath.isNullOrBlank()) { "apkPath is required" }
          // Permission is checked before the path is resolved, so without permission even a bad
          // path reports INSTALL_PERMISSION_DENIED.
          if (!canInstallPackages()) {
            result.error("INSTALL_PERMISSION_DENIED", "Installation permission is unavailable", null)
            return
          }
          openApk(requireActivity(), apkPath)
          result.success(null)
        }
        else -> result.notImplemented()
      }
    } catch (_: ActivityNotFoundException) {
      result.error("ACTIVITY_NOT_FOUND", "No system activity can handle this action", null)
    } catch (error: IllegalArgumentException) {
      result.error("INVALID_APK", error.message, null)
    } catch (_: SecurityException) {
      result.error("SECURITY_ERROR", "The system denied this action", null)
    } catch (error: IllegalStateException) {
      result.error("UNAVAILABLE", error.message, null)
    } catch (_: Exception) {
      result.error("INSTALLER_ERROR", "Unable to perform the installer action", null)
    }
  }

  private fun verifyApkAsync(call: MethodCall, result: MethodChannel.Result) {
    // Thrown before anything is queued, inside onMethodCall's try, so a detached plugin answers
    // UNAVAILABLE.
    val executor = archiveExecutor ?: throw IllegalStateException("Installer is detached")
    val appContext = context
    executor.execute {
      try {
        // A missing or unreadable file makes resolve throw, which reports APK_VERIFICATION_FAILED
        // rather than false.
        result.success(verifyApk(appContext, call))
      } catch (_: Exception) {
        result.error("APK_VERIFICATION_FAILED", "Unable to verify APK", null)
      }
    }
  }

  private fun verifyApk(appContext: Context, call: MethodCall): Boolean {
    val apkPath = call.argument<String>("apkPath") ?: return false
    val expectedPackage = call.argument<String>("packageName") ?: return false
    val expectedVersionCode = call.argument<Int>("versionCode") ?: return false
    val expectedSigningHashHex = call.argument<String>("certificateSha256") ?: return false
    // These checks run before the file is touched. The package must be this app's own, the version
    // positive, and the hash exactly 64 hex characters, which is 32 bytes.
    if (
      expectedPackage != appContext.packageName ||
      expectedVersionCode <= 0 ||
      !Regex("[0-9a-fA-F]{64}").matches(expectedSigningHashHex)
    ) {
      return false
    }
    val apkFile = UpdateApkFile.resolve(
      appContext.getExternalFilesDir(null) ?: return false,
      apkPath,
    )
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }
    val packageInfo = appContext.packageManager.getPackageArchiveInfo(apkFile.path, flags)
      ?: return false
    if (packageInfo.packageName != expectedPackage) return false

    val actualVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      packageInfo.versionCode.toLong()
    }
    // The Int argument is widened and compared to the full long version code, so an APK with a
    // nonzero major part never matches.
    if (actualVersionCode != expectedVersionCode.toLong()) return false

    // A null signingInfo or signatures array yields false.
    val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.signingInfo?.apkContentsSigners
    } else {
      @Suppress("DEPRECATION") packageInfo.signatures
    } ?: return false
    // Only a single signer is accepted; signing history is not considered.
    val signer = signers.singleOrNull() ?: return false
    // The digest covers the certificate's encoded bytes, the same form as the expected hex string.
    val actualHash = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
    // Pairs become bytes. For example, "0a" gives 10 and "FF" gives 255, which toByte turns into
    // -1; the regex guarantees 32 pairs.
    val expectedHash = expectedSigningHashHex.chunked(2)
      .map { it.toInt(16).toByte() }
      .toByteArray()
    return MessageDigest.isEqual(actualHash, expectedHash)
  }

  private fun canInstallPackages(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From O on, this is the per-app install permission; earlier versions read a global setting,
      // and an unset value of 0 counts as not allowed.
      context.packageManager.canRequestPackageInstalls()
    } else {
      @Suppress("DEPRECATION")
      Settings.Secure.getInt(
        context.contentResolver,
        Settings.Secure.INSTALL_NON_MARKET_APPS,
        0,
      ) == 1
    }

  private fun requireActivity(): Activity =
    activity?.takeIf { !it.isFinishing && !it.isDestroyed }
      ?: throw IllegalStateException("An attached foreground Activity is required")

  private fun openPermissionSettings(activity: Activity) {
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
      )
    } else {
      Intent(Settings.ACTION_SECURITY_SETTINGS)
    }
    try {
      activity.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
      activity.startActivity(Intent(Settings.ACTION_SETTINGS))
    }
  }

  private fun openApk(activity: Activity, apkPath: String) {
    // getUriForFile throws IllegalArgumentException when no provider with this authority covers
    // the file, which is reported as INVALID_APK.
    val contentUri = FileProvider.getUriForFile(
      context,
      "${context.packageName}.photon_app_installer.fileprovider",
      UpdateApkFile.resolve(
        context.getExternalFilesDir(null)
          ?: throw IllegalStateException("External app storage is unavailable"),
        apkPath,
      ),
    )
    activity.startActivity(
      Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(contentUri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI is also placed in ClipData, which the read-permission flag covers as well as the
        // data URI.
        clipData = ClipData.newRawUri("APK", contentUri)
      },
    )
  }
}
