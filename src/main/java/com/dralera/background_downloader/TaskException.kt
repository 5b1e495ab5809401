/* Kept out of the build (see README): needs the missing ExceptionType and TaskExceptionSerializer.
package com.dralera.background_downloader

import kotlinx.serialization.Serializable

/**
 * TaskException describes a failure cause for the task.
 *
 * Create an instance with the [type] from [ExceptionType],
 * with an optional [httpResponseCode] (-1 if not applicable)
 * and an optional [description].
 */
@Serializable(with = TaskExceptionSerializer::class)
class TaskException(
    val type: ExceptionType,
    val httpResponseCode: Int = -1,
    val description: String = "",
    internal val diagnosticKind: String? = null
)
*/
