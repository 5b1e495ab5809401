/*
 * Backs policy storage with SharedPreferences, reading single strings and writing batches of
 * changes in one edit.
 */
package com.dralera.background_downloader

import android.content.SharedPreferences

class SharedPreferencesTransferRatePolicyStorageBackend(
    private val preferences: SharedPreferences,
) : TransferRatePolicyStorageBackend {

    override fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    override fun commit(changes: Map<String, String?>): Boolean {
        val editor = preferences.edit()
        for ((key, value) in changes) {
            // A null value deletes the key, so a later getString returns null.
            if (value == null) {
                editor.remove(key)
            } else {
                editor.putString(key, value)
            }
        }
        // Synchronous commit reports whether the whole batch was saved.
        return editor.commit()
    }
}
