/*
 * invalidate prompts the player to re-run track selection after decoder capabilities change.
 */
package uz.shs.better_player_plus

import android.content.Context
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

internal class VideoDecoderTrackSelector(context: Context) : DefaultTrackSelector(context) {
    fun remapDecoderCapabilities() {
        invalidate()
    }
}
