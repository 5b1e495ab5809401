/*
 * Keeps a size-bounded directory of JPEG thumbnails, each named by the SHA-256 hex of its key.
 * Lookups and stores record a lease from request id to file path, and leased files are never
 * evicted by trim or removed by delete. release and clearLeases drop leases and then trim back
 * under maxBytes. Every public method is synchronized on the instance, so the lease map and
 * directory scans do not interleave within one cache.
 */
package com.ralvivio.cloud_drive_media_library

import android.graphics.Bitmap
import java.io.File
import java.security.MessageDigest

internal class PickerThumbnailCache(
    private val directory: File,
    private val maxBytes: Long = 64L * 1024 * 1024,
) {
    /**
     * Maps each request id to one canonical path; a later call with the same request id replaces
     * its earlier lease.
     */
    private val leases = mutableMapOf<String, String>()

    @Synchronized
    fun cached(key: String, requestId: String): File? {
        val file = File(directory, "${digest(key)}.jpg")
        // Empty files count as misses; touching lastModified marks the file as recently used for
        // trim's ordering.
        return if (file.isFile && file.length() > 0) {
            file.setLastModified(System.currentTimeMillis())
            leases[requestId] = file.canonicalPath
            file
        } else {
            null
        }
    }

    @Synchronized
    fun store(key: String, requestId: String, bitmap: Bitmap): File {
        cached(key, requestId)?.let { return it }
        if (!directory.exists() && !directory.mkdirs()) {
            throw PickerMediaFailure("IO_TEMPORARY")
        }
        val target = File(directory, "${digest(key)}.jpg")
        // The .partial extension keeps the temporary file out of trim's jpg scan; the finally
        // block removes it after a failure, when it may still exist.
        val temporary = File(directory, "${digest(requestId)}.partial")
        try {
            temporary.outputStream().use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)) {
                    throw PickerMediaFailure("EXPORT_FAILED")
                }
            }
            // Makes room for the new file's size while excluding the target itself; if room cannot
            // be made, QUEUE_FULL is thrown and the temporary file is removed.
            trim(temporary.length(), target)
            if (!temporary.renameTo(target)) throw PickerMediaFailure("IO_TEMPORARY")
            target.setLastModified(System.currentTimeMillis())
            leases[requestId] = target.canonicalPath
            return target
        } finally {
            temporary.delete()
        }
    }

    @Synchronized
    fun release(requestId: String) {
        leases.remove(requestId)
        // With the lease gone the file may be evicted; this can still throw if the leased files
        // alone exceed maxBytes.
        trim(0, null)
    }

    @Synchronized
    fun delete(path: String) {
        // Canonical paths limit deletion to direct .jpg children of the directory and match the
        // canonical form stored in leases.
        val candidate = File(path).canonicalFile
        if (candidate.parentFile == directory.canonicalFile && candidate.extension == "jpg") {
            if (!leases.values.contains(candidate.path)) candidate.delete()
        }
    }

    @Synchronized
    fun clearLeases() {
        leases.clear()
        trim(0, null)
    }

    // Evicts the least recently used, unleased thumbnails until `required` more bytes fit.
    private fun trim(required: Long, replacing: File?) {
        val files = directory.listFiles()
            ?.filter { it.isFile && it.extension == "jpg" }
            ?: emptyList()
        var total = files.sumOf { it.length() }
        files
            .sortedBy { it.lastModified() }
            .forEach { file ->
                if (total + required <= maxBytes) return
                if (file == replacing || leases.values.contains(file.canonicalPath)) return@forEach
                val size = file.length()
                if (file.delete()) total -= size
            }
        if (total + required > maxBytes) throw PickerMediaFailure("PICKER_THUMBNAIL_QUEUE_FULL")
    }

    companion object {
        /**
         * Produces 64 lowercase hex characters, used as file names for both keys and request ids.
         */
        fun digest(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
