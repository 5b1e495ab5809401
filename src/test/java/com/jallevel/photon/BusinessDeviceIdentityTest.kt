/*
 * Checks BusinessDeviceIdentity.resolve, which turns a package name and an Android ID into a
 * 64-character lowercase hex id, or throws IllegalArgumentException.
 */
package com.jallevel.photon

import com.example.analytics_sdk.BusinessDeviceIdentity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BusinessDeviceIdentityTest {
  @Test
  fun resolvesAHashedIdNamespacedByPackage() {
    // Surrounding spaces and upper case in the ID should give the same id as the trimmed lowercase
    // form, while another package should give a different id.
    val id = BusinessDeviceIdentity.resolve("com.jallevel.photon", " 0123456789ABCDEF ")
    assertTrue(id, Regex("[0-9a-f]{64}").matches(id))
    assertEquals(id, BusinessDeviceIdentity.resolve("com.jallevel.photon", "0123456789abcdef"))
    assertNotEquals(id, BusinessDeviceIdentity.resolve("com.other", "0123456789abcdef"))
  }

  @Test
  fun rejectsUnavailableIds() {
    // Null, each of the three listed values, and a blank package name should all be refused.
    for (androidId in listOf(null, "0000", "9774d56d682e549c", "xyz")) {
      assertThrows(IllegalArgumentException::class.java) {
        BusinessDeviceIdentity.resolve("com.jallevel.photon", androidId)
      }
    }
    assertThrows(IllegalArgumentException::class.java) { BusinessDeviceIdentity.resolve(" ", "abc") }
  }
}
