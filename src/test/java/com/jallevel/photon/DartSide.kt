/*
 * Plays the Dart end of the app's channels under Robolectric: calls and subscriptions go to the
 * shared engine's dartExecutor, and answers land in Reply and Events objects that tests inspect.
 * Answers come through the main looper, which Robolectric keeps paused, so awaitMain idles it in a
 * loop until a condition holds. call joins a send to that wait; start returns the pending Reply so
 * a test can act first and wait on answered later.
 */
package com.jallevel.photon

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Plays Dart's side of the app's channels over the engine that PhotonApplication started. */
object DartSide {
  /**
   * A getter, so each access follows the application Robolectric created for the running test.
   */
  val application: PhotonApplication get() = RuntimeEnvironment.getApplication() as PhotonApplication
  val engine: FlutterEngine get() = application.flutterEngineOwner.startOnce()

  /** Calls a native method and waits, running the main looper, until it answers. */
  fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 10_000): Reply {
    val reply = Reply()
    engine.dartExecutor.invokeMethod(channel, method, arguments, reply)
    // Throws IllegalStateException from awaitMain if nothing answers within timeoutMs.
    awaitMain(timeoutMs) { reply.answered }
    return reply
  }

  /** Starts a call without waiting for its answer. */
  fun start(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { engine.dartExecutor.invokeMethod(channel, method, arguments, it) }

  fun listen(channel: String, arguments: Any? = null): Events =
    Events().also { engine.dartExecutor.listen(channel, arguments, it) }

  /** Runs the main looper until [condition] holds. */
  fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
      // Runs the tasks already due on the paused main looper; without it, answers posted there
      // would never be delivered.
      shadowOf(Looper.getMainLooper()).idle()
      if (condition()) return
      // The condition is checked before the deadline, so even a zero timeout gets one idle and one
      // check.
      check(System.currentTimeMillis() < deadline) { "timed out waiting on the main looper" }
      Thread.sleep(5)
    }
  }

  class Reply : MethodChannel.Result {
    /**
     * Each callback sets answered last; because the fields are volatile, a thread that sees it
     * true also sees the result fields written before it.
     */
    @Volatile var answered = false
    @Volatile var value: Any? = null
    @Volatile var errorCode: String? = null
    @Volatile var errorMessage: String? = null
    @Volatile var errorDetails: Any? = null
    @Volatile var notImplemented = false

    override fun success(result: Any?) { value = result; answered = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
      this.errorCode = errorCode
      this.errorMessage = errorMessage
      this.errorDetails = errorDetails
      answered = true
    }
    override fun notImplemented() { notImplemented = true; answered = true }
    /**
     * An error is reported before notImplemented, and notImplemented before success; PhotonStart
     * prints replies this way.
     */
    override fun toString() =
      if (errorCode != null) "error($errorCode, $errorMessage, $errorDetails)"
      else if (notImplemented) "notImplemented" else "success($value)"
  }

  class Events : EventChannel.EventSink {
    /**
     * The copy-on-write list lets a test read events from any thread while new ones are appended
     * in arrival order.
     */
    val events = CopyOnWriteArrayList<Any?>()
    override fun success(event: Any?) { events += event }
  }
}
