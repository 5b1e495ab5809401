/*
 * Routes Flutter calls to one table of players keyed by texture id. The player channel creates and
 * disposes players, and window calls look players up there to hand them to picture-in-picture.
 * Engine attach builds the bridges and the channel, and engine detach tears them down and disposes
 * every remaining player. The activity is held only between the activity callbacks, so window
 * calls receive null while none is attached.
 */
package uz.shs.better_player_plus

import android.app.Activity
import android.content.Context
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

/**
 * Joins the video plug-in's channels: the players by texture id (`better_player_plus`), the
 * picture-in-picture windows and the device controls.
 */
class BetterPlayerPlugin : FlutterPlugin, ActivityAware {
    private var context: Context? = null
    private var textures: TextureRegistry? = null
    private var channel: MethodChannel? = null
    private var windowBridge: NativeVideoWindowBridge? = null
    private var deviceControls: VideoDeviceControlsBridge? = null
    private var activity: Activity? = null
    /**
     * An entry lives from create until dispose or engine detach.
     */
    private val players = mutableMapOf<Long, BetterPlayer>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        textures = binding.textureRegistry
        val messenger = binding.binaryMessenger
        val bridge = NativeVideoWindowBridge(messenger)
        // The handler is given this same bridge, so window calls are routed back to the instance
        // that received them.
        bridge.attach { call, result -> onWindowCall(bridge, call, result) }
        windowBridge = bridge
        deviceControls = VideoDeviceControlsBridge(messenger, binding.applicationContext)
        channel = MethodChannel(messenger, "better_player_plus").also {
            it.setMethodCallHandler(::onPlayerCall)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The player channel stops taking calls before the players it serves are disposed.
        channel?.setMethodCallHandler(null)
        channel = null
        windowBridge?.dispose()
        windowBridge = null
        deviceControls?.dispose()
        deviceControls = null
        // Players still open here are disposed, which also releases their textures, since Dart can
        // no longer send dispose.
        players.values.forEach(BetterPlayer::dispose)
        players.clear()
        textures = null
        context = null
    }

    private fun onPlayerCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "create" -> {
                val dataSource = call.argument<String>("dataSource")
                // An empty string is treated like a missing one, so both fail with
                // invalid_arguments.
                val uri = dataSource?.takeUnless(String::isEmpty)?.let(Uri::parse)
                val registry = textures
                val appContext = context
                // Registry and context are null after engine detach, so a late create fails
                // instead of building a player.
                if (uri == null || registry == null || appContext == null) {
                    result.error("invalid_arguments", "A data source is required", null)
                    return
                }
                val type = MediaSourceTypeResolver.resolve(uri.lastPathSegment, call.argument<String>("formatHint"))
                // A type of -1 is rejected before any texture is created.
                if (type == -1) {
                    result.error("unsupported_format", "Unsupported format hint", null)
                    return
                }
                // The texture's id is both the player's key and the value Dart passes in later
                // calls.
                val entry = registry.createSurfaceTexture()
                players[entry.id()] = BetterPlayer(appContext, entry, uri, type)
                result.success(entry.id())
            }
            "dispose" -> {
                // A missing or unknown textureId still answers success, so repeating dispose gives
                // no error.
                val player = call.argument<Number>("textureId")?.toLong()?.let(players::remove)
                if (player != null) {
                    // The window bridge is told first, while nativeWindowPlayer still returns the
                    // ExoPlayer rather than null.
                    windowBridge?.release(player)
                    player.dispose()
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun onWindowCall(bridge: NativeVideoWindowBridge, call: MethodCall, result: MethodChannel.Result) {
        // Methods starting with owner bypass the texture-id check and get a lookup from texture id
        // to player.
        if (call.method.startsWith("owner")) {
            bridge.owner.handle(activity, call, { players[it] }, result)
            return
        }
        // Only these four methods take a texture id; any other method is answered notImplemented
        // before arguments are read.
        if (call.method !in setOf("enter", "restore", "abort", "completeRestore")) {
            result.notImplemented()
            return
        }
        // Reading a Number accepts the id whether the codec delivers an Int or a Long.
        val textureId = call.argument<Number>("textureId")?.toLong()
        if (textureId == null) {
            result.error("pip_invalid_arguments", "A texture id is required", null)
            return
        }
        when (call.method) {
            "enter" -> {
                // Only enter needs a live player; restore, abort and completeRestore reach the
                // bridge by id even after the player is gone.
                val player = players[textureId]
                if (player == null) {
                    result.error("pip_session_closed", "No player for this texture", null)
                } else {
                    bridge.enter(activity, textureId, player, result)
                }
            }
            "restore" -> bridge.restore(textureId, result)
            "abort" -> bridge.abort(textureId, result)
            else -> bridge.completeRestore(textureId, call.argument<Boolean>("restored") == true, result)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        deviceControls?.attachActivity(binding.activity)
    }

    /**
     * A configuration change drops the activity like a full detach, and the reattach below
     * attaches it again.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activity = null
        deviceControls?.detachActivity()
    }
}
