/*
 * Manages one native picture-in-picture video window for a Flutter owner. It tracks the hosting
 * activity and the BetterPlayer lent to it, and reports each change to Flutter as a
 * protocol-version-2 event map with a rising sequence. OwnerNativeVideoWindowLifecycle decides
 * entry, restoration and release, while OwnerNativeVideoWindowIdentity turns away stale operation
 * ids and binding generations. Restoration runs through retainRestorationFrame,
 * handoffRestoration, restoreVideoOutput and restoredOutputReady, and ends in finishRestoration
 * once the lifecycle allows it. Every exit path ends in finish, which leads to releaseIfReady, the
 * release callback and the replies to callers waiting on awaitRelease.
 */
package uz.shs.better_player_plus

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import io.flutter.plugin.common.MethodChannel

/**
 * pending is the Flutter reply to the entry request. It gets success on the first entry, or an
 * error from fail, close or restore, and is then set to null so it is answered at most once.
 */
internal class OwnerNativeVideoWindowSession(
    val windowOwnerId: String,
    val token: String,
    operationId: Long,
    bindingGeneration: Long,
    textureId: Long?,
    initialPlayer: BetterPlayer?,
    val sourceBounds: OwnerNativeVideoWindowBounds?,
    private val hostTaskId: Int,
    val returnIntent: Intent,
    private val event: (Map<String, Any?>) -> Unit,
    private val release: (OwnerNativeVideoWindowSession) -> Unit,
    private var pending: MethodChannel.Result?,
) {
    /**
     * Data-class equality lets logBinding skip a binding state identical to the last one logged.
     */
    private data class BindingLog(
        val generation: Long,
        val hasMedia: Boolean,
    )

    /**
     * Holds the operation id, binding generation, texture id and closed flag; finished reads that
     * closed flag.
     */
    val identity = OwnerNativeVideoWindowIdentity(
        operationId,
        bindingGeneration,
        textureId,
    )
    /**
     * Replaced by bindMedia and set to null by releaseMedia and finish.
     */
    var player: BetterPlayer? = initialPlayer
        private set
    var container: OwnerNativeVideoWindowActivity? = null
        private set
    private val lifecycle = OwnerNativeVideoWindowLifecycle()
    /**
     * Flutter results queued by awaitRelease. releaseIfReady answers them with success, or each
     * one fails on its own 5.5 s timeout.
     */
    private val releaseWaiters = mutableListOf<MethodChannel.Result>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keys have the form "operationId:state", so a given state is logged at most once per
     * operation.
     */
    private val loggedStates = mutableSetOf<String>()
    /**
     * These counters cap the log volume per session at 32 binding lines, 8 rejection lines and 24
     * motion lines.
     */
    private var bindingLogs = 0
    private var rejectedLogs = 0
    private var motionLogs = 0
    private var lastLoggedBinding: BindingLog? = null
    /**
     * Only emit advances this value; log lines reuse the current value without changing it.
     */
    private var sequence = 0L
    private var stopPermissionWatch: (() -> Unit)? = null
    /**
     * Stays true from the start of frame retention until handoffRestoration. It stops bindMedia
     * and releaseMedia from restoring output before the handoff.
     */
    private var restorationHandoffPending = false
    /**
     * Pairs a restore operation id with its completion. A completion gets true only if the session
     * is unfinished and that operation is still current; finish answers any left with false.
     */
    private val restoreOutputReplies = mutableListOf<Pair<Long, (Boolean) -> Unit>>()
    /**
     * Remembers which player received the listener, so clearRestoreOutputListener can remove it
     * even after player has changed.
     */
    private var restoreOutputPlayer: Player? = null
    private var restoreOutputListener: Player.Listener? = null

    val entered: Boolean get() = lifecycle.entered
    val restoring: Boolean get() = lifecycle.restoring
    val awaitingContainer: Boolean get() = lifecycle.awaitingContainer
    val canBorrowMedia: Boolean get() = lifecycle.canBorrowMedia
    val finished: Boolean get() = identity.closed

    /**
     * Returns true only when the new container should keep running. If a restoration is in
     * progress, the container is sent back to Flutter before the finished check, so a late
     * container never stays in front.
     */
    fun attachContainer(next: OwnerNativeVideoWindowActivity): Boolean {
        lifecycle.containerArrived()
        container = next
        if (restoring) next.returnToFlutter(returnIntent)
        if (finished) {
            next.finishWindow()
            return false
        }
        if (lifecycle.canCompleteRestoration) finishRestoration()
        return !finished && !restoring
    }

    /**
     * A destroy from any container other than the current one is ignored, so an old instance dying
     * after its replacement attached changes nothing. A recreation or a finished session moves
     * toward release. Otherwise the session closes if it had entered and fails if it had not.
     */
    fun containerDestroyed(previous: OwnerNativeVideoWindowActivity, recreating: Boolean) {
        if (container !== previous) return
        container = null
        lifecycle.containerDestroyed(recreating)
        if (recreating || finished) {
            releaseIfReady()
        } else if (!restoring) {
            if (entered) close() else fail()
        } else if (lifecycle.canCompleteRestoration) {
            finishRestoration()
        }
    }

    fun launchRejected() {
        lifecycle.launchRejected()
    }

    /**
     * Logs "entryRequested" only when the lifecycle grants the request, and logState keeps that to
     * once per operation.
     */
    fun requestEntry(
        resumed: Boolean,
        laidOut: Boolean,
        inPip: Boolean,
    ): Boolean {
        val requested =
            lifecycle.requestEntry(resumed, laidOut, inPip)
        if (requested) logState("entryRequested", sequence)
        return requested
    }

    fun deferInitialDraw(inPip: Boolean): Boolean {
        return lifecycle.deferInitialDraw(inPip)
    }

    fun exitDecision(
        resumed: Boolean,
        inPip: Boolean,
        stopped: Boolean,
    ): OwnerNativeVideoWindowExit {
        return lifecycle.exitDecision(resumed, inPip, stopped)
    }

    /**
     * Only logs; the stop does not change session state.
     */
    fun noteStopped(inPip: Boolean, finishing: Boolean) {
        logState(
            "systemStop",
            sequence,
            "inPip=$inPip;finishing=$finishing",
        )
    }

    /**
     * A release that has already happened is answered at once. Otherwise the timeout fires only if
     * remove still finds the result, so a result answered by releaseIfReady is never answered
     * twice.
     */
    fun awaitRelease(result: MethodChannel.Result) {
        if (lifecycle.released) {
            result.success(null)
            return
        }
        releaseWaiters += result
        main.postDelayed({
            if (releaseWaiters.remove(result)) {
                noteRejected("release_timeout")
                result.error("pip_close_timeout", "播放窗口尚未关闭", null)
            }
        }, 5500L)
    }

    /**
     * Any earlier watch is stopped first, so at most one listener stays registered for this
     * session.
     */
    fun watchPermission(context: Context) {
        stopPermissionWatch?.invoke()
        val applicationContext = context.applicationContext
        val appOps = applicationContext.getSystemService(AppOpsManager::class.java) ?: return
        val handler = Handler(Looper.getMainLooper())
        // Close the window as soon as the picture-in-picture permission is revoked.
        val listener = AppOpsManager.OnOpChangedListener { _, packageName ->
            if (packageName != applicationContext.packageName) return@OnOpChangedListener
            // Posts to the main looper so that close and the finished check run on the same thread
            // as the rest of the session.
            handler.post {
                if (!finished && !NativeVideoWindowPermission.allowed(applicationContext)) close()
            }
        }
        appOps.startWatchingMode(
            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
            applicationContext.packageName,
            listener,
        )
        // Called by finish to unregister the listener.
        stopPermissionWatch = { appOps.stopWatchingMode(listener) }
    }

    /**
     * Nothing is sent after finish. For example, if sequence is 4, this event carries 5 and
     * sequence becomes 5. Only events without a command are logged.
     */
    fun emit(
        state: String,
        command: String? = null,
        position: Long? = null,
        errorCode: String? = null,
    ) {
        if (finished) return
        val current = sequence + 1L
        sequence = current
        if (command == null) logState(state, current, errorCode)
        event(
            mapOf(
                "protocolVersion" to 2,
                "windowOwnerId" to windowOwnerId,
                "operationId" to identity.operationId,
                "sequence" to current,
                "state" to state,
                "bindingGeneration" to identity.bindingGeneration,
                "command" to command,
                "positionMs" to position,
                "errorCode" to errorCode,
            ),
        )
    }

    /**
     * A binding that identity refuses is logged as stale and changes nothing. When the player
     * changes, the container receives the new one only if media may be borrowed. The old player
     * gets its Flutter output back, and so does the new one when it cannot be borrowed. During a
     * restoration with no handoff pending, output restoration runs again so its listener targets
     * the current player.
     */
    fun bindMedia(operation: Long, generation: Long, textureId: Long?, next: BetterPlayer?) {
        if (!identity.bind(operation, generation, textureId)) {
            noteRejected("stale_binding")
            return
        }
        val previous = player
        if (previous !== next) {
            player = next
            container?.bindPlayer(if (canBorrowMedia) next else null)
            previous?.restoreFlutterOutput()
            if (!canBorrowMedia && next != null) next.restoreFlutterOutput()
        }
        logBinding()
        container?.updateControls()
        if (restoring && !restorationHandoffPending) {
            restoreVideoOutput()
        }
    }

    /**
     * Acts only on the current player, with a known texture id that identity.releaseTexture
     * accepts.
     */
    fun releaseMedia(released: BetterPlayer) {
        if (finished || player !== released) return
        val textureId = identity.textureId ?: return
        if (!identity.releaseTexture(textureId)) return
        player = null
        logBinding()
        container?.bindPlayer(null)
        container?.updateControls()
        if (restoring && !restorationHandoffPending) {
            restoreVideoOutput()
        }
    }

    /**
     * A late entry after finish or during restoration is rejected.
     */
    fun didEnter(origin: OwnerNativeVideoWindowEntryOrigin) {
        if (finished || restoring) {
            noteRejected("late_enter")
            return
        }
        // A repeat entry, such as a window recreated in picture-in-picture, binds the player to
        // the container again while media may be borrowed; the event and reply happen once.
        val isFirstEntry = lifecycle.didEnter()
        container?.noteMotion(
            phase = OwnerNativeVideoWindowMotionPhase.DID_ENTER,
            origin = origin,
            accepted = isFirstEntry,
        )
        if (canBorrowMedia) container?.bindPlayer(player)
        if (!isFirstEntry) return
        emit("nativeWindow")
        pending?.success(null)
        pending = null
    }

    /**
     * Commands are dropped unless the window has entered, is not restoring, has a native player,
     * and both ids match the current identity. An accepted command is echoed to Flutter with the
     * playback position in milliseconds.
     */
    fun command(
        command: String,
        operation: Long,
        bindingGeneration: Long,
    ) {
        val exoPlayer = player?.nativeWindowPlayer
        if (
            finished ||
            !entered ||
            restoring ||
            exoPlayer == null ||
            operation != identity.operationId ||
            bindingGeneration != identity.bindingGeneration
        ) return
        emit("nativeWindow", command, exoPlayer.currentPosition)
        container?.updateControls()
    }

    /**
     * previousOperation is read before advanceOperation, so beginRestoration learns whether this
     * is a new operation. The completion is queued before any path can answer it. If a handoff or
     * output listener is already in flight, the reply waits for that to finish. The timeout closes
     * the session only if the same operation is still restoring after 6 s.
     */
    fun restore(
        operation: Long = identity.operationId,
        cause: OwnerNativeVideoWindowRestoreCause = OwnerNativeVideoWindowRestoreCause.SYSTEM_RESUME,
        completion: ((Boolean) -> Unit)? = null,
    ) {
        val previousOperation = identity.operationId
        if (!identity.advanceOperation(operation)) {
            noteRejected("stale_restore")
            completion?.invoke(false)
            return
        }
        if (finished) {
            completion?.invoke(false)
            return
        }
        if (completion != null) restoreOutputReplies += operation to completion
        logState("restoreRequested", sequence, cause.name)
        val shouldMountFrame = lifecycle.beginRestoration(operation != previousOperation)
        if (shouldMountFrame) {
            restorationHandoffPending = true
            val activity = container
            if (activity == null) {
                handoffRestoration(null)
            } else {
                retainRestorationFrame(activity)
            }
        } else if (!restorationHandoffPending && restoreOutputListener == null) {
            restoredOutputReady()
        }
        pending?.error("pip_cancelled", "已返回播放页面", null)
        pending = null
        // Give up and close if the restoration has not completed in time.
        Handler(Looper.getMainLooper()).postDelayed({
            if (restoring && !finished && identity.operationId == operation) close()
        }, 6_000L)
    }

    /**
     * True only for a ready player with a non-zero video size. An audio-only stream reports 0x0
     * and gives false.
     */
    private fun needsRestoredVideoFrame(): Boolean {
        val exoPlayer = player?.nativeWindowPlayer ?: return false
        return exoPlayer.playbackState == Player.STATE_READY &&
                exoPlayer.videoSize.width > 0 && exoPlayer.videoSize.height > 0
    }

    /**
     * Calls itself once per frame until the frame is anchored, the window never entered, or no
     * video frame is needed. The guards are checked again inside the callback because the state
     * can change between frames.
     */
    private fun retainRestorationFrame(activity: OwnerNativeVideoWindowActivity) {
        if (finished || !restoring || container !== activity) return
        activity.retainFrameForRestoration { anchored ->
            if (finished || !restoring || container !== activity) return@retainFrameForRestoration
            if (anchored || !entered || !needsRestoredVideoFrame()) {
                handoffRestoration(activity)
                return@retainFrameForRestoration
            }
            // Wait for another frame before handing the video back.
            activity.afterRestorationFrame { retainRestorationFrame(activity) }
        }
    }

    /**
     * Clears the pending flag first, so later bindMedia or releaseMedia calls can restore output
     * again.
     */
    private fun handoffRestoration(activity: OwnerNativeVideoWindowActivity?) {
        restorationHandoffPending = false
        if (finished || !restoring) return
        activity?.returnToFlutter(returnIntent)
        restoreVideoOutput()
    }

    /**
     * The listener is registered before restoreFlutterOutput, so a first frame rendered right away
     * is not missed. exoPlayer is non-null here because needsRestoredVideoFrame returned true only
     * after finding it.
     */
    private fun restoreVideoOutput() {
        clearRestoreOutputListener()
        val exoPlayer = player?.nativeWindowPlayer
        if (!needsRestoredVideoFrame()) {
            player?.restoreFlutterOutput()
            restoredOutputReady()
            return
        }
        // Report readiness once the Flutter output renders a frame, or playback can no longer produce one.
        val listener = object : Player.Listener {
            private fun ready() {
                // Callbacks from a listener that has since been replaced or cleared are ignored.
                if (restoreOutputListener !== this) return
                clearRestoreOutputListener()
                if (!finished && restoring) restoredOutputReady()
            }

            override fun onRenderedFirstFrame() {
                ready()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Any state other than READY means no frame is coming, so readiness is reported
                // rather than waiting until the 6 s timeout.
                if (playbackState != Player.STATE_READY) ready()
            }

            override fun onPlayerError(error: PlaybackException) {
                ready()
            }
        }
        restoreOutputPlayer = exoPlayer
        restoreOutputListener = listener
        exoPlayer!!.addListener(listener)
        player?.restoreFlutterOutput()
    }

    private fun clearRestoreOutputListener() {
        restoreOutputListener?.let { restoreOutputPlayer?.removeListener(it) }
        restoreOutputPlayer = null
        restoreOutputListener = null
    }

    /**
     * The list is copied and cleared before the completions run, so a completion that starts a new
     * restore adds to a fresh list.
     */
    private fun restoredOutputReady() {
        emit("restoring")
        val replies = restoreOutputReplies.toList()
        restoreOutputReplies.clear()
        replies.forEach { (operationId, completion) ->
            completion(!finished && operationId == identity.operationId)
        }
    }

    /**
     * Returns false only when no restoration is in progress. A failed restoration closes the
     * session.
     */
    fun completeRestore(restored: Boolean): Boolean {
        if (finished) return true
        if (!restoring) {
            noteRejected("late_restore_completion")
            return false
        }
        if (!restored) {
            close()
            return true
        }
        lifecycle.acknowledgeRestoration()
        if (lifecycle.canCompleteRestoration) finishRestoration()
        return true
    }

    /**
     * Emits "inline" before finish, because emit is silent once identity is closed.
     */
    private fun finishRestoration() {
        clearRestoreOutputListener()
        emit("inline")
        finish()
    }

    /**
     * Detaches the player and returns its output to Flutter before reporting the failure.
     */
    fun fail(code: String = "pip_enter_failed") {
        if (finished) return
        container?.bindPlayer(null)
        player?.restoreFlutterOutput()
        emit("failed", errorCode = code)
        pending?.error(code, "无法进入系统画中画", null)
        pending = null
        finish()
    }

    /**
     * A stale operation id is rejected without closing. With notify false, the close is only
     * logged.
     */
    fun close(operation: Long = identity.operationId, notify: Boolean = true) {
        if (!identity.advanceOperation(operation)) {
            noteRejected("stale_close")
            return
        }
        player?.pause()
        if (notify) emit("closed") else logState("closed", sequence)
        pending?.error("pip_closed", "播放窗口已关闭", null)
        pending = null
        finish()
    }

    /**
     * Logs only when the generation or media presence changes, up to 32 lines per session.
     */
    private fun logBinding() {
        val state = BindingLog(identity.bindingGeneration, player?.nativeWindowPlayer != null)
        if (bindingLogs >= 32 || state == lastLoggedBinding) return
        bindingLogs++
        lastLoggedBinding = state
        logStage(if (state.hasMedia) "bind" else "unbind", sequence)
    }

    /**
     * The terminal states inline, closed and failed bypass the 16-entry cap, but the add call
     * still limits each to once per operation. For example, after 16 keys a new "restoring" line
     * is dropped, while "closed" still logs.
     */
    private fun logState(state: String, eventSequence: Long, reason: String? = null) {
        val key = "${identity.operationId}:$state"
        if ((state != "inline" && state != "closed" && state != "failed" &&
                loggedStates.size >= 16) || !loggedStates.add(key)
        ) return
        logStage(state, eventSequence, reason)
    }

    fun noteRejected(reason: String) {
        if (rejectedLogs >= 8) return
        rejectedLogs++
        logStage("rejected", sequence, reason)
    }

    /**
     * Capped at 24 lines. Missing bounds are logged as zeros, and the timestamp is elapsed
     * realtime in microseconds.
     */
    fun noteMotion(
        phase: OwnerNativeVideoWindowMotionPhase,
        activity: Activity,
        viewport: OwnerNativeVideoWindowBounds?,
        hint: OwnerNativeVideoWindowBounds?,
        origin: OwnerNativeVideoWindowEntryOrigin?,
        accepted: Boolean,
        mediaAttached: Boolean,
    ) {
        if (motionLogs >= 24) return
        motionLogs++
        val decor = activity.window.peekDecorView()
        Log.d(
            "OwnerNativeVideoWindow",
            "owner=$token op=${identity.operationId} sequence=$sequence " +
                    "bindingGeneration=${identity.bindingGeneration} hostTask=$hostTaskId " +
                    "containerTask=${activity.taskId} state=motion phase=${phase.label} " +
                    "origin=${origin?.label ?: "none"} accepted=$accepted " +
                    "mediaAttached=$mediaAttached inPip=${activity.isInPictureInPictureMode} " +
                    "windowW=${decor?.width ?: 0} windowH=${decor?.height ?: 0} " +
                    "nativeLeft=${viewport?.left ?: 0} nativeTop=${viewport?.top ?: 0} " +
                    "nativeW=${viewport?.width ?: 0} nativeH=${viewport?.height ?: 0} " +
                    "sourcePresent=${sourceBounds != null} " +
                    "sourceLeft=${sourceBounds?.left ?: 0} sourceTop=${sourceBounds?.top ?: 0} " +
                    "sourceRight=${sourceBounds?.right ?: 0} sourceBottom=${sourceBounds?.bottom ?: 0} " +
                    "hintPresent=${hint != null} hintLeft=${hint?.left ?: 0} " +
                    "hintTop=${hint?.top ?: 0} hintRight=${hint?.right ?: 0} " +
                    "hintBottom=${hint?.bottom ?: 0} " +
                    "rotation=${
                        (decor?.display ?: activity.windowManager.defaultDisplay).rotation
                    } " +
                    "requestedOrientation=${activity.requestedOrientation} " +
                    "configurationOrientation=${activity.resources.configuration.orientation} " +
                    "elapsedUs=${SystemClock.elapsedRealtimeNanos() / 1_000L}",
        )
    }

    private fun logStage(state: String, eventSequence: Long, reason: String? = null) {
        Log.d(
            "OwnerNativeVideoWindow",
            "owner=$token op=${identity.operationId} sequence=$eventSequence " +
                    "bindingGeneration=${identity.bindingGeneration} " +
                    "hostTask=$hostTaskId containerTask=${container?.taskId ?: -1} " +
                    "hasMedia=${player?.nativeWindowPlayer != null} state=$state" +
                    reason?.let { " reason=$it" }.orEmpty(),
        )
    }

    /**
     * Runs only when identity.close returns true, so repeat calls return at once. Unanswered
     * restore completions get false, the permission watch stops, the container is asked to finish,
     * and the player reference is dropped.
     */
    private fun finish() {
        if (!identity.close()) return
        clearRestoreOutputListener()
        val replies = restoreOutputReplies.toList()
        restoreOutputReplies.clear()
        replies.forEach { (_, reply) -> reply(false) }
        lifecycle.requestFinish()
        stopPermissionWatch?.invoke()
        stopPermissionWatch = null
        container?.finishWindow()
        player = null
        releaseIfReady()
    }

    /**
     * Proceeds only when the lifecycle hands over the release. It then calls the release callback
     * and answers every queued waiter with success.
     */
    private fun releaseIfReady() {
        if (!lifecycle.takeRelease()) return
        release(this)
        val waiters = releaseWaiters.toList()
        releaseWaiters.clear()
        waiters.forEach { it.success(null) }
    }
}
