package com.dralera.background_downloader

internal suspend fun TransferRateLimiterRegistry.revokeTransition(
    scope: TransferRateScope,
    revision: Long,
): RevocationTransition {
    loadPersistedScopeIfNeededLocked(scope)
    // The revoked state is persisted before the in-memory transition, which is installed as live.
    val snapshot = store.persist(NativeRatePolicySnapshot.revoked(scope, revision))
    return transitionToRevokedLocked(snapshot, recovering = false)
}
