/*
 * Builds image previews for picker assets and reports their display metadata. A load resolves the
 * asset and sniffs its header to tell animated from static images. It then returns a cached
 * preview or writes a new one into a partial cache file: animated images are copied byte for byte
 * under a size cap, and static ones are decoded to a fitted size and stored as PNG. The asset is
 * resolved again before the entry is committed, so a source that changed mid-build is rejected.
 * All streams and descriptors for one load go through a single PickerImagePreviewRead, which that
 * call closes.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.os.Build
import android.os.CancellationSignal
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Holds the content resolver used for name queries and stream access, the resolver that maps
 * request arguments to an asset, and the preview cache, which callers can also reach.
 */
internal class PickerImagePreviews(
    private val content: ContentResolver,
    private val resolver: PickerMediaResolver,
    val cache: PickerImagePreviewCache,
) {
    /**
     * Resolves the asset and queries only its DISPLAY_NAME; a missing, null or blank name is
     * reported as null rather than failing. Cancellation is checked again after the query so a
     * canceled request returns nothing.
     */
    fun metadata(args: Map<String, Any?>, signal: CancellationSignal): Map<String, Any?> {
        val asset = resolver.resolve(args, signal)
        var name: String? = null
        content.query(
            asset.uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
            signal,
        ).use { cursor ->
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0)?.takeIf { it.isNotBlank() }
            }
        }
        signal.throwIfCanceled()
        return mapOf(
            "name" to name,
            "androidUri" to asset.uri.toString(),
            "mimeType" to asset.mime,
        )
    }

    /**
     * Opens one PickerImagePreviewRead that is shared by header sniffing, bounds reading, decoding
     * and copying, and closes it however the private load ends.
     */
    fun load(
        args: Map<String, Any?>,
        signal: CancellationSignal,
    ): Map<String, Any> = PickerImagePreviewRead(content, signal).use { read -> load(args, signal, read) }

    private fun load(
        args: Map<String, Any?>,
        signal: CancellationSignal,
        read: PickerImagePreviewRead,
    ): Map<String, Any> {

        // Each id and queryRevision must be a non-blank string or the request fails as
        // UNSUPPORTED; queryRevision is only validated here.
        val requestId = required(args, "requestId")
        val ownerId = required(args, "ownerId")
        val assetId = required(args, "assetId")
        required(args, "queryRevision")
        val asset = resolver.resolve(args, signal)
        if (asset.isVideo) throw PickerMediaFailure("UNSUPPORTED")
        val target = PickerImagePreviewPolicy.target(args)
        // The header is sniffed before bounds are read. Animated assets also pass a policy check
        // on their dimensions, the caller's demand and the byte size; a negative size is passed as
        // null.
        val animated = readHeader(asset, signal, read) == PickerImagePreviewPolicy.Encoding.ANIMATED
        val original = bounds(asset, signal, read)
        if (animated) {
            PickerImagePreviewPolicy.requireAnimation(
                original.first,
                original.second,
                args["demand"],
                asset.size?.takeIf { it >= 0 },
            )
        }
        // The key ties the preview to the asset's version key, the caller's version argument, the
        // target box and the animated flag, so a change to any of them misses the cache. For
        // example, versionKey v1, version 3, target 512x512 and a static image give
        // "v1:3:current:aspectFit:512:512:false".
        val key = "${asset.versionKey}:${args["version"]}:current:aspectFit:${target.first}:${target.second}:$animated"
        // A cached preview that cannot be read is dropped and rebuilt below.
        cache.cached(key, requestId, ownerId, assetId)?.let { cached ->
            try {
                return payload(cached, requestId, animated, if (animated) original else null)
            } catch (_: Throwable) {
                // The request's lease is released before the unreadable file is removed, and
                // control falls through to rebuild under the same requestId.
                cache.release(requestId)
                cache.removeCorrupt(cached)
            }
        }
        val maxBytes = if (animated) {
            PickerImagePreviewPolicy.ANIMATED_BYTES
        } else {
            PickerImagePreviewPolicy.STATIC_FILE_BYTES
        }
        // The partial file is tied to this requestId, and the finally block calls abort for it
        // after success as well as failure.
        val partialFile = cache.begin(requestId, maxBytes)
        try {
            signal.throwIfCanceled()
            if (animated) {
                // Animated previews keep the original encoded bytes so the animation survives, and
                // cancellation is checked before every 64 KiB chunk.
                read.withStream(asset.uri) { input ->
                    var copied = 0L
                    val buffer = ByteArray(64 * 1024)
                    FileOutputStream(partialFile).use { output ->
                        while (true) {
                            signal.throwIfCanceled()
                            val count = input.read(buffer)
                            if (count < 0) break
                            copied += count
                            // The limit is checked before writing, so the partial file never grows
                            // past maxBytes.
                            if (copied > maxBytes) throw PickerMediaFailure("PICKER_PREVIEW_TOO_LARGE")
                            output.write(buffer, 0, count)
                        }
                    }
                }
            } else {
                // Static images are decoded to the fitted size and written as lossless PNG. The
                // bitmap is recycled in finally whether compress succeeds, returns false or
                // throws.
                decode(asset, target, signal, read)
                    .run {
                        try {
                            signal.throwIfCanceled()
                            FileOutputStream(partialFile).use { output ->
                                if (!compress(Bitmap.CompressFormat.PNG, 100, output)) {
                                    throw PickerMediaFailure("EXPORT_FAILED")
                                }
                            }
                        } finally {
                            recycle()
                        }
                    }
            }
            signal.throwIfCanceled()
            // Resolving again after the write detects a source that changed while the preview was
            // built. Without this check, a stale preview could be committed under the key of the
            // version read at the start.
            if (resolver.resolve(args, signal).versionKey != asset.versionKey) {
                throw PickerMediaFailure("LOCAL_FILE_CHANGED")
            }
            // For animated images the payload reuses the original bounds, while static ones have
            // the written PNG's own bounds read back.
            val cached = cache.commit(key, requestId, ownerId, assetId)
            signal.throwIfCanceled()
            return payload(cached, requestId, animated, if (animated) original else null)
        } catch (error: Throwable) {
            cache.release(requestId)
            throw error
        } finally {
            cache.abort(requestId)
        }
    }

    /**
     * Reports the file with the request id as its lease id. When no original size is given, only
     * the file's header bounds are decoded. A file that yields no positive size fails as
     * IO_TEMPORARY, which in load's cache path causes the entry to be dropped and rebuilt.
     */
    private fun payload(
        file: File,
        leaseId: String,
        animated: Boolean,
        original: Pair<Int, Int>?,
    ): Map<String, Any> {
        val bounds = original ?: run {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, options)
            options.outWidth to options.outHeight
        }
        if (bounds.first < 1 || bounds.second < 1) throw PickerMediaFailure("IO_TEMPORARY")
        return mapOf(
            "leaseId" to leaseId,
            "path" to file.path,
            "sizeBytes" to file.length(),
            "width" to bounds.first,
            "height" to bounds.second,
            "isAnimated" to animated,
            "representation" to if (animated) "original" else "renderedCurrent",
        )
    }

    /**
     * Decodes only the header dimensions; a stream BitmapFactory cannot read leaves them unset and
     * fails as UNSUPPORTED.
     */
    private fun bounds(
        asset: PickerMediaResolver.Asset, signal: CancellationSignal, read: PickerImagePreviewRead,
    ): Pair<Int, Int> {
        signal.throwIfCanceled()
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        read.withStream(asset.uri) { BitmapFactory.decodeStream(it, null, options) }
        if (options.outWidth < 1 || options.outHeight < 1) throw PickerMediaFailure("UNSUPPORTED")
        return options.outWidth to options.outHeight
    }

    /**
     * Reads at most HEADER_BYTES in chunks of up to 4096 bytes and asks the policy after each
     * chunk, returning as soon as it answers anything but MORE. Reaching end of stream, or filling
     * the buffer while still undecided, fails as UNSUPPORTED.
     */
    private fun readHeader(
        asset: PickerMediaResolver.Asset, signal: CancellationSignal, read: PickerImagePreviewRead,
    ): PickerImagePreviewPolicy.Encoding = read.withStream(asset.uri) { input ->
        val buffer = ByteArray(PickerImagePreviewPolicy.HEADER_BYTES)
        var count = 0
        while (count < buffer.size) {
            signal.throwIfCanceled()
            val next = input.read(buffer, count, minOf(4_096, buffer.size - count))
            if (next < 0) break
            count += next
            val encoding = PickerImagePreviewPolicy.encoding(buffer, count)
            if (encoding != PickerImagePreviewPolicy.Encoding.MORE) return@withStream encoding
        }
        throw PickerMediaFailure("UNSUPPORTED")
    }

    private fun decode(
        asset: PickerMediaResolver.Asset,
        target: Pair<Int, Int>,
        signal: CancellationSignal,
        read: PickerImagePreviewRead,
    ): Bitmap {
        // On API 29 and later, ImageDecoder decodes straight to the fitted size as a software sRGB
        // bitmap and rejects animated sources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val source = ImageDecoder.createSource { read.descriptor(asset.uri) }
            return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                signal.throwIfCanceled()
                if (info.isAnimated) throw PickerMediaFailure("UNSUPPORTED")
                val size = PickerImagePreviewPolicy.fit(
                    info.size.width, info.size.height, target.first, target.second,
                )
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                decoder.setTargetSize(size.first, size.second)
            }
        }
        // Older devices decode with BitmapFactory and apply the EXIF orientation by hand; EXIF
        // that throws IOException is treated as normal orientation.
        val original = bounds(asset, signal, read)
        val orientation = read.withStream(asset.uri) { input ->
            try {
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } catch (_: IOException) {
                ExifInterface.ORIENTATION_NORMAL
            }
        }
        // These orientations swap width and height.
        val swap = orientation in setOf(
            ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_ROTATE_270,
            ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_TRANSVERSE,
        )
        // The fit is computed on the upright dimensions. The longer and shorter values map the
        // fitted size back to the stored orientation, so the sample size is compared against the
        // right axes.
        val rotated = if (swap) original.second to original.first else original
        val final = PickerImagePreviewPolicy.fit(rotated.first, rotated.second, target.first, target.second)
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
            val longer = if (swap) final.second else final.first
            val shorter = if (swap) final.first else final.second
            // Double the sample size until the subsampled image is no larger than the fitted size.
            while (
                (original.first.toLong() + maxOf(1, inSampleSize) - 1) / maxOf(1, inSampleSize) > longer ||
                (original.second.toLong() + maxOf(1, inSampleSize) - 1) / maxOf(1, inSampleSize) > shorter
            ) inSampleSize = maxOf(1, inSampleSize) * 2
            // inSampleSize starts at 0, so maxOf(1, …) treats it as 1, and the loop compares using
            // ceiling division. For example, a 4000x3000 image fitted to 1000x750 tries 1
            // (4000>1000) and 2 (2000>1000), then stops at 4 with 1000x750. This line keeps 1 when
            // no doubling happened.
            inSampleSize = maxOf(1, inSampleSize)
        }
        val source = read.withStream(asset.uri) { BitmapFactory.decodeStream(it, null, options) }
            ?: throw PickerMediaFailure("UNSUPPORTED")
        var upright = source
        try {
            signal.throwIfCanceled()
            val matrix = Matrix()
            // Each orientation is built as a rotation followed, where needed, by a horizontal
            // mirror; normal or unknown values leave the identity matrix, and no copy is made.
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.apply { setRotate(180f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSPOSE -> matrix.apply { setRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> matrix.apply { setRotate(-90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            }
            if (!matrix.isIdentity) {
                upright = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            }
            // Sampling only gets within a power of two, so a final scale brings the bitmap to
            // exactly the fitted size. The identity checks recycle each intermediate bitmap but
            // never the one returned.
            val scaled = Bitmap.createScaledBitmap(upright, final.first, final.second, true)
            if (scaled != upright) upright.recycle()
            if (scaled != source && upright != source) source.recycle()
            return scaled
        } catch (error: Throwable) {
            if (upright != source) upright.recycle()
            source.recycle()
            throw error
        }
    }

    /**
     * Non-string and blank values fail the same way as missing ones.
     */
    private fun required(args: Map<String, Any?>, key: String): String =
        (args[key] as? String)?.takeIf { it.isNotBlank() } ?: throw PickerMediaFailure("UNSUPPORTED")
}
