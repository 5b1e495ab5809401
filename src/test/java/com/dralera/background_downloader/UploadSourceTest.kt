/*
 * Tests the upload source helpers against real files in the Robolectric app's cache directory:
 * inspecting, opening, reading ranges, hashing and probing the media format. Failures come back as
 * UploadSourceException with a string code. Codes are checked for a file that is missing and for a
 * file that shrank after it was opened.
 */
package com.dralera.background_downloader

import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class UploadSourceTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Writes the bytes to the named file in the cache directory, replacing any earlier content.
     */
    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun fileSourceIsInspectedOpenedRangedAndHashed() {
        val bytes = "0123456789abcdef".toByteArray()
        val source = file("upload.bin", bytes)
        val uri = Uri.fromFile(source)

        val info = inspectUploadSource(context, uri)
        // The 16-byte file reports its name, size 16 and its file-system modification time.
        assertEquals(UploadSourceInfo("upload.bin", 16, source.lastModified(), true), info)
        openUploadSource(context, uri).use { opened ->
            assertArrayEquals("4567".toByteArray(), readUploadFormatRange(opened, 4, 4))
            // Starting at 10 with a null length resolves to the rest of the file, 16 − 10 = 6
            // bytes, which is "abcdef".
            val range = resolveUploadSourceRange(info.size, 10, null)
            assertEquals(UploadSourceRange(10, 6), range)
            val ranged = openExactSourceRange(opened.input, range.offset, range.length).readBytes()
            assertArrayEquals("abcdef".toByteArray(), ranged)
        }
        // Lowercase hex SHA-256, two digits per byte.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(digest, computeUploadSourceSha256(context, uri))
    }

    @Test
    fun missingFileIsLocalFileMissingForInspectAndHash() {
        val uri = Uri.fromFile(File(context.cacheDir, "gone.bin"))
        val inspect = assertThrows(UploadSourceException::class.java) { inspectUploadSource(context, uri) }
        val hash = assertThrows(UploadSourceException::class.java) { computeUploadSourceSha256(context, uri) }
        assertEquals(listOf("LOCAL_FILE_MISSING", "LOCAL_FILE_MISSING"), listOf(inspect.code, hash.code))
    }

    /**
     * Uses Robolectric's native graphics mode for the probe. A PNG should yield its mime type, and
     * plain text should yield a null imageMime.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun formatProbeReadsTheImageMime() {
        val png = file("probe.png", Base64.getDecoder().decode(PNG_3X2))
        openUploadSource(context, Uri.fromFile(png)).use { opened ->
            assertEquals(mapOf("imageMime" to "image/png"), probeUploadMediaFormat(opened, video = false))
        }
        openUploadSource(context, Uri.fromFile(file("probe.txt", "not an image".toByteArray()))).use { opened ->
            assertEquals(mapOf("imageMime" to null), probeUploadMediaFormat(opened, video = false))
        }
    }

    @Test
    fun formatProbeOfAFileThatShrankAfterOpeningReportsItChanged() {
        val png = file("pixels.png", Base64.getDecoder().decode(PNG_3X2))
        openUploadSource(context, Uri.fromFile(png)).use { opened ->
            RandomAccessFile(png, "rw").use { it.setLength(10) }
            val error = assertThrows(UploadSourceException::class.java) { probeUploadMediaFormat(opened, video = false) }
            assertEquals("LOCAL_FILE_CHANGED", error.code)
        }
    }

    /**
     * Base64 image bytes, decoded into the files used by the probe tests.
     */
    private companion object {
        const val PNG_3X2 =
            "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEUlEQVR4nGP4z8AAQQwwxn8AO9gF+zlNlqUAAAAASUVORK5CYII="
    }
}
