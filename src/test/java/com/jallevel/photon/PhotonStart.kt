/*
 * Starts MainActivity on the application's engine and then sends one call to each channel the app
 * joins, printing every reply. It makes no assertions, so it fails only if activity setup throws
 * or a call throws or gets no answer within DartSide's default timeout.
 */
package com.jallevel.photon

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): Robolectric creates PhotonApplication, which starts the engine and
 * joins every channel, then MainActivity; this plays Dart's part and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class PhotonStart {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Identity (===) shows whether the activity reuses the engine the application started rather
    // than creating its own.
    println("MainActivity uses the application's engine: ${activity.flutterEngine === DartSide.engine}")
    val backupScope = mapOf("ownerKey" to "owner", "scopeToken" to "scope")
    // Each Triple is channel, method and arguments. bind comes before schedule because
    // BackupBackgroundTest shows that only a bound scope accepts schedules; earliestMs is one hour
    // (3,600,000 ms) ahead.
    val calls = listOf(
      Triple("cloud_drive/backup_background", "bind", backupScope),
      Triple(
        "cloud_drive/backup_background",
        "schedule",
        backupScope + ("earliestMs" to System.currentTimeMillis() + 3_600_000),
      ),
      Triple("photon/installed_channel", "read", null),
      Triple("photon/monitoring_native", "disable", null),
      Triple("com.jallevel.photon/app_installer", "canInstallPackages", null),
      Triple("cloud_drive/media_library", "getPermissionStatus", null),
      Triple("cloud_drive/media_library", "getNetworkType", null),
      Triple("cloud_drive/video_device_controls", "activate", mapOf("ownerId" to "start")),
      Triple(
        "better_player_plus/native_window",
        "ownerAvailability",
        mapOf("protocolVersion" to 2, "windowOwnerId" to "start", "operationId" to 1),
      ),
    )
    for ((channel, method, arguments) in calls) {
      // Calls run one at a time, each waiting for its answer; the reply prints through
      // Reply.toString.
      println("$channel $method -> ${DartSide.call(channel, method, arguments)}")
    }
  }
}
