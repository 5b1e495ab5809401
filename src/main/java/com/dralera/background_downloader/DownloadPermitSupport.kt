package com.dralera.background_downloader

/**
 * Download byte admission.
 */
internal interface DownloadPermitSupport {
    /** Acquires a permit for [requestedBytes]. */
    suspend fun acquire(requestedBytes: Int): TransferBytePermit?

    /** Finishes [permit], reporting [usedBytes] as used. */
    suspend fun finish(permit: TransferBytePermit?, usedBytes: Int)

    /** Records payload bytes; does nothing by default. */
    fun recordPayloadBytes(payloadBytes: Int) {}
}
