/*
 * Pairs a scope with a revision; data class equality compares both fields.
 */
package com.dralera.background_downloader

data class RevokeTransferRatePolicyArguments(val scope: TransferRateScope, val revision: Long)
