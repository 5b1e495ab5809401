/*
 * Walks one owner of the local file tree channel through its life: the storage root, a thumbnail
 * lease and its release, then release of the owner. After that it checks the errors for a closed
 * owner, an empty owner id and lost all-files access. Image decoding goes through
 * ShadowFdImageDecoder.
 */
package com.ralvivio.cloud_drive_media_library

import android.net.Uri
import android.os.Environment
import com.jallevel.photon.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFdImageDecoder::class])
class LocalFileTreeTest {
  private val channel = "cloud_drive/local_file_tree"

  private fun call(method: String, args: Any? = null) = DartSide.call(channel, method, args)

  @Test
  fun rootAndThumbnailsAreServedPerOwnerUntilReleased() {
    startMainActivity(allFilesAccess = true)
    val root = Environment.getExternalStorageDirectory().canonicalFile
    // The root locator is the file URI of the canonical external storage directory.
    assertEquals(mapOf("locator" to Uri.fromFile(root).toString(), "name" to "手机存储"), call("getRoot", mapOf("ownerId" to "o")).value)

    val image = writePng(File(root, "DCIM/p.png"), 400, 300)
    // sizeBytes is the file's current length, and the channel checks the file against it.
    val thumbnail = call("thumbnail", mapOf("ownerId" to "o", "locator" to Uri.fromFile(image).toString(), "size" to 64, "sizeBytes" to image.length())).value.map
    // The thumbnail fits a 64-pixel box and keeps the aspect ratio (within the decoder's rounding).
    assertEquals(64, thumbnail["width"])
    // A 400×300 image scaled into 64 pixels gives 64 × 300 / 400 = 48 in height; 47 is also
    // accepted.
    assertTrue(thumbnail["height"] as Int in 47..48)
    assertTrue(File(thumbnail["path"] as String).isFile)
    // A sizeBytes that differs from the file's length is reported as LOCAL_FILE_CHANGED.
    assertEquals("LOCAL_FILE_CHANGED", call("thumbnail", mapOf("ownerId" to "o", "locator" to Uri.fromFile(image).toString(), "sizeBytes" to 1)).errorCode)
    // A file outside the storage root is not served.
    assertEquals("LOCAL_SOURCE_UNSUPPORTED", call("thumbnail", mapOf("ownerId" to "o", "locator" to "file:///etc/hosts")).errorCode)

    assertEquals(null, call("releaseThumbnail", mapOf("ownerId" to "o", "leaseId" to thumbnail["leaseId"])).errorCode)
    assertEquals(null, call("releaseOwner", mapOf("ownerId" to "o")).errorCode)
    // A released owner is closed for good.
    assertEquals("CANCELLED", call("getRoot", mapOf("ownerId" to "o")).errorCode)
    // An empty ownerId is reported as unsupported rather than as cancelled.
    assertEquals("LOCAL_SOURCE_UNSUPPORTED", call("getRoot", mapOf("ownerId" to "")).errorCode)
    setAllFilesAccess(false)
    // A fresh owner id after access is withdrawn gets LOCAL_PERMISSION_LOST.
    assertEquals("LOCAL_PERMISSION_LOST", call("getRoot", mapOf("ownerId" to "p")).errorCode)
  }
}
