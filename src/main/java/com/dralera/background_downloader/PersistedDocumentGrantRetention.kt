/*
 * Calls a release action only when the locator is absent from the current owner set, doing the
 * check and the release under one lock so they happen as one step.
 */
package com.dralera.background_downloader

internal const val DOCUMENT_GRANT_OWNER_PREFS =
    "cloud_drive.document_grants.v1"

internal const val DOCUMENT_GRANT_OWNER_KEY = "retained_uris"

internal class PersistedDocumentGrantRetention(
    private val readOwners: () -> Set<String>,
) {
    fun releaseUnlessOwned(locator: String, release: () -> Unit): Boolean {
        // The interned prefs name serves as a process-wide lock.
        synchronized(
            DOCUMENT_GRANT_OWNER_PREFS.intern(),
        ) {
            // An owned locator returns false without calling release.
            if (locator in readOwners()) return false
            release()
            return true
        }
    }
}
