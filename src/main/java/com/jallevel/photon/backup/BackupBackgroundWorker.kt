package com.jallevel.photon.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.jallevel.photon.PhotonApplication
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the scheduled appointment through the application's scheduler on the main thread, where
 * the channel lives. A run that ends, handled or not, succeeds: a fallback it reserved is already
 * chained after it. Only a throw fails the work.
 */
class BackupBackgroundWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val appointment = BackupAppointment(
            owner = inputData.getString(KEY_OWNER) ?: return Result.failure(),
            epoch = inputData.getString(KEY_EPOCH) ?: return Result.failure(),
            earliestMs = inputData.getLong(KEY_EARLIEST_MS, -1L).takeIf { it >= 0 } ?: return Result.failure(),
        )
        return try {
            withContext(Dispatchers.Main) {
                (applicationContext as PhotonApplication).backupBackgroundScheduler.run(appointment)
            }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            Result.failure()
        }
    }

    companion object {
        private const val KEY_OWNER = "owner"
        private const val KEY_EPOCH = "epoch"
        private const val KEY_EARLIEST_MS = "earliestMs"

        fun inputData(appointment: BackupAppointment): Data = Data.Builder()
            .putString(KEY_OWNER, appointment.owner)
            .putString(KEY_EPOCH, appointment.epoch)
            .putLong(KEY_EARLIEST_MS, appointment.earliestMs)
            .build()
    }
}
