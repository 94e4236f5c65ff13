// Stand-in for Firebase Messaging's FirebaseMessaging (served only as an AAR): the device's
// registration token, known once Firebase has issued one (FirebaseMessagingService's NEW_TOKEN);
// before that the token task fails as it does without Firebase's servers.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.io.IOException

class FirebaseMessaging private constructor() {
  val token: Task<String>
    get() = Task<String>().apply {
      val issued = issued
      if (issued != null) setResult(issued) else setException(IOException("SERVICE_NOT_AVAILABLE"))
    }

  companion object {
    private val instance = FirebaseMessaging()

    @Volatile internal var issued: String? = null

    @JvmStatic
    fun getInstance() = instance
  }
}
