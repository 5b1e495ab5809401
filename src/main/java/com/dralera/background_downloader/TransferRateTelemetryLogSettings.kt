/*
 * Pairs the telemetry switch with its interval in milliseconds.
 */
package com.dralera.background_downloader

internal data class TransferRateTelemetryLogSettings(
    val enabled: Boolean,
    val intervalMillis: Int,
)
