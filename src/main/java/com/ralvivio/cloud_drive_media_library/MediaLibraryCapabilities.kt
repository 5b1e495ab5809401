/*
 * Declares the operations the plugin needs from the device media library: permission handling,
 * asset listing, device, network and power reports, export and export lease release, and start and
 * stop of change observation. Only hasLibraryAccess has a body. It counts both "authorized" and
 * "limited" as access, so each caller reuses that single check.
 */
package com.ralvivio.cloud_drive_media_library

internal interface MediaLibraryCapabilities {
    fun permissionStatus(): String
    @Throws(MediaLibraryException::class)
    fun requestPermission(onResult: (String) -> Unit)
    fun presentLimitedLibraryPicker()
    fun openSystemSettings()
    fun listAssets(arguments: Map<String, Any?>): Map<String, Any?>
    fun deviceProfile(): Map<String, Any?>
    fun networkType(): Map<String, Any?>
    fun powerState(): Map<String, Any?>
    /** 同步导出。 */
    fun exportAsset(assetId: String): Map<String, Any?>
    /** 主动取消进行中的 `exportAsset`。 */
    fun cancelExport(assetId: String)
    /** 幂等释放 export 产物持有的租约。 */
    fun releaseExport(locator: String)
    /** 幂等保留传入集合，清理其它 export 租约/遗留产物。 */
    fun releaseExportsExcept(retainedLocators: List<String>)
    /** 开始/重启对 MediaStore 变更的监听。 */
    fun startObserving()
    /** 停止监听并清理待去抖的回调。 */
    fun stopObserving()
    /**
     * 便捷字段：`authorized` / `limited` 都视为可访问媒体库，
     * 统一在这里判定，避免每个 API 重复枚举。
     */
    fun hasLibraryAccess(): Boolean =
        permissionStatus() in listOf("authorized", "limited")
}
