package uz.shs.better_player_plus

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.jallevel.photon.DartSide
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoHelpersTest {
    private val context = RuntimeEnvironment.getApplication()
    private val avc = Format.Builder().setSampleMimeType("video/avc").setWidth(1280).setHeight(720).build()
    private val surface = Surface(SurfaceTexture(0))

    @After
    fun release() {
        ShadowMediaCodecList.reset()
        surface.release()
    }

    private fun source(durationMs: Long, vararg formats: Format) = object : MediaSource {
        private val timeline = SinglePeriodTimeline(durationMs * 1_000, null)
        override fun getInitialTimeline() = timeline
        override fun getTrackFormats() = formats.toList()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun decoderFallbackMovesVideoToFfmpegOnceAfterADecoderError() {
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build(),
            ).build(),
        )
        val policy = VideoDecoderFallbackPolicy()
        val factory = VideoDecoderRenderersFactory(context, policy)
        val renderers = factory.createRenderers(Handler(Looper.getMainLooper()), object : VideoRendererEventListener {})

        val selector = VideoDecoderTrackSelector(context)
        val player = ExoPlayer.Builder(context, factory).setTrackSelector(selector).build()
        player.addAnalyticsListener(VideoDecoderDiagnostics(policy, true))
        player.setVideoSurface(surface)
        player.setMediaSource(source(10_000, avc), 0)
        player.prepare()
        idle()
        assertEquals("c2.test.avc.decoder", policy.activeVideoDecoderName)

        assertTrue(policy.requestSoftwareRetry(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, true, true))
        assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, renderers[0].capabilities.supportsFormat(avc))
        selector.remapDecoderCapabilities()
        idle()
        assertEquals("ffmpeg-avc", policy.activeVideoDecoderName)
        assertFalse(policy.requestSoftwareRetry(PlaybackException.ERROR_CODE_DECODING_FAILED, true, true))
    }

    @Test
    fun softwareRetryNeedsAListedVideoDecoderErrorAndNoActiveFfmpegDecoder() {
        val policy = VideoDecoderFallbackPolicy()
        assertFalse(policy.requestSoftwareRetry(4002, true, true))
        assertFalse(policy.requestSoftwareRetry(4001, false, true))
        assertFalse(policy.requestSoftwareRetry(4001, true, false))
        policy.activeVideoDecoderName = "FFmpegVideo"
        assertFalse(policy.requestSoftwareRetry(4005, true, true))
        policy.activeVideoDecoderName = "c2.android.hevc.decoder"
        assertTrue(policy.requestSoftwareRetry(4004, true, true))
        assertFalse(policy.requestSoftwareRetry(4004, true, true))
        policy.resetForDataSource()
        assertNull(policy.activeVideoDecoderName)
        assertTrue(policy.requestSoftwareRetry(4003, true, true))
    }

    private fun framePlayer(): ExoPlayer =
        ExoPlayer.Builder(context, VideoDecoderRenderersFactory(context, VideoDecoderFallbackPolicy())).build()
            .also { it.setVideoSurface(surface) }

    @Test
    fun qualitySwitchAnswersOnceAFrameAtThePositionRenders() {
        val player = framePlayer()
        val frame = QualitySwitchFrame(player) { it === surface }
        player.addAnalyticsListener(frame)
        frame.install("720p", source(60_000, avc), 12_000)
        val reply = DartSide.Reply()
        frame.await("720p", 12_000, reply)
        assertFalse(reply.answered)
        idle()
        assertEquals(null, reply.errorCode)
        assertTrue(reply.answered)
    }

    @Test
    fun qualitySwitchWaitFailsWhenSupersededStaleOrTimedOut() {
        val player = framePlayer()
        val frame = QualitySwitchFrame(player) { it === surface }
        player.addAnalyticsListener(frame)
        frame.install("1080p", source(60_000, avc), 5_000)
        val first = DartSide.Reply()
        frame.await("1080p", 5_000, first)
        val second = DartSide.Reply()
        frame.await("1080p", 5_000, second)
        assertEquals("source_switch_frame_failed", first.errorCode)
        val stale = DartSide.Reply()
        frame.await("720p", 5_000, stale)
        assertEquals("source_switch_frame_failed", stale.errorCode)
        idle()
        assertTrue(second.answered && second.errorCode == null)

        // Past the end of a known duration: the target is the last millisecond, where the frame renders.
        frame.install("480p", source(60_000, avc), 70_000)
        idle()
        val clamped = DartSide.Reply()
        frame.await("480p", 70_000, clamped)
        assertTrue(clamped.answered && clamped.errorCode == null)

        // No video output, so no frame: the wait times out after 8 seconds.
        player.setVideoSurface(null)
        frame.install("360p", source(60_000, avc), 1_000)
        val waiting = DartSide.Reply()
        frame.await("360p", 1_000, waiting)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_900))
        assertFalse(waiting.answered)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("source_switch_frame_failed", waiting.errorCode)
    }

    @Test
    fun snapshotCopiesTheFrameScaledToAtMost1920Pixels() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val window = ReflectionHelpers.getField<Surface>(activity.window.decorView.viewRootImpl, "mSurface")
        val snapshot = QualitySwitchSnapshot()
        val reply = DartSide.Reply()
        snapshot.begin(window, 3840, 2160, reply)
        idle()
        val frame = reply.value as Map<*, *>
        assertEquals(listOf(1920, 1080, 1920 * 4), listOf(frame["width"], frame["height"], frame["rowBytes"]))
        assertEquals(1920 * 1080 * 4, (frame["rgba"] as ByteArray).size)

        for ((video, width) in listOf(null to 640, window to 0, surface to 640)) {
            val failed = DartSide.Reply()
            snapshot.begin(video, width, 360, failed)
            idle()
            assertEquals("source_switch_capture_failed", failed.errorCode)
        }
    }

    private fun tracks(vararg groups: Tracks.Group) = Tracks(groups.toList())
    private fun group(format: Format, support: Int, selected: Boolean) =
        Tracks.Group(TrackGroup(format), intArrayOf(support), booleanArrayOf(selected))

    @Test
    fun videoReadyPolicyDecidesFromStateAndVideoTracks() {
        val aac = Format.Builder().setSampleMimeType("audio/mp4a-latm").build()
        val audio = group(aac, C.FORMAT_HANDLED, true)
        val policy = VideoReadyPolicy()
        assertEquals(VideoReadyPolicy.Decision.READY, policy.evaluate(Player.STATE_READY, tracks(audio, group(avc, C.FORMAT_HANDLED, true))))
        assertEquals(VideoReadyPolicy.Decision.READY, policy.evaluate(Player.STATE_READY, tracks(group(avc, C.FORMAT_EXCEEDS_CAPABILITIES, true))))
        assertEquals(VideoReadyPolicy.Decision.READY, policy.evaluate(Player.STATE_READY, tracks(audio)))
        assertEquals(VideoReadyPolicy.Decision.UNSUPPORTED_VIDEO, policy.evaluate(Player.STATE_READY, tracks(audio, group(avc, C.FORMAT_UNSUPPORTED_SUBTYPE, true))))
        assertEquals(VideoReadyPolicy.Decision.UNSUPPORTED_VIDEO, policy.evaluate(Player.STATE_READY, tracks(group(avc, C.FORMAT_HANDLED, false))))
        assertEquals(VideoReadyPolicy.Decision.WAIT, policy.evaluate(Player.STATE_BUFFERING, tracks(audio)))
        assertEquals(VideoReadyPolicy.Decision.WAIT, policy.evaluate(Player.STATE_READY, Tracks.EMPTY))
        assertTrue(policy.claimError())
        assertFalse(policy.claimError())
        assertEquals(VideoReadyPolicy.Decision.WAIT, policy.evaluate(Player.STATE_READY, tracks(audio)))
        policy.resetForDataSource()
        assertEquals(VideoReadyPolicy.Decision.READY, policy.evaluate(Player.STATE_READY, tracks(audio)))
    }

    @Test
    fun mediaSourceTypeComesFromTheHintOrTheExtension() {
        val hinted = listOf("dash", "ss", "hls", "other", "DASH", "mp4").map { MediaSourceTypeResolver.resolve("a.m3u8", it) }
        assertArrayEquals(intArrayOf(C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS, C.TYPE_OTHER, -1, -1), hinted.toIntArray())
        val inferred = listOf("live.m3u8", "movie.MPD", "s.ism", "clip.mp4", "noextension", null).map { MediaSourceTypeResolver.resolve(it, null) }
        assertArrayEquals(intArrayOf(C.TYPE_HLS, C.TYPE_DASH, C.TYPE_SS, C.TYPE_OTHER, C.TYPE_OTHER, C.TYPE_OTHER), inferred.toIntArray())
    }
}
