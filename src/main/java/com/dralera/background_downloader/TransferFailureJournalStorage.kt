/*
 * Journal storage holding one optional string, with a commit that reports success.
 */
package com.dralera.background_downloader

internal interface TransferFailureJournalStorage {
    fun read(): String?
    fun commit(value: String): Boolean
}
