/*
 * A single-method interface that reports whether a permission string is granted; it can be given
 * as a lambda.
 */
package com.ralvivio.cloud_drive_media_library

fun interface PermissionChecker {
    fun isGranted(permission: String): Boolean
}
