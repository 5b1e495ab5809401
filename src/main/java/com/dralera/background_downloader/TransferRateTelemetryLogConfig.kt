/*
 * Loads and saves the telemetry logging switch and interval through a storage backend, and
 * validates incoming method-call arguments for the same two settings. from() builds an instance
 * over private shared preferences. read() falls back to disabled settings when a stored value is
 * missing, has the wrong type or is out of range, or when reading throws. persist() rejects
 * out-of-range intervals before writing and throws if the backend reports failure. A single
 * companion lock serializes read and persist across all instances.
 */
package com.dralera.background_downloader

import android.content.Context

internal class TransferRateTelemetryLogConfig(
    private val storage: TransferRateTelemetryLogStorageBackend,
) {

    companion object {
        const val PREFERENCES_NAME =
            "com.dralera.background_downloader.transfer_rate_telemetry_log"
        /**
         * Inclusive bounds of 1,000 to 60,000 ms, shared by read, persist and the argument parser.
         */
        const val MIN_INTERVAL_MILLIS = 1_000
        const val MAX_INTERVAL_MILLIS = 60_000
        /**
         * Returned by read on any invalid or failed read, and carries the minimum interval so the
         * value still lies in range.
         */
        private val disabledSettings = TransferRateTelemetryLogSettings(
            enabled = false,
            intervalMillis = MIN_INTERVAL_MILLIS,
        )
        private val storageLock = Any()

        /**
         * The application context is used so the instance holds no reference to a short-lived
         * context.
         */
        fun from(context: Context): TransferRateTelemetryLogConfig {
            val preferences = context.applicationContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE,
            )
            return TransferRateTelemetryLogConfig(
                SharedPreferencesTransferRateTelemetryLogStorage(preferences),
            )
        }
    }

    /**
     * runCatching turns any exception from the backend into disabledSettings. The early returns
     * below leave read directly because runCatching and synchronized are inline.
     */
    fun read(): TransferRateTelemetryLogSettings = runCatching {
        synchronized(storageLock) {
            val values = storage.readAll()
            // A missing or non-Boolean enabled value yields disabled settings even when
            // intervalMillis is valid.
            val enabled = values["enabled"] as? Boolean ?: return disabledSettings
            val intervalMillis = values["intervalMillis"] as? Int ?: return disabledSettings
            // A stored 500 or 120000 gives disabled settings rather than being clamped.
            if (intervalMillis !in MIN_INTERVAL_MILLIS..MAX_INTERVAL_MILLIS) return disabledSettings
            TransferRateTelemetryLogSettings(enabled, intervalMillis)
        }
    }.getOrElse { disabledSettings }

    fun persist(enabled: Boolean, intervalMillis: Int) {
        require(intervalMillis in MIN_INTERVAL_MILLIS..MAX_INTERVAL_MILLIS) {
            "intervalMillis must be between $MIN_INTERVAL_MILLIS and $MAX_INTERVAL_MILLIS"
        }
        synchronized(storageLock) {
            // A false result from the backend becomes an IllegalStateException. An out-of-range
            // interval has already failed require above, so nothing is written in that case.
            check(storage.persist(enabled, intervalMillis)) {
                "Unable to persist transfer-rate telemetry log settings"
            }
        }
    }
}

private const val KEY_ENABLED = "enabled"
private const val KEY_INTERVAL_MILLIS = "intervalMillis"

/** Parses the strict telemetry configuration map. */
internal fun parseTransferRateTelemetryLogConfigArguments(arguments: Any?): TransferRateTelemetryLogSettings {
    // Only the map type is checked, so a map with non-String keys fails the exact key-set
    // comparison below.
    val values = arguments as? Map<String, Any?>
        ?: throw telemetryLogConfigurationError("arguments must be a map")
    val expectedKeys = setOf(KEY_ENABLED, KEY_INTERVAL_MILLIS)
    // Extra and missing keys both fail: a map with enabled, intervalMillis and debug is rejected.
    if (values.keys != expectedKeys) {
        throw telemetryLogConfigurationError("arguments must contain exactly $expectedKeys")
    }
    val enabled = values[KEY_ENABLED] as? Boolean
        ?: throw telemetryLogConfigurationError("enabled must be a boolean")
    val rawIntervalMillis = values[KEY_INTERVAL_MILLIS]
    // Any integral type is widened to Long, so a Long 5000 passes while a Double 5000.0 is
    // rejected.
    val intervalMillis = when (rawIntervalMillis) {
        is Byte -> rawIntervalMillis.toLong()
        is Short -> rawIntervalMillis.toLong()
        is Int -> rawIntervalMillis.toLong()
        is Long -> rawIntervalMillis
        else -> throw telemetryLogConfigurationError("intervalMillis must be an integer")
    }
    // The check runs on the Long before toInt, so 5_000_000_000 fails here instead of wrapping.
    if (intervalMillis !in TransferRateTelemetryLogConfig.MIN_INTERVAL_MILLIS.toLong()..
            TransferRateTelemetryLogConfig.MAX_INTERVAL_MILLIS.toLong()) {
        // This error has its own code, and its details carry the raw value as received.
        throw MethodCallException(
            "invalidTransferRateTelemetryLogInterval",
            "intervalMillis must be between ${TransferRateTelemetryLogConfig.MIN_INTERVAL_MILLIS} " +
                "and ${TransferRateTelemetryLogConfig.MAX_INTERVAL_MILLIS}",
            mapOf(
                "argument" to KEY_INTERVAL_MILLIS,
                "minimum" to TransferRateTelemetryLogConfig.MIN_INTERVAL_MILLIS,
                "maximum" to TransferRateTelemetryLogConfig.MAX_INTERVAL_MILLIS,
                "actual" to rawIntervalMillis,
            ),
        )
    }
    return TransferRateTelemetryLogSettings(
        enabled = enabled,
        intervalMillis = intervalMillis.toInt(),
    )
}

/**
 * Shared error for shape and type problems, with no details map.
 */
private fun telemetryLogConfigurationError(message: String): MethodCallException =
    MethodCallException("invalidTransferRateTelemetryLogConfiguration", message, null)
