/*
 * Exercises the torrent source channel: copying a source for reading under a lease, the document
 * pickers, all-files access, and paged scans of storage roots. Before each test the activity is
 * started and a mounted primary volume backed by filesDir/volume is registered for the current
 * user, so roots and scans have real files. Pickers and settings screens are answered by feeding
 * results back into the activity's shadow, while start keeps the channel call pending until then.
 */
package com.ralvivio.cloud_drive_media_library

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.Settings
import com.jallevel.photon.DartSide
import com.jallevel.photon.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class LocalTorrentSourcesTest {
  private val channel = "cloud_drive/local_torrent_sources"
  private val app get() = DartSide.application
  private lateinit var activity: MainActivity
  private lateinit var volume: File

  @Before
  fun start() {
    activity = startMainActivity()
    volume = File(app.filesDir, "volume").apply { mkdirs() }
    val storage = app.getSystemService(StorageManager::class.java)!!
    // The volume belongs to the current process's user and is mounted, which lets listRoots
    // include it once access is granted.
    shadowOf(storage).addStorageVolume(
      StorageVolumeBuilder("primary", volume, "Internal", UserHandle.getUserHandleForUid(Process.myUid()), "mounted").build(),
    )
  }

  private fun call(method: String, args: Any? = null) = DartSide.call(channel, method, args)

  @Test
  fun prepareReadCopiesTheSourceUntilReleasedAndRefusesTooLargeOrCancelledReads() {
    // 300 bytes with values 0 to 255 that wrap around, so the copy's contents can be compared byte
    // for byte.
    val source = File(app.filesDir, "a.torrent").apply { writeBytes(ByteArray(300) { it.toByte() }) }
    val locator = Uri.fromFile(source).toString()
    val read = call("prepareRead", mapOf("requestId" to "r1", "locator" to locator, "maxBytes" to 1000)).value.map
    val copy = File(read["path"] as String)
    assertArrayEquals(source.readBytes(), copy.readBytes())
    // sizeBytes is a Long, and modifiedAtMs is the source's lastModified.
    assertEquals(listOf(300L, source.lastModified()), listOf(read["sizeBytes"], read["modifiedAtMs"]))
    call("releaseRead", mapOf("leaseId" to read["leaseId"]))
    // Releasing the lease deletes the copy.
    assertFalse(copy.exists())
    // A limit one byte below the file's size of 300 is refused as SOURCE_TOO_LARGE.
    assertEquals("SOURCE_TOO_LARGE", call("prepareRead", mapOf("requestId" to "r2", "locator" to locator, "maxBytes" to 299)).errorCode)

    val store = FakeMediaStore.install()
    // The row has id 1 and mime image/png, so it has media_type 1 and resolves through the images
    // item URI used below.
    store.add(1, source, "image/png", 100)
    // The latch holds openFile so the read is still in flight when cancelRead arrives.
    store.gate = CountDownLatch(1)
    val pending = DartSide.start(channel, "prepareRead", mapOf("requestId" to "r3", "locator" to "content://media/external/images/media/1", "maxBytes" to 1000))
    call("cancelRead", mapOf("requestId" to "r3"))
    store.gate!!.countDown()
    DartSide.awaitMain { pending.answered }
    // Once the latch is released, the pending read answers CANCELLED instead of a lease.
    assertEquals("CANCELLED", pending.errorCode)
  }

  @Test
  fun pickersAnswerFromTheActivityResult() {
    val store = FakeMediaStore.install()
    // Row 1 keeps media_type 1 despite its torrent mime type, because only a video/ mime type
    // changes it, so the images URI finds it.
    store.add(1, File(app.filesDir, "a.torrent").apply { writeText("d1:ae") }, "application/x-bittorrent", 100)
    store.add(2, File(app.filesDir, "notes.txt").apply { writeText("x") }, "text/plain", 100)
    val torrent = Uri.parse("content://media/external/images/media/1")
    // start leaves the call pending while the picker is open.
    val files = DartSide.start(channel, "pickFiles")
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
    // A second picker request while one is open fails at once with PICKER_BUSY.
    assertEquals("PICKER_BUSY", call("pickDirectory").errorCode)
    val picked = Intent().apply {
      // The result lists both URIs in clipData; the text file is the one the channel drops.
      clipData = ClipData.newRawUri("", torrent).apply { addItem(ClipData.Item(Uri.parse("content://media/external/images/media/2"))) }
    }
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)
    DartSide.awaitMain { files.answered }
    // Only the .torrent file is kept, and its read grant is persisted.
    assertEquals(
      listOf(mapOf("identityKey" to "$torrent", "locator" to "$torrent", "name" to "a.torrent", "kind" to "androidContentUri", "sizeBytes" to 5L, "grantId" to "$torrent", "importedManually" to true)),
      files.value,
    )
    // Only the kept URI gets a persisted grant.
    assertEquals(listOf(torrent), app.contentResolver.persistedUriPermissions.map { it.uri })

    val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")
    val directory = DartSide.start(channel, "pickDirectory")
    val treePicker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, treePicker.intent.action)
    shadowOf(activity).receiveResult(treePicker.intent, Activity.RESULT_OK, Intent().setData(tree))
    DartSide.awaitMain { directory.answered }
    // The tree URI becomes the directory's id.
    assertEquals(mapOf("id" to "$tree", "name" to "已授权目录"), directory.value)
    // The granted tree is listed as a root from now on.
    assertTrue(call("listRoots").value.let { it as List<*> }.any { it.map["id"] == "$tree" })
  }

  @Test
  fun accessCallsReportAndAskForAllFilesAccess() {
    // Before access is granted, broad access is reported as available but not granted.
    assertEquals(mapOf("broadAccessAvailable" to true, "broadAccessGranted" to false, "preferDartFileScan" to true), call("permissionStatus").value)
    // Storage volumes are listed only with all-files access.
    assertEquals(emptyList<Any>(), call("listRoots").value)
    val request = DartSide.start(channel, "requestBroadAccess")
    val settings = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
    setAllFilesAccess(true)
    // The result code is CANCELED, yet the reply reports access as granted because access was
    // turned on before the result came back.
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
    DartSide.awaitMain { request.answered }
    assertEquals(true, request.value.map["broadAccessGranted"])
    // The root is the volume's file URI and is named by its directory.
    assertEquals(listOf(mapOf("id" to Uri.fromFile(volume).toString(), "name" to "volume", "readable" to true)), call("listRoots").value)

    val file = File(volume, "a.torrent").apply { writeText("x") }
    assertEquals(true, call("isReadable", mapOf("locator" to Uri.fromFile(file).toString())).value)
    // A missing file reads as false rather than an error.
    assertEquals(false, call("isReadable", mapOf("locator" to Uri.fromFile(File(volume, "gone")).toString())).value)
    // Answers true and starts the all-files-access settings screen for this package.
    assertEquals(true, call("openFileAccessSettings").value)
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, opened.action)
    assertEquals("package:${app.packageName}", opened.dataString)
  }

  @Test
  fun scanPagesThroughARootUntilDoneOrCancelled() {
    setAllFilesAccess(true)
    File(volume, "a.torrent").writeText("aa")
    File(volume, "c.txt").writeText("c")
    File(volume, "sub").mkdirs()
    File(volume, "sub/b.TORRENT").writeText("b")
    val root = Uri.fromFile(volume).toString()
    // With limit 1, each page holds at most one item, and calls with the same scanId continue the
    // same scan.
    fun page(scanId: String) = call("scanPage", mapOf("scanId" to scanId, "rootId" to root, "limit" to 1)).value.map
    fun names(page: Map<String, Any?>) = (page["items"] as List<*>).map { it.map["name"] }

    val first = page("s")
    // The first page holds a.torrent and is not done.
    assertEquals(listOf(listOf("a.torrent"), false), listOf(names(first), first["done"]))
    // Items found by scanning are file URIs with no grant id.
    assertEquals(mapOf("locator" to Uri.fromFile(File(volume, "a.torrent")).toString(), "sizeBytes" to 2L, "grantId" to null, "kind" to "fileUri"),
      (first["items"] as List<*>).single().map.filterKeys { it in setOf("locator", "sizeBytes", "grantId", "kind") })
    val second = page("s")
    // The second page finds sub/b.TORRENT, which shows the extension match ignores case and the
    // scan enters subdirectories. c.txt never appears, and this page marks the scan done.
    assertEquals(listOf(listOf("b.TORRENT"), true), listOf(names(second), second["done"]))

    // A cancelled scan is dropped, so the same id starts over.
    page("t")
    assertEquals(null, call("cancelScan", mapOf("scanId" to "t")).value)
    // After cancelScan, the id starts again from the first match.
    assertEquals(listOf("a.torrent"), names(page("t")))

    // Without a scanId the call is unsupported.
    assertEquals("LOCAL_SOURCE_UNSUPPORTED", call("scanPage", mapOf("rootId" to root)).errorCode)
    setAllFilesAccess(false)
    // With access withdrawn, a new scan fails with LOCAL_PERMISSION_LOST.
    assertEquals("LOCAL_PERMISSION_LOST", call("scanPage", mapOf("scanId" to "v", "rootId" to root)).errorCode)
  }
}
