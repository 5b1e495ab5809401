/*
 * Serializable snapshot of a failure-record journal, whose defaults describe a disabled, empty,
 * unscoped journal at version 1.
 */
package com.dralera.background_downloader

import kotlinx.serialization.Serializable

@Serializable
internal data class NativeTransferFailureJournalState(
    val version: Int = 1,
    val enabled: Boolean = false,
    val scopeKey: String? = null,
    val records: List<NativeTransferFailureRecord> = listOf()
)
