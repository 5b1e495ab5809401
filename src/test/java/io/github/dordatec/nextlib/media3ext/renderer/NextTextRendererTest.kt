package io.github.dordatec.nextlib.media3ext.renderer

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererConfiguration
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NextTextRendererTest {
    private class Recording : TextRenderer(object : TextOutput {}, Looper.getMainLooper(), SubtitleDecoderFactory.DEFAULT) {
        val rendered = mutableListOf<Pair<Long, Long>>()
        override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
            rendered += positionUs to elapsedRealtimeUs
            super.render(positionUs, elapsedRealtimeUs)
        }
    }

    @Test
    fun renderShiftsOnlyThePositionByTheSubtitleOffset() {
        val delegate = Recording()
        val renderer = NextTextRenderer(object : TextOutput {}, null, delegate = delegate)
        val stream = SampleStream {}
        val srt = Format.Builder().setSampleMimeType("application/x-subrip").build()
        renderer.init(0, PlayerId.UNSET, Clock.DEFAULT)
        renderer.enable(RendererConfiguration.DEFAULT, arrayOf(srt), stream, 2_000_000, false, true, 1_000_000, 0, MediaSource.MediaPeriodId(Any()))
        renderer.start()
        assertEquals(Renderer.STATE_STARTED, renderer.state)
        assertSame(stream, renderer.stream)
        assertEquals(2_000_000L, renderer.readingPositionUs)
        assertEquals(C.TRACK_TYPE_TEXT, renderer.trackType)
        assertEquals(C.FORMAT_HANDLED, renderer.capabilities.supportsFormat(srt))

        renderer.render(3_000_000, 77)
        renderer.subtitleOffsetUs = 500_000
        renderer.render(3_000_000, 78)
        renderer.subtitleOffsetUs = -250_000
        renderer.render(3_000_000, 79)
        assertEquals(listOf(3_000_000L to 77L, 3_500_000L to 78L, 2_750_000L to 79L), delegate.rendered)

        renderer.resetPosition(4_000_000, false)
        assertEquals(4_000_000L, renderer.readingPositionUs)
        renderer.setCurrentStreamFinal()
        renderer.render(5_000_000, 80)
        assertTrue(renderer.isCurrentStreamFinal && renderer.hasReadStreamToEnd() && renderer.isEnded)
        renderer.stop()
        renderer.disable()
        assertEquals(Renderer.STATE_DISABLED, delegate.state)
    }
}
