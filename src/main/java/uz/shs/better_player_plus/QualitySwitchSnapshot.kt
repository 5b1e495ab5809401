/*
 * Copies the current frame of a video Surface into an ARGB_8888 bitmap with PixelCopy. It returns
 * width, height, rowBytes and the raw pixel bytes to a Flutter MethodChannel result. Only one
 * capture runs at a time, and a second request during a pending one is rejected. A two-second
 * timeout or release fails the pending capture through failCapture.
 */
package uz.shs.better_player_plus

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Surface
import io.flutter.plugin.common.MethodChannel
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.roundToInt

class QualitySwitchSnapshot {
    private val handler = Handler(Looper.getMainLooper())
    private var capture: MethodChannel.Result? = null

    private val timeout = Runnable {
        failCapture("Video frame capture timed out")
    }

    fun begin(video: Surface?, width: Int, height: Int, result: MethodChannel.Result) {
        if (capture != null || video == null || !video.isValid || width <= 0 || height <= 0) {
            result.error("source_switch_capture_failed", "Current video frame unavailable", null)
            return
        }
        // Scales the longest side down to at most 1920 and never up: 3840x2160 gives scale 0.5, so
        // 1920x1080.
        val scale = minOf(1.0, 1_920.0 / maxOf(width, height))
        val bitmap = Bitmap.createBitmap(
            max(1, (width * scale).roundToInt()),
            max(1, (height * scale).roundToInt()),
            Bitmap.Config.ARGB_8888,
        )
        capture = result
        handler.postDelayed(timeout, 2_000)
        try {
            PixelCopy.request(
                video,
                bitmap,
                { status ->
                    try {
                        // A callback arriving after a timeout, release or newer capture is
                        // ignored, because capture no longer holds this result.
                        if (capture !== result) return@request
                        if (status != PixelCopy.SUCCESS) {
                            failCapture("Current video frame unavailable ($status)")
                            return@request
                        }
                        val buffer = ByteBuffer.allocate(bitmap.byteCount)
                        bitmap.copyPixelsToBuffer(buffer)
                        // capture is cleared before replying, so neither the timeout nor
                        // failCapture can answer this result a second time.
                        capture = null
                        handler.removeCallbacks(timeout)
                        result.success(
                            mapOf(
                                "width" to bitmap.width,
                                "height" to bitmap.height,
                                "rowBytes" to bitmap.rowBytes,
                                "rgba" to buffer.array(),
                            ),
                        )
                    } catch (_: RuntimeException) {
                        failCapture("Unable to read current video pixels")
                    } finally {
                        // The bitmap is recycled on every callback path, after its pixels have
                        // been copied into the buffer.
                        bitmap.recycle()
                    }
                },
                handler,
            )
        } catch (_: RuntimeException) {
            // If request throws, the callback never runs, so the bitmap is recycled here.
            bitmap.recycle()
            failCapture("Unable to copy the current video frame")
        }
    }

    fun release() {
        failCapture("Video frame capture cancelled")
    }

    private fun failCapture(message: String) {
        handler.removeCallbacks(timeout)
        val result = capture
        capture = null
        result?.error("source_switch_capture_failed", message, null)
    }
}
