package com.jallevel.photon.backup

/** Keeps the single background work in step with the stored appointment. */
interface BackupWorkScheduling {
    fun update(appointment: BackupAppointment)
    fun cancel()
}
