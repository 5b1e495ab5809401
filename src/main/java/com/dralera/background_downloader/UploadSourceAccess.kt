/*
 * Inspects and opens local upload sources given as content or file URIs, and turns platform errors
 * into UploadSourceException codes. inspectUploadSource picks the content or file inspector by URI
 * scheme. Each inspector reports a name, a size, a modification time and whether the stream can
 * seek to position zero. openUploadSource runs that inspection first and rejects sources that
 * cannot seek before it opens a stream. resolveUploadSourceRange checks a requested slice against
 * the inspected size, and openExactSourceRange then seeks an opened stream to that slice;
 * computeUploadSourceSha256 hashes the whole source in one pass.
 */
package com.dralera.background_downloader

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.system.ErrnoException
import androidx.core.net.toFile
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

internal fun openExactSourceRange(
    input: FileInputStream,
    offset: Long,
    length: Long,
): InputStream {
    // Offset may be zero but length must be positive; breaking either rule throws
    // IllegalArgumentException, which is raised before the try and so is not turned into an
    // UploadSourceException code.
    require(offset >= 0)
    require(length > 0)
    try {
        input.channel.position(offset)
        // Reading the position back catches channels that accept the call without actually moving,
        // so the seek is checked rather than assumed.
        if (input.channel.position() != offset) {
            throw UploadSourceException("LOCAL_SOURCE_UNSUPPORTED")
        }
    } catch (error: UploadSourceException) {
        // Rethrow the coded failure unchanged so the generic handler below does not wrap it a
        // second time.
        throw error
    } catch (error: Exception) {
        throw UploadSourceException("LOCAL_SOURCE_UNSUPPORTED", error)
    }
    // The returned stream wraps the caller's input, which is now positioned at offset.
    return LimitedInputStream(input, length)
}

internal fun sha256(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Uses a one-MiB buffer; use closes the stream even if a read throws.
    val buffer = ByteArray(1024 * 1024)
    input.use {
        while (true) {
            val read = it.read(buffer)
            if (read < 0) {
                break
            }
            // A zero-byte read is skipped and the loop reads again; only a negative return ends
            // it.
            if (read > 0) {
                digest.update(buffer, 0, read)
            }
        }
    }
    // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}

internal fun inspectFileUploadSource(file: File): UploadSourceInfo {
    if (!file.exists() || !file.isFile) {
        throw UploadSourceException("LOCAL_FILE_MISSING")
    }
    // This is the same seek-to-zero probe used for content URIs; an IOException means no random
    // access rather than a failed inspection.
    val supportsRandomAccess =
        try {
            FileInputStream(file).use { input ->
                input.channel.position(0)
                input.channel.position() == 0L
            }
        } catch (_: IOException) {
            false
        }
    // lastModified returns 0 when the time is unknown, and that is mapped to null.
    return UploadSourceInfo(
        displayName = file.name,
        size = file.length(),
        modifiedAtMillis = file.lastModified().takeIf { it > 0 },
        supportsRandomAccess = supportsRandomAccess,
    )
}

internal fun resolveUploadSourceRange(
    fileSize: Long,
    sourceOffset: Long,
    sourceLength: Long?,
): UploadSourceRange {
    // Without an explicit length the range runs to the end of the file; for example, size 100 and
    // offset 30 give length 70.
    val length = sourceLength ?: (fileSize - sourceOffset)
    // Any inconsistency is reported as the file having changed: size 100, offset 30 and length 80
    // fail because only 70 bytes remain, and an offset equal to the size fails because it leaves
    // length 0.
    if (
        fileSize < 0 ||
        sourceOffset < 0 ||
        sourceOffset > fileSize ||
        length <= 0 ||
        length > fileSize - sourceOffset
    ) {
        throw UploadSourceException("LOCAL_FILE_CHANGED")
    }
    return UploadSourceRange(
        offset = sourceOffset,
        length = length,
    )
}

internal fun inspectUploadSource(
    context: Context,
    uri: Uri,
): UploadSourceInfo =
    when (uri.scheme) {
        "content" -> inspectContentUploadSource(context, uri)
        "file" -> inspectFileUploadSource(uri.toFile())
        else -> throw UploadSourceException("LOCAL_SOURCE_UNSUPPORTED")
    }

internal fun contentUploadSourceBaseMetadataProjection(): Array<String> =
    arrayOf(
        OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE,
    )

/**
 * Matches paths shaped as volume/images-or-video/media/non-negative-id under the MediaStore
 * authority, such as external/images/media/42.
 */
internal fun isMediaStoreImageOrVideoItem(authority: String?, segments: List<String>): Boolean =
    authority == MediaStore.AUTHORITY &&
        segments.size == 4 &&
        segments[0].isNotEmpty() &&
        (segments[1] == "images" || segments[1] == "video") &&
        segments[2] == "media" &&
        segments[3].toLongOrNull()?.let { it >= 0 } == true

@Suppress("DEPRECATION")
private fun inspectContentUploadSource(
    context: Context,
    uri: Uri,
): UploadSourceInfo {
    try {
        val resolver = context.contentResolver
        // The last path segment, or an empty string, is the fallback name; only a non-null
        // provider display name replaces it.
        var fileName = uri.lastPathSegment.orEmpty()
        var contentFileSize: Long? = null
        val isMediaItem = isMediaStoreImageOrVideoItem(uri.authority, uri.pathSegments)
        // A null cursor or an empty result leaves name and size at their defaults; a missing size
        // is filled in below from the file descriptor.
        resolver
            .query(
                uri,
                contentUploadSourceBaseMetadataProjection(),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val displayNameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (displayNameColumn >= 0 && !cursor.isNull(displayNameColumn)) {
                        fileName = cursor.getString(displayNameColumn)
                    }
                    val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                        contentFileSize = cursor.getLong(sizeColumn)
                    }
                }
            }

        // Modification time is read in a separate query, so a provider without that column only
        // loses the timestamp. MediaStore items use DATE_MODIFIED, document URIs use the documents
        // column, and other URIs get no timestamp.
        val lastModifiedColumn =
            when {
                isMediaItem -> MediaStore.MediaColumns.DATE_MODIFIED
                DocumentsContract.isDocumentUri(context, uri) ->
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED
                else -> null
            }
        // MediaStore reports seconds; converts to milliseconds when positive and small enough not to overflow.
        fun eligibleMediaStoreMillis(seconds: Long): Long? =
            (seconds in 1..(Long.MAX_VALUE / 1000))
                .takeIf { it }
                ?.let { seconds * 1000 }

        // An IllegalArgumentException from this query yields a null timestamp instead of failing
        // the inspection.
        val lastModifiedMs = lastModifiedColumn?.let { columnName ->
            try {
                resolver
                    .query(
                        uri,
                        arrayOf(columnName),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        val column = cursor.getColumnIndex(columnName)
                        if (cursor.moveToFirst() && column >= 0 && !cursor.isNull(column)) {
                            val value = cursor.getLong(column)
                            // Document values are used as they are; MediaStore seconds are
                            // converted, so 1700000000 becomes 1700000000000, while zero or a
                            // negative value becomes null.
                            if (isMediaItem) eligibleMediaStoreMillis(value) else value
                        } else {
                            null
                        }
                    }
            } catch (_: IllegalArgumentException) {
                null
            }
        }

        // A null descriptor means the source cannot be opened and is reported missing; a
        // successful open also provides statSize.
        val supportsRandomAccess =
            resolver.openFileDescriptor(uri, "r")?.let { descriptor ->
                val descriptorSize = descriptor.statSize
                contentFileSize = when {
                    // For MediaStore items, or when the metadata size is missing or negative,
                    // the descriptor's size is used.
                    descriptorSize >= 0 && (isMediaItem || contentFileSize?.let { it < 0 } != false) ->
                        descriptorSize
                    else -> contentFileSize
                }
                // The probe closes the descriptor through the stream wrapper, and any of the
                // listed errors counts as not seekable.
                try {
                    ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
                        input.channel.position(0)
                        input.channel.position() == 0L
                    }
                } catch (_: ErrnoException) {
                    false
                } catch (_: IOException) {
                    false
                } catch (_: UnsupportedOperationException) {
                    false
                }
            } ?: throw UploadSourceException("LOCAL_FILE_MISSING")

        // A size that is still unknown or negative after both sources were tried makes the source
        // unsupported.
        return UploadSourceInfo(
            displayName = fileName,
            size = contentFileSize?.takeIf { it >= 0 }
                ?: throw UploadSourceException("LOCAL_SOURCE_UNSUPPORTED"),
            modifiedAtMillis = lastModifiedMs,
            supportsRandomAccess = supportsRandomAccess,
        )
    } catch (error: UploadSourceException) {
        // Coded failures pass through unchanged. The FileNotFoundException handler must stay ahead
        // of the IOException one because it is a subclass; otherwise missing files would be
        // reported as temporary I/O errors.
        throw error
    } catch (error: SecurityException) {
        throw UploadSourceException("LOCAL_PERMISSION_LOST", error)
    } catch (error: FileNotFoundException) {
        throw UploadSourceException("LOCAL_FILE_MISSING", error)
    } catch (error: IOException) {
        throw UploadSourceException("LOCAL_IO_TEMPORARY", error)
    }
}

