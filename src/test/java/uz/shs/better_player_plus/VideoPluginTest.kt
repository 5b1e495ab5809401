/*
 * Robolectric tests that drive the video plugin's method channels as the Dart side would. A player
 * is created on the better_player_plus channel, and its native picture-in-picture window is then
 * entered, rebound, restored, closed or aborted on the native_window channel. Brightness and
 * volume are set on the device-controls channel. setUp installs a handler on the window channel
 * that records the arguments of each call the native side sends back into events, so most
 * assertions compare the sequence of reported state values. Calls whose reply depends on an
 * activity being created, entering picture-in-picture or being destroyed are begun with
 * DartSide.start and checked only after the main looper or the window's lifecycle has moved on.
 */
package uz.shs.better_player_plus

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.Surface
import android.view.ViewGroup
import android.view.WindowManager
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.Renderer
import androidx.media3.ui.PlayerView
import com.jallevel.photon.DartSide
import com.jallevel.photon.MainActivity
import io.github.dordatec.nextlib.media3ext.ffdecoder.FfmpegVideoRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class VideoPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Channel of the picture-in-picture protocol: tests call the native side on it, and the native
     * side reports states back on it to the recording handler.
     */
    private val window = "better_player_plus/native_window"
    /**
     * Arguments of each call back from the native side, in order. A copy-on-write list is used, so
     * states() maps over a snapshot and an append during that map cannot throw
     * ConcurrentModificationException.
     */
    private val events = CopyOnWriteArrayList<Map<*, *>>()
    /**
     * Set up before each test. Window intents are started from it, which is where nextStarted
     * reads them, and the device controls change its window's attributes.
     */
    private lateinit var host: ActivityController<MainActivity>
    /**
     * Every window activity a test builds, so that closeWindows can destroy those still alive.
     */
    private val windows = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        // Picture-in-picture is supported by default;
        // ownerQueriesAnswerAvailabilityAndNeedProtocolVersion2 turns it off to reach the
        // unsupported answers.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // Acts as Dart for calls from native on the window channel: each call's argument map is
        // logged and answered with success.
        DartSide.engine.dartExecutor.setDartMethodHandler(window) { call, result ->
            events += call.arguments as Map<*, *>
            result.success(null)
        }
        host = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The process keeps one window slot, so each test closes its windows. */
    @After
    fun closeWindows() {
        // The operation id Long.MAX_VALUE is one no test uses (they use -1 to 3). The reply is not
        // checked, so this also runs when no window is open.
        DartSide.start(window, "ownerClose", args(Long.MAX_VALUE))
        // The filter skips windows that a test already destroyed itself.
        windows.filterNot { it.get().isDestroyed }.forEach { it.destroy() }
        // Runs the work that the close and the destroys posted to the main looper before the next
        // test begins.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives null for an event whose map has no state key.
     */
    private fun states() = events.map { it["state"] }

    private fun createPlayer(): Long {
        val uri = "file:///sdcard/Movies/clip.mp4"
        val video = MediaFormat.createVideoFormat("video/avc", 1280, 720)
        video.setLong(MediaFormat.KEY_DURATION, 60_000_000)
        // KEY_DURATION is in microseconds, so 60,000,000 is a 60-second clip. The track is
        // registered for this exact URI, which create then receives as its dataSource.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.parse(uri), null), video, ByteArray(0))
        // The reply's value is the texture id; every later window call passes it to name this
        // player.
        val textureId = DartSide.call("better_player_plus", "create", mapOf("dataSource" to uri)).value as Long
        shadowOf(Looper.getMainLooper()).idle()
        return textureId
    }

    /**
     * Extra pairs are added to the three base keys, and one with the same key replaces the base
     * value. For example, args(0) + ("protocolVersion" to 1) sends version 1.
     */
    private fun args(operation: Long, vararg extra: Pair<String, Any?>) =
        mapOf("protocolVersion" to 2, "windowOwnerId" to "owner", "operationId" to operation) + extra

    /**
     * Robolectric removes the intent it returns, so each call consumes one started activity. The
     * result is null if nothing was started.
     */
    private fun nextStarted(): Intent = shadowOf(host.get()).nextStartedActivity

    /** Enters as the system would: the window starts, resumes and is reported in the window. */
    private fun enterOwnerWindow(textureId: Long, operation: Long): Pair<DartSide.Reply, ActivityController<OwnerNativeVideoWindowActivity>> {
        // Started rather than called, because the reply comes only after the window reports
        // picture-in-picture.
        val reply = DartSide.start(window, "ownerEnter", args(operation, "bindingGeneration" to 1L, "textureId" to textureId))
        val started = nextStarted()
        assertEquals(OwnerNativeVideoWindowActivity::class.java.name, started.component?.className)
        // Built from the very intent that was started, so the window carries the token that names
        // its session.
        val controller = Robolectric.buildActivity(OwnerNativeVideoWindowActivity::class.java, started).setup()
        windows += controller
        DartSide.awaitMain { controller.get().isInPictureInPictureMode }
        // Delivers by hand the mode change the system would report after the window entered
        // picture-in-picture.
        controller.get().onPictureInPictureModeChanged(true, Configuration())
        DartSide.awaitMain { reply.answered }
        return reply to controller
    }

    @Test
    fun createMovesVideoToFfmpegOnceWhenNoPlatformDecoderCanStart() {
        // The device lists two AVC decoders, neither of which can be configured.
        val attempts = mutableListOf<String>()
        // Both decoders throw from onConfigured and append their names to attempts, which records
        // how often and in what order each was tried.
        val decoders = listOf("c2.vendor.avc.decoder", "c2.android.avc.decoder")
        for (name in decoders) {
            // Each decoder claims AVC up to 1920x1080, which covers the 1280x720 track, so the
            // format alone does not rule either out.
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
            // Input and output buffers of 1024 bytes. process is empty because configuration
            // throws before any buffer is processed.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {}
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    attempts += name
                    throw IllegalStateException("no hardware decoder available")
                }
            }))
        }
        val textureId = createPlayer()
        val (_, controller) = enterOwnerWindow(textureId, 1)
        // The token extra of the window's intent finds the session, and from the session come the
        // plugin's player and its ExoPlayer.
        val player = OwnerNativeVideoWindowBridge.find(controller.get().intent.getStringExtra("token"))!!.player!!
        val exoPlayer = player.nativeWindowPlayer!!
        // Each listed decoder was tried exactly once, in listing order.
        assertEquals(decoders, attempts)
        assertEquals(Player.STATE_READY, exoPlayer.playbackState)
        // Renderers that are not disabled are the ones in use: exactly one is, and it is the
        // FFmpeg video renderer.
        val enabled = (0 until exoPlayer.rendererCount).map(exoPlayer::getRenderer).filter { it.state != Renderer.STATE_DISABLED }
        assertTrue(enabled.single() is FfmpegVideoRenderer)
        // A second decoder failure is not retried.
        val policy = ReflectionHelpers.getField<VideoDecoderFallbackPolicy>(player, "policy")
        assertFalse(policy.requestSoftwareRetry(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, true, true))
    }

    @Test
    fun ownerQueriesAnswerAvailabilityAndNeedProtocolVersion2() {
        assertEquals("available", DartSide.call(window, "ownerAvailability", args(0)).value)
        assertEquals(true, DartSide.call(window, "ownerSupported", args(0)).value)
        assertNull(DartSide.call(window, "ownerOpenSettings", args(0)).errorCode)
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", nextStarted().action)
        // Each bad map changes one base key: version 1, operation id -1, or an empty owner id.
        for (bad in listOf(args(0) + ("protocolVersion" to 1), args(-1), args(0) + ("windowOwnerId" to ""))) {
            assertEquals("pip_invalid_arguments", DartSide.call(window, "ownerSupported", bad).errorCode)
        }
        assertTrue(DartSide.call(window, "pictureInPicture").notImplemented)

        // With the app op ignored the answers are disabled and pip_permission_disabled. Once the
        // feature is also off they are unsupported and pip_unavailable, so the missing feature
        // decides over the app op.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals("disabled", DartSide.call(window, "ownerAvailability", args(0)).value)
        assertEquals("pip_permission_disabled", DartSide.call(window, "ownerEnter", args(0, "bindingGeneration" to 0)).errorCode)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
        assertEquals("unsupported", DartSide.call(window, "ownerAvailability", args(0)).value)
        assertEquals("pip_unavailable", DartSide.call(window, "ownerEnter", args(0, "bindingGeneration" to 0)).errorCode)
    }

    @Test
    fun ownerEnterShowsThePlayerInTheWindowAndItsButtonsReachDart() {
        val textureId = createPlayer()
        val (reply, controller) = enterOwnerWindow(textureId, 1)
        assertNull(reply.errorCode)
        assertEquals(listOf("entering", "launchAccepted", "nativeWindow"), states())
        // A second enter while the window is open is refused, even under a new operation id.
        assertEquals("pip_busy", DartSide.call(window, "ownerEnter", args(2, "bindingGeneration" to 1)).errorCode)
        // A rebind with a newer binding generation succeeds; a bind naming texture 99, which no
        // created player has, gets pip_session_closed.
        assertNull(DartSide.call(window, "ownerBindMedia", args(1, "bindingGeneration" to 2, "textureId" to textureId)).errorCode)
        assertEquals("pip_session_closed", DartSide.call(window, "ownerBindMedia", args(1, "bindingGeneration" to 3, "textureId" to 99)).errorCode)

        val session = OwnerNativeVideoWindowBridge.find(controller.get().intent.getStringExtra("token"))!!
        assertNotNull(session.player)
        val actions = OwnerNativeVideoWindowParameters.build(app, session).actions
        // The third remote action is fired as if its button had been tapped.
        actions[2].actionIntent.send()
        // Waits for a fourth event: the three from entering plus the button's command.
        DartSide.awaitMain { events.size == 4 }
        val command = events.last()
        // The forward command carries position 0 and binding generation 2 from the rebind above.
        assertEquals(listOf("nativeWindow", "forward", 0L, 2L), listOf(command["state"], command["command"], command["positionMs"], command["bindingGeneration"]))
    }

    @Test
    fun ownerRestoreThenCompleteRestoreEndsInlineOnceTheWindowIsGone() {
        val textureId = createPlayer()
        val (_, controller) = enterOwnerWindow(textureId, 1)
        val restore = DartSide.start(window, "ownerRestore", args(1))
        DartSide.awaitMain { restore.answered }
        assertNull(restore.errorCode)
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        // Completing the restore finishes the window, but its reply stays pending until the window
        // is destroyed.
        val complete = DartSide.start(window, "ownerCompleteRestore", args(1, "restored" to true))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().isFinishing)
        assertFalse(complete.answered)
        // Takes the finishing window through destroy, as the system would.
        controller.pause().stop().destroy()
        DartSide.awaitMain { complete.answered }
        assertNull(complete.errorCode)
        assertEquals(listOf("nativeWindow", "restoring", "inline"), states().takeLast(3))
        // Released: the owner may enter again.
        assertNull(enterOwnerWindow(textureId, 2).first.errorCode)
    }

    @Test
    fun ownerEnterWhoseWindowNeverArrivesFreesTheSlotAfterItsTimeout() {
        val textureId = createPlayer()
        // The window intent is started, but no activity is ever built for it.
        val dropped = DartSide.start(window, "ownerEnter", args(1, "bindingGeneration" to 1L, "textureId" to textureId))
        nextStarted()
        // Eight seconds of main-looper time is enough for the enter to time out with
        // pip_enter_failed and free the slot for the next enter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals("pip_enter_failed", dropped.errorCode)
        assertNull(enterOwnerWindow(textureId, 2).first.errorCode)
    }

    @Test
    fun windowRecreatedInPictureInPictureShowsThePlayerAndRestores() {
        val textureId = createPlayer()
        val (_, controller) = enterOwnerWindow(textureId, 1)
        // A configuration change that the manifest does not list recreates the window, which
        // stays in picture-in-picture.
        ReflectionHelpers.setField(controller.get(), "mChangingConfigurations", true)
        controller.pause().stop().destroy()
        val recreated = Robolectric.buildActivity(OwnerNativeVideoWindowActivity::class.java, controller.get().intent)
        windows += recreated
        // Put into picture-in-picture before setup, so the activity already is in that mode while
        // it is being created.
        recreated.get().enterPictureInPictureMode()
        recreated.setup()
        val session = OwnerNativeVideoWindowBridge.find(controller.get().intent.getStringExtra("token"))!!
        // The recreated window's content root holds a PlayerView attached to the same ExoPlayer as
        // before.
        val view = recreated.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as PlayerView
        assertSame(session.player!!.nativeWindowPlayer, view.player)

        val restore = DartSide.start(window, "ownerRestore", args(2))
        DartSide.awaitMain { restore.answered }
        assertNull(restore.errorCode)
        assertEquals("restoring", states().last())
    }

    @Test
    fun ownerCloseAndAbortEndInClosedOrFailedAndRelease() {
        val textureId = createPlayer()
        val (_, controller) = enterOwnerWindow(textureId, 1)
        val close = DartSide.start(window, "ownerClose", args(2))
        controller.pause().stop().destroy()
        DartSide.awaitMain { close.answered }
        assertNull(close.errorCode)
        assertEquals("closed", states().last())

        events.clear()
        val enter = DartSide.start(window, "ownerEnter", args(3, "bindingGeneration" to 1L, "textureId" to textureId))
        // Created but never resumed, so the enter is still pending while the aborts below are
        // sent.
        val pending = Robolectric.buildActivity(OwnerNativeVideoWindowActivity::class.java, nextStarted()).create()
        windows += pending
        // An abort naming operation 2 rather than the pending enter's 3 is answered without error
        // and leaves the enter unanswered.
        assertNull(DartSide.call(window, "ownerAbort", args(2)).errorCode)
        assertFalse(enter.answered)
        // Aborting operation 3 gives the pending enter pip_cancelled as soon as the abort is sent;
        // the abort's own reply is awaited once the window is destroyed.
        val abort = DartSide.start(window, "ownerAbort", args(3))
        assertEquals("pip_cancelled", enter.errorCode)
        pending.destroy()
        DartSide.awaitMain { abort.answered }
        // An aborted enter ends in failed, not closed, and its event carries the same
        // pip_cancelled code.
        assertEquals(listOf("entering", "launchAccepted", "failed"), states())
        assertEquals("pip_cancelled", events.last()["errorCode"])
    }

    @Test
    fun legacyWindowEntersOnTheFirstFrameAndRestoresOrAborts() {
        val textureId = createPlayer()
        // The legacy protocol names the player by texture id alone: it has no owner, operation id
        // or protocol version.
        val enter = DartSide.start(window, "enter", mapOf("textureId" to textureId))
        val started = nextStarted()
        assertEquals(NativeVideoWindowActivity::class.java.name, started.component?.className)
        val controller = Robolectric.buildActivity(NativeVideoWindowActivity::class.java, started).setup()
        windows += controller
        DartSide.awaitMain { controller.get().isInPictureInPictureMode }
        controller.get().onPictureInPictureModeChanged(true, Configuration())
        DartSide.awaitMain { enter.answered }
        assertNull(enter.errorCode)

        // The pause command is sent through the action receiver with the window's token and
        // reaches Dart as the third event.
        app.sendBroadcast(
            Intent(app, NativeVideoWindowActionReceiver::class.java)
                .putExtra("token", started.getStringExtra("token")).putExtra("command", "pause"),
        )
        DartSide.awaitMain { events.size == 3 }
        assertEquals("pause", events.last()["command"])
        assertNull(DartSide.call(window, "restore", mapOf("textureId" to textureId)).errorCode)
        assertNull(DartSide.call(window, "completeRestore", mapOf("textureId" to textureId, "restored" to true)).errorCode)
        assertTrue(controller.get().isFinishing)
        DartSide.awaitMain { events.size == 5 }
        // The pause event also carries state nativeWindow, which is why that state appears twice.
        assertEquals(listOf("entering", "nativeWindow", "nativeWindow", "restoring", "inline"), states())

        events.clear()
        val aborted = DartSide.start(window, "enter", mapOf("textureId" to textureId))
        nextStarted()
        // Aborting before any window activity exists fails the pending legacy enter with
        // pip_enter_failed.
        assertNull(DartSide.call(window, "abort", mapOf("textureId" to textureId)).errorCode)
        assertEquals("pip_enter_failed", aborted.errorCode)

        // Disposing the player closes its window without a closed event.
        val closed = DartSide.start(window, "enter", mapOf("textureId" to textureId))
        // Disposing the player fails its pending enter with pip_closed, and any later enter for
        // that texture gets pip_session_closed.
        assertNull(DartSide.call("better_player_plus", "dispose", mapOf("textureId" to textureId)).errorCode)
        assertEquals("pip_closed", closed.errorCode)
        assertEquals("pip_session_closed", DartSide.call(window, "enter", mapOf("textureId" to textureId)).errorCode)
        assertEquals("invalid_arguments", DartSide.call("better_player_plus", "create", mapOf("dataSource" to "")).errorCode)
        shadowOf(Looper.getMainLooper()).idle()
        // After the clear: entering and failed from the aborted enter, then entering from the
        // enter that dispose ended, with no closed event after it.
        assertEquals(listOf("entering", "failed", "entering"), states())
    }

    private val controls = "cloud_drive/video_device_controls"

    /**
     * Both keys are always sent, so a missing owner or value arrives as a null entry.
     */
    private fun control(method: String, owner: String?, value: Any? = null) =
        DartSide.call(controls, method, mapOf("ownerId" to owner, "value" to value))

    @Test
    fun deviceControlsApplyBrightnessAndVolumeAndReadThemBack() {
        val activated = control("activate", "player-1").value as Map<*, *>
        assertEquals(true, activated["brightnessSupported"])
        // The reply echoes 0.25, and the host window's screenBrightness becomes 0.25 as a float.
        assertEquals(0.25, (control("setBrightness", "player-1", 0.25).value as Map<*, *>)["brightness"])
        assertEquals(0.25f, host.get().window.attributes.screenBrightness)
        val audio = app.getSystemService(AudioManager::class.java)!!
        val maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val volume = control("setVolume", "player-1", 0.5).value as Map<*, *>
        assertNull(volume["volumeError"])
        // Half the stream maximum, rounded: for a maximum of 15, Math.round(7.5) gives 8.
        assertEquals(Math.round(maximum * 0.5).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        val snapshot = control("snapshot", "player-1").value as Map<*, *>
        // The snapshot reads back the brightness that was set and the volume that setVolume
        // returned.
        assertEquals(listOf(0.25, volume["volume"], true), listOf(snapshot["brightness"], snapshot["volume"], snapshot["volumeSupported"]))
        assertNull(control("deactivate", "player-1").errorCode)
        // Deactivating clears the override, handing brightness back to the system.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, host.get().window.attributes.screenBrightness)
    }

    @Test
    fun deviceControlsRejectStaleOwnersAndNonFiniteValues() {
        control("activate", "player-1")
        control("setBrightness", "player-1", 0.8)
        // A second owner takes over from player-1, and its activation drops player-1's 0.8
        // override.
        control("activate", "player-2")
        // The new owner starts from the window's own brightness.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, host.get().window.attributes.screenBrightness)
        assertEquals("stale_owner", control("snapshot", "player-1").errorCode)
        assertEquals("stale_owner", control("setVolume", "player-1", 0.1).errorCode)
        // NaN and null values get invalid_value, and a blank owner id gets invalid_owner.
        assertEquals("invalid_value", control("setBrightness", "player-2", Double.NaN).errorCode)
        assertEquals("invalid_value", control("setVolume", "player-2", null).errorCode)
        assertEquals("invalid_owner", control("activate", " ").errorCode)
        // Deactivate from the displaced owner still answers without error and leaves player-2
        // active.
        assertNull(control("deactivate", "player-1").errorCode)
        assertNull(control("snapshot", "player-2").errorCode)
    }
}
