/*
 * Supplies monotonic nanosecond readings, by default from SystemClock.elapsedRealtimeNanos,
 * through a replaceable source function.
 */
package com.dralera.background_downloader

import android.os.SystemClock

class AndroidMonotonicNanosClock(
    private val elapsedRealtimeNanos: () -> Long = { SystemClock.elapsedRealtimeNanos() },
) : MonotonicNanosClock {
    override fun nowNanos(): Long = elapsedRealtimeNanos()
}
