/*
 * Returns all stored values and persists both settings, reporting success as a Boolean.
 */
package com.dralera.background_downloader

internal interface TransferRateTelemetryLogStorageBackend {
    fun readAll(): Map<String, *>
    fun persist(enabled: Boolean, intervalMillis: Int): Boolean
}
