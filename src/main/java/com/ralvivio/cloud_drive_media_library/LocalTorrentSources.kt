/*
 * Connects a Flutter method channel to Android storage access. It opens system document pickers
 * and the all-files-access settings screens, keeps persistable read grants for picked files and
 * directory trees, lists scan roots with a readability flag, and builds descriptor maps for picked
 * files. Each call is offered to readMaterials first and then dispatched on its method name;
 * blocking work runs on one background executor and results are posted back to the main looper.
 * Only one picker or permission flow can be outstanding at a time, tracked in pending,
 * pendingMethod and pendingCollection. attach must come before any launch, because results arrive
 * through the binding's activity-result and permission-result listeners.
 */
package com.ralvivio.cloud_drive_media_library

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.concurrent.Executors

class LocalTorrentSources(
    private val context: Context,
    messenger: BinaryMessenger,
    private val mediaPermissions: MediaPermissionGate? = null,
) : MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {
    private val channel = MethodChannel(messenger, "cloud_drive/local_torrent_sources")
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread means picker results, root listings and readability checks run one at a
     * time, in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val preferences = context.getSharedPreferences(GRANTS_PREFS, Context.MODE_PRIVATE)

    private var binding: ActivityPluginBinding? = null
    /**
     * A non-null pending means a picker or permission flow is in progress; it holds the caller to
     * answer when that flow ends.
     */
    private var pending: MethodChannel.Result? = null
    private var pendingMethod: String? = null
    /**
     * Overwritten on every launch and read only when a file-picking result is filtered by name.
     */
    private var pendingCollection = "torrents"
    /**
     * Holds extra requestBroadAccess callers that arrived while an identical request was pending;
     * they get the same access() map when that request finishes.
     */
    private val permissionWaiters = mutableListOf<MethodChannel.Result>()
    private val localFiles = LocalFileSources(context, messenger, this)
    private val readMaterials = TorrentReadMaterial(context)

    init {
        channel.setMethodCallHandler(this)
    }

    fun attach(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * With forConfigurationChange true, only the listeners are dropped; pending state is kept so a
     * binding attached afterwards can still deliver the result. Otherwise every waiting caller is
     * failed with ACTIVITY_UNAVAILABLE.
     */
    fun detach(forConfigurationChange: Boolean = false) {
        binding?.removeActivityResultListener(this)
        binding?.removeRequestPermissionsResultListener(this)
        binding = null
        if (!forConfigurationChange) {
            pending?.error("ACTIVITY_UNAVAILABLE", "文件选择已结束，请重试", null)
            pending = null
            pendingMethod = null
            val waiters = permissionWaiters.toList()
            permissionWaiters.clear()
            waiters.forEach {
                it.error("ACTIVITY_UNAVAILABLE", "文件选择已结束，请重试", null)
            }
        }
    }

    fun dispose() {
        readMaterials.dispose()
        localFiles.dispose()
        // Runs the full detach, so outstanding callers are answered before the channel handler is
        // cleared.
        detach()
        channel.setMethodCallHandler(null)
        // shutdown still lets queued tasks run, and their results are still posted to the main
        // looper.
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // When handle returns true, the call is treated as already answered and is not dispatched
        // again.
        if (readMaterials.handle(call, result)) return
        when (call.method) {
            "pickDirectory" -> launchPicker("pickDirectory", result)
            "listRoots" -> background(result) {
                listedRoots()
            }
            "scanPage" -> localFiles.handleLegacyScan(call, result)
            "cancelScan" -> localFiles.handleLegacyScan(call, result)
            "openFileAccessSettings" -> result.success(openFileAccessSettings())
            "permissionStatus" -> result.success(access())
            "pickFiles", "requestBroadAccess" -> launchPicker(call.method, result)
            "isReadable" -> background(result) {
                // The stream is opened and closed at once. Any exception, including a missing
                // locator argument, yields false rather than a channel error.
                try {
                    open(call).use {}
                    true
                } catch (_: Exception) {
                    false
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Only Exception subclasses are caught. A SecurityException becomes LOCAL_PERMISSION_LOST and
     * anything else becomes code, which defaults to LOCAL_IO_ERROR.
     */
    private fun background(
        result: MethodChannel.Result,
        code: String = "LOCAL_IO_ERROR",
        work: () -> Any?,
    ) {
        executor.execute {
            try {
                val payload = work()
                main.post { result.success(payload) }
            } catch (error: Exception) {
                val failureCode = if (error is SecurityException) "LOCAL_PERMISSION_LOST" else code
                main.post { result.error(failureCode, "无法访问所选文件或目录，请重新选择", null) }
            }
        }
    }

    /**
     * broadAccessAvailable is false only on API 29 when legacy external storage is not in effect.
     * On API 30 and later, below 29, or on 29 with legacy storage, it is true.
     */
    internal fun access(): Map<String, Boolean> {
        return mapOf(
            "broadAccessAvailable" to (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    Environment.isExternalStorageLegacy()
            ),
            "broadAccessGranted" to broadGranted(),
            "preferDartFileScan" to true,
        )
    }

    /**
     * API 30 and later depend on the all-files-manager state; older or legacy-storage devices
     * depend on READ_EXTERNAL_STORAGE; API 29 with scoped storage always reports false.
     */
    internal fun broadGranted(): Boolean = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> Environment.isExternalStorageManager()
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            Environment.isExternalStorageLegacy() ->
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        else -> false
    }

    internal fun openFileAccessSettings(
        activity: Activity? = binding?.activity,
    ): Boolean {
        // Refuses while a picker is pending, so a settings screen never opens on top of an active
        // flow.
        if (activity == null || activity.isFinishing || activity.isDestroyed || pending != null) {
            return false
        }
        val packageUri = Uri.parse("package:${context.packageName}")
        val intents = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            listOf(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri),
                Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
            )
        } else {
            listOf(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
        }
        // The first intent whose startActivity does not throw wins. On API 30 and later that is
        // the app-specific screen first, then the general list. true only means a screen was
        // launched, not that access was granted.
        intents.forEach { intent ->
            try {
                activity.startActivity(intent)
                return true
            } catch (_: RuntimeException) {
                // Fall through to the next settings screen.
            }
        }
        return false
    }

    internal fun launchPicker(
        method: String,
        result: MethodChannel.Result,
        collection: String = "torrents",
    ) {
        val activity = binding?.activity
        if (activity == null || activity.isFinishing) {
            result.error("ACTIVITY_UNAVAILABLE", "文件选择器暂不可用", null)
            return
        }
        if (pending != null) {
            // Only a duplicate requestBroadAccess joins the waiting list; any other overlap is
            // rejected with PICKER_BUSY.
            if (method == "requestBroadAccess" && pendingMethod == method) {
                permissionWaiters.add(result)
            } else {
                result.error("PICKER_BUSY", "请完成当前文件选择", null)
            }
            return
        }
        // When access is already granted, or cannot be obtained at all (API 29 scoped storage),
        // the current access map is returned without showing any UI.
        if (method == "requestBroadAccess" &&
            (broadGranted() || access()["broadAccessAvailable"] != true)
        ) {
            result.success(access())
            return
        }
        // State is recorded before launching, so any callback from the launched flow finds the
        // caller.
        pending = result
        pendingMethod = method
        pendingCollection = collection
        try {
            if (method == "requestBroadAccess" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:${context.packageName}"),
                )
                // If no activity handles the app-specific settings action, the general
                // all-files-access list is opened instead.
                if (intent.resolveActivity(context.packageManager) != null) {
                    activity.startActivityForResult(intent, REQUEST)
                } else {
                    activity.startActivityForResult(
                        Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                        REQUEST,
                    )
                }
                return
            }
            if (method == "requestBroadAccess") {
                // Below API 30 the gate is used when present, and its callback finishes the flow
                // whatever the outcome. Otherwise the runtime permission request is answered in
                // onRequestPermissionsResult.
                val gate = mediaPermissions
                if (gate != null) {
                    gate.requestPickerPermission("all") { finishBroadAccess() }
                    return
                }
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    REQUEST,
                )
                return
            }
            // pickDirectory opens a tree picker. Every other method reaching this point opens a
            // multi-select picker for any MIME type.
            val intent = if (method == "pickDirectory") {
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            } else {
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }
            // The persistable flag is needed for takePersistableUriPermission in retainLocked to
            // succeed later.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            activity.startActivityForResult(intent, REQUEST)
        } catch (_: Exception) {
            // A launch failure clears the busy state. Broad-access callers and their waiters still
            // get a success with the current access map, while pickers get PICKER_UNAVAILABLE.
            pending = null
            pendingMethod = null
            if (method == "requestBroadAccess") {
                result.success(access())
                val waiters = permissionWaiters.toList()
                permissionWaiters.clear()
                waiters.forEach { it.success(access()) }
            } else {
                result.error("PICKER_UNAVAILABLE", "系统文件选择器不可用", null)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST) return false
        // With no pending caller the result is left to other listeners by returning false.
        val callback = pending ?: return false
        val method = pendingMethod
        pending = null
        pendingMethod = null
        // The settings screen's resultCode is ignored; access() is re-read to report what was
        // actually granted.
        if (method == "requestBroadAccess") {
            callback.success(access())
            val waiters = permissionWaiters.toList()
            permissionWaiters.clear()
            waiters.forEach { it.success(access()) }
            return true
        }
        val collection = pendingCollection
        if (resultCode != Activity.RESULT_OK || data == null) {
            // On cancel, pickFiles answers with an empty list and pickDirectory answers with null.
            callback.success(if (method == "pickFiles") emptyList<Map<String, Any?>>() else null)
            return true
        }
        // A single selection arrives in data.data and multiple selections in clipData, so the same
        // URI can appear twice; distinct removes such repeats below.
        val uris = buildList {
            data.data?.let(::add)
            val clip = data.clipData
            if (clip != null) for (index in 0 until clip.itemCount) add(clip.getItemAt(index).uri)
        }
        background(callback) {
            // Only the first URI is used. The tree is retained as a scan root, and its name is
            // read from the tree's root document, with a fixed label when there is none.
            if (method == "pickDirectory") return@background uris.firstOrNull()?.let { tree ->
                retain(tree, directory = true)
                val document = DocumentsContract.buildDocumentUriUsingTree(
                    tree,
                    DocumentsContract.getTreeDocumentId(tree),
                )
                mapOf("id" to tree.toString(), "name" to (documentName(document) ?: "已授权目录"))
            }
            // Files with no display name, or whose name fails LocalFileSources.matches for the
            // collection, are skipped. Each kept URI is retained before its descriptor is built
            // and uses its own string as grantId. A failing retain fails the whole call through
            // background.
            uris.distinct().mapNotNull { uri ->
                val name = documentName(uri) ?: return@mapNotNull null
                if (!LocalFileSources.matches(name, collection)) return@mapNotNull null
                retain(uri, directory = false)
                descriptor(uri, name, uri.toString(), manual = true)
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Only the broad-access flow consumes this request code. The grant results are ignored and
        // access() is queried afresh.
        if (requestCode != REQUEST || pendingMethod != "requestBroadAccess") return false
        finishBroadAccess()
        return true
    }

    /**
     * pending may already be null here, in which case only the waiters are answered.
     */
    private fun finishBroadAccess() {
        val callback = pending
        pending = null
        pendingMethod = null
        callback?.success(access())
        val waiters = permissionWaiters.toList()
        permissionWaiters.clear()
        waiters.forEach { it.success(access()) }
    }

    private fun retain(uri: Uri, directory: Boolean) {
        // The lock is the interned preference-name string, so any code that synchronizes on the
        // same constant shares it. Read-modify-write of the string sets therefore cannot
        // interleave.
        synchronized(GRANTS_PREFS.intern()) { retainLocked(uri, directory) }
    }

    private fun retainLocked(uri: Uri, directory: Boolean) {
        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A copy is taken because Android forbids modifying the set returned by getStringSet.
        val current = preferences.getStringSet(RETAINED_URIS, emptySet())!!.toMutableSet()
        current.add(uri.toString())
        // This apply is Kotlin's scope function on the editor, not SharedPreferences.apply. commit
        // writes synchronously and reports success.
        val saved = preferences.edit().putStringSet(RETAINED_URIS, current).apply {
            if (directory) {
                val roots = preferences.getStringSet(ROOTS, emptySet())!!.toMutableSet()
                roots.add(uri.toString())
                putStringSet(ROOTS, roots)
            }
        }.commit()
        // A failed commit throws IllegalStateException, which background reports as
        // LOCAL_IO_ERROR.
        check(saved) { "Failed to persist document access owner" }
    }

    internal fun roots(): List<Map<String, String>> {
        val result = mutableListOf<Map<String, String>>()
        // Storage-volume directories appear only with broad access, and volumes without a
        // directory are dropped. Saved tree roots are always appended under a fixed label.
        if (broadGranted()) {
            val manager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val storageRoots = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.storageVolumes.mapNotNull { it.directory }
            } else {
                listOf(Environment.getExternalStorageDirectory())
            }
            storageRoots
                .filter { it.isDirectory && it.canRead() }
                .distinctBy { it.absolutePath }
                .forEach { root ->
                    result.add(
                        mapOf(
                            "id" to Uri.fromFile(root).toString(),
                            "name" to root.name,
                        ),
                    )
                }
        }
        preferences.getStringSet(ROOTS, emptySet())!!.forEach { uri ->
            result.add(mapOf("id" to uri, "name" to "已授权目录"))
        }
        return result
    }

    // Recheck persisted SAF permissions at listing time.
    internal fun listedRoots(): List<Map<String, Any?>> {
        // A tree root counts as readable only if its exact URI string still has a persisted read
        // grant.
        val persistedTrees = context.contentResolver.persistedUriPermissions
            .filter { permission -> permission.isReadPermission }
            .map { permission -> permission.uri }
            .toSet()
        val broadAccess = broadGranted()
        return roots().map { root ->
            val uri = Uri.parse(root.getValue("id"))
            val readable = when (uri.scheme) {
                ContentResolver.SCHEME_FILE -> {
                    broadAccess && uri.path?.let { File(it) }?.let { directory ->
                        directory.isDirectory && directory.canRead()
                    } == true
                }
                ContentResolver.SCHEME_CONTENT -> uri in persistedTrees && isReadableTree(uri)
                else -> false
            }
            root + ("readable" to readable)
        }
    }

    /**
     * A non-tree URI, a null or empty cursor, or any RuntimeException, including a
     * revoked-permission SecurityException, all yield false.
     */
    private fun isReadableTree(tree: Uri): Boolean {
        if (!DocumentsContract.isTreeUri(tree)) return false
        return try {
            val document = DocumentsContract.buildDocumentUriUsingTree(
                tree,
                DocumentsContract.getTreeDocumentId(tree),
            )
            context.contentResolver.query(
                document,
                arrayOf(DocumentsContract.Document.COLUMN_MIME_TYPE),
                null,
                null,
                null,
            )?.use { cursor ->
                cursor.moveToFirst() &&
                    cursor.getString(
                        cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE),
                    ) == DocumentsContract.Document.MIME_TYPE_DIR
            } == true
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * Returns null when the provider returns no cursor or no row. Column 0 is the only requested
     * column.
     */
    private fun documentName(uri: Uri): String? = context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }

    internal fun descriptor(
        uri: Uri,
        name: String,
        grant: String?,
        manual: Boolean = false,
        knownSize: Long? = null,
    ): Map<String, Any?> {
        // knownSize skips the query. Otherwise size is null when the provider returns nothing or
        // reports a null size.
        val size = knownSize ?: context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }
        return mapOf(
            "identityKey" to identity(uri),
            "locator" to uri.toString(),
            "name" to name,
            "kind" to if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                "androidContentUri"
            } else {
                "fileUri"
            },
            "sizeBytes" to size,
            "grantId" to grant,
            "importedManually" to manual,
        )
    }

    /**
     * Maps different URIs for the same file onto one key. Example: an external-storage document
     * with id primary:Download/a.torrent becomes file: plus the canonical path of
     * Download/a.torrent under the external storage directory. An id like 1234-5678:x.torrent
     * becomes file:/storage/1234-5678/x.torrent after canonicalisation. Other document URIs become
     * document:authority:id, and anything else keeps its full URI string.
     */
    internal fun identity(uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return "file:${File(uri.path!!).canonicalPath}"
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val documentId = DocumentsContract.getDocumentId(uri)
            if (
                uri.authority == "com.android.providers.downloads.documents" &&
                documentId.startsWith("raw:")
            ) {
                return "file:${File(documentId.removePrefix("raw:")).canonicalPath}"
            }
            if (uri.authority == "com.android.externalstorage.documents") {
                val parts = documentId.split(':', limit = 2)
                if (parts.size == 2 && parts[0] == "primary") {
                    return "file:${File(Environment.getExternalStorageDirectory(), parts[1]).canonicalPath}"
                }
                if (parts.size == 2) {
                    return "file:${File("/storage/${parts[0]}", parts[1]).canonicalPath}"
                }
            }
            return "document:${uri.authority}:${documentId}"
        }
        return uri.toString()
    }

    @Throws(FileNotFoundException::class)
    private fun open(call: MethodCall): InputStream {
        // A missing locator throws IllegalArgumentException from requireNotNull, which isReadable
        // turns into false.
        val uri = Uri.parse(requireNotNull(call.argument<String>("locator")))
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return FileInputStream(File(requireNotNull(uri.path)))
        }
        return requireNotNull(context.contentResolver.openInputStream(uri))
    }

    companion object {
        /**
         * One request code serves every flow; pendingMethod tells them apart when results arrive.
         */
        private const val REQUEST = 42_917
        const val GRANTS_PREFS = "cloud_drive.document_grants.v1"
        /**
         * Holds every URI ever retained, both files and trees, whereas ROOTS holds only trees
         * picked as directories and is what roots() lists.
         */
        const val RETAINED_URIS = "retained_uris"
        private const val ROOTS = "scan_roots"
    }
}
