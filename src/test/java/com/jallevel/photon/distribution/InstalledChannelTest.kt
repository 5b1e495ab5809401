/*
 * Checks the channel read from the installed APK's signing block and its cache. readWith points
 * the application's sourceDir at a generated APK and asks a fresh engine with its own
 * InstalledChannel, so every read starts over and only the file in noBackupFilesDir carries a
 * value from one read to the next. apk builds the smallest archive that carries a signing block.
 */
package com.jallevel.photon.distribution

import com.jallevel.photon.DartSide
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class InstalledChannelTest {
  private val context = DartSide.application

  @Test
  fun theAppsOwnApkWithoutAChannelReadsNull() {
    // The APK Robolectric installs has no such block, so the answer is null.
    assertNull(DartSide.call("photon/installed_channel", "read").value)
  }

  @Test
  fun aChannelFromTheSigningBlockIsServedAndCachedForApksWithout() {
    // An eight-character channel in the JSON payload is returned, and other keys are ignored.
    assertEquals("Ab3dE6g8", readWith(apk(payload = """{"channel":"Ab3dE6g8","other":1}""")))
    // The value is also written to noBackupFilesDir so later reads can fall back to it.
    assertEquals("Ab3dE6g8", File(context.noBackupFilesDir, "distribution-channel").readText())
    // No signing block at all: the cached value answers.
    assertEquals("Ab3dE6g8", readWith(apk(payload = null)))
    // A malformed channel is no channel.
    assertEquals("Ab3dE6g8", readWith(apk(payload = """{"channel":"short"}""")))
  }

  private fun readWith(apk: File): Any? {
    context.applicationInfo.sourceDir = apk.path
    val engine = FlutterEngine(context)
    InstalledChannel(context).attach(engine.dartExecutor)
    val reply = DartSide.Reply()
    engine.dartExecutor.invokeMethod("photon/installed_channel", "read", null, reply)
    DartSide.awaitMain { reply.answered }
    return reply.value
  }

  /** An empty ZIP whose central directory is preceded by an APK Signing Block with one pair. */
  private fun apk(payload: String?): File {
    val out = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
    if (payload != null) {
      val value = payload.toByteArray()
      val pairs = 8 + 4 + value.size
      // Following the APK Signing Block layout, the leading size covers the pairs, the 8-byte
      // trailing size and the 16-byte magic. With a 10-byte payload, pairs is 22 and size is 46.
      val size = pairs + 24L
      // One pair: an 8-byte length covering the 4-byte id plus the value, then the id, then the
      // JSON bytes.
      out.putLong(size).putLong(4L + value.size).putInt(ChannelReader.WALLE_BLOCK_ID).put(value)
      out.putLong(size).put("APK Sig Block 42".toByteArray())
    }
    val centralDirectory = out.position()
    // The archive's final record has zero counts and sizes, and its central-directory offset is
    // this position, right after the block's magic, where a reader looking back finds the block.
    out.putInt(0x06054b50).putShort(0).putShort(0).putShort(0).putShort(0)
      .putInt(0).putInt(centralDirectory).putShort(0)
    // copyOf trims the 4096-byte buffer to what was written.
    return File.createTempFile("app", ".apk").apply { writeBytes(out.array().copyOf(out.position())) }
  }
}
