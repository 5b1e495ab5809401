/*
 * Bridges Flutter method and event channels to Android picker media work: permissions, source
 * preparation, thumbnails, image previews, image queries and metadata. Slow calls go through
 * runRequest, which records a Request under its requestId, runs the work on one of two bounded
 * pools and posts the reply to the main thread. The Request's replied flag allows at most one
 * reply. Cancel, invalidate and dispose calls cancel the shared CancellationSignal and release
 * cache leases held under the same id. Errors become string codes in fail, and preparation
 * progress goes out through the current event sink.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.Context
import android.media.ThumbnailUtils
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OperationCanceledException
import android.provider.MediaStore
import android.util.Size
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class PickerMediaChannel(
    private val context: Context,
    messenger: BinaryMessenger,
    private val permissions: MediaPermissionGate,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private val main = Handler(Looper.getMainLooper())
    private val methods = MethodChannel(messenger, "cloud_drive/picker_media")
    private val events = EventChannel(messenger, "cloud_drive/picker_media/events")
    private val resolver = PickerMediaResolver(context.contentResolver)
    private val cache = PickerThumbnailCache(File(context.cacheDir, "picker_media_thumbnails"))
    private val imageCache = PickerImagePreviewCache(File(context.cacheDir, "picker_media_image_previews"))
    private val images = PickerImagePreviews(context.contentResolver, resolver, imageCache)
    private val imageQueries = PickerImageQuery(context.contentResolver)
    /**
     * General pool of three threads with a 32-slot queue. AbortPolicy makes a full queue throw
     * RejectedExecutionException, which runRequest turns into PICKER_THUMBNAIL_QUEUE_FULL.
     */
    private val executor = ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(32), java.util.concurrent.ThreadPoolExecutor.AbortPolicy())
    /**
     * Previews get their own pool of two threads with four queued slots, so they never wait behind
     * the general queue. Overflow reports PICKER_PREVIEW_BUSY.
     */
    private val imageExecutor = ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(4), java.util.concurrent.ThreadPoolExecutor.AbortPolicy())
    /**
     * In-flight requests keyed by requestId. Entries leave on the main thread when the reply is
     * posted, so cancel calls only reach work that has not replied yet.
     */
    private val requests = ConcurrentHashMap<String, Request>()
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Volatile because worker threads read it in runRequest while dispose sets it.
     */
    @Volatile private var disposed = false

    init {
        methods.setMethodCallHandler(this)
        events.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Arguments that are not a map fall back to an empty map, so any required key then fails
        // with UNSUPPORTED.
        val arguments = call.arguments as? Map<String, Any?> ?: emptyMap()
        try {
            // After dispose every call is refused with CANCELLED, including plain status queries.
            if (disposed) throw PickerMediaFailure("CANCELLED")
            when (call.method) {
                "pickerPermissionStatus" -> result.success(permissions.pickerStatus())
                "pickerRequestPermission" -> permissions.requestPickerPermission(filter(arguments)) { result.success(it) }
                "pickerPresentLimited" -> permissions.presentPickerLimitedLibraryPicker(filter(arguments)) { result.success(null) }
                "pickerOpenSettings" -> { permissions.openSystemSettings(); result.success(null) }
                "pickerPrepareSource" -> runRequest(arguments, result) { request, id ->
                    required(arguments, "itemId")
                    // Preparation reports only two progress points: 0 before resolving and 1 after
                    // it returns.
                    progress(id, 0.0)
                    resolver.prepare(arguments, request.signal).also { progress(id, 1.0) }
                }
                "pickerPreparedLocator" -> {
                    required(arguments, "itemId")
                    // Once itemId is validated, the reply always carries a null locator.
                    result.success(mapOf("locator" to null))
                }
                "pickerThumbnailFile" -> runRequest(arguments, result) { request, id ->
                    thumbnail(arguments, request.signal, id)
                }
                "pickerImageQueryWindow" -> runRequest(arguments, result) { request, _ -> imageQueries.window(arguments, request.signal) }
                "pickerOpenImageQuery" -> runRequest(arguments + mapOf("requestId" to "image-query-${UUID.randomUUID()}"), result) { request, _ ->
                    imageQueries.open(arguments, request.signal)
                }
                "pickerImagePreview" -> runRequest(arguments, result, image = true) { request, _ -> images.load(arguments, request.signal) }
                "pickerMediaMetadata" -> runRequest(arguments + mapOf("requestId" to "metadata-${UUID.randomUUID()}"), result) { request, _ -> images.metadata(arguments, request.signal) }
                "pickerReleaseImagePreview" -> { imageCache.release(required(arguments, "leaseId")); result.success(null) }
                "pickerCancelImagePreview" -> {
                    val id = required(arguments, "requestId")
                    // Only image requests are cancelled here; a non-image request under the same
                    // id keeps running. The preview lease under that id is released either way.
                    requests[id]?.takeIf { it.image }?.signal?.cancel()
                    imageCache.release(id)
                    result.success(null)
                }
                "pickerInvalidateImagePreviews" -> {
                    val owner = required(arguments, "ownerId")
                    val asset = arguments["assetId"] as? String
                    // Cancels every in-flight preview for the owner, narrowed to one asset when
                    // assetId is given. A missing assetId covers all of the owner's assets.
                    requests.values.filter { it.image && it.owner == owner && (asset == null || it.asset == asset) }.forEach { it.signal.cancel() }
                    imageCache.invalidate(owner, asset)
                    result.success(null)
                }
                "pickerReleasePrepared" -> result.success(null)
                "pickerDeleteThumbnail" -> { cache.delete(required(arguments, "path")); result.success(null) }
                "pickerReleaseThumbnail" -> { cache.release(required(arguments, "requestId")); result.success(null) }
                "pickerCloseImageQuery" -> { imageQueries.close(required(arguments, "queryId")); result.success(null) }
                "pickerCancelRequest" -> { requests[required(arguments, "requestId")]?.signal?.cancel(); cache.release(required(arguments, "requestId")); result.success(null) }
                "pickerDiscardPreparation" -> result.success(null)
                else -> result.notImplemented()
            }
        } catch (error: Throwable) {
            // Any throw before a reply is answered here as an error code, including a missing key,
            // a duplicate id or a full pool.
            fail(result, error)
        }
    }

    /**
     * Registers the request and then schedules the work. The work callback receives the Request,
     * for its signal, and the id, for progress and cache leases. If the pool rejects the task, the
     * entry is removed and a busy error is thrown to onMethodCall.
     */
    private fun runRequest(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
        image: Boolean = false,
        work: (Request, String) -> Any,
    ) {
        val id = required(arguments, "requestId")
        val request = Request(result, image, arguments["ownerId"] as? String, arguments["assetId"] as? String)
        // A requestId that is already in flight is refused with UNSUPPORTED rather than replacing
        // the first request.
        if (requests.putIfAbsent(id, request) != null) throw PickerMediaFailure("UNSUPPORTED")
        try {
            (if (image) imageExecutor else executor).execute {
                try {
                    // The first check skips work cancelled while it was queued. The second check
                    // discards a result that finished after cancellation.
                    request.signal.throwIfCanceled()
                    val payload = work(request, id)
                    request.signal.throwIfCanceled()
                    main.post {
                        requests.remove(id, request)
                        // dispose may already have answered with CANCELLED, so a late post must
                        // not reply again.
                        if (!request.replied.compareAndSet(false, true)) return@post
                        // A cancel that arrives between the worker finishing and this post still
                        // yields CANCELLED and drops the leases the work created.
                        if (request.signal.isCanceled || disposed) {
                            cache.release(id)
                            imageCache.release(id)
                            fail(result, PickerMediaFailure("CANCELLED"))
                        } else {
                            result.success(payload)
                        }
                    }
                } catch (error: Throwable) {
                    cache.release(id)
                    imageCache.release(id)
                    main.post {
                        requests.remove(id, request)
                        if (request.replied.compareAndSet(false, true)) {
                            // Cancellation takes precedence over the real error, so a failure
                            // caused by cancelling surfaces as CANCELLED.
                            fail(result, if (request.signal.isCanceled) PickerMediaFailure("CANCELLED") else error)
                        }
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            requests.remove(id, request)
            throw PickerMediaFailure(if (image) "PICKER_PREVIEW_BUSY" else "PICKER_THUMBNAIL_QUEUE_FULL")
        }
    }

    private fun thumbnail(
        arguments: Map<String, Any?>,
        signal: CancellationSignal,
        id: String,
    ): Map<String, Any?> {
        // Sizes default to 256 and are clamped to 1..512; for example, width 0 becomes 1 and 1000
        // becomes 512.
        val width = ((arguments["width"] as? Number)?.toInt() ?: 256).coerceIn(1, 512)
        val height = ((arguments["height"] as? Number)?.toInt() ?: 256).coerceIn(1, 512)
        val item = resolver.resolve(arguments, signal)
        // A 300x1000 request uses the key versionKey:300:512, so each clamped size is cached
        // separately per item version.
        val key = "${item.versionKey}:$width:$height"
        cache.cached(key, id)?.let { path -> return thumbnailPayload(width, height, path) }
        signal.throwIfCanceled()
        // On API 29+ loadThumbnail receives the signal and can be cancelled. The legacy lookups
        // ignore it, and a null result from them counts as a missing asset.
        val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.loadThumbnail(item.uri, Size(width, height), signal)
        } else {
            // Older releases only offer the legacy MediaStore thumbnail lookups.
            @Suppress("DEPRECATION")
            val legacy = if (item.isVideo) MediaStore.Video.Thumbnails.getThumbnail(
                context.contentResolver, item.id, MediaStore.Video.Thumbnails.MINI_KIND, null,
            )
            else MediaStore.Images.Thumbnails.getThumbnail(
                context.contentResolver, item.id, MediaStore.Images.Thumbnails.MINI_KIND, null,
            )
            legacy ?: throw PickerMediaFailure("ASSET_NOT_FOUND")
        }
        try {
            signal.throwIfCanceled()
            // extractThumbnail scales and crops to exactly width x height and may hand back raw
            // itself.
            val bitmap = ThumbnailUtils.extractThumbnail(raw, width, height)
            try {
                val path = cache.store(key, id, bitmap)
                signal.throwIfCanceled()
                return thumbnailPayload(width, height, path)
            } finally {
                // Identity check so raw is not recycled twice when extractThumbnail returned it
                // unchanged.
                if (bitmap !== raw) bitmap.recycle()
            }
        } finally {
            // raw is recycled on every path, including a cancelled or failed store.
            raw.recycle()
        }
    }

    private fun thumbnailPayload(width: Int, height: Int, file: File): Map<String, Any?> {
        return mapOf("path" to file.path, "sizeBytes" to file.length(), "width" to width, "height" to height)
    }

    private fun progress(id: String, value: Double) {
        main.post {
            // The sink is read on the main thread. Events are dropped when no listener is attached
            // or after dispose.
            if (!disposed) eventSink?.success(mapOf("type" to "prepareProgress", "requestId" to id, "progress" to value))
        }
    }

    private fun fail(result: MethodChannel.Result, error: Throwable) {
        // FileNotFoundException is an IOException, so it must be matched before IOException to map
        // to ASSET_NOT_FOUND.
        val code = when (error) {
            is PickerMediaFailure -> error.code
            is MediaLibraryException -> error.code.wire
            is OperationCanceledException -> "CANCELLED"
            is SecurityException -> "PERMISSION_DENIED"
            is FileNotFoundException -> "ASSET_NOT_FOUND"
            is IOException -> "IO_TEMPORARY"
            else -> "EXPORT_FAILED"
        }
        // Only the code crosses the channel; message and details are always null.
        result.error(code, null, null)
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun dispose() {
        disposed = true
        // Pending callers are answered with CANCELLED here. Worker posts that arrive later find
        // replied already set and do nothing.
        requests.values.forEach {
            it.signal.cancel()
            if (it.replied.compareAndSet(false, true)) fail(it.result, PickerMediaFailure("CANCELLED"))
        }
        requests.clear()
        // shutdownNow interrupts running workers and drops queued tasks. Dropped tasks never post,
        // so the replies above are their only answer.
        executor.shutdownNow()
        imageExecutor.shutdownNow()
        imageQueries.dispose()
        cache.clearLeases()
        imageCache.clearLeases()
        methods.setMethodCallHandler(null)
        events.setStreamHandler(null)
        eventSink = null
    }

    private fun required(arguments: Map<String, Any?>, key: String): String {
        // Blank strings count as missing, and both fail with UNSUPPORTED.
        return (arguments[key] as? String)?.takeIf { it.isNotBlank() }
            ?: throw PickerMediaFailure("UNSUPPORTED")
    }

    /**
     * Permission calls default to the "all" filter when none is given.
     */
    private fun filter(arguments: Map<String, Any?>): String = arguments["filter"] as? String ?: "all"

    /**
     * One per in-flight call. Its signal is shared between the work and the cancel paths, and
     * replied makes sure worker posts and dispose reply only once.
     */
    private class Request(
        val result: MethodChannel.Result,
        val image: Boolean,
        val owner: String?,
        val asset: String?,
    ) {
        val signal = CancellationSignal()
        val replied = AtomicBoolean(false)
    }
}
