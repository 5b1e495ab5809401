/*
 * Wraps a blocking input stream so that each read first takes a byte permit from the support
 * object, reads no more than the permit grants, records the payload bytes and then settles the
 * permit with the bytes actually read. At most one permit is held at a time, in activePermit, and
 * close hands back any unsettled permit with zero bytes used. When acquire returns null, the read
 * goes straight to the stream and there is nothing to settle. A known body length caps each
 * request and ends the body without touching the stream.
 */
package com.dralera.background_downloader

import java.io.InputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Paces body bytes read from [inputStream], acquiring a permit before each read.
 */
internal class RateLimitedDownloadReader(
  private val inputStream: InputStream,
  private val support: DownloadPermitSupport,
  knownBodyLength: Long?,
) {
  private var activePermit: TransferBytePermit? = null
  /**
   * Null means the body length is unknown. It is reduced only by reads that return a positive
   * count, so reaching zero marks the known body as complete.
   */
  private var remainingBytes: Long? = knownBodyLength

  init {
    require(knownBodyLength == null || knownBodyLength >= 0)
  }

  suspend fun read(
    buffer: ByteArray,
    offset: Int = 0,
    length: Int = buffer.size,
  ): Int {
    require(offset >= 0)
    require(length >= 0)
    require(offset + length <= buffer.size)
    if (length == 0) return 0

    // Once a known length is used up, this reports end of stream (-1) without acquiring a permit
    // or reading.
    if (remainingBytes == 0L) return -1

    if (activePermit == null) {
      activePermit = support.acquire(nextRequestSize())
    }
    val permit = activePermit
    // Example: a 20000-byte buffer with an 8192-byte grant reads at most 8192 bytes, and a
    // 100-byte buffer reads at most 100.
    val requestedSize = minOf(length, permit?.grantedBytes ?: nextRequestSize())

    if (permit == null) {
      coroutineContext.ensureActive()
      val bytesRead = inputStream.read(buffer, offset, requestedSize)
      recordPayloadBytes(bytesRead)
      decrementRemaining(bytesRead)
      return bytesRead
    }

    var bodyReadStarted = false
    try {
      coroutineContext.ensureActive()
      bodyReadStarted = true
      val bytesRead = inputStream.read(buffer, offset, requestedSize)
      recordPayloadBytes(bytesRead)
      // An end-of-stream result (-1) or a zero-byte read settles the permit as 0 used.
      settle(permit, if (bytesRead > 0) bytesRead else 0)
      decrementRemaining(bytesRead)
      return bytesRead
    } catch (ex: Throwable) {
      if (activePermit === permit) {
        // If the stream read was attempted, the whole grant counts as used, since some bytes may
        // already have been consumed. A cancellation caught by ensureActive returns the grant with
        // 0 used.
        settle(permit, if (bodyReadStarted) permit.grantedBytes else 0)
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

  /**
   * Example: with 3000 bytes remaining this asks for 3000, and with an unknown length it asks for
   * 8192.
   */
  private fun nextRequestSize(): Int =
    minOf(8192L, remainingBytes ?: 8192L)
      .toInt()

  private fun decrementRemaining(bytesRead: Int) {
    if (bytesRead > 0) {
      remainingBytes = remainingBytes?.minus(bytesRead)
    }
  }

  private fun recordPayloadBytes(bytesRead: Int) {
    if (bytesRead > 0) {
      // Failures while recording are swallowed so they cannot fail a read that has already
      // succeeded.
      runCatching { support.recordPayloadBytes(bytesRead) }
    }
  }

  private suspend fun settle(permit: TransferBytePermit?, usedBytes: Int) {
    if (permit == null || activePermit !== permit) return
    activePermit = null
    // Settles even when the calling coroutine has been cancelled.
    withContext(NonCancellable) { support.finish(permit, usedBytes) }
  }
}
