/*
 * Cancels queued transfers for one rate-limit scope in two ways: it removes WorkManager work
 * carrying the scope's tag and, on Android 14 and later, pending JobScheduler jobs whose
 * serialized Task matches the scope's account id and generation. The whole cancel runs on the IO
 * dispatcher, and failures from both steps are gathered and rethrown after both have run.
 */
package com.dralera.background_downloader

import android.app.job.JobScheduler
import android.content.Context
import android.os.Build
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

internal class AndroidTransferRateScopeCanceller(
    context: Context,
) : TransferRateScopeCanceller {
    private val applicationContext = context.applicationContext

    override suspend fun cancel(scope: TransferRateScope) = withContext(Dispatchers.IO) {
        // Always attempt both cancellation families. A WorkManager failure must not leave
        // a matching platform job running.
        val failures = buildList {
            runCatching {
                UploadAttemptTrace.scopeCancellationRequested(scope)
                // Waiting on result.get() blocks until WorkManager reports the cancellation
                // outcome, so a failure there is caught in this block.
                WorkManager.getInstance(applicationContext)
                    .cancelAllWorkByTag(scope.workManagerTag())
                    .result
                    .get()
            }.onFailure { failure ->
                add(failure)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                runCatching {
                    val scheduler = applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                    scheduler.allPendingJobs
                        .forEach { job ->
                            val taskJson = job.extras.getString("Task") ?: return@forEach
                            val task = runCatching { Json.decodeFromString(Task.serializer(), taskJson) }.getOrNull()
                                ?: return@forEach
                            if (task.rateLimitAccountId == scope.accountId &&
                                task.rateLimitAccountGeneration == scope.accountGeneration
                            ) {
                                scheduler.cancel(job.id)
                            }
                        }
                }.onFailure { failure ->
                    add(failure)
                }
            }
        }
        if (failures.isNotEmpty()) {
            // The first failure is rethrown, with any later one attached as a suppressed
            // exception.
            throw failures.first().apply {
                failures.drop(1).forEach(::addSuppressed)
            }
        }
    }
}
