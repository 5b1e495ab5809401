/*
 * Bridges a Flutter method channel to a BackupBackgroundSession that keeps appointments in
 * preferences and schedules them through WorkManager. attach wires both directions: the session
 * can call into Dart and receive a boolean reply, while incoming bind, schedule, cancel and
 * release calls are validated, given a synchronous hint, then executed one at a time under a mutex
 * within a 30-second budget. run hands a stored appointment to the same session.
 */
package com.jallevel.photon.backup

import android.content.Context
import android.os.SystemClock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class BackupBackgroundScheduler(context: Context) {

  companion object {
    const val CHANNEL = "cloud_drive/backup_background"
    const val UNIQUE_WORK = "photon.album-backup.opportunity"
    private const val COMMAND_TIMEOUT_MS = 30_000L
  }

  private val appContext = context.applicationContext
  /**
   * SupervisorJob keeps one failed command coroutine from cancelling the scope, so later commands
   * still launch.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  // 串行化所有 ownerKey 绑定与预约更新。
  private val commands = Mutex()
  private val session = BackupBackgroundSession(
    store = PreferenceAppointmentStore(appContext),
    scheduling = WorkManagerBackupScheduling(appContext),
    SystemClock::elapsedRealtime,
  )
  /**
   * Set once by attach and never cleared, so a second attach on this instance fails the check.
   */
  private var attached = false

  fun attach(messenger: BinaryMessenger) {
    // 保证一个 scheduler/session 不会同时附着到多个备份引擎。
    check(!attached) { "Backup background channel must use the unique host engine" }
    attached = true
    val channel = MethodChannel(messenger, CHANNEL)
    // Only a Boolean true from Dart counts as success; errors, notImplemented and any other value
    // reply false.
    session.attach { method, arguments, reply ->
      channel.invokeMethod(
        method,
        arguments,
        object : MethodChannel.Result {
          override fun success(result: Any?) {
            reply(result == true)
          }

          override fun error(code: String, message: String?, details: Any?) {
            reply(false)
          }

          override fun notImplemented() {
            reply(false)
          }
        },
      )
    }
    channel.setMethodCallHandler { call, result ->
      val receivedAtMs = SystemClock.elapsedRealtime()
      val arguments = call.arguments as? Map<*, *>
      val ownerKey = arguments?.get("ownerKey") as? String
      val scopeToken = arguments?.get("scopeToken") as? String
      if (ownerKey.isNullOrBlank() || scopeToken.isNullOrBlank()) {
        result.error("INVALID_ARGUMENT", "Missing backup scope", null)
        return@setMethodCallHandler
      }
      // 先同步发出 bind/stop 提示，再异步取得互斥量执行命令。
      when (call.method) {
        "bind" -> session.bindHint(ownerKey, scopeToken)
        "cancel", "release" -> session.stopHint(ownerKey, scopeToken)
      }
      scope.launch {
        try {
          // Remaining budget is 30,000 ms minus time already elapsed: after 12,000 ms the timeout
          // is 18,000 ms; after 31,000 ms it is coerced to 1 ms rather than zero or negative.
          withTimeout((COMMAND_TIMEOUT_MS - (SystemClock.elapsedRealtime() - receivedAtMs)).coerceAtLeast(1)) {
            commands.withLock {
              when (call.method) {
                "bind" -> result.success(session.bind(ownerKey, scopeToken))
                "schedule" -> {
                  // Any numeric type is accepted and truncated to Long; missing or negative values
                  // are rejected.
                  val earliestMs = (arguments?.get("earliestMs") as? Number)?.toLong()
                  if (earliestMs == null || earliestMs < 0) {
                    result.error("INVALID_ARGUMENT", "Missing earliestMs", null)
                    return@withLock
                  }
                  result.success(session.schedule(ownerKey, scopeToken, earliestMs))
                }
                "cancel", "release" -> result.success(
                  session.cancel(ownerKey, scopeToken, call.method == "release"),
                )
                else -> result.notImplemented()
              }
            }
          }
        } catch (_: TimeoutCancellationException) {
          // 超时后视为调度失败，不继续阻塞调用方。
          result.error("BACKGROUND_SCHEDULE_FAILED", "Background operation timed out", null)
        } catch (e: CancellationException) {
          // Rethrown so scope cancellation propagates; timeouts are caught first because
          // TimeoutCancellationException is a subclass.
          throw e
        } catch (_: Exception) {
          result.error("BACKGROUND_SCHEDULE_FAILED", "Background operation failed", null)
        }
      }
    }
  }

  internal suspend fun run(appointment: BackupAppointment): Boolean =
    session.run(appointment)
}
