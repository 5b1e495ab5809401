package com.ralvivio.cloud_drive_media_library

object LocalFileVersionValidation {

    /**
     * For example, expected 12_345 and actual 12_000 match only when preciseVersionVerified is
     * true.
     */
    fun matchesModifiedAt(
        expected: Long?,
        actual: Long,
        preciseVersionVerified: Boolean
    ): Boolean {
        // A null expected value means there is no version to check, so anything passes.
        if (expected == null || expected == actual) return true
        // Tolerate a whole-second actual value that only lost the millisecond part.
        return preciseVersionVerified &&
            actual % 1_000L == 0L &&
            expected / 1_000L == actual / 1_000L
    }
}
