/*
 * Lists upload-attempt phases in declaration order, from starting through response reading to
 * finished.
 */
package com.dralera.background_downloader

internal enum class UploadTracePhase {
    STARTING,
    OPENING_OUTPUT,
    WAITING_RATE,
    WRITING_BODY,
    BODY_FINISHED,
    FLUSHING_BODY,
    CLOSING_BODY,
    WAITING_RESPONSE,
    READING_RESPONSE,
    FINISHED,
}
