/*
 * Decides when a loaded source counts as ready to report. It waits until the player is ready and
 * has known tracks, and it accepts sources without video. It flags video that has no selected,
 * supported track. Once claimError has been taken, evaluation keeps waiting until
 * resetForDataSource.
 */
package uz.shs.better_player_plus

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class VideoReadyPolicy {
    var hasReportedError = false
        private set

    fun resetForDataSource() {
        hasReportedError = false
    }

    fun evaluate(playbackState: Int, tracks: Tracks): Decision {
        if (hasReportedError || playbackState != Player.STATE_READY || tracks.isEmpty) {
            return Decision.WAIT
        }
        if (!tracks.containsType(C.TRACK_TYPE_VIDEO)) return Decision.READY
        // Passing true lets tracks that exceed the declared decoder capabilities still count as
        // supported.
        val hasVideo = tracks.groups.any { group ->
            group.type == C.TRACK_TYPE_VIDEO &&
                (0 until group.length).any { index ->
                    group.isTrackSelected(index) && group.isTrackSupported(index, true)
                }
        }
        return if (hasVideo) Decision.READY else Decision.UNSUPPORTED_VIDEO
    }

    fun claimError(): Boolean {
        if (hasReportedError) return false
        hasReportedError = true
        return true
    }

    enum class Decision { WAIT, READY, UNSUPPORTED_VIDEO }
}
