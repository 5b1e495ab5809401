/*
 * Keeps the failure journal as one string under a single preferences key; read gives null when it
 * is absent, and commit writes synchronously and reports success.
 */
package com.dralera.background_downloader

import android.content.SharedPreferences

internal class PreferencesTransferFailureJournalStorage(
    private val preferences: SharedPreferences,
) : TransferFailureJournalStorage {
    override fun read(): String? = preferences.getString(KEY, null)
    override fun commit(value: String): Boolean = preferences.edit().putString(KEY, value).commit()

    private companion object {
        const val KEY = "state"
    }
}
