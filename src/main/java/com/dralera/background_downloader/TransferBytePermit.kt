/*
 * Granted byte allowance whose holder reports the bytes actually used.
 */
package com.dralera.background_downloader

internal interface TransferBytePermit {
    val grantedBytes: Int
    suspend fun finish(usedBytes: Int)
}
