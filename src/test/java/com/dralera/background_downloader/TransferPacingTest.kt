/*
 * Checks that rate-limited download reads and upload writes keep to a per-account byte rate under
 * Robolectric, with the device clock pushed forward by the test itself, and that lifting or
 * revoking a policy takes effect at once. Before each test the process registry is emptied, then a
 * policy of 64 KiB per second in both directions at revision 4 is applied over the plugin channel,
 * with telemetry logged every second. The paced tests compare clock time against bytes moved. The
 * other tests hold the clock still, so whether an acquire waits is decided by the bucket alone.
 */
package com.dralera.background_downloader

import android.os.SystemClock
import com.jallevel.photon.DartSide
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class TransferPacingTest {
    private val scope = TransferRateScope("account-7", 1)
    private val rate = 64 * 1024L // the bucket holds one second of it

    @Before
    fun applyPolicy() {
        // The registry is dropped first, so the policy below lands in a new registry and not in
        // one left over from an earlier test.
        forgetProcessRegistry()
        val telemetry = mapOf("enabled" to true, "intervalMillis" to 1_000)
        assertNull(callDownloader("configureTransferRateTelemetryLog", telemetry).errorCode)
        assertNull(callDownloader("applyTransferRatePolicy", policy(scope, 4, rate, rate)).errorCode)
    }

    /**
     * The task id is the type followed by "-1", under the test's account and generation.
     */
    private fun task(type: String) = Task("$type-1", type, scope.accountId, scope.accountGeneration, 4)

    /**
     * Runs [transfer] off the main thread while the device clock that the buckets read moves on
     * (faster than real time); returns how far that clock moved, in seconds.
     */
    private fun paced(transfer: suspend () -> Unit): Double {
        // Each loop sleeps 2 ms of real time and moves the device clock 6 ms, so the clock runs
        // about three times faster than real time while the transfer runs.
        val start = SystemClock.elapsedRealtimeNanos()
        val job = CoroutineScope(Dispatchers.IO).async { transfer() }
        while (!job.isCompleted) {
            Thread.sleep(2)
            ShadowSystemClock.advanceBy(Duration.ofMillis(6))
        }
        // Awaiting the finished job rethrows any failure from the transfer on the test thread.
        runBlocking { job.await() }
        return (SystemClock.elapsedRealtimeNanos() - start) / 1e9
    }

    /** Bytes past the full bucket, per second of clock, against the rate: at most 1. */
    private fun rateRatio(bytes: Int, seconds: Double) = (bytes - rate) / seconds / rate

    @Test
    fun downloadReaderDeliversEveryByteNoFasterThanTheRate() {
        // 160 KiB is 163,840 bytes. After the 65,536 bytes the full bucket lets through at once,
        // 98,304 remain, so at 65,536 per second the clock must move at least 1.5 s for the ratio
        // to stay at or below 1.
        val body = Random(1).nextBytes(160 * 1024)
        val received = ByteArrayOutputStream()
        val seconds = paced {
            val support = RateLimitedTransferSupport.prepare(DartSide.application, task("DownloadTask"))
            val reader = RateLimitedDownloadReader(ByteArrayInputStream(body), support, body.size.toLong())
            val buffer = ByteArray(16 * 1024)
            while (true) {
                // A negative count means end of stream and ends the loop.
                val count = reader.read(buffer)
                if (count < 0) break
                received.write(buffer, 0, count)
            }
            reader.close()
            support.cleanup()
        }

        assertArrayEquals(body, received.toByteArray())
        val ratio = rateRatio(body.size, seconds)
        assertTrue("ratio $ratio", ratio <= 1.0)
        // Waits until a download-direction telemetry line has been logged. The first line must
        // name generation 1, revision 4 and the 65,536 target applied in the setup.
        DartSide.awaitMain {
            ShadowLog.getLogsForTag("TransferRateTelemetry").any { "direction=download" in it.msg }
        }
        val line = ShadowLog.getLogsForTag("TransferRateTelemetry").first().msg
        assertTrue(line, "generation=1 revision=4 policy=target targetBytesPerSecond=65536" in line)
    }

    @Test
    fun uploadWriterPacesWritesOverEightKibAndTracesThem() {
        // 96 KiB is 98,304 bytes, 32,768 past the bucket, so the clock must move at least 0.5 s.
        val body = Random(2).nextBytes(96 * 1024)
        val sent = ByteArrayOutputStream()
        val traceLines = CopyOnWriteArrayList<String>()
        val seconds = paced {
            val support = RateLimitedTransferSupport.prepare(DartSide.application, task("UploadTask"))
            val trace = UploadAttemptTrace("UploadTask-1", sink = { traceLines += it })
            support.uploadTrace = trace
            val writer = RateLimitedUploadWriter(TracedUploadOutputStream(sent, trace), support, trace)
            // Four writes of 24 KiB, at offsets 0, 24, 48 and 72 KiB.
            for (offset in body.indices step 24 * 1024) writer.write(body, offset, 24 * 1024)
            writer.close()
            support.cleanup()
            trace.event(UploadTraceEvent.BODY_EOF, UploadTracePhase.BODY_FINISHED)
        }

        assertArrayEquals(body, sent.toByteArray())
        val ratio = rateRatio(body.size, seconds)
        assertTrue("ratio $ratio", ratio <= 1.0)
        val eof = traceLines.last()
        // The last trace line must report all 98,304 bytes and 12 limited acquires. Since 98,304 /
        // 8,192 = 12, each 24 KiB write is expected to be taken as three 8 KiB acquires.
        for (field in listOf("\"event\":\"BODY_EOF\"", "\"writtenBytes\":98304", "\"limitedAcquires\":12", "\"rateMode\":\"LIMITED\"")) {
            assertTrue(eof, field in eof)
        }
    }

    @Test
    fun liftingALimitWhileAPermitIsHeldLeavesTheNextTransferUnpaced() {
        val holder = runBlocking { RateLimitedTransferSupport.prepare(DartSide.application, task("UploadTask")) }
        // The holder keeps an 8 KiB permit from revision 4 while revision 5 lifts the upload limit
        // (null) and leaves download at the rate.
        val permit = runBlocking { holder.acquire(8_192) }
        assertNull(callDownloader("applyTransferRatePolicy", policy(scope, 5, null, rate)).errorCode)

        val next = runBlocking { RateLimitedTransferSupport.prepare(DartSide.application, task("UploadTask")) }
        // No permit, however many bytes, while the clock stands still: the upload is unpaced.
        assertNull(runBlocking { next.acquire(4 * rate.toInt()) })
        // The permit is released only after the check, which shows that the new transfer did not
        // wait on it.
        runBlocking { holder.finish(permit, 8_192) }
    }

    @Test
    fun revokedScopeFailsWaitingAndNewTransfers() {
        // Eight acquires of 8,192 bytes add up to exactly the 65,536-byte bucket.
        val support = runBlocking { RateLimitedTransferSupport.prepare(DartSide.application, task("DownloadTask")) }
        // The clock stands still, so once the full bucket is spent the next acquire waits.
        runBlocking { repeat(8) { support.finish(support.acquire(8_192), 8_192) } }
        val waiting = CoroutineScope(Dispatchers.IO).async { support.acquire(8_192) }
        val registry = TransferRateLimiterRegistry.getInstance(DartSide.application)
        val key = TransferRateBucketKey(scope, TransferRateDirection.DOWNLOAD)
        // Waits until the download bucket reports one waiter, so the revoke meets an acquire that
        // is already queued.
        DartSide.awaitMain { runBlocking { registry.slotSnapshot(key)?.waiterCount == 1 } }

        // The revoke carries revision 5, above the revision 4 applied in the setup.
        val revoke = mapOf("accountId" to scope.accountId, "accountGeneration" to 1, "revision" to 5)
        assertNull(callDownloader("revokeTransferRatePolicy", revoke).errorCode)

        // The queued acquire fails with SCOPE_REVOKED, and preparing a new transfer in the same
        // scope fails with the same code.
        val waited = runCatching { runBlocking { waiting.await() } }.exceptionOrNull()
        assertEquals(RateLimitedTransferSupport.SCOPE_REVOKED, (waited as RateLimitedTransferFailure).code)
        val fresh = runCatching {
            runBlocking { RateLimitedTransferSupport.prepare(DartSide.application, task("UploadTask")) }
        }.exceptionOrNull()
        assertEquals(RateLimitedTransferSupport.SCOPE_REVOKED, (fresh as RateLimitedTransferFailure).code)
    }
}
