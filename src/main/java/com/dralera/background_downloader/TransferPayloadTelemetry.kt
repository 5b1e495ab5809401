/*
 * Counts transfer payload bytes per bucket key under one lock, keeping a lifetime total and 100 ms
 * samples from the last 60 seconds. record adds to the newest sample or starts one, and snapshot
 * sums the retained samples for the 10 and 60 second windows.
 */
package com.dralera.background_downloader

/**
 * Byte-exact, metadata-only transfer telemetry. Only bucket keys, byte counts
 * and monotonic timestamps enter the structure; payload bytes are never stored.
 */
internal class TransferPayloadTelemetry(
    private val clock: MonotonicNanosClock = AndroidMonotonicNanosClock(),
) {
    /**
     * startNanos is aligned to a 100 ms boundary, and payloadBytes is mutable so bytes within the
     * same interval are added to one sample.
     */
    private data class PayloadSample(val startNanos: Long, var payloadBytes: Long)

    private class PayloadCounter {
        var totalPayloadBytes: Long = 0
        val samples = ArrayDeque<PayloadSample>()
    }

    private val lock = Any()
    /**
     * No code here removes entries, so a key keeps its counter and lifetime total after its
     * samples are pruned.
     */
    private val counters = LinkedHashMap<TransferRateBucketKey, PayloadCounter>()

    fun record(key: TransferRateBucketKey, payloadBytes: Int) {
        // Zero or negative counts are ignored, so they create neither a counter nor a sample.
        if (payloadBytes <= 0) return
        synchronized(lock) {
            val now = clock.nowNanos().coerceAtLeast(0)
            // Example: now 1_234_567_890 gives sampleStart 1_200_000_000.
            val sampleStart = now - now % SAMPLE_INTERVAL_NANOS
            val counter = counters.getOrPut(key) { PayloadCounter() }
            counter.totalPayloadBytes = counter.totalPayloadBytes.saturatedAdd(payloadBytes.toLong())
            // Pruning before appending keeps the deque to samples newer than 60 seconds.
            prune(counter, now)
            val current = counter.samples.lastOrNull()
            // Only the last sample is compared; with a non-decreasing clock the samples stay in
            // start order.
            if (current != null && current.startNanos == sampleStart) {
                current.payloadBytes = current.payloadBytes.saturatedAdd(payloadBytes.toLong())
            } else {
                counter.samples.addLast(PayloadSample(sampleStart, payloadBytes.toLong()))
            }
        }
    }

    fun snapshot(key: TransferRateBucketKey): TransferPayloadTelemetrySnapshot = synchronized(lock) {
        val now = clock.nowNanos().coerceAtLeast(0)
        val counter = counters[key]
            ?: return@synchronized TransferPayloadTelemetrySnapshot(key, 0L, 0L, 0L, 0.0, 0.0)
        prune(counter, now)
        var last10 = 0L
        var last60 = 0L
        val tenSecondsAgo = now - TEN_SECONDS_NANOS
        for (sample in counter.samples) {
            last60 = last60.saturatedAdd(sample.payloadBytes)
            // The strict comparison excludes a sample starting exactly 10 s ago: with now 20e9, a
            // sample at 10e9 is left out and one at 10.1e9 counted.
            if (sample.startNanos > tenSecondsAgo) last10 = last10.saturatedAdd(sample.payloadBytes)
        }
        TransferPayloadTelemetrySnapshot(
            key = key,
            totalPayloadBytes = counter.totalPayloadBytes,
            payloadBytesLast10Seconds = last10,
            payloadBytesLast60Seconds = last60,
            averageBytesPerSecond10 = last10 / 10.0,
            averageBytesPerSecond60 = last60 / 60.0,
        )
    }

    private fun prune(counter: PayloadCounter, now: Long) {
        val oldest = now - SIXTY_SECONDS_NANOS
        // Samples starting exactly 60 s before now are removed too.
        while (counter.samples.firstOrNull()?.startNanos?.let { it <= oldest } == true) {
            counter.samples.removeFirst()
        }
    }

    /**
     * Clamps at Long.MAX_VALUE; callers here pass only non-negative values.
     */
    private fun Long.saturatedAdd(other: Long): Long =
        if (Long.MAX_VALUE - this < other) Long.MAX_VALUE else this + other

    private companion object {
        const val SAMPLE_INTERVAL_NANOS = 100_000_000L
        const val TEN_SECONDS_NANOS = 10_000_000_000L
        const val SIXTY_SECONDS_NANOS = 60_000_000_000L
    }
}
