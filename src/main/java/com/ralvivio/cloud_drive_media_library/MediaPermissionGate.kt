/*
 * Maps the device's media-read grants to library status strings and to per-type picker views, and
 * drives the system permission dialogs that change those grants. Each check goes through the
 * injected checker, and the split between denied and notDetermined also uses the requester's
 * rationale flags. sdkInt picks which permissions are checked and requested, with the cut-offs at
 * API 33 and 34. Full and picker requests share one pending callback queue and one request code,
 * so only the first caller opens a dialog and onRequestPermissionsResult answers all queued
 * callbacks together. Limited requests use their own code, queue and in-flight flag, and detach
 * drains both queues.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.pm.PackageManager
import android.os.Build

/**
 * 权限与有限授权门禁。
 *
 * 本类只把“媒体读取”权限映射为资料库状态，不涉及 WRITE_EXTERNAL_STORAGE。
 */
class MediaPermissionGate(
    private val checker: PermissionChecker,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
    private val settingsOpener: (() -> Unit)? = null,
    // 宽口径读取授权（如 Android 11+ 的“全部文件访问”）。
    private val broadAccessChecker: () -> Boolean = { false },
) {
    /** 请求码：全量授权走通用请求码，有限授权单独区分。 */
    companion object {
        /**
         * Full and picker requests both use this code, so their callbacks share the pending queue.
         */
        const val REQUEST_CODE_PERMISSION = 316609
        const val REQUEST_CODE_LIMITED_PICKER = 316610

        // MediaStore 授权相关的 Android 读取权限常量。
        const val READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES"
        const val READ_MEDIA_VIDEO = "android.permission.READ_MEDIA_VIDEO"
        /**
         * On API 34+, this grant alone makes currentStatus report limited and pickerStatus mark
         * both types as limited.
         */
        const val READ_MEDIA_VISUAL_USER_SELECTED =
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
        /**
         * Below API 33 this is the only permission checked or requested, for images and videos
         * alike.
         */
        const val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
    }

    /** 绑定前台时注入；detach 时清空。 */
    var requester: PermissionRequesting? = null

    // Callbacks waiting on a REQUEST_CODE_PERMISSION result; a non-empty list means a dialog is
    // already in flight, which the size > 1 checks rely on.
    private val pending = mutableListOf<(String) -> Unit>()
    // Callbacks and an in-flight flag for REQUEST_CODE_LIMITED_PICKER; the flag, not the list
    // size, gates new limited dialogs, because presentLimitedLibraryPicker requests without
    // queuing anything.
    private val pendingLimited = mutableListOf<() -> Unit>()
    private var limitedRequestActive = false

    /**
     * 当前映射所需的权限集合：
     * - Android 14+（API 34）：图片 + 视频 + 部分授权；
     * - Android 13（API 33）：图片 + 视频分权；
     * - Android 12L 及以下（API 32-）：外部存储读取权限。
     *
     * 该集合用于发起授权与判断 denied；库状态见 [currentStatus]。
     */
    fun requiredPermissions(): Array<String> {
        return when {
            sdkInt >= 34 -> arrayOf(
                READ_MEDIA_IMAGES,
                READ_MEDIA_VIDEO,
                READ_MEDIA_VISUAL_USER_SELECTED,
            )
            sdkInt >= 33 -> arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
            else -> arrayOf(READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * 授权边界，按真实授权语义映射：
     * - 全量图片+视频都已授权 → authorized；
     * - Android 14+ 持有部分授权 → limited（不得误返 authorized）；
     * - 其余无访问 → notDetermined/denied（见 [unauthorized]）。
     */
    fun currentStatus(): String {
        // Below API 33 only READ_EXTERNAL_STORAGE decides the status; broad access plays no part
        // here.
        if (sdkInt < 33) {
            return if (checker.isGranted(READ_EXTERNAL_STORAGE)) {
                STATUS_AUTHORIZED
            } else {
                unauthorized()
            }
        }
        val fullImages = checker.isGranted(READ_MEDIA_IMAGES)
        // Both grants are needed: on API 33 with only images granted, the status is not
        // authorized, yet hasLibraryAccess returns true.
        if (fullImages && checker.isGranted(READ_MEDIA_VIDEO)) {
            return STATUS_AUTHORIZED
        }
        // Example: on API 34 with images denied, video granted and user-selected granted, this
        // returns limited; the same grants on API 33 skip this step and fall through to
        // unauthorized.
        if (sdkInt >= 34) {
            val visualUserSelected = checker.isGranted(READ_MEDIA_VISUAL_USER_SELECTED)
            if (visualUserSelected) {
                // 持有部分授权（全量未全）= 有限授权；与“全无”区分。
                return STATUS_LIMITED
            }
        }
        return unauthorized()
    }

    /** 任一媒体读取授权即视为可访问；Android 11+ 的全部文件访问也属于广义读取授权。 */
    fun hasLibraryAccess(): Boolean {
        // This is checked first, so all-files access counts even when no media permission is held.
        if (broadAccessChecker()) return true
        if (sdkInt < 33) return checker.isGranted(READ_EXTERNAL_STORAGE)
        return checker.isGranted(READ_MEDIA_IMAGES) ||
            checker.isGranted(READ_MEDIA_VIDEO) ||
            (sdkInt >= 34 && checker.isGranted(READ_MEDIA_VISUAL_USER_SELECTED))
    }

    /**
     * 按媒体类型拆分的选择器权限视图：每种类型为 full / limited / denied / unknown。
     */
    fun pickerStatus(): Map<String, Any> {
        // Computed once and applied to both types, so the user-selected grant marks any type
        // without its own full grant as limited.
        val limited = sdkInt >= 34 && checker.isGranted(READ_MEDIA_VISUAL_USER_SELECTED)
        // Order matters: a full grant wins over limited, and limited wins over the rationale
        // check, so a type reads denied only when it holds neither grant.
        fun typeStatus(permission: String): String = when {
            checker.isGranted(permission) -> "full"
            limited -> "limited"
            // 系统建议展示说明（曾被拒绝）→ denied。
            requester?.shouldShowRationale(permission) == true -> "denied"
            else -> "unknown"
        }
        // Below API 33 both types resolve to READ_EXTERNAL_STORAGE, so images and videos always
        // report the same value.
        val imagesPermission =
            if (sdkInt >= 33) READ_MEDIA_IMAGES else READ_EXTERNAL_STORAGE
        val videosPermission =
            if (sdkInt >= 33) READ_MEDIA_VIDEO else READ_EXTERNAL_STORAGE
        return mapOf(
            "images" to typeStatus(imagesPermission),
            "videos" to typeStatus(videosPermission),
            "broadAccessGranted" to broadAccessChecker(),
            "canRequest" to (requester?.canRequest() == true),
        )
    }

    /**
     * 申请选择器所需的指定类型权限。已有宽口径授权或任一所选类型为 full/limited 时
     * 直接回放当前视图；否则发起平台授权弹窗。
     */
    @Throws(MediaLibraryException::class)
    fun requestPickerPermission(filter: String, onResult: (Map<String, Any>) -> Unit) {
        val before = pickerStatus()
        // Any filter other than images or videos selects both types.
        val selectedTypes = when (filter) {
            "images" -> listOf("images")
            "videos" -> listOf("videos")
            else -> listOf("images", "videos")
        }
        val broadAccessSelected = before["broadAccessGranted"] == true
        // When there is nothing to ask for, the caller gets the current map at once, and no
        // requester is needed.
        if (broadAccessSelected ||
            selectedTypes.any { before[it] in listOf("full", "limited") }
        ) {
            onResult(before)
            return
        }
        // The requester is resolved before queuing, so an UNSUPPORTED throw leaves the pending
        // queue unchanged.
        val requestingRef = requireRequester("pickerRequestPermission")
        // The wrapper ignores the status string and rebuilds the picker map when the shared result
        // arrives.
        pending += { onResult(pickerStatus()) }
        // Only the first queued caller opens a dialog. Later callers are answered by that
        // in-flight request, whatever their filter or entry method.
        if (pending.size > 1) return
        val perms = if (sdkInt < 33) {
            arrayOf(READ_EXTERNAL_STORAGE)
        } else {
            buildList {
                if ("images" in selectedTypes) add(READ_MEDIA_IMAGES)
                if ("videos" in selectedTypes) add(READ_MEDIA_VIDEO)
                // The partial grant is requested on API 34+ for every filter.
                if (sdkInt >= 34) add(READ_MEDIA_VISUAL_USER_SELECTED)
            }.toTypedArray()
        }
        requestingRef.request(perms, REQUEST_CODE_PERMISSION)
    }

    /**
     * 全量授权：已达 authorized 直接回放；否则申请权限集合。
     */
    @Throws(MediaLibraryException::class)
    fun requestPermission(onResult: (String) -> Unit) {
        // Only authorized returns early; a limited or denied status still asks for the full
        // required set.
        if (currentStatus() == STATUS_AUTHORIZED) {
            onResult(STATUS_AUTHORIZED)
            return
        }
        val requestingRef = requireRequester("requestPermission")
        pending += onResult
        if (pending.size > 1) return
        requestingRef.request(requiredPermissions(), REQUEST_CODE_PERMISSION)
    }

    /** 处理本门禁的请求码并顺序派发待回调；其它请求码返回 false。*/
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_CODE_PERMISSION && requestCode != REQUEST_CODE_LIMITED_PICKER) {
            return false
        }
        if (requestCode == REQUEST_CODE_LIMITED_PICKER) {
            // 有限授权请求结束：清空并派发所有等待回调。
            limitedRequestActive = false
            // The list is copied and cleared before dispatch, so a callback that starts a new
            // limited request gets a fresh queue instead of being drained by this loop.
            val callbacks = pendingLimited.toList()
            pendingLimited.clear()
            callbacks.forEach { it() }
            return true
        }
        // An empty permissions array leaves anyDenied false, so the result is just currentStatus.
        // Example: on API 33 with both media permissions refused and no rationale shown,
        // unauthorized gives notDetermined, which is raised to denied here.
        val anyDenied = permissions.isNotEmpty() &&
            grantResults.any { it != PackageManager.PERMISSION_GRANTED }
        // 有权限被拒且状态仍为 notDetermined 时，显式回 denied。
        var status = currentStatus()
        if (anyDenied && status == STATUS_NOT_DETERMINED) {
            status = STATUS_DENIED
        }
        // Every pending callback, full or picker, gets the same status. Copying first lets a
        // callback issue a new request that becomes the first entry of a fresh queue.
        val callbacks = pending.toList()
        pending.clear()
        callbacks.forEach { it(status) }
        return true
    }

    /** Android 14+ 的部分授权入口；更低版本不支持。 */
    fun presentLimitedLibraryPicker() {
        if (sdkInt < 34) {
            throw MediaLibraryException(
                MediaLibraryErrorCode.UNSUPPORTED,
                "presentLimitedLibraryPicker 需要 Android 14 及以上",
            )
        }
        val requestingRef = requireRequester("presentLimitedLibraryPicker")
        // 已有进行中的有限授权请求时不重复发起。
        if (!limitedRequestActive) {
            limitedRequestActive = true
            // Asks for the full required set under the limited code without queuing a callback;
            // any picker callbacks already queued are drained when this result returns.
            requestingRef.request(requiredPermissions(), REQUEST_CODE_LIMITED_PICKER)
        }
    }

    /**
     * 选择器的有限授权入口。Android 13 以下没有分类型的媒体权限，直接回调；
     * 否则按类型申请权限，Android 14+ 附带部分授权。
     */
    @Throws(MediaLibraryException::class)
    fun presentPickerLimitedLibraryPicker(filter: String, onResult: () -> Unit) {
        // Below API 33 the callback runs at once, and no requester is needed.
        if (sdkInt < 33) {
            onResult()
            return
        }
        val requestingRef = requireRequester("pickerPresentLimited")
        // The callback is queued before the in-flight check, so a caller arriving during an active
        // limited request is answered by that request's result.
        pendingLimited += onResult
        if (limitedRequestActive) return
        val perms = buildList {
            // The filter tests are negative, so any value other than images or videos asks for
            // both permissions.
            if (filter != "videos") add(READ_MEDIA_IMAGES)
            if (filter != "images") add(READ_MEDIA_VIDEO)
            if (sdkInt >= 34) add(READ_MEDIA_VISUAL_USER_SELECTED)
        }.toTypedArray()
        limitedRequestActive = true
        requestingRef.request(perms, REQUEST_CODE_LIMITED_PICKER)
    }

    /** 跳转系统设置；未注入打开方式时抛出 UNSUPPORTED。*/
    fun openSystemSettings() {
        val opener = settingsOpener
            ?: throw MediaLibraryException(
                MediaLibraryErrorCode.UNSUPPORTED,
                "openSystemSettings 缺少可用上下文",
            )
        opener()
    }

    /** 脱离前台：以当前状态回放等待回调，再清空请求器。*/
    fun detach() {
        // The status is read before requester is cleared, so unauthorized can still consult the
        // rationale flags.
        val status = currentStatus()
        val callbacks = pending.toList()
        pending.clear()
        callbacks.forEach { it(status) }
        limitedRequestActive = false
        val limitedCallbacks = pendingLimited.toList()
        pendingLimited.clear()
        limitedCallbacks.forEach { it() }
        // From here on, requests throw UNSUPPORTED until a new requester is set, and unauthorized
        // reports notDetermined rather than denied.
        requester = null
    }

    /**
     * notDetermined 与 denied 的细分：
     * - 无请求器 → notDetermined；
     * - 任一所需权限 shouldShowRationale → denied（曾拒绝仍可弹框）；
     * - 其他 → notDetermined。
     */
    private fun unauthorized(): String {
        val requestingRef = requester ?: return STATUS_NOT_DETERMINED
        val denied = requiredPermissions().any { requestingRef.shouldShowRationale(it) }
        return if (denied) STATUS_DENIED else STATUS_NOT_DETERMINED
    }

    // The requester must also report canRequest as true, so an attached requester that cannot
    // request yet still fails with UNSUPPORTED naming the calling method.
    @Throws(MediaLibraryException::class)
    private fun requireRequester(method: String): PermissionRequesting =
        requester?.takeIf { it.canRequest() } ?: throw MediaLibraryException(
            MediaLibraryErrorCode.UNSUPPORTED,
            "$method 需要前台 Activity",
        )

}

// 授权状态值。
const val STATUS_NOT_DETERMINED = "notDetermined"
const val STATUS_DENIED = "denied"
/**
 * Returned when both images and videos are granted on API 33+, or READ_EXTERNAL_STORAGE is granted
 * below API 33; never returned for the partial grant alone.
 */
const val STATUS_AUTHORIZED = "authorized"
const val STATUS_LIMITED = "limited"
