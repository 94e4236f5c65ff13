package io.obnotor.calls

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Headless JS service that runs the decrypt task for an E2E message push.
 */
class ObnotorPushDecryptService : HeadlessJsTaskService() {
  /**
   * A null intent or one without extras yields no config, so no task runs.
   */
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? =
    intent?.extras?.let {
      HeadlessJsTaskConfig(
        TASK_NAME,
        Arguments.fromBundle(it),
        TIMEOUT_MS,
        // Allowed to run while the app is in the foreground.
        true,
      )
    }

  companion object {
    const val TASK_NAME = "ObnotorPushDecrypt"
    /**
     * The JS task gets 25 seconds before it is timed out.
     */
    private const val TIMEOUT_MS = 25_000L

    /** Starts the headless decrypt task with the push data as extras. */
    fun start(context: Context, data: Map<String, String>) {
      try {
        // Every push value is passed as a string, so the JS task receives only string fields.
        val extras = Bundle().also { bundle ->
          for ((key, value) in data) bundle.putString(key, value)
        }
        val intent = Intent(context, ObnotorPushDecryptService::class.java).putExtras(extras)
        // startService can throw when the app may not start a background service; the catch below
        // logs that instead.
        context.startService(intent)
        // Acquire the headless-task wake lock right away.
        HeadlessJsTaskService.acquireWakeLockNow(context)
      } catch (thrown: Throwable) {
        // Never let a headless-task launch failure propagate to the caller.
        Log.w("ObnotorPushDecrypt", "headless decrypt task could not start", thrown)
      }
    }
  }
}
