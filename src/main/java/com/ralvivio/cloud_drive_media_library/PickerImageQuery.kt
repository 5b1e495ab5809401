/*
 * Serves paged windows of MediaStore image rows around an anchor asset for named picker queries.
 * open records a session holding an album filter and a snapshot of a change counter, and registers
 * one content observer when the first session opens. The observer bumps that counter on any change
 * under the files URI. window runs three bounded queries (the anchor, newer neighbours, older
 * neighbours) and re-checks the session between them, so a concurrent close, dispose or media
 * change ends as PICKER_QUERY_CHANGED or CANCELLED rather than a mixed result. The sessions map
 * also serves as the lock for the disposed and observing flags.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.ContentResolver
import android.content.ContentUris
import android.database.ContentObserver
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

internal class PickerImageQuery(private val resolver: ContentResolver) {
    /**
     * check compares the whole value, so an entry replaced under the same id with a different
     * album or generation counts as changed.
     */
    private data class Session(val albumId: String?, val generation: Long)
    /**
     * date is the effective seconds value used for paging and matches effectiveDateSql; metadata
     * is the map handed back to the caller.
     */
    private data class Row(val id: Long, val date: Long, val metadata: Map<String, Any>)

    private val uri = MediaStore.Files.getContentUri("external")
    private val sessions = linkedMapOf<String, Session>()
    private var disposed = false
    private var observing = false
    /**
     * One counter is shared by all sessions, so a change anywhere under uri invalidates every open
     * query, not only the one whose album changed; it is atomic because onChange bumps it outside
     * the lock.
     */
    private val generation = AtomicLong()
    private val observer = object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            generation.incrementAndGet()
        }
    }

    fun open(args: Map<String, Any?>, signal: CancellationSignal): Map<String, Any?> {
        signal.throwIfCanceled()
        val queryId = required(args, "queryId")
        val album = (args["albumId"] as? String)?.takeIf { it.isNotEmpty() }
        synchronized(sessions) {
            if (disposed) throw PickerMediaFailure("CANCELLED")
            // Ids longer than 256 characters, reuse of an open id and a ninth concurrent session
            // are all reported as UNSUPPORTED.
            if (queryId.length > 256 || sessions.containsKey(queryId) || sessions.size >= 8) {
                throw PickerMediaFailure("UNSUPPORTED")
            }
            if (!observing) {
                resolver.registerContentObserver(uri, true, observer)
                observing = true
            }
            // The snapshot is taken under the lock after registration, so any change that arrives
            // after open makes the counter differ.
            sessions[queryId] = Session(album, generation.get())
        }
        return emptyMap()
    }

    fun window(args: Map<String, Any?>, signal: CancellationSignal): Map<String, Any?> {
        val queryId = required(args, "queryId")
        // Ids must parse as non-negative longs; "abc" or "-1" are reported as not found rather
        // than unsupported.
        val anchor = required(args, "assetId").toLongOrNull()?.takeIf { it >= 0 }
            ?: throw PickerMediaFailure("ASSET_NOT_FOUND")
        // Each radius is 0..20, so a window holds at most 41 rows.
        val before = radius(args, "before")
        val after = radius(args, "after")
        val session = synchronized(sessions) {
            sessions[queryId] ?: throw PickerMediaFailure("PICKER_QUERY_CHANGED")
        }
        check(queryId, session, signal)
        // Without an album, any image row that has a bucket qualifies.
        val albumSelection = if (session.albumId == null) "bucket_id IS NOT NULL" else "bucket_id = ?"
        val albumArgs = if (session.albumId == null) emptyList() else listOf(session.albumId)
        val selection = "($albumSelection) AND media_type = 1"
        // The anchor must itself pass the album and image filter; an existing id outside it still
        // gives ASSET_NOT_FOUND.
        val anchorRows = query("$selection AND _id = ?", albumArgs + anchor.toString(), "_id ASC", 1, signal)
        val anchorRow = anchorRows.singleOrNull() ?: throw PickerMediaFailure("ASSET_NOT_FOUND")
        val date = anchorRow.date.toString()
        val dateSql = effectiveDateSql(android.os.Build.VERSION.SDK_INT)
        // Rows sharing the anchor's date are split by _id, so each row lands on exactly one side.
        // The date is bound as a string, and the cast keeps the comparison numeric.
        val tie = "((${dateSql}) = CAST(? AS INTEGER) AND _id < ?)"
        // Newer neighbours come nearest first; the one row past before is fetched only to decide
        // hasPrevious.
        val beforeRows = query(
            "$selection AND ((${dateSql}) > CAST(? AS INTEGER) OR $tie)",
            albumArgs + listOf(date, date, anchor.toString()),
            "${dateSql} ASC, _id DESC",
            before + 1,
            signal
        )
        check(queryId, session, signal)
        val tieAfter = "((${dateSql}) = CAST(? AS INTEGER) AND _id > ?)"
        val afterRows = query(
            "$selection AND ((${dateSql}) < CAST(? AS INTEGER) OR $tieAfter)",
            albumArgs + listOf(date, date, anchor.toString()),
            "${dateSql} DESC, _id ASC",
            after + 1,
            signal
        )
        check(queryId, session, signal)
        // With before=2 and beforeRows [n1, n2, n3] (n1 nearest), take gives [n1, n2] and
        // reversing gives [n2, n1]. The list then runs newest to oldest: n2, n1, anchor, then the
        // older rows, and hasPrevious is true because 3 > 2.
        val rows = beforeRows.take(before).asReversed() + anchorRow + afterRows.take(after)
        return mapOf(
            "anchorId" to anchor.toString(),
            "items" to rows.map { it.metadata },
            "hasPrevious" to (beforeRows.size > before),
            "hasNext" to (afterRows.size > after)
        )
    }

    /**
     * Removing an unknown id changes nothing; the observer is dropped when the last session
     * closes, and the next open registers it again.
     */
    fun close(id: String) = synchronized(sessions) {
        sessions.remove(id)
        if (observing && sessions.isEmpty()) { resolver.unregisterContentObserver(observer); observing = false }
    }

    /**
     * Disposal is permanent: later open and check calls throw CANCELLED.
     */
    fun dispose() = synchronized(sessions) {
        disposed = true
        sessions.clear()
        if (observing) resolver.unregisterContentObserver(observer)
        observing = false
    }

    private fun query(
        selection: String,
        args: List<String>,
        order: String,
        limit: Int,
        signal: CancellationSignal
    ): List<Row> {
        signal.throwIfCanceled()
        val projection = mutableListOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.ORIENTATION,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection += MediaStore.Files.FileColumns.DATE_TAKEN
            projection += MediaStore.Files.FileColumns.VOLUME_NAME
        }
        // Below R the row cap travels as a limit URI parameter; O and later also set it in the
        // query bundle, and R adds the SQL limit string.
        val queryUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            uri.buildUpon().appendQueryParameter("limit", limit.toString()).build()
        } else uri
        val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val bundle = Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args.toTypedArray())
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, order)
                putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    putString(ContentResolver.QUERY_ARG_SQL_LIMIT, limit.toString())
                }
            }
            resolver.query(queryUri, projection.toTypedArray(), bundle, signal)
        } else {
            resolver.query(queryUri, projection.toTypedArray(), selection, args.toTypedArray(), order, signal)
        } ?: throw IOException("MediaStore did not return a cursor")
        return cursor.use { c ->
            val rows = ArrayList<Row>(limit)
            // The loop caps rows at limit whether or not the provider applied it.
            while (rows.size < limit && c.moveToNext()) {
                signal.throwIfCanceled()
                rows += readRow(c)
            }
            rows
        }
    }

    private fun readRow(cursor: Cursor): Row {
        val id = readLong(cursor, MediaStore.Files.FileColumns._ID)
        if (id < 0) throw IOException("MediaStore returned an invalid identity")
        // From Q on, DATE_TAKEN is in milliseconds, so dividing gives seconds like DATE_ADDED:
        // 1_700_000_123_456 becomes 1_700_000_123. Zero or missing falls back to DATE_ADDED on the
        // next line.
        var date = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            readLong(cursor, MediaStore.Files.FileColumns.DATE_TAKEN) / 1000
        } else readLong(cursor, MediaStore.Files.FileColumns.DATE_ADDED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && date == 0L) date = readLong(cursor, MediaStore.Files.FileColumns.DATE_ADDED)
        val modified = readLong(cursor, MediaStore.Files.FileColumns.DATE_MODIFIED)
        val orientation = readLong(cursor, MediaStore.Files.FileColumns.ORIENTATION)
        val rawWidth = readLong(cursor, MediaStore.Files.FileColumns.WIDTH).coerceAtLeast(0)
        val rawHeight = readLong(cursor, MediaStore.Files.FileColumns.HEIGHT).coerceAtLeast(0)
        // Quarter turns swap the reported size, so a 4000x3000 image with orientation 90 is
        // reported as 3000x4000.
        val quarterTurn = orientation == 90L || orientation == 270L
        val width = if (quarterTurn) rawHeight else rawWidth
        val height = if (quarterTurn) rawWidth else rawHeight
        val volume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) readString(cursor, MediaStore.Files.FileColumns.VOLUME_NAME) else null
        // androidUri is set only when a volume name is present or the device is below Q.
        val opaqueUri = when {
            !volume.isNullOrBlank() -> ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(volume), id)
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            else -> null
        }
        // version changes whenever the modified time, the effective date or the oriented size
        // changes.
        val metadata = mutableMapOf<String, Any>(
            "assetId" to id.toString(),
            "type" to "image",
            "version" to "$modified:$date:$width:$height:0",
            "width" to width,
            "height" to height,
            "durationMs" to 0
        )
        readString(cursor, MediaStore.Files.FileColumns.DISPLAY_NAME)?.takeIf(String::isNotBlank)?.let { metadata["name"] = it }
        if (date > 0) metadata["createdAtMs"] = date * 1000
        if (modified > 0) metadata["modifiedAtMs"] = modified * 1000
        opaqueUri?.let { metadata["androidUri"] = it.toString() }
        // The paging date falls back to the modified time and is never negative, matching the last
        // branches of effectiveDateSql.
        return Row(id, if (date > 0) date else modified.coerceAtLeast(0), metadata)
    }

    private fun check(queryId: String, session: Session, signal: CancellationSignal) {
        signal.throwIfCanceled()
        synchronized(sessions) {
            if (disposed) throw PickerMediaFailure("CANCELLED")
            // A session that was closed, replaced, or outlived by a content change is reported as
            // changed.
            if (sessions[queryId] != session || generation.get() != session.generation) {
                throw PickerMediaFailure("PICKER_QUERY_CHANGED")
            }
        }
    }

    private fun required(map: Map<String, Any?>, key: String): String =
        (map[key] as? String)?.takeIf(String::isNotBlank) ?: throw PickerMediaFailure("UNSUPPORTED")

    /**
     * A missing or non-numeric value becomes -1 and fails the range check; a fraction is
     * truncated, so 3.9 becomes 3.
     */
    private fun radius(map: Map<String, Any?>, key: String): Int =
        ((map[key] as? Number)?.toInt() ?: -1).takeIf { it in 0..20 }
            ?: throw PickerMediaFailure("UNSUPPORTED")

    /**
     * A missing column or NULL reads as 0, which readRow treats as no date and answers with its
     * fallbacks.
     */
    private fun readLong(cursor: Cursor, column: String): Long {
        val index = cursor.getColumnIndex(column)
        return if (index < 0 || cursor.isNull(index)) 0 else cursor.getLong(index)
    }

    private fun readString(cursor: Cursor, column: String): String? {
        val index = cursor.getColumnIndex(column)
        return if (index < 0 || cursor.isNull(index)) null else cursor.getString(index)
    }

    companion object {
        // SQL form of readRow's date fallback, so paging order follows the
        // dates reported for each row.
        fun effectiveDateSql(sdk: Int): String =
            "CASE " +
                (if (sdk >= 29) {
                    "WHEN datetaken / 1000 > 0 THEN datetaken / 1000 " +
                        "WHEN (datetaken IS NULL OR datetaken / 1000 = 0) AND date_added > 0 THEN date_added "
                } else {
                    "WHEN date_added > 0 THEN date_added "
                }) +
                "WHEN date_modified > 0 THEN date_modified ELSE 0 END"
    }
}
