/*
 * Returns the telemetry log settings by delegating to this config's read.
 */
package com.dralera.background_downloader

internal fun TransferRateTelemetryLogConfig.readTelemetrySettings(): TransferRateTelemetryLogSettings = read()
