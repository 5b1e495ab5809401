/*
 * Builds the PictureInPictureParams for a session from several inputs. The aspect ratio comes from
 * the player's current video size, and up to three playback remote actions are added. A source
 * rectangle hint is included when one resolves, and seamless resize is enabled on Android 12 and
 * later. Each action is a broadcast PendingIntent to OwnerNativeVideoWindowActionReceiver. Its
 * intent carries the session token, operation id, binding generation and command, both as extras
 * and inside a data URI.
 */
package uz.shs.better_player_plus

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.util.Rational

internal object OwnerNativeVideoWindowParameters {
    fun build(
        context: Context,
        session: OwnerNativeVideoWindowSession,
        outputBounds: OwnerNativeVideoWindowBounds? = null,
        windowBounds: OwnerNativeVideoWindowBounds? = null,
        onSourceRect: ((OwnerNativeVideoWindowBounds?) -> Unit)? = null,
    ): PictureInPictureParams {
        val player = session.player?.nativeWindowPlayer
        val videoSize = player?.videoSize
        // When there is no player or video size, this passes width and height 0 with pixel ratio
        // 1. The geometry helper decides the ratio from those values.
        val aspectRatio = OwnerNativeVideoWindowGeometry.aspectRatio(
            videoSize?.width ?: 0,
            videoSize?.height ?: 0,
            videoSize?.pixelWidthHeightRatio ?: 1f,
        )
        // With no player or no texture id, the action list stays empty and the window shows no
        // controls.
        val actions = if (player == null || session.identity.textureId == null) {
            emptyList()
        } else {
            // The middle button reflects playWhenReady at build time, so the params must be
            // rebuilt to switch between pause and play.
            val playing = player.playWhenReady
            listOf(
                action(context, session, "rewind", "快退10秒", android.R.drawable.ic_media_rew, 1),
                action(
                    context,
                    session,
                    if (playing) "pause" else "play",
                    if (playing) "暂停" else "播放",
                    if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    2,
                ),
                action(context, session, "forward", "快进10秒", android.R.drawable.ic_media_ff, 3),
            )
        }
        // The aspect ratio is expressed as a Rational: a numerator derived from the ratio over the
        // fixed ASPECT_RATIO_DENOMINATOR.
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(
                Rational(
                    OwnerNativeVideoWindowGeometry.aspectNumerator(aspectRatio),
                    OwnerNativeVideoWindowGeometry.ASPECT_RATIO_DENOMINATOR,
                ),
            )
            .setActions(actions)
        val resolvedSourceRect = OwnerNativeVideoWindowGeometry.sourceRect(
            session.sourceBounds,
            outputBounds,
            windowBounds,
            aspectRatio,
        )
        // The callback is invoked even when the resolved rect is null, so callers also learn when
        // no hint is set.
        onSourceRect?.invoke(resolvedSourceRect)
        resolvedSourceRect?.let { bounds ->
            builder.setSourceRectHint(
                Rect(bounds.left, bounds.top, bounds.right, bounds.bottom),
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    private fun action(
        context: Context,
        session: OwnerNativeVideoWindowSession,
        command: String,
        title: String,
        iconResId: Int,
        requestCode: Int,
    ): RemoteAction {
        val operationId = session.identity.operationId
        val bindingGeneration = session.identity.bindingGeneration
        // The data URI differs per token, operation, generation and command. This keeps
        // PendingIntents from different sessions distinct, while FLAG_UPDATE_CURRENT refreshes
        // extras on a matching one.
        val intent = Intent(context, OwnerNativeVideoWindowActionReceiver::class.java)
            .setAction("${context.packageName}.owner_native_video_window.$command")
            .setData(
                Uri.parse(
                    "photon-owner-pip://${session.token}/$operationId/$bindingGeneration/$command",
                ),
            )
            .putExtra("token", session.token)
            .putExtra("operationId", operationId)
            .putExtra("bindingGeneration", bindingGeneration)
            .putExtra("command", command)
        // Request codes 1 to 3 give each button its own PendingIntent. FLAG_IMMUTABLE stops the
        // receiving side from altering the intent.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return RemoteAction(
            Icon.createWithResource(context, iconResId),
            title,
            title,
            pendingIntent,
        )
    }
}
