/*
 * Persists the single backup appointment as three preference keys, reading it back only when all
 * three are present and replacing the whole set on every write.
 */
package com.jallevel.photon.backup

import android.content.Context

/** Keeps the appointment in shared preferences, written synchronously so it survives the process. */
class PreferenceAppointmentStore(context: Context) : BackupAppointmentStore {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override fun read(): BackupAppointment? {
        val owner = preferences.getString(KEY_OWNER, null) ?: return null
        val epoch = preferences.getString(KEY_EPOCH, null) ?: return null
        // getLong needs a default, so the key is checked first; otherwise a missing time would
        // read back as 0.
        if (!preferences.contains(KEY_EARLIEST_MS)) return null
        return BackupAppointment(owner, epoch, preferences.getLong(KEY_EARLIEST_MS, 0L))
    }

    override fun write(value: BackupAppointment?) {
        // Clearing first means a null value erases the stored appointment.
        val editor = preferences.edit().clear()
        if (value != null) {
            editor.putString(KEY_OWNER, value.owner)
                .putString(KEY_EPOCH, value.epoch)
                .putLong(KEY_EARLIEST_MS, value.earliestMs)
        }
        check(editor.commit()) { "Backup appointment was not persisted" }
    }

    private companion object {
        const val PREFERENCES = "photon.album-backup.appointment"
        const val KEY_OWNER = "owner"
        const val KEY_EPOCH = "epoch"
        const val KEY_EARLIEST_MS = "earliestMs"
    }
}
