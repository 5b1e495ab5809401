/*
 * Serves the "media" authority from an in-memory SQLite table so that the app's own selections,
 * sort orders and limits run as real SQL against rows the test adds. Each query is narrowed by its
 * URI first: a files URI sees every row, and an images or video item URI sees one id of that media
 * type. Caller clauses are then added after that. openFile resolves the row's _data path to a file
 * on disk, and an optional latch can hold it open so a test can act while a read is in flight.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch

/**
 * The MediaStore the tests hand the app: the "media" authority, with rows in an in-memory SQLite
 * table that evaluates the app's own selections, sort orders and limits, and files on disk.
 */
class FakeMediaStore : ContentProvider() {
  /**
   * A null path makes an in-memory database that exists only as long as this provider instance.
   */
  private val db: SQLiteDatabase = SQLiteDatabase.create(null)
  /**
   * Used when a query gives no projection; the order matches the table's columns.
   */
  private val columns = listOf(
    "_id", "_display_name", "_size", "date_added", "datetaken", "date_modified", "width", "height",
    "mime_type", "media_type", "duration", "relative_path", "bucket_display_name", "bucket_id",
    "is_pending", "is_trashed", "orientation", "volume_name", "_data",
  )

  /**
   * is_pending and is_trashed default to 0, so rows count as ready and not trashed unless extra
   * sets them.
   */
  init {
    db.execSQL(
      "CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, date_added INTEGER, " +
        "datetaken INTEGER, date_modified INTEGER, width INTEGER, height INTEGER, mime_type TEXT, media_type INTEGER, " +
        "duration INTEGER, relative_path TEXT, bucket_display_name TEXT, bucket_id INTEGER, " +
        "is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, orientation INTEGER, volume_name TEXT, _data TEXT)",
    )
  }

  /** Adds a row for [file]; the id, type and dates come from the arguments, the rest from the file. */
  fun add(id: Long, file: File, mime: String, modifiedSec: Long, extra: Map<String, Any?> = emptyMap()) {
    // datetaken is in milliseconds while the other dates stay in seconds, so modifiedSec 100 gives
    // 100,000. A mime type starting with video/ gives media_type 3, and anything else gives 1.
    // Keys in extra replace the defaults because map + keeps the right-hand value.
    val values = mapOf(
      "_id" to id, "_display_name" to file.name, "_size" to file.length(), "date_added" to modifiedSec,
      "datetaken" to modifiedSec * 1000, "date_modified" to modifiedSec, "width" to 4, "height" to 3,
      "mime_type" to mime, "media_type" to if (mime.startsWith("video/")) 3 else 1, "bucket_id" to 7L,
      "relative_path" to "DCIM/Camera/", "volume_name" to "external_primary", "_data" to file.path,
    ) + extra
    // Column names are put into the SQL text, while the values are bound as arguments.
    db.execSQL(
      "INSERT INTO files (${values.keys.joinToString()}) VALUES (${values.keys.joinToString { "?" }})",
      values.values.toTypedArray(),
    )
  }

  override fun onCreate() = true

  /**
   * A missing Bundle or QUERY_ARG_LIMIT gives 0, and 0 means no limit.
   */
  override fun query(uri: Uri, projection: Array<String>?, args: Bundle?, signal: CancellationSignal?): Cursor =
    select(
      uri, projection, args?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
      args?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
      args?.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
      args?.getInt(ContentResolver.QUERY_ARG_LIMIT, 0) ?: 0,
    )

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
    select(uri, projection, selection, args, sort, 0)

  private fun select(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?, limit: Int): Cursor {
    val (where, whereArgs) = rowsOf(uri)
    val names = projection ?: columns.toTypedArray()
    val sql = "SELECT ${names.joinToString()} FROM files WHERE $where" +
      (if (selection.isNullOrEmpty()) "" else " AND ($selection)") +
      (if (sort.isNullOrEmpty()) "" else " ORDER BY $sort") + (if (limit > 0) " LIMIT ?" else "")
    val limitArgs = if (limit > 0) listOf(limit.toString()) else emptyList()
    return try {
      db.rawQuery(sql, (whereArgs + args.orEmpty() + limitArgs).toTypedArray())
    } catch (error: SQLiteException) {
      // Like the platform provider, an unknown column is an argument error.
      throw IllegalArgumentException(error.message)
    }
  }

  /** Files URIs select every row; an item URI selects its id within its media type. */
  private fun rowsOf(uri: Uri): Pair<String, List<String>> {
    val segments = uri.pathSegments
    if (segments.getOrNull(1) == "file") return "1 = 1" to emptyList()
    // Any collection other than file, images or video fails with FileNotFoundException.
    val type = when (segments.getOrNull(1)) { "images" -> "1"; "video" -> "3"; else -> throw FileNotFoundException("$uri") }
    return "_id = ? AND media_type = ?" to listOf(segments.last(), type)
  }

  /**
   * Takes _data from the first matching row; when no row matches, FileNotFoundException is thrown.
   */
  private fun path(uri: Uri): String =
    query(uri, arrayOf("_data"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
      ?: throw FileNotFoundException("$uri")

  /**
   * Answers null when no row matches.
   */
  override fun getType(uri: Uri): String? =
    query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

  /** While set, opening a file waits for it, so a test can act on a read in flight. */
  @Volatile var gate: CountDownLatch? = null

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    // Blocks the calling thread until the latch is counted down; when gate is null there is no
    // wait.
    gate?.await()
    // The mode is ignored, and every file opens read-only.
    return ParcelFileDescriptor.open(File(path(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
  }

  /**
   * Writes change nothing: insert returns null, and delete and update report 0 rows.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  companion object {
    fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
  }
}
