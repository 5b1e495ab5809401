/*
 * Listens to player analytics events for video decoding, writes the name of each newly initialized
 * video decoder into the shared fallback policy, and logs format, first-frame, dropped-frame and
 * teardown details under the VideoDecoder tag when debugging is enabled. The decoder name stored
 * here is what the fallback policy later checks, so it does not grant a software retry when the
 * FFmpeg decoder is already in use.
 */
package uz.shs.better_player_plus

import android.util.Log
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener

internal class VideoDecoderDiagnostics(
    private val policy: VideoDecoderFallbackPolicy,
    private val debugEnabled: Boolean
) : AnalyticsListener {
    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        // Recorded even when logging is off, because the fallback policy depends on it.
        policy.activeVideoDecoderName = decoderName
        log("decoder=$decoderName initMs=$initializationDurationMs")
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        log(
            "format=${format.sampleMimeType} codecs=${format.codecs} " +
                "size=${format.width}x${format.height} fps=${format.frameRate} bitrate=${format.bitrate}"
        )
    }

    override fun onRenderedFirstFrame(
        eventTime: AnalyticsListener.EventTime,
        output: Any,
        renderTimeMs: Long
    ) {
        log("firstFrame decoder=${policy.activeVideoDecoderName}")
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
        log("dropped=$droppedFrames elapsedMs=$elapsedMs")
    }

    override fun onVideoDisabled(
        eventTime: AnalyticsListener.EventTime,
        decoderCounters: DecoderCounters
    ) {
        // Synchronizes counters written on the playback thread so the totals read below are
        // current.
        decoderCounters.ensureUpdated()
        log(
            "disabled decoder=${policy.activeVideoDecoderName} " +
                "rendered=${decoderCounters.renderedOutputBufferCount} " +
                "dropped=${decoderCounters.droppedBufferCount} " +
                "skipped=${decoderCounters.skippedOutputBufferCount}"
        )
    }

    /**
     * Callers build their messages even when debugging is off; only the write is skipped.
     */
    private fun log(message: String) {
        if (debugEnabled) Log.d("VideoDecoder", message)
    }
}
