/*
 * Runs a content query through the ContentResolver, picking the Bundle-argument API or the classic
 * selection and sort-order API from sdkInt. sdkInt defaults to the running device's level, and
 * another value can be passed in to choose either path.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle

internal class ContentResolverCursorSource(
    private val resolver: ContentResolver,
    private val sdkInt: Int = Build.VERSION.SDK_INT
) : MediaCursorSource {
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
        limit: Int
    ): Cursor? {
        if (sdkInt >= Build.VERSION_CODES.R) {
            // API 30+ 通过 Bundle 携带 limit；低于 30 时将 LIMIT 拼接到排序子句中。
            val queryArgs = Bundle()
            // Selection args are attached only with a non-empty selection, so args passed without
            // a selection are dropped.
            if (!selection.isNullOrEmpty()) {
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            }
            if (!sortOrder.isNullOrEmpty()) {
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
            }
            // A limit of zero or below means no limit.
            if (limit > 0) {
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            }
            return resolver.query(uri, projection, queryArgs, null)
        }

        // The limit is applied only when a sort order exists, so "date DESC" with limit 50 becomes
        // "date DESC LIMIT 50", while a null sort order ignores the limit.
        val effectiveSortOrder = if (limit > 0 && !sortOrder.isNullOrEmpty()) {
            "$sortOrder LIMIT $limit"
        } else {
            sortOrder
        }
        return resolver.query(uri, projection, selection, selectionArgs, effectiveSortOrder)
    }
}
