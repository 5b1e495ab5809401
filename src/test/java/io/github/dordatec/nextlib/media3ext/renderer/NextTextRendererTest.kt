package io.github.dordatec.nextlib.media3ext.renderer

import android.os.Looper
import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import org.junit.Assert.assertEquals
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

        renderer.render(3_000_000, 77)
        renderer.subtitleOffsetUs = 500_000
        renderer.render(3_000_000, 78)
        renderer.subtitleOffsetUs = -250_000
        renderer.render(3_000_000, 79)
        assertEquals(listOf(3_000_000L to 77L, 3_500_000L to 78L, 2_750_000L to 79L), delegate.rendered)
    }
}
