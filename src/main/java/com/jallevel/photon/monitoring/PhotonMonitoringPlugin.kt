/*
 * Bridges the Flutter method channel photon/monitoring_native to NativeMonitoringRuntime.
 * initialize replies with the runtime's boolean result, disable replies with null once the runtime
 * has stopped, and any other method is reported as not implemented.
 */
package com.jallevel.photon.monitoring

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PhotonMonitoringPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is stored because the runtime uses it for Sentry init and cache
        // paths on every later call.
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "photon/monitoring_native")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> result.success(
                NativeMonitoringRuntime.initialize(context, call.arguments)
            )
            "disable" -> {
                NativeMonitoringRuntime.disable(context)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
