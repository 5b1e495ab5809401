/*
 * Meters transfer bytes against a rate policy with a token bucket that refills lazily from a
 * monotonic clock, granting permits to waiters strictly in FIFO order. Every state change runs
 * under one mutex: admit either grants at once or enqueues, and each later change re-runs a
 * rebalance that grants from the head and, for a limited policy, schedules one wake timer for the
 * time the head can be served. A caller takes an admission, awaits readiness, then delivers the
 * permit; the permit is later settled with the bytes actually used, refunding the rest. Policy
 * revisions must rise monotonically, and after any change that leaves the bucket unlimited or
 * revoked, with no waiters and no live permits, the idle callback fires outside the lock.
 */
package com.dralera.background_downloader

import java.math.BigInteger
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Token bucket with a closed permit lifecycle.
 *
 * Waiters are granted only from the head of the queue, in enqueue order.
 * Caller cancellation before delivery refunds the granted bytes.
 */
internal class LazyTokenBucket(
    initialPolicy: NativeRatePolicy,
    origin: TransferRateLimiterOrigin,
    private val clock: MonotonicNanosClock = AndroidMonotonicNanosClock(),
    private val scheduler: LazyTokenBucketScheduler = CoroutineLazyTokenBucketScheduler(),
    private val onIdleReclaimable: (() -> Unit)? = null,
) : TransferBandwidthLimiter, TransferBandwidthAdmissionSource {
    private companion object {
        @Deprecated("Native policy commands must carry rounded integer KiB/s values.")
        const val MAX_ACQUIRE_BYTES = 8 * 1024
    }

    /**
     * Lifecycle of a queued request: QUEUED until granted from the head or failed by revocation,
     * then DELIVERED to the caller or CANCELED before that.
     */
    private enum class WaiterState {
        QUEUED,
        GRANTED,
        DELIVERED,
        CANCELED,
        FAILED,
    }

    /**
     * A permit is settled once, either by finish or by cancellation before delivery, which keeps
     * its bytes from being refunded twice.
     */
    private enum class PermitState {
        ACTIVE,
        FINISHED,
        CANCELED_BEFORE_DELIVERY,
    }

    /**
     * The result completes with the permit when granted, and completes exceptionally or is
     * cancelled when the waiter fails or is withdrawn.
     */
    private class Waiter(
        val requesterId: String,
        val requestedBytes: Int,
        val result: CompletableDeferred<TransferBytePermit> = CompletableDeferred(),
        var state: WaiterState = WaiterState.QUEUED,
        var permit: BucketPermit? = null,
    )

    /**
     * Each BucketPermit counts toward activePermitCount from creation until it is finished or
     * canceled before delivery.
     */
    private class BucketPermit(
        private val bucket: LazyTokenBucket,
        override val grantedBytes: Int,
    ) : TransferBytePermit {
        var state = PermitState.ACTIVE

        override suspend fun finish(usedBytes: Int) = bucket.settle(this, usedBytes)
    }

    /**
     * Splits acquisition into await, deliver and cancel so a caller can withdraw between readiness
     * and delivery without losing granted bytes.
     */
    private class BucketAdmission(
        private val bucket: LazyTokenBucket,
        val waiter: Waiter,
    ) : TransferByteAdmission {
        override suspend fun awaitReady() {
            waiter.result.await()
        }

        override suspend fun deliver(): TransferBytePermit = bucket.deliver(waiter)

        override suspend fun cancelBeforeDelivery() = bucket.cancelBeforeDelivery(waiter)
    }

    private val mutex = Mutex()
    private var policy = initialPolicy
    /**
     * A live origin with a limited policy starts with a full bucket; every other start is empty
     * and must earn tokens by refilling.
     */
    private var availableTokens: Long =
        if (origin == TransferRateLimiterOrigin.LIVE && initialPolicy is NativeRatePolicy.Limited) {
            initialPolicy.capacityBytes
        } else {
            0
        }
    /**
     * Fractional token progress, kept as a numerator over BIG_NANOS_PER_SECOND between refills so
     * sub-byte progress is not lost.
     */
    private var refillRemainder = 0L
    private var lastRefillElapsedNanos = clock.nowNanos()
    private val waiters = ArrayDeque<Waiter>()
    /**
     * Mirrors the requester ids in waiters and allows at most one queued waiter per requester.
     */
    private val queuedRequesterIds = mutableSetOf<String>()
    private var activePermitCount = 0
    private var headWakeJob: Job? = null
    /**
     * Incremented whenever the pending wake is invalidated, so a timer callback that captured an
     * older value does nothing.
     */
    private var bucketEpoch = 0L

    override suspend fun acquire(requesterId: String, requestedBytes: Int): TransferBytePermit {
        val admission = admit(requesterId, requestedBytes)
        // A cancellation during await or delivery runs the withdrawal in NonCancellable so a
        // granted permit is refunded, or a queued waiter removed, before the exception is
        // rethrown.
        return try {
            admission.awaitReady()
            admission.deliver()
        } catch (error: CancellationException) {
            withContext(NonCancellable) {
                admission.cancelBeforeDelivery()
            }
            throw error
        }
    }

    override suspend fun admit(requesterId: String, requestedBytes: Int): TransferByteAdmission {
        // Runs non-cancellably so a waiter that gets granted or queued is always returned to the
        // caller and cannot be lost between the lock and the return.
        return withContext(NonCancellable) {
        require(requesterId.isNotEmpty()) { "requesterId must not be empty" }
        require(requestedBytes in 1..LazyTokenBucket.MAX_ACQUIRE_BYTES) {
            "requestedBytes must be in 1..${LazyTokenBucket.MAX_ACQUIRE_BYTES}"
        }

        val admission = BucketAdmission(this@LazyTokenBucket, Waiter(requesterId, requestedBytes))
        mutex.withLock {
            refillLocked()
            when (policy) {
                is NativeRatePolicy.Revoked ->
                    throw RateLimitedTransferFailure("RATE_POLICY_SCOPE_REVOKED")
                is NativeRatePolicy.Unlimited -> {
                    grantAdmissionLocked(admission.waiter)
                }
                is NativeRatePolicy.Limited -> {
                    // The fast path is taken only with an empty queue; otherwise a small request
                    // could overtake an earlier queued one.
                    if (waiters.isEmpty() && availableTokens >= requestedBytes) {
                        availableTokens -= requestedBytes
                        grantAdmissionLocked(admission.waiter)
                    } else {
                        enqueueAdmissionLocked(admission.waiter)
                    }
                }
                is NativeRatePolicy.Missing -> {
                    // Under a missing policy the waiter just waits, since rebalancing grants
                    // nothing until a real policy arrives.
                    enqueueAdmissionLocked(admission.waiter)
                }
            }
        }
        admission
        }
    }

    private fun enqueueAdmissionLocked(waiter: Waiter) {
        // A second outstanding request from the same requester fails here before it is queued.
        check(queuedRequesterIds.add(waiter.requesterId)) {
            "requester already has an outstanding waiter"
        }
        waiters.addLast(waiter)
        rebalanceLocked(refill = false)
    }

    override suspend fun update(policy: NativeRatePolicy) {
        val idleReclaimable = mutex.withLock {
            val previous = this.policy
            // A lower revision is rejected; an equal revision must match exactly and is treated as
            // an idempotent replay, returning early with the lock released.
            if (policy.revision < previous.revision) {
                throw IllegalStateException("cannot apply an older transfer rate policy revision")
            }
            if (policy.revision == previous.revision) {
                if (policy != previous) {
                    throw IllegalStateException("conflicting transfer rate policy replay")
                }
                return
            }

            // Refilling before the switch credits the elapsed time at the old rate, and the
            // timestamp reset then starts the new policy's clock now.
            refillLocked()
            invalidateHeadWakeLocked()
            this.policy = policy
            lastRefillElapsedNanos = clock.nowNanos()
            when (policy) {
                is NativeRatePolicy.Limited -> {
                    when (previous) {
                        is NativeRatePolicy.Limited -> {
                            // Limited to limited keeps the earned tokens but clamps them to the
                            // new capacity, for example 6000 tokens under a new 4096 capacity
                            // become 4096; any other previous policy starts the new limit full.
                            availableTokens = min(availableTokens, policy.capacityBytes)
                            if (availableTokens == policy.capacityBytes) refillRemainder = 0
                        }
                        else -> {
                            availableTokens = policy.capacityBytes
                            refillRemainder = 0
                        }
                    }
                }
                is NativeRatePolicy.Unlimited,
                is NativeRatePolicy.Missing,
                -> {
                    availableTokens = 0
                    refillRemainder = 0
                }
                is NativeRatePolicy.Revoked -> {
                    availableTokens = 0
                    refillRemainder = 0
                    failAllWaitersLocked(
                        RateLimitedTransferFailure("RATE_POLICY_SCOPE_REVOKED"),
                    )
                }
            }
            rebalanceLocked(refill = false)
            // The lambda's result becomes idleReclaimable so the callback is invoked after the
            // mutex is released.
            isIdleReclaimableLocked()
        }
        if (idleReclaimable) onIdleReclaimable?.invoke()
    }

    /**
     * Unlike update, recovery neither refills under the old policy nor carries tokens over: the
     * bucket restarts empty whatever the new policy is.
     */
    internal suspend fun recover(policy: NativeRatePolicy) {
        val idleReclaimable = mutex.withLock {
            val previous = this.policy
            if (policy.revision < previous.revision) {
                throw IllegalStateException("cannot recover an older transfer rate policy revision")
            }
            if (policy.revision == previous.revision) {
                if (policy != previous) {
                    throw IllegalStateException("conflicting transfer rate policy replay")
                }
                return
            }
            invalidateHeadWakeLocked()
            this.policy = policy
            availableTokens = 0
            refillRemainder = 0
            lastRefillElapsedNanos = clock.nowNanos()
            if (policy is NativeRatePolicy.Revoked) {
                failAllWaitersLocked(
                    RateLimitedTransferFailure("RATE_POLICY_SCOPE_REVOKED"),
                )
            }
            rebalanceLocked(refill = false)
            isIdleReclaimableLocked()
        }
        if (idleReclaimable) onIdleReclaimable?.invoke()
    }

    override suspend fun cancelRequester(requesterId: String) {
        val idleReclaimable = mutex.withLock {
            // Only a still-queued waiter is withdrawn; a waiter already granted keeps its permit
            // until its own caller delivers or cancels it.
            val waiter = waiters.firstOrNull { it.requesterId == requesterId }
            if (waiter != null) {
                removeQueuedWaiterLocked(waiter)
                waiter.state = WaiterState.CANCELED
                waiter.result.cancel(RequesterCanceledException(requesterId))
                // Refill is requested because removing the head can let the next waiter be served
                // with tokens earned since the last refill.
                rebalanceLocked(refill = true)
            }
            isIdleReclaimableLocked()
        }
        if (idleReclaimable) onIdleReclaimable?.invoke()
    }

    override suspend fun revoke() {
        val idleReclaimable = mutex.withLock {
            // Revocation keeps the current revision, so a later update with the same revision but
            // a non-revoked policy is rejected as a conflicting replay.
            if (policy !is NativeRatePolicy.Revoked) {
                invalidateHeadWakeLocked()
                policy = NativeRatePolicy.Revoked(policy.revision)
                availableTokens = 0
                refillRemainder = 0
                failAllWaitersLocked(
                    RateLimitedTransferFailure("RATE_POLICY_SCOPE_REVOKED"),
                )
            }
            isIdleReclaimableLocked()
        }
        if (idleReclaimable) onIdleReclaimable?.invoke()
    }

    /**
     * The final flag is true for every policy other than Limited.
     */
    internal suspend fun snapshot() = mutex.withLock {
        TransferRateLimiterSlotSnapshot(
            policy,
            availableTokens,
            waiters.size,
            activePermitCount,
            policy !is NativeRatePolicy.Limited,
        )
    }

    private fun createPermitLocked(grantedBytes: Int): BucketPermit {
        activePermitCount += 1
        return BucketPermit(this, grantedBytes)
    }

    private suspend fun deliver(waiter: Waiter): BucketPermit = mutex.withLock {
        when (waiter.state) {
            WaiterState.GRANTED -> {
                waiter.state = WaiterState.DELIVERED
                checkNotNull(waiter.permit)
            }
            // A waiter withdrawn by cancelRequester reaches here as canceled and raises the same
            // cancellation its result carried.
            WaiterState.CANCELED -> throw RequesterCanceledException(waiter.requesterId)
            else -> error("admission is not ready for delivery")
        }
    }

    private suspend fun cancelBeforeDelivery(waiter: Waiter) {
        val idleReclaimable = mutex.withLock {
            when (waiter.state) {
                WaiterState.QUEUED -> {
                    removeQueuedWaiterLocked(waiter)
                    waiter.state = WaiterState.CANCELED
                    waiter.result.cancel(RequesterCanceledException(waiter.requesterId))
                    rebalanceLocked(refill = true)
                }
                // Granted but not yet delivered: the whole grant goes back into the bucket, since
                // none of it was used.
                WaiterState.GRANTED -> {
                    val permit = checkNotNull(waiter.permit)
                    waiter.state = WaiterState.CANCELED
                    // The permit-state check guards against refunding the grant a second time.
                    if (permit.state == PermitState.ACTIVE) {
                        permit.state = PermitState.CANCELED_BEFORE_DELIVERY
                        activePermitCount -= 1
                        refillLocked()
                        refundLocked(permit.grantedBytes)
                        rebalanceLocked(refill = false)
                    }
                }
                WaiterState.DELIVERED,
                WaiterState.CANCELED,
                WaiterState.FAILED,
                -> Unit
            }
            isIdleReclaimableLocked()
        }
        if (idleReclaimable) onIdleReclaimable?.invoke()
    }

    private suspend fun settle(permit: BucketPermit, usedBytes: Int) {
        // Validated before taking the lock; usedBytes of zero returns the whole grant, for example
        // granted 8192 and used 5000 refunds 3192.
        require(usedBytes in 0..permit.grantedBytes) { "usedBytes must be in 0..${permit.grantedBytes}" }
        val idleReclaimable = mutex.withLock {
            // A second finish on the same permit fails here, so activePermitCount never drops
            // twice for one permit.
            check(permit.state == PermitState.ACTIVE) { "permit has already been settled" }
            permit.state = PermitState.FINISHED
            activePermitCount -= 1
            // Refill first so tokens earned up to now count before the refund is capped at
            // capacity.
            refillLocked()
            refundLocked(permit.grantedBytes - usedBytes)
            rebalanceLocked(refill = false)
            isIdleReclaimableLocked()
        }
        if (idleReclaimable) onIdleReclaimable?.invoke()
    }

    private fun removeQueuedWaiterLocked(waiter: Waiter) {
        if (waiters.remove(waiter)) queuedRequesterIds.remove(waiter.requesterId)
    }

    private fun refundLocked(bytes: Int) {
        if (bytes == 0) return
        // Without a limited policy no tokens are tracked, so nothing is returned.
        val limited = policy as? NativeRatePolicy.Limited ?: return
        availableTokens = min(limited.capacityBytes, saturatedAdd(availableTokens, bytes))
        if (availableTokens == limited.capacityBytes) refillRemainder = 0
    }

    private fun rebalanceLocked(refill: Boolean) {
        // Any pending wake is dropped first; a limited policy reschedules one below from the
        // current head, so at most one timer is outstanding.
        invalidateHeadWakeLocked()
        if (refill) refillLocked()
        when (policy) {
            is NativeRatePolicy.Unlimited -> while (waiters.isNotEmpty()) grantHeadLocked()
            is NativeRatePolicy.Limited -> {
                // Grants stop at the first waiter that does not fit, even if a smaller request
                // behind it would, which keeps grants in enqueue order.
                while (waiters.isNotEmpty() && availableTokens >= waiters.first().requestedBytes) {
                    val waiter = waiters.first()
                    availableTokens -= waiter.requestedBytes
                    grantHeadLocked()
                }
                scheduleHeadWakeLocked()
            }
            is NativeRatePolicy.Missing,
            is NativeRatePolicy.Revoked,
            -> Unit
        }
    }

    private fun grantHeadLocked() {
        val waiter = waiters.removeFirst()
        queuedRequesterIds.remove(waiter.requesterId)
        grantAdmissionLocked(waiter)
    }

    private fun grantAdmissionLocked(waiter: Waiter) {
        val permit = createPermitLocked(waiter.requestedBytes)
        waiter.permit = permit
        waiter.state = WaiterState.GRANTED
        // Completing a result twice would mean a waiter was granted twice, so it fails loudly
        // instead.
        check(waiter.result.complete(permit)) { "waiter result must complete exactly once" }
    }

    /**
     * Waiters already granted keep their permits; only queued ones are failed.
     */
    private fun failAllWaitersLocked(failure: Throwable) {
        while (waiters.isNotEmpty()) {
            val waiter = waiters.removeFirst()
            queuedRequesterIds.remove(waiter.requesterId)
            waiter.state = WaiterState.FAILED
            waiter.result.completeExceptionally(failure)
        }
    }

    private fun refillLocked() {
        // Without a limit the timestamp still advances, so time spent unlimited or missing is
        // never credited after a later switch to a limit.
        val limited = policy as? NativeRatePolicy.Limited ?: run {
            lastRefillElapsedNanos = clock.nowNanos()
            return
        }
        val now = clock.nowNanos()
        val elapsed = now - lastRefillElapsedNanos
        // A clock that has not advanced leaves tokens and the timestamp untouched.
        if (elapsed <= 0) return
        lastRefillElapsedNanos = now

        if (availableTokens >= limited.capacityBytes) {
            availableTokens = limited.capacityBytes
            refillRemainder = 0
            return
        }
        // Exact arithmetic: for example with capacity 100 and 40 tokens, the bucket fills to 100
        // once elapsed times bytesPerSecond plus the remainder reaches 60 times
        // BIG_NANOS_PER_SECOND.
        val projectedNumerator = BigInteger.valueOf(elapsed)
            .multiply(BigInteger.valueOf(limited.bytesPerSecond))
            .add(BigInteger.valueOf(refillRemainder))
        val capacityNumerator = BigInteger.valueOf(limited.capacityBytes - availableTokens)
            .multiply(BIG_NANOS_PER_SECOND)
        if (projectedNumerator >= capacityNumerator) {
            availableTokens = limited.capacityBytes
            refillRemainder = 0
            return
        }

        // Below capacity, the quotient adds whole tokens and the remainder carries forward for the
        // next refill.
        val whole = projectedNumerator.divideAndRemainder(BIG_NANOS_PER_SECOND)
        availableTokens += whole[0].longValueExact()
        refillRemainder = whole[1].longValueExact()
    }

    private fun scheduleHeadWakeLocked() {
        val limited = policy as? NativeRatePolicy.Limited ?: return
        val head = waiters.firstOrNull() ?: return
        if (availableTokens >= head.requestedBytes) return
        // Tokens still needed, scaled and reduced by the carried remainder; the floor of one keeps
        // the delay positive.
        val tokenRemainder = BigInteger.valueOf(head.requestedBytes - availableTokens)
            .multiply(BIG_NANOS_PER_SECOND)
            .subtract(BigInteger.valueOf(refillRemainder))
            .max(BigInteger.ONE)
        // Rounded up so the wake never fires before the head's tokens are earned, then raised to
        // the scheduler's minimum delay.
        val delayNanos = divideCeilSaturated(
            numerator = tokenRemainder,
            denominator = BigInteger.valueOf(limited.bytesPerSecond),
        ).coerceAtLeast(scheduler.minimumDelayNanos)
        val scheduledEpoch = bucketEpoch
        headWakeJob = scheduler.schedule(delayNanos) {
            onHeadWake(scheduledEpoch)
        }
    }

    private suspend fun onHeadWake(scheduledEpoch: Long) {
        mutex.withLock {
            // A wake that was invalidated after scheduling finds a newer epoch and does nothing.
            if (scheduledEpoch != bucketEpoch) return
            // The reference is cleared rather than cancelled, and the epoch advanced, because this
            // callback is the running wake itself.
            headWakeJob = null
            bucketEpoch += 1
            refillLocked()
            when (policy) {
                is NativeRatePolicy.Unlimited -> while (waiters.isNotEmpty()) grantHeadLocked()
                is NativeRatePolicy.Limited -> {
                    // Same head-first granting as rebalanceLocked; this path does not check the
                    // idle callback.
                    while (waiters.isNotEmpty() && availableTokens >= waiters.first().requestedBytes) {
                        val waiter = waiters.first()
                        availableTokens -= waiter.requestedBytes
                        grantHeadLocked()
                    }
                    scheduleHeadWakeLocked()
                }
                is NativeRatePolicy.Missing,
                is NativeRatePolicy.Revoked,
                -> Unit
            }
        }
    }

    private fun invalidateHeadWakeLocked() {
        headWakeJob?.cancel()
        headWakeJob = null
        bucketEpoch += 1
    }

    private fun isIdleReclaimableLocked(): Boolean {
        // Only an unlimited or revoked bucket with no queued waiters and no live permits counts as
        // idle.
        return policy !is NativeRatePolicy.Limited && policy !is NativeRatePolicy.Missing && waiters.isEmpty() && activePermitCount == 0
    }

    private class RequesterCanceledException(requesterId: String) :
        CancellationException("requester $requesterId was canceled")
}
