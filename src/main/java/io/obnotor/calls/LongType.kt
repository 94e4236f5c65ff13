/*
 * Returns the Kotlin type of the primitive long when invoked.
 */
package io.obnotor.calls

import kotlin.jvm.internal.Reflection

import kotlin.reflect.KType

object LongType : () -> KType {
  override fun invoke(): KType = Reflection.typeOf(Long::class.javaPrimitiveType!!)
}
