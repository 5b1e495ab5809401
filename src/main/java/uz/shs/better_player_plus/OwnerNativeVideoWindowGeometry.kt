/*
 * Holds pure geometry helpers for the native video window. An aspect ratio is clamped to between
 * 1/2.39 and 2.39 and expressed as a numerator over 10,000. A centred rectangle of that ratio is
 * fitted inside given bounds. A source rectangle is picked from preferred or viewport bounds, and
 * bounds are parsed from a Dart map.
 */
package uz.shs.better_player_plus

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object OwnerNativeVideoWindowGeometry {
    private const val MAX_RATIO = 2.39
    private const val DEFAULT_RATIO = 16.0 / 9.0
    const val ASPECT_RATIO_DENOMINATOR = 10_000
    /**
     * ceil(10000 / 2.39) = 4185 and floor(10000 × 2.39) = 23900, so numerators stay within the
     * same ratio limits.
     */
    private val minAspectNumerator =
        ceil(ASPECT_RATIO_DENOMINATOR / MAX_RATIO).toInt()
    private val maxAspectNumerator =
        floor(ASPECT_RATIO_DENOMINATOR * MAX_RATIO).toInt()

    /**
     * Invalid sizes or pixel ratios fall back to 16:9. Only the width is scaled: 1000×500 at pixel
     * ratio 2 gives 4.0, which is clamped to 2.39.
     */
    fun aspectRatio(width: Int, height: Int, pixelRatio: Float): Double {
        val raw = if (width <= 0 || height <= 0 || !pixelRatio.isFinite() || pixelRatio <= 0) {
            DEFAULT_RATIO
        } else {
            width * pixelRatio.toDouble() / height
        }
        return raw.coerceIn(1.0 / MAX_RATIO, MAX_RATIO)
    }

    /**
     * Truncates rather than rounds: 16/9 gives 17777.
     */
    fun aspectNumerator(ratio: Double): Int =
        (ratio * ASPECT_RATIO_DENOMINATOR.toDouble())
            .toInt()
            .coerceIn(minAspectNumerator, maxAspectNumerator)

    /**
     * Returns the largest rectangle of the ratio centred in bounds. Bounds 0,0,1000,1000 with
     * ratio 2 give width 1000 and height 500, hence 0,250,1000,750. Odd leftovers are split with
     * integer division.
     */
    fun fit(
        bounds: OwnerNativeVideoWindowBounds?,
        ratio: Double
    ): OwnerNativeVideoWindowBounds? {
        if (bounds == null || !bounds.valid || !ratio.isFinite() || ratio <= 0) return null
        val width = min(bounds.width.toDouble(), bounds.height * ratio)
            .roundToInt()
            .coerceAtLeast(1)
        val height = min(bounds.height.toDouble(), bounds.width / ratio)
            .roundToInt()
            .coerceAtLeast(1)
        val left = bounds.left + ((bounds.width - width) / 2)
        val top = bounds.top + ((bounds.height - height) / 2)
        return OwnerNativeVideoWindowBounds(left, top, left + width, top + height)
    }

    fun sourceRect(
        preferred: OwnerNativeVideoWindowBounds?,
        nativeViewport: OwnerNativeVideoWindowBounds?,
        window: OwnerNativeVideoWindowBounds?,
        ratio: Double
    ): OwnerNativeVideoWindowBounds? {
        if (window == null || !window.valid) return null
        // Preferred bounds are used only when they lie wholly inside the window. Otherwise the
        // viewport is clipped to the window, and an empty intersection fails `valid`, so `fit`
        // returns null.
        if (preferred != null && preferred.valid && preferred.left >= window.left &&
            preferred.top >= window.top && preferred.right <= window.right &&
            preferred.bottom <= window.bottom
        ) {
            return fit(preferred, ratio)
        }
        if (nativeViewport == null || !nativeViewport.valid) return null
        return fit(
            OwnerNativeVideoWindowBounds(
                max(nativeViewport.left, window.left),
                max(nativeViewport.top, window.top),
                min(nativeViewport.right, window.right),
                min(nativeViewport.bottom, window.bottom)
            ),
            ratio
        )
    }

    /**
     * Rejects non-numbers, NaN, infinities and values outside Int range before rounding to the
     * nearest integer.
     */
    private fun coordinate(map: Map<*, *>, key: String): Int? {
        val value = map[key] as? Number ?: return null
        val doubleValue = value.toDouble()
        if (!doubleValue.isFinite()
            || doubleValue < Int.MIN_VALUE
            || doubleValue > Int.MAX_VALUE
        ) return null
        return doubleValue.roundToInt()
    }

    fun bounds(arguments: Map<*, *>?): OwnerNativeVideoWindowBounds? {
        arguments ?: return null
        // Any missing or unusable coordinate returns null from the whole function through the
        // elvis `return`.
        val bounds = OwnerNativeVideoWindowBounds(
            left = coordinate(arguments, "left") ?: return null,
            top = coordinate(arguments, "top") ?: return null,
            right = coordinate(arguments, "right") ?: return null,
            bottom = coordinate(arguments, "bottom") ?: return null
        )
        return bounds.takeIf(OwnerNativeVideoWindowBounds::valid)
    }
}
