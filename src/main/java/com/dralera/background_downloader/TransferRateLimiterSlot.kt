/*
 * Bundles one token bucket with its count of active permits and suspended waiters kept in
 * insertion order by Long key.
 */
package com.dralera.background_downloader

internal class TransferRateLimiterSlot(
    val limiter: LazyTokenBucket,
    var activePermitCount: Int = 0,
    val waiters: LinkedHashMap<Long, suspend () -> Unit> = linkedMapOf(),
) {
    fun detachWaitersLocked(): List<suspend () -> Unit> {
        val detached = waiters.values.toList()
        waiters.clear()
        return detached
    }
}
