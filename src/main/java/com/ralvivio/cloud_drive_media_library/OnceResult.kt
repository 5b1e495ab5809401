/*
 * Forwards only the first of success, fail or notImplemented to the sink and drops later calls.
 * The methods are synchronized on the instance, and fail sends the code's wire value with the
 * message.
 */
package com.ralvivio.cloud_drive_media_library

/** 保证 Flutter 方法结果只回调一次。 */
internal class OnceResult(private val sink: MediaLibraryResultSink) {
    private var done = false

    @Synchronized
    fun success(value: Any?) {
        if (done) return
        done = true
        sink.success(value)
    }

    @Synchronized
    fun fail(error: MediaLibraryException) {
        if (done) return
        done = true
        sink.error(error.code.wire, error.message)
    }

    @Synchronized
    fun notImplemented() {
        if (done) return
        done = true
        sink.notImplemented()
    }
}
