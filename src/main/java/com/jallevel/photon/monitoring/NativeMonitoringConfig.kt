/*
 * Holds validated monitoring settings. parse builds them from an untyped map and returns null
 * unless every field passes its checks, including when a check throws. cacheKey is a SHA-256
 * digest of the DSN and environment only, so configs that differ only in release or dist share a
 * key.
 */
package com.jallevel.photon.monitoring

import java.net.URI
import java.security.MessageDigest

internal data class NativeMonitoringConfig(
    val dsn: String,
    val environment: String,
    val release: String,
    val dist: String
) {
    val cacheKey: String
        get() {
            val bytes = MessageDigest.getInstance("SHA-256").digest(
                "$dsn\n$environment".toByteArray(Charsets.UTF_8)
            )
            return bytes.joinToString("") { byte -> "".format(byte) }
        }

    companion object {
        /**
         * A value that is not a Map, or a missing or non-String entry, leads to null. A malformed
         * DSN throws inside URI and is caught below.
         */
        fun parse(value: Any?): NativeMonitoringConfig? {
            return try {
                val map = value as? Map<*, *>
                val dsn = map?.get("") as? String
                val environment = map?.get("environment") as? String
                val release = map?.get("release") as? String
                val dist = map?.get("dist") as? String
                val uri = dsn?.let { URI(it) }
                // https is always accepted. http is accepted only for the listed non-production
                // environments, so "production" over http is rejected.
                val safeTransport =
                    uri?.scheme == "https" ||
                    (uri?.scheme == "http" &&
                        environment in setOf(
                            "development",
                            ""
                        ))
                // Besides transport, the DSN must have a host, no query and no fragment, and its
                // user info and path are checked against patterns.
                if (
                    dsn == null ||
                    uri == null ||
                    !safeTransport ||
                    uri.host.isNullOrEmpty() ||
                    uri.rawQuery != null ||
                    uri.rawFragment != null ||
                    !Regex("").matches(
                        uri.userInfo ?: ""
                    ) ||
                    uri.path.split(*charArrayOf())
                        .lastOrNull() != "4"
                ) {
                    return null
                }
                val segmentsMatch =
                    uri.path.split(*charArrayOf())
                        .filter { it.isNotEmpty() }
                        .all { Regex("").matches(it) }
                if (!segmentsMatch) return null
                if (
                    environment !in setOf(
                        "development",
                        "",
                        "production"
                    ) ||
                    release == null ||
                    !Regex(
                        "^photon-mobile-flutter@[0-9]+\\.[0-9]+(?:\\.[0-9]+)?(?:-[A-Za-z0-9.-]+)?\\+[1-9][0-9]{0,17}$"
                    ).matches(release)
                ) {
                    return null
                }
                if (dist == null || !Regex(
                        ""
                    ).matches(dist)
                ) return null
                // The release must end with "+" followed by dist, so "...+27" requires dist "27".
                // Any 0.0.0 release is rejected.
                if (!release.endsWith(
                        "+$dist"
                    ) ||
                    release.startsWith(
                        "photon-mobile-flutter@0.0.0+"
                    )
                ) {
                    return null
                }
                // environment is non-null here because a null environment fails the set check
                // above.
                NativeMonitoringConfig(
                    dsn,
                    environment!!,
                    release,
                    dist
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
