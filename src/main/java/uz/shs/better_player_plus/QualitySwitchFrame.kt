/*
 * Prepares a replacement media source on a player and reports, through a Flutter MethodChannel
 * result, once a video frame at the requested position has actually rendered. install swaps in the
 * source and prepares it at a clamped position. await parks a result with an eight-second timeout
 * and re-prepares if the target changed. onRenderedFirstFrame, as an AnalyticsListener, completes
 * the result when the last recorded frame time matches the target. At most one result waits at a
 * time; a newer await, release or the timeout fails the previous one.
 */
package uz.shs.better_player_plus

import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import io.flutter.plugin.common.MethodChannel
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

class QualitySwitchFrame(
    private val player: ExoPlayer,
    private val isVideoOutput: (Any) -> Boolean,
) : AnalyticsListener {
    private val handler = Handler(Looper.getMainLooper())
    private var key: String? = null
    private var source: MediaSource? = null
    private var pending: MethodChannel.Result? = null
    private var timestamp: FrameTimestamp? = null
    private var targetMs: Long = 0
    private var rendered = false

    private val timeout = Runnable {
        fail("Video frame did not arrive")
    }

    fun install(sourceKey: String, media: MediaSource, positionMs: Long) {
        // Clears the previous frame listener and fails any waiting result, so every install starts
        // from a fresh state.
        release()
        key = sourceKey
        source = media
        prepare(media, displayPosition(positionMs))
    }

    fun await(sourceKey: String?, positionMs: Long?, result: MethodChannel.Result) {
        val current = source
        // Waits are rejected for a different key, after release, or when the position is missing
        // or negative.
        if (sourceKey != key || current == null || positionMs == null || positionMs < 0) {
            result.error("source_switch_frame_failed", "Quality switch source retired", null)
            return
        }
        fail("Video frame wait superseded")
        val target = displayPosition(positionMs)
        // If the clamped target equals the prepared one and a matching frame already rendered,
        // this answers at once without preparing again. For example, with duration 10000, both
        // 12000 and 9999 map to 9999.
        if (target == targetMs && rendered) {
            result.success(null)
            return
        }
        pending = result
        handler.postDelayed(timeout, 8_000)
        // When the target is unchanged but nothing has rendered yet, this only waits. A new target
        // re-prepares, which resets rendered and installs a new FrameTimestamp.
        if (target != targetMs) prepare(current, target)
    }

    override fun onRenderedFirstFrame(
        eventTime: AnalyticsListener.EventTime,
        output: Any,
        renderTimeMs: Long,
    ) {
        // Ignores events after release, for outputs the caller does not count as video, or without
        // a period.
        if (source == null || !isVideoOutput(output) || eventTime.mediaPeriodId?.periodUid == null) return
        val timeline = player.currentTimeline
        val periodIndex = timeline.getIndexOfPeriod(eventTime.mediaPeriodId!!.periodUid!!)
        if (periodIndex == C.INDEX_UNSET) return
        val frame = timestamp ?: return
        val presentationTimeUs = frame.presentationTimeUs
        if (presentationTimeUs == C.TIME_UNSET) return
        // Adds the period's offset within the window, so a period-relative frame time becomes
        // comparable with targetMs * 1000.
        val frameTimeUs = presentationTimeUs +
            timeline.getPeriod(periodIndex, Timeline.Period()).positionInWindowUs
        if (!representsTarget(frameTimeUs, frame.toleranceUs, eventTime.eventPlaybackPositionMs)) return
        // This is set even when no result is pending, so a later await for the same target
        // succeeds immediately.
        rendered = true
        handler.removeCallbacks(timeout)
        val result = pending
        pending = null
        result?.success(null)
    }

    fun release() {
        timestamp?.let(player::clearVideoFrameMetadataListener)
        timestamp = null
        key = null
        source = null
        rendered = false
        fail("Quality switch source retired")
    }

    /**
     * With duration 60000, a request of 75000 becomes 59999. With an unknown or zero duration,
     * only negatives are clamped, to 0.
     */
    private fun displayPosition(requestedMs: Long): Long {
        val duration = player.duration
        return if (duration > 0) {
            requestedMs.coerceIn(0, duration - 1)
        } else {
            requestedMs.coerceAtLeast(0)
        }
    }

    /**
     * targetMs and a new listener starting at TIME_UNSET are set before the source changes. This
     * stops frame times from the old source from being matched against the new target.
     */
    private fun prepare(media: MediaSource, positionMs: Long) {
        targetMs = positionMs
        rendered = false
        val next = FrameTimestamp()
        timestamp = next
        player.setVideoFrameMetadataListener(next)
        player.setMediaSource(media, positionMs)
        player.prepare()
    }

    // Accepts a frame close to the target, or one from the HLS segment that contains the target.
    private fun representsTarget(frameTimeUs: Long, toleranceUs: Long, clockMs: Long): Boolean {
        val targetUs = targetMs * 1_000
        val delta = abs(frameTimeUs - targetUs)
        if (delta <= toleranceUs) return true
        // Beyond the frame tolerance, a frame is accepted only while the playback clock is within
        // 250 ms of the target. It must then lie within one second of the target, or in the
        // target's HLS segment.
        if (abs(clockMs - targetMs) > 250) return false
        if (delta <= 1_000_000) return true
        val playlist = (player.currentManifest as? HlsManifest)?.mediaPlaylist
        // The segment check applies only to a playlist with an end tag and a positive frame time.
        if (playlist?.hasEndTag != true || frameTimeUs <= 0) return false
        val segments = playlist.segments
        val exact = segments.binarySearchBy(targetUs) { it.relativeStartTimeUs }
        // A missing key returns -(insertion)-1, so -exact-2 is the segment that starts before the
        // target. With starts 0, 6s and 12s and a target of 8s, exact is -3, giving index 1. A
        // target before the first segment gives -1, so getOrNull returns null.
        val segment = segments.getOrNull(if (exact >= 0) exact else -exact - 2) ?: return false
        val end = segment.relativeStartTimeUs + segment.durationUs
        return targetUs < end &&
            segment.relativeStartTimeUs <= frameTimeUs &&
            frameTimeUs < end
    }

    /**
     * pending is cleared before error is called, so each result is answered at most once.
     */
    private fun fail(message: String) {
        handler.removeCallbacks(timeout)
        val result = pending
        pending = null
        result?.error("source_switch_frame_failed", message, null)
    }

    /**
     * Holds the most recent frame's presentation time and the tolerance for that frame. The fields
     * are volatile because the player may call this listener on a thread other than the one
     * reading them.
     */
    private class FrameTimestamp : VideoFrameMetadataListener {
        @Volatile var presentationTimeUs: Long = C.TIME_UNSET
        @Volatile var toleranceUs: Long = 250_000

        override fun onVideoFrameAboutToBeRendered(
            presentationTimeUs: Long,
            releaseTimeNs: Long,
            format: Format,
            mediaFormat: MediaFormat?,
        ) {
            val rate = format.frameRate
            // The tolerance is one frame duration with a 250 ms floor: 30 fps gives 33,334 µs,
            // raised to 250,000, while 2 fps gives 500,000.
            toleranceUs = if (rate > 0) {
                max(250_000L, ceil(1_000_000.0 / rate).toLong())
            } else {
                250_000
            }
            // The time is written after the tolerance, so a reader that sees the new time also
            // sees the matching tolerance.
            this.presentationTimeUs = presentationTimeUs
        }
    }
}
