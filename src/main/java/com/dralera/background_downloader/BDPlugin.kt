/*
 * Connects a Flutter method channel to the transfer-rate limiter registry and the telemetry log
 * settings. Each call is parsed by strict validators, run on a main-thread coroutine and answered
 * once. The validators accept only a map whose keys match the expected set exactly and whose
 * values are null, strings or numbers. They then build the scope, snapshot or revision objects.
 * Because context and channel are lateinit, onAttachedToEngine must run before any call arrives.
 */
package com.dralera.background_downloader

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The downloader plug-in's native side for transfer rates: one method channel that applies and
 * revokes a scope's rate policy and configures the transfer-rate telemetry log. Every call answers
 * null on success.
 */
class BDPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private lateinit var channel: MethodChannel
    /**
     * SupervisorJob keeps each launched call independent, and Dispatchers.Main makes every result
     * callback run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Application context, so the process-wide registry never holds an activity.
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared here; coroutines already launched in scope still finish and
        // answer.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "applyTransferRatePolicy" -> answer(result) {
                val arguments = parseApplyTransferRatePolicyArguments(call.arguments)
                // The parsed snapshot goes to the registry, which is looked up from the
                // application context on every call.
                TransferRateLimiterRegistry.getInstance(context).apply(arguments.snapshot)
            }
            "revokeTransferRatePolicy" -> answer(result) {
                val arguments = parseRevokeTransferRatePolicyArguments(call.arguments)
                TransferRateLimiterRegistry.getInstance(context)
                    .revoke(arguments.scope, arguments.revision)
            }
            "configureTransferRateTelemetryLog" -> answer(result) {
                val settings = parseTransferRateTelemetryLogConfigArguments(call.arguments)
                TransferRateTelemetryLogConfig.from(context)
                    .persist(settings.enabled, settings.intervalMillis)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs [block] and answers on the main thread. Argument faults get their own codes; any other
     * failure, such as a stale revision, is answered as Flutter answers a handler that throws.
     */
    private fun answer(result: MethodChannel.Result, block: suspend () -> Unit) {
        // Each call gets its own coroutine, and each branch below answers exactly once, either
        // with success or with an error.
        scope.launch {
            try {
                block()
                result.success(null)
            } catch (error: MethodCallException) {
                result.error(error.code, error.message, error.details)
            } catch (error: IllegalArgumentException) {
                result.error(INVALID_ARGUMENTS, error.message, null)
            } catch (error: Exception) {
                result.error("error", error.message, null)
            }
        }
    }

    companion object {
        const val CHANNEL = "com.dralera.background_downloader"
        const val INVALID_ARGUMENTS = "invalidTransferRatePolicyArguments"
    }
}

internal fun parseApplyTransferRatePolicyArguments(
    arguments: Any?
): ApplyTransferRatePolicyArguments {
    // The key set must match exactly. A missing "revision" or an extra "foo" key throws
    // IllegalArgumentException before any value is read.
    val values = exactScalarMap(
        arguments,
        setOf(
            "accountId",
            "accountGeneration",
            "revision",
            "uploadBytesPerSecond",
            "downloadBytesPerSecond"
        )
    )
    val scope = TransferRateScope(
        accountId = requiredString(values, "accountId"),
        accountGeneration = requiredLong(values, "accountGeneration")
    )
    val snapshot = NativeRatePolicySnapshot.active(
        scope = scope,
        revision = requiredLong(values, "revision"),
        upload = nullableLong(values, "uploadBytesPerSecond"),
        download = nullableLong(values, "downloadBytesPerSecond")
    )
    return ApplyTransferRatePolicyArguments(snapshot)
}

internal fun parseRevokeTransferRatePolicyArguments(
    arguments: Any?
): RevokeTransferRatePolicyArguments {
    val values = exactScalarMap(
        arguments,
        setOf("accountId", "accountGeneration", "revision")
    )
    val scope = TransferRateScope(
        accountId = requiredString(values, "accountId"),
        accountGeneration = requiredLong(values, "accountGeneration")
    )
    val revision = requiredLong(values, "revision")
    // Revoke rejects a negative revision here, so -1 is answered with INVALID_ARGUMENTS.
    require(revision >= 0L) { "revision must not be negative" }
    return RevokeTransferRatePolicyArguments(
        scope = scope,
        revision = revision
    )
}

private fun exactScalarMap(arguments: Any?, expectedKeys: Set<String>): Map<*, *> {
    require(arguments is Map<*, *>) { "transfer rate policy arguments must be a map" }
    // Set equality ignores order, so the keys may arrive in any order but not with duplicates or
    // extras.
    require(arguments.keys == expectedKeys) {
        "transfer rate policy arguments must contain exactly $expectedKeys"
    }
    require(
        arguments.values.all { value ->
            value == null || value is String || value is Number
        }
    ) { "transfer rate policy arguments must contain only scalar values" }
    return arguments
}

private fun requiredString(values: Map<*, *>, key: String): String {
    // A non-string value, such as the number 42 for accountId, throws instead of being converted.
    return values[key] as? String
        ?: throw IllegalArgumentException("$key must be a string")
}

private fun requiredLong(values: Map<*, *>, key: String): Long {
    // Only integral boxed types pass. A Dart value arriving as a Double, such as 5.0, fails with
    // "must be an integer" even though it is whole.
    return when (val value = values[key]) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("$key must be an integer")
    }
}

private fun nullableLong(values: Map<*, *>, key: String): Long? {
    // The exact-key check guarantees that the key is present, so null here means an explicit null.
    // A zero value still goes through requiredLong and is returned as 0.
    if (values[key] == null) return null
    return requiredLong(values, key)
}
