/*
 * Exposes the device controls to Dart over a Flutter method channel and runs every call on the
 * main thread, because the controls change window attributes. Each call must carry a non-blank
 * ownerId. snapshot and the setters also require that owner to be current, so only activate can
 * take ownership. Activity attach and detach are passed straight through, and dispose stops new
 * calls and gives the window brightness back.
 */
package uz.shs.better_player_plus

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class VideoDeviceControlsBridge(
    messenger: BinaryMessenger,
    context: Context
) {
    private val main = Handler(Looper.getMainLooper())
    private val controls = VideoDeviceControls(context.applicationContext)
    private val channel = MethodChannel(messenger, "cloud_drive/video_device_controls")
    private var disposed = false

    init {
        channel.setMethodCallHandler { call, result ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                handle(call, result)
            } else {
                main.post { handle(call, result) }
            }
        }
    }

    fun attachActivity(activity: Activity) = controls.attachActivity(activity)

    fun detachActivity() = controls.detachActivity()

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        // Calls posted before dispose still arrive here, so they get an error instead of touching
        // released controls.
        if (disposed) {
            result.error("device_controls_closed", "Device controls are closed", null)
            return
        }
        val ownerId = call.argument<String>("ownerId")?.takeIf { it.isNotBlank() }
        if (ownerId == null) {
            result.error("invalid_owner", "A playback owner is required", null)
            return
        }
        val payload = try {
            when (call.method) {
                "activate" -> controls.activate(ownerId)
                "deactivate" -> {
                    controls.deactivate(ownerId)
                    // Deactivating is acknowledged for any owner; a non-current one is silently
                    // ignored.
                    result.success(null)
                    return
                }
                "snapshot", "setBrightness", "setVolume" -> {
                    if (!controls.isCurrent(ownerId)) {
                        result.error("stale_owner", "Playback owner is no longer current", null)
                        return
                    }
                    val value = if (call.method == "snapshot") {
                        null
                    } else {
                        // Accepts any numeric type from the channel; NaN or infinity becomes null
                        // and is rejected below as invalid_value.
                        call.argument<Number>("value")?.toDouble()?.takeIf {
                            it.isFinite()
                        }
                    }
                    if (call.method != "snapshot" && value == null) {
                        result.error("invalid_value", "A finite device value is required", null)
                        return
                    }
                    // value is non-null for both setters here, because the check above has already
                    // returned on null.
                    when (call.method) {
                        "setBrightness" -> controls.setBrightness(value!!)
                        "setVolume" -> controls.setVolume(value!!)
                        else -> controls.snapshot()
                    }
                }
                else -> {
                    result.notImplemented()
                    return
                }
            }
        } catch (_: RuntimeException) {
            result.error("device_controls_unavailable", "Device controls are unavailable", null)
            return
        }
        // If sending the payload throws, an error reply is sent instead.
        try {
            result.success(payload)
        } catch (_: RuntimeException) {
            result.error("device_controls_unavailable", "Device controls are unavailable", null)
        }
    }

    fun dispose() {
        disposed = true
        channel.setMethodCallHandler(null)
        controls.dispose()
    }
}
