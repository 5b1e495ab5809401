/*
 * Serializable record of one failed native transfer, with its direction, optional HTTP status and
 * request id, and failure classification; fields with defaults may be left out when decoding.
 */
package com.dralera.background_downloader

import kotlinx.serialization.Serializable

@Serializable
internal data class NativeTransferFailureRecord(
    val version: Int = 1,
    val eventId: String,
    val scopeKey: String,
    val transportTaskId: String,
    val occurredAtMillis: Long,
    val direction: String,
    val httpStatus: Int? = null,
    val requestId: String? = null,
    val failureKind: String,
    val diagnosticKind: String,
    val failureCode: String? = null,
)
