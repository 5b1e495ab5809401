/*
 * Reads nullable strings by key and commits a map of changes, returning a success flag.
 */
package com.dralera.background_downloader

interface TransferRatePolicyStorageBackend {
    fun getString(key: String): String?

    fun commit(changes: Map<String, String?>): Boolean
}
