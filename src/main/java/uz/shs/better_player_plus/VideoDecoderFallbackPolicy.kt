package uz.shs.better_player_plus

internal class VideoDecoderFallbackPolicy {
    private companion object {
        val decoderFailureCodes = setOf(4001, 4003, 4004, 4005)
    }

    var softwareOnlyRequested = false
        private set
    var activeVideoDecoderName: String? = null

    fun resetForDataSource() {
        softwareOnlyRequested = false
        activeVideoDecoderName = null
    }

    /**
     * Returns true at most once per data source. This needs a listed decoder error from a video
     * renderer, a clear format FFmpeg can decode, and no FFmpeg decoder already active.
     */
    fun requestSoftwareRetry(
        errorCode: Int,
        isVideoRendererError: Boolean,
        clearFormatSupportedByFfmpeg: Boolean
    ): Boolean {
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
