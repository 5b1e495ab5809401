/*
 * Finishes a revocation. If cancellation failed and the loaded revision still matches, it forgets
 * that revision so the next resolve applies the snapshot again, then reclaims idle closed slots.
 */
package com.dralera.background_downloader

internal suspend fun TransferRateLimiterRegistry.completeRevocation(
    cancellationFailed: Boolean,
    transition: RevocationTransition,
) {
    if (cancellationFailed && loadedRevisions[transition.scope] == transition.revision) {
        loadedRevisions.remove(transition.scope)
    }
    reclaimIdleClosedSlotsLocked(transition.scope)
}
