/*
 * Returns the Kotlin type of the MessageNotificationUpdate class when invoked.
 */
package io.obnotor.calls

import kotlin.jvm.internal.Reflection

import kotlin.reflect.KType

object AsyncMessageNotificationUpdateType : () -> KType {
  override fun invoke(): KType =
    Reflection.typeOf(MessageNotificationUpdate::class.java)
}
