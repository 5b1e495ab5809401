/*
 * Passes the given limiter and its key to reclaimLimiterIfIdle.
 */
package com.dralera.background_downloader

internal suspend fun TransferRateLimiterRegistry.reclaimInstalledLimiter(
    key: TransferRateBucketKey,
    limiter: LazyTokenBucket,
) {
    reclaimLimiterIfIdle(key, limiter)
}
