/*
 * Stores, reads and deletes items through the key vault module by name, and checks that sync
 * availability tracks whether the device is secured. A module without an Android context must
 * reject.
 */
package io.obnotor.keyvault

import android.app.KeyguardManager
import android.content.Context
import expo.modules.kotlin.AppContext
import io.obnotor.example.Host.Companion.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ObnotorKeyVaultModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val runtime = AppContext(app).apply { install(ObnotorKeyVaultModule()) }

  private fun call(function: String, vararg args: Any?) = settle(runtime.call("ObnotorKeyVaultModule", function, args.toList()))

  @Test
  fun setItemThenGetItemGivesTheValueBackToANewClient() {
    call("setItem", "token", "s3cr3t")
    // A second AppContext with a new module instance reads the value, so storage outlives the
    // instance that wrote it.
    assertEquals("s3cr3t", AppContext(app).apply { install(ObnotorKeyVaultModule()) }
      .call("ObnotorKeyVaultModule", "getItem", listOf("token")).let(::settle).value)
  }

  @Test
  fun deleteItemThenGetItemGivesNull() {
    call("setItem", "token", "s3cr3t")
    call("deleteItem", "token")
    val read = call("getItem", "token")
    // A deleted item resolves with null rather than rejecting.
    assertEquals(true, read.settled)
    assertEquals(null, read.value)
  }

  @Test
  fun isSyncAvailableFollowsTheDeviceLock() {
    // Robolectric's keyguard starts unsecured, so this is false until the shadow marks the device
    // secure.
    assertEquals(false, call("isSyncAvailable").value)
    shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)
    assertEquals(true, call("isSyncAvailable").value)
  }

  @Test
  fun rejectsWithoutAReactContext() {
    // A null Android context gives ERR_REACT_CONTEXT_LOST.
    val lost = AppContext(null).apply { install(ObnotorKeyVaultModule()) }
    assertEquals("ERR_REACT_CONTEXT_LOST", settle(lost.call("ObnotorKeyVaultModule", "getItem", listOf("token"))).code)
  }
}
