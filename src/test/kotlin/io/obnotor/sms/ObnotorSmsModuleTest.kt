/*
 * Checks the SMS code module against Play services' retriever broadcasts. start needs a signing
 * certificate and resolves the app hash; each broadcast is delivered on the main looper; codes
 * reach JS as onCode events tagged with the request id.
 */
package io.obnotor.sms

import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import expo.modules.kotlin.AppContext
import io.obnotor.example.Host
import io.obnotor.example.Host.Companion.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ObnotorSmsModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val runtime = AppContext(app).apply { install(ObnotorSmsModule()) }

  private fun call(function: String, vararg args: Any?) = settle(runtime.call("ObnotorSms", function, args.toList()))

  /** The broadcast Play services sends, with the permission it carries. */
  private fun sms(status: Int, message: String? = null) {
    // Addressed to this app and sent with the Play services permission; idling the main looper
    // runs the receiver before sms returns.
    val intent = Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.packageName)
      .putExtra(SmsRetriever.EXTRA_STATUS, Status(status)).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message)
    app.sendBroadcast(intent, "com.google.android.gms.auth.api.phone.permission.SEND")
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Only onCode event bodies, in the order they were emitted.
   */
  private fun codes() = runtime.events.filter { it.name == "onCode" }.map { it.body }

  @Test
  fun startGivesTheAppHashAndTheFirstCodeThenStopsListening() {
    // Gives the app a signing certificate; without one start rejects, as the last test shows.
    Host.sign(app)
    // SHA-256 of "io.obnotor.modules <certificate hex>", first 9 bytes, Base64, 11 characters
    assertEquals("6i5jzH67sfQ", call("start", "r1").value)
    // The code is taken from the first line; the second message finds the listener already
    // stopped.
    sms(CommonStatusCodes.SUCCESS, "<#> Code: 482913\nkHq3bXpM9xA")
    sms(CommonStatusCodes.SUCCESS, "<#> Code: 111222")
    assertEquals(listOf(mapOf("requestId" to "r1", "code" to "482913")), codes())
  }

  @Test
  fun aTimeoutOrAMessageWithoutACodeEndsWithNoEvent() {
    Host.sign(app)
    call("start", "r1")
    // A timeout ends the request with no event, so the next message is ignored too.
    sms(CommonStatusCodes.TIMEOUT)
    sms(CommonStatusCodes.SUCCESS, "<#> Code: 482913")
    call("start", "r2")
    // Seven digits are no code, and only the first line counts.
    sms(CommonStatusCodes.SUCCESS, "<#> Code: 4829130\n482913")
    // Follows a message whose first line held no six-digit code, which already ended r2.
    sms(CommonStatusCodes.SUCCESS, "<#> Code: 482913")
    assertEquals(emptyList<Any>(), codes())
  }

  @Test
  fun onlyTheLatestRequestGetsTheCodeAndStopEndsIt() {
    Host.sign(app)
    // r2 replaces r1 and gets the code; stopping r3 means the later message yields nothing.
    call("start", "r1")
    call("start", "r2")
    sms(CommonStatusCodes.SUCCESS, "<#> Code: 482913")
    call("start", "r3")
    call("stop", "r3")
    sms(CommonStatusCodes.SUCCESS, "<#> Code: 111222")
    assertEquals(listOf(mapOf("requestId" to "r2", "code" to "482913")), codes())
  }

  @Test
  fun rejectsWithoutACertificateOrAContext() {
    // No certificate gives ERR_SMS_UNAVAILABLE; a null context gives ERR_SMS_CONTEXT.
    assertEquals("ERR_SMS_UNAVAILABLE", call("start", "r1").code)
    val lost = AppContext(null).apply { install(ObnotorSmsModule()) }
    assertEquals("ERR_SMS_CONTEXT", settle(lost.call("ObnotorSms", "start", listOf("r1"))).code)
  }
}
