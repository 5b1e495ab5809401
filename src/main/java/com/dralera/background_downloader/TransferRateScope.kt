package com.dralera.background_downloader

/** Immutable account scope. */
data class TransferRateScope(
    val accountId: String,
    val accountGeneration: Long,
) {
    /**
     * These checks also run on copy(), so no scope can hold an empty id or a negative generation.
     */
    init {
        require(accountId.isNotEmpty()) { "accountId must not be empty" }
        require(accountGeneration >= 0) { "accountGeneration must not be negative" }
    }

    /** Collision-free WorkManager tag derived from immutable account fields. */
    internal fun workManagerTag(): String =
        "transferRateScope:${accountId.length}:$accountId:$accountGeneration"
}
