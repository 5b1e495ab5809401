/*
 * Exposes an opened upload source to the media extractor under a fixed read budget. Each readAt
 * call spends one read and the bytes it returns. Once the budget is spent, it sets budgetExceeded
 * and throws. Errors from the source itself are kept in sourceFailure, so the caller can tell them
 * apart from extractor failures.
 */
package com.dralera.background_downloader

import android.media.MediaDataSource
import java.io.IOException

internal class FormatMediaDataSource(private val source: OpenedUploadSource) : MediaDataSource() {
    @Volatile
    var sourceFailure: IOException? = null
        private set

    @Volatile
    var budgetExceeded: Boolean = false
        private set

    private var readsRemaining = MAX_VIDEO_PROBE_READS
    private var bytesRemaining = MAX_VIDEO_PROBE_BYTES

    override fun getSize(): Long = source.info.size

    @Synchronized
    @Suppress("ReturnCount")
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (size == 0) {
            return 0
        }
        if (position < 0 || position >= source.info.size) {
            return -1
        }
        // Clamps the request to the bytes left in the source: a request of 4096 at position 1000
        // of a 3000-byte source gives 2000.
        val expectedSize = minOf(size.toLong(), source.info.size - position).toInt()
        // The flag stays set once raised, so every later read fails as well.
        if (budgetExceeded || readsRemaining <= 0 || expectedSize > bytesRemaining) {
            budgetExceeded = true
            throw IOException("Media probe budget reached")
        }
        readsRemaining -= 1
        bytesRemaining -= expectedSize

        try {
            readFormatBytes(source, position, buffer, offset, expectedSize)
            return expectedSize
        } catch (exception: IOException) {
            sourceFailure = exception
            throw exception
        } catch (
            @Suppress("SwallowedException") exception: SecurityException,
        ) {
            // The permission error is stored in sourceFailure, so it is rethrown to the caller
            // after the extractor is released.
            val failure = UploadSourceException("LOCAL_PERMISSION_LOST", exception)
            sourceFailure = failure
            throw failure
        }
    }

    override fun close() {
        // The underlying source is not closed here.
    }
}
