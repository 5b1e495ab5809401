/*
 * Keeps telemetry settings in SharedPreferences under the keys enabled and intervalMillis.
 */
package com.dralera.background_downloader

import android.content.SharedPreferences

internal class SharedPreferencesTransferRateTelemetryLogStorage(
    private val preferences: SharedPreferences,
) : TransferRateTelemetryLogStorageBackend {

    /**
     * Returns every stored entry, including any keys beyond these two.
     */
    override fun readAll(): Map<String, *> {
        return preferences.all
    }

    override fun persist(enabled: Boolean, intervalMillis: Int): Boolean {
        // Both values go in one edit, committed synchronously, returning success.
        return preferences.edit()
            .putBoolean("enabled", enabled)
            .putInt("intervalMillis", intervalMillis)
            .commit()
    }
}
