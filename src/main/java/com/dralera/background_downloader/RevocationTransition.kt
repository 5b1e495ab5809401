/*
 * Bundles a transfer rate scope, a revision number and suspend callbacks together.
 */
package com.dralera.background_downloader

internal data class RevocationTransition(
    val scope: TransferRateScope,
    val revision: Long,
    val waiterCallbacks: List<suspend () -> Unit>,
)
