/*
 * Gates a transfer's byte chunks through a bandwidth limiter that is picked by the task's
 * rate-limit account, generation and direction. A companion prepare call builds the bucket key and
 * resolves the policy once up front. Tasks with no rate-limit fields get an instance that hands
 * out null permits. Each acquire resolves the policy again, registers an admission under the
 * mutex, waits for it, then turns it into a permit that the caller returns through finish. cleanup
 * closes the instance, cancels undelivered admissions and releases the requester from every
 * limiter it used, after which acquire refuses to proceed.
 */
package com.dralera.background_downloader

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RateLimitedTransferSupport private constructor(
    private val requesterId: String,
    private val key: TransferRateBucketKey?,
    private val requiredRevision: Long?,
    private val resolver: (suspend (TransferRateBucketKey) -> ResolvedTransferRateLimiter)?,
    private val payloadRecorder: ((TransferRateBucketKey, Int) -> Unit)?,
) : UploadPermitSupport, DownloadPermitSupport {
    /**
     * Guards the three fields below, so cleanup and a concurrent acquire agree on which admissions
     * are still pending and whether the instance is closed.
     */
    private val limiterMutex = Mutex()
    private val knownLimiters = linkedSetOf<TransferBandwidthLimiter>()
    /**
     * Admissions registered but not yet delivered. Whoever removes one from this set is the only
     * party that cancels it, so an admission is cancelled at most once.
     */
    private val pendingAdmissions = linkedSetOf<TransferByteAdmission>()
    private var cleanupStarted = false

    internal var uploadTrace: UploadAttemptTrace? = null

    override suspend fun acquire(requestedBytes: Int): TransferBytePermit? {
        val resolved = resolveCurrent()
        // A task without a key, or one with an Unlimited policy, gets a null permit. The open
        // check still runs, so a cleaned-up instance refuses even then.
        if (resolved == null || resolved.policy is NativeRatePolicy.Unlimited) {
            limiterMutex.withLock { ensureOpen() }
            return null
        }
        val limiter = resolved.limiter
            ?: throw RateLimitedTransferFailure(POLICY_NOT_READY)
        val admissionSource = limiter as? TransferBandwidthAdmissionSource
            ?: throw RateLimitedTransferFailure(POLICY_NOT_READY)
        val admission = limiterMutex.withLock {
            ensureOpen()
            // Recorded so cleanup can later call cancelRequester on this limiter.
            knownLimiters.add(limiter)
            admissionSource.admit(requesterId, requestedBytes).also {
                pendingAdmissions.add(it)
            }
        }
        try {
            admission.awaitReady()
            return limiterMutex.withLock {
                ensureOpen()
                val permit = admission.deliver()
                // Delivery and removal happen under the same lock cleanup takes, so cleanup never
                // cancels an admission that already became a permit.
                pendingAdmissions.remove(admission)
                permit
            }
        } catch (error: Throwable) {
            // Give back an admission that was never turned into a permit
            withContext(NonCancellable) {
                limiterMutex.withLock {
                    // A false result means cleanup already cancelled the admission or it was
                    // delivered, so nothing is cancelled twice.
                    if (pendingAdmissions.remove(admission)) {
                        admission.cancelBeforeDelivery()
                    }
                }
            }
            throw error
        }
    }

    override suspend fun finish(permit: TransferBytePermit?, usedBytes: Int) {
        // Null permits come from the unlimited or unrated path and have nothing to return.
        permit ?: return
        // NonCancellable ensures the used bytes are reported even if the transfer coroutine was
        // cancelled.
        withContext(NonCancellable) { permit.finish(usedBytes) }
    }

    override fun recordPayloadBytes(payloadBytes: Int) {
        val payloadBucket = key ?: return
        if (payloadBytes <= 0) return
        // Recorder errors are swallowed so payload accounting never fails the transfer.
        runCatching { payloadRecorder?.invoke(payloadBucket, payloadBytes) }
    }

    suspend fun cleanup() {
        withContext(NonCancellable) {
            val limiters = limiterMutex.withLock {
                cleanupStarted = true
                pendingAdmissions.forEach { it.cancelBeforeDelivery() }
                pendingAdmissions.clear()
                knownLimiters.toList().also { knownLimiters.clear() }
            }
            // Runs outside the lock, on a snapshot taken while the set was cleared.
            limiters.forEach { it.cancelRequester(requesterId) }
        }
    }

    private suspend fun resolveCurrent(): ResolvedTransferRateLimiter? {
        val expectedKey = key ?: return null
        // A non-null key exists only in instances built with a resolver and a revision, so these
        // checks hold.
        val currentResolver = checkNotNull(resolver)
        val resolved = currentResolver(expectedKey)
        uploadTrace?.policy(resolved.policy)
        validateResolved(resolved.policy, checkNotNull(requiredRevision))
        return resolved
    }

    private fun ensureOpen() {
        if (cleanupStarted) {
            throw CancellationException("rate-limited transfer support has been cleaned up")
        }
    }

    companion object {
        const val POLICY_NOT_READY = "RATE_POLICY_NOT_READY"
        const val SCOPE_REVOKED = "RATE_POLICY_SCOPE_REVOKED"
        const val UNSUPPORTED_TASK_TYPE = "RATE_LIMIT_UNSUPPORTED_TASK_TYPE"

        @JvmOverloads
        suspend fun prepare(
            task: Task,
            resolver: suspend (TransferRateBucketKey) -> ResolvedTransferRateLimiter,
            payloadRecorder: ((TransferRateBucketKey, Int) -> Unit)? = null,
        ): RateLimitedTransferSupport {
            val accountId = task.rateLimitAccountId
            val generation = task.rateLimitAccountGeneration
            val revision = task.rateLimitPolicyRevision
            // All three fields null means the task is not rate limited, while a partial set is
            // rejected below.
            if (accountId == null && generation == null && revision == null) {
                return RateLimitedTransferSupport(task.taskId, null, null, null, null)
            }
            // For example, account "a" with generation 3 and a null revision fails with
            // POLICY_NOT_READY, as does any negative generation or revision.
            if (
                accountId.isNullOrEmpty() ||
                generation == null || generation < 0 ||
                revision == null || revision < 0
            ) {
                throw RateLimitedTransferFailure(POLICY_NOT_READY)
            }
            val direction = when (task.taskType) {
                "ParallelDownloadTask",
                "UriDownloadTask",
                "DownloadTask" -> TransferRateDirection.DOWNLOAD
                "UriUploadTask",
                "UploadTask" -> TransferRateDirection.UPLOAD
                else -> throw RateLimitedTransferFailure(UNSUPPORTED_TASK_TYPE)
            }
            val key = TransferRateBucketKey(
                TransferRateScope(accountId, generation),
                direction,
            )
            return RateLimitedTransferSupport(
                requesterId = task.taskId,
                key = key,
                requiredRevision = revision,
                resolver = resolver,
                payloadRecorder = payloadRecorder,
            ).also { support ->
                support.resolveCurrent()
            }
        }

        suspend fun prepare(context: Context, task: Task): RateLimitedTransferSupport {
            // Repeats the unrated check so no registry instance is fetched for tasks that need
            // none.
            if (
                task.rateLimitAccountId == null &&
                task.rateLimitAccountGeneration == null &&
                task.rateLimitPolicyRevision == null
            ) {
                return RateLimitedTransferSupport(task.taskId, null, null, null, null)
            }
            val registry = TransferRateLimiterRegistry.getInstance(context)
            return prepare(
                task,
                registry::resolveLimiter,
                registry::recordPayloadBytes,
            )
        }

        private fun validateResolved(
            policy: NativeRatePolicy,
            requiredRevision: Long,
        ) {
            if (policy is NativeRatePolicy.Revoked) {
                throw RateLimitedTransferFailure(SCOPE_REVOKED)
            }
            // With a required revision of 5, a policy at revision 4 is not ready, while 5 or 6
            // passes.
            if (policy is NativeRatePolicy.Missing || policy.revision < requiredRevision) {
                throw RateLimitedTransferFailure(POLICY_NOT_READY)
            }
        }
    }
}
