package uz.shs.better_player_plus

import android.content.Context
import android.net.Uri
import android.view.Surface
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import io.flutter.view.TextureRegistry

/**
 * One player of the plug-in: an ExoPlayer that draws into a Flutter texture. The picture-in-picture
 * windows borrow it through [nativeWindowPlayer] and give the video back with
 * [restoreFlutterOutput].
 */
internal class BetterPlayer(
    context: Context,
    private val textureEntry: TextureRegistry.SurfaceTextureEntry,
    dataSource: Uri,
    contentType: Int,
) {
    private val policy = VideoDecoderFallbackPolicy()
    private val surface = Surface(textureEntry.surfaceTexture())
    private val exoPlayer: ExoPlayer =
        ExoPlayer.Builder(context, VideoDecoderRenderersFactory(context, policy))
            .setTrackSelector(VideoDecoderTrackSelector(context))
            .build()
    private var disposed = false

    /** Null once the player is disposed. */
    val nativeWindowPlayer: ExoPlayer? get() = exoPlayer.takeUnless { disposed }

    init {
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
