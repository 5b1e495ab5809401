package com.dralera.background_downloader

internal suspend fun TransferRateLimiterRegistry.applySnapshot(snapshot: NativeRatePolicySnapshot) {
    loadPersistedScopeIfNeededLocked(snapshot.scope)
    // The snapshot returned by persist is installed, not the one passed in.
    val persisted = store.persist(snapshot)
    // Installed as live, unlike resolve, which passes recovering = true.
    installSnapshotLocked(persisted, recovering = false)
    reclaimIdleClosedSlotsLocked(persisted.scope)
}
