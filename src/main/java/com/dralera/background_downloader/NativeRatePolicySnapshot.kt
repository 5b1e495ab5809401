package com.dralera.background_downloader

/**
 * The policies of both directions of a scope at one revision. A missing snapshot stands for a
 * scope that has no stored policy and has revision -1, below every real revision.
 */
@ConsistentCopyVisibility
data class NativeRatePolicySnapshot private constructor(
    val scope: TransferRateScope,
    val revision: Long,
    val upload: NativeRatePolicy,
    val download: NativeRatePolicy,
) {
    val isMissing: Boolean get() = upload is NativeRatePolicy.Missing

    val isRevoked: Boolean get() = upload is NativeRatePolicy.Revoked

    fun policyFor(direction: TransferRateDirection): NativeRatePolicy =
        when (direction) {
            TransferRateDirection.UPLOAD -> upload
            TransferRateDirection.DOWNLOAD -> download
        }

    companion object {
        private const val MISSING_REVISION = -1L

        /** A null rate means that direction is unlimited. */
        fun active(
            scope: TransferRateScope,
            revision: Long,
            upload: Long?,
            download: Long?,
        ): NativeRatePolicySnapshot {
            require(revision >= 0L) { "revision must not be negative" }
            return NativeRatePolicySnapshot(
                scope,
                revision,
                activePolicy(revision, upload),
                activePolicy(revision, download),
            )
        }

        fun revoked(scope: TransferRateScope, revision: Long): NativeRatePolicySnapshot {
            require(revision >= 0L) { "revision must not be negative" }
            return NativeRatePolicySnapshot(
                scope,
                revision,
                NativeRatePolicy.Revoked(revision),
                NativeRatePolicy.Revoked(revision),
            )
        }

        fun missing(scope: TransferRateScope): NativeRatePolicySnapshot =
            NativeRatePolicySnapshot(
                scope,
                MISSING_REVISION,
                NativeRatePolicy.Missing(MISSING_REVISION),
                NativeRatePolicy.Missing(MISSING_REVISION),
            )

        /**
         * The bucket holds one second of the rate, and at least one largest request (8 KiB), so
         * every request can be granted.
         */
        private fun activePolicy(revision: Long, bytesPerSecond: Long?): NativeRatePolicy =
            if (bytesPerSecond == null) {
                NativeRatePolicy.Unlimited(revision)
            } else {
                NativeRatePolicy.Limited(
                    revision = revision,
                    bytesPerSecond = bytesPerSecond,
                    capacityBytes = maxOf(bytesPerSecond, MIN_CAPACITY_BYTES),
                )
            }

        private const val MIN_CAPACITY_BYTES = 8 * 1024L
    }
}
