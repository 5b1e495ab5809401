/*
 * Sits between the player and a media3 TextRenderer so that the playback position given to render
 * is moved by the offset held in the OffsetRenderer base, while every other Renderer call goes
 * straight to the delegate unchanged. The player drives this object through the usual Renderer
 * lifecycle and the delegate keeps all playback state. It is built from output, outputLooper and
 * decoderFactory unless a delegate is passed in.
 */
package io.github.dordatec.nextlib.media3ext.renderer

import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.MediaClock
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.RendererConfiguration
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer

/**
 * Wraps a [TextRenderer] (delegate) and forwards every call to it, shifting the position
 * passed to [render] by the renderer's offset.
 */
class NextTextRenderer(
    output: TextOutput,
    outputLooper: Looper?,
    decoderFactory: SubtitleDecoderFactory = SubtitleDecoderFactory.DEFAULT,
    val delegate: TextRenderer = TextRenderer(output, outputLooper, decoderFactory),
) : OffsetRenderer(), Renderer {

    /**
     * The delegate picks the current cue from the shifted time, so subtitles move against the
     * video, while elapsedRealtimeUs passes through unchanged.
     */
    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        val adjustedPositionUs = getOffsetAdjustedPositionUs(positionUs)
        delegate.render(adjustedPositionUs, elapsedRealtimeUs)
    }

    override fun release() = delegate.release()
    override fun disable() = delegate.disable()

    /**
     * Stream, start position and offsetUs reach the delegate unshifted; only render applies the
     * offset.
     */
    override fun enable(
        rendererConfiguration: RendererConfiguration,
        formats: Array<out Format>,
        stream: SampleStream,
        positionUs: Long,
        joining: Boolean,
        mayRenderStartOfStream: Boolean,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaSource.MediaPeriodId,
    ) {
        delegate.enable(
            rendererConfiguration,
            formats,
            stream,
            positionUs,
            joining,
            mayRenderStartOfStream,
            startPositionUs,
            offsetUs,
            mediaPeriodId,
        )
    }

    /**
     * Format support for subtitle tracks is decided by the delegate and its decoder factory, not
     * by this wrapper.
     */
    override fun getCapabilities(): RendererCapabilities = delegate.capabilities
    override fun getMediaClock(): MediaClock? = delegate.mediaClock
    override fun getName(): String = delegate.name
    /**
     * Read straight from the delegate with no offset removed, so the player compares it with its
     * own positions.
     */
    override fun getReadingPositionUs(): Long = delegate.readingPositionUs
    override fun getState(): Int = delegate.state

    override fun getStream(): SampleStream? = delegate.stream

    override fun getTrackType(): Int = delegate.trackType
    override fun handleMessage(messageType: Int, message: Any?) = delegate.handleMessage(messageType, message)
    override fun hasReadStreamToEnd(): Boolean = delegate.hasReadStreamToEnd()

    override fun init(index: Int, playerId: PlayerId, clock: Clock) = delegate.init(index, playerId, clock)

    override fun isCurrentStreamFinal(): Boolean = delegate.isCurrentStreamFinal
    override fun isEnded(): Boolean = delegate.isEnded
    override fun isReady(): Boolean = delegate.isReady
    override fun maybeThrowStreamError() = delegate.maybeThrowStreamError()

    override fun replaceStream(
        formats: Array<out Format>,
        stream: SampleStream,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaSource.MediaPeriodId,
    ) = delegate.replaceStream(formats, stream, startPositionUs, offsetUs, mediaPeriodId)

    override fun reset() = delegate.reset()
    /**
     * Seeks reset the delegate at the player's raw position, and the offset takes effect again
     * from the next render call.
     */
    override fun resetPosition(positionUs: Long, joining: Boolean) = delegate.resetPosition(positionUs, joining)
    override fun setCurrentStreamFinal() = delegate.setCurrentStreamFinal()
    override fun setTimeline(timeline: Timeline) = delegate.setTimeline(timeline)

    override fun start() = delegate.start()
    override fun stop() = delegate.stop()
}
