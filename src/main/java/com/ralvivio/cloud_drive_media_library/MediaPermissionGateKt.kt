@file:JvmName("MediaPermissionGateKt")

package com.ralvivio.cloud_drive_media_library

// 授权状态值；权限门禁（映射与申请）见 MediaPermissionGate.kt。
const val STATUS_NOT_DETERMINED = "notDetermined"
/**
 * Denied and notDetermined both mean there is no library access.
 */
const val STATUS_DENIED = "denied"
const val STATUS_AUTHORIZED = "authorized"
const val STATUS_LIMITED = "limited"
