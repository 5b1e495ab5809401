/*
 * Stores one transfer rate policy snapshot per account id and generation, all encoded together as
 * one JSON document under a single backend key. Both calls share one lock and a database cached
 * from the first backend read. Writes only move revisions forward and never make a revoked
 * generation active again.
 */
package com.dralera.background_downloader

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PersistentTransferRatePolicyStore(private val backend: TransferRatePolicyStorageBackend) {
    private val lock = Any()
    /**
     * Null until first use; after that the backend is not read again.
     */
    private var acceptedDatabase: StoredPolicyDatabase? = null

    fun read(scope: TransferRateScope): NativeRatePolicySnapshot = synchronized(lock) {
        readDatabase().snapshots.firstOrNull {
            it.accountId == scope.accountId && it.accountGeneration == scope.accountGeneration
        }?.toDomain() ?: NativeRatePolicySnapshot.missing(scope)
    }

    fun persist(snapshot: NativeRatePolicySnapshot): NativeRatePolicySnapshot = synchronized(lock) {
        require(!snapshot.isMissing) { "a missing policy cannot be persisted" }
        val existingDatabase = readDatabase()
        val existing = existingDatabase.snapshots.firstOrNull {
            it.accountId == snapshot.scope.accountId && it.accountGeneration == snapshot.scope.accountGeneration
        }?.toDomain()
        if (existing != null) {
            if (snapshot.revision < existing.revision) {
                throw IllegalStateException("cannot replace transfer rate policy with a stale revision")
            }
            // At the same revision, identical content returns the stored snapshot without writing,
            // while differing content throws.
            if (snapshot.revision == existing.revision) {
                if (snapshot != existing) {
                    throw IllegalStateException("cannot replace transfer rate policy with conflicting same-revision content")
                }
                return existing
            }
            // Only checked when the revision rises: if stored revision 3 is revoked and incoming
            // revision 4 is active, this throws.
            if (existing.isRevoked && !snapshot.isRevoked) {
                throw IllegalStateException("a revoked account generation cannot be reactivated")
            }
        }

        val updated = StoredPolicySnapshot.fromDomain(snapshot)
        // Replaces any entry of the same scope and sorts by account id, then generation, so the
        // stored order does not depend on the order of writes.
        val updatedDatabase = StoredPolicyDatabase((existingDatabase.snapshots.filterNot {
            it.accountId == snapshot.scope.accountId && it.accountGeneration == snapshot.scope.accountGeneration
        } + updated).sortedWith(compareBy({ it.accountId }, { it.accountGeneration })))
        val encoded = json.encodeToString(updatedDatabase)
        if (!backend.commit(mapOf(PREFERENCES_KEY to encoded))) {
            throw TransferRatePolicyCommitException("failed to commit transfer rate policy")
        }
        // Set only after a successful commit, so a failed write leaves reads on the previous
        // database.
        acceptedDatabase = updatedDatabase
        snapshot
    }

    private fun readDatabase(): StoredPolicyDatabase = acceptedDatabase ?: run {
        val encoded = backend.getString(PREFERENCES_KEY)
        val decoded = encoded?.let { json.decodeFromString<StoredPolicyDatabase>(it) } ?: StoredPolicyDatabase()
        acceptedDatabase = decoded
        decoded
    }

    companion object {
        const val PREFERENCES_NAME = "com.dralera.background_downloader.transfer_rate_policy"
        private const val PREFERENCES_KEY = "complete_policy_snapshots"
        /**
         * Unknown keys make decoding throw rather than being dropped.
         */
        private val json = Json { encodeDefaults = true; ignoreUnknownKeys = false }
    }
}
