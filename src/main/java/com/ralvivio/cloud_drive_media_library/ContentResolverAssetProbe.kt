/*
 * Serves MediaAssetProbe by forwarding metadata queries and read-only file opens for a Uri to the
 * wrapped ContentResolver.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor

/**
 * 基于 [ContentResolver] 的实现。
 */
internal class ContentResolverAssetProbe(private val resolver: ContentResolver) : MediaAssetProbe {
    override fun queryAsset(uri: Uri, projection: Array<String>): Cursor? {
        return resolver.query(uri, projection, null, null, null)
    }

    override fun openForRead(uri: Uri): ParcelFileDescriptor? {
        // Mode "r" opens the descriptor read-only, and the caller owns it and must close it.
        return resolver.openFileDescriptor(uri, "r")
    }
}
