package com.ralvivio.cloud_drive_media_library

import android.Manifest
import android.content.ContentUris
import android.provider.MediaStore
import com.jallevel.photon.DartSide
import com.jallevel.photon.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFdImageDecoder::class])
class PickerMediaChannelTest {
  private val channel = "cloud_drive/picker_media"
  private val app get() = DartSide.application
  private lateinit var activity: MainActivity
  private lateinit var image: File
  private val asset = mapOf("assetId" to "1", "mediaType" to "image")

  @Before
  fun start() {
    activity = startMainActivity()
    val store = FakeMediaStore.install()
    image = writePng(File(app.filesDir, "p.png"), 400, 300)
    // Rows 1 to 4, taken 100 seconds apart.
    (1L..4L).forEach { store.add(it, if (it == 1L) image else File(app.filesDir, "$it.png"), "image/png", it * 100) }
  }

  private fun call(method: String, args: Map<String, Any?> = emptyMap()) = DartSide.call(channel, method, args)

  @Test
  fun permissionStatusAndRequestFollowTheGrantedTypes() {
    val unknown = mapOf("images" to "unknown", "videos" to "unknown", "broadAccessGranted" to false, "canRequest" to true)
    assertEquals(unknown, call("pickerPermissionStatus").value)
    val reply = DartSide.start(channel, "pickerRequestPermission", mapOf("filter" to "images"))
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED), request.requestedPermissions.toList())
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
    DartSide.awaitMain { reply.answered }
    assertEquals(unknown + ("images" to "full"), reply.value)
  }

  @Test
  fun prepareSourceReportsProgressAndDescribesTheAsset() {
    val events = DartSide.listen("$channel/events")
    val prepared = call("pickerPrepareSource", asset + mapOf("requestId" to "p1", "itemId" to "i1")).value
    assertEquals(
      mapOf("kind" to "androidMediaLibraryUri", "locator" to "content://media/external_primary/images/media/1", "filename" to "p.png", "sizeBytes" to image.length(), "modifiedAtMs" to 100_000L),
      prepared,
    )
    DartSide.awaitMain { events.events.size == 2 }
    assertEquals(listOf(0.0, 1.0), events.events.map { it.map["progress"] })
    assertEquals("p1", events.events[0].map["requestId"])
    assertEquals("LOCAL_FILE_CHANGED", call("pickerPrepareSource", asset + mapOf("requestId" to "p2", "itemId" to "i1", "expectedModifiedAtMs" to 5_000L)).errorCode)
    assertEquals("ASSET_NOT_FOUND", call("pickerPrepareSource", mapOf("requestId" to "p3", "itemId" to "i1", "assetId" to "9", "mediaType" to "image")).errorCode)
  }

  @Test
  fun thumbnailFileIsCachedPerVersionAndSize() {
    val first = call("pickerThumbnailFile", asset + mapOf("requestId" to "t1", "width" to 64, "height" to 32)).value.map
    assertEquals(listOf(64, 32), listOf(first["width"], first["height"]))
    assertTrue(File(first["path"] as String).length() == first["sizeBytes"])
    assertEquals(first["path"], call("pickerThumbnailFile", asset + mapOf("requestId" to "t2", "width" to 64, "height" to 32)).value.map["path"])
    assertEquals("UNSUPPORTED", call("pickerThumbnailFile", asset + mapOf("width" to 64)).errorCode)
  }

  @Test
  fun imageQueryWindowsAroundAnAnchorUntilTheLibraryChangesOrTheQueryCloses() {
    assertEquals(emptyMap<String, Any>(), call("pickerOpenImageQuery", mapOf("queryId" to "q")).value)
    val window = call("pickerImageQueryWindow", mapOf("requestId" to "w1", "queryId" to "q", "assetId" to "2", "before" to 1, "after" to 1)).value.map
    // Newest first: row 3 before the anchor, row 1 after it; row 4 is left for the previous window.
    assertEquals(listOf("3", "2", "1"), (window["items"] as List<*>).map { it.map["assetId"] })
    assertEquals(listOf(true, false), listOf(window["hasPrevious"], window["hasNext"]))
    app.contentResolver.notifyChange(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 4), null)
    assertEquals("PICKER_QUERY_CHANGED", call("pickerImageQueryWindow", mapOf("requestId" to "w2", "queryId" to "q", "assetId" to "2", "before" to 1, "after" to 1)).errorCode)
    assertEquals(null, call("pickerCloseImageQuery", mapOf("queryId" to "q")).errorCode)
    call("pickerOpenImageQuery", mapOf("queryId" to "r"))
    call("pickerCloseImageQuery", mapOf("queryId" to "r"))
    assertEquals("PICKER_QUERY_CHANGED", call("pickerImageQueryWindow", mapOf("requestId" to "w3", "queryId" to "r", "assetId" to "2", "before" to 0, "after" to 0)).errorCode)
  }

  @Test
  fun imagePreviewIsRenderedLeasedAndInvalidated() {
    val args = asset + mapOf("queryRevision" to "1", "demand" to "visible", "width" to 100, "height" to 100)
    val preview = call("pickerImagePreview", args + mapOf("requestId" to "v1", "ownerId" to "o")).value.map
    assertEquals(listOf("v1", 100, 75, false, "renderedCurrent"), listOf(preview["leaseId"], preview["width"], preview["height"], preview["isAnimated"], preview["representation"]))
    val file = File(preview["path"] as String)
    assertTrue(file.isFile)
    assertEquals("UNSUPPORTED", call("pickerImagePreview", args + mapOf("requestId" to "v2", "ownerId" to "o", "demand" to "later")).errorCode)
    // A second owner gets the cached file; invalidating the first owner keeps it for the second.
    assertEquals(file.path, call("pickerImagePreview", args + mapOf("requestId" to "v3", "ownerId" to "p")).value.map["path"])
    assertEquals(null, call("pickerInvalidateImagePreviews", mapOf("ownerId" to "o", "assetId" to "1")).errorCode)
    assertTrue(file.isFile)
    assertEquals(null, call("pickerReleaseImagePreview", mapOf("leaseId" to "v3")).errorCode)
    assertEquals(null, call("pickerCancelImagePreview", mapOf("requestId" to "v3")).errorCode)
    call("pickerInvalidateImagePreviews", mapOf("ownerId" to "p"))
    assertFalse(file.exists())
  }

  @Test
  fun mediaMetadataNamesTheAsset() {
    assertEquals(
      mapOf("name" to "p.png", "androidUri" to "content://media/external_primary/images/media/1", "mimeType" to "image/png"),
      call("pickerMediaMetadata", asset).value,
    )
    assertEquals("UNSUPPORTED", call("pickerMediaMetadata", mapOf("assetId" to "1", "mediaType" to "audio")).errorCode)
  }
}