internal fun openUploadSource(
    context: Context,
    uri: Uri,
): OpenedUploadSource {
    // Inspection runs first so that unsupported or non-seekable sources fail before a stream is
    // opened; the stream opened here is separate from the one the probe closed.
    val sourceInfo = inspectUploadSource(context, uri)
    if (!sourceInfo.supportsRandomAccess) {
        throw UploadSourceException("LOCAL_SOURCE_UNSUPPORTED")
    }
    try {
        val input =
            when (uri.scheme) {
                "content" ->
                    context.contentResolver
                        .openFileDescriptor(uri, "r")
                        ?.let { ParcelFileDescriptor.AutoCloseInputStream(it) }
                        ?: throw UploadSourceException("LOCAL_FILE_MISSING")
                "file" -> FileInputStream(uri.toFile())
                else -> throw UploadSourceException("LOCAL_SOURCE_UNSUPPORTED")
            }
        // The returned input is open, and closing it is left to the caller, as sha256 does below.
        return OpenedUploadSource(input, sourceInfo)
    } catch (error: UploadSourceException) {
        throw error
    } catch (error: SecurityException) {
        throw UploadSourceException("LOCAL_PERMISSION_LOST", error)
    } catch (error: FileNotFoundException) {
        throw UploadSourceException("LOCAL_FILE_MISSING", error)
    } catch (error: IOException) {
        throw UploadSourceException("LOCAL_IO_TEMPORARY", error)
    }
}

internal fun computeUploadSourceSha256(
    context: Context,
    uri: Uri,
): String =
    try {
        // sha256 closes the input when it finishes; any uncoded failure, including one raised
        // while reading, becomes HASH_COMPUTE_FAILED.
        sha256(openUploadSource(context, uri).input)
    } catch (error: UploadSourceException) {
        throw error
    } catch (error: Exception) {
        throw UploadSourceException("HASH_COMPUTE_FAILED", error)
    }
