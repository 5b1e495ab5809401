/*
 * Returns the slot snapshot for a key, or null, through slotSnapshot.
 */
package com.dralera.background_downloader

internal suspend fun TransferRateLimiterRegistry.slotSnapshotForKey(key: TransferRateBucketKey): TransferRateLimiterSlotSnapshot? = slotSnapshot(key)
