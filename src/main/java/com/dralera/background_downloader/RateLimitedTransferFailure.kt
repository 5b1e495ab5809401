package com.dralera.background_downloader

/**
 * Failure of a rate-limited transfer, identified by [code].
 */
internal class RateLimitedTransferFailure(
  val code: String,
) : Exception(code)
