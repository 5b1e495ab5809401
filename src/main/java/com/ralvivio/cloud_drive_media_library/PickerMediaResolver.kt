/*
 * Turns picker arguments into a checked MediaStore asset and, through prepare, into a map
 * describing a readable file. resolve reads the id and media type, takes or builds a content URI,
 * and checks its shape. It then queries one row and checks that row's id, volume and MIME prefix
 * against the request before comparing modification times. prepare runs resolve, opens the URI to
 * measure its size and returns the locator map. Each rejection is thrown as a PickerMediaFailure
 * carrying a code string, and the CancellationSignal is passed to both the query and the open.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.ContentResolver
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore

internal class PickerMediaResolver(private val resolver: ContentResolver) {
    data class Asset(
        val uri: Uri,
        val id: Long,
        val isVideo: Boolean,
        val filename: String,
        val size: Long,
        val modifiedAtMs: Long?,
        val mime: String?,
    ) {
        /**
         * Changes whenever modification time or size changes, e.g. a row with unknown time and
         * size 100 gives "<uri>:0:100"; size is -1 when the column is missing.
         */
        val versionKey: String get() = "$uri:${modifiedAtMs ?: 0}:$size"
    }

    fun resolve(arguments: Map<String, Any?>, signal: CancellationSignal): Asset {
        signal.throwIfCanceled()
        // A missing or non-numeric id fails before the media type is looked at, so it reports
        // ASSET_NOT_FOUND rather than UNSUPPORTED.
        val assetId = (arguments["assetId"] as? String)?.toLongOrNull()
            ?: throw PickerMediaFailure("ASSET_NOT_FOUND")
        val isVideo = when (arguments["mediaType"]) {
            "image" -> false
            "video" -> true
            else -> throw PickerMediaFailure("UNSUPPORTED")
        }
        if (assetId < 0) throw PickerMediaFailure("ASSET_NOT_FOUND")
        // A caller-supplied androidUri takes precedence; it is a var because the query below swaps
        // in a volume-specific URI.
        var uri = (arguments["androidUri"] as? String)?.let(Uri::parse)
            ?: ContentUris.withAppendedId(
                if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                assetId,
            )
        val uriSegments = uri.pathSegments
        val kindSegment = if (isVideo) "video" else "images"
        // Only content://media/<volume>/<images|video>/media/<id> URIs for the requested asset are accepted.
        if (
            uri.scheme != ContentResolver.SCHEME_CONTENT ||
            uri.authority != MediaStore.AUTHORITY ||
            uriSegments.size != 4 ||
            uriSegments[1] != kindSegment ||
            uriSegments[2] != "media" ||
            uriSegments[3].toLongOrNull() != assetId
        ) throw PickerMediaFailure("ASSET_NOT_FOUND")
        // Mutable so VOLUME_NAME can be added only on API levels that have that column.
        val projection = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection += MediaStore.MediaColumns.VOLUME_NAME
        }
        val asset = resolver.query(uri, projection.toTypedArray(), null, null, null, signal)?.use { cursor ->
            if (!cursor.moveToFirst()) throw PickerMediaFailure("ASSET_NOT_FOUND")
            // longColumn returns -1 for a missing or null _ID, which never equals the non-negative
            // assetId, so such rows are rejected.
            if (cursor.longColumn(MediaStore.MediaColumns._ID) != assetId) {
                throw PickerMediaFailure("ASSET_NOT_FOUND")
            }
            val volume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cursor.stringColumn(MediaStore.MediaColumns.VOLUME_NAME)
            } else {
                null
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && volume.isNullOrBlank()) {
                throw PickerMediaFailure("ASSET_NOT_FOUND")
            }
            // A URI naming "external" accepts a row on any volume; any other volume segment must
            // match the row's volume exactly.
            if (volume != null && uriSegments[0] != "external" && uriSegments[0] != volume) {
                throw PickerMediaFailure("ASSET_NOT_FOUND")
            }
            // Rebuilding from the row's volume makes the returned locator name the actual volume
            // instead of the generic one.
            uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && volume != null) {
                ContentUris.withAppendedId(
                    if (isVideo) MediaStore.Video.Media.getContentUri(volume)
                    else MediaStore.Images.Media.getContentUri(volume),
                    assetId,
                )
            } else {
                uri
            }
            val mime = cursor.stringColumn(MediaStore.MediaColumns.MIME_TYPE)
            // A null MIME type is allowed, but a video request whose row reports image/jpeg is
            // rejected.
            if (mime != null && !mime.startsWith(if (isVideo) "video/" else "image/")) {
                throw PickerMediaFailure("ASSET_NOT_FOUND")
            }
            // The filename falls back to the id as text; size is -1 when the column is missing or
            // null.
            Asset(
                uri = uri,
                id = assetId,
                isVideo = isVideo,
                filename = cursor.stringColumn(MediaStore.MediaColumns.DISPLAY_NAME) ?: assetId.toString(),
                size = cursor.longColumn(MediaStore.MediaColumns.SIZE),
                // DATE_MODIFIED is in seconds; values that would overflow as milliseconds are dropped.
                modifiedAtMs = cursor.longColumn(MediaStore.MediaColumns.DATE_MODIFIED)
                    .takeIf { it in 1..Long.MAX_VALUE / 1_000 }
                    ?.times(1_000),
                mime = mime,
            )
        } ?: throw PickerMediaFailure("ASSET_NOT_FOUND")
        // Compared in whole seconds, so expected 5_999 and stored 5_000 both give 5 and pass; the
        // check is skipped when either side is unknown or expected is not positive.
        val expected = (arguments["expectedModifiedAtMs"] as? Number)?.toLong()
        if (
            expected != null &&
            expected > 0 &&
            asset.modifiedAtMs != null &&
            expected / 1_000 != asset.modifiedAtMs / 1_000
        ) throw PickerMediaFailure("LOCAL_FILE_CHANGED")
        return asset
    }

    fun prepare(arguments: Map<String, Any?>, signal: CancellationSignal): Map<String, Any?> {
        val asset = resolve(arguments, signal)
        val descriptor = resolver.openFileDescriptor(asset.uri, "r", signal)
            ?: throw PickerMediaFailure("ASSET_NOT_FOUND")
        // A negative statSize falls back to the row's size; if that is also negative the asset is
        // refused as UNSUPPORTED.
        val measuredSize = descriptor.use { file ->
            file.statSize.takeIf { it >= 0 } ?: asset.size
        }
        if (measuredSize < 0) throw PickerMediaFailure("UNSUPPORTED")
        // Checked again after opening so a cancellation during the open is not reported as
        // success.
        signal.throwIfCanceled()
        return mapOf(
            "kind" to "androidMediaLibraryUri",
            "locator" to asset.uri.toString(),
            "filename" to asset.filename,
            "sizeBytes" to measuredSize,
            "modifiedAtMs" to asset.modifiedAtMs,
        )
    }

    /**
     * A missing or NULL column reads as null here and as -1 in longColumn.
     */
    private fun Cursor.stringColumn(column: String): String? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getString(index) else null
    }

    private fun Cursor.longColumn(column: String): Long {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getLong(index) else -1L
    }
}
