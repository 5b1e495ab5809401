/*
 * Writes periodic per-bucket transfer-rate log lines without ever letting diagnostics disturb the
 * transfer path. Each recorded payload calls onPayloadRecorded, which may schedule a config
 * refresh and then, under a per-key stripe lock, claims the right to emit by storing an in-flight
 * state. A coroutine on schedulerScope then processes the claim: it re-reads the settings,
 * snapshots payload and limiter data, formats a line and settles the state, or on any mismatch
 * undoes the claim. Configuration and history epochs are identity tokens shared by both paths. A
 * claim may settle only while its epoch is current and the map still holds that exact in-flight
 * object.
 */
package com.dralera.background_downloader

import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TransferRateTelemetryLogger(
    private val schedulerScope: CoroutineScope,
    private val configReader: () -> TransferRateTelemetryLogSettings,
    private val payloadSnapshot: (TransferRateBucketKey) -> TransferPayloadTelemetrySnapshot,
    private val slotSnapshot: suspend (TransferRateBucketKey) -> TransferRateLimiterSlotSnapshot?,
    private val policySnapshot: (TransferRateScope) -> NativeRatePolicySnapshot,
    private val clock: MonotonicNanosClock = AndroidMonotonicNanosClock(),
    private val sink: TransferRateTelemetryLogSink = AndroidTransferRateTelemetryLogSink,
) {
    private companion object {
        private const val TAG = "TransferRateTelemetry"
        private const val NANOS_PER_SECOND = 1_000_000_000L
        private const val NANOS_PER_MILLISECOND = 1_000_000L
        /**
         * Cached settings are treated as stale one second after the last read.
         */
        private const val CONFIG_REFRESH_NANOS = NANOS_PER_SECOND
        /**
         * Keys are spread over this many independently locked maps so unrelated buckets rarely
         * contend.
         */
        private const val EMISSION_STRIPE_COUNT = 32
        /**
         * Number of leading SHA-256 bytes kept for accountScope, giving 16 hex characters.
         */
        private const val ACCOUNT_SCOPE_BYTES = 8
        /**
         * Used both as the initial cached value and whenever configReader throws, so nothing is
         * emitted until a read succeeds.
         */
        private val DISABLED_SETTINGS =
            TransferRateTelemetryLogSettings(
                enabled = false,
                intervalMillis = TransferRateTelemetryLogConfig.MIN_INTERVAL_MILLIS,
            )
    }

    /**
     * Per-key emission state. The epochs record which configuration and which enabled/disabled
     * period produced it.
     */
    private sealed interface EmissionState {
        val configurationEpoch: Any
        val historyEpoch: Any
    }

    /**
     * Last completed emission: its time and the cumulative payload total then, which is the origin
     * for the next rate.
     */
    private class SettledEmissionState(
        val emissionNanos: Long,
        val totalPayloadBytes: Long,
        override val configurationEpoch: Any,
        override val historyEpoch: Any,
    ) : EmissionState

    /**
     * A claim being processed. previous is the settled state to fall back to, and it is null for
     * baseline claims.
     */
    private class InFlightEmissionState(
        val claimedAtNanos: Long,
        override val configurationEpoch: Any,
        override val historyEpoch: Any,
        val previous: SettledEmissionState?,
    ) : EmissionState

    /**
     * configuration epoch is a fresh object whenever settings change. historyEpoch changes only
     * when enabled flips, so older emission history is then ignored.
     */
    private data class CachedConfiguration(
        val settings: TransferRateTelemetryLogSettings,
        val epoch: Any,
        val historyEpoch: Any,
    )

    /**
     * For a baseline, previousEmissionNanos is the claim time and previousTotalPayloadBytes is 0.
     * Nothing is logged for it; it only settles a starting point.
     */
    private data class EmissionClaim(
        val key: TransferRateBucketKey,
        val claimedState: InFlightEmissionState,
        val previousEmissionNanos: Long,
        val previousTotalPayloadBytes: Long,
        val isBaseline: Boolean,
    )

    private class EmissionStripe {
        val lock = Any()
        val states = mutableMapOf<TransferRateBucketKey, EmissionState>()
    }

    /**
     * Read without a lock on the hot path and written only under configUpdateLock, so a reader
     * always sees a whole settings/epoch triple.
     */
    @Volatile
    private var cachedConfiguration =
        CachedConfiguration(DISABLED_SETTINGS, Any(), Any())
    /**
     * Holds the token of the pending refresh job, or null when none is pending.
     */
    private val configRefreshToken = AtomicReference<Any?>(null)
    private val lastConfigRefreshNanos = AtomicLong(0L)
    private val nextConfigRefreshNanos = AtomicLong(0L)
    /**
     * Held while replacing cachedConfiguration and while settling or restoring a claim. It is
     * always taken before a stripe lock, so an epoch check and the state write it guards cannot
     * interleave with a config change.
     */
    private val configUpdateLock = Any()
    private val emissionStripes = Array(EMISSION_STRIPE_COUNT) { EmissionStripe() }

    init {
        // A forced refresh at construction, because cachedConfiguration starts disabled.
        scheduleConfigRefresh(
            force = true,
            observedAtNanos = safeNowNanos(),
        )
    }

    /**
     * Hot-path entry point. It does no blocking config read itself, only uses the cached settings
     * and hands the work to a coroutine. Every throwable is swallowed.
     */
    fun onPayloadRecorded(key: TransferRateBucketKey) {
        try {
            val observedAtNanos = safeNowNanos()
            scheduleConfigRefresh(
                force = false,
                observedAtNanos = observedAtNanos,
            )
            val configuration = cachedConfiguration
            val settings = configuration.settings
            if (!settings.enabled) {
                return
            }
            // For example, intervalMillis 2000 gives 2_000_000_000 ns.
            val intervalNanos = settings.intervalMillis * NANOS_PER_MILLISECOND
            val claim = claimEmission(
                key = key,
                observedAtNanos = observedAtNanos,
                intervalNanos = intervalNanos,
                configuration = configuration,
            ) ?: return
            scheduleClaim(claim)
        } catch (throwable: Throwable) {
            // Diagnostics must never affect transfer progress or completion.
        }
    }

    private fun scheduleClaim(claim: EmissionClaim) {
        try {
            // processClaim catches its own throwables, so a non-null completion cause here is
            // mainly cancellation, including cancellation before the body ran. The identity checks
            // in remove/restore make a second undo harmless.
            schedulerScope.launch {
                processClaim(claim)
            }.invokeOnCompletion { throwable ->
                if (throwable != null) {
                    abandonClaim(claim)
                }
            }
        } catch (throwable: Throwable) {
            // launch itself failed, so the claim would otherwise stay in flight and block this key
            // for the current configuration.
            abandonClaim(claim)
        }
    }

    private fun abandonClaim(claim: EmissionClaim) {
        if (claim.isBaseline) {
            removeClaim(claim)
            return
        }
        restoreClaim(claim)
    }

    /**
     * Returns null when the key must not emit now: a claim with the current configuration epoch is
     * already in flight, or the interval has not elapsed. Otherwise it stores a new
     * InFlightEmissionState and returns the claim describing it.
     */
    private fun claimEmission(
        key: TransferRateBucketKey,
        observedAtNanos: Long,
        intervalNanos: Long,
        configuration: CachedConfiguration,
    ): EmissionClaim? {
        val stripe = stripeFor(key)
        return synchronized(stripe.lock) {
            val state = stripe.states[key]
            // State from an older enabled/disabled period is ignored. An in-flight claim from an
            // older configuration is superseded, and its previous settled state is used instead.
            val lastEmittedState = when (state) {
                null -> null
                is SettledEmissionState ->
                    state.takeIf { it.historyEpoch == configuration.historyEpoch }
                is InFlightEmissionState -> when {
                    state.historyEpoch != configuration.historyEpoch -> null
                    state.configurationEpoch == configuration.epoch -> return@synchronized null
                    else -> state.previous
                }
            }
            when {
                lastEmittedState == null -> {
                    val inFlightState = InFlightEmissionState(
                        claimedAtNanos = observedAtNanos,
                        configurationEpoch = configuration.epoch,
                        historyEpoch = configuration.historyEpoch,
                        previous = null,
                    )
                    stripe.states[key] = inFlightState
                    EmissionClaim(
                        key = key,
                        claimedState = inFlightState,
                        previousEmissionNanos = observedAtNanos,
                        previousTotalPayloadBytes = 0L,
                        isBaseline = true,
                    )
                }
                // The clock went backwards relative to the last emission, so the history is
                // discarded and a new baseline is started instead of computing a negative
                // interval.
                observedAtNanos < lastEmittedState.emissionNanos -> {
                    val inFlightState = InFlightEmissionState(
                        claimedAtNanos = observedAtNanos,
                        configurationEpoch = configuration.epoch,
                        historyEpoch = configuration.historyEpoch,
                        previous = null,
                    )
                    stripe.states[key] = inFlightState
                    EmissionClaim(
                        key = key,
                        claimedState = inFlightState,
                        previousEmissionNanos = observedAtNanos,
                        previousTotalPayloadBytes = 0L,
                        isBaseline = true,
                    )
                }
                // For example, last emission at 10.0 s, now 11.5 s, interval 2 s: 1.5 s < 2 s, so
                // no claim is made.
                elapsedNanos(lastEmittedState.emissionNanos, observedAtNanos) < intervalNanos -> {
                    if (state is InFlightEmissionState) {
                        // Drops the superseded in-flight claim, so its later completion fails the
                        // identity check.
                        stripe.states[key] = lastEmittedState
                    }
                    null
                }
                else -> {
                    val inFlightState = InFlightEmissionState(
                        claimedAtNanos = observedAtNanos,
                        configurationEpoch = configuration.epoch,
                        historyEpoch = configuration.historyEpoch,
                        previous = lastEmittedState,
                    )
                    stripe.states[key] = inFlightState
                    EmissionClaim(
                        key = key,
                        claimedState = inFlightState,
                        previousEmissionNanos = lastEmittedState.emissionNanos,
                        previousTotalPayloadBytes = lastEmittedState.totalPayloadBytes,
                        isBaseline = false,
                    )
                }
            }
        }
    }

    /**
     * Runs on schedulerScope. Every exit either settles the claim, restores its previous state, or
     * removes a baseline, so a key is never left in flight by this method.
     */
    private suspend fun processClaim(claim: EmissionClaim) {
        var completedState: SettledEmissionState? = null
        try {
            // A fresh read may replace cachedConfiguration, in which case the ownership check
            // below fails and the claim is undone.
            val settings = readConfigBestEffort()
            if (!claimOwnsCurrentConfiguration(claim)) {
                if (claim.isBaseline) {
                    removeClaim(claim)
                } else {
                    restoreClaim(claim)
                }
                return
            }
            if (!settings.enabled) {
                removeClaim(claim)
                return
            }
            // Re-checks the interval with the freshly read settings, since the interval may have
            // grown after the claim was made.
            if (
                !claim.isBaseline &&
                elapsedNanos(
                    previousNanos = claim.previousEmissionNanos,
                    emissionNanos = claim.claimedState.claimedAtNanos,
                ) < settings.intervalMillis * NANOS_PER_MILLISECOND
            ) {
                if (claim.isBaseline) {
                    removeClaim(claim)
                } else {
                    restoreClaim(claim)
                }
                return
            }

            // The emission time is taken after the payload snapshot, and the elapsed check below
            // uses that later time.
            val payload = payloadSnapshot(claim.key)
            completedState = SettledEmissionState(
                emissionNanos = safeNowNanos(),
                totalPayloadBytes = payload.totalPayloadBytes,
                configurationEpoch = claim.claimedState.configurationEpoch,
                historyEpoch = claim.claimedState.historyEpoch,
            )
            // A baseline only records the starting point; nothing is logged for it.
            if (
                claim.isBaseline ||
                elapsedNanos(
                    previousNanos = claim.previousEmissionNanos,
                    emissionNanos = completedState.emissionNanos,
                ) < settings.intervalMillis * NANOS_PER_MILLISECOND
            ) {
                // Settling without logging still moves the origin forward, so the next rate is
                // measured from this snapshot.
                completeClaim(claim, completedState)
                return
            }

            val slot = slotSnapshot(claim.key)
            // Without a limiter slot, the policy comes from the scope-wide snapshot for this
            // direction, and both counts are reported as 0.
            val policy = slot?.policy ?: policySnapshot(claim.key.scope)
                .policyFor(claim.key.direction)
            val line = formatLine(
                claim = claim,
                payload = payload,
                emissionNanos = completedState.emissionNanos,
                policy = policy,
                waiterCount = slot?.waiterCount ?: 0,
                activePermitCount = slot?.activePermitCount ?: 0,
            )
            val emitted = completeClaimAndLog(
                claim = claim,
                completedState = completedState,
                message = line,
            )
            // completeClaim repeats the ownership checks; when the claim was superseded it changes
            // nothing.
            if (!emitted) {
                completeClaim(claim, completedState)
            }
        } catch (throwable: Throwable) {
            // Once a payload snapshot exists it is recorded even on failure, so the same interval
            // is not retried. Before that, the claim is undone.
            val state = completedState
            if (state != null) {
                completeClaim(claim, state)
            } else if (claim.isBaseline) {
                removeClaim(claim)
            } else {
                restoreClaim(claim)
            }
        }
    }

    private fun formatLine(
        claim: EmissionClaim,
        payload: TransferPayloadTelemetrySnapshot,
        emissionNanos: Long,
        policy: NativeRatePolicy,
        waiterCount: Int,
        activePermitCount: Int,
    ): String {
        // The total can drop, for example after a counter reset, so the delta is clamped to 0. For
        // example, 1000 → 5000 bytes over 2 s gives 2000.000.
        val deltaBytes = max(
            0L,
            payload.totalPayloadBytes - claim.previousTotalPayloadBytes,
        )
        val elapsedSeconds =
            elapsedNanos(claim.previousEmissionNanos, emissionNanos).toDouble() / NANOS_PER_SECOND
        val deltaBytesPerSecond = deltaBytes / elapsedSeconds
        val policyFields = when (policy) {
            is NativeRatePolicy.Limited ->
                "revision=${policy.revision} policy=target targetBytesPerSecond=${policy.bytesPerSecond}"
            is NativeRatePolicy.Unlimited ->
                "revision=${policy.revision} policy=unlimited targetBytesPerSecond=unlimited"
            is NativeRatePolicy.Missing ->
                "revision=${policy.revision} policy=not_applied targetBytesPerSecond=not_applied"
            is NativeRatePolicy.Revoked ->
                "revision=${policy.revision} policy=revoked targetBytesPerSecond=not_applied"
        }
        // Fields are space-separated key=value pairs. The account id is logged only as a truncated
        // SHA-256 hex prefix.
        return "direction=${claim.key.direction.name.lowercase(Locale.US)} " +
            "accountScope=${accountScope(claim.key.scope.accountId)} " +
            "generation=${claim.key.scope.accountGeneration} " +
            "$policyFields " +
            "delta2s=${formatRate(deltaBytesPerSecond)} " +
            "avg10s=${formatRate(payload.averageBytesPerSecond10)} " +
            "avg60s=${formatRate(payload.averageBytesPerSecond60)} " +
            "bytes60=${payload.payloadBytesLast60Seconds} " +
            "waiters=$waiterCount activePermits=$activePermitCount"
    }

    /**
     * Epochs are plain objects, so this is an identity comparison.
     */
    private fun claimOwnsCurrentConfiguration(claim: EmissionClaim): Boolean =
        cachedConfiguration.epoch == claim.claimedState.configurationEpoch

    private fun completeClaim(
        claim: EmissionClaim,
        completedState: SettledEmissionState,
    ): Boolean = synchronized(configUpdateLock) {
        if (!claimOwnsCurrentConfiguration(claim)) return@synchronized false
        val stripe = stripeFor(claim.key)
        synchronized(stripe.lock) {
            // InFlightEmissionState is not a data class, so != compares identity. Only the claim
            // that stored this exact object may replace it.
            if (stripe.states[claim.key] != claim.claimedState) {
                return@synchronized false
            }
            stripe.states[claim.key] = completedState
            true
        }
    }

    /**
     * The state write and the log call both happen under configUpdateLock, so no configuration
     * change can land between settling and logging.
     */
    private fun completeClaimAndLog(
        claim: EmissionClaim,
        completedState: SettledEmissionState,
        message: String,
    ): Boolean = synchronized(configUpdateLock) {
        if (!claimOwnsCurrentConfiguration(claim)) return@synchronized false
        val stripe = stripeFor(claim.key)
        val claimedCurrentState = synchronized(stripe.lock) {
            if (stripe.states[claim.key] != claim.claimedState) {
                return@synchronized false
            }
            stripe.states[claim.key] = completedState
            true
        }
        if (!claimedCurrentState) return@synchronized false

        try {
            sink.log(TAG, message)
        } catch (throwable: Throwable) {
            // The emission state is already updated; a failing sink must not
            // cause the same interval to be retried.
        }
        true
    }

    /**
     * Non-baseline claims are only created with a non-null previous, so checkNotNull holds for
     * them. Baselines have nothing to restore and are removed instead.
     */
    private fun restoreClaim(claim: EmissionClaim) {
        if (claim.isBaseline) {
            removeClaim(claim)
            return
        }
        synchronized(configUpdateLock) {
            if (!claimOwnsCurrentConfiguration(claim)) return
            val stripe = stripeFor(claim.key)
            synchronized(stripe.lock) {
                if (stripe.states[claim.key] != claim.claimedState) {
                    return
                }
                stripe.states[claim.key] = checkNotNull(claim.claimedState.previous)
            }
        }
    }

    /**
     * Takes no configUpdateLock. It removes the entry only while the map still holds this claim's
     * object, whatever the current epoch.
     */
    private fun removeClaim(claim: EmissionClaim) {
        val stripe = stripeFor(claim.key)
        synchronized(stripe.lock) {
            if (stripe.states[claim.key] == claim.claimedState) {
                stripe.states.remove(claim.key)
            }
        }
    }

    private fun stripeFor(key: TransferRateBucketKey): EmissionStripe {
        // Clearing the sign bit keeps the index non-negative; for example, hash -5 becomes
        // 2147483643, which gives stripe 27.
        val index = (key.hashCode() and Int.MAX_VALUE) % emissionStripes.size
        return emissionStripes[index]
    }

    /**
     * It refreshes only when forced, after the next refresh time, or when the clock reads earlier
     * than the last refresh. The deadline advances only when a refresh job actually reads the
     * config.
     */
    private fun scheduleConfigRefresh(
        force: Boolean,
        observedAtNanos: Long,
    ) {
        val lastRefreshNanos = lastConfigRefreshNanos.get()
        val nextRefreshNanos = nextConfigRefreshNanos.get()
        val clockRegressed = observedAtNanos < lastRefreshNanos
        if (
            !force &&
            !clockRegressed &&
            observedAtNanos < nextRefreshNanos
        ) {
            return
        }
        // The token ensures at most one refresh job is pending at a time.
        val token = Any()
        if (!configRefreshToken.compareAndSet(null, token)) {
            return
        }
        try {
            schedulerScope.launch {
                readConfigBestEffort()
            }.invokeOnCompletion {
                // Clears only its own token, so a later job's token is never cleared by mistake.
                configRefreshToken.compareAndSet(token, null)
            }
        } catch (throwable: Throwable) {
            configRefreshToken.compareAndSet(token, null)
        }
    }

    /**
     * This is the only path that calls configReader, and it runs only inside coroutines. A
     * throwing reader counts as disabled, which also changes the history epoch.
     */
    private fun readConfigBestEffort(): TransferRateTelemetryLogSettings {
        val settings = try {
            configReader()
        } catch (throwable: Throwable) {
            DISABLED_SETTINGS
        }
        updateCachedSettings(settings)
        val refreshNanos = safeNowNanos()
        lastConfigRefreshNanos.set(refreshNanos)
        nextConfigRefreshNanos.set(
            saturatedAdd(refreshNanos, CONFIG_REFRESH_NANOS),
        )
        return settings
    }

    private fun updateCachedSettings(settings: TransferRateTelemetryLogSettings) {
        synchronized(configUpdateLock) {
            val current = cachedConfiguration
            // Equal settings keep both epochs, so in-flight claims survive a periodic refresh that
            // finds nothing new.
            if (current.settings == settings) {
                return
            }
            cachedConfiguration = CachedConfiguration(
                settings = settings,
                epoch = Any(),
                historyEpoch = if (current.settings.enabled == settings.enabled) {
                    current.historyEpoch
                } else {
                    Any()
                },
            )
        }
    }

    /**
     * Negative readings are clamped and clock failures read as 0, so callers only ever see values
     * of 0 or more.
     */
    private fun safeNowNanos(): Long =
        try {
            max(0L, clock.nowNanos())
        } catch (throwable: Throwable) {
            0L
        }

    private fun accountScope(accountId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(accountId.toByteArray(Charsets.UTF_8))
        // Masking with 0xff makes a negative byte format as two digits; for example, -1 becomes
        // "ff".
        return digest.take(ACCOUNT_SCOPE_BYTES).joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }

    private fun formatRate(value: Double): String =
        String.format(Locale.US, "%.3f", value)

    /**
     * A time before previousNanos counts as zero elapsed, not a negative span.
     */
    private fun elapsedNanos(previousNanos: Long, emissionNanos: Long): Long {
        if (emissionNanos < previousNanos) {
            return 0L
        }
        return emissionNanos - previousNanos
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping; for example, MAX_VALUE - 5 plus one second stays
     * MAX_VALUE. Callers pass a non-negative left from safeNowNanos.
     */
    private fun saturatedAdd(left: Long, right: Long): Long {
        if (Long.MAX_VALUE - left < right) {
            return Long.MAX_VALUE
        }
        return left + right
    }
}
