/*
 * Checks that the native monitoring channel turns setup down and removes its on-disk cache both
 * when setup is refused and when monitoring is disabled.
 */
package com.jallevel.photon.monitoring

import com.jallevel.photon.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotonMonitoringPluginTest {
  private val channel = "photon/monitoring_native"
  private val cache = File(DartSide.application.cacheDir, "photon_monitoring_v1")

  /**
   * The envelope is nested one directory down, so cache.exists() is false only if removal is
   * recursive.
   */
  private fun fillCache() = File(cache, "key/event.envelope").apply { parentFile!!.mkdirs(); writeText("{}") }

  @Test
  fun initializeRejectsTheConfigAndClearsTheCache() {
    fillCache()
    val config = mapOf(
      "environment" to "production",
      "release" to "photon-mobile-flutter@1.2.3+45",
      "dist" to "45",
    )
    // Even a complete config gets false, and the cache goes away.
    assertEquals(false, DartSide.call(channel, "initialize", config).value)
    assertFalse(cache.exists())
  }

  @Test
  fun disableClearsTheCacheAndUnknownCallsAreNotImplemented() {
    fillCache()
    val reply = DartSide.call(channel, "disable")
    // disable answers success with a null value.
    assertTrue(reply.answered && reply.errorCode == null && !reply.notImplemented)
    assertEquals(null, reply.value)
    assertFalse(cache.exists())
    assertTrue(DartSide.call(channel, "flush").notImplemented)
  }
}
