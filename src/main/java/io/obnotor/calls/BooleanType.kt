/*
 * Returns the Kotlin type of the primitive boolean when invoked.
 */
package io.obnotor.calls

import kotlin.jvm.internal.Reflection

import kotlin.reflect.KType

object BooleanType : () -> KType {
  override fun invoke(): KType = Reflection.typeOf(Boolean::class.javaPrimitiveType!!)
}
