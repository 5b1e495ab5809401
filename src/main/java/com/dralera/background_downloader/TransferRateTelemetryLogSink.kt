/*
 * Receives telemetry log output as a tag and a message.
 */
package com.dralera.background_downloader

interface TransferRateTelemetryLogSink {
    fun log(tag: String, message: String)
}
