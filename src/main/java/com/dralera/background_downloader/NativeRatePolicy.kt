package com.dralera.background_downloader

/**
 * The rate policy of one direction of a scope, at the revision that set it. Limited carries the
 * refill rate and the bucket capacity; the other forms carry no rate.
 */
sealed class NativeRatePolicy {
    abstract val revision: Long

    data class Limited(
        override val revision: Long,
        val bytesPerSecond: Long,
        val capacityBytes: Long,
    ) : NativeRatePolicy() {
        init {
            require(bytesPerSecond > 0) { "bytesPerSecond must be positive" }
            require(capacityBytes > 0) { "capacityBytes must be positive" }
        }
    }

    data class Unlimited(override val revision: Long) : NativeRatePolicy()

    /** No policy has been applied yet. */
    data class Missing(override val revision: Long) : NativeRatePolicy()

    data class Revoked(override val revision: Long) : NativeRatePolicy()
}
