package com.dralera.background_downloader

import android.util.Log

/** Writes telemetry lines to the Android log at info level. */
internal object AndroidTransferRateTelemetryLogSink : TransferRateTelemetryLogSink {
    override fun log(tag: String, message: String) {
        Log.i(tag, message)
    }
}
