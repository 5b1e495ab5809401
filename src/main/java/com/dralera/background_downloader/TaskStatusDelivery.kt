package com.dralera.background_downloader

import java.util.Locale

/**
 * Flattens multi-valued response headers into single strings joined with ", ".
 * Entries with a null name or null value list are dropped.
 */
internal fun httpResponseHeaders(headers: Map<String?, List<String?>?>): Map<String, String> {
    return buildMap {
        for ((name, values) in headers) {
            if (name == null || values == null) continue
            // Null values inside a list are dropped before joining, so [null, "a"] yields "a".
            put(name, values.filterNotNull().joinToString(", "))
        }
    }
}

/**
 * Lowercases header names using [Locale.ROOT], dropping entries with a null
 * name or value. Returns null when [headers] is null.
 */
internal fun normalizedResponseHeaders(headers: Map<String?, String?>?): Map<String, String>? {
    if (headers == null) return null
    return buildMap {
        for ((name, value) in headers) {
            if (name == null || value == null) continue
            // Names differing only in case collapse to one key, and the later entry in iteration
            // order wins.
            put(name.lowercase(Locale.ROOT), value)
        }
    }
}
