package com.dralera.background_downloader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Runs a bucket's wake-up after a delay; cancelling the returned job drops the wake-up. */
internal interface LazyTokenBucketScheduler {
    /** Shorter delays are raised to this. */
    val minimumDelayNanos: Long

    fun schedule(delayNanos: Long, block: suspend () -> Unit): Job
}

/** Schedules on a coroutine scope; delay() counts in whole milliseconds, so delays round up. */
internal class CoroutineLazyTokenBucketScheduler(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : LazyTokenBucketScheduler {
    override val minimumDelayNanos: Long = NANOS_PER_MILLISECOND

    override fun schedule(delayNanos: Long, block: suspend () -> Unit): Job =
        scope.launch {
            delay(divideCeilSaturated(delayNanos.toBigInteger(), NANOS_PER_MILLISECOND.toBigInteger()))
            block()
        }

    private companion object {
        const val NANOS_PER_MILLISECOND = 1_000_000L
    }
}
