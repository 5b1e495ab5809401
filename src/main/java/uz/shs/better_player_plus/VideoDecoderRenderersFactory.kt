/*
 * Builds the player's renderers so video can fall back to FFmpeg. Platform video renderers stay
 * first, and an FFmpeg video renderer is appended after them. Once the fallback policy has
 * requested a software retry, the codec selector lists no platform video decoders. The platform
 * video renderer then cannot handle the video, and track selection can map it to the FFmpeg
 * renderer instead.
 */
package uz.shs.better_player_plus

import android.content.Context
import android.os.Handler
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import io.github.dordatec.nextlib.media3ext.ffdecoder.FfmpegVideoRenderer

internal class VideoDecoderRenderersFactory(
    context: Context,
    policy: VideoDecoderFallbackPolicy
) : DefaultRenderersFactory(context) {
    init {
        // When a platform decoder fails to initialize, the next listed one is tried before any
        // software retry is needed.
        setEnableDecoderFallback(true)
        setMediaCodecSelector { mimeType, secure, tunneling ->
            // No platform video decoders once a software retry was requested, so the FFmpeg renderer takes over.
            if (policy.softwareOnlyRequested && MimeTypes.isVideo(mimeType)) {
                emptyList<MediaCodecInfo>()
            } else {
                MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling)
            }
        }
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>
    ) {
        super.buildVideoRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            allowedVideoJoiningTimeMs,
            out
        )
        // Appended last, so it only takes a video track that none of the renderers built above can
        // handle.
        out.add(
            FfmpegVideoRenderer(
                allowedVideoJoiningTimeMs,
                eventHandler,
                eventListener,
                MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY
            )
        )
    }
}
