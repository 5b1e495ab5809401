/*
 * Coordinates at most one background backup run between a durable appointment store, a work
 * scheduler and an attachable event sender. Binding sets the owner/token scope, while schedule and
 * cancel write or clear the stored appointment and mirror it to the scheduler. A run first checks
 * that the stored appointment matches the one it was given and reserves the next fallback time. It
 * then sends a single wake through the sender and waits for its answer or the total budget. The
 * fields active, scope, sender and invalidatedEpochs are read both inside the mutex and outside
 * it, by attach, the hint methods, run's entry check and dispatch. Invalidated epochs act as
 * tombstones that make matching appointments refuse to run.
 */
package com.jallevel.photon.backup

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Owns at most one background backup run. Native code spends a fixed
 * budget and reserves a single durable fallback appointment before waking
 * the attached sender with the bound run scope.
 */
class BackupBackgroundSession(
    private val store: BackupAppointmentStore,
    private val scheduling: BackupWorkScheduling,
    private val elapsedMs: () -> Long,
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    private val totalBudgetMs: Long = TOTAL_BUDGET_MS,
    private val dartBudgetMs: Long = DART_BUDGET_MS,
) {
    // Compared by value, so a caller matches only when both owner and token are equal.
    private data class Scope(val owner: String, val token: String)

    // completion is completed once by finish, and its value is what run returns after a normal
    // wake. scopeToken is set only when a wake is sent. fallbackReady becomes true after the
    // fallback appointment has been persisted.
    private data class Run(
        val id: String,
        val owner: String,
        val deadline: Long,
        val completion: CompletableDeferred<Boolean> = CompletableDeferred(),
        var scopeToken: String? = null,
        var fallbackReady: Boolean = false,
    )

    private var active: Run? = null
    private var scope: Scope? = null
    private var sender: BackupEventSender? = null
    private val mutations = Mutex()
    // Epochs of cancelled or displaced appointments. schedule never reuses them, and run refuses
    // appointments that carry them.
    private val invalidatedEpochs = mutableSetOf<String>()

    // Dispatches immediately in case a reserved run was waiting only for a sender.
    fun attach(value: BackupEventSender) {
        sender = value
        dispatchIfReady()
    }

    // Acts only for the exact current scope. It expires the run and tombstones the stored epoch,
    // but leaves the store, scheduler and scope untouched.
    fun stopHint(owner: String, token: String): Boolean {
        if (scope != Scope(owner, token)) return false
        expireActive()
        invalidateCurrentEpoch()
        return true
    }

    // If the owner stays the same and only the token changes, the active run expires and the
    // function then returns, because active is already null. A different owner, or a run belonging
    // to another owner, also tombstones the stored epoch.
    fun bindHint(owner: String, token: String) {
        val current = scope
        if (current != null && current != Scope(owner, token)) {
            expireActive()
        }
        if (current == null || current.owner == owner) {
            val runningOwner = active?.owner
            if (runningOwner == null || runningOwner == owner) return
        }
        expireActive()
        invalidateCurrentEpoch()
    }

    private fun invalidateCurrentEpoch() {
        try {
            store.read()?.let { invalidatedEpochs.add(it.epoch) }
        } catch (_: Exception) {
            // Best-effort; an unreadable store is ignored.
        }
    }

    // Blank owner or token throws IllegalArgumentException. If a pending appointment belongs to
    // another owner, it is tombstoned, cleared and descheduled before the new scope takes effect.
    suspend fun bind(owner: String, token: String): Boolean = mutations.withLock {
        require(owner.isNotBlank() && token.isNotBlank())
        val current = scope
        if (current != null && current != Scope(owner, token)) {
            expireActive()
        }
        val pending = store.read()
        if (pending != null && pending.owner != owner) {
            expireActive()
            invalidatedEpochs.add(pending.epoch)
            store.write(null)
            try {
                scheduling.cancel()
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation still propagates while other scheduler
                // failures are swallowed.
                throw error
            } catch (_: Exception) {
                // The epoch tombstone already prevents the stale worker.
            }
        }
        scope = Scope(owner, token)
        dispatchIfReady()
        true
    }

    // The scope check comes first, so a mismatched caller gets false even when earliestMs is
    // negative.
    suspend fun schedule(owner: String, token: String, earliestMs: Long): Boolean = mutations.withLock {
        if (scope != Scope(owner, token)) return@withLock false
        require(earliestMs >= 0)
        val current = store.read()
        // The stored epoch is reused only for the same owner and only if it has not been
        // tombstoned; otherwise a fresh random epoch is created.
        val epoch = current
            ?.takeIf { it.owner == owner && it.epoch !in invalidatedEpochs }
            ?.epoch ?: java.util.UUID.randomUUID().toString()
        val next = BackupAppointment(owner, epoch, earliestMs)
        persistUpdate(previous = current, appointment = next)
        true
    }

    // The store is written before the scheduler. On failure, the previous value is restored only
    // if the store still holds this appointment, and the error is rethrown.
    private suspend fun persistUpdate(previous: BackupAppointment?, appointment: BackupAppointment) {
        try {
            store.write(appointment)
            scheduling.update(appointment)
        } catch (error: Exception) {
            if (store.read() == appointment) store.write(previous)
            throw error
        }
    }

    // Unlike in bind, scheduler failures here propagate after the store has already been cleared.
    // With release, the next bind may come from any owner.
    suspend fun cancel(owner: String, token: String, release: Boolean): Boolean = mutations.withLock {
        if (scope != Scope(owner, token)) return@withLock false
        expireActive()
        if (release) scope = null
        store.read()?.let { invalidatedEpochs.add(it.epoch) }
        store.write(null)
        scheduling.cancel()
        true
    }

    suspend fun run(appointment: BackupAppointment): Boolean {
        // Returns false if there is no stored appointment, the owner or epoch differs, the epoch
        // is tombstoned, earliestMs is still in the future, or a run is already active.
        if (store.read()
                ?.let { it.owner != appointment.owner || it.epoch != appointment.epoch || appointment.epoch in invalidatedEpochs || wallMs() < appointment.earliestMs }
                ?: true || active != null) return false
        val current = Run(
            id = java.util.UUID.randomUUID().toString(),
            owner = appointment.owner,
            deadline = elapsedMs() + totalBudgetMs,
        )
        active = current
        return try {
            // The timeout covers both the locked reservation and the wait for the wake's answer.
            val result = withTimeoutOrNull(totalBudgetMs) {
                val reserved = mutations.withLock {
                    val pending = store.read()
                        ?.takeIf {
                            // Rechecks after taking the lock, since a bind, cancel or hint may
                            // have expired this run or tombstoned its epoch.
                            active === current &&
                                it.owner == appointment.owner &&
                                it.epoch == appointment.epoch &&
                                appointment.epoch !in invalidatedEpochs
                        } ?: return@withLock false
                    // An appointment at 02:00 that is run at 02:05 is moved to 02:00 the next day;
                    // a later future time is kept as it is.
                    val next = if (pending.earliestMs > wallMs()) pending else
                        pending.copy(earliestMs = nextDailyFallback(appointment.earliestMs, wallMs()))
                    persistUpdate(previous = pending, appointment = next)
                    true
                }
                if (!reserved) return@withTimeoutOrNull false
                current.fallbackReady = true
                dispatchIfReady()
                current.completion.await()
            }
            // Timing out before the reservation is an error; timing out after it simply yields
            // false.
            if (result == null && !current.fallbackReady) {
                throw IllegalStateException("Backup fallback reservation timed out")
            }
            result ?: false
        } finally {
            // On timeout or cancellation the run is still active, so it is ended with an
            // expiration notice.
            if (active === current) finish(current, success = false, notifyExpiration = true)
        }
    }

    private fun dispatchIfReady() {
        val current = active ?: return
        // Sends at most once per run, and only after the reservation is made.
        if (current.scopeToken != null || !current.fallbackReady) return
        val currentScope = scope ?: return
        val bridge = sender ?: return
        if (currentScope.owner != current.owner) {
            finish(current, success = false, notifyExpiration = false)
            return
        }
        // With the 30000 ms budget and 8000 ms already used, remaining is 22000, which is below
        // the 25000 ms cap and so becomes budgetMs.
        val remaining = current.deadline - elapsedMs()
        if (remaining <= 0) {
            finish(current, success = false, notifyExpiration = false)
            return
        }
        // Set before sending so that re-entrant dispatches skip, and so that finish knows a wake
        // went out.
        current.scopeToken = currentScope.token
        try {
            bridge.send(
                "wake",
                mapOf(
                    "runId" to current.id,
                    "scopeToken" to currentScope.token,
                    "budgetMs" to minOf(dartBudgetMs, remaining).toInt(),
                ),
            ) { handled ->
                if (active === current && scope == currentScope) finish(current, handled, false)
            }
        } catch (_: Exception) {
            finish(current, success = false, notifyExpiration = true)
        }
    }

    // Used whenever scope or ownership changes under a running run.
    private fun expireActive() {
        active?.let { finish(it, success = false, notifyExpiration = true) }
    }

    // The identity check makes repeated calls do nothing. An expiration is sent only if a wake was
    // sent, and completing the deferred releases run's await.
    private fun finish(run: Run, success: Boolean, notifyExpiration: Boolean) {
        if (active !== run) return
        active = null
        val scopeToken = run.scopeToken
        if (notifyExpiration && scopeToken != null) {
            try {
                sender?.send(
                    "expired",
                    mapOf("runId" to run.id, "scopeToken" to scopeToken),
                ) {}
            } catch (_: Exception) {
                // Best-effort live notification; the durable store remains correct.
            }
        }
        run.completion.complete(success)
    }

    companion object {
        private const val TOTAL_BUDGET_MS = 30_000L
        /**
         * Caps the budgetMs reported in a wake below the total budget.
         */
        private const val DART_BUDGET_MS = 25_000L

        /** Next wall-clock time after [nowMs] at the time of day of [ticketMs]. */
        internal fun nextDailyFallback(ticketMs: Long, nowMs: Long): Long {
            val ticket = java.util.Calendar.getInstance().apply { timeInMillis = ticketMs }
            return java.util.Calendar.getInstance().apply {
                timeInMillis = nowMs
                set(java.util.Calendar.HOUR_OF_DAY, ticket[java.util.Calendar.HOUR_OF_DAY])
                set(java.util.Calendar.MINUTE, ticket[java.util.Calendar.MINUTE])
                set(java.util.Calendar.SECOND, ticket[java.util.Calendar.SECOND])
                set(java.util.Calendar.MILLISECOND, ticket[java.util.Calendar.MILLISECOND])
                if (timeInMillis <= nowMs) {
                    // The time fields are reapplied after adding a day so the result keeps the
                    // ticket's time of day.
                    add(java.util.Calendar.DAY_OF_YEAR, 1)
                    set(java.util.Calendar.HOUR_OF_DAY, ticket[java.util.Calendar.HOUR_OF_DAY])
                    set(java.util.Calendar.MINUTE, ticket[java.util.Calendar.MINUTE])
                    set(java.util.Calendar.SECOND, ticket[java.util.Calendar.SECOND])
                    set(java.util.Calendar.MILLISECOND, ticket[java.util.Calendar.MILLISECOND])
                }
            }.timeInMillis
        }
    }
}
