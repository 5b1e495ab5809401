/*
 * Reduces an error message, optionally with its exception type name, to one short summary string.
 * Every string it can return is a member of canonical. summarize first screens the raw value, then
 * summarizeBounded tries four rules in turn: an exact canonical match, an exact fixedStates match,
 * the first regex in patterns that matches, and finally a lookup on the type name. Anything that
 * fails or matches nothing becomes FALLBACK.
 */
package com.jallevel.photon.monitoring

internal object NativeErrorMessageSummary {
    /**
     * Returned whenever no rule recognizes the message. It is also in canonical, so passing it
     * back in returns it unchanged.
     */
    const val FALLBACK = "Exception details omitted; inspect stack trace"

    /**
     * Messages already in this set pass through unchanged, so summarizing a summary returns the
     * same summary. Every value produced by fixedStates, patterns and the type table is also in
     * this set.
     */
    private val canonical = setOf(
        FALLBACK,
        "Null check operator used on a null value",
        "Null reference access",
        "Index out of range",
        "Invalid value range",
        "Type mismatch: incompatible runtime types",
        "Operation timed out",
        "DNS lookup failed",
        "Connection refused",
        "Connection reset by peer",
        "Certificate verification failed",
        "File not found",
        "File access denied",
        "Input parsing failed: unexpected character",
        "Input parsing failed: invalid number",
        "Input parsing failed: invalid format",
        "Layout overflow",
        "Layout has unbounded constraints",
        "Membership identity refresh failed",
        "Membership entitlements refresh failed",
        "Monitoring storage is closed",
        "Monitoring configuration is disabled"
    )

    /**
     * Whole-message, case-sensitive lookups. For example, "Bad state: membership benefits refresh
     * failed" becomes "Membership entitlements refresh failed", but the same text with anything
     * appended misses here.
     */
    private val fixedStates = mapOf(
        "Bad state: membership identity refresh failed" to
            "Membership identity refresh failed",
        "Bad state: membership benefits refresh failed" to
            "Membership entitlements refresh failed",
        "Bad state: Monitoring outbox is closed" to
            "Monitoring storage is closed",
        "Bad state: Monitoring configuration is disabled" to
            "Monitoring configuration is disabled"
    )

    /**
     * Matches a single line made of a path followed by " (No such file or directory)", such as
     * "/data/a.db (No such file or directory)". It is consulted only for FileNotFoundException
     * type names.
     */
    private val nativeMissingFile = Regex(
        "^[^\\r\\n]+ \\(No such file or directory\\)$"
    )

    /**
     * The same single-line shape as nativeMissingFile, but ending in " (Permission denied)". It is
     * also used only for FileNotFoundException type names.
     */
    private val nativeDeniedFile = Regex(
        "^[^\\r\\n]+ \\(Permission denied\\)$"
    )

    /**
     * The first matching pattern wins, so the specific FormatException patterns must stay ahead of
     * the bare "^FormatException:" catch-all. Each pattern is anchored at the start. Many end in
     * end-of-input or a line break, so only the first line has to fit and any trailing stack text
     * is ignored. For example, "SocketException: Connection refused (OS Error...)" matches, but
     * "Connection refusedX" does not. "TimeoutException after 0:00:10.000000: Future not
     * completed" maps to "Operation timed out".
     */
    private val patterns = listOf(
        Regex(
            "^Null check operator used on a null value(?:$|[\\r\\n])"
        ) to "Null check operator used on a null value",
        Regex(
            "^RangeError \\((?:index|length)\\): " +
                "(?:Index out of range:|Invalid value: " +
                "(?:Not in inclusive range |Only valid value is |" +
                "Valid value range is empty:|Not in range ))"
        ) to "Index out of range",
        Regex(
            "^RangeError(?: \\((?:start|end|value|min|max)\\))?: " +
                "Invalid value: " +
                "(?:Not in inclusive range |Only valid value is |" +
                "Valid value range is empty:|Not in range )"
        ) to "Invalid value range",
        Regex(
            "^type '[^'\\r\\n]{1,256}' is not a subtype of type " +
                "'[^'\\r\\n]{1,256}'(?:$| in type cast(?:$|[\\r\\n])" +
                "| of '[^'\\r\\n]{1,256}'(?:$|[\\r\\n]))"
        ) to "Type mismatch: incompatible runtime types",
        Regex(
            "^TimeoutException(?::| after \\d{1,4}:\\d{2}:\\d{2}" +
                "(?:\\.\\d{1,6})?:)"
        ) to "Operation timed out",
        Regex("^SocketException: Failed host lookup:") to
            "DNS lookup failed",
        Regex("^SocketException: Connection refused(?:$|[ (\\r\\n])") to
            "Connection refused",
        Regex(
            "^SocketException: Connection reset by peer(?:$|[ (\\r\\n])"
        ) to "Connection reset by peer",
        Regex(
            "^HandshakeException: Handshake error in client \\(" +
                "OS Error:\\s*CERTIFICATE_VERIFY_FAILED:"
        ) to "Certificate verification failed",
        Regex(
            "^(?:FileSystemException|PathNotFoundException|" +
                "PathAccessException): (?:Cannot open file|" +
                "Cannot create file|Cannot delete file|" +
                "Cannot rename file|Cannot copy file|" +
                "Cannot open directory|Directory listing failed|" +
                "Creation failed|Deletion failed), path = " +
                "'[^'\\r\\n]*' \\(OS Error: No such file or " +
                "directory, errno = 2\\)(?:$|[\\r\\n])"
        ) to "File not found",
        Regex(
            "^(?:FileSystemException|PathNotFoundException|" +
                "PathAccessException): (?:Cannot open file|" +
                "Cannot create file|Cannot delete file|" +
                "Cannot rename file|Cannot copy file|" +
                "Cannot open directory|Directory listing failed|" +
                "Creation failed|Deletion failed), path = " +
                "'[^'\\r\\n]*' \\(OS Error: Permission denied, " +
                "errno = 13\\)(?:$|[\\r\\n])"
        ) to "File access denied",
        Regex(
            "^FormatException: Unexpected character(?:$|[ (\\r\\n])"
        ) to "Input parsing failed: unexpected character",
        Regex(
            "^FormatException: (?:Invalid radix-\\d{1,2} number|" +
                "Invalid double)(?:$|[ (\\r\\n])"
        ) to "Input parsing failed: invalid number",
        Regex("^FormatException:") to
            "Input parsing failed: invalid format",
        Regex(
            "^A RenderFlex overflowed by \\d+(?:\\.\\d+)? pixels " +
                "on the (?:left|right|top|bottom)\\.(?:$|[\\r\\n])"
        ) to "Layout overflow",
        Regex(
            "^(?:(?:Vertical viewport was given unbounded height|" +
                "Horizontal viewport was given unbounded width)|" +
                "BoxConstraints forces an infinite (?:width|height)|" +
                "RenderFlex children have non-zero flex but incoming " +
                "(?:height|width) constraints are unbounded)\\." +
                "(?:$|[\\r\\n])"
        ) to "Layout has unbounded constraints"
    )

