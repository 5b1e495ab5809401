/*
 * Stores which kind of rate policy one direction had. fromDomain maps NativeRatePolicy kinds to
 * these values, and rate checks the stored byte rate when the snapshot is rebuilt.
 */
package com.dralera.background_downloader

import kotlinx.serialization.Serializable

@Serializable
enum class StoredPolicyState {
    UNLIMITED,
    LIMITED,
    REVOKED;

    fun rate(bytesPerSecond: Long?): Long? {
        return when (this) {
            UNLIMITED -> {
                check(bytesPerSecond == null) { "unlimited policy must not persist a rate" }
                null
            }
            LIMITED -> checkNotNull(bytesPerSecond) { "limited policy must persist a rate" }
            REVOKED -> throw IllegalStateException("revoked policy does not have a rate")
        }
    }

    companion object {
        fun fromDomain(policy: NativeRatePolicy): StoredPolicyState =
            when (policy) {
                is NativeRatePolicy.Unlimited -> UNLIMITED
                is NativeRatePolicy.Limited -> LIMITED
                is NativeRatePolicy.Revoked -> REVOKED
                is NativeRatePolicy.Missing -> throw IllegalArgumentException(
                    "a missing policy cannot be persisted",
                )
            }
    }
}
