/*
 * Keeps one token-bucket limiter slot per scope and direction, built from persisted rate policy
 * snapshots, and guards the slot map with a single coroutine mutex. apply and revoke write a
 * snapshot to the store first and then install it into the slots. resolveLimiter loads a scope
 * from the store on first use, reinstalls any newer stored revision, and returns a bucket only for
 * limited directions. Waiters and active permits counted on each slot keep a closed bucket alive
 * until both reach zero, and then the slot is reclaimed. Revocation collects waiter callbacks
 * under the lock but runs them and cancels the scope outside it.
 */
package com.dralera.background_downloader

import android.content.Context
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The constructor is internal, so code outside the module reaches the registry through
 * getInstance.
 */
class TransferRateLimiterRegistry internal constructor(
    internal val store: PersistentTransferRatePolicyStore,
    private val scopeCanceller: TransferRateScopeCanceller = NoOpScopeCanceller,
    schedulerDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val clock: MonotonicNanosClock = AndroidMonotonicNanosClock(),
    private val payloadTelemetry: TransferPayloadTelemetry =
        TransferPayloadTelemetry(clock),
    telemetryLogConfig: TransferRateTelemetryLogConfig? = null,
    telemetryLogSink: TransferRateTelemetryLogSink =
        AndroidTransferRateTelemetryLogSink,
) {
    companion object {
        @Volatile
        private var processInstance: TransferRateLimiterRegistry? = null

        /**
         * Double-checked locking: the outer read skips the lock once an instance exists, and the
         * inner read stops two racing threads from each building one. Only the application context
         * is kept, so a shorter-lived context passed in is not retained.
         */
        fun getInstance(context: Context): TransferRateLimiterRegistry {
            return processInstance ?: synchronized(this) {
                processInstance ?: run {
                    val applicationContext = context.applicationContext
                    createProductionInstance(applicationContext).also { registry ->
                        processInstance = registry
                    }
                }
            }
        }

        private fun createProductionInstance(
            applicationContext: Context,
        ): TransferRateLimiterRegistry {
            // Policy snapshots live in private shared preferences, so after a restart they are
            // read back and installed as recovered slots.
            val preferences = applicationContext.getSharedPreferences(
                PersistentTransferRatePolicyStore.PREFERENCES_NAME,
                Context.MODE_PRIVATE,
            )
            val backend = SharedPreferencesTransferRatePolicyStorageBackend(preferences)
            val store = PersistentTransferRatePolicyStore(backend)
            return TransferRateLimiterRegistry(
                store = store,
                scopeCanceller = AndroidTransferRateScopeCanceller(applicationContext),
                telemetryLogConfig = TransferRateTelemetryLogConfig.from(applicationContext),
            )
        }
    }

    /**
     * With a SupervisorJob, a failing child such as an idle-reclaim launch does not cancel the
     * scope's other coroutines.
     */
    internal val schedulerScope =
        CoroutineScope(SupervisorJob() + schedulerDispatcher)
    private val limiterScheduler = CoroutineLazyTokenBucketScheduler(schedulerScope)
    private val mutex = Mutex()
    internal val slots =
        mutableMapOf<TransferRateBucketKey, TransferRateLimiterSlot>()
    /**
     * The last installed revision per scope; a missing entry means the scope has not been
     * installed yet and is read as -1, so any stored revision of 0 or more installs.
     */
    internal val loadedRevisions = mutableMapOf<TransferRateScope, Long>()
    /**
     * Waiter ids start at 1 and are shared by all slots, so an id identifies a waiter only
     * together with its key.
     */
    private val nextWaiterId = AtomicLong(0)
    /**
     * Built only when a log config is given; every use goes through a null-safe call.
     */
    private val telemetryLogger = telemetryLogConfig?.let { config ->
        TransferRateTelemetryLogger(
            schedulerScope = schedulerScope,
            configReader = { config.read() },
            payloadSnapshot = payloadTelemetry::snapshot,
            slotSnapshot = this::slotSnapshot,
            policySnapshot = store::read,
            clock = clock,
            sink = telemetryLogSink,
        )
    }

    /**
     * NonCancellable lets the persist and install finish even if the caller is cancelled midway,
     * so the store and the in-memory slots do not diverge. The snapshot returned by the store, not
     * the argument, is what gets installed.
     */
    suspend fun apply(snapshot: NativeRatePolicySnapshot) = withContext(
        NonCancellable + Dispatchers.IO,
    ) {
        locked {
            val persisted = store.persist(snapshot)
            installSnapshotLocked(persisted, recovering = false)
        }
    }

    suspend fun revoke(scope: TransferRateScope, revision: Long): Unit = withContext(
        NonCancellable + Dispatchers.IO,
    ) {
        // The scope is loaded first so slots already persisted exist and their waiters can be
        // detached.
        val transition = locked {
            loadPersistedScopeIfNeededLocked(scope)
            transitionToRevokedLocked(
                store.persist(NativeRatePolicySnapshot.revoked(scope, revision)),
                recovering = false,
            )
        }
        // Runs after the lock is released because it takes the lock again itself.
        completeRevocationTransition(transition)
    }

    suspend fun resolve(key: TransferRateBucketKey): NativeRatePolicy =
        resolveLimiter(key).policy

    internal fun recordPayloadBytes(
        key: TransferRateBucketKey,
        payloadBytes: Int,
    ) {
        payloadTelemetry.record(key, payloadBytes)
        // Zero or negative counts are still recorded but do not notify the logger.
        if (payloadBytes > 0) {
            telemetryLogger?.onPayloadRecorded(key)
        }
    }

    internal fun payloadTelemetrySnapshot(
        key: TransferRateBucketKey,
    ): TransferPayloadTelemetrySnapshot = payloadTelemetry.snapshot(key)

    internal suspend fun resolveLimiter(
        key: TransferRateBucketKey,
    ): ResolvedTransferRateLimiter = withContext(
        NonCancellable + Dispatchers.IO,
    ) {
        var publishedRevocation: RevocationTransition? = null
        val resolved = locked {
            loadPersistedScopeIfNeededLocked(key.scope)
            reclaimIdleClosedSlotsLocked(key.scope)
            val snapshot = store.read(key.scope)
            // Example: loaded revision 3 and stored revision 5 make the install run with
            // recovering set, so existing buckets receive recover rather than update.
            val loadedRevision = loadedRevisions[key.scope] ?: -1L
            if (snapshot.revision > loadedRevision) {
                installSnapshotLocked(snapshot, recovering = true)
            }

            val slot = slots[key] ?: run {
                val policy = snapshot.policyFor(key.direction)
                // An unlimited, missing or revoked direction has no slot: its policy is returned
                // without a limiter.
                if (policy !is NativeRatePolicy.Limited) {
                    return@locked ResolvedTransferRateLimiter(policy, null)
                }
                // Installing the whole snapshot creates the missing slot; directions that already
                // have a slot are recovered with the same policy.
                installSnapshotLocked(snapshot, recovering = true)
                slots[key] ?: error("limited policy must create a transfer rate slot")
            }
            val bucket = slot.limiter

            // A closed bucket whose stored policy is revoked publishes the revocation again so any
            // remaining waiters are detached and notified. A bucket that an unlimited update
            // closed resolves to the stored policy without a limiter.
            if (bucket.snapshot().closed) {
                // Being closed alone does not say whether a revocation or an unlimited policy
                // closed the bucket, so the store is read again to tell them apart.
                val fresh = store.read(key.scope)
                if (!fresh.isRevoked) {
                    return@locked ResolvedTransferRateLimiter(fresh.policyFor(key.direction), null)
                }
                publishedRevocation = transitionToRevokedLocked(fresh, recovering = true)
            }
            ResolvedTransferRateLimiter(bucket.snapshot().policy, bucket)
        }
        // Waiter callbacks and scope cancellation run outside the lock.
        publishedRevocation?.let { completeRevocationTransition(it) }
        resolved
    }

    /**
     * The caller must hold the mutex. Callbacks are gathered from both directions; a direction
     * without a slot adds none.
     */
    internal suspend fun transitionToRevokedLocked(
        snapshot: NativeRatePolicySnapshot,
        recovering: Boolean,
    ): RevocationTransition {
        check(snapshot.isRevoked) { "revocation transition requires a revoked snapshot" }
        installSnapshotLocked(snapshot, recovering)
        return RevocationTransition(
            scope = snapshot.scope,
            revision = snapshot.revision,
            waiterCallbacks = TransferRateDirection.entries.flatMap { direction ->
                slots[TransferRateBucketKey(snapshot.scope, direction)]
                    ?.detachWaitersLocked()
                    .orEmpty()
            },
        )
    }

    private suspend fun completeRevocationTransition(
        transition: RevocationTransition,
    ) {
        // Every callback runs even if an earlier one throws; the first failure is kept and later
        // ones are attached as suppressed.
        var callbackFailure: Throwable? = null
        transition.waiterCallbacks.forEach { deliver ->
            try {
                deliver()
            } catch (failure: Throwable) {
                callbackFailure = appendFailure(callbackFailure, failure)
            }
        }

        var cancelFailed = false
        try {
            scopeCanceller.cancel(transition.scope)
        } catch (failure: Throwable) {
            cancelFailed = true
            callbackFailure = appendFailure(callbackFailure, failure)
        }

        // The mutex is not reentrant, so this must be called without it held. When cancellation
        // failed, the scope's closed slots are left in place instead of reclaimed.
        locked {
            if (!cancelFailed) {
                reclaimIdleClosedSlotsLocked(transition.scope)
            }
        }
        // Failures surface only after cancellation and reclaim have both been attempted.
        callbackFailure?.let { throw it }
    }

    /**
     * The returned id must later be passed to removeWaiter; the callback stays on the slot until
     * removed or detached by a revocation.
     */
    internal suspend fun registerWaiter(
        key: TransferRateBucketKey,
        onRevoked: suspend () -> Unit,
    ): Long = locked {
        val slot = resolveSlotLocked(key)
        check(!slot.limiter.snapshot().closed) {
            "cannot wait on a closed transfer rate slot"
        }
        val waiterId = nextWaiterId.incrementAndGet()
        slot.waiters[waiterId] = onRevoked
        waiterId
    }

    internal suspend fun removeWaiter(
        key: TransferRateBucketKey,
        waiterId: Long,
    ) = locked {
        // An unknown id or an already reclaimed slot makes this a no-op apart from the reclaim
        // check.
        slots[key]?.waiters?.remove(waiterId)
        reclaimIfIdleClosedLocked(key)
    }

    /**
     * Each call must be paired with settleActivePermit; the count keeps a closed slot from being
     * reclaimed while the permit is in use.
     */
    internal suspend fun registerActivePermit(key: TransferRateBucketKey) = locked {
        val slot = resolveSlotLocked(key)
        check(!slot.limiter.snapshot().closed) {
            "cannot grant a permit from a closed transfer rate slot"
        }
        slot.activePermitCount += 1
    }

    internal suspend fun settleActivePermit(key: TransferRateBucketKey) = locked {
        // A slot that is already gone makes settling a no-op instead of failing the check below.
        val slot = slots[key] ?: return@locked
        check(slot.activePermitCount > 0) {
            "no active transfer rate permit to settle"
        }
        slot.activePermitCount -= 1
        reclaimIfIdleClosedLocked(key)
    }

    /**
     * Counts add the bucket's own numbers to the slot's: a bucket with 2 waiters and 1 registered
     * revocation callback reports 3.
     */
    internal suspend fun slotSnapshot(
        key: TransferRateBucketKey,
    ): TransferRateLimiterSlotSnapshot? = locked {
        // Reclaiming first means a closed idle slot reports null rather than a stale closed
        // snapshot.
        reclaimIfIdleClosedLocked(key)
        val slot = slots[key] ?: return@locked null
        val snapshot = slot.limiter.snapshot()
        TransferRateLimiterSlotSnapshot(
            policy = snapshot.policy,
            availableTokens = snapshot.availableTokens,
            waiterCount = snapshot.waiterCount + slot.waiters.size,
            activePermitCount = snapshot.activePermitCount + slot.activePermitCount,
            closed = snapshot.closed,
        )
    }

    /**
     * Unlike resolveLimiter, a non-limited direction without a slot is an error here, because
     * waiters and permits need a bucket.
     */
    private suspend fun resolveSlotLocked(
        key: TransferRateBucketKey,
    ): TransferRateLimiterSlot {
        val snapshot = store.read(key.scope)
        val loadedRevision = loadedRevisions[key.scope] ?: -1L
        if (snapshot.revision > loadedRevision) {
            installSnapshotLocked(snapshot, recovering = true)
        }
        slots[key]?.let { return it }
        check(snapshot.policyFor(key.direction) is NativeRatePolicy.Limited) {
            "missing or closed policy cannot create a transfer rate slot"
        }
        installSnapshotLocked(snapshot, recovering = true)
        return slots[key] ?: error("limited policy must create a transfer rate slot")
    }

    /**
     * A missing snapshot is not installed, so no revision is recorded and the store is read again
     * on the next call.
     */
    internal suspend fun loadPersistedScopeIfNeededLocked(scope: TransferRateScope) {
        if (scope in loadedRevisions) {
            return
        }
        val snapshot = store.read(scope)
        if (!snapshot.isMissing) {
            installSnapshotLocked(snapshot, recovering = true)
        }
    }

    /**
     * The caller must hold the mutex. A missing snapshot changes nothing; otherwise its revision
     * is recorded and each direction is applied.
     */
    internal suspend fun installSnapshotLocked(
        snapshot: NativeRatePolicySnapshot,
        recovering: Boolean,
    ) {
        if (snapshot.isMissing) {
            return
        }

        loadedRevisions[snapshot.scope] = snapshot.revision
        for (direction in TransferRateDirection.entries) {
            val key = TransferRateBucketKey(snapshot.scope, direction)
            val policy = snapshot.policyFor(direction)
            val existing = slots[key]
            // New slots are created only for limited policies; an existing slot receives every
            // policy, limited or not, through recover or update.
            if (existing == null) {
                if (policy is NativeRatePolicy.Limited) {
                    // The idle callback captures this variable so it can hand back the exact
                    // bucket it belongs to.
                    lateinit var limiter: LazyTokenBucket
                    val origin = if (recovering) {
                        TransferRateLimiterOrigin.RECOVERED
                    } else {
                        TransferRateLimiterOrigin.LIVE
                    }
                    limiter = LazyTokenBucket(
                        initialPolicy = policy,
                        origin = origin,
                        clock = clock,
                        scheduler = limiterScheduler,
                        // Once the bucket goes idle, try to drop its slot.
                        onIdleReclaimable = {
                            schedulerScope.launch {
                                reclaimLimiterIfIdle(key, limiter)
                            }
                        },
                    )
                    slots[key] = TransferRateLimiterSlot(limiter)
                }
                continue
            }

            val bucket = existing.limiter
            if (recovering) {
                bucket.recover(policy)
            } else {
                bucket.update(policy)
            }
        }
    }

    internal suspend fun reclaimIdleClosedSlotsLocked(scope: TransferRateScope) {
        TransferRateDirection.entries.forEach { direction ->
            reclaimIfIdleClosedLocked(TransferRateBucketKey(scope, direction))
        }
    }

    private suspend fun reclaimIfIdleClosedLocked(key: TransferRateBucketKey) {
        val slot = slots[key] ?: return
        val snapshot = slot.limiter.snapshot()
        // A slot is dropped only when it is closed and neither the bucket nor the slot holds any
        // waiter or permit; an open bucket is never removed here.
        if (snapshot.closed &&
            snapshot.waiterCount == 0 &&
            snapshot.activePermitCount == 0 &&
            slot.waiters.isEmpty() &&
            slot.activePermitCount == 0
        ) {
            slots.remove(key)
        }
    }

    internal suspend fun reclaimLimiterIfIdle(
        key: TransferRateBucketKey,
        expected: LazyTokenBucket,
    ) = locked {
        val slot = slots[key] ?: return@locked
        // If the key now holds a different bucket, this stale idle callback must not reclaim the
        // replacement.
        if (slot.limiter !== expected) {
            return@locked
        }
        reclaimIfIdleClosedLocked(key)
    }

    /**
     * Every function ending in Locked assumes this mutex is already held by the caller.
     */
    private suspend fun <T> locked(block: suspend () -> T): T {
        mutex.withLock { return block() }
    }

    private fun appendFailure(current: Throwable?, added: Throwable): Throwable {
        current ?: return added
        // Throwable.addSuppressed rejects suppressing an exception onto itself, so the same
        // failure seen twice is returned unchanged.
        if (current === added) {
            return current
        }
        try {
            current.addSuppressed(added)
        } catch (ignored: Throwable) {
            // Suppression is best effort.
        }
        return current
    }

}
