/*
 * Turns a package name and an ANDROID_ID into a 64-character lowercase hex SHA-256 digest, so the
 * same device yields a different id for each package. The ANDROID_ID is trimmed and lowercased
 * before it is checked and hashed, and any rejected input throws IllegalArgumentException from
 * require instead of returning a value.
 */
package com.example.analytics_sdk

import java.security.MessageDigest
import java.util.Locale

/** Derives a hashed device id, namespaced by package name, from ANDROID_ID. */
internal object BusinessDeviceIdentity {
  fun resolve(packageName: String, androidId: String?): String {
    // A null ANDROID_ID becomes an empty string, which then fails the pattern because it needs 1
    // to 16 hex characters.
    val normalizedAndroidId = androidId?.trim()?.lowercase(Locale.ROOT).orEmpty()
    require(packageName.isNotBlank()) { "Business identity namespace unavailable" }
    // Malformed, all-zero or known fallback ANDROID_ID values are treated as unavailable.
    require(
      normalizedAndroidId.matches(SUPPORTED_ANDROID_ID_PATTERN) &&
        normalizedAndroidId.any { it != '0' } &&
        normalizedAndroidId != PUBLIC_FALLBACK_ANDROID_ID,
    ) { "Business device identity unavailable" }
    // NUL separators keep the fields apart, so package "ab" with id "c" cannot hash the same as
    // package "a" with id "bc".
    val input = "$DEVICE_IDENTITY_DOMAIN\u0000$packageName\u0000$normalizedAndroidId"
    // Masking with 0xff maps negative bytes to 0..255, so -1 prints as "ff" and every one of the
    // 32 bytes gives exactly two digits.
    return MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
      .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
  }

  private val SUPPORTED_ANDROID_ID_PATTERN = Regex("[0-9a-f]{1,16}")
  private const val PUBLIC_FALLBACK_ANDROID_ID = "9774d56d682e549c"
  private const val DEVICE_IDENTITY_DOMAIN = "cloud-drive-business-device:v1"
}
