/*
 * Read-only copy of one limiter slot's policy, tokens, waiter count, permits and closed state.
 */
package com.dralera.background_downloader

data class TransferRateLimiterSlotSnapshot(
    val policy: NativeRatePolicy,
    val availableTokens: Long,
    val waiterCount: Int,
    val activePermitCount: Int,
    val closed: Boolean,
)
