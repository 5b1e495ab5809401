/*
 * A FlutterActivity that takes the application's shared engine and, when
 * NATIVE_SPLASH_OVERLAY_ENABLED is true, draws a splash drawable in the decor view's overlay until
 * Flutter shows its UI. Removal needs two events: the drawable's first draw, which records a
 * timestamp, and the renderer's display callback. Whichever arrives second leads
 * scheduleSplashRemovalWhenReady to post one delayed runnable that honors the minimum visible
 * time, and that runnable calls finishSplash. onDestroy runs the same teardown but leaves the
 * engine alive, because shouldDestroyEngineWithHost returns false.
 */
package com.jallevel.photon

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
import kotlin.math.max

class MainActivity : FlutterActivity() {
  /**
   * Non-null only while a splash is pending; it also serves as an identity token that lets queued
   * work detect a finished or destroyed splash.
   */
  private var flutterUiDisplayListener: FlutterUiDisplayListener? = null
  private var splashOverlay: SplashOverlayDrawable? = null
  private var splashLayoutListener: View.OnLayoutChangeListener? = null
  /**
   * Stays null until the overlay first draws, and is reset to null when the overlay is removed.
   */
  private var splashFirstDrawUptimeMillis: Long? = null
  private var flutterUiDisplayed = false
  /**
   * Non-null while a removal runnable is queued, so at most one is posted at a time.
   */
  private var pendingSplashRemoval: Runnable? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // With the constant set to false, this branch is skipped and none of the splash fields are
    // ever set.
    if (NATIVE_SPLASH_OVERLAY_ENABLED) {
      installSplashOverlay()
      val listener =
        object : FlutterUiDisplayListener {
          override fun onFlutterUiDisplayed() {
            flutterUiDisplayed = true
            scheduleSplashRemovalWhenReady()
          }

          override fun onFlutterUiNoLongerDisplayed() {
            flutterUiDisplayed = false
          }
        }
      flutterUiDisplayListener = listener
      // If no engine or renderer is available, the listener is stored but never registered.
      flutterEngine?.renderer?.addIsDisplayingFlutterUiListener(listener)
    }
  }

  override fun provideFlutterEngine(context: Context): FlutterEngine {
    // Returns the process-wide engine; startOnce hands back the instance already started by the
    // application instead of creating a new one.
    return (application as PhotonApplication).flutterEngineOwner.startOnce()
  }

  override fun onDestroy() {
    flutterUiDisplayListener?.let { listener ->
      flutterEngine?.renderer?.removeIsDisplayingFlutterUiListener(listener)
    }
    flutterUiDisplayListener = null
    cancelPendingSplashRemoval()
    removeSplashOverlay()
    super.onDestroy()
  }

  /**
   * Returning false keeps the shared engine running after this activity is destroyed, so a later
   * activity gets it again through provideFlutterEngine.
   */
  override fun shouldDestroyEngineWithHost(): Boolean {
    return false
  }

  private fun installSplashOverlay() {
    val decorView = window.decorView
    val overlayDrawable =
      SplashOverlayDrawable(resources) {
        // Posting moves the timestamp and scheduling out of the draw pass into a later main-thread
        // message.
        decorView.post {
          // Only the time of the first draw is kept.
          if (splashFirstDrawUptimeMillis == null) {
            splashFirstDrawUptimeMillis = SystemClock.uptimeMillis()
          }
          scheduleSplashRemovalWhenReady()
        }
      }
    val layoutChangeListener =
      View.OnLayoutChangeListener { view, left, top, right, bottom, _, _, _, _ ->
        // Keep the overlay sized to the decor view.
        overlayDrawable.setBounds(0, 0, right - left, bottom - top)
        view.invalidate()
      }
    splashOverlay = overlayDrawable
    splashLayoutListener = layoutChangeListener
    decorView.overlay.add(overlayDrawable)
    decorView.addOnLayoutChangeListener(layoutChangeListener)
    // The decor view may still be 0x0 here; the layout listener resizes the overlay once real
    // bounds arrive.
    overlayDrawable.setBounds(0, 0, decorView.width, decorView.height)
  }

  private fun scheduleSplashRemovalWhenReady() {
    val firstDrawUptimeMillis = splashFirstDrawUptimeMillis ?: return
    val uiDisplayListener = flutterUiDisplayListener ?: return
    // Continues only if a first draw was recorded, the splash is still active, Flutter is
    // displaying, and no removal is already queued.
    if (!flutterUiDisplayed || pendingSplashRemoval != null) return

    // Keep the splash visible for at least MIN_SPLASH_VISIBLE_MILLIS after its first draw.
    val remainingVisibleMillis =
      max(0L, firstDrawUptimeMillis + MIN_SPLASH_VISIBLE_MILLIS - SystemClock.uptimeMillis())
    val removeSplash = Runnable {
      pendingSplashRemoval = null
      // Checks again when the runnable runs, because the UI may have stopped displaying or the
      // splash may have been torn down during the delay.
      if (flutterUiDisplayed && flutterUiDisplayListener === uiDisplayListener) {
        finishSplash(uiDisplayListener)
      }
    }
    pendingSplashRemoval = removeSplash
    window.decorView.postDelayed(removeSplash, remainingVisibleMillis)
  }

  private fun finishSplash(listener: FlutterUiDisplayListener) {
    // Ignore stale listeners and splashes that were never drawn.
    if (flutterUiDisplayListener !== listener || splashFirstDrawUptimeMillis == null) return
    cancelPendingSplashRemoval()
    removeSplashOverlay()
    flutterEngine?.renderer?.removeIsDisplayingFlutterUiListener(listener)
    flutterUiDisplayListener = null
  }

  private fun removeSplashOverlay() {
    val decorView = window.decorView
    splashLayoutListener?.let(decorView::removeOnLayoutChangeListener)
    splashLayoutListener = null
    // Clearing the first-draw time makes any later scheduleSplashRemovalWhenReady or finishSplash
    // call return early.
    splashFirstDrawUptimeMillis = null
    splashOverlay?.let {
      decorView.overlay.remove(it)
      it.release()
    }
    splashOverlay = null
  }

  private fun cancelPendingSplashRemoval() {
    val removal = pendingSplashRemoval ?: return
    // Dequeues the runnable so it cannot fire after teardown.
    window.decorView.removeCallbacks(removal)
    pendingSplashRemoval = null
  }

  private companion object {
    const val NATIVE_SPLASH_OVERLAY_ENABLED = false
    const val MIN_SPLASH_VISIBLE_MILLIS = 400L
  }
}
