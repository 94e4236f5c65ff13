/*
 * Tests the store update module against Play Core's FakeAppUpdateManager, which the factory
 * returns here. Each test sets the fake's update state, calls installer, check, start or complete
 * by name, and compares results or the install state events the module emits.
 */
package io.obnotor.storeupdate

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import expo.modules.kotlin.AppContext
import io.obnotor.example.Host.Companion.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ObnotorStoreUpdateModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val runtime = AppContext(app).apply {
    install(ObnotorStoreUpdateModule())
    // Gives the runtime a created, started and resumed activity.
    currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }
  private val store = AppUpdateManagerFactory.create(app) as FakeAppUpdateManager

  private fun call(function: String, vararg args: Any?) = settle(runtime.call("ObnotorStoreUpdate", function, args.toList()))

  @Test
  fun installerGivesTheInstallingStore() {
    // With no install source recorded, installer resolves an empty string, not null.
    assertEquals("", call("installer").value)
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
    assertEquals("com.android.vending", call("installer").value)
  }

  @Test
  fun checkReportsTheStoresUpdate() {
    assertEquals("none", (call("check").value as Map<*, *>)["availability"])
    store.setUpdateAvailable(42, AppUpdateType.IMMEDIATE)
    val expected = mapOf(
      "availability" to "available", "versionCode" to 42, "immediateAllowed" to true,
      "flexibleAllowed" to false, "installStatus" to 0, "priority" to 0,
    )
    // An IMMEDIATE-only update allows immediate but not flexible; install status and priority stay
    // at 0.
    assertEquals(expected, call("check").value)
  }

  @Test
  fun anAcceptedUpdateReportsItsProgressAndCompletes() {
    store.setUpdateAvailable(42, AppUpdateType.FLEXIBLE)
    call("check")
    val start = runtime.call("ObnotorStoreUpdate", "start", listOf("flexible"))
    // Start stays pending while the fake waits for the user's answer.
    settle(start, 200)
    assertFalse(start.settled)
    store.userAcceptsUpdate()
    assertEquals("accepted", settle(start).value)
    store.setTotalBytesToDownload(100)
    store.downloadStarts()
    store.downloadCompletes()
    assertEquals(null, call("complete").code)
    val states = runtime.events.map { e -> (e.body as Map<*, *>).let { listOf(it["status"], it["bytes"], it["total"]) } }
    // Play Core install statuses: 1 pending, 2 downloading, 11 downloaded, 3 installing; the total
    // is set to 100 before the download starts, so downloading already shows 0 of 100, and
    // installing follows complete.
    assertEquals(listOf(listOf(1, 0.0, 0.0), listOf(2, 0.0, 100.0), listOf(11, 100.0, 100.0), listOf(3, 100.0, 100.0)), states)
  }

  @Test
  fun startWithATypeThatIsNotAllowedResolvesUnavailable() {
    store.setUpdateAvailable(42, AppUpdateType.FLEXIBLE)
    call("check")
    // Start with a type the update does not allow resolves "unavailable" rather than rejecting.
    assertEquals("unavailable", call("start", "immediate").value)
  }

  @Test
  fun completeWithoutADownloadedUpdateRejects() {
    assertEquals("ERR_STORE_UPDATE", call("complete").code)
  }
}
