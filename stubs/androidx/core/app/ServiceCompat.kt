// Stand-in for androidx.core's ServiceCompat (served only as an Android AAR): the members the
// modules call, handing on to the framework's Service.
package androidx.core.app

import android.app.Notification
import android.app.Service

object ServiceCompat {
  const val STOP_FOREGROUND_REMOVE = Service.STOP_FOREGROUND_REMOVE

  fun startForeground(service: Service, id: Int, notification: Notification, foregroundServiceType: Int) =
    service.startForeground(id, notification, foregroundServiceType)

  fun stopForeground(service: Service, flags: Int) = service.stopForeground(flags)
}
