/*
 * Names what triggered a trace event: the cancel-task API or a rate-policy revoke.
 */
package com.dralera.background_downloader

internal enum class UploadTraceSource { CANCEL_TASK_API, RATE_POLICY_REVOKE }
