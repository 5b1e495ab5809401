/*
 * Decides whether a video decoder failure earns a single retry restricted to software decoding,
 * using the decoder name the diagnostics listener stores here. resetForDataSource clears both
 * values for a new source.
 */
package uz.shs.better_player_plus

import androidx.media3.common.PlaybackException

internal class VideoDecoderFallbackPolicy {
    private companion object {
        val decoderFailureCodes = setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        )
    }

    var softwareOnlyRequested = false
        private set
    var activeVideoDecoderName: String? = null

    fun resetForDataSource() {
        softwareOnlyRequested = false
        activeVideoDecoderName = null
    }

    fun requestSoftwareRetry(
        errorCode: Int,
        isVideoRendererError: Boolean,
        clearFormatSupportedByFfmpeg: Boolean
    ): Boolean {
        // Any one of these refuses: a retry already granted, FFmpeg already decoding, an error not
        // from the video renderer, a format FFmpeg cannot decode, or a code outside the four
        // decoder failures.
        if (
            softwareOnlyRequested ||
            activeVideoDecoderName?.startsWith("ffmpeg", ignoreCase = true) == true ||
            !isVideoRendererError ||
            !clearFormatSupportedByFfmpeg ||
            errorCode !in decoderFailureCodes
        ) {
            return false
        }
        softwareOnlyRequested = true
        return true
    }
}
