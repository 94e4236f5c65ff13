/*
 * Returns the Kotlin type of the SetupOptions class when invoked.
 */
package io.obnotor.calls

import kotlin.jvm.internal.Reflection

import kotlin.reflect.KType

object AsyncSetupOptionsType : () -> KType {
  override fun invoke(): KType = Reflection.typeOf(SetupOptions::class.java)
}
