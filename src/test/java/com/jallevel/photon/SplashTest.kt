/*
 * Checks the splash layout arithmetic and the overlay drawable that paints it. Layout results are
 * checked through symmetry: the illustration's left and right edges add up to the width, so it is
 * centred horizontally, and the illustration's top plus the branding's bottom add up to the
 * height, so the stacked pair is centred vertically. Native graphics mode makes the pixel reads
 * real.
 */
package com.jallevel.photon

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashTest {
  @Test
  fun layoutFitsTheDesignAndStacksBrandingUnderTheIllustration() {
    val geometry = SplashLayout.calculate(1080, 2340)
    assertEquals(2.875f, geometry.scale, 0.001f)
    // Branding starts exactly where the illustration ends, with no gap.
    assertEquals(geometry.illustration.bottom, geometry.branding.top, 0f)
    assertEquals(1080f, geometry.illustration.left + geometry.illustration.right, 0.01f)
    assertEquals(2340f, geometry.illustration.top + geometry.branding.bottom, 0.01f)
    // A zero dimension is expected to be rejected rather than produce a layout.
    assertThrows(IllegalArgumentException::class.java) { SplashLayout.calculate(0, 10) }
  }

  @Test
  fun drawsThePlaceholdersAndReportsTheFirstDrawOnce() {
    var firstDraws = 0
    // The callback counts first-draw reports; the drawable gets the application's resources.
    val drawable = SplashOverlayDrawable(DartSide.application.resources) { firstDraws++ }
    val bitmap = Bitmap.createBitmap(375, 814, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.draw(canvas)
    // While the bounds are still empty, drawing must not count as the first draw.
    assertEquals("empty bounds draw nothing", 0, firstDraws)
    drawable.setBounds(0, 0, 375, 814)
    drawable.draw(canvas)
    drawable.draw(canvas)
    // Two draws with bounds set still count once.
    assertEquals(1, firstDraws)
    val geometry = SplashLayout.calculate(375, 814)
    // Samples a corner pixel, a point 200 px below the illustration's top on the centre column,
    // and the branding's vertical midpoint, each against a fixed colour.
    assertEquals(0xFFF4F6FA.toInt(), bitmap.getPixel(2, 2))
    assertEquals(0xFF1E6FD9.toInt(), bitmap.getPixel(187, geometry.illustration.top.toInt() + 200))
    assertEquals(0xFF303038.toInt(), bitmap.getPixel(187, (geometry.branding.top + geometry.branding.bottom).toInt() / 2))
    drawable.release()
    // Drawing after release is expected to return without throwing.
    drawable.draw(canvas)
  }
}