    /**
     * type is only consulted when no message rule matches. Non-String values (such as the Int 42),
     * null, blank text, "[redacted]" and messages over 4096 characters go straight to FALLBACK,
     * which also bounds the text the regexes scan.
     */
    fun summarize(value: Any?, type: String? = null): String {
        return try {
            val message = value as? String
            if (
                message == null ||
                message.length > 4096 ||
                message.isBlank() ||
                message == "[redacted]"
            ) {
                return FALLBACK
            }
            // A summary longer than 256 characters is replaced by FALLBACK.
            summarizeBounded(message, type)?.takeIf {
                it.length <= 256
            } ?: FALLBACK
        } catch (_: Exception) {
            FALLBACK
        }
    }

    /**
     * Message rules take precedence over the type. A ClassCastException whose message is exactly
     * "Connection refused" returns "Connection refused", because the canonical check runs first.
     */
    private fun summarizeBounded(message: String, type: String?): String {
        if (message in canonical) {
            return message
        }
        fixedStates[message]?.let { return it }
        patterns.firstOrNull { (pattern, _) ->
            pattern.containsMatchIn(message)
        }?.let { return it.second }
        // Both simple and fully qualified names are accepted, and an unknown or null type gives
        // FALLBACK. ConnectException and SocketException also require an exact message: for
        // example, SocketException with "Connection reset" becomes "Connection reset by peer",
        // while "Broken pipe" falls back.
        return when (type) {
            "ClassCastException",
            "java.lang.ClassCastException" ->
                "Type mismatch: incompatible runtime types"
            "KotlinNullPointerException",
            "NullPointerException",
            "kotlin.KotlinNullPointerException",
            "java.lang.NullPointerException" ->
                "Null reference access"
            "IndexOutOfBoundsException",
            "StringIndexOutOfBoundsException",
            "ArrayIndexOutOfBoundsException",
            "NSRangeException",
            "java.lang.IndexOutOfBoundsException",
            "java.lang.StringIndexOutOfBoundsException",
            "java.lang.ArrayIndexOutOfBoundsException" ->
                "Index out of range"
            "SocketTimeoutException",
            "java.net.SocketTimeoutException" ->
                "Operation timed out"
            "UnknownHostException",
            "java.net.UnknownHostException" ->
                "DNS lookup failed"
            "SSLPeerUnverifiedException",
            "CertificateExpiredException",
            "CertificateNotYetValidException",
            "javax.net.ssl.SSLPeerUnverifiedException",
            "java.security.cert.CertificateExpiredException",
            "java.security.cert.CertificateNotYetValidException" ->
                "Certificate verification failed"
            "ConnectException",
            "java.net.ConnectException" ->
                if (message == "Connection refused" ||
                    message == "Connection refused (Connection refused)"
                ) "Connection refused" else FALLBACK
            "SocketException",
            "java.net.SocketException" ->
                if (message == "Connection reset" ||
                    message == "Connection reset by peer"
                ) "Connection reset by peer" else FALLBACK
            "NoSuchFileException",
            "java.nio.file.NoSuchFileException" ->
                "File not found"
            "AccessDeniedException",
            "java.nio.file.AccessDeniedException" ->
                "File access denied"
            "FileNotFoundException",
            "java.io.FileNotFoundException" ->
                if (
                    nativeMissingFile.containsMatchIn(message)
                ) {
                    "File not found"
                } else if (
                    nativeDeniedFile.containsMatchIn(message)
                ) {
                    "File access denied"
                } else {
                    FALLBACK
                }
            else -> FALLBACK
        }
    }
}
