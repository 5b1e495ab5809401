/*
 * Adapts an Activity to the PermissionRequesting interface, so rationale checks and permission
 * requests go through ActivityCompat with that Activity as context.
 */
package com.ralvivio.cloud_drive_media_library

import android.app.Activity
import androidx.core.app.ActivityCompat

/**
 * 基于 [Activity] 的权限请求实现，封装 [ActivityCompat]。
 */
internal class ActivityPermissionRequester(private val activity: Activity) : PermissionRequesting {
    /**
     * Requesting is refused once the Activity is finishing.
     */
    override fun canRequest(): Boolean = !activity.isFinishing

    override fun shouldShowRationale(permission: String): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    override fun request(permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
}
