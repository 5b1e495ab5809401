package com.ralvivio.cloud_drive_media_library

import android.app.AppOpsManager
import android.os.Process
import com.jallevel.photon.DartSide
import com.jallevel.photon.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Starts MainActivity, which gives the registered plug-in its activity binding. */
internal fun startMainActivity(allFilesAccess: Boolean = false): MainActivity {
  // A device always has a primary external volume, which the all-files check reads.
  ShadowEnvironment.addExternalDir("primary")
  setAllFilesAccess(allFilesAccess)
  return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

internal fun setAllFilesAccess(granted: Boolean) {
  val app = DartSide.application
  shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
    AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName,
    if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
  )
}

@Suppress("UNCHECKED_CAST")
internal val Any?.map get() = this as Map<String, Any?>

/** Writes a real PNG of the given size, which the platform decoders read. */
internal fun writePng(file: File, width: Int, height: Int): File = file.also {
  it.parentFile?.mkdirs()
  ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
}
