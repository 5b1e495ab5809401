/*
 * Tests the plugin channel methods that apply and revoke per-account transfer rate policies and
 * that configure the rate telemetry log, under Robolectric. The top-level helpers are shared with
 * the pacing tests: one resets the process-wide limiter registry, one sends a method call through
 * DartSide, and one builds the policy argument map. Each test then checks what the calls leave
 * behind: preferences that a fresh registry reads, refused replies, cancelled WorkManager work and
 * platform jobs, and the stored telemetry settings.
 */
package com.dralera.background_downloader

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jallevel.photon.DartSide
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each Robolectric test is a new process: drop the registry that an earlier test's app made. */
internal fun forgetProcessRegistry() {
    // Reflection clears the private static field processInstance, passing a null receiver because
    // the field is static, so the next lookup builds a new registry.
    TransferRateLimiterRegistry::class.java.getDeclaredField("processInstance")
        .apply { isAccessible = true }
        .set(null, null)
}

/**
 * The reply's errorCode is null on success. The tests also read its value and errorDetails.
 */
internal fun callDownloader(method: String, arguments: Any?) =
    DartSide.call(BDPlugin.CHANNEL, method, arguments)

/**
 * A null rate stays in the map as a key with a null value, which the tests below treat as no
 * limit. A key that is missing altogether is refused as invalid arguments.
 */
internal fun policy(scope: TransferRateScope, revision: Long, upload: Long?, download: Long?) = mapOf(
    "accountId" to scope.accountId,
    "accountGeneration" to scope.accountGeneration,
    "revision" to revision,
    "uploadBytesPerSecond" to upload,
    "downloadBytesPerSecond" to download,
)

@RunWith(RobolectricTestRunner::class)
class TransferRatePolicyChannelTest {
    private val scope = TransferRateScope("account-1", 2)

    @Before
    fun freshProcess() = forgetProcessRegistry()

    @Test
    fun appliedPolicyIsPersistedForAFreshRegistry() {
        // Revision 3 limits upload to 20,000 bytes per second and leaves download without a limit.
        val reply = callDownloader("applyTransferRatePolicy", policy(scope, 3, 20_000, null))
        assertNull(reply.toString(), reply.errorCode)

        val preferences = DartSide.application.getSharedPreferences(
            PersistentTransferRatePolicyStore.PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        // This registry is built straight over the same preferences, not taken from the channel,
        // so its answers show the policy was written to storage.
        val fresh = TransferRateLimiterRegistry(
            PersistentTransferRatePolicyStore(SharedPreferencesTransferRatePolicyStorageBackend(preferences)),
        )
        runBlocking {
            assertEquals(
                NativeRatePolicy.Limited(3, 20_000, 20_000),
                fresh.resolve(TransferRateBucketKey(scope, TransferRateDirection.UPLOAD)),
            )
            assertEquals(
                NativeRatePolicy.Unlimited(3),
                fresh.resolve(TransferRateBucketKey(scope, TransferRateDirection.DOWNLOAD)),
            )
        }
    }

    @Test
    fun malformedAndStaleAppliesAreRefused() {
        // Subtracting a key removes the upload entry entirely, which is not the same as giving it
        // a null value.
        val missingKey = policy(scope, 3, null, null) - "uploadBytesPerSecond"
        assertEquals(BDPlugin.INVALID_ARGUMENTS, callDownloader("applyTransferRatePolicy", missingKey).errorCode)

        assertNull(callDownloader("applyTransferRatePolicy", policy(scope, 3, 8_192, null)).errorCode)
        // Revision 2 arrives after revision 3 is already applied, so it is stale and gets the code
        // "error".
        val stale = callDownloader("applyTransferRatePolicy", policy(scope, 2, null, null))
        assertEquals("error", stale.errorCode)
    }

    @Test
    fun revokeCancelsTheScopesQueuedWork() {
        // Same account, next generation; its work must survive the revoke.
        val otherScope = TransferRateScope("account-1", 3)
        val workManager = WorkManager.getInstance(DartSide.application)
        for (tagged in listOf(scope, otherScope)) {
            // An hour's initial delay keeps both requests enqueued until the revoke. Each request
            // is tagged and uniquely named by its scope's tag.
            val request = OneTimeWorkRequest.Builder(IdleWorker::class.java)
                .setInitialDelay(1, TimeUnit.HOURS)
                .addTag(tagged.workManagerTag())
                .build()
            workManager.enqueueUniqueWork(tagged.workManagerTag(), ExistingWorkPolicy.REPLACE, request)
        }
        assertNull(callDownloader("applyTransferRatePolicy", policy(scope, 1, 8_192, 8_192)).errorCode)
        // A platform job whose task record holds the task's other fields too.
        val scheduler = DartSide.application.getSystemService(JobScheduler::class.java)!!
        // The record names account-1, generation 2 and revision 1, so the job belongs to the scope
        // that is about to be revoked.
        val record = """{"taskId":"t-1","taskType":"DownloadTask","url":"file:///a","filename":"a",""" +
            """"rateLimitAccountId":"account-1","rateLimitAccountGeneration":2,"rateLimitPolicyRevision":1}"""
        scheduler.schedule(
            JobInfo.Builder(1, ComponentName(DartSide.application, IdleWorker::class.java))
                .setExtras(PersistableBundle().apply { putString("Task", record) })
                .build(),
        )

        // Revoking generation 2 at revision 2 should cancel that scope's work and remove its job.
        // Generation 3's work should stay enqueued.
        val revision = mapOf("accountId" to "account-1", "accountGeneration" to 2, "revision" to 2)
        val reply = callDownloader("revokeTransferRatePolicy", revision)

        assertNull(reply.toString(), reply.errorCode)
        fun state(tagged: TransferRateScope) =
            workManager.getWorkInfosByTag(tagged.workManagerTag()).get().single().state
        assertEquals(WorkInfo.State.CANCELLED, state(scope))
        assertEquals(WorkInfo.State.ENQUEUED, state(otherScope))
        assertEquals(emptyList<JobInfo>(), scheduler.allPendingJobs)
    }

    @Test
    fun telemetryLogConfigIsPersistedAndItsIntervalRangeChecked() {
        val valid = callDownloader("configureTransferRateTelemetryLog", mapOf("enabled" to true, "intervalMillis" to 2_000))
        assertNull(valid.errorCode)
        val config = TransferRateTelemetryLogConfig.from(DartSide.application)
        assertEquals(TransferRateTelemetryLogSettings(enabled = true, intervalMillis = 2_000), config.read())

        // A 500 ms interval is refused, and the actual value is returned in the details. The
        // stored settings stay those of the 2,000 ms call, even though this call also asked to
        // disable logging.
        val reply = callDownloader("configureTransferRateTelemetryLog", mapOf("enabled" to false, "intervalMillis" to 500))
        assertEquals("invalidTransferRateTelemetryLogInterval", reply.errorCode)
        assertEquals(500, (reply.errorDetails as Map<*, *>)["actual"])
        assertEquals(TransferRateTelemetryLogSettings(enabled = true, intervalMillis = 2_000), config.read())
    }

    // Succeeds at once; it only gives the delayed work and the platform job a class to name.
    class IdleWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result = Result.success()
    }
}
