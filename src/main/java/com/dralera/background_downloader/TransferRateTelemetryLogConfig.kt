package com.dralera.background_downloader

import android.content.Context

internal class TransferRateTelemetryLogConfig(
    private val storage: TransferRateTelemetryLogStorageBackend,
) {

    companion object {
        const val PREFERENCES_NAME =
            "com.dralera.background_downloader.transfer_rate_telemetry_log"
        const val MIN_INTERVAL_MILLIS = 1_000
        const val MAX_INTERVAL_MILLIS = 60_000
        private val disabledSettings = TransferRateTelemetryLogSettings(
            enabled = false,
            intervalMillis = MIN_INTERVAL_MILLIS,
        )
        /**
         * Shared by every instance, so reads and writes from separate configs never interleave.
         */
        private val storageLock = Any()

        fun from(context: Context): TransferRateTelemetryLogConfig {
            // The application context avoids holding an Activity, and MODE_PRIVATE keeps the file
            // app-only.
            val preferences = context.applicationContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE,
            )
            return TransferRateTelemetryLogConfig(
                SharedPreferencesTransferRateTelemetryLogStorage(preferences),
            )
        }
    }

    fun read(): TransferRateTelemetryLogSettings = runCatching {
        synchronized(storageLock) {
            val values = storage.readAll()
            // A missing, mistyped or out-of-range value, or a storage exception, falls back to
            // disabled.
            val enabled = values["enabled"] as? Boolean ?: return disabledSettings
            val intervalMillis = values["intervalMillis"] as? Int ?: return disabledSettings
            if (intervalMillis !in MIN_INTERVAL_MILLIS..MAX_INTERVAL_MILLIS) return disabledSettings
            TransferRateTelemetryLogSettings(enabled, intervalMillis)
        }
    }.getOrElse { disabledSettings }

    fun persist(enabled: Boolean, intervalMillis: Int) {
        require(intervalMillis in MIN_INTERVAL_MILLIS..MAX_INTERVAL_MILLIS) {
            "intervalMillis must be between $MIN_INTERVAL_MILLIS and $MAX_INTERVAL_MILLIS"
        }
        synchronized(storageLock) {
            // A false result becomes IllegalStateException, raised only after the range check
            // passes.
            check(storage.persist(enabled, intervalMillis)) {
                "Unable to persist transfer-rate telemetry log settings"
            }
        }
    }
}
