package com.ralvivio.cloud_drive_media_library

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The native file scan behind `scanPage` and `cancelScan` on the owner's channel. A scan walks one
 * root from `listRoots` (a storage directory or a granted document tree) breadth first and answers
 * each page with the owner's descriptors of the files that match the collection.
 */
internal class LocalFileSources(
    private val context: Context,
    // Pages are answered through the owner's channel, so no channel of its own is opened.
    @Suppress("UNUSED_PARAMETER") messenger: BinaryMessenger,
    private val owner: LocalTorrentSources,
) {
    private val main = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val scans = ConcurrentHashMap<String, Scan>()

    fun handleLegacyScan(call: MethodCall, result: MethodChannel.Result) {
        val scanId = call.argument<String>("scanId")
        if (scanId.isNullOrEmpty()) return result.error("LOCAL_SOURCE_UNSUPPORTED", null, null)
        if (call.method == "cancelScan") {
            // A page in progress sees the flag between directories and answers CANCELLED.
            scans.remove(scanId)?.cancelled?.set(true)
            return result.success(null)
        }
        val rootId = call.argument<String>("rootId")
        if (rootId.isNullOrEmpty()) return result.error("LOCAL_SOURCE_UNSUPPORTED", null, null)
        val collection = call.argument<String>("collection") ?: "torrents"
        val limit = (call.argument<Number>("limit")?.toInt() ?: DEFAULT_PAGE).coerceIn(1, MAX_PAGE)
        // The scan is registered here, before the page is queued, so a cancelScan sent right after
        // scanPage still reaches it. Later pages of the same scanId continue where it stopped.
        val scan = scans.getOrPut(scanId) { Scan(rootId, collection) }
        executor.execute {
            try {
                val items = page(scan, limit)
                val done = scan.done
                if (done) scans.remove(scanId, scan)
                main.post { result.success(mapOf("items" to items, "done" to done)) }
            } catch (error: Exception) {
                scans.remove(scanId, scan)
                val code = when (error) {
                    is PickerMediaFailure -> error.code
                    is SecurityException -> "LOCAL_PERMISSION_LOST"
                    else -> "LOCAL_IO_ERROR"
                }
                main.post { result.error(code, "无法扫描所选目录，请重试", null) }
            }
        }
    }

    fun dispose() {
        scans.values.forEach { it.cancelled.set(true) }
        scans.clear()
        executor.shutdown()
    }

    private fun page(scan: Scan, limit: Int): List<Map<String, Any?>> {
        if (!scan.started) {
            // The root must still be listed and readable, which rechecks all-files access and the
            // persisted tree grant; a root that is not has lost its access.
            val root = owner.listedRoots().firstOrNull { it["id"] == scan.rootId }
            if (root?.get("readable") != true) throw SecurityException("Root is not readable")
            val uri = Uri.parse(scan.rootId)
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                val directory = File(requireNotNull(uri.path))
                scan.visited += directory.canonicalPath
                scan.directories.addLast(directory)
            } else {
                scan.directories.addLast(DocumentsContract.getTreeDocumentId(uri))
            }
            scan.started = true
        }
        while (scan.found.size < limit && scan.directories.isNotEmpty()) {
            if (scan.cancelled.get()) throw PickerMediaFailure("CANCELLED")
            when (val directory = scan.directories.removeFirst()) {
                is File -> listDirectory(scan, directory)
                else -> listTree(scan, directory as String)
            }
        }
        if (scan.cancelled.get()) throw PickerMediaFailure("CANCELLED")
        val items = List(minOf(limit, scan.found.size)) { scan.found.removeFirst() }
        scan.done = scan.found.isEmpty() && scan.directories.isEmpty()
        return items
    }

    private fun listDirectory(scan: Scan, directory: File) {
        directory.listFiles()?.sortedBy { it.name }?.forEach { child ->
            if (child.isDirectory) {
                // Canonical paths keep a symbolic link from walking a directory twice.
                if (scan.visited.add(child.canonicalPath)) scan.directories.addLast(child)
            } else if (child.isFile && matches(child.name, scan.collection)) {
                // Files under a storage root are read through broad access, so they carry no grant.
                scan.found.addLast(owner.descriptor(Uri.fromFile(child), child.name, null, knownSize = child.length()))
            }
        }
    }

    private fun listTree(scan: Scan, documentId: String) {
        val tree = Uri.parse(scan.rootId)
        context.contentResolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId),
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0) ?: continue
                val name = cursor.getString(1) ?: continue
                if (cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                    scan.directories.addLast(id)
                } else if (matches(name, scan.collection)) {
                    // Documents are read through the tree's persisted grant.
                    val uri = DocumentsContract.buildDocumentUriUsingTree(tree, id)
                    val size = if (cursor.isNull(3)) null else cursor.getLong(3)
                    scan.found.addLast(owner.descriptor(uri, name, scan.rootId, knownSize = size))
                }
            }
        }
    }

    /** The walk state of one scanId; only the scan thread touches it, except the cancel flag. */
    private class Scan(val rootId: String, val collection: String) {
        val cancelled = AtomicBoolean(false)
        var started = false
        var done = false
        // Directories still to list: a File under a storage root, or a document id in a tree.
        val directories = ArrayDeque<Any>()
        val visited = mutableSetOf<String>()
        val found = ArrayDeque<Map<String, Any?>>()
    }

    companion object {
        private const val DEFAULT_PAGE = 100
        private const val MAX_PAGE = 500

        /** Whether a file name belongs to a collection; `torrents` holds `.torrent` files. */
        fun matches(name: String, collection: String): Boolean = when (collection) {
            "torrents" -> name.endsWith(".torrent", ignoreCase = true)
            else -> false
        }
    }
}
