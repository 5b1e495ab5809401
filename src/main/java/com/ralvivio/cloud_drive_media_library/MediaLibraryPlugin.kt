/*
 * Connects Flutter's method and event channels to the media-store capabilities, local torrent and
 * file-tree sources, and the picker channel. `onAttachedToEngine` builds these objects and the
 * dispatcher before it registers the channel handlers, and `onDetachedFromEngine` disposes them
 * again. Method calls go to the dispatcher, which runs work on the IO coroutine scope and hands
 * results back through `runOnMain`. Capability events reach Dart only while a listener is
 * subscribed, because `onListen` starts observation and `onCancel` stops it. The activity hooks
 * install a permission requester and a result listener, and the detach hooks remove them.
 */
package com.ralvivio.cloud_drive_media_library

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MediaLibraryPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    ActivityAware, PluginRegistry.RequestPermissionsResultListener {
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var eventSink: EventChannel.EventSink? = null
    private var capabilities: MediaStoreCapabilities? = null
    private var dispatcher: MediaLibraryMethodDispatcher? = null
    private var activityBinding: ActivityPluginBinding? = null
    private var localTorrentSources: LocalTorrentSources? = null
    private var localFileTreeSources: LocalFileTreeSources? = null
    private var pickerMedia: PickerMediaChannel? = null
    /**
     * Results and events are sent through this handler because Flutter channel replies must be
     * delivered on the platform (main) thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * `SupervisorJob` keeps one failing launched job from cancelling the other jobs in this scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Capability events can come from any thread, so `emit` routes them through `emitOnMain`.
        val caps = MediaStoreCapabilities(
            binding.applicationContext,
            handler = mainHandler,
            emit = { payload -> emitOnMain(payload) },
        )
        capabilities = caps
        localTorrentSources = LocalTorrentSources(
            context = binding.applicationContext,
            messenger = binding.binaryMessenger,
            mediaPermissions = caps.permissionGate,
        )
        // localTorrentSources was assigned just above, so this check never fails; file-tree
        // sources are built on top of the torrent sources.
        localFileTreeSources =
            LocalFileTreeSources(
                context = binding.applicationContext,
                messenger = binding.binaryMessenger,
                shared = requireNotNull(localTorrentSources),
            )
        pickerMedia = PickerMediaChannel(
            context = binding.applicationContext,
            messenger = binding.binaryMessenger,
            permissions = caps.permissionGate,
        )
        // Dispatched work runs on IO threads, and its results are posted back to the main thread
        // through `runOnMain`.
        dispatcher = MediaLibraryMethodDispatcher(
            capabilities = caps,
            workDispatcher = { work -> ioScope.launch { work() } },
            resultDispatcher = { work -> runOnMain(work) },
        )
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL_NAME).also {
            it.setMethodCallHandler(this)
        }
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL_NAME).also {
            it.setStreamHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // File-tree sources are disposed first because they are built on the shared torrent
        // sources.
        localFileTreeSources?.dispose()
        localFileTreeSources = null
        pickerMedia?.dispose()
        pickerMedia = null
        localTorrentSources?.dispose()
        localTorrentSources = null
        capabilities?.stopObserving()
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        methodChannel = null
        eventChannel = null
        eventSink = null
        dispatcher = null
        capabilities = null
    }

    /**
     * When the dispatcher is null, as after engine detach, the call is answered with the
     * `UNSUPPORTED` error code. Arguments that are not a map become an empty map.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val sink = MethodChannelResultSink(result)
        val active = dispatcher ?: run {
            sink.error(MediaLibraryErrorCode.UNSUPPORTED.wire, "插件未附着到引擎")
            return
        }
        // The cast only checks for a `Map` and does not verify that the keys are strings.
        @Suppress("UNCHECKED_CAST")
        active.handle(
            method = call.method,
            arguments = call.arguments as? Map<String, Any?> ?: emptyMap(),
            sink = sink,
        )
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The sink is stored before observation starts, so the first emitted payload already has a
        // destination.
        eventSink = events
        capabilities?.startObserving()
    }

    override fun onCancel(arguments: Any?) {
        capabilities?.stopObserving()
        eventSink = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        localTorrentSources?.attach(binding)
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
        // Permission prompts go through the current activity, and their results come back via
        // `onRequestPermissionsResult`.
        capabilities?.permissionGate?.requester = ActivityPermissionRequester(binding.activity)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // A reattach after a configuration change repeats the full attach with the new binding.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // forConfigurationChange = true tells the sources the activity is expected to come back.
        localTorrentSources?.detach(forConfigurationChange = true)
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        capabilities?.permissionGate?.detach()
    }

    override fun onDetachedFromActivity() {
        // Without the configuration-change flag, the sources treat this as a final detach.
        localTorrentSources?.detach()
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        capabilities?.permissionGate?.detach()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Returns false when no capabilities exist, which leaves the permission result to other
        // listeners.
        return capabilities?.permissionGate?.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
        ) ?: false
    }

    private fun emitOnMain(payload: Map<String, Any?>) {
        // The sink is read when the posted work runs. If `onCancel` cleared it in the meantime,
        // the payload is dropped.
        runOnMain {
            eventSink?.success(payload)
        }
    }

    private fun runOnMain(work: () -> Unit) {
        // Work runs inline on the main thread, which avoids an extra post. From any other thread
        // it is queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work()
        } else {
            mainHandler.post { work() }
        }
    }

    companion object {
        const val METHOD_CHANNEL_NAME = "cloud_drive/media_library"
        const val EVENT_CHANNEL_NAME = "cloud_drive/media_library/events"
    }
}
