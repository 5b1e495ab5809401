package com.dralera.background_downloader

internal suspend fun TransferRateLimiterRegistry.applySnapshot(snapshot: NativeRatePolicySnapshot) {
    loadPersistedScopeIfNeededLocked(snapshot.scope)
    // The snapshot returned by persist is installed, not the one passed in.
    val persisted = store.persist(snapshot)
    // Workers are not notified here, unlike resolve, which passes notifyWorkers = true.
    installSnapshotLocked(persisted, notifyWorkers = false)
    reclaimIdleClosedSlotsLocked(persisted.scope)
}
