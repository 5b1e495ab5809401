/*
 * Checks under Robolectric that MainActivity uses the engine DartSide already holds instead of
 * creating its own. Destroying the activity should leave that engine answering channel calls and
 * ready for the next activity to reuse.
 */
package com.jallevel.photon

import com.jallevel.photon.backup.BackupBackgroundScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun mainActivityReusesTheApplicationEngineAndLeavesItRunning() {
    val engine = DartSide.engine
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertSame(engine, controller.get().flutterEngine)
    controller.destroy()
    // The engine still serves Dart once the activity is gone.
    val scope = mapOf("ownerKey" to "owner-1", "scopeToken" to "token-1")
    assertEquals(true, DartSide.call(BackupBackgroundScheduler.CHANNEL, "bind", scope).value)
    // A second activity built after the first was destroyed should get the same engine.
    assertSame(engine, Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine)
  }
}
