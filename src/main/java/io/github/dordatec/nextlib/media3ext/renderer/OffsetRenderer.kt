package io.github.dordatec.nextlib.media3ext.renderer

/**
 * Base of renderers whose playback position is shifted by a subtitle offset. The offset is set
 * from the app while the renderer renders on the playback thread.
 */
open class OffsetRenderer {
    /** Zero until set; a positive offset moves the rendered position forward. */
    @Volatile
    var subtitleOffsetUs: Long = 0

    fun getOffsetAdjustedPositionUs(positionUs: Long): Long = positionUs + subtitleOffsetUs
}
