/*
 * Per-key result of a telemetry snapshot: lifetime total, 10 and 60 second byte sums and their
 * per-second averages.
 */
package com.dralera.background_downloader

internal data class TransferPayloadTelemetrySnapshot(
    val key: TransferRateBucketKey,
    val totalPayloadBytes: Long,
    val payloadBytesLast10Seconds: Long,
    val payloadBytesLast60Seconds: Long,
    val averageBytesPerSecond10: Double,
    val averageBytesPerSecond60: Double,
)
