/*
 * Returns the Kotlin type of the primitive boolean on each call.
 */
package io.obnotor.calls

import kotlin.jvm.internal.Reflection

import kotlin.reflect.KType

object AsyncBooleanType : () -> KType {
  override fun invoke(): KType = Reflection.typeOf(Boolean::class.javaPrimitiveType!!)
}
