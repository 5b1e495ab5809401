/*
 * Suspending operation that cancels whatever an implementation ties to the given
 * TransferRateScope.
 */
package com.dralera.background_downloader

internal interface TransferRateScopeCanceller {
    suspend fun cancel(scope: TransferRateScope)
}
