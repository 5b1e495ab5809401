package com.dralera.background_downloader

/** Canceller that leaves running work of a scope untouched. */
internal object NoOpScopeCanceller : TransferRateScopeCanceller {
    /**
     * Completes at once and never throws, so running work of the scope keeps going.
     */
    override suspend fun cancel(scope: TransferRateScope) = Unit
}
