/*
 * Brings the registry up to date with the stored snapshot for the key's scope, then returns a
 * policy and the current limiter. A newer revision is installed or revoked with recovering = true.
 */
package com.dralera.background_downloader

/**
 * Resolves the limiter for [key]; a revocation transition started here is handed to
 * [onRevocationTransition] so the caller can complete it.
 */
internal suspend fun TransferRateLimiterRegistry.resolveLimiterSnapshot(
    key: TransferRateBucketKey,
    onRevocationTransition: (RevocationTransition) -> Unit,
): ResolvedTransferRateLimiter {
    var revocationTransition: RevocationTransition? = null
    val snapshot = store.read(key.scope)
    // With nothing loaded, -1 makes a stored revision of 0 count as newer. A revision equal to the
    // loaded one is skipped.
    val knownRevision = loadedRevisions[key.scope] ?: -1L
    if (snapshot.revision > knownRevision) {
        revocationTransition =
            if (snapshot.isRevoked) {
                val transition = transitionToRevokedLocked(snapshot, recovering = true)
                onRevocationTransition(transition)
                transition
            } else {
                installSnapshotLocked(snapshot, recovering = true)
                null
            }
    }
    val slot = slots[key]
    val limiter = slot?.limiter
    val bucketSnapshot = limiter?.snapshot()
    // A live bucket's own policy takes precedence over the snapshot's policy for this direction.
    val policy = bucketSnapshot?.policy ?: snapshot.policyFor(key.direction)
    // Skipped while a revocation is pending, since completeRevocation reclaims afterward. The slot
    // is then read again, as reclaiming may have removed it.
    if (revocationTransition == null) {
        reclaimIdleClosedSlotsLocked(key.scope)
    }
    return ResolvedTransferRateLimiter(
        policy = policy,
        limiter = slots[key]?.limiter,
    )
}
