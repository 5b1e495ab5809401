package com.dralera.background_downloader

import kotlinx.serialization.Serializable

@Serializable
data class StoredPolicySnapshot(
    val accountId: String,
    val accountGeneration: Long,
    val revision: Long,
    val uploadState: StoredPolicyState,
    val uploadBytesPerSecond: Long? = null,
    val downloadState: StoredPolicyState,
    val downloadBytesPerSecond: Long? = null,
) {
    companion object {
        /**
         * Each rate field is filled only when that direction is Limited and is null otherwise. A
         * Missing direction makes StoredPolicyState.fromDomain throw, so it can never be stored.
         */
        fun fromDomain(snapshot: NativeRatePolicySnapshot): StoredPolicySnapshot =
            StoredPolicySnapshot(
                accountId = snapshot.scope.accountId,
                accountGeneration = snapshot.scope.accountGeneration,
                revision = snapshot.revision,
                uploadState = StoredPolicyState.fromDomain(snapshot.upload),
                uploadBytesPerSecond = (snapshot.upload as? NativeRatePolicy.Limited)?.bytesPerSecond,
                downloadState = StoredPolicyState.fromDomain(snapshot.download),
                downloadBytesPerSecond = (snapshot.download as? NativeRatePolicy.Limited)?.bytesPerSecond,
            )
    }

    fun toDomain(): NativeRatePolicySnapshot {
        val scope = TransferRateScope(accountId, accountGeneration)
        // Both rate fields are ignored when the record is fully revoked.
        if (uploadState == StoredPolicyState.REVOKED && downloadState == StoredPolicyState.REVOKED) {
            return NativeRatePolicySnapshot.revoked(scope, revision)
        }
        // A revoke is only valid when it was stored for both directions
        if (uploadState == StoredPolicyState.REVOKED || downloadState == StoredPolicyState.REVOKED) {
            throw IllegalStateException("persisted revoke must cover both directions")
        }
        // Each rate call checks the state against its stored rate. For example, LIMITED with null
        // or UNLIMITED with 500 throws.
        return NativeRatePolicySnapshot.active(
            scope,
            revision,
            uploadState.rate(uploadBytesPerSecond),
            downloadState.rate(downloadBytesPerSecond),
        )
    }
}
