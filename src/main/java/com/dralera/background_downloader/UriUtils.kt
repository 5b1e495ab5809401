/*
 * Supplies the parts of Android file-picker intents: the open-document action, whether more than
 * one media item may be picked, a starting directory for each shared storage location, and the URI
 * permission flags to grant. From Android 10 on, the starting directories are content URIs, either
 * the MediaStore downloads collection or external-storage document tree URIs. Earlier versions get
 * file URIs built from public or device directories. Locations outside the listed cases get no
 * starting directory.
 */
package com.dralera.background_downloader

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/**
 * The same action is returned on every call, which matches the persistable grant in the flags
 * below.
 */
internal fun filePickerIntentAction(): String = Intent.ACTION_OPEN_DOCUMENT

/**
 * Example: multipleAllowed true with maxCount 1 gives false, while maxCount null or 2 gives true;
 * multipleAllowed false always gives false.
 */
internal fun allowsMultipleMediaSelection(
    multipleAllowed: Boolean,
    maxCount: Int?,
): Boolean = multipleAllowed && (maxCount == null || maxCount > 1)

/**
 * Initial picker directory for a shared storage location, or null if it has none.
 */
internal fun getInitialDirectoryUri(location: SharedStorage): Uri? = when (location) {
        SharedStorage.downloads -> {
            // VERSION_CODES.Q is Android 10 (API 29); below it, the legacy public-directory path
            // is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            } else {
                val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                Uri.fromFile(directory)
            }
        }
        SharedStorage.images -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Document tree URI on the primary volume, where %3A is the URL-encoded colon
                // between the volume and the folder name.
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures")
            } else {
                val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                Uri.fromFile(directory)
            }
        }
        SharedStorage.video -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies")
            } else {
                val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                Uri.fromFile(directory)
            }
        }
        SharedStorage.audio -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")
            } else {
                val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                Uri.fromFile(directory)
            }
        }
        SharedStorage.external -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Nothing follows the encoded colon, so this tree URI points at the root of the
                // primary volume.
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")
            } else {
                val directory = Environment.getExternalStorageDirectory()
                Uri.fromFile(directory)
            }
        }
        SharedStorage.files -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")
            } else {
                // Before Android 10 this location uses the device data directory rather than
                // external storage, unlike the volume-root content URI used from Android 10 on.
                val directory = Environment.getDataDirectory()
                Uri.fromFile(directory)
            }
        }
        else -> null
    }

/**
 * The persistable flag allows the picked URI's read grant to be kept across restarts via
 * ContentResolver.takePersistableUriPermission.
 */
internal fun filePickerIntentFlags(): Int =
    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
