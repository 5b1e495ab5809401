/*
 * Connects a Flutter method channel to a system picture-in-picture session. `enter` checks
 * support, permission and whether a session is already open, then builds a session and launches
 * `NativeVideoWindowActivity` with the session token. The session's event callback sends numbered
 * "event" messages to Flutter. Its release callback clears both references and frees
 * `NativeVideoWindowSlot`. The static `active` reference lets `find` reach the session by token.
 * `restore`, `abort` and `completeRestore` act only when the textureId matches, and they report
 * success either way.
 */
package uz.shs.better_player_plus

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

internal class NativeVideoWindowBridge(messenger: BinaryMessenger) {
  private val channel = MethodChannel(messenger, "better_player_plus/native_window")
  private val handler = Handler(Looper.getMainLooper())
  /**
   * This holds the session for this bridge only; the companion's `active` is shared by every
   * bridge, so one open session blocks `enter` on all of them.
   */
  private var session: NativeVideoWindowSession? = null
  val owner = OwnerNativeVideoWindowBridge { channel.invokeMethod("event", it) }

  companion object {
    private var active: NativeVideoWindowSession? = null

    /**
     * This returns null for a null or mismatched token, and also once the session has finished.
     */
    fun find(token: String?): NativeVideoWindowSession? =
      active?.takeIf { it.token == token && !it.finished }

    /**
     * Both API 26 or later and the system PiP feature are required; a null activity yields false.
     */
    fun supported(activity: Activity?): Boolean =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        activity?.packageManager?.hasSystemFeature(
          PackageManager.FEATURE_PICTURE_IN_PICTURE
        ) == true
  }

  fun attach(handler: MethodChannel.MethodCallHandler) = channel.setMethodCallHandler(handler)

  fun enter(
    activity: Activity?,
    textureId: Long,
    player: BetterPlayer,
    result: MethodChannel.Result,
  ) {
    if (!supported(activity)) {
      result.error("pip_unavailable", "系统不支持画中画", null)
      return
    }
    // The support check above already returned false for a null activity, so this `!!` cannot
    // throw.
    if (!NativeVideoWindowPermission.allowed(activity!!)) {
      result.error("pip_permission_disabled", "请开启画中画权限", null)
      return
    }
    if (session != null || active != null || player.nativeWindowPlayer == null) {
      result.error("pip_busy", "播放窗口正在切换", null)
      return
    }
    val token = UUID.randomUUID().toString()
    // The counter is captured by the callback and kept per session, so the first emit ("entering")
    // carries sequence 1.
    var sequence = 0L
    // This intent reopens the caller's activity class, and REORDER_TO_FRONT brings an existing
    // instance forward.
    val returnIntent = Intent(activity, activity::class.java).addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    )
    val created =
      NativeVideoWindowSession(
        token,
        textureId,
        player,
        returnIntent,
        { state, command, position ->
          sequence += 1
          channel.invokeMethod(
            "event",
            mapOf(
              "textureId" to textureId,
              "state" to state,
              "token" to token,
              "sequence" to sequence,
              "command" to command,
              "positionMs" to position,
            ),
          )
        },
        {
          // Identity checks keep a late release from an old session from clearing a newer one.
          if (session === it) session = null
          if (active === it) active = null
          NativeVideoWindowSlot.release(it)
        },
        result,
      )
    // The slot is process-wide and may be held elsewhere; nothing is assigned yet, so there is
    // nothing to undo on failure.
    if (!NativeVideoWindowSlot.claim(created)) {
      result.error("pip_busy", "播放窗口正在切换", null)
      return
    }
    session = created
    active = created
    created.emit("entering")
    // This is a watchdog: if `didEnter` has not run within 8 s, `fail` restores Flutter output and
    // errors the pending result. `dispose` cancels it.
    handler.postDelayed(
      {
        if (!created.entered && !created.finished) created.fail()
      },
      8_000,
    )
    // A failed launch fails the session at once, which answers the pending result with an error.
    try {
      activity.startActivity(
        Intent(activity, NativeVideoWindowActivity::class.java)
          .putExtra("token", created.token)
          .addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
              Intent.FLAG_ACTIVITY_NO_ANIMATION,
          ),
        ActivityOptions.makeCustomAnimation(activity, 0, 0).toBundle(),
      )
    } catch (error: RuntimeException) {
      created.fail()
    }
  }

  fun restore(textureId: Long, result: MethodChannel.Result) {
    session?.takeIf { it.textureId == textureId }?.restore()
    result.success(null)
  }

  fun abort(textureId: Long, result: MethodChannel.Result) {
    session?.takeIf { it.textureId == textureId }?.fail()
    result.success(null)
  }

  fun completeRestore(textureId: Long, restored: Boolean, result: MethodChannel.Result) {
    session?.takeIf { it.textureId == textureId }?.completeRestore(restored)
    result.success(null)
  }

  fun release(player: BetterPlayer) {
    owner.release(player)
    // Only this player's session is closed, and without a "closed" event.
    session?.takeIf { it.player === player }?.close(false)
  }

  fun dispose() {
    owner.dispose()
    session?.close(false)
    channel.setMethodCallHandler(null)
    // This also cancels any pending entry watchdog.
    handler.removeCallbacksAndMessages(null)
  }
}
