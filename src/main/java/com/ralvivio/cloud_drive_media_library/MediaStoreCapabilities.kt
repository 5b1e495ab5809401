/*
 * Implements MediaLibraryCapabilities on Android by building one permission gate, enumerator,
 * export resolver, change observer and power/network probe from the app context, then passing each
 * interface call to one of them. Permission checks read live grants through ContextCompat. Events
 * from the observer and the probe all go out through the single emit callback, each tagged with an
 * event key. Observation runs only between startObserving and stopObserving, and the export cancel
 * and release calls do nothing.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.Settings

import androidx.core.content.ContextCompat

/**
 * Android MediaStore 能力门面：汇总权限门禁、枚举、导出与变更/电源/网络观测。
 */
class MediaStoreCapabilities(
    private val context: Context,
    private val handler: Handler,
    private val emit: (Map<String, Any>) -> Unit,
) : MediaLibraryCapabilities {
    /**
     * The checker reads live platform state on every call, so grants changed in system settings
     * show up. The requester and onRequestPermissionsResult are reached only through the gate;
     * this facade does not forward them.
     */
    val permissionGate = MediaPermissionGate(
        checker = PermissionChecker { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        },
        sdkInt = Build.VERSION.SDK_INT,
        settingsOpener = { openApplicationSettings() },
        broadAccessChecker = {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
        },
    )
    private val enumerator = MediaStoreEnumerator(
        ContentResolverCursorSource(context.contentResolver),
        appPackageName = context.packageName,
    )
    private val exportResolver = MediaExportResolver(ContentResolverAssetProbe(context.contentResolver))
    /**
     * Each change is forwarded as a libraryChanged event that carries the time reported by the
     * observer.
     */
    private val changeObserver = MediaChangeObserver(context.contentResolver, handler) { changedAt ->
        emit(mapOf("event" to "libraryChanged", "changedAtMs" to changedAt))
    }
    /**
     * The event key is added last, so it replaces any event entry already in the probe's map.
     */
    private val powerNetworkProbe = PowerNetworkProbe(
        context, handler,
        { emit(it + ("event" to "powerChanged")) },
        { emit(it + ("event" to "networkChanged")) },
    )

    override fun permissionStatus(): String = permissionGate.currentStatus()
    override fun hasLibraryAccess(): Boolean = permissionGate.hasLibraryAccess()
    /**
     * The gate throws UNSUPPORTED when no requester that can request is attached; an already
     * authorized state is answered at once.
     */
    @Throws(MediaLibraryException::class)
    override fun requestPermission(onResult: (String) -> Unit) = permissionGate.requestPermission(onResult)
    override fun openSystemSettings() = permissionGate.openSystemSettings()
    /**
     * Returns nothing; the outcome reaches callers only through the gate's limited queue, and
     * below API 34 this throws UNSUPPORTED.
     */
    override fun presentLimitedLibraryPicker() = permissionGate.presentLimitedLibraryPicker()
    /**
     * The argument map is passed unchanged to the enumerator, which reads through the app's
     * ContentResolver.
     */
    override fun listAssets(arguments: Map<String, Any?>): Map<String, Any?> = enumerator.listAssets(arguments)
    override fun exportAsset(assetId: String): Map<String, Any?> = exportResolver.exportAsset(assetId)

    override fun deviceProfile(): Map<String, Any?> = DeviceProfileProvider.deviceProfile()
    override fun powerState(): Map<String, Any?> = powerNetworkProbe.powerState()
    override fun networkType(): Map<String, Any?> = powerNetworkProbe.networkType()
    /**
     * Both watchers start together and post on the same handler.
     */
    override fun startObserving() {
        changeObserver.start()
        powerNetworkProbe.start()
    }
    /**
     * Stops the same two watchers that startObserving started.
     */
    override fun stopObserving() {
        changeObserver.stop()
        powerNetworkProbe.stop()
    }

    /**
     * NEW_TASK is added because the context may not be an Activity, and Android requires that flag
     * to start an activity from a non-Activity context; the intent opens this package's details
     * screen.
     */
    private fun openApplicationSettings() = context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )

    // 以下导出管理操作在此实现中为空操作。
    override fun cancelExport(assetId: String) {
    }

    override fun releaseExport(locator: String) {
    }

    override fun releaseExportsExcept(retainedLocators: List<String>) {
    }
}
