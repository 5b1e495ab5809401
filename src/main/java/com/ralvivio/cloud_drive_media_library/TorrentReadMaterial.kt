/*
 * Copies a file named by a content or file URI into a private cache directory for a Flutter
 * method-channel caller, and returns the copy's path with a lease id that the caller releases
 * later. handle routes the three channel methods. prepare checks the arguments, registers a Read
 * under the caller's requestId and copies on a two-thread pool, then posts the reply on the main
 * thread. Each instance owns a randomly named session directory and holds a lock on its
 * .owner.lock file, so a later instance can sweep directories whose lock is free. dispose cancels
 * pending reads, waits for the pool, then deletes the leases and the directory.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class TorrentReadMaterial(private val context: Context) {
    private val sessions = File(context.cacheDir, "torrent_read_material")
    private val root = File(sessions, UUID.randomUUID().toString())
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newFixedThreadPool(2)
    /**
     * Pending copies keyed by the caller's requestId; entries are removed only in the main-thread
     * reply, so a cancel can reach a copy until its answer is sent.
     */
    private val requests = ConcurrentHashMap<String, Read>()
    /**
     * Finished copies keyed by leaseId; releaseRead or dispose deletes them.
     */
    private val leases = ConcurrentHashMap<String, File>()
    private val disposed = AtomicBoolean(false)
    /**
     * The owner file and its lock stay open for the whole instance life and are released only by
     * dispose, which tells sweeps from other instances that root is in use.
     */
    private val owner: RandomAccessFile
    private val ownerLock: FileLock

    init {
        // 会话目录创建和清理必须串行。
        val session = synchronized(SESSION_LOCK) { createSession() }
        owner = session.first
        ownerLock = session.second
    }

    private fun createSession(): Pair<RandomAccessFile, FileLock> {
        sessions.mkdirs()
        // The .sessions.lock file lock serializes processes, and SESSION_LOCK serializes threads
        // here, because a second FileChannel.lock on the same file in one JVM throws
        // OverlappingFileLockException instead of waiting.
        val sessionFile = RandomAccessFile(File(sessions, ".sessions.lock"), "rw")
        val sessionLock = sessionFile.channel.lock()
        try {
            // tryLock 成功代表 owner 文件关闭进程也已释放，此目录可以安全清理。
            sessions.listFiles()?.filter { it.isDirectory && it !in LIVE_ROOTS }?.forEach { previous ->
                try {
                    RandomAccessFile(File(previous, ".owner.lock"), "rw").use { file ->
                        val lock = try { file.channel.tryLock() } catch (_: OverlappingFileLockException) { null }
                        if (lock != null) try { previous.deleteRecursively() } finally { lock.release() }
                    }
                } catch (_: Exception) {
                    // 跳过无法打开或清理的旧会话目录。
                }
            }
            root.mkdirs()
            LIVE_ROOTS.add(root)
            val owned = RandomAccessFile(File(root, ".owner.lock"), "rw")
            return owned to owned.channel.lock()
        } finally {
            // Released in finally so a failed sweep or mkdirs never leaves the sessions lock held.
            sessionLock.release()
            sessionFile.close()
        }
    }

    /**
     * Returns false for a null or unknown method so the caller can route it elsewhere, and true
     * once this class owns the reply.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (call.method ?: return false) {
            "prepareRead" -> prepare(call, result)
            "releaseRead" -> {
                // A missing or unknown leaseId still answers success.
                call.argument<String>("leaseId")?.let { leases.remove(it)?.delete() }
                result.success(null)
            }
            "cancelRead" -> {
                // Only flags and interrupts the copy; the pending prepareRead reply carries
                // CANCELLED.
                call.argument<String>("requestId")?.let { requests[it]?.cancel() }
                result.success(null)
            }
            else -> return false
        }
        return true
    }

    private fun prepare(call: MethodCall, result: MethodChannel.Result) {
        if (disposed.get()) return result.error("CANCELLED", null, null)
        val requestId = call.argument<String>("requestId")
        val locator = call.argument<String>("locator")
        val maxBytes = call.argument<Number>("maxBytes")?.toLong()
        // maxBytes must lie in 1..MAXIMUM_BYTES, so 0 or 200 MiB is rejected.
        if (requestId.isNullOrBlank() || locator.isNullOrBlank() || maxBytes == null || maxBytes !in 1..MAXIMUM_BYTES) {
            return result.error("SOURCE_UNREADABLE", "文件暂不可读", null)
        }
        val read = Read()
        // Pending reads and unreleased leases together are capped at 16, and a duplicate requestId
        // is refused without replacing the first Read.
        if (requests.size + leases.size >= 16 || requests.putIfAbsent(requestId, read) != null) {
            return result.error("SOURCE_UNREADABLE", "文件准备繁忙，请稍后重试", null)
        }

        worker.execute {
            var code = "SOURCE_UNREADABLE"
            var error: Throwable? = null
            val leaseId = UUID.randomUUID().toString()
            // The copy is written as .partial and renamed to .torrent only after every check
            // passes, so a leased path never points at a half-written file.
            val temp = File(root, "$leaseId.partial")
            val fixed = File(root, "$leaseId.torrent")
            var copied = 0L
            var finalMetadata: Pair<Long?, Long?> = null to null
            try {
                val uri = Uri.parse(locator)
                val before = metadata(uri, read.signal)
                // A known size over the limit fails before any byte is copied.
                if (before.first?.let { it > maxBytes } == true) throw PickerMediaFailure("SOURCE_TOO_LARGE")
                val input: InputStream = when (uri.scheme) {
                    "content" -> {
                        val descriptor = context.contentResolver.openAssetFileDescriptor(uri, "r", read.signal)
                            ?: throw FileNotFoundException()
                        // 创建输入流失败时关闭描述符。
                        val stream = try {
                            descriptor.createInputStream()
                        } catch (exception: Throwable) {
                            descriptor.close()
                            throw exception
                        }
                        // Publishing the stream lets cancel() close it from another thread and
                        // unblock a pending read.
                        stream.also { read.input = it }
                    }
                    "file" -> FileInputStream(File(requireNotNull(uri.path))).also { read.input = it }
                    else -> throw PickerMediaFailure("SOURCE_UNREADABLE")
                }
                input.use { source ->
                    FileOutputStream(temp).use { sink ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            if (read.cancelled.get()) throw PickerMediaFailure("CANCELLED")
                            val count = source.read(buffer)
                            if (count < 0) break
                            if (count == 0) continue
                            copied += count
                            // The limit is enforced on bytes actually read, since the provider may
                            // report no size: with maxBytes 100 KiB, the second 64 KiB chunk makes
                            // copied 131072, above 102400, and fails before it is written.
                            if (copied > maxBytes) throw PickerMediaFailure("SOURCE_TOO_LARGE")
                            sink.write(buffer, 0, count)
                        }
                        // Flushes the data to disk before the rename publishes it.
                        sink.fd.sync()
                    }
                }
                read.input = null
                if (read.cancelled.get() || disposed.get()) throw PickerMediaFailure("CANCELLED")
                val after = metadata(uri, read.signal)
                // An unknown value on either side counts as a match: before size 1000, copied
                // 1000, after size null passes, while a modified time moving from 5 to 6 gives
                // SOURCE_CHANGED.
                val sizeMatches = before.first?.let { it == copied } ?: true
                val knownSizeStable = before.first == null || after.first == null || before.first == after.first
                val knownModifiedStable = before.second == null || after.second == null || before.second == after.second
                if (!sizeMatches || !knownSizeStable || !knownModifiedStable) throw PickerMediaFailure("SOURCE_CHANGED")
                if (!temp.renameTo(fixed)) throw PickerMediaFailure("SOURCE_UNREADABLE")
                // Registered on the worker, so dispose finds the lease after awaiting termination.
                leases[leaseId] = fixed
                finalMetadata = after
            } catch (exception: Throwable) {
                error = exception
            } finally {
                runCatching { read.input?.close() }
                read.input = null
                // After a successful rename this delete finds nothing; on failure it removes the
                // partial copy.
                temp.delete()
            }

            if (error == null) {
                main.post {
                    requests.remove(requestId, read)
                    // A cancel or dispose that lands after the copy finished but before this runs
                    // still deletes the new lease and answers CANCELLED.
                    if (read.cancelled.get() || disposed.get()) {
                        leases.remove(leaseId)?.delete()
                        return@post result.error("CANCELLED", null, null)
                    }
                    result.success(
                        mapOf(
                            "path" to fixed.path,
                            "sizeBytes" to copied,
                            "leaseId" to leaseId,
                            "modifiedAtMs" to finalMetadata.second,
                        )
                    )
                }
            } else {
                fixed.delete()
                leases.remove(leaseId)
                // PickerMediaFailure keeps its own code, FileNotFoundException becomes
                // SOURCE_NOT_FOUND and anything else stays SOURCE_UNREADABLE; a set cancel flag
                // then overrides all of them, since closing the stream surfaces as an ordinary I/O
                // error.
                when (error) {
                    is PickerMediaFailure -> code = error.code
                    is FileNotFoundException -> code = "SOURCE_NOT_FOUND"
                }
                if (read.cancelled.get()) code = "CANCELLED"
                val finalCode = code
                main.post {
                    requests.remove(requestId, read)
                    result.error(finalCode, if (finalCode == "SOURCE_NOT_FOUND") "文件不存在" else "文件暂不可读", null)
                }
            }
        }
    }

    /**
     * Returns size and last-modified time, each null when unknown; file URIs read the filesystem,
     * and content URIs query the provider with the read's cancellation signal.
     */
    private fun metadata(uri: Uri, signal: CancellationSignal): Pair<Long?, Long?> {
        signal.throwIfCanceled()
        if (uri.scheme == "file") {
            val file = File(requireNotNull(uri.path))
            if (!file.exists()) throw FileNotFoundException()
            return file.length() to file.lastModified()
        }
        if (uri.scheme != "content") throw PickerMediaFailure("SOURCE_UNREADABLE")
        return try {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED),
                null, null, null, signal,
            )?.use {
                if (!it.moveToFirst()) return null.to(null)
                it.readColumn(OpenableColumns.SIZE) to
                    it.readColumn(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
            } ?: (null to null)
        } catch (_: UnsupportedOperationException) {
            null to null
        } catch (_: IllegalArgumentException) {
            null to null
        }
    }

    private fun Cursor.readColumn(name: String): Long? {
        val column = getColumnIndex(name)
        // Negative values are treated as unknown.
        return if (column < 0 || isNull(column)) null else getLong(column).takeIf { it >= 0L }
    }

    fun dispose() {
        // The compare-and-set makes repeated calls no-ops.
        if (!disposed.compareAndSet(false, true)) return
        requests.values.forEach { it.cancel() }
        // Queued and running copies still execute but see their cancel flag and end as CANCELLED.
        worker.shutdown()
        // Cleanup waits for the pool on a daemon thread, so the caller is not blocked.
        Thread({
            worker.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
            leases.values.forEach(File::delete)
            leases.clear()
            // Uses the same two-level locking as createSession, so a sweep cannot run while root
            // is deleted and its owner lock released.
            synchronized(SESSION_LOCK) {
                RandomAccessFile(File(sessions, ".sessions.lock"), "rw").use { file ->
                    file.channel.lock().use {
                        root.deleteRecursively()
                        LIVE_ROOTS.remove(root)
                        ownerLock.release()
                        owner.close()
                    }
                }
            }
        }, "torrent-read-cleanup").apply { isDaemon = true }.start()
    }

    /**
     * State shared between the channel thread that cancels and the worker that copies.
     */
    private class Read {
        val cancelled = AtomicBoolean(false)
        @Volatile var input: InputStream? = null
        val signal = CancellationSignal()

        fun cancel() {
            cancelled.set(true)
            signal.cancel()
            // Closing the stream can break a worker blocked in read().
            runCatching { input?.close() }
        }
    }

    companion object {
        const val BUFFER_SIZE = 64 * 1024
        /**
         * 128 MiB is 134217728 bytes, the largest maxBytes accepted.
         */
        const val MAXIMUM_BYTES = 128L * 1024 * 1024
        private val SESSION_LOCK = Any()
        /**
         * Roots of this process's live instances, guarded by SESSION_LOCK. The sweep skips them:
         * closing a file it opened on their owner lock would drop this process's lock on it.
         */
        private val LIVE_ROOTS = mutableSetOf<File>()
    }
}
