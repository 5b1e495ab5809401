/*
 * Tracks one PiP window's life through the flags `entered`, `restoring` and `finished`. On
 * success, `didEnter` emits "nativeWindow" and answers the pending result. Otherwise `restore`
 * moves to "restoring" and waits for `completeRestore`, and `fail` or `close` ends the session
 * early. Every ending path goes through `finish`, which stops the permission watcher, finishes the
 * container and calls the release callback. The pending result is answered at most once.
 */
package uz.shs.better_player_plus

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

internal class NativeVideoWindowSession(
  val token: String,
  val textureId: Long,
  val player: BetterPlayer,
  val returnIntent: Intent,
  private val event: (String, String?, Long?) -> Unit,
  private val release: (NativeVideoWindowSession) -> Unit,
  private var pending: MethodChannel.Result?,
) {
  var container: NativeVideoWindowActivity? = null
  var entered = false
    private set

  var finished = false
    private set

  var restoring = false
    private set
  private var stopPermissionWatch: (() -> Unit)? = null

  fun watchPermission(context: Context) {
    // Any earlier watcher is stopped first, so repeated calls do not stack listeners.
    stopPermissionWatch?.invoke()
    val application = context.applicationContext
    val appOps = application.getSystemService(AppOpsManager::class.java) ?: return
    val handler = Handler(Looper.getMainLooper())
    val listener = AppOpsManager.OnOpChangedListener { _, packageName ->
      if (packageName == application.packageName) {
        // The check and close are posted to the main looper to run on the main thread.
        handler.post {
          if (!finished && !NativeVideoWindowPermission.allowed(application)) close()
        }
      }
    }
    appOps.startWatchingMode(
      AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
      application.packageName,
      listener,
    )
    stopPermissionWatch = { appOps.stopWatchingMode(listener) }
  }

  fun emit(state: String, command: String? = null, position: Long? = null) {
    if (!finished) event(state, command, position)
  }

  fun didEnter() {
    if (finished || entered) return
    entered = true
    emit("nativeWindow")
    pending?.success(null)
    pending = null
  }

  fun command(command: String) {
    val nativePlayer = player.nativeWindowPlayer ?: return
    // Commands are ignored before entry, during restore and after finish.
    if (finished || !entered || restoring) return
    emit("nativeWindow", command, nativePlayer.currentPosition)
    container?.updateControls()
  }

  fun restore() {
    if (finished || restoring) return
    restoring = true
    container?.returnToFlutter(returnIntent)
    player.restoreFlutterOutput()
    emit("restoring")
    pending?.error("pip_cancelled", "已返回播放页面", null)
    pending = null
    // If Flutter never calls `completeRestore`, this closes the session after 6 s, pausing the
    // player.
    Handler(Looper.getMainLooper()).postDelayed(
      { if (restoring && !finished) close() },
      6_000,
    )
  }

  fun completeRestore(restored: Boolean) {
    if (finished || !restoring) return
    if (!restored) {
      close()
      return
    }
    // Emit runs before `finish` because `emit` is muted once `finished` is set.
    emit("inline")
    finish()
  }

  fun fail() {
    if (finished) return
    player.restoreFlutterOutput()
    emit("failed")
    pending?.error("pip_enter_failed", "无法进入系统画中画", null)
    pending = null
    finish()
  }

  fun close(notify: Boolean = true) {
    if (finished) return
    player.pause()
    // With `notify` false, as the bridge uses on release and dispose, the "closed" event is
    // skipped, but the pending result still gets an error.
    if (notify) emit("closed")
    pending?.error("pip_closed", "播放窗口已关闭", null)
    pending = null
    finish()
  }

  private fun finish() {
    if (finished) return
    finished = true
    stopPermissionWatch?.invoke()
    stopPermissionWatch = null
    container?.finishWindow()
    container = null
    release(this)
  }

}
