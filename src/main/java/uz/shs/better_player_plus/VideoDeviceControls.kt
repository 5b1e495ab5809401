/*
 * Reads and changes screen brightness and media volume for one playback owner at a time.
 * Brightness is an override on the attached activity's window: bindWindow borrows the window and
 * saves its prior brightness, and releaseWindow puts that brightness back. Owner activation and
 * activity attachment may come in either order. Both end in bindWindow, which binds only when both
 * are present and the activity is alive. Every public read or write returns a snapshot map of
 * normalized values and support flags.
 */
package uz.shs.better_player_plus

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.view.Window
import android.view.WindowManager
import kotlin.math.roundToInt

internal class VideoDeviceControls(private val context: Context) {
    private var activity: Activity? = null
    /**
     * Only calls carrying this id may read or change the controls; activate with a different id
     * takes over.
     */
    private var ownerId: String? = null
    private var borrowedWindow: Window? = null
    /**
     * Restored on release; BRIGHTNESS_OVERRIDE_NONE is negative and means the window follows the
     * system setting.
     */
    private var previousBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
    private var requestedBrightness: Float? = null

    fun isCurrent(owner: String): Boolean = ownerId == owner

    fun activate(owner: String): Map<String, Any> {
        // A new owner first gives the old window back and drops the previous owner's brightness.
        if (ownerId != owner) {
            releaseWindow()
            requestedBrightness = null
            ownerId = owner
        }
        bindWindow()
        return snapshot()
    }

    fun deactivate(owner: String) {
        if (!isCurrent(owner)) return
        releaseWindow()
        requestedBrightness = null
        ownerId = null
    }

    fun attachActivity(next: Activity) {
        if (activity !== next) {
            releaseWindow()
            activity = next
        }
        bindWindow()
    }

    fun detachActivity() {
        releaseWindow()
        activity = null
    }

    private fun bindWindow() {
        if (ownerId == null) return
        val current = activity?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return
        val window = current.window ?: return
        // Rebinding the same window would overwrite the saved brightness with the override already
        // applied to it.
        if (borrowedWindow === window) return
        releaseWindow()
        borrowedWindow = window
        previousBrightness = window.attributes.screenBrightness
        requestedBrightness?.let { applyBrightness(window, it) }
    }

    private fun releaseWindow() {
        val window = borrowedWindow ?: return
        borrowedWindow = null
        try {
            applyBrightness(window, previousBrightness)
        } catch (_: RuntimeException) {
        }
    }

    private fun applyBrightness(window: Window, value: Float) {
        val attrs = window.attributes
        attrs.screenBrightness = value
        window.attributes = attrs
    }

    private fun audio() = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private fun volumeRange(manager: AudioManager): IntRange {
        val minimum = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
            0
        }
        val maximum = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // maxOf keeps the range from ending below its start; a collapsed range is treated as
        // unsupported.
        return minimum..maxOf(maximum, minimum)
    }

    private fun activeWindow(): Window? {
        val window = borrowedWindow ?: return null
        if (ownerId == null) return null
        val current = activity ?: return null
        if (current.isFinishing || current.isDestroyed) return null
        return window
    }

    fun snapshot(): Map<String, Any> {
        val window = activeWindow()
        val brightness = try {
            // A negative override means the window follows the system value, so the system setting
            // is read instead, scaled from 0..255 with 128 as default; e.g. a setting of 204 gives
            // 0.8.
            window?.attributes?.screenBrightness?.takeIf {
                it.isFinite() && it >= 0f
            }?.toDouble() ?: (
                Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                    128
                ) / 255.0
            )
        } catch (_: RuntimeException) {
            0.5
        }
        var volume = 0.0
        var volumeStep = 0.0
        var volumeSupported = false
        try {
            audio()?.let { manager ->
                val range = volumeRange(manager)
                val span = range.last - range.first
                // e.g. a range of 0..15 with stream volume 9 gives volume 0.6 and step 1/15.
                volume = if (span > 0) (manager.getStreamVolume(AudioManager.STREAM_MUSIC) - range.first).toDouble() / span else 0.0
                volumeStep = if (span > 0) 1.0 / span else 0.0
                // Volume is reported as adjustable only while a window is bound, matching the
                // check in setVolume.
                volumeSupported = window != null && span > 0 && !manager.isVolumeFixed
            }
        } catch (_: RuntimeException) {
            volumeStep = 0.0
            volumeSupported = false
        }
        return mapOf(
            "brightness" to brightness.coerceIn(0.0, 1.0),
            "volume" to volume.coerceIn(0.0, 1.0),
            "brightnessSupported" to (window != null),
            "volumeSupported" to volumeSupported,
            "volumeStep" to volumeStep
        )
    }

    fun setBrightness(value: Double): Map<String, Any> {
        // Without a bound window the brightness cannot be applied, so the snapshot comes back with
        // an error key.
        val window = activeWindow() ?: return snapshot() + ("brightnessError" to "unavailable")
        return try {
            val normalized = value.coerceIn(0.0, 1.0).toFloat()
            applyBrightness(window, normalized)
            requestedBrightness = normalized
            snapshot()
        } catch (_: RuntimeException) {
            snapshot() + ("brightnessError" to "unavailable")
        }
    }


    fun setVolume(value: Double): Map<String, Any> {
        if (activeWindow() == null) return snapshot() + ("volumeError" to "unavailable")
        val manager = audio() ?: return snapshot() + ("volumeError" to "unavailable")
        val error = try {
            val range = volumeRange(manager)
            if (manager.isVolumeFixed || range.first == range.last) {
                "unsupported"
            } else {
                // e.g. value 0.5 over range 0..15 gives 7.5, which rounds to 8, so the stream is
                // set to 8.
                val target = range.first + (
                    value.coerceIn(0.0, 1.0) * (range.last - range.first)
                ).roundToInt()
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                // Reading the volume back reports not_applied when the stream did not end at the
                // target.
                if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) != target) {
                    "not_applied"
                } else {
                    null
                }
            }
        } catch (_: SecurityException) {
            "permission_denied"
        } catch (_: RuntimeException) {
            "unavailable"
        }
        val result = snapshot()
        if (error == null) return result
        return result + ("volumeError" to error)
    }

    fun dispose() {
        releaseWindow()
        requestedBrightness = null
        ownerId = null
        activity = null
    }
}
