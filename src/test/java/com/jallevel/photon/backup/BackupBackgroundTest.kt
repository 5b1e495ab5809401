/*
 * Drives the backup scheduling channel through its scope life cycle and checks two kinds of state
 * for each step: the appointment saved by PreferenceAppointmentStore and the WorkManager unique
 * work. A scope must be bound before schedule succeeds, and once released it refuses schedules.
 * The last test installs a Dart-side handler and lets the scheduled work actually run, so it needs
 * the real clock and the main looper to advance together.
 */
package com.jallevel.photon.backup

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jallevel.photon.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BackupBackgroundTest {
  private val channel = BackupBackgroundScheduler.CHANNEL
  private val scope = mapOf("ownerKey" to "owner-1", "scopeToken" to "token-1")

  /**
   * Lists the work under the unique name, one entry for each chained request; get() blocks until
   * WorkManager answers.
   */
  private fun unique() =
    WorkManager.getInstance(DartSide.application).getWorkInfosForUniqueWork(BackupBackgroundScheduler.UNIQUE_WORK).get()

  @Test
  fun bindScheduleCancelAndRelease() {
    assertEquals(true, DartSide.call(channel, "bind", scope).value)
    val earliestMs = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)
    assertEquals(true, DartSide.call(channel, "schedule", scope + ("earliestMs" to earliestMs)).value)
    // The store keeps the exact earliestMs that was scheduled.
    assertEquals(earliestMs, PreferenceAppointmentStore(DartSide.application).read()?.earliestMs)
    assertEquals(listOf(WorkInfo.State.ENQUEUED), unique().map { it.state })

    assertEquals(true, DartSide.call(channel, "cancel", scope).value)
    assertEquals(null, PreferenceAppointmentStore(DartSide.application).read())
    // Cancel clears the stored appointment and marks the queued work CANCELLED instead of removing
    // it.
    assertEquals(listOf(WorkInfo.State.CANCELLED), unique().map { it.state })
    assertEquals(true, DartSide.call(channel, "release", scope).value)
    // A released scope no longer accepts schedules.
    assertEquals(false, DartSide.call(channel, "schedule", scope + ("earliestMs" to earliestMs)).value)
  }

  @Test
  fun argumentErrors() {
    // A scope without scopeToken fails bind with INVALID_ARGUMENT.
    assertEquals("INVALID_ARGUMENT", DartSide.call(channel, "bind", mapOf("ownerKey" to "owner-1")).errorCode)
    DartSide.call(channel, "bind", scope)
    // A negative earliestMs is an argument error even when the scope is bound.
    assertEquals("INVALID_ARGUMENT", DartSide.call(channel, "schedule", scope + ("earliestMs" to -1)).errorCode)
    assertTrue(DartSide.call(channel, "unknown", scope).notImplemented)
  }

  @Test
  fun scheduledWorkWakesDartAndMovesTheFallbackToTheNextDay() {
    val wakes = mutableListOf<Map<*, *>>()
    // Receives native-to-Dart calls on the same channel, records only the arguments of wake, and
    // answers true to every method so the work can finish.
    DartSide.engine.dartExecutor.setDartMethodHandler(channel) { call, result ->
      if (call.method == "wake") wakes += call.arguments as Map<*, *>
      result.success(true)
    }
    DartSide.call(channel, "bind", scope)
    val delayMs = 300L
    val earliestMs = System.currentTimeMillis() + delayMs
    DartSide.call(channel, "schedule", scope + ("earliestMs" to earliestMs))

    // Running the looper before the delay has passed must not start the work.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("work ran before its time", wakes.isEmpty())
    Thread.sleep(delayMs)
    // Real sleep moves System.currentTimeMillis past earliestMs, and idleFor moves the looper's
    // clock by the same 300 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMs))
    DartSide.awaitMain { unique().firstOrNull()?.state == WorkInfo.State.SUCCEEDED }

    val wake = wakes.single()
    assertNotNull(wake["runId"])
    assertEquals("token-1", wake["scopeToken"])
    // The wake carries a fixed 25,000 ms budget.
    assertEquals(25_000, wake["budgetMs"])
    val stored = PreferenceAppointmentStore(DartSide.application).read()!!
    // The fallback is moved by exactly one day; for example, earliestMs T becomes T + 86,400,000.
    assertEquals(earliestMs + TimeUnit.DAYS.toMillis(1), stored.earliestMs)
    // The next day's fallback is chained after the run instead of replacing it.
    assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.ENQUEUED), unique().map { it.state })
  }
}
