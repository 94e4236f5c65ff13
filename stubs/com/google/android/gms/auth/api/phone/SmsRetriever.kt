// Stand-in for Play services SMS Retriever (served only as an AAR). Starting the retriever always
// succeeds; the message itself arrives as the broadcast that Play services sends (action
// SMS_RETRIEVED_ACTION, extras EXTRA_STATUS and EXTRA_SMS_MESSAGE, sent with the
// com.google.android.gms.auth.api.phone.permission.SEND permission), which the host delivers.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task

object SmsRetriever {
  const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
  const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
  const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"

  fun getClient(context: Context) = SmsRetrieverClient()
}

class SmsRetrieverClient internal constructor() {
  fun startSmsRetriever(): Task<Void?> = Task<Void?>().apply { setResult(null) }
}
