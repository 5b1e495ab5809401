/*
 * Caps a wrapped stream with a single countdown that every read and skip lowers only by the bytes
 * actually delivered.
 */
package com.dralera.background_downloader

import java.io.FilterInputStream
import java.io.InputStream

/** Reads at most [limit] bytes of [input], then reports end of stream; closing closes [input]. */
internal class LimitedInputStream(
    input: InputStream,
    limit: Long,
) : FilterInputStream(input) {
    private var remaining = limit

    override fun read(): Int {
        if (remaining <= 0) return -1
        val value = super.read()
        if (value >= 0) remaining -= 1
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining <= 0) return -1
        // Asking for at most remaining means a 4096-byte read with 10 bytes left requests 10, so
        // the count never goes below zero.
        val count = super.read(buffer, offset, minOf(length.toLong(), remaining).toInt())
        if (count > 0) remaining -= count
        return count
    }

    override fun skip(count: Long): Long {
        val skipped = super.skip(minOf(count, remaining))
        if (skipped > 0) remaining -= skipped
        return skipped
    }

    override fun available(): Int = minOf(super.available().toLong(), remaining).toInt()

    /**
     * Mark is refused since a reset would rewind the stream without restoring remaining.
     */
    override fun markSupported(): Boolean = false
}
