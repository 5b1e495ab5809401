package com.dralera.background_downloader

/** Rate policy together with its optional bandwidth limiter. */
internal data class ResolvedTransferRateLimiter(
  val policy: NativeRatePolicy,
  val limiter: TransferBandwidthLimiter?,
)
