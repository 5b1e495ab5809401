/*
 * Holds an open upload input stream together with its info, and closing it closes the stream.
 */
package com.dralera.background_downloader

import java.io.Closeable
import java.io.FileInputStream

internal class OpenedUploadSource(
    val input: FileInputStream,
    val info: UploadSourceInfo,
) : Closeable {
    override fun close() {
        input.close()
    }
}
