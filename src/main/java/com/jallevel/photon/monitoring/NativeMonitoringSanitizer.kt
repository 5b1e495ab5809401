/*
 * Rewrites a Sentry event in place so that only a bounded set of fields survives, and returns the
 * same event or null. Personal and free-form fields are nulled, the message is summarized, and
 * exceptions, threads, stack frames and debug images are cut to fixed counts. Remaining names go
 * through safeSymbol and file names through safeCodeFile, which keep a value only when it matches
 * a strict pattern and return null otherwise.
 */
package com.jallevel.photon.monitoring

import io.sentry.SentryEvent
import io.sentry.protocol.Message
import io.sentry.protocol.SentryStackTrace

/// Strips Sentry events down to an allowlist of fields.
internal object NativeMonitoringSanitizer {
    fun sanitize(event: SentryEvent): SentryEvent? {
        // Any exception while rewriting yields null, and the beforeSend callback in
        // NativeMonitoringRuntime then drops the event.
        return try {
            event.user = null
            event.request = null
            event.extras = null
            event.breadcrumbs = null
            event.tags = null
            event.contexts.clear()
            val originalMessage = event.message
            // A top-level message is kept, as a summary of its formatted or raw text, only for
            // events with no exceptions; otherwise the exception values carry the text.
            event.message = if (event.exceptions.isNullOrEmpty()) Message().apply {
                formatted = NativeErrorMessageSummary.summarize(
                    originalMessage?.formatted ?: originalMessage?.message
                )
            } else null
            event.throwable = null
            event.serverName = null
            event.transaction = null
            event.logger = null
            event.fingerprints = null
            event.setModules(null)
            event.unknown = null

            // Only the first 8 exceptions are cleaned, and the list is cut to the same 8 below, so
            // no uncleaned exception is left.
            event.exceptions?.take(8)?.forEach { exception ->
                exception.value = NativeErrorMessageSummary.summarize(
                    exception.value,
                    exception.type
                )
                // A type rejected by safeSymbol is replaced rather than removed; for example, a
                // type containing '/' becomes CapturedException.
                exception.type = safeSymbol(exception.type) ?: "CapturedException"
                exception.module = safeSymbol(exception.module)
                exception.unknown = null
                exception.mechanism?.let {
                    it.type = safeSymbol(it.type) ?: "generic"
                    it.description = null
                    it.helpLink = null
                    it.data = null
                    it.meta = null
                    it.unknown = null
                }
                cleanStack(exception.stacktrace)
            }
            event.exceptions = event.exceptions?.take(8)
            event.threads?.take(16)?.forEach {
                it.name = null
                it.heldLocks = null
                it.state = safeSymbol(it.state)
                it.unknown = null
                cleanStack(it.stacktrace)
            }
            event.threads = event.threads?.take(16)
            event.debugMeta?.apply {
                unknown = null
                images = images?.take(64)?.onEach {
                    it.codeFile = safeCodeFile(it.codeFile)
                    it.debugFile = null
                    it.unknown = null
                }
            }
            event
        } catch (_: Exception) {
            null
        }
    }

    private fun cleanStack(stack: SentryStackTrace?) {
        if (stack == null) return
        stack.registers = null
        stack.unknown = null
        // The last 80 frames are kept, and every frame loses its paths, source lines and
        // variables.
        stack.frames = stack.frames?.takeLast(80)?.onEach {
            it.absPath = null
            it.filename = safeCodeFile(it.filename)
            it.function = safeSymbol(it.function)
            it.module = safeSymbol(it.module)
            it.`package` = safeSymbol(it.`package`)
            it.rawFunction = null
            it.symbol = safeSymbol(it.symbol)
            it.contextLine = null
            it.preContext = null
            it.postContext = null
            it.vars = null
            it.lock = null
            it.unknown = null
        }
    }

    /**
     * Accepts up to 256 characters from a fixed set; for example, com.app.Foo$Bar.<init> passes
     * while /data/app/x fails on '/'. An empty string fails because at least one character is
     * required.
     */
    private fun safeSymbol(value: String?): String? {
        return value?.takeIf {
            it.length <= 256 && it.matches(Regex("^[A-Za-z0-9_.$<>+() ,:\\[\\]-]+$"))
        }
    }

    private fun safeCodeFile(value: String?): String? {
        // Backslashes become slashes and only the last path segment is kept, so C:\src\main.dart
        // becomes main.dart and passes, while lib/app.py becomes app.py and fails on its
        // extension.
        val name = value?.replace('\\', '/')?.substringAfterLast('/') ?: return null
        return name.takeIf {
            it.length <= 256 && it.matches(
                Regex("^[A-Za-z0-9_.-]+\\.(dart|kt|java|c|cc|cpp|h|hpp|so|dylib)$")
            )
        }
    }
}
