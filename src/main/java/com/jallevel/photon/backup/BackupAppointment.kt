/*
 * Holds an owner, an epoch and an earliest time in milliseconds.
 */
package com.jallevel.photon.backup

data class BackupAppointment(
    val owner: String,
    val epoch: String,
    val earliestMs: Long,
)
