/*
 * An interface for checking whether permissions can be requested, whether a rationale is needed,
 * and for issuing requests.
 */
package com.ralvivio.cloud_drive_media_library

interface PermissionRequesting {
    fun canRequest(): Boolean

    fun shouldShowRationale(permission: String): Boolean

    fun request(permissions: Array<String>, requestCode: Int)
}
