/*
 * Declares reading and writing of one nullable BackupAppointment value.
 */
package com.jallevel.photon.backup

interface BackupAppointmentStore {
    fun read(): BackupAppointment?
    fun write(value: BackupAppointment?)
}
