package com.ralvivio.cloud_drive_media_library

import android.database.Cursor
import android.net.Uri

/**
 * MediaStore 游标源。
 *
 * 语义与 `ContentResolver.query` 对齐（projection / selection / sortOrder / limit）。
 */
interface MediaCursorSource {
    /**
     * A null cursor is a possible result, and callers must close any cursor returned.
     */
    fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
        limit: Int,
    ): Cursor?
}
