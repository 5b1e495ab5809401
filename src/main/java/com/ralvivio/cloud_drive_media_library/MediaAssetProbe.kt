/*
 * Wraps the two platform reads an export needs: a metadata cursor query for a URI and opening the
 * URI for reading.
 */
package com.ralvivio.cloud_drive_media_library

import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor

import java.io.FileNotFoundException

interface MediaAssetProbe {

    fun queryAsset(uri: Uri, projection: Array<String>): Cursor?

    @Throws(FileNotFoundException::class)
    fun openForRead(uri: Uri): ParcelFileDescriptor?
}
