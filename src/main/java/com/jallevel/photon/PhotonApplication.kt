/*
 * Builds process-wide objects when the app starts: a backup scheduler, an InstalledChannel and a
 * SingleFlutterEngineOwner. The owner's setup callback attaches both channels and registers five
 * plugins on the new engine. startOnce runs here so the engine is already running before any
 * activity, and MainActivity's later startOnce call returns that same engine.
 */
package com.jallevel.photon

import android.app.Application
import com.dralera.background_downloader.BDPlugin
import com.jallevel.photon.backup.BackupBackgroundScheduler
import com.jallevel.photon.distribution.InstalledChannel
import com.jallevel.photon.installer.PhotonAppInstallerPlugin
import com.jallevel.photon.monitoring.PhotonMonitoringPlugin
import com.ralvivio.cloud_drive_media_library.MediaLibraryPlugin
import uz.shs.better_player_plus.BetterPlayerPlugin

/**
 * Creates the backup scheduler and starts the process-wide Flutter engine when the application
 * starts.
 */
class PhotonApplication : Application() {
  /**
   * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
   */
  lateinit var backupBackgroundScheduler: BackupBackgroundScheduler
    private set

  lateinit var flutterEngineOwner: SingleFlutterEngineOwner
    private set

  override fun onCreate() {
    super.onCreate()
    backupBackgroundScheduler = BackupBackgroundScheduler(this)
    // Created once outside the callback, so the owner attaches this same instance whenever it
    // starts an engine.
    val installedChannel = InstalledChannel(applicationContext)
    flutterEngineOwner =
      SingleFlutterEngineOwner(this) { engine ->
        // Register the bridge after the engine exists but before Dart can call into it.
        backupBackgroundScheduler.attach(engine.dartExecutor.binaryMessenger)
        installedChannel.attach(engine.dartExecutor.binaryMessenger)
        engine.plugins.add(PhotonMonitoringPlugin())
        engine.plugins.add(PhotonAppInstallerPlugin())
        engine.plugins.add(BDPlugin())
        engine.plugins.add(BetterPlayerPlugin())
        engine.plugins.add(MediaLibraryPlugin())
      }
    // If startup throws, the owner resets to Idle and the exception leaves onCreate, so a later
    // startOnce call starts over.
    flutterEngineOwner.startOnce()
  }
}
