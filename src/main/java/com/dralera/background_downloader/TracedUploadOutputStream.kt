/*
 * Wraps an upload OutputStream and reports each write, flush and close to the upload trace as a
 * start and finish pair, with flush and close also moving the trace to a new phase. Any throwable
 * from the wrapped stream is reported as an EXCEPTION event and then rethrown unchanged.
 */
package com.dralera.background_downloader

import java.io.OutputStream

/** Delegating stream wrapper that submits metadata-only upload observations. */
internal class TracedUploadOutputStream(
	private val delegate: OutputStream,
	private val trace: UploadAttemptTrace
) : OutputStream() {

	override fun write(value: Int) {
		trace.writeStarted()
		observeFailure {
			delegate.write(value)
		}
		trace.writeFinished(1)
	}

	override fun write(bytes: ByteArray, offset: Int, length: Int) {
		trace.writeStarted()
		observeFailure {
			delegate.write(bytes, offset, length)
		}
		trace.writeFinished(length)
	}

	override fun flush() {
		trace.event(UploadTraceEvent.FLUSH_STARTED, nextPhase = UploadTracePhase.FLUSHING_BODY)
		observeFailure {
			delegate.flush()
		}
		trace.event(UploadTraceEvent.FLUSH_FINISHED)
	}

	override fun close() {
		trace.event(UploadTraceEvent.CLOSE_STARTED, nextPhase = UploadTracePhase.CLOSING_BODY)
		observeFailure {
			delegate.close()
		}
		trace.event(UploadTraceEvent.CLOSE_FINISHED)
	}

	/**
	 * When the operation throws, the rethrow skips the caller's finish call, so a failed write,
	 * flush or close leaves a start event followed only by EXCEPTION.
	 */
	private inline fun observeFailure(operation: () -> Unit) {
		try {
			operation()
		} catch (throwable: Throwable) {
			trace.event(UploadTraceEvent.EXCEPTION, failure = throwable)
			throw throwable
		}
	}
}
