/*
 * Serves the Flutter method-channel calls that open, bind, restore and close a native video window
 * for one Dart owner id. `handle` checks the shared arguments and dispatches. `enter` builds an
 * `OwnerNativeVideoWindowSession`, claims `NativeVideoWindowSlot`, stores the session in both
 * `session` and the companion's `active`, then starts `OwnerNativeVideoWindowActivity` with the
 * session token, which `find` resolves. Later calls look the session up by owner id: `matching`
 * accepts the current or a newer operation id, and `matchingExact` accepts only the current one.
 * The session's release callback clears both references and frees the slot.
 */
package uz.shs.better_player_plus

import android.app.Activity
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

internal class OwnerNativeVideoWindowBridge(
    private val event: (Map<String, Any?>) -> Unit
) {
    /**
     * Main-looper handler that runs the 8-second entry timeout; `dispose` removes all of its
     * pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Session owned by this bridge, at most one at a time; it is set in `enter` and cleared only
     * by that session's release callback.
     */
    private var session: OwnerNativeVideoWindowSession? = null

    companion object {
        /**
         * Companion-level reference shared by every bridge instance, so the launched activity can
         * reach the session through `find` without holding a bridge.
         */
        private var active: OwnerNativeVideoWindowSession? = null

        /**
         * The token is a UUID string, so a null or unknown token never matches; a finished session
         * is still returned while it awaits its container.
         */
        fun find(token: String?): OwnerNativeVideoWindowSession? =
            active?.takeIf { it.token == token && (!it.finished || it.awaitingContainer) }

        /**
         * Falls back to the source activity's own class. A manifest meta-data target is used only
         * if the launching intent carries the boolean extra set to true. A leading dot takes the
         * package prefix, so ".Host" in package "a.b" becomes "a.b.Host".
         */
        internal fun returnIntentFor(source: Activity): Intent {
            val original = ComponentName(source, source::class.java)
            val returnComponent = source.intent
                ?.takeIf {
                    it.getBooleanExtra(
                        "uz.shs.better_player_plus.useHostPipReturnActivity",
                        false
                    )
                }
                ?.let {
                    // A failed `getActivityInfo` lookup or the failed `require` below ends here
                    // and yields `original`.
                    runCatching {
                        val information = source.packageManager.getActivityInfo(
                            source.componentName,
                            PackageManager.GET_META_DATA
                        )
                        information.metaData?.getString(
                            "uz.shs.better_player_plus.pipReturnActivity"
                        )?.takeIf { name -> name.isNotBlank() }
                            ?.let { name ->
                                ComponentName(
                                    source.packageName,
                                    if (name.startsWith(".")) "${source.packageName}$name" else name
                                )
                            }?.also { component ->
                                val returnInformation = source.packageManager.getActivityInfo(component, 0)
                                // Throws if the named activity belongs to another package, which
                                // turns into the `original` fallback.
                                require(returnInformation.packageName == source.packageName)
                            } ?: original
                    }.getOrDefault(original)
                } ?: original
            // `REORDER_TO_FRONT` brings an already running instance of the target forward instead
            // of stacking a new one.
            return Intent().setComponent(returnComponent)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
        }
    }

    fun handle(
        activity: Activity?,
        call: MethodCall,
        playerForId: (Long) -> BetterPlayer?,
        result: MethodChannel.Result
    ) {
        // Throws off the main thread; the session fields and the handler are only touched on the
        // main looper.
        check(Looper.myLooper() == Looper.getMainLooper())
        val ownerId = call.argument<String>("windowOwnerId")
        val operationId = call.argument<Number>("operationId")?.toLong()
        // Applies to every method, including the availability queries: a missing protocolVersion,
        // an empty owner id or an operationId of -1 all yield `pip_invalid_arguments`.
        if (call.argument<Number>("protocolVersion")?.toInt() != 2 ||
            ownerId.isNullOrEmpty() ||
            operationId == null ||
            operationId < 0L
        ) {
            result.error(
                "pip_invalid_arguments",
                "播放窗口参数无效",
                null
            )
            return
        }
        when (call.method) {
            "ownerAvailability" -> result.success(
                NativeVideoWindowPermission.availability(activity)
            )

            "ownerOpenSettings" -> NativeVideoWindowPermission.openSettings(activity, result)

            "ownerSupported" -> result.success(NativeVideoWindowBridge.supported(activity))

            "ownerEnter" -> enter(
                activity,
                ownerId,
                operationId,
                call,
                playerForId,
                result
            )

            "ownerBindMedia" -> {
                // A session of another owner counts as absent, and the binding is then answered
                // with success and has no effect.
                val current = session?.takeIf { it.windowOwnerId == ownerId }
                val bindingGeneration = call.argument<Number>("bindingGeneration")?.toLong()
                val textureId = call.argument<Number>("textureId")?.toLong()
                // The generation is validated even when there is no session to bind.
                if (bindingGeneration == null || bindingGeneration < 0L) {
                    result.error(
                        "pip_invalid_arguments",
                        "播放绑定参数无效",
                        null
                    )
                } else {
                    // A stale binding is only noted and answered with success, not an error. Stale
                    // means a different operation id, a lower generation, or the same generation
                    // with another texture.
                    if (current != null &&
                        !current.identity.acceptsBinding(
                            operationId,
                            bindingGeneration,
                            textureId
                        )
                    ) {
                        current.noteRejected("stale_binding")
                        result.success(null)
                        return
                    }
                    // A null textureId unbinds with a null player. A textureId whose player lacks
                    // `nativeWindowPlayer` answers `pip_session_closed` and skips the bind.
                    val player = current?.let {
                        val candidate = textureId?.let(playerForId)
                        if (textureId != null && candidate?.nativeWindowPlayer == null) {
                            result.error(
                                "pip_session_closed",
                                "播放会话已关闭",
                                null
                            )
                            return
                        }
                        candidate
                    }
                    current?.bindMedia(operationId, bindingGeneration, textureId, player)
                    result.success(null)
                }
            }

            "ownerRestore" -> {
                // A newer operation id is accepted here, and the result waits for the restore
                // callback: success if restored, otherwise `pip_cancelled`.
                val current = matching(ownerId, operationId)
                if (current == null) {
                    result.success(null)
                } else {
                    current.restore(
                        operationId,
                        OwnerNativeVideoWindowRestoreCause.DART_REQUEST
                    ) { restored ->
                        if (restored) {
                            result.success(null)
                        } else {
                            result.error("pip_cancelled", "恢复请求已结束", null)
                        }
                    }
                }
            }

            "ownerCompleteRestore" -> {
                // A missing "restored" argument counts as false. Only when `completeRestore`
                // returns true is the reply held until the session is released.
                val current = matchingExact(ownerId, operationId)
                if (current != null &&
                    current.completeRestore(call.argument<Boolean>("restored") == true)
                ) {
                    current.awaitRelease(result)
                } else {
                    result.success(null)
                }
            }

            "ownerAbort" -> {
                val current = matchingExact(ownerId, operationId)
                if (current == null) {
                    result.success(null)
                } else {
                    current.fail("pip_cancelled")
                    current.awaitRelease(result)
                }
            }

            "ownerClose" -> {
                // This checks the operation id directly, not through `acceptsOperation`, so a
                // session whose identity is already closed is still found and awaited.
                val current = session?.takeIf {
                    it.windowOwnerId == ownerId &&
                        operationId >= it.identity.operationId
                }
                if (current == null) {
                    result.success(null)
                } else {
                    if (!current.finished) current.close(operationId)
                    current.awaitRelease(result)
                }
            }

            else -> result.notImplemented()
        }
    }

    /** Session of this owner that still accepts [operation]; stale requests are noted. */
    private fun matching(ownerId: String, operation: Long): OwnerNativeVideoWindowSession? {
        val current = session?.takeIf { it.windowOwnerId == ownerId } ?: return null
        // `acceptsOperation` is also false once the identity is closed, so every call to a closed
        // session is noted as stale.
        if (!current.identity.acceptsOperation(operation)) {
            current.noteRejected("stale_operation")
            return null
        }
        return current
    }

    /** Session of this owner whose current operation is exactly [operation]. */
    private fun matchingExact(ownerId: String, operation: Long): OwnerNativeVideoWindowSession? {
        val current = session?.takeIf { it.windowOwnerId == ownerId } ?: return null
        // This compares ids only and ignores the identity's closed flag.
        if (current.identity.operationId != operation) {
            current.noteRejected("stale_operation")
            return null
        }
        return current
    }

    /**
     * Without a session this does nothing; otherwise the player is handed to the session's
     * `releaseMedia`.
     */
    fun release(player: BetterPlayer) {
        session?.releaseMedia(player)
    }

    fun dispose() {
        // Closing without notifying comes first, then the pending entry timeout is dropped so it
        // cannot fail a disposed session.
        session?.close(notify = false)
        handler.removeCallbacksAndMessages(null)
    }

    private fun enter(
        activity: Activity?,
        ownerId: String,
        operationId: Long,
        call: MethodCall,
        playerForId: (Long) -> BetterPlayer?,
        result: MethodChannel.Result
    ) {
        // The order of checks matters: support, then permission, then busy, then arguments. A
        // bridge that already holds a session therefore answers `pip_busy` even when
        // bindingGeneration is bad.
        if (!NativeVideoWindowBridge.supported(activity)) {
            result.error("pip_unavailable", "系统不支持画中画", null)
            return
        }
        if (!NativeVideoWindowPermission.allowed(activity!!)) {
            result.error(
                "pip_permission_disabled",
                "请开启画中画权限",
                null
            )
            return
        }
        // One session per bridge. Further enters are busy until release clears it.
        if (session != null) {
            result.error("pip_busy", "播放窗口正在切换", null)
            return
        }
        val bindingGeneration = call.argument<Number>("bindingGeneration")?.toLong()
        if (bindingGeneration == null || bindingGeneration < 0L) {
            result.error(
                "pip_invalid_arguments",
                "播放绑定参数无效",
                null
            )
            return
        }
        val textureId = call.argument<Number>("textureId")?.toLong()
        // A texture without a native window player is dropped, and the session then gets a null
        // textureId as well.
        val player = textureId?.let(playerForId)
            ?.takeIf { it.nativeWindowPlayer != null }
        // Dart's sourceRect is used when all four coordinates parse into valid bounds. Otherwise
        // the decor view size at origin 0,0 is used, or null when that fails `valid`.
        val rectangle = OwnerNativeVideoWindowGeometry.bounds(
            call.argument<Map<Any?, Any?>?>("sourceRect")
        )
        val decor = activity.window.decorView
        val currentViewport = OwnerNativeVideoWindowBounds(
            0,
            0,
            decor.width,
            decor.height
        ).takeIf(OwnerNativeVideoWindowBounds::valid)
        // release clears session and active only while they still point at this session, so a
        // newer session is never unset.
        val created = OwnerNativeVideoWindowSession(
            windowOwnerId = ownerId,
            token = UUID.randomUUID().toString(),
            operationId = operationId,
            bindingGeneration = bindingGeneration,
            textureId = textureId.takeIf { player != null },
            initialPlayer = player,
            sourceBounds = rectangle ?: currentViewport,
            hostTaskId = activity.taskId,
            returnIntent = returnIntentFor(activity),
            event = event,
            release = { completed ->
                if (session === completed) session = null
                if (active === completed) active = null
                NativeVideoWindowSlot.release(completed)
            },
            pending = result
        )
        // Another bridge may hold the global slot. The new session is then discarded before it is
        // stored, and `pip_busy` is returned.
        if (!NativeVideoWindowSlot.claim(created)) {
            result.error("pip_busy", "播放窗口正在切换", null)
            return
        }
        // Both references must be set before `startActivity`, so the new activity's `find(token)`
        // can resolve the session.
        session = created
        active = created
        created.emit("entering")
        // Fails entry after 8 seconds if it is neither entered nor finished. The id check skips
        // this once a later operation has advanced the session. A window that never arrived is
        // not waited for, so the session is released.
        handler.postDelayed({
            if (!created.entered && !created.finished &&
                created.identity.operationId == operationId
            ) {
                if (created.awaitingContainer) created.launchRejected()
                created.fail()
            }
        }, 8_000L)
        // Zero-resource custom animations together with `NO_ANIMATION` keep the switch unanimated.
        // "launchAccepted" is emitted only once `startActivity` returns without throwing.
        try {
            activity.startActivity(
                Intent(activity, OwnerNativeVideoWindowActivity::class.java)
                    .putExtra("token", created.token)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION),
                ActivityOptions.makeCustomAnimation(activity, 0, 0).toBundle()
            )
            created.emit("launchAccepted")
        } catch (_: RuntimeException) {
            created.launchRejected()
            created.fail()
        }
    }
}
