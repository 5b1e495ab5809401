/*
 * Pairs a MediaLibraryErrorCode with a message; the companion converts any throwable into one.
 */
package com.ralvivio.cloud_drive_media_library

import java.io.FileNotFoundException
import java.io.IOException

class MediaLibraryException(
    val code: MediaLibraryErrorCode,
    override val message: String? = null,
) : Exception(message) {
    companion object {
        fun from(error: Throwable): MediaLibraryException {
            // An exception that already has a code passes through unchanged, so converting twice
            // keeps its original code.
            if (error is MediaLibraryException) return error
            // Branch order matters: FileNotFoundException is an IOException, so it must be tested
            // first to get ASSET_NOT_FOUND. The IOException and else branches both yield
            // EXPORT_FAILED.
            return when (error) {
                is SecurityException -> MediaLibraryException(
                    MediaLibraryErrorCode.PERMISSION_DENIED,
                    error.message,
                )
                is FileNotFoundException -> MediaLibraryException(
                    MediaLibraryErrorCode.ASSET_NOT_FOUND,
                    error.message,
                )
                is IOException -> MediaLibraryException(
                    MediaLibraryErrorCode.EXPORT_FAILED,
                    error.message,
                )
                else -> MediaLibraryException(
                    MediaLibraryErrorCode.EXPORT_FAILED,
                    error.message,
                )
            }
        }
    }
}
