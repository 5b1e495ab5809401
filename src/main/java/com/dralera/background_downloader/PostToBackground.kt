/* Kept out of the build (see README): it needs the task worker types, which are missing.
package com.dralera.background_downloader

import android.util.Log
import kotlinx.coroutines.CompletableDeferred

/**
 * Post [bgPost] to the background channel, completing [success] with the outcome.
 *
 * If the post fails (or failure is forced) and [BackgroundPost.onFail] is set,
 * that callback is invoked
 */
suspend fun postToBackground(
    bgPost: BackgroundPost,
    success: CompletableDeferred<Boolean>
) {
    try {
        // Setup list with parameters to post to background channel:
        // task JSON, then argument(s)
        val jsonRepresentation = TaskWorker.taskToJsonString(bgPost.task)
        val parameters = mutableListOf<Any?>(jsonRepresentation)
        // An ArrayList argument is spread into separate parameters after the task JSON. Any other
        // argument, including null, becomes a single parameter.
        if (bgPost.arg is ArrayList<*>) {
            parameters.addAll(bgPost.arg as ArrayList<*>)
        } else {
            parameters.add(bgPost.arg)
        }
        val channel = BDPlugin.backgroundChannel(
            taskId = bgPost.task.taskId
        )
        if (channel != null) {
            channel.invokeMethod(
                bgPost.method,
                parameters,
                FlutterBooleanResultHandler(success)
            )
        } else {
            // no channel available
            Log.i("TaskRunner", "Could not post ${bgPost.method} to background channel")
            success.complete(false)
        }
    } catch (e: Exception) {
        Log.w(
            "TaskRunner",
            "Exception trying to post ${bgPost.method} to background channel: ${e.message}"
        )
        // Keeps any outcome the result handler already set before the exception.
        if (!success.isCompleted) {
            success.complete(false)
        }
    }
    val onFail = bgPost.onFail ?: return
    // Waits for the channel's reply. A forced failure calls onFail even when the post succeeded.
    if (BDPlugin.forceFailPostOnBackgroundChannel || !success.await()) {
        onFail()
    }
}
*/
