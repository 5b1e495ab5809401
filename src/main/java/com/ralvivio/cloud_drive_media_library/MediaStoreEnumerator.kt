/*
 * Lists image and video items from the external MediaStore Files collection as maps, one page at a
 * time. listAssets builds a projection and an SQL selection that both depend on sdkInt, queries
 * through the injected MediaCursorSource, and turns each row into a map with mapRow, skipping rows
 * that mapRow rejects. Pages are ordered by modification time, then by row id. A full page returns
 * a "modifiedAtMs|id" cursor that buildSelection turns back into a keyset condition on the next
 * call.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.ContentUris
import android.database.Cursor
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.util.Locale

/**
 * sdkInt and appPackageName default to the running device and to no package; passing them in
 * selects the column set, the filters and the download check for another SDK level.
 */
internal class MediaStoreEnumerator(
    private val source: MediaCursorSource,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
    private val appPackageName: String = "",
) {
    /**
     * Returns a map with "assets" and, when the page is full, "nextCursor"; arguments may hold
     * "types", "limit", "cursor" and "modifiedAfterMs".
     */
    fun listAssets(arguments: Map<String, Any?>): Map<String, Any?> {
        // Missing or unsupported types list both kinds, so no other file type is listed.
        val kinds = parseKinds(arguments["types"]).ifEmpty { SUPPORTED_KINDS }
        val limit = readLimit(arguments["limit"])
        val projection = buildProjection()
        val selectionArgs = mutableListOf<String>()
        val selection = buildSelection(kinds, arguments, selectionArgs)
        val sortOrder = "date_modified ASC, _id ASC"
        val assets = mutableListOf<Map<String, Any?>>()
        // Rows arrive sorted ascending, so these track the page's largest (modified, id) pair,
        // which starts the next page.
        var lastModified = 0L
        var lastId = 0L

        source.query(
            MediaStore.Files.getContentUri("external"),
            projection,
            selection,
            selectionArgs.toTypedArray(),
            sortOrder,
            limit,
        )?.use { cursor ->
            while (cursor.moveToNext() && assets.size < limit) {
                val mapped = mapRow(cursor) ?: continue
                assets.add(mapped)
                // This cast always succeeds, because mapRow falls back to 0 before multiplying and
                // rawId is always the non-null row id.
                lastModified = mapped["modifiedAtMs"] as Long
                lastId = mapped["rawId"] as Long
            }
        }

        // rawId is dropped from every returned map, since only the cursor token needs it.
        val result = mutableMapOf<String, Any?>(
            "assets" to assets.map { it - "rawId" },
        )

        // A page that fills the limit gets a cursor even if no rows remain; the following call
        // then returns an empty list and no cursor. Example: a page ending at modifiedAtMs 5000
        // and id 42 yields "5000|42".
        if (assets.size >= limit) {
            result["nextCursor"] = "$lastModified|$lastId"
        }

        return result
    }

    private fun readLimit(value: Any?): Int {
        // Non-numbers fall back to 200; numbers are truncated and then clamped, so 0 becomes 1 and
        // 1000 becomes 500.
        return ((value as? Number)?.toInt() ?: DEFAULT_LIMIT)
            .coerceIn(1, 500)
    }

    private fun buildProjection(): Array<String> {
        val columns = mutableListOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            "datetaken",
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
        )

        // relative_path, bucket name, duration and is_pending are requested only on Q and later;
        // older levels get the absolute _data path instead.
        if (sdkInt >= Build.VERSION_CODES.Q) {
            columns.addAll(
                listOf(
                    COLUMN_DURATION,
                    COLUMN_RELATIVE_PATH,
                    COLUMN_BUCKET_DISPLAY_NAME,
                    COLUMN_IS_PENDING,
                )
            )
        } else {
            columns.add(COLUMN_DATA)
        }

        // is_trashed is requested only from R, so below R no trash filter applies, either in the
        // query or in mapRow.
        if (sdkInt >= Build.VERSION_CODES.R) {
            columns.add(COLUMN_IS_TRASHED)
        }

        return columns.toTypedArray()
    }

    private fun buildSelection(
        kinds: Set<String>,
        arguments: Map<String, Any?>,
        selectionArgs: MutableList<String>,
    ): String {
        val clauses = mutableListOf<String>()
        val mediaTypes = mutableListOf<String>()

        if ("image" in kinds) {
            mediaTypes.add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
        }

        if ("video" in kinds) {
            mediaTypes.add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
        }

        // Values go in as ? arguments, in the same order as the placeholders; with both kinds this
        // gives "media_type IN (?,?)".
        if (mediaTypes.isNotEmpty()) {
            val placeholders = mediaTypes.joinToString(",") { "?" }
            clauses.add("${MediaStore.Files.FileColumns.MEDIA_TYPE} IN ($placeholders)")
            selectionArgs.addAll(mediaTypes)
        }

        // These filters mirror the checks in mapRow, which read the same columns, so pending or
        // trashed rows are already dropped by the query.
        if (sdkInt >= Build.VERSION_CODES.Q) {
            clauses.add("${COLUMN_IS_PENDING} = 0")
        }

        if (sdkInt >= Build.VERSION_CODES.R) {
            clauses.add("${COLUMN_IS_TRASHED} = 0")
        }

        // A valid cursor token takes precedence, and modifiedAfterMs is then ignored; a malformed
        // token is treated as absent.
        val cursor = parseCursorToken(arguments["cursor"] as? String)
        if (cursor != null) {
            val (seconds, id) = cursor
            // This keyset condition matches the ASC sort. For token "5000|42" it selects rows
            // modified after second 5, or at second 5 with _id above 42, so rows that share a
            // timestamp are neither repeated nor skipped.
            clauses.add("(${MediaStore.Files.FileColumns.DATE_MODIFIED} > ? OR " +
                "(${MediaStore.Files.FileColumns.DATE_MODIFIED} = ? AND " +
                "${MediaStore.Files.FileColumns._ID} > ?))")
            selectionArgs.addAll(listOf(seconds.toString(), seconds.toString(), id.toString()))
        } else {
            val modifiedAfterMs = (arguments["modifiedAfterMs"] as? Number)?.toLong()
            if (modifiedAfterMs != null) {
                clauses.add("${MediaStore.Files.FileColumns.DATE_MODIFIED} > ?")
                // date_modified is in seconds; floorDiv rounds down, so 1999 ms becomes "> 1",
                // which excludes every row at second 1.
                selectionArgs.add(Math.floorDiv(modifiedAfterMs, 1000L).toString())
            }
        }

        // The media type clause is always present, because listAssets never passes an empty kind
        // set.
        return clauses.joinToString(" AND ")
    }

    /** Parses a "modifiedAtMs|id" token into (modified seconds, id). */
    private fun parseCursorToken(value: String?): Pair<Long, Long>? {
        if (value.isNullOrEmpty()) {
            return null
        }

        // Any token that doesn't split into exactly two integer parts yields null, for example
        // "5000|42|1" or "abc|42".
        val parts = value.split("|")
        if (parts.size != 2) {
            return null
        }

        val modifiedAtMs = parts[0].toLongOrNull() ?: return null
        val id = parts[1].toLongOrNull() ?: return null
        // Milliseconds go back to seconds by truncation, undoing the date_modified * 1000 done in
        // mapRow.
        return (modifiedAtMs / 1000L) to id
    }

    private fun mapRow(cursor: Cursor): Map<String, Any?>? {
        // is_pending and is_trashed read as null when they are not projected; null is not 1, so
        // the row passes.
        if (cursor.readInt(COLUMN_IS_PENDING) == 1) {
            return null
        }

        if (cursor.readInt(COLUMN_IS_TRASHED) == 1) {
            return null
        }

        // A row without an id can't form a content URI, so it is skipped.
        val mediaId = cursor.readLong(MediaStore.Files.FileColumns._ID) ?: return null
        val mediaType = cursor.readInt(MediaStore.Files.FileColumns.MEDIA_TYPE)
        val isVideo = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        // Anything not marked as video, including a null media type, gets an image URI and type.
        val contentUri = if (isVideo) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val relativePath = cursor.readString(COLUMN_RELATIVE_PATH)
        val bucketName = cursor.readString(COLUMN_BUCKET_DISPLAY_NAME)
        val hierarchicalPath = cursor.readString(COLUMN_DATA)
        // Joins the available path pieces, with absent ones left empty. For example, on Q
        // "Pictures/Screenshots/" and "Screenshots" give "Pictures/Screenshots//Screenshots/",
        // which the screenshot check then matches.
        val itemPath = "${relativePath.orEmpty()}/${bucketName.orEmpty()}/${hierarchicalPath.orEmpty()}"

        // Missing values fall back to "" for the name, -1 for size, and 0 for times and
        // dimensions. durationMs stays null for images and below Q, where duration isn't
        // projected.
        return mapOf(
            "id" to ContentUris.withAppendedId(contentUri, mediaId).toString(),
            "rawId" to mediaId,
            "type" to if (isVideo) "video" else "image",
            "filename" to (cursor.readString(MediaStore.Files.FileColumns.DISPLAY_NAME) ?: ""),
            "sizeBytes" to (cursor.readLong(MediaStore.Files.FileColumns.SIZE) ?: -1L),
            "createdAtMs" to createdAtMs(cursor),
            "modifiedAtMs" to ((cursor.readLong(MediaStore.Files.FileColumns.DATE_MODIFIED) ?: 0L) * 1000L),
            "width" to (cursor.readInt(MediaStore.Files.FileColumns.WIDTH) ?: 0),
            "height" to (cursor.readInt(MediaStore.Files.FileColumns.HEIGHT) ?: 0),
            "durationMs" to if (isVideo) cursor.readLong(COLUMN_DURATION) else null,
            "isScreenshot" to isScreenshotPath(itemPath),
            "isScreenRecording" to (isVideo && isScreenRecordingPath(itemPath)),
            "isCloudOnly" to false,
            "isAppDownload" to isAppDownload(cursor),
        )
    }

    /**
     * 判断资源是否来自本应用的下载目录：Downloads/<package>/...。路径段精确
     * 匹配 package，不做子串匹配，避免相近包名产生误判（如 com.foo 误判
     * com.foo2）。包名为空（未传入）时一律返回 false。
     */
    private fun isAppDownload(cursor: Cursor): Boolean {
        if (appPackageName.isBlank()) {
            return false
        }
        if (sdkInt >= Build.VERSION_CODES.Q) {
            val relativePath = cursor.readString(COLUMN_RELATIVE_PATH) ?: return false
            // Trimming slashes makes "Download/com.foo/" equal the prefix and makes
            // "/Download/com.foo/a/" start with it.
            val normalized = relativePath.trim('/')
            val downloadsPrefix =
                "${Environment.DIRECTORY_DOWNLOADS}/$appPackageName"
            return normalized == downloadsPrefix ||
                normalized.startsWith("$downloadsPrefix/")
        }
        // Below Q, the absolute _data path must lie under the package directory inside the public
        // Downloads folder.
        val path = cursor.readString(COLUMN_DATA) ?: return false
        @Suppress("DEPRECATION")
        val downloadRoot = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            appPackageName,
        ).absolutePath
        return path.startsWith("$downloadRoot/")
    }

    /**
     * Prefers datetaken, which is already in milliseconds; date_added is in seconds and is used
     * only when positive.
     */
    private fun createdAtMs(cursor: Cursor): Long {
        val dateTaken = cursor.readLong("datetaken")
        if (dateTaken != null && dateTaken > 0L) {
            return dateTaken
        }

        val dateAdded = cursor.readLong(MediaStore.Files.FileColumns.DATE_ADDED)
        // The upper bound is Long.MAX_VALUE / 1000 rounded up, so dateAdded * 1000 cannot
        // overflow; out-of-range or missing values give 0.
        return if (dateAdded != null && dateAdded in 1L until 9_223_372_036_854_776L) dateAdded * 1000L else 0L
    }

    private fun isScreenshotPath(path: String): Boolean {
        return normalizePath(path).contains("screenshot")
    }

    private fun isScreenRecordingPath(path: String): Boolean {
        return normalizePath(path).contains("screenrecord")
    }

    /**
     * Lowercases the path and strips spaces, underscores and hyphens, so "Screen_Recordings" and
     * "Screen Records" both contain "screenrecord".
     */
    private fun normalizePath(path: String): String {
        return path.lowercase(Locale.ROOT)
            .replace(" ", "")
            .replace("_", "")
            .replace("-", "")
    }

    /**
     * These readers return null both for a column missing from the cursor (index -1) and for SQL
     * NULL, which lets callers read SDK-specific columns unconditionally.
     */
    private fun Cursor.readString(column: String): String? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getString(index) else null
    }

    private fun Cursor.readLong(column: String): Long? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getLong(index) else null
    }

    private fun Cursor.readInt(column: String): Int? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getInt(index) else null
    }

    companion object {
        private const val DEFAULT_LIMIT = 200
        private val SUPPORTED_KINDS = setOf("image", "video")

        /**
         * Keeps only string entries that name a supported kind, and duplicates collapse; a
         * non-list value yields an empty set.
         */
        fun parseKinds(value: Any?): Set<String> {
            return (value as? List<*>)
                ?.mapNotNull { it as? String }
                ?.filter { it in SUPPORTED_KINDS }
                ?.toSet()
                ?: emptySet()
        }
    }
}

/**
 * Plain column-name strings, shared by buildProjection and mapRow, so each column read matches the
 * one requested.
 */
internal const val COLUMN_DATA = "_data"

internal const val COLUMN_RELATIVE_PATH = "relative_path"

internal const val COLUMN_BUCKET_DISPLAY_NAME = "bucket_display_name"

internal const val COLUMN_DURATION = "duration"

internal const val COLUMN_IS_PENDING = "is_pending"

internal const val COLUMN_IS_TRASHED = "is_trashed"
