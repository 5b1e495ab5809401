/*
 * Serializable snapshot list; a missing snapshots field decodes as an empty list.
 */
package com.dralera.background_downloader

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredPolicyDatabase(val snapshots: List<StoredPolicySnapshot> = emptyList())
