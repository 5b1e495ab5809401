/*
 * Records timing, byte and rate-limit counters for a single upload attempt, and writes each
 * notable moment as a one-line JSON object to a sink, which defaults to the Android info log.
 * Callers report the attempt's course through event, policy, the rate-wait and write hooks,
 * progress and sample. These hooks update shared mutable counters and the current phase. Each
 * emitted row is a snapshot of that state at a monotonic nanosecond time. Every public method runs
 * under the instance lock and discards any exception, so a tracing failure never reaches the
 * caller. The companion builds traces only for debuggable apps and upload tasks, hashes the task
 * ID, and keeps a registry of active traces keyed by rate scope.
 */
package com.dralera.background_downloader

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException

/**
 * Metrics for one upload attempt. Its phase timestamps are monotonic; its epoch field is
 * wall-clock time.
 *
 * Diagnostics are strictly best-effort: failures are swallowed locally.
 */
internal class UploadAttemptTrace(
    taskId: String,
    private val clockNanos: () -> Long = System::nanoTime,
    private val wallClockMillis: () -> Long = System::currentTimeMillis,
    private val sink: (String) -> Unit = {
        Log.i(TAG, it)
    },
    // Correlates rows from one native attempt; absent for external events.
    private val nativeRun: Long? = nextRun.incrementAndGet(),
) {
    // Computed once per trace, so every emitted row carries this short hash rather than the raw
    // task ID.
    private val transportTraceId = transportTrace(taskId)
    // Monotonic baseline for elapsedMs; it also seeds the phase and sample timers, so the first
    // SAMPLE row waits a full interval.
    private val startedAt = clockNanos()
    private var phase = UploadTracePhase.STARTING
    private var phaseStartedAt = startedAt
    // Non-null only while a rate wait is open; emit adds this running wait to rateWaitMs, so a row
    // written mid-wait already includes it.
    private var rateWaitStartedAt: Long? = null
    private var rateWaitNanos = 0L
    private var limitedAcquires = 0L
    private var unlimitedAcquires = 0L
    // These one-shot flags make FIRST_WRITE_STARTED and FIRST_WRITE_FINISHED appear at most once
    // per trace.
    private var firstWriteStarted = false
    private var firstWriteFinished = false
    private var writtenBytes = 0L
    private var writeCount = 0L
    private var ratePolicy: NativeRatePolicy? = null
    private var progressCallbacks = 0L
    // Stays null until a finite progress value arrives, and progressPermille is left out of rows
    // until then.
    private var progressPermille: Int? = null
    private var lastProgressAt: Long? = null
    private var lastSampleAt = startedAt

    fun event(
        event: UploadTraceEvent,
        nextPhase: UploadTracePhase? = null,
        status: TaskStatus? = null,
        httpStatus: Int? = null,
        stopped: Boolean? = null,
        stopReason: Int? = null,
        foreground: Boolean? = null,
        failure: Throwable? = null,
        cancelRequested: Boolean? = null,
        pauseRequested: Boolean? = null,
        source: UploadTraceSource? = null,
    ) = safely {
        val now = clockNanos()
        // The phase changes before emit, so the row shows the new phase with phaseElapsedMs of 0
        // at that moment.
        nextPhase?.let { setPhase(it, now) }
        emit(
            event = event,
            now = now,
            status = status,
            httpStatus = httpStatus,
            stopped = stopped,
            stopReason = stopReason,
            foreground = foreground,
            failure = failure?.let(::classify),
            cancelRequested = cancelRequested,
            pauseRequested = pauseRequested,
            source = source,
        )
    }

    fun policy(policy: NativeRatePolicy) = safely {
        // Only a policy that differs by equality emits POLICY_OBSERVED; repeated reports of the
        // same policy are ignored.
        if (ratePolicy == policy) {
            return@safely
        }
        ratePolicy = policy
        emit(UploadTraceEvent.POLICY_OBSERVED, clockNanos())
    }

    fun rateWaitStarted() = safely {
        val now = clockNanos()
        rateWaitStartedAt = now
        setPhase(UploadTracePhase.WAITING_RATE, now)
    }

    fun rateWaitFinished(limited: Boolean) = safely {
        val now = clockNanos()
        // A finish without a prior start adds no wait time but still counts an acquire below.
        rateWaitStartedAt?.let { rateWaitNanos += elapsed(it, now) }
        rateWaitStartedAt = null
        if (limited) {
            limitedAcquires++
        } else {
            unlimitedAcquires++
        }
        // Each finished wait moves the phase back to WRITING_BODY, whether or not the acquire was
        // limited.
        setPhase(UploadTracePhase.WRITING_BODY, now)
    }

    fun writeStarted() = safely {
        val now = clockNanos()
        setPhase(UploadTracePhase.WRITING_BODY, now)
        if (!firstWriteStarted) {
            firstWriteStarted = true
            emit(UploadTraceEvent.FIRST_WRITE_STARTED, now)
        }
    }

    fun writeFinished(bytes: Int) = safely {
        // Zero or negative counts are dropped, so they neither raise writeCount nor trigger
        // FIRST_WRITE_FINISHED.
        if (bytes <= 0) {
            return@safely
        }
        writtenBytes += bytes
        writeCount++
        if (!firstWriteFinished) {
            firstWriteFinished = true
            emit(UploadTraceEvent.FIRST_WRITE_FINISHED, clockNanos())
        }
    }

    fun progress(progress: Double) = safely {
        progressCallbacks++
        if (progress.isFinite()) {
            // For example, 0.4567 becomes 456, and 1.2 becomes 1200, clamped to 1000. A NaN or
            // infinite value keeps the previous permille but still counts the callback and
            // refreshes lastProgressAt.
            progressPermille = (progress * 1_000).toInt().coerceIn(0, 1_000)
        }
        lastProgressAt = clockNanos()
    }

    fun sample(
        stopped: Boolean,
        stopReason: Int?,
        foreground: Boolean,
        cancelRequested: Boolean,
        pauseRequested: Boolean,
    ) = safely {
        val now = clockNanos()
        // Limits SAMPLE rows to one per five seconds. With lastSampleAt at 0, a call at 4.9e9 ns
        // returns without emitting, while a call at 5.0e9 ns emits and resets the timer. A skipped
        // call changes nothing.
        if (elapsed(lastSampleAt, now) < SAMPLE_NANOS) {
            return@safely
        }
        lastSampleAt = now
        emit(
            event = UploadTraceEvent.SAMPLE,
            now = now,
            stopped = stopped,
            stopReason = stopReason,
            foreground = foreground,
            cancelRequested = cancelRequested,
            pauseRequested = pauseRequested,
        )
    }

    private fun setPhase(next: UploadTracePhase, now: Long) {
        // Keeping phaseStartedAt when the phase repeats lets phaseElapsedMs measure the whole
        // stay, for example across many writeStarted calls.
        if (phase == next) {
            return
        }
        phase = next
        phaseStartedAt = now
    }

    private fun emit(
        event: UploadTraceEvent,
        now: Long,
        status: TaskStatus? = null,
        httpStatus: Int? = null,
        stopped: Boolean? = null,
        stopReason: Int? = null,
        foreground: Boolean? = null,
        failure: UploadTraceFailure? = null,
        cancelRequested: Boolean? = null,
        pauseRequested: Boolean? = null,
        source: UploadTraceSource? = null,
    ) {
        // A wait still in progress is counted up to now without being folded into rateWaitNanos,
        // so emitting never alters the totals.
        val liveRateWait = rateWaitStartedAt?.let { elapsed(it, now) } ?: 0L
        // Builds the JSON text by hand. Optional keys appear only when their value is non-null.
        // Durations are whole milliseconds truncated by integer division, so 1_999_999 ns becomes
        // 1.
        sink(
            buildString {
                append("{\"version\":1,\"transportTrace\":\"").append(transportTraceId).append("\"")
                nativeRun?.let { append(",\"nativeRun\":").append(it) }
                append(",\"event\":\"").append(event.name).append("\"")
                append(",\"phase\":\"").append(phase.name).append("\"")
                // A wall clock reading below zero is written as 0.
                append(",\"observedAtEpochMs\":").append(wallClockMillis().coerceAtLeast(0L))
                append(",\"elapsedMs\":").append(elapsed(startedAt, now) / NANOS_PER_MS)
                append(",\"phaseElapsedMs\":")
                    .append(elapsed(phaseStartedAt, now) / NANOS_PER_MS)
                append(",\"writtenBytes\":").append(writtenBytes)
                append(",\"writeCount\":").append(writeCount)
                append(",\"rateWaitMs\":")
                    .append((rateWaitNanos + liveRateWait) / NANOS_PER_MS)
                append(",\"limitedAcquires\":").append(limitedAcquires)
                append(",\"unlimitedAcquires\":").append(unlimitedAcquires)
                ratePolicy?.let { policy ->
                    val mode = when (policy) {
                        is NativeRatePolicy.Limited -> "LIMITED"
                        is NativeRatePolicy.Unlimited -> "UNLIMITED"
                        is NativeRatePolicy.Revoked -> "REVOKED"
                        is NativeRatePolicy.Missing -> "MISSING"
                    }
                    append(",\"rateMode\":\"").append(mode).append("\"")
                    append(",\"ratePolicyRevision\":").append(policy.revision)
                    if (policy is NativeRatePolicy.Limited) {
                        append(",\"rateBytesPerSecond\":").append(policy.bytesPerSecond)
                    }
                }
                append(",\"progressCallbacks\":").append(progressCallbacks)
                progressPermille?.let { append(",\"progressPermille\":").append(it) }
                lastProgressAt?.let {
                    append(",\"sinceProgressMs\":").append(elapsed(it, now) / NANOS_PER_MS)
                }
                status?.let { append(",\"status\":\"").append(it.name).append("\"") }
                // Codes outside 100..599, such as 0 or -1, are left out instead of written.
                httpStatus?.takeIf { it in 100..599 }
                    ?.let { append(",\"httpStatus\":").append(it) }
                stopped?.let { append(",\"workerStopped\":").append(it) }
                stopReason?.let { append(",\"workerStopReason\":").append(it) }
                foreground?.let { append(",\"foregroundWorker\":").append(it) }
                failure?.let { append(",\"failure\":\"").append(it.name).append("\"") }
                cancelRequested?.let {
                    append(",\"cancelRequested\":").append(it)
                }
                pauseRequested?.let {
                    append(",\"pauseRequested\":").append(it)
                }
                source?.let { append(",\"source\":\"").append(it.name).append("\"") }
                append("}")
            })
    }

    private inline fun safely(block: () -> Unit) {
        // The lock serializes calls made from different threads on one trace, and runCatching
        // discards any exception from block. Because safely is inline, return@safely in the
        // callers ends only their lambda.
        synchronized(this) { runCatching(block) }
    }

    companion object {
        const val TAG = "TransferAttemptTrace"

        /**
         * A hashed correlation identifier. The raw task ID never appears in the diagnostic
         * or its sink message.
         */
        fun transportTrace(taskId: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest("photon-transfer-diagnostic-v1:$taskId".toByteArray(Charsets.UTF_8))
                .take(8)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /**
         * Returns null for non-debuggable apps, for non-upload tasks, or when anything throws.
         * External traces get no nativeRun, so their rows omit that key; the others take the next
         * counter value.
         */
        fun create(context: Context, task: Task, external: Boolean = false): UploadAttemptTrace? =
            runCatching {
                val debuggable =
                    (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                if (!debuggable || !task.isUploadTask()) {
                    return@runCatching null
                }
                UploadAttemptTrace(task.taskId, nativeRun = if (external) null else nextRun.incrementAndGet())
            }.getOrNull()

        /**
         * Emits a single event through a fresh debug-gated trace that carries no native run.
         */
        fun external(
            context: Context,
            task: Task,
            event: UploadTraceEvent,
            status: TaskStatus? = null,
            failure: Throwable? = null,
            source: UploadTraceSource? = null,
        ) {
            // Each call builds a new trace, so that single row shows near-zero elapsed times and
            // empty counters.
            create(context, task, external = true)?.event(
                event,
                status = status,
                failure = failure,
                source = source,
            )
        }

        // Process-local registry of active traces keyed by their rate scope.
        private val activeScopes = UploadTraceScopeRegistry()

        /**
         * Registers only when the trace, account ID and generation are all present. It returns the
         * registry's AutoCloseable, or null when registration is skipped or throws.
         */
        fun registerActive(task: Task, trace: UploadAttemptTrace?): AutoCloseable? = runCatching {
            val account = task.rateLimitAccountId
            val generation = task.rateLimitAccountGeneration
            if (trace == null || account == null || generation == null) {
                null
            } else {
                activeScopes.register(TransferRateScope(account, generation), trace)
            }
        }.getOrNull()

        fun scopeCancellationRequested(scope: TransferRateScope) {
            // Failures are discarded, so this notification never throws to the caller.
            runCatching { activeScopes.cancelRequested(scope) }
        }

        /**
         * Clamps to zero, so an inverted pair of readings never yields a negative duration.
         */
        private fun elapsed(start: Long, end: Long): Long = (end - start).coerceAtLeast(0L)

        /**
         * The first matching branch wins, so cancellation and the socket and TLS types get their
         * labels before the generic IOException fallback.
         */
        private fun classify(error: Throwable): UploadTraceFailure =
            when (error) {
                is CancellationException -> UploadTraceFailure.CANCELED
                is SocketTimeoutException -> UploadTraceFailure.SOCKET_TIMEOUT
                // SSLException is an IOException, so this precedes the generic IO check.
                is SSLException -> UploadTraceFailure.TLS
                is SocketException -> UploadTraceFailure.SOCKET
                // Known rate-policy codes get dedicated labels.
                is RateLimitedTransferFailure -> when (error.code) {
                    "RATE_POLICY_NOT_READY" -> UploadTraceFailure.RATE_POLICY_NOT_READY
                    "RATE_POLICY_SCOPE_REVOKED" -> UploadTraceFailure.RATE_SCOPE_REVOKED
                    else -> UploadTraceFailure.RATE_OTHER
                }
                is UploadSourceException -> UploadTraceFailure.SOURCE
                is IOException -> UploadTraceFailure.IO
                else -> UploadTraceFailure.OTHER
            }

        /**
         * Shared across all traces in the process; incrementAndGet makes the first run 1.
         */
        private val nextRun = AtomicLong()
        private const val NANOS_PER_MS = 1_000_000L
        /**
         * Five seconds in nanoseconds, the minimum spacing between SAMPLE rows.
         */
        private const val SAMPLE_NANOS = 5_000_000_000L
    }
}
