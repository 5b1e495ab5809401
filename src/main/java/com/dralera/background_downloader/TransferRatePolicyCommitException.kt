/*
 * Signals a failed transfer-rate policy commit as an IllegalStateException subtype.
 */
package com.dralera.background_downloader

class TransferRatePolicyCommitException(message: String) : IllegalStateException(message)
