/* Kept out of the build (see README): it needs the task worker types, which are missing.
package com.dralera.background_downloader

/**
 * Side effects for delivering task status. The default failure-record factory stamps each record
 * with the wall-clock time at the moment it is called.
 */
internal class TaskStatusDeliveryEffects(
    val persistFailure: suspend (NativeTransferFailureRecord) -> Unit,
    val diagnosticFailure: () -> Unit,
    val publishProgress: suspend (Boolean) -> Boolean,
    val publishStatus: suspend (TaskStatusUpdate) -> Unit,
    val finish: suspend (TaskStatusUpdate) -> Unit,
    val createFailureRecord: (
        Task,
        TaskStatus,
        TaskException?,
        Int?,
        Map<String, String>?
    ) -> NativeTransferFailureRecord =
        { task, terminalStatus, exception, statusCode, responseHeaders ->
            safeTransferFailureRecord(
                task = task,
                terminalStatus = terminalStatus,
                exception = exception,
                statusCode = statusCode,
                responseHeaders = responseHeaders,
                observedAtEpochMs = System.currentTimeMillis()
            )
        }
)
*/
