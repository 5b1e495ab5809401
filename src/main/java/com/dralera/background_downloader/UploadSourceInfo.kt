package com.dralera.background_downloader

/** Filesystem facts used to detect source changes. */
internal data class UploadSourceInfo(
    val displayName: String,
    val size: Long,
    val modifiedAtMillis: Long?,
    val supportsRandomAccess: Boolean,
) {
    /**
     * Modification times are only compared when both sides have one; providers without a
     * modification timestamp are still checked by the size comparison.
     */
    fun differsFrom(previous: UploadSourceInfo): Boolean =
        size != previous.size ||
            modifiedAtMillis?.let { current -> previous.modifiedAtMillis?.let { it != current } } ==
            true
}
