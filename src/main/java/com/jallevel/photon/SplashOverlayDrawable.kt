/*
 * Paints a splash screen: a background colour fill, then an illustration and a branding bitmap,
 * each scaled to fit and centred in the slots SplashLayout.calculate gives for the current bounds.
 * Both bitmaps are decoded once, at construction, and share one paint, so setAlpha and
 * setColorFilter change them but not the background. onFirstDraw fires once, on the first draw
 * call that actually paints. After release recycles the bitmaps, draw returns without painting or
 * reporting.
 */
package com.jallevel.photon

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** 绘制启动页插画与 branding，并在真实画出首帧后上报。 */
internal class SplashOverlayDrawable(
    resources: Resources,
    private val onFirstDraw: () -> Unit,
) : Drawable() {
    private val illustration: Bitmap = decode(resources, R.drawable.splash_illustration)
    private val branding: Bitmap = decode(resources, R.drawable.splash_branding)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val backgroundColor =
        resources.getColor(R.color.splash_background, null)
    private var reportedFirstDraw = false

    override fun draw(canvas: Canvas) {
        // Empty bounds or recycled bitmaps skip painting, which also holds back the first-draw
        // report.
        if (bounds.isEmpty || illustration.isRecycled || branding.isRecycled) return
        canvas.drawColor(backgroundColor)
        val geometry = SplashLayout.calculate(bounds.width(), bounds.height())
        drawAspectFit(canvas, illustration, geometry.illustration)
        drawAspectFit(canvas, branding, geometry.branding)
        // The flag makes onFirstDraw run at most once, and only after both bitmaps are on the
        // canvas.
        if (!reportedFirstDraw) {
            reportedFirstDraw = true
            onFirstDraw()
        }
    }

    override fun setAlpha(alpha: Int) {
        bitmapPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        bitmapPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in the Android Drawable API")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    fun release() {
        if (!illustration.isRecycled) illustration.recycle()
        if (!branding.isRecycled) branding.recycle()
    }

    private fun drawAspectFit(
        canvas: Canvas,
        bitmap: Bitmap,
        slot: SplashLayout.Rect,
    ) {
        // The smaller ratio makes the whole bitmap fit; for a 400×600 slot and a 200×100 bitmap,
        // scale is 2, giving 400×200 placed 200 below the slot top.
        val scale = minOf(slot.width / bitmap.width, slot.height / bitmap.height)
        val scaledWidth = bitmap.width * scale
        val scaledHeight = bitmap.height * scale
        val left = slot.left + (slot.width - scaledWidth) / 2f
        val top = slot.top + (slot.height - scaledHeight) / 2f
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(left, top, left + scaledWidth, top + scaledHeight),
            bitmapPaint,
        )
    }

    private companion object {
        /**
         * If decoding returns null, construction fails with a message naming the resource id.
         */
        fun decode(resources: Resources, drawableId: Int): Bitmap {
            return requireNotNull(BitmapFactory.decodeResource(resources, drawableId)) {
                "Unable to decode splash drawable $drawableId"
            }
        }
    }
}
