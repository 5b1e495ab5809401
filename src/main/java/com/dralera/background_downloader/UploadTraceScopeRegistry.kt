/*
 * Indexes live upload traces by rate scope, with every read and write of the map made under a lock
 * on the map itself. Registering returns a handle whose close removes that trace again. A scope
 * cancel then emits a cancel-requested event on each trace still registered for it.
 */
package com.dralera.background_downloader

/** Maps a rate scope to the live upload traces registered for it. */
internal class UploadTraceScopeRegistry {
    private val traces = linkedMapOf<TransferRateScope, MutableSet<UploadAttemptTrace>>()

    fun register(scope: TransferRateScope, trace: UploadAttemptTrace): AutoCloseable {
        synchronized(traces) { traces.getOrPut(scope) { linkedSetOf() }.add(trace) }
        return AutoCloseable {
            synchronized(traces) {
                traces[scope]?.let { owned ->
                    owned.remove(trace)
                    // Dropping emptied sets keeps scopes without traces out of the map; a second
                    // close finds nothing to remove and does nothing.
                    if (owned.isEmpty()) traces.remove(scope)
                }
            }
        }
    }

    fun cancelRequested(scope: TransferRateScope) {
        // Copies the set under the lock and emits events outside it, so trace callbacks never run
        // while holding the lock; an unknown scope yields no events.
        val owned = synchronized(traces) { traces[scope]?.toList().orEmpty() }
        owned.forEach {
            it.event(UploadTraceEvent.NATIVE_CANCEL_REQUESTED, source = UploadTraceSource.RATE_POLICY_REVOKE)
        }
    }
}
