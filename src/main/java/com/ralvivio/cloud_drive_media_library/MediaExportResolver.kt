/*
 * Turns an asset id string into an export description map. The id is parsed as a URI, metadata is
 * read through the probe's cursor query, and then the asset is opened through the same probe to
 * measure its size. Probe failures become MediaLibraryException codes: PERMISSION_DENIED,
 * ASSET_NOT_FOUND, or whatever MediaLibraryException.from picks. A measured size takes precedence
 * over the provider's SIZE column.
 */
package com.ralvivio.cloud_drive_media_library

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import java.io.FileNotFoundException

import kotlin.io.use

internal class MediaExportResolver(
    private val probe: MediaAssetProbe,
) {
    fun exportAsset(assetId: String): Map<String, Any?> {
        val uri = parseUri(assetId)
        val metadata = readMetadata(uri)
        // The open runs after the metadata read. An asset that is listed but cannot be opened
        // therefore still fails the whole export instead of returning metadata alone.
        val measuredSize = openAndMeasure(uri)
        // statSize is -1 when the descriptor is not a regular file. In that case the cursor's SIZE
        // is reported instead, or -1 if that column was null.
        return mapOf(
            "locator" to uri.toString(),
            "kind" to "androidContentUri",
            "filename" to metadata.filename,
            "sizeBytes" to if (measuredSize >= 0) measuredSize else metadata.sizeBytes,
            "modifiedAtMs" to metadata.modifiedAtMs,
            "mimeType" to metadata.mimeType,
        )
    }

    private fun parseUri(assetId: String): Uri {
        val parsed = runCatching { Uri.parse(assetId) }.getOrNull()
        // A string with no scheme, such as "/sdcard/a.jpg", parses to a Uri with a null scheme and
        // is rejected here.
        if (parsed?.scheme.isNullOrEmpty()) {
            throw MediaLibraryException(
                MediaLibraryErrorCode.ASSET_NOT_FOUND,
                "assetId 不是合法的资产 URI：$assetId",
            )
        }
        return parsed!!
    }

    private fun readMetadata(uri: Uri): ExportMetadata {
        val cursor = try {
            probe.queryAsset(uri, PROJECTION)
        } catch (error: SecurityException) {
            throw MediaLibraryException(MediaLibraryErrorCode.PERMISSION_DENIED, error.message)
        } catch (error: FileNotFoundException) {
            throw MediaLibraryException(MediaLibraryErrorCode.ASSET_NOT_FOUND, error.message)
        } ?: throw MediaLibraryException(
            MediaLibraryErrorCode.ASSET_NOT_FOUND,
            "资产元数据查询为空：$uri",
        )

        cursor.use {
            if (!it.moveToFirst()) {
                throw MediaLibraryException(MediaLibraryErrorCode.ASSET_NOT_FOUND, "资产已被删除：$uri")
            }
            return ExportMetadata(
                filename = it.readString(MediaStore.MediaColumns.DISPLAY_NAME)
                    ?: uri.lastPathSegment.orEmpty(),
                sizeBytes = it.readLong(MediaStore.MediaColumns.SIZE) ?: -1L,
                // date_modified 以秒为单位，转成毫秒
                modifiedAtMs = it.readLong(MediaStore.MediaColumns.DATE_MODIFIED)?.times(1000L),
                mimeType = it.readString(MediaStore.MediaColumns.MIME_TYPE),
            )
        }
    }

    private fun openAndMeasure(uri: Uri): Long {
        val descriptor = try {
            probe.openForRead(uri)
        } catch (error: SecurityException) {
            throw MediaLibraryException(MediaLibraryErrorCode.PERMISSION_DENIED, error.message)
        } catch (error: FileNotFoundException) {
            throw MediaLibraryException(MediaLibraryErrorCode.ASSET_NOT_FOUND, error.message)
        } catch (error: Throwable) {
            // Other failures, such as a plain IOException, go through from, which maps them to
            // EXPORT_FAILED.
            throw MediaLibraryException.from(error)
        } ?: throw MediaLibraryException(
            MediaLibraryErrorCode.ASSET_NOT_FOUND,
            "资产不可打开：$uri",
        )
        // use closes the descriptor once the size has been read, even if reading it throws.
        return descriptor.use { it.statSize }
    }

    private fun Cursor.readString(column: String): String? {
        val idx = getColumnIndex(column)
        // getColumnIndex returns -1 for a column the provider did not return, so both a missing
        // column and SQL NULL read as null.
        return if (idx < 0 || isNull(idx)) null else getString(idx)
    }

    private fun Cursor.readLong(column: String): Long? {
        val idx = getColumnIndex(column)
        return if (idx < 0 || isNull(idx)) null else getLong(idx)
    }

    private companion object {
        val PROJECTION = arrayOf(
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
        )
    }
}
