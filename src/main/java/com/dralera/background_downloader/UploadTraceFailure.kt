/*
 * Enumerates the failure categories an upload trace can record, from cancellation and socket
 * errors to rate-policy and source causes.
 */
package com.dralera.background_downloader

internal enum class UploadTraceFailure { CANCELED, SOCKET_TIMEOUT, SOCKET, TLS, IO, RATE_POLICY_NOT_READY, RATE_SCOPE_REVOKED, RATE_OTHER, SOURCE, OTHER }
