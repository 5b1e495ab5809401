/*
 * Deletes cached monitoring files: clear removes a whole tree, while removeExpired recurses
 * through directories and deletes only files last modified before cutoff, leaving the directories
 * themselves in place.
 */
package com.jallevel.photon.monitoring

import java.io.File

internal object NativeMonitoringCache {
    fun clear(root: File) {
        root.deleteRecursively()
    }

    fun removeExpired(file: File, cutoff: Long) {
        if (!file.exists()) return
        if (file.isDirectory) {
            file.listFiles()?.forEach { child ->
                removeExpired(child, cutoff)
            }
        } else if (file.lastModified() < cutoff) {
            file.delete()
        }
    }
}
