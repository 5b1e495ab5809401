/*
 * Pending byte admission: wait until ready, then deliver a permit or cancel.
 */
package com.dralera.background_downloader

internal interface TransferByteAdmission {
    suspend fun awaitReady()
    suspend fun deliver(): TransferBytePermit
    suspend fun cancelBeforeDelivery()
}
