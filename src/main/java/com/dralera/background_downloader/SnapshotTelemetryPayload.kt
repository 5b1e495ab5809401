/*
 * Captures payload telemetry for a bucket key by delegating to snapshot.
 */
package com.dralera.background_downloader

internal fun TransferPayloadTelemetry.snapshotTelemetryPayload(key: TransferRateBucketKey): TransferPayloadTelemetrySnapshot = snapshot(key)
