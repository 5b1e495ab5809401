package com.jallevel.photon.backup

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Keeps one unique work, delayed to the appointment's earliestMs and carrying the appointment.
 * While that work runs, an update is chained after it instead of replacing it, so the running
 * work is not cancelled.
 */
class WorkManagerBackupScheduling(context: Context) : BackupWorkScheduling {
    private val workManager = WorkManager.getInstance(context.applicationContext)

    override fun update(appointment: BackupAppointment) {
        val running = workManager.getWorkInfosForUniqueWork(BackupBackgroundScheduler.UNIQUE_WORK).get()
            .any { it.state == WorkInfo.State.RUNNING }
        val request = OneTimeWorkRequest.Builder(BackupBackgroundWorker::class.java)
            .setInitialDelay(
                (appointment.earliestMs - System.currentTimeMillis()).coerceAtLeast(0),
                TimeUnit.MILLISECONDS,
            )
            .setInputData(BackupBackgroundWorker.inputData(appointment))
            .build()
        workManager.enqueueUniqueWork(
            BackupBackgroundScheduler.UNIQUE_WORK,
            if (running) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    override fun cancel() {
        workManager.cancelUniqueWork(BackupBackgroundScheduler.UNIQUE_WORK)
    }
}
