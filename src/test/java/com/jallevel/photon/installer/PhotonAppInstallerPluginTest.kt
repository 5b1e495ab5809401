/*
 * Checks the installer channel against a real signed APK copied into the app's external update
 * directory. verifyApk answers false when the package, version or certificate differs, and gives
 * an APK_VERIFICATION_FAILED error when the file is outside that directory. The install-permission
 * tests read the intents the plugin starts from the activity built here.
 */
package com.jallevel.photon.installer

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.jallevel.photon.DartSide
import com.jallevel.photon.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.jar.JarFile

@RunWith(RobolectricTestRunner::class)
class PhotonAppInstallerPluginTest {
  private val channel = "com.jallevel.photon/app_installer"
  private val context = DartSide.application
  /**
   * The activity is built when the test class is constructed so that intents the plugin starts can
   * be read from its shadow.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * The copy sits under update/, the directory that both the verification path check and the
   * FileProvider URI in openApk depend on.
   */
  private val apk = File(context.getExternalFilesDir(null), "update/update.apk").apply {
    parentFile!!.mkdirs()
    writeBytes(PhotonAppInstallerPluginTest::class.java.getResourceAsStream("/installer/update.apk")!!.readBytes())
  }
  private val expected = mapOf(
    "apkPath" to apk.path,
    "packageName" to "com.jallevel.photon",
    "versionCode" to 7,
    "certificateSha256" to "dcbf1d2c2f8c6828e70e48a02ac1a34b026d5a3d9fa364111e1f16f6137d1135",
  )

  /**
   * Robolectric parses the APK's manifest but cannot collect signatures, so the package manager is
   * handed the parsed archive together with the signer of the APK's own v1 signature, as the JDK
   * verifies it.
   */
  private fun registerArchive() {
    val info = context.packageManager.getPackageArchiveInfo(apk.path, 0)!!
    val certificate = JarFile(apk, true).use { jar ->
      val entry = jar.getJarEntry("AndroidManifest.xml")
      // The JDK fills in codeSigners only after the entry has been read to the end, so the bytes
      // are read and then discarded.
      jar.getInputStream(entry).use { it.readBytes() }
      // The first certificate in the path is the signer's own; single() fails if the entry has
      // more than one signer.
      entry.codeSigners.single().signerCertPath.certificates.first()
    }
    info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate.encoded))) }
    // The archive info is registered under the canonical path.
    shadowOf(context.packageManager).setPackageArchiveInfo(apk.canonicalPath, info)
  }

  @Test
  fun verifyApkChecksPackageVersionAndCertificate() {
    registerArchive()
    assertEquals(true, DartSide.call(channel, "verifyApk", expected).value)
    // Changing any one expected field turns the answer to false rather than an error.
    assertEquals(false, DartSide.call(channel, "verifyApk", expected + ("versionCode" to 8)).value)
    assertEquals(false, DartSide.call(channel, "verifyApk", expected + ("packageName" to "com.other")).value)
    // Sixty-four zeros have the form of a SHA-256 hex digest but match nothing.
    assertEquals(false, DartSide.call(channel, "verifyApk", expected + ("certificateSha256" to "0".repeat(64))).value)
    val outside = File(context.getExternalFilesDir(null), "update.apk").apply { writeBytes(apk.readBytes()) }
    // The same bytes outside update/ fail with an error, not false.
    assertEquals("APK_VERIFICATION_FAILED", DartSide.call(channel, "verifyApk", expected + ("apkPath" to outside.path)).errorCode)
  }

  @Test
  fun installPermissionAndSettings() {
    // Without install permission, canInstallPackages is false and openApk fails with
    // INSTALL_PERMISSION_DENIED before starting anything.
    shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
    assertEquals(false, DartSide.call(channel, "canInstallPackages").value)
    assertEquals("INSTALL_PERMISSION_DENIED", DartSide.call(channel, "openApk", mapOf("apkPath" to apk.path)).errorCode)

    // The settings call answers null and starts the unknown-sources screen for this package.
    assertEquals(null, DartSide.call(channel, "openInstallPermissionSettings").value)
    val settings = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.jallevel.photon", settings.dataString)
    assertTrue(DartSide.call(channel, "unknown").notImplemented)
  }

  @Test
  fun openApkViewsTheProvidersContentUri() {
    shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, DartSide.call(channel, "canInstallPackages").value)
    assertEquals(null, DartSide.call(channel, "openApk", mapOf("apkPath" to apk.path)).value)
    val view = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("application/vnd.android.package-archive", view.type)
    // The file is served as a content URI under the provider's authority with its path below
    // update/, and read permission is granted.
    assertEquals("content://com.jallevel.photon.photon_app_installer.fileprovider/update/update.apk", view.dataString)
    assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // A path that is not absolute is rejected as INVALID_APK.
    assertEquals("INVALID_APK", DartSide.call(channel, "openApk", mapOf("apkPath" to "relative.apk")).errorCode)
  }
}
