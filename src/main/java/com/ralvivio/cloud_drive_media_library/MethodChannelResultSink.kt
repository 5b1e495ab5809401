/*
 * Adapts a Flutter MethodChannel.Result to MediaLibraryResultSink, forwarding each call directly;
 * errors carry no details object.
 */
package com.ralvivio.cloud_drive_media_library

import io.flutter.plugin.common.MethodChannel

internal class MethodChannelResultSink(
    private val result: MethodChannel.Result,
) : MediaLibraryResultSink {
    override fun success(value: Any?) {
        result.success(value)
    }

    override fun error(code: String, message: String?) {
        result.error(code, message, null)
    }

    override fun notImplemented() {
        result.notImplemented()
    }
}
