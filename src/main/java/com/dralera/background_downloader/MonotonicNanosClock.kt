package com.dralera.background_downloader

/** A clock that never goes backwards, in nanoseconds from an arbitrary origin. */
interface MonotonicNanosClock {
    fun nowNanos(): Long
}
