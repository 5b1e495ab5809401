/*
 * Starts, restarts and stops the one process-wide Sentry client from a parsed configuration, and
 * keeps the applied config in active. initialize falls back to disable when the arguments give no
 * config, does nothing more when an equal config is already running, and otherwise closes any
 * earlier client, prunes old cache entries and starts a client with nearly all collection turned
 * off. Every outgoing event passes through NativeMonitoringSanitizer, and both entry points are
 * synchronized, so calls from any thread apply one at a time.
 */
package com.jallevel.photon.monitoring

import android.content.Context
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import java.io.File

/// Owns the lifetime of Sentry's native client.
///
/// Disabling the plugin closes the native client and removes its persistent
/// cache.
internal object NativeMonitoringRuntime {
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private const val RETENTION_MILLIS = 7L * 24 * 60 * 60 * 1000
    /**
     * Config of the running client, or null when none runs; it is read and written only inside the
     * synchronized methods.
     */
    private var active: NativeMonitoringConfig? = null

    @Synchronized
    fun initialize(context: Context, arguments: Any?): Boolean {
        val config = NativeMonitoringConfig.parse(arguments)
            ?: run { disable(context); return false }
        // Repeat calls with an equal config return true without restarting the client.
        if (active == config) return true

        return try {
            // A client from an earlier config is closed before init starts a new one.
            if (active != null) Sentry.close()
            val root = cacheRoot(context)
            // Cache entries older than now minus the retention window are removed before the new
            // client starts using the directory.
            NativeMonitoringCache.removeExpired(root, System.currentTimeMillis() - RETENTION_MILLIS)
            SentryAndroid.init(context) { options ->
                options.dsn = config.dsn
                options.environment = config.environment
                options.release = config.release
                options.dist = config.dist
                // Each config gets its own subdirectory of the cache root, named by its cacheKey.
                options.cacheDirPath = File(root, config.cacheKey).absolutePath
                options.maxCacheItems = 30
                options.maxQueueSize = 30
                // A zero timeout means closing the client does not wait for queued events to
                // flush.
                options.shutdownTimeoutMillis = 0
                options.isDebug = false
                options.isSendDefaultPii = false
                options.isEnableAutoSessionTracking = false
                options.isSendClientReports = false
                options.isSendModules = false
                options.tracesSampleRate = 0.0
                options.profilesSampleRate = 0.0
                options.logs.isEnabled = false
                options.metrics.isEnabled = false
                options.isEnableUncaughtExceptionHandler = true
                options.isEnableNdk = false
                options.isEnableScopeSync = false
                options.isAnrEnabled = false
                options.isTombstoneEnabled = false
                options.isAttachRawTombstone = false
                options.isAttachAnrThreadDump = false
                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false
                options.maxAttachmentSize = 0
                options.isEnableActivityLifecycleBreadcrumbs = false
                options.isEnableAppLifecycleBreadcrumbs = false
                options.isEnableSystemEventBreadcrumbs = false
                options.isEnableAppComponentBreadcrumbs = false
                options.isEnableNetworkEventBreadcrumbs = false
                options.isEnableUserInteractionBreadcrumbs = false
                options.isEnableUserInteractionTracing = false
                options.isEnableAutoActivityLifecycleTracing = false
                options.isEnableFramesTracking = false
                options.maxBreadcrumbs = 0
                options.sessionReplay.sessionSampleRate = 0.0
                options.sessionReplay.onErrorSampleRate = 0.0
                // Returning null drops every breadcrumb, in line with maxBreadcrumbs = 0.
                options.setBeforeBreadcrumb { _, _ -> null }
                // A null from the sanitizer drops the event, so no unsanitized copy is sent.
                options.setBeforeSend { event, hint ->
                    hint.clearAttachments()
                    NativeMonitoringSanitizer.sanitize(event)
                }
            }
            active = config
            true
        } catch (_: Exception) {
            try { Sentry.close() } catch (_: Exception) {}
            active = null
            false
        }
    }

    @Synchronized
    fun disable(context: Context) {
        try {
            if (active != null) Sentry.close()
            active = null
            NativeMonitoringCache.clear(cacheRoot(context))
        } catch (_: Exception) {
            active = null
        }
    }

    private fun cacheRoot(context: Context) = File(context.cacheDir, "photon_monitoring_v1")
}
