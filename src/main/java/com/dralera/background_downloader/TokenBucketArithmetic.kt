package com.dralera.background_downloader

import java.math.BigInteger

internal val BIG_NANOS_PER_SECOND: BigInteger = BigInteger.valueOf(1_000_000_000L)

private val BIG_LONG_MAX: BigInteger = BigInteger.valueOf(Long.MAX_VALUE)

/** Adds without wrapping: a sum past Long.MAX_VALUE gives Long.MAX_VALUE. */
internal fun saturatedAdd(value: Long, added: Int): Long =
    if (added > 0 && Long.MAX_VALUE - value < added) Long.MAX_VALUE else value + added

/** Ceiling of numerator / denominator for positive operands, capped at Long.MAX_VALUE. */
internal fun divideCeilSaturated(numerator: BigInteger, denominator: BigInteger): Long {
    val quotient = numerator.add(denominator).subtract(BigInteger.ONE).divide(denominator)
    return quotient.min(BIG_LONG_MAX).toLong()
}
