package uz.shs.better_player_plus

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * The owner protocol's picture-in-picture screen. It is the session's container: it asks for entry
 * once resumed and laid out, reports entry and the system's exits to the session, and shows the
 * player that the session binds.
 */
class OwnerNativeVideoWindowActivity : Activity() {
    private var session: OwnerNativeVideoWindowSession? = null
    private var view: PlayerView? = null
    private var bound: ExoPlayer? = null
    private var resumed = false
    private var stopped = false
    // A frame of the bound player has been rendered into this window since it was bound.
    private var frameRendered = false
    private var sourceHint: OwnerNativeVideoWindowBounds? = null
    private val observer = object : Player.Listener {
        override fun onRenderedFirstFrame() { frameRendered = true }
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = updateControls()
        override fun onVideoSizeChanged(videoSize: VideoSize) = updateControls()
    }
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { requestEntry() }
    // Skips one draw after entry is requested, so the full-screen window is not shown first.
    private val drawListener = ViewTreeObserver.OnPreDrawListener {
        session?.deferInitialDraw(isInPictureInPictureMode) != true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val resolved = OwnerNativeVideoWindowBridge.find(intent.getStringExtra("token"))
        // Picture-in-picture needs API 26, and there is nothing to show without a session.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || resolved == null) {
            finishAndRemoveTask(); return
        }
        session = resolved
        noteMotion(OwnerNativeVideoWindowMotionPhase.ON_CREATE_BEGIN, null, true)
        // False when the session already finished (it finishes this window) or is restoring (it
        // sends the user back), so no window is set up.
        if (!resolved.attachContainer(this)) return
        resolved.watchPermission(this)
        window.setWindowAnimations(0)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val playerView = PlayerView(this)
        playerView.useController = false
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.setBackgroundColor(Color.BLACK)
        playerView.setShutterBackgroundColor(Color.BLACK)
        view = playerView
        setContentView(playerView)
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        window.decorView.viewTreeObserver.addOnPreDrawListener(drawListener)
        // Recreated while already in the window: entry is reported from here.
        val origin = if (isInPictureInPictureMode) OwnerNativeVideoWindowEntryOrigin.RESTORED_CREATE else null
        noteMotion(OwnerNativeVideoWindowMotionPhase.ON_CREATE_END, origin, true)
        if (origin != null) resolved.didEnter(origin)
    }

    private fun requestEntry() {
        val current = session ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || view == null || isFinishing) return
        val decor = window.decorView
        if (!current.requestEntry(resumed, decor.isLaidOut && decor.width > 0 && decor.height > 0, isInPictureInPictureMode)) return
        noteMotion(OwnerNativeVideoWindowMotionPhase.ENTRY_REQUESTED, null, true)
        // A refused or failed request fails the session.
        try {
            if (!enterPictureInPictureMode(parameters())) current.fail()
        } catch (_: RuntimeException) { current.fail() }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun parameters(): PictureInPictureParams =
        OwnerNativeVideoWindowParameters.build(this, session!!, outputBounds(), windowBounds()) { sourceHint = it }

    private fun outputBounds(): OwnerNativeVideoWindowBounds? {
        val output = view ?: return null
        val location = IntArray(2)
        output.getLocationInWindow(location)
        return OwnerNativeVideoWindowBounds(location[0], location[1], location[0] + output.width, location[1] + output.height)
            .takeIf(OwnerNativeVideoWindowBounds::valid)
    }

    private fun windowBounds(): OwnerNativeVideoWindowBounds? {
        val decor = window.peekDecorView() ?: return null
        return OwnerNativeVideoWindowBounds(0, 0, decor.width, decor.height).takeIf(OwnerNativeVideoWindowBounds::valid)
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        val current = session ?: return
        if (inPip) {
            noteMotion(OwnerNativeVideoWindowMotionPhase.MODE_CALLBACK, OwnerNativeVideoWindowEntryOrigin.MODE_CALLBACK, true)
            current.didEnter(OwnerNativeVideoWindowEntryOrigin.MODE_CALLBACK)
        } else {
            exit(OwnerNativeVideoWindowRestoreCause.SYSTEM_PIP_EXIT)
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        stopped = false
        requestEntry()
        // Back from the window to full screen: the session decides between restore and close.
        exit(OwnerNativeVideoWindowRestoreCause.SYSTEM_RESUME)
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        stopped = true
        val current = session ?: return
        current.noteStopped(isInPictureInPictureMode, isFinishing)
        if (!isChangingConfigurations) exit(OwnerNativeVideoWindowRestoreCause.SYSTEM_PIP_EXIT)
    }

    private fun exit(cause: OwnerNativeVideoWindowRestoreCause) {
        val current = session ?: return
        if (current.container !== this) return
        when (current.exitDecision(resumed, isInPictureInPictureMode, stopped)) {
            OwnerNativeVideoWindowExit.RESTORE -> current.restore(cause = cause)
            OwnerNativeVideoWindowExit.CLOSE -> current.close()
            OwnerNativeVideoWindowExit.NONE -> {}
        }
    }

    override fun onDestroy() {
        window.peekDecorView()?.viewTreeObserver?.let {
            it.removeOnGlobalLayoutListener(layoutListener)
            it.removeOnPreDrawListener(drawListener)
        }
        bound?.removeListener(observer)
        bound = null
        view?.player = null
        session?.containerDestroyed(this, isChangingConfigurations)
        super.onDestroy()
    }

    internal fun finishWindow() { view?.player = null; finishAndRemoveTask(); overridePendingTransition(0, 0) }

    /** Shows the player's video here, or nothing for null. */
    internal fun bindPlayer(player: BetterPlayer?) {
        val next = player?.nativeWindowPlayer
        if (next === bound) return
        bound?.removeListener(observer)
        bound = next
        frameRendered = false
        // Listening before the view takes the output, so its first frame is seen.
        next?.addListener(observer)
        view?.player = next
        noteMotion(OwnerNativeVideoWindowMotionPhase.MEDIA_ATTACH, null, next != null)
    }

    internal fun updateControls() {
        // Skips when there is no session or it has finished.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || session?.finished != false || isFinishing) return
        try { setPictureInPictureParams(parameters()) } catch (_: RuntimeException) {}
    }

    internal fun noteMotion(
        phase: OwnerNativeVideoWindowMotionPhase,
        origin: OwnerNativeVideoWindowEntryOrigin?,
        accepted: Boolean,
    ) {
        session?.noteMotion(phase, this, outputBounds(), sourceHint, origin, accepted, bound != null)
    }

    /** Keeps the window's last frame while the video goes back; answers whether one is shown. */
    internal fun retainFrameForRestoration(callback: (Boolean) -> Unit) {
        callback(frameRendered && view?.player != null)
    }

    /** Runs the callback after the window's next frame. */
    internal fun afterRestorationFrame(callback: () -> Unit) {
        val decor = window.peekDecorView()
        if (decor == null) callback() else decor.postOnAnimation(callback)
    }
}
