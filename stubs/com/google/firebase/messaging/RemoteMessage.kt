// Stand-in for Firebase Messaging's RemoteMessage (served only as an AAR): a push as Firebase
// delivers it, its data payload being the extras that are not Firebase's own.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
  val data: Map<String, String>
    get() = bundle.keySet()
      .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it in setOf("from", "message_type", "collapse_key") }
      .associateWith { @Suppress("DEPRECATION") bundle.get(it).toString() }
}
