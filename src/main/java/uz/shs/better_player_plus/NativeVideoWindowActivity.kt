/*
 * Shows a session's player in a full-screen PlayerView with no controller and moves into
 * picture-in-picture once the first frame has rendered. The session is looked up through
 * NativeVideoWindowBridge by the intent's "token" extra, and the activity sets itself as the
 * session's container. From then on it reports to the session: didEnter once in
 * picture-in-picture, fail when entering does not happen, and restore or close when the small
 * window is expanded or left. A player listener keeps the aspect ratio and the play/pause button
 * in step with playback. Each remote action sends a broadcast carrying the token and a command to
 * NativeVideoWindowActionReceiver.
 */
package uz.shs.better_player_plus

import android.app.Activity
import android.app.ActivityOptions
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

class NativeVideoWindowActivity : Activity() {
    private var session: NativeVideoWindowSession? = null
    private var view: PlayerView? = null
    private var listener: Player.Listener? = null
    /**
     * Set on the first entry attempt, so later onRenderedFirstFrame callbacks do not request
     * picture-in-picture again.
     */
    private var requested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val resolved = NativeVideoWindowBridge.find(intent.getStringExtra("token"))
        val player = resolved?.player?.nativeWindowPlayer
        // Picture-in-picture needs API 26, and without a session and player there is nothing to
        // show, so the task is removed at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || resolved == null || player == null) {
            finishAndRemoveTask(); return
        }
        session = resolved
        resolved.container = this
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
        val observer = object : Player.Listener {
            // Entry waits until a frame is on screen and is posted to the view's queue, so the
            // small window opens with video already showing.
            override fun onRenderedFirstFrame() { playerView.post { enterWindow() } }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = updateControls()
            override fun onVideoSizeChanged(videoSize: VideoSize) = updateControls()
        }
        player.addListener(observer)
        listener = observer
        playerView.player = player
        // Covers an activity that is already in picture-in-picture when it is created, so the
        // session hears of the entry without waiting for a mode-change callback.
        if (isInPictureInPictureMode) resolved.didEnter()
    }

    private fun enterWindow() {
        val current = session ?: return
        // Catches a session that ended, or an activity that began finishing, between the post and
        // this run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || requested || current.finished || isFinishing) return
        requested = true
        try {
            // A false return and a RuntimeException both count as failure, so each attempt reports
            // fail at most once.
            if (!enterPictureInPictureMode(parameters())) current.fail()
        } catch (_: RuntimeException) { current.fail() }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun parameters(): PictureInPictureParams {
        val current = session!!
        val player = current.player?.nativeWindowPlayer
        val videoSize = player?.videoSize
        // Width is scaled by the pixel aspect ratio. A 1440x1080 frame with pixelWidthHeightRatio
        // 4/3 gives 1440*1.333/1080 = 1.777…, and a missing player or a zero height falls back to
        // 16:9.
        val ratio = if (videoSize != null && videoSize.height > 0)
            videoSize.width.toDouble() * videoSize.pixelWidthHeightRatio / videoSize.height else 16.0 / 9.0
        // Keep the ratio inside the range accepted for picture-in-picture (1:2.39 to 2.39:1).
        val bounded = ratio.coerceIn(1 / 2.39, 2.39)
        val playing = player?.playWhenReady == true
        // Request codes 1 to 3 keep the buttons apart. The middle button shows pause or play from
        // playWhenReady, and updateControls rebuilds the list when that changes.
        val actions = listOf(
            action("rewind", "快退10秒", android.R.drawable.ic_media_rew, 1),
            action(if (playing) "pause" else "play", if (playing) "暂停" else "播放", if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play, 2),
            action("forward", "快进10秒", android.R.drawable.ic_media_ff, 3),
        )
        // Scaled to a fixed 10000 denominator with truncation, kept inside the range: 16:9
        // (1.77777…) becomes 17777/10000, and 1:2.39 becomes 4185/10000.
        return PictureInPictureParams.Builder()
            .setAspectRatio(
                Rational(
                    OwnerNativeVideoWindowGeometry.aspectNumerator(bounded),
                    OwnerNativeVideoWindowGeometry.ASPECT_RATIO_DENOMINATOR,
                ),
            )
            .setActions(actions)
            .build()
    }

    /**
     * The action and the data URI both hold the command, so pause and play get separate
     * PendingIntents. FLAG_IMMUTABLE keeps holders of the PendingIntent from changing its intent.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun action(command: String, label: String, icon: Int, request: Int): RemoteAction {
        val current = session!!
        val intent = Intent(this, NativeVideoWindowActionReceiver::class.java)
            .setAction("${packageName}.native_video_window.$command")
            .setData(Uri.parse("photon-pip://${current.token}/$command"))
            .putExtra("token", current.token)
            .putExtra("command", command)
        val pending = PendingIntent.getBroadcast(this, request, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return RemoteAction(Icon.createWithResource(this, icon), label, label, pending)
    }

    internal fun updateControls() {
        // The finished check also returns when there is no session. Errors are swallowed because
        // this call only refreshes the controls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || session?.finished != false || isFinishing) return
        try { setPictureInPictureParams(parameters()) } catch (_: RuntimeException) {}
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        if (inPip) session?.didEnter()
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val current = session ?: return
        // Acts only on a return to full screen after picture-in-picture was entered: the session
        // restores if NativeVideoWindowPermission allows it and closes otherwise.
        if (!current.entered || isInPictureInPictureMode) return
        if (NativeVideoWindowPermission.allowed(this)) current.restore() else current.close()
    }

    override fun onStop() {
        super.onStop()
        // A configuration change stops and recreates the activity, and that must not close the
        // session.
        if (isChangingConfigurations) return
        val current = session ?: return
        // Restoring is excluded, so a stop caused by a restore in progress does not close the
        // session.
        if (current.entered && !current.finished && !current.restoring) current.close()
    }

    override fun onDestroy() {
        val current = session
        val observer = listener
        // The listener is removed so player callbacks no longer reach this destroyed activity.
        if (observer != null) current?.player?.nativeWindowPlayer?.removeListener(observer)
        if (current?.container === this) {
            current.container = null
            if (!isChangingConfigurations && !current.finished) {
                // A session that reached picture-in-picture is closed, and one that never did is
                // reported as failed.
                if (current.entered) current.close() else current.fail()
            }
        }
        view?.player = null
        super.onDestroy()
    }

    /**
     * The player is detached from the view before the task is removed with no transition.
     */
    internal fun finishWindow() { view?.player = null; finishAndRemoveTask(); overridePendingTransition(0, 0) }
}

/** Brings the Flutter screen back without animation; both window activities return through it. */
internal fun Activity.returnToFlutter(intent: Intent) {
    // The intent is copied before the flag is added, and a RuntimeException from starting the
    // activity is ignored.
    try {
        startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION), ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle())
        overridePendingTransition(0, 0)
    } catch (_: RuntimeException) {}
}
