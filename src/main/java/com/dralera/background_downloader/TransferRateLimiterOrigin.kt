package com.dralera.background_downloader

/**
 * LIVE buckets come from a policy applied now and start full; RECOVERED buckets are rebuilt from
 * the stored policy and start empty.
 */
enum class TransferRateLimiterOrigin { LIVE, RECOVERED }
