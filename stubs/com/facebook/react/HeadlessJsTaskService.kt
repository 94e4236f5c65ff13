// Stand-in for React Native's HeadlessJsTaskService (React Native is served only as an AAR): a
// service that starts the JS task its subclass configures for each intent. The JS side isn't
// here: a started task is kept in `startedTasks` (the host example prints them) and ends at once.
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import java.util.concurrent.CopyOnWriteArrayList

abstract class HeadlessJsTaskService : Service() {
  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    getTaskConfig(intent)?.let { startedTasks += it }
    stopSelf(startId)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    wakeLock?.takeIf { it.isHeld }?.release()
    super.onDestroy()
  }

  companion object {
    /** The tasks started so far, as the JS side would receive them. */
    val startedTasks = CopyOnWriteArrayList<HeadlessJsTaskConfig>()

    private var wakeLock: PowerManager.WakeLock? = null

    /** Holds the CPU awake until the task's service ends. */
    @JvmStatic
    @Synchronized
    fun acquireWakeLockNow(context: Context) {
      val lock = wakeLock ?: context.getSystemService(PowerManager::class.java)!!
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.canonicalName)
        .apply { setReferenceCounted(false) }
        .also { wakeLock = it }
      lock.acquire()
    }
  }
}
