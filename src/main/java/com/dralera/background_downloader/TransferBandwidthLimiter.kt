/*
 * Suspending bandwidth limiter: requesters acquire byte permits, and the policy can be updated,
 * per-requester cancelled or revoked.
 */
package com.dralera.background_downloader

internal interface TransferBandwidthLimiter {
    suspend fun acquire(requesterId: String, requestedBytes: Int): TransferBytePermit
    suspend fun update(policy: NativeRatePolicy)
    suspend fun cancelRequester(requesterId: String)
    suspend fun revoke()
}
