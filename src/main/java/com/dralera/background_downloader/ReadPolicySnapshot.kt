/*
 * Reads the stored policy snapshot for a scope through the store's read.
 */
package com.dralera.background_downloader

internal fun PersistentTransferRatePolicyStore.readPolicySnapshot(scope: TransferRateScope): NativeRatePolicySnapshot = read(scope)
