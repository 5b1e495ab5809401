/* Kept out of the build (see README): needs the missing ExceptionType and TaskException.
package com.dralera.background_downloader

import java.io.OutputStream

internal fun UploadSourceException.toTaskException(): TaskException = TaskException(ExceptionType.fileSystem, code = code)

/**
 * Closes the output before returning or rethrowing; a failure of the block stays the primary
 * error. A close failure after the block returned is rethrown unless the result is already a
 * semantic failure.
 */
internal suspend fun <T> withScopedUploadOutput(
    outputStream: OutputStream,
    isSemanticFailure: (T) -> Boolean,
    block: suspend (OutputStream) -> T,
): T {
    val result = try {
        block(outputStream)
    } catch (failure: Throwable) {
        try {
            outputStream.close()
        } catch (closeFailure: Throwable) {
            // Throwable.addSuppressed rejects self-suppression, so a close that rethrows the same
            // exception is not attached to itself.
            if (closeFailure !== failure) failure.addSuppressed(closeFailure)
        }
        throw failure
    }
    try {
        outputStream.close()
    } catch (closeFailure: Throwable) {
        // A semantic-failure result is returned unchanged; close errors surface only for an
        // otherwise successful result.
        if (!isSemanticFailure(result)) throw closeFailure
    }
    return result
}
*/
