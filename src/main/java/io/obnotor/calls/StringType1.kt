/*
 * Returns the Kotlin type of the String class when invoked.
 */
package io.obnotor.calls

import kotlin.jvm.internal.Reflection

import kotlin.reflect.KType

object StringType1 : () -> KType {
  override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
