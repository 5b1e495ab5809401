/*
 * Wraps an output stream so that each write first acquires a permit for exactly its length,
 * writes, records the payload and then settles the permit with that length. Writes longer than 8
 * KiB are split by recursion into chunks of at most 8 KiB. The optional trace brackets each permit
 * wait and records whether a permit was granted. A null permit means the write goes straight to
 * the stream with nothing to settle.
 */
package com.dralera.background_downloader

import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Paces upload-body bytes immediately before every write into [outputStream].
 */
internal class RateLimitedUploadWriter(
  private val outputStream: OutputStream,
  private val support: UploadPermitSupport,
  private val trace: UploadAttemptTrace? = null,
) {
  private var activePermit: TransferBytePermit? = null

  suspend fun write(buffer: ByteArray, offset: Int, length: Int) {
    require(offset >= 0)
    require(length >= 0)
    require(offset + length <= buffer.size)
    if (length == 0) return
    // Only one permit may be held, so a write that overlaps another write in progress fails here.
    check(activePermit == null) { "upload permit is already active" }
    // The bucket grants at most 8 KiB at a time, so a longer write is paced chunk by chunk.
    if (length > MAX_PERMIT_BYTES) {
      // Example: a 20000-byte write becomes recursive writes of 8192, 8192 and 3616 bytes.
      var written = 0
      while (written < length) {
        val chunk = minOf(MAX_PERMIT_BYTES, length - written)
        write(buffer, offset + written, chunk)
        written += chunk
      }
      return
    }

    trace?.rateWaitStarted()
    val permit = support.acquire(length)
    trace?.rateWaitFinished(permit != null)
    activePermit = permit
    if (permit == null) {
      coroutineContext.ensureActive()
      outputStream.write(buffer, offset, length)
      recordPayloadBytes(length)
      return
    }

    var writeStarted = false
    try {
      coroutineContext.ensureActive()
      writeStarted = true
      outputStream.write(buffer, offset, length)
      recordPayloadBytes(length)
      settle(permit, length)
    } catch (ex: Throwable) {
      if (activePermit === permit) {
        // After the write has started, the full length counts as used, because the stream may
        // already have taken the bytes.
        settle(permit, if (writeStarted) length else 0)
      }
      throw ex
    }
  }

  /**
   * Releases any still-active permit without using any of its bytes.
   */
  suspend fun close() {
    settle(activePermit, 0)
  }

  private suspend fun settle(permit: TransferBytePermit?, usedBytes: Int) {
    // The identity check makes settling happen at most once per permit. NonCancellable lets finish
    // run even in a cancelled coroutine.
    if (permit == null || activePermit !== permit) return
    activePermit = null
    withContext(NonCancellable) { support.finish(permit, usedBytes) }
  }

  private fun recordPayloadBytes(payloadBytes: Int) {
    // Recording failures are swallowed so they do not fail a write that has already completed.
    runCatching { support.recordPayloadBytes(payloadBytes) }
  }

  private companion object {
    const val MAX_PERMIT_BYTES = 8 * 1024
  }
}
