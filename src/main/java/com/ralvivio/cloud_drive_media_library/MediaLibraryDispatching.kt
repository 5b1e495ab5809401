/*
 * Runs a block of work; being a fun interface, a lambda can implement it.
 */
package com.ralvivio.cloud_drive_media_library

internal fun interface MediaLibraryDispatching {
    fun run(work: () -> Unit)
}
