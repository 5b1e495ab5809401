package com.jallevel.photon

import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun mainActivityReusesTheApplicationEngineAndLeavesItRunning() {
    val engine = DartSide.engine
    assertTrue(engine.dartExecutor.isExecutingDart)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertSame(engine, controller.get().flutterEngine)
    controller.destroy()
    assertFalse(engine.isDestroyed)
    assertSame(engine, Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine)
  }
}
