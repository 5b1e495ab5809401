package com.ralvivio.cloud_drive_media_library

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Handler
import android.os.PowerManager

/**
 * Reads the battery, power-save and connectivity state, and while started reports each change
 * through [handler] to [onPower] or [onNetwork].
 */
internal class PowerNetworkProbe(
    private val context: Context,
    private val handler: Handler,
    private val onPower: (Map<String, Any>) -> Unit,
    private val onNetwork: (Map<String, Any>) -> Unit,
) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private var powerReceiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    // Last reported values, read and written on the handler's thread. The battery broadcast also
    // fires for voltage and temperature, and capabilities change with signal strength, so only a
    // change of the reported map is passed on.
    private var lastPower: Map<String, Any>? = null
    private var lastNetwork: Map<String, Any>? = null

    fun powerState(): Map<String, Any> {
        // ACTION_BATTERY_CHANGED is sticky, so a null receiver returns the last broadcast.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        return mapOf(
            // Percent from 0 to 100, or -1 when the platform has not reported a level.
            "batteryLevel" to if (level >= 0 && scale > 0) level * 100 / scale else -1,
            "isCharging" to
                (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL),
            "isPowerSaveMode" to power.isPowerSaveMode,
        )
    }

    fun networkType(): Map<String, Any> {
        val capabilities = connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
        val type = when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        return mapOf(
            "type" to type,
            "isMetered" to
                (capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)),
        )
    }

    fun start() {
        if (powerReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (powerReceiver === this) reportPower()
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_BATTERY_CHANGED)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
                addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            }
            powerReceiver = receiver
            // The scheduler makes onReceive run on the handler's thread.
            context.registerReceiver(receiver, filter, null, handler)
        }
        if (networkCallback == null) {
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = post()
                override fun onLost(network: Network) = post()
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = post()

                // Callbacks arrive on a connectivity thread; a callback that was stopped meanwhile
                // reports nothing.
                private fun post() {
                    handler.post { if (networkCallback === this) reportNetwork() }
                }
            }
            networkCallback = callback
            connectivity.registerDefaultNetworkCallback(callback)
        }
    }

    fun stop() {
        powerReceiver?.let { context.unregisterReceiver(it) }
        powerReceiver = null
        networkCallback?.let { connectivity.unregisterNetworkCallback(it) }
        networkCallback = null
        // A later start reports the current state again.
        lastPower = null
        lastNetwork = null
    }

    private fun reportPower() {
        val state = powerState()
        if (state == lastPower) return
        lastPower = state
        onPower(state)
    }

    private fun reportNetwork() {
        val state = networkType()
        if (state == lastNetwork) return
        lastNetwork = state
        onNetwork(state)
    }
}
