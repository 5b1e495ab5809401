package com.jallevel.photon.installer

import java.io.File

/** Resolves a requested APK path to a readable file inside the app's external update directory. */
object UpdateApkFile {
  fun resolve(externalFilesDir: File, apkPath: String): File {
    val updateDir = File(externalFilesDir, "update").canonicalFile
    val requestedFile = File(apkPath)
    require(requestedFile.isAbsolute) { "APK path must be absolute" }

    // Canonicalizing resolves ".." segments and symlinks before the containment check.
    val apkFile = requestedFile.canonicalFile
    // The trailing separator rejects siblings such as "update2/" and the directory itself.
    require(apkFile.path.startsWith(updateDir.path + File.separator)) {
      "APK must be inside the app's external update directory"
    }
    require(
      apkFile.isFile &&
          apkFile.canRead() &&
          apkFile.extension.equals("apk", ignoreCase = true),
    ) { "APK must be an existing readable .apk file" }
    return apkFile
  }
}
