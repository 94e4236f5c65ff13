/*
 * Registers the self-managed PhoneAccount that ObnotorConnectionService rings through, and caches
 * its handle in ObnotorCallsBridge so that later calls return it without registering again.
 */
@file:JvmName("PhoneAccountRegistration")

package io.obnotor.calls

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

// Registers the self-managed PhoneAccount Telecom rings through and caches its
// handle; returns the cached handle when already registered. Needs API 26.
internal fun ensurePhoneAccountRegistered(ctx: Context): PhoneAccountHandle? {
  ObnotorCallsBridge.phoneAccountHandle?.let { return it }
  // Below API 26 no account is registered and the result is null, so ringIncoming logs and does
  // not ring.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
  return try {
    val handle = PhoneAccountHandle(ComponentName(ctx, ObnotorConnectionService::class.java), "obnotor-calls")
    val account =
        PhoneAccount.builder(handle, "Obnotor")
            .setAddress(Uri.fromParts("obnotor", "obnotor", null))
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED or PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING)
            .setShortDescription("Obnotor")
            .build()
    (ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).registerPhoneAccount(account)
    // The handle is cached only after registration returns; if registration throws, the cache
    // stays null and the next call tries again.
    ObnotorCallsBridge.phoneAccountHandle = handle
    handle
  } catch (e: Exception) {
    Log.w("ObnotorFcmService", "PhoneAccount registration failed", e)
    null
  }
}
