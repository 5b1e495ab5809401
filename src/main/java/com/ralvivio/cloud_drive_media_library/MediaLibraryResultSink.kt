/*
 * Receives one call's outcome: a value, an error, or not-implemented.
 */
package com.ralvivio.cloud_drive_media_library

/** 抽象通道回调。 */
interface MediaLibraryResultSink {
    fun success(value: Any?)
    fun error(code: String, message: String?)
    fun notImplemented()
}
