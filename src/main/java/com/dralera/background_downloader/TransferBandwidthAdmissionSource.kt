/*
 * Suspending source that turns a requester's byte request into a pending admission.
 */
package com.dralera.background_downloader

internal interface TransferBandwidthAdmissionSource {
    suspend fun admit(requesterId: String, requestedBytes: Int): TransferByteAdmission
}
