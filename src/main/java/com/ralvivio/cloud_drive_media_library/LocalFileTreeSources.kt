/*
 * Serves a Flutter method channel that returns the storage root as a file locator and produces
 * small image and video thumbnails for files under that root. Calls are admitted on the calling
 * thread under `lock`, which applies owner closure, a queue cap and a lease cap. They then run on
 * a two-thread pool and post their reply back to the main looper. Each thumbnail reply carries a
 * lease id tied to its owner; releasing a lease or closing an owner hands the id to the shared
 * cache and eventually drops the owner's cancellation signal. `dispose` cancels every owner and
 * releases every lease.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.OperationCanceledException
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The root and the access check are injectable; by default the root is external storage and access
 * means `shared.broadGranted()`.
 */
class LocalFileTreeSources(
  context: Context,
  messenger: BinaryMessenger,
  private val shared: LocalTorrentSources,
  private val rootProvider: () -> File = { Environment.getExternalStorageDirectory() },
  private val hasBroadAccess: () -> Boolean = { shared.broadGranted() },
) : MethodChannel.MethodCallHandler {
  companion object {
    private val sharedCaches = mutableMapOf<String, PickerThumbnailCache>()
    // Striped locks so the same thumbnail key is produced by one thread at a time.
    private val cacheLocks = Array(16) { Any() }
    /**
     * Counted per instance across all owners, including leases whose thumbnail is still being
     * produced.
     */
    private const val MAX_LEASES = 64

    @Synchronized
    private fun cacheFor(directory: File): PickerThumbnailCache = sharedCaches.getOrPut(directory.canonicalPath) {
      // Remove leftover .partial files before reusing the directory.
      directory.listFiles()?.filter { it.extension == "partial" }?.forEach { it.delete() }
      PickerThumbnailCache(directory, 8L * 1024 * 1024).also { it.release("startup") }
    }
  }

  private val channel = MethodChannel(messenger, "cloud_drive/local_file_tree")
  private val main = Handler(Looper.getMainLooper())
  private val worker = Executors.newFixedThreadPool(2)
  // One signal per owner, shared by all of that owner's in-flight calls, so a single cancel stops
  // them together.
  private val owners = ConcurrentHashMap<String, CancellationSignal>()
  // Maps lease id to owner id from admission until `release`.
  private val leases = ConcurrentHashMap<String, String>()
  // Insertion-ordered and capped at 128 entries, with the oldest evicted first; guarded by `lock`.
  private val closedOwners = linkedSetOf<String>()
  private val lock = Any()
  // Incremented under `lock` at admission and decremented in the worker's `finally`, so it counts
  // calls admitted but not yet finished.
  private val queued = AtomicInteger()
  private val disposed = AtomicBoolean(false)
  private val cache = cacheFor(File(context.cacheDir, "local_file_tree_thumbnails"))

  init {
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (disposed.get()) { result.error("CANCELLED", null, null); return }
    @Suppress("UNCHECKED_CAST")
    val args = call.arguments as? Map<String, Any?> ?: emptyMap()
    val owner = args["ownerId"] as? String
    // Every method, including both release calls, needs a non-empty owner id.
    if (owner.isNullOrEmpty()) { result.error("LOCAL_SOURCE_UNSUPPORTED", null, null); return }

    if (call.method == "releaseThumbnail") {
      val lease = args["leaseId"] as? String
      // Only the owning caller can release a lease; unknown or foreign ids are ignored but still
      // answered with success.
      if (lease != null && leases[lease] == owner) release(lease)
      result.success(null)
      return
    } else if (call.method == "releaseOwner") {
      synchronized(lock) {
        closedOwners += owner
        while (closedOwners.size > 128) closedOwners.remove(closedOwners.first())
        owners[owner]?.cancel()
        // A closed owner's signal stays in `owners` while it still holds leases; the last
        // `release` removes it.
        removeClosedOwnerIfUnused(owner)
      }
      result.success(null)
      return
    } else if (call.method == "getRoot" || call.method == "thumbnail") {
      val signal: CancellationSignal
      val leaseId: String?
      synchronized(lock) {
        if (owner in closedOwners) { result.error("CANCELLED", null, null); return }
        // For example, a 33rd concurrent call, or a 65th outstanding lease, gets a temporary error
        // instead of queueing.
        if (queued.get() >= 32 || (call.method == "thumbnail" && leases.size >= MAX_LEASES)) {
          result.error("LOCAL_IO_TEMPORARY", null, null)
          return
        }
        // If an owner was evicted from `closedOwners` while its leases kept its canceled signal
        // here, new calls reuse that canceled signal and fail with CANCELLED.
        signal = owners.getOrPut(owner) { CancellationSignal() }
        // The lease is created before the work runs, so the lease cap also limits thumbnails still
        // being generated.
        leaseId = if (call.method == "thumbnail") UUID.randomUUID().toString().also { leases[it] = owner } else null
        queued.incrementAndGet()
      }
      worker.execute {
        try {
          checkAccess(signal)
          val value = when (call.method) {
            "getRoot" -> mapOf("locator" to Uri.fromFile(rootProvider().canonicalFile).toString(), "name" to "手机存储")
            else -> thumbnail(args, signal, requireNotNull(leaseId))
          }
          // A null thumbnail means an unsupported file type; its lease is freed at once and null
          // is sent.
          if (value == null && leaseId != null) release(leaseId)
          // Access is checked again on the main thread because the owner may have closed, or the
          // instance disposed, after the worker finished; the lease is then freed instead of
          // handing out the path.
          main.post { try { checkAccess(signal); result.success(value) } catch (error: Exception) { if (leaseId != null) release(leaseId); failure(result, error) } }
        } catch (error: Exception) {
          if (leaseId != null) release(leaseId)
          main.post { failure(result, error) }
        } finally { queued.decrementAndGet() }
      }
      return
    }
    result.notImplemented()
  }

  private fun failure(result: MethodChannel.Result, error: Exception) {
    // Disposal wins over every other cause. A cache queue-full failure becomes a temporary error,
    // and a `SecurityException` is reported as a lost permission only when broad access is
    // actually gone.
    val code = when {
      disposed.get() || error is OperationCanceledException -> "CANCELLED"
      error is PickerMediaFailure -> if (error.code == "PICKER_THUMBNAIL_QUEUE_FULL") "LOCAL_IO_TEMPORARY" else error.code
      error is SecurityException -> if (hasBroadAccess()) "LOCAL_FILE_UNAVAILABLE" else "LOCAL_PERMISSION_LOST"
      error is FileNotFoundException -> "LOCAL_FILE_MISSING"
      else -> "LOCAL_IO_TEMPORARY"
    }
    result.error(code, null, null)
  }

  // Runs at each stage of the work, so disposal, owner cancellation or lost permission stops it at
  // the next checkpoint.
  private fun checkAccess(signal: CancellationSignal) {
    if (disposed.get()) throw OperationCanceledException()
    signal.throwIfCanceled()
    if (!hasBroadAccess()) throw SecurityException("All-files access unavailable")
  }

  private fun resolve(locator: String): File {
    val uri = Uri.parse(locator)
    // Only `file:` URIs with an empty authority, a path, and no query or fragment are accepted.
    if (uri.scheme != "file" || !uri.authority.isNullOrEmpty() || uri.path.isNullOrEmpty() || uri.query != null || uri.fragment != null) throw PickerMediaFailure("LOCAL_SOURCE_UNSUPPORTED")
    val absolute = File(uri.path!!).absoluteFile
    val file = absolute.canonicalFile
    val root = rootProvider().canonicalFile
    // The absolute path must equal the canonical one, so symlinks and `..` segments are rejected.
    // The trailing slash makes the prefix check exact: with root `/storage/emulated/0`,
    // `/storage/emulated/01/x` fails.
    if (absolute != file || (file != root && !file.path.startsWith("${root.path}/"))) throw PickerMediaFailure("LOCAL_SOURCE_UNSUPPORTED")
    return file
  }

  private fun thumbnail(args: Map<String, Any?>, signal: CancellationSignal, leaseId: String): Map<String, Any?>? {
    val file = resolve(args["locator"] as? String ?: throw PickerMediaFailure("LOCAL_SOURCE_UNSUPPORTED"))
    if (!file.exists()) throw FileNotFoundException()
    if (!file.isFile) throw PickerMediaFailure("LOCAL_SOURCE_UNSUPPORTED")
    if (!file.canRead()) throw SecurityException()
    val expectedIdentity = args["identityKey"] as? String
    val expectedSize = (args["sizeBytes"] as? Number)?.toLong()
    val expectedModified = (args["modifiedAtMs"] as? Number)?.toLong()
    val currentSize = file.length()
    val currentModified = file.lastModified()
    val modifiedVerified = args["preciseVersionVerified"] == true
    // Each expectation the caller supplies must match; because `&&` binds tighter than `||`, the
    // size check applies only when a size was given, while the modified-time check always runs.
    if (expectedIdentity != null && expectedIdentity != shared.identity(Uri.fromFile(file))) throw PickerMediaFailure("LOCAL_FILE_CHANGED")
    if (expectedSize != null && expectedSize != currentSize || !LocalFileVersionValidation.matchesModifiedAt(expectedModified, currentModified, modifiedVerified)) throw PickerMediaFailure("LOCAL_FILE_CHANGED")
    // Defaults to 96 and is clamped to 32..256, so 500 becomes 256 and 10 becomes 32.
    val size = ((args["size"] as? Number)?.toInt() ?: 96).coerceIn(32, 256)
    // The type comes from the extension only, not from the file's contents.
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT)) ?: return null
    if (!mime.startsWith("image/") && !mime.startsWith("video/")) return null
    // NUL separators keep fields apart; a change in path, time, length or requested size gives a
    // new key.
    val key = "${file.path}\u0000${expectedModified ?: currentModified}\u0000$currentSize\u0000$size"
    // The mask makes the hash non-negative: a hash of -5 becomes 2147483643, and that modulo 16
    // picks stripe 11.
    val thumbnailFile = synchronized(cacheLocks[(key.hashCode() and Int.MAX_VALUE) % cacheLocks.size]) {
      checkAccess(signal)
      // On a cache miss the bitmap is generated, stored under the lease, then recycled whether or
      // not the store succeeded.
      cache.cached(key, leaseId) ?: createThumbnail(file, mime, size, signal)?.let { bitmap ->
        try {
          checkAccess(signal)
          cache.store(key, leaseId, bitmap)
        } finally {
          bitmap.recycle()
        }
      }
    } ?: return null
    checkAccess(signal)
    // The file is checked again after decoding, so a file changed during thumbnail generation is
    // reported as changed.
    if (file.length() != currentSize || file.lastModified() != currentModified) throw PickerMediaFailure("LOCAL_FILE_CHANGED")
    // Cached files over 256 KiB (262144 bytes) are refused.
    if (thumbnailFile.length() > 262144L) throw PickerMediaFailure("LOCAL_IO_TEMPORARY")
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(thumbnailFile.path, bounds)
    // Only the bounds are decoded; 1..256 matches the upper clamp on `size`.
    if (bounds.outWidth !in 1..256 || bounds.outHeight !in 1..256) throw PickerMediaFailure("LOCAL_IO_TEMPORARY")
    return mapOf("path" to thumbnailFile.canonicalPath, "leaseId" to leaseId, "width" to bounds.outWidth, "height" to bounds.outHeight)
  }

  private fun createThumbnail(file: File, mime: String, size: Int, signal: CancellationSignal): Bitmap? {
    val created = when {
      // On Android Q and later, `ThumbnailUtils` takes the cancellation signal; older versions
      // fall back to a manual decode or the deprecated MINI_KIND video frame.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mime.startsWith("image/") -> ThumbnailUtils.createImageThumbnail(file, android.util.Size(size, size), signal)
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> ThumbnailUtils.createVideoThumbnail(file, android.util.Size(size, size), signal)
      mime.startsWith("image/") -> legacyImage(file, size)
      else -> @Suppress("DEPRECATION") ThumbnailUtils.createVideoThumbnail(file.path, MediaStore.Images.Thumbnails.MINI_KIND)
    } ?: return null
    return try {
      checkAccess(signal)
      if (created.width <= size && created.height <= size) created else {
        // The image is fit inside a square of `size` pixels: 400x300 at size 96 gives ratio
        // min(0.24, 0.32) = 0.24, which yields 96x72.
        val ratio = minOf(size / created.width.toFloat(), size / created.height.toFloat())
        Bitmap.createScaledBitmap(created, (created.width * ratio).toInt().coerceAtLeast(1), (created.height * ratio).toInt().coerceAtLeast(1), true).also {
          // `createScaledBitmap` may return the same instance, so the source is recycled only when
          // a new bitmap was made.
          if (it !== created) created.recycle()
        }
      }
    } catch (error: Exception) {
      created.recycle()
      throw error
    }
  }

  private fun legacyImage(file: File, size: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // The sample doubles until the longest side divided by it is at most twice `size`: 4000 px at
    // size 96 stops at 32, since 4000/16 = 250 > 192 but 4000/32 = 125.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > size * 2) sample *= 2
    val source = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
      inSampleSize = sample
      // RGB_565 uses two bytes per pixel and drops alpha.
      inPreferredConfig = Bitmap.Config.RGB_565
    }) ?: return null
    // An unreadable EXIF block is treated as normal orientation.
    val orientation = try {
      androidx.exifinterface.media.ExifInterface(file).getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL)
    } catch (_: Exception) { androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL }
    val matrix = Matrix()
    when (orientation) {
      androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
      androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
      androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
      androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
      androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
      androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
      androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
    }
    if (matrix.isIdentity) return source
    return try {
      Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).also { if (it !== source) source.recycle() }
    } catch (error: Exception) {
      source.recycle()
      throw error
    }
  }

  // The cache is told about the id even when the lease was already gone; the owner cleanup runs
  // only when this call actually removed the lease.
  private fun release(leaseId: String) {
    val owner = leases.remove(leaseId)
    cache.release(leaseId)
    if (owner != null) synchronized(lock) { removeClosedOwnerIfUnused(owner) }
  }

  private fun removeClosedOwnerIfUnused(owner: String) {
    if (owner in closedOwners && leases.values.none { it == owner }) owners.remove(owner)
  }

  fun dispose() {
    // The compare-and-set makes repeat calls no-ops.
    if (!disposed.compareAndSet(false, true)) return
    channel.setMethodCallHandler(null)
    // Signals are canceled before leases are released, so running tasks fail at their next
    // `checkAccess` instead of storing new thumbnails.
    owners.values.forEach(CancellationSignal::cancel)
    // Releases work from a snapshot of the ids, because `release` removes entries from `leases`.
    leases.keys.toList().forEach(::release)
    owners.clear()
    synchronized(lock) { closedOwners.clear() }
    // Tasks already queued still run, but the `disposed` flag makes each one fail with CANCELLED.
    worker.shutdown()
  }
}
