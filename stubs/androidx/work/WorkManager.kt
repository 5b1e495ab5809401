// Stand-in for androidx.work (WorkManager), which only Google's repository serves. It keeps the
// enqueued work in memory and runs each CoroutineWorker after its initial delay, timed on the main
// looper, honouring unique names (REPLACE, APPEND_OR_REPLACE) and tags, and cancels by
// unique name and by tag.
package androidx.work

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Only two of the library's policies exist here; KEEP and APPEND are missing.
 */
enum class ExistingWorkPolicy { REPLACE, APPEND_OR_REPLACE }

/**
 * Carries only the state, whereas the library's WorkInfo also has an id, tags and output data.
 */
class WorkInfo(val state: State) {
  enum class State {
    ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;

    val isFinished: Boolean get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
  }
}

class WorkManager private constructor(private val context: Context) {
  private class Work(val request: OneTimeWorkRequest, val uniqueName: String?, var prerequisite: Work?) {
    var state = if (prerequisite == null) WorkInfo.State.ENQUEUED else WorkInfo.State.BLOCKED
    var timer: Runnable? = null
    var job: Job? = null
  }

  private val handler = Handler(Looper.getMainLooper())
  /**
   * In the library a CoroutineWorker runs doWork on Dispatchers.Default unless it overrides its
   * coroutine context, but here every worker runs on Dispatchers.IO.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val works = mutableListOf<Work>()

  @Synchronized
  fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest): Operation {
    val existing = works.filter { it.uniqueName == uniqueWorkName && !it.state.isFinished }
    var prerequisite: Work? = null
    when (existingWorkPolicy) {
      ExistingWorkPolicy.REPLACE -> existing.forEach(::cancel)
      ExistingWorkPolicy.APPEND_OR_REPLACE -> prerequisite = existing.lastOrNull()
    }
    val work = Work(request, uniqueWorkName, prerequisite)
    works += work
    if (prerequisite == null) schedule(work)
    return Operation.DONE
  }

  @Synchronized
  fun cancelUniqueWork(uniqueWorkName: String): Operation {
    works.filter { it.uniqueName == uniqueWorkName && !it.state.isFinished }.forEach(::cancel)
    return Operation.DONE
  }

  @Synchronized
  fun cancelAllWorkByTag(tag: String): Operation {
    works.filter { tag in it.request.tags && !it.state.isFinished }.forEach(::cancel)
    return Operation.DONE
  }

  @Synchronized
  fun getWorkInfosForUniqueWork(uniqueWorkName: String): Future<List<WorkInfo>> =
    CompletableFuture.completedFuture(
      works.filter { it.uniqueName == uniqueWorkName }.map { WorkInfo(it.state) },
    )

  @Synchronized
  fun getWorkInfosByTag(tag: String): Future<List<WorkInfo>> =
    CompletableFuture.completedFuture(
      works.filter { tag in it.request.tags }.map { WorkInfo(it.state) },
    )

  private fun schedule(work: Work) {
    work.state = WorkInfo.State.ENQUEUED
    val timer = Runnable { start(work) }
    work.timer = timer
    handler.postAtTime(timer, SystemClock.uptimeMillis() + work.request.initialDelayMillis)
  }

  @Synchronized
  private fun start(work: Work) {
    if (work.state != WorkInfo.State.ENQUEUED) return
    work.state = WorkInfo.State.RUNNING
    val worker = work.request.workerClass
      .getConstructor(Context::class.java, WorkerParameters::class.java)
      .newInstance(context, WorkerParameters(work.request.inputData))
    work.job = scope.launch {
      val result = try {
        worker.doWork()
      } catch (_: Exception) {
        ListenableWorker.Result.failure()
      }
      finish(work, if (result is ListenableWorker.Result.Success) WorkInfo.State.SUCCEEDED else WorkInfo.State.FAILED)
    }
  }

  @Synchronized
  private fun finish(work: Work, state: WorkInfo.State) {
    if (work.state != WorkInfo.State.RUNNING) return
    work.state = state
    settleDependents(work)
  }

  private fun cancel(work: Work) {
    work.timer?.let(handler::removeCallbacks)
    work.job?.cancel()
    work.state = WorkInfo.State.CANCELLED
    settleDependents(work)
  }

  private fun settleDependents(work: Work) {
    works.filter { it.prerequisite === work && it.state == WorkInfo.State.BLOCKED }.forEach { dependent ->
      dependent.prerequisite = null
      if (work.state == WorkInfo.State.SUCCEEDED) {
        schedule(dependent)
      } else {
        dependent.state = work.state
        settleDependents(dependent)
      }
    }
  }

  companion object {
    private var instance: WorkManager? = null

    @JvmStatic
    @Synchronized
    fun getInstance(context: Context): WorkManager {
      val application = context.applicationContext
      return instance?.takeIf { it.context === application }
        ?: WorkManager(application).also { instance = it }
    }
  }
}

/** The outcome of an enqueue or cancel; the stand-in applies each one at once. */
class Operation private constructor(val result: Future<Unit>) {
  companion object {
    internal val DONE = Operation(CompletableFuture.completedFuture(Unit))
  }
}

class WorkerParameters(val inputData: Data)

abstract class ListenableWorker(val applicationContext: Context, private val workerParams: WorkerParameters) {
  val inputData: Data get() = workerParams.inputData

  /**
   * In the library ListenableWorker declares startWork, and only CoroutineWorker has this
   * suspending doWork.
   */
  abstract suspend fun doWork(): Result

  /**
   * The library also has retry() and results that carry output Data, but here a result is only
   * success or failure.
   */
  sealed class Result {
    class Success : Result()
    class Failure : Result()

    companion object {
      @JvmStatic fun success(): Result = Success()
      @JvmStatic fun failure(): Result = Failure()
    }
  }
}

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params)

class OneTimeWorkRequest private constructor(
  val workerClass: Class<out ListenableWorker>,
  val initialDelayMillis: Long,
  val inputData: Data,
  val tags: Set<String>,
) {
  class Builder(private val workerClass: Class<out ListenableWorker>) {
    private var initialDelayMillis = 0L
    private var inputData = Data.Builder().build()
    private val tags = linkedSetOf(workerClass.name)

    fun setInitialDelay(duration: Long, timeUnit: TimeUnit) = apply { initialDelayMillis = timeUnit.toMillis(duration) }
    fun setInputData(inputData: Data) = apply { this.inputData = inputData }
    fun addTag(tag: String) = apply { tags += tag }
    fun build() = OneTimeWorkRequest(workerClass, initialDelayMillis, inputData, tags.toSet())
  }
}

class Data private constructor(private val values: Map<String, Any?>) {
  fun getString(key: String): String? = values[key] as? String
  fun getLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue

  class Builder {
    private val values = mutableMapOf<String, Any?>()
    fun putString(key: String, value: String?) = apply { values[key] = value }
    fun putLong(key: String, value: Long) = apply { values[key] = value }
    /**
     * The library's build rejects data over its 10 KB limit, but this one accepts any size.
     */
    fun build() = Data(values.toMap())
  }
}
