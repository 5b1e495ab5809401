package com.jallevel.photon

import android.content.Context
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Starts a single FlutterEngine on the main thread and hands the same instance out on every later
 * call.
 */
class SingleFlutterEngineOwner(
  context: Context,
  private val beforeEntrypoint: (FlutterEngine) -> Unit = {},
) {
  private val applicationContext: Context = context.applicationContext
  private var state: EngineState = EngineState.Idle

  fun startOnce(): FlutterEngine {
    // state is not synchronized, so confining startOnce to the main thread keeps the check and the
    // update consistent.
    check(Looper.myLooper() == Looper.getMainLooper()) {
      "FlutterEngine must be started on the Android main thread"
    }
    return when (val current = state) {
      is EngineState.Started -> current.engine
      is EngineState.Starting -> error("FlutterEngine startup must not be re-entered")
      EngineState.Idle -> {
        val engine = FlutterEngine(applicationContext)
        // Recorded before running any callbacks so that re-entry is detected instead of creating a
        // second engine.
        state = EngineState.Starting(engine)
        try {
          beforeEntrypoint(engine)
          engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
          // Started is set only after the entrypoint call returns without throwing.
          state = EngineState.Started(engine)
          engine
        } catch (failure: Throwable) {
          // Leave the owner retryable, but release native resources from the failed first start.
          state = EngineState.Idle
          engine.destroy()
          throw failure
        }
      }
    }
  }

  private sealed interface EngineState {
    data object Idle : EngineState
    data class Starting(val engine: FlutterEngine) : EngineState
    data class Started(val engine: FlutterEngine) : EngineState
  }
}
