package com.dralera.background_downloader

/** One direction of one scope: the unit that owns a limiter slot. */
data class TransferRateBucketKey(
    val scope: TransferRateScope,
    val direction: TransferRateDirection,
)
