/*
 * Turns showing over the lock screen and waking the screen on or off together for one activity,
 * following the on flag. API 27 and newer use the Activity setters, while older versions add or
 * clear the matching window flags.
 */
package io.obnotor.calls

import android.app.Activity
import android.os.Build
import android.util.Log

// Sets or clears the show-when-locked / turn-screen-on behaviour of the activity window.
internal class CallWindowFlagsRunnable(
        private val activity: Activity,
        private val on: Boolean
) : Runnable {
    override fun run() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(on)
                activity.setTurnScreenOn(on)
            } else {
                @Suppress("DEPRECATION")
                val wm =
                        android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                if (on) activity.window.addFlags(wm) else activity.window.clearFlags(wm)
            }
        } catch (e: Exception) {
            // Exceptions are logged as a warning and swallowed, so they do not propagate to
            // whatever thread runs this.
            Log.w("ObnotorCallsModule", "setCallWindowFlags failed", e)
        }
    }
}
