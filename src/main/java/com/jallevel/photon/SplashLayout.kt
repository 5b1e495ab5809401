/*
 * Converts a 375x814 design into pixel rectangles for the splash illustration and for the branding
 * placed below it. It uses a single uniform scale, so the design keeps its proportions.
 */
package com.jallevel.photon

import kotlin.math.min

object SplashLayout {
  const val DESIGN_WIDTH = 375f
  const val DESIGN_HEIGHT = 814f

  private const val ILLUSTRATION_WIDTH = 255.65251f
  private const val ILLUSTRATION_HEIGHT = 454.25183f
  private const val BRANDING_WIDTH = 202.87997f
  private const val BRANDING_HEIGHT = 64f

  data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
  }

  data class Geometry(
    val scale: Float,
    val illustration: Rect,
    val branding: Rect,
  )

  /**
   * Scales the design uniformly to fit the view and centers the illustration with the branding
   * below it as one unit.
   */
  fun calculate(viewWidth: Int, viewHeight: Int): Geometry {
    /**
     * Zero or negative sizes, such as those of a view that has not been laid out, throw
     * IllegalArgumentException.
     */
    require(viewWidth > 0 && viewHeight > 0) {
      "Splash bounds must be positive: ${viewWidth}x$viewHeight"
    }
    /**
     * Example: for 1080x1920, 1080/375 = 2.88 and 1920/814 ≈ 2.359, so height limits the scale to
     * about 2.359.
     */
    val scale =
      min(
        viewWidth / DESIGN_WIDTH,
        viewHeight / DESIGN_HEIGHT,
      )
    val contentWidth = ILLUSTRATION_WIDTH * scale
    val contentHeight = ILLUSTRATION_HEIGHT * scale
    val brandingWidth = BRANDING_WIDTH * scale
    val brandingHeight = BRANDING_HEIGHT * scale

    /**
     * Centers the combined height. At scale 2.359, the illustration is about 1071.4 and the
     * branding about 151.0, so top = (1920 - 1222.4) / 2 ≈ 348.8.
     */
    val contentTop = (viewHeight - contentHeight - brandingHeight) / 2f
    val contentLeft = (viewWidth - contentWidth) / 2f
    val illustration =
      Rect(contentLeft, contentTop, contentLeft + contentWidth, contentTop + contentHeight)
    val brandingLeft = (viewWidth - brandingWidth) / 2f
    /**
     * The branding starts exactly at the illustration's bottom with no gap, and it is centered
     * horizontally on its own width.
     */
    val branding =
      Rect(brandingLeft, illustration.bottom, brandingLeft + brandingWidth, illustration.bottom + brandingHeight)
    return Geometry(scale, illustration, branding)
  }
}
