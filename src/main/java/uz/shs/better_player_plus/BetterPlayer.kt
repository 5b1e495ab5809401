package uz.shs.better_player_plus

import android.content.Context
import android.net.Uri
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import io.flutter.view.TextureRegistry
import io.github.dordatec.nextlib.media3ext.ffdecoder.FfmpegVideoRenderer

/**
 * One player of the plug-in: an ExoPlayer that draws into a Flutter texture. The picture-in-picture
 * windows borrow it through [nativeWindowPlayer] and give the video back with
 * [restoreFlutterOutput]. A decoder failure of the video renderer moves playback, once, to the
 * FFmpeg renderer.
 */
internal class BetterPlayer(
    context: Context,
    private val textureEntry: TextureRegistry.SurfaceTextureEntry,
    dataSource: Uri,
    contentType: Int,
) : Player.Listener {
    private val policy = VideoDecoderFallbackPolicy()
    private val trackSelector = VideoDecoderTrackSelector(context)
    private val surface = Surface(textureEntry.surfaceTexture())
    private val exoPlayer: ExoPlayer =
        ExoPlayer.Builder(context, VideoDecoderRenderersFactory(context, policy))
            .setTrackSelector(trackSelector)
            .build()
    private var disposed = false

    /** Null once the player is disposed. */
    val nativeWindowPlayer: ExoPlayer? get() = exoPlayer.takeUnless { disposed }

    init {
        exoPlayer.addListener(this)
        exoPlayer.addAnalyticsListener(VideoDecoderDiagnostics(policy, false))
        exoPlayer.setVideoSurface(surface)
        // Adaptive types carry their manifest's MIME type; other media is probed by its container.
        val item = MediaItem.Builder()
            .setUri(dataSource)
            .setMimeType(Util.getAdaptiveMimeTypeForContentType(contentType))
            .build()
        exoPlayer.setMediaSource(DefaultMediaSourceFactory(context).createMediaSource(item), 0)
        exoPlayer.prepare()
    }

    override fun onPlayerError(error: PlaybackException) {
        val failure = error as? ExoPlaybackException
        val format = failure?.rendererFormat
        val videoRendererError = failure?.type == ExoPlaybackException.TYPE_RENDERER &&
            exoPlayer.getRendererType(failure.rendererIndex) == C.TRACK_TYPE_VIDEO
        val clearFormatSupportedByFfmpeg = format != null && format.drmInitData == null &&
            (0 until exoPlayer.rendererCount).map(exoPlayer::getRenderer).any {
                it is FfmpegVideoRenderer &&
                    RendererCapabilities.getFormatSupport(it.supportsFormat(format)) == C.FORMAT_HANDLED
            }
        if (policy.requestSoftwareRetry(error.errorCode, videoRendererError, clearFormatSupportedByFfmpeg)) {
            // The codec selector now offers no platform video decoders; the player, idle after the
            // error, is prepared again.
            trackSelector.remapDecoderCapabilities()
            exoPlayer.prepare()
        }
    }

    /** Draws into the Flutter texture again, taking the video back from a native window. */
    fun restoreFlutterOutput() {
        if (!disposed) exoPlayer.setVideoSurface(surface)
    }

    fun pause() {
        if (!disposed) exoPlayer.pause()
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        exoPlayer.release()
        surface.release()
        textureEntry.release()
    }
}
