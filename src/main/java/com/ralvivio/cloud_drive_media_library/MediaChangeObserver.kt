package com.ralvivio.cloud_drive_media_library

import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore

/**
 * 监听 MediaStore 变更并去抖派发。
 *
 * 设计要点：
 * - 使用系统 ContentObserver 监听外部存储的 Files 集合（含子路径）。
 * - 2 秒逻辑去抖：连续的变更通知只在去抖窗口末尾触发一次
 *   [onLibraryChanged]，参数为当时的 epochMs。
 * - 回调线程与去抖计时都由调用方注入的 [handler] 决定。
 */
class MediaChangeObserver(
    private val resolver: ContentResolver,
    private val handler: Handler,
    private val onLibraryChanged: (Long) -> Unit,
) {
    private var observer: ContentObserver? = null

    /**
     * 当前待重算的去抖任务（在 [handler] 上 postDelayed 出来）。
     * - 再来一次触发 → 先 removeCallbacks 把上一个任务取消，重新 postDelayed；
     *   这样无论外部连发几个 onChange，都只会有一个回调落到下一个 2 秒窗口。
     * - stop 也通过 handler.removeCallbacks 清理，且任务执行时会检查监听是否
     *   仍在进行，防止 stop 后残留任务还打到 onLibraryChanged。
     */
    private val flush = Runnable {
        if (observer != null) {
            onLibraryChanged(System.currentTimeMillis())
        }
    }

    fun start() {
        // A repeated start does nothing, since a second registration would deliver every change
        // twice.
        if (observer != null) return
        val obs = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // Instances left over from an earlier start or a stop are ignored, so only the
                // current observer reschedules flush.
                if (observer != this) return
                handler.removeCallbacks(flush)
                handler.postDelayed(flush, DEBOUNCE_MS)
            }
        }
        resolver.registerContentObserver(
            MediaStore.Files.getContentUri("external"),
            /* notifyForDescendants = */ true,
            obs,
        )
        // Set only after registration, so any onChange before this returns early.
        observer = obs
    }

    fun stop() {
        val obs = observer ?: return
        // Cleared before removing callbacks, so a flush that still runs sees null and does not
        // report.
        observer = null
        handler.removeCallbacks(flush)
        resolver.unregisterContentObserver(obs)
    }

    companion object {
        const val DEBOUNCE_MS = 2_000L
    }
}
