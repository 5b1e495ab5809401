/*
 * Resolves the installed distribution channel once on a background thread and serves it to Dart
 * over a method channel. The value read from the APK wins and is persisted to an AtomicFile in
 * no-backup storage. When the APK yields nothing, the last cached valid value is returned instead.
 */
package com.jallevel.photon.distribution

import android.content.Context
import android.util.AtomicFile
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import java.util.concurrent.FutureTask

internal class InstalledChannel(context: Context) {
    private val resolution = FutureTask {
        resolve(context)
    }

    init {
        // Starting the task in init lets resolution overlap startup. A "read" call blocks its
        // background task queue until the task finishes, and a failed task answers null.
        Thread(resolution, "photon-installed-channel").start()
    }

    fun attach(messenger: BinaryMessenger) {
        MethodChannel(
            messenger,
            CHANNEL_NAME,
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(),
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "read" -> result.success(runCatching { resolution.get() }.getOrNull())
                else -> result.notImplemented()
            }
        }
    }

    private fun resolve(context: Context): String? {
        val fromApk = runCatching {
            ChannelReader.read(File(context.applicationInfo.sourceDir))
        }.getOrNull()
        val cache = runCatching {
            AtomicFile(File(context.noBackupFilesDir, CHANNEL_CACHE_FILE))
        }.getOrNull() ?: return fromApk

        // Cached text that fails ChannelReader.isValidChannel is ignored as if it were absent.
        val cached = runCatching {
            cache.openRead().bufferedReader(Charsets.US_ASCII).use { reader ->
                reader.readText()
            }
        }.getOrNull()?.takeIf(ChannelReader::isValidChannel)
        // The cache is written only when the APK value differs from it, so unchanged launches do
        // no file writes.
        if (fromApk != null && fromApk != cached) {
            runCatching {
                val output = cache.startWrite()
                try {
                    output.write(fromApk.toByteArray(Charsets.US_ASCII))
                    cache.finishWrite(output)
                } catch (exception: Exception) {
                    // failWrite discards the partial write, so the previous cache file stays
                    // intact, and the rethrow is absorbed by runCatching.
                    cache.failWrite(output)
                    throw exception
                }
            }
        }
        return fromApk ?: cached
    }

    companion object {
        private const val CHANNEL_NAME = "photon/installed_channel"
        private const val CHANNEL_CACHE_FILE = "distribution-channel"
    }
}
