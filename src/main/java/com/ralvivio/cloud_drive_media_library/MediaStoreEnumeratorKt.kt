@file:JvmName("MediaStoreEnumeratorKt")

package com.ralvivio.cloud_drive_media_library

/**
 * Raw column names. _data is projected only below Q, is_trashed only on R+.
 */
internal const val COLUMN_DATA = "_data"

internal const val COLUMN_RELATIVE_PATH = "relative_path"

internal const val COLUMN_BUCKET_DISPLAY_NAME = "bucket_display_name"

internal const val COLUMN_DURATION = "duration"

internal const val COLUMN_IS_PENDING = "is_pending"

internal const val COLUMN_IS_TRASHED = "is_trashed"
