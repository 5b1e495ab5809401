/*
 * Builds a device description map from Build fields, using a helper that avoids repeating the
 * manufacturer in the model name. The no-argument overload reads Build and delegates to the
 * overload that takes explicit strings.
 */
package com.ralvivio.cloud_drive_media_library

import android.os.Build

internal object DeviceProfileProvider {
    fun deviceProfile(): Map<String, Any?> {
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        val device = Build.DEVICE ?: ""
        val osVersion = Build.VERSION.RELEASE ?: ""
        return deviceProfile(manufacturer, model, device, osVersion)
    }

    fun deviceProfile(
        manufacturer: String,
        model: String,
        device: String,
        osVersion: String
    ): Map<String, Any?> {
        return mapOf(
            "modelName" to composeModelName(manufacturer, model),
            "modelIdentifier" to device,
            "osVersion" to osVersion,
            "platform" to "android"
        )
    }

    /**
     * The manufacturer is prefixed unless the model already starts with it, ignoring case, so
     * ("acme", "X1") gives "Acme X1" and ("Acme", "acme X1") gives "Acme X1".
     */
    fun composeModelName(manufacturer: String, model: String): String {
        val trimmedManufacturer = manufacturer.trim()
        val trimmedModel = model.trim()
        if (trimmedManufacturer.isEmpty()) return trimmedModel
        if (trimmedModel.isEmpty()) return capitalize(trimmedManufacturer)
        val modelLower = trimmedModel.lowercase()
        val mfrLower = trimmedManufacturer.lowercase()
        return if (modelLower.startsWith(mfrLower)) {
            capitalize(trimmedModel)
        } else {
            "${capitalize(trimmedManufacturer)} $trimmedModel"
        }
    }

    private fun capitalize(value: String): String {
        if (value.isEmpty()) return value
        // Only the first character is uppercased, and the rest keeps its case.
        return value.substring(0, 1).uppercase() + value.substring(1)
    }
}
