/*
 * Routes named method calls to MediaLibraryCapabilities and reports each outcome to a
 * MediaLibraryResultSink through an OnceResult wrapper. Argument checks run first, on the calling
 * path, and fail the call straight away. Valid queries, listing and export work is handed to
 * workDispatcher, while picker, settings, observation, power and network calls run on
 * resultDispatcher. Every reply or thrown error from dispatched work is posted through
 * resultDispatcher, with errors converted by MediaLibraryException.from. Unknown method names get
 * notImplemented.
 */
package com.ralvivio.cloud_drive_media_library

internal class MediaLibraryMethodDispatcher(
    private val capabilities: MediaLibraryCapabilities,
    private val workDispatcher: MediaLibraryDispatching,
    private val resultDispatcher: MediaLibraryDispatching,
) {
    fun handle(method: String, arguments: Map<String, Any?>, sink: MediaLibraryResultSink) {
        // Every branch below reports through this wrapper rather than touching the sink directly.
        val result = OnceResult(sink)
        when (method) {
            "presentLimitedLibraryPicker" -> runOnMain(result) {
                capabilities.presentLimitedLibraryPicker()
                null
            }
            "requestPermission" -> {
                // Permission results arrive later through a callback, so complete() cannot be
                // used. The try only catches errors thrown while starting the request, and the
                // status reply is posted back through resultDispatcher.
                resultDispatcher.run {
                    try {
                        capabilities.requestPermission { status ->
                            reply(result, mapOf("status" to status))
                        }
                    } catch (error: Throwable) {
                        replyFailure(result, MediaLibraryException.from(error))
                    }
                }
            }
            "getPermissionStatus" -> runOnWorker(result) { mapOf("status" to capabilities.permissionStatus()) }
            "getPowerState" -> runOnMain(result) { capabilities.powerState() }
            "getNetworkType" -> runOnMain(result) { capabilities.networkType() }
            "startObserving" -> runOnMain(result) {
                capabilities.startObserving()
                null
            }
            "stopObserving" -> runOnMain(result) {
                capabilities.stopObserving()
                null
            }
            "getDeviceProfile" -> runOnWorker(result) { capabilities.deviceProfile() }
            "listAssets" -> {
                // Types are checked before dispatch, so an empty parse result fails at once
                // without a worker hop or an access check.
                if (MediaStoreEnumerator.parseKinds(arguments["types"]).isEmpty()) {
                    // Early failures call result.fail directly on the caller's path instead of
                    // going through resultDispatcher.
                    result.fail(
                        MediaLibraryException(
                            MediaLibraryErrorCode.UNSUPPORTED,
                            "listAssets 的 types 为空或全部无法识别",
                        ),
                    )
                    return
                }
                runOnWorker(result) {
                    // The access check runs inside the worker block, so its PERMISSION_DENIED
                    // throw is caught by complete() and sent back as a failure.
                    requireLibraryAccess()
                    capabilities.listAssets(arguments)
                }
            }
            "exportAsset" -> {
                val assetId = readNonEmptyString(arguments["assetId"])
                if (assetId == null) {
                    result.fail(MediaLibraryException(MediaLibraryErrorCode.ASSET_NOT_FOUND, "exportAsset 缺少 assetId"))
                    return
                }
                runOnWorker(result) {
                    requireLibraryAccess()
                    capabilities.exportAsset(assetId)
                }
            }
            "cancelExport" -> {
                val assetId = readNonEmptyString(arguments["assetId"])
                if (assetId == null) {
                    result.fail(MediaLibraryException(MediaLibraryErrorCode.ASSET_NOT_FOUND, "cancelExport 缺少 assetId"))
                    return
                }
                runOnWorker(result) {
                    // The cancel and release branches do not call requireLibraryAccess.
                    capabilities.cancelExport(assetId)
                    null
                }
            }
            "releaseExport" -> {
                val locator = readNonEmptyString(arguments["locator"])
                if (locator == null) {
                    result.fail(MediaLibraryException(MediaLibraryErrorCode.EXPORT_FAILED, "releaseExport 缺少 locator"))
                    return
                }
                runOnWorker(result) {
                    capabilities.releaseExport(locator)
                    null
                }
            }
            "releaseExportsExcept" -> {
                val retained = readStringList(arguments["retainedLocators"])
                // Only a non-list is rejected. An empty list, or one with no String entries,
                // passes as an empty retained list.
                if (retained == null) {
                    result.fail(
                        MediaLibraryException(
                            MediaLibraryErrorCode.EXPORT_FAILED,
                            "releaseExportsExcept 缺少 retainedLocators",
                        ),
                    )
                    return
                }
                runOnWorker(result) {
                    capabilities.releaseExportsExcept(retained)
                    null
                }
            }
            "openSystemSettings" -> runOnMain(result) {
                capabilities.openSystemSettings()
                null
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Throws instead of returning a flag, so callers inside work blocks rely on complete() to turn
     * the denial into a failure reply.
     */
    private fun requireLibraryAccess() {
        if (!capabilities.hasLibraryAccess()) {
            throw MediaLibraryException(
                MediaLibraryErrorCode.PERMISSION_DENIED,
                "当前无可读的照片或视频权限",
            )
        }
    }

    private fun runOnWorker(result: OnceResult, work: () -> Any?) {
        workDispatcher.run { complete(result, work) }
    }

    /**
     * Work runs on resultDispatcher, and complete() then schedules its reply as a second run on
     * that same dispatcher.
     */
    private fun runOnMain(result: OnceResult, work: () -> Any?) {
        resultDispatcher.run { complete(result, work) }
    }

    /**
     * Whether work returns a value or throws, the result is posted through resultDispatcher. A
     * worker job's outcome therefore always hops back to the result side.
     */
    private fun complete(result: OnceResult, work: () -> Any?) {
        try {
            reply(result, work())
        } catch (error: Throwable) {
            replyFailure(result, MediaLibraryException.from(error))
        }
    }

    private fun reply(result: OnceResult, value: Any?) {
        resultDispatcher.run { result.success(value) }
    }

    private fun replyFailure(result: OnceResult, error: MediaLibraryException) {
        resultDispatcher.run { result.fail(error) }
    }

    companion object {
        fun readNonEmptyString(raw: Any?): String? {
            val value = raw as? String ?: return null
            // For example, "" becomes null here, and a non-String such as 42 already returned null
            // on the cast above.
            return value.ifEmpty { null }
        }

        // Keeps only the String entries of a list; non-lists yield null.
        fun readStringList(raw: Any?): List<String>? {
            val values = raw as? List<*> ?: return null
            // For example, ["a", 1, null] yields ["a"], and [] stays [] rather than becoming null.
            return values.filterIsInstance<String>()
        }
    }
}
