/*
 * Holds the native rate policy snapshot to apply as the transfer rate policy.
 */
package com.dralera.background_downloader

data class ApplyTransferRatePolicyArguments(val snapshot: NativeRatePolicySnapshot)
