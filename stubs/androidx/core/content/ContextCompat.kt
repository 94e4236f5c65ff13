// Stand-in for androidx.core's ContextCompat (served only as an AAR): the calls that the modules
// use, handed on to the framework's Context.
package androidx.core.content

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

object ContextCompat {
  @JvmStatic
  fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

  @JvmStatic
  fun startForegroundService(context: Context, intent: Intent): ComponentName? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
}
