/*
 * Builds, on each call, the type of a mutable list whose elements are invariantly String.
 */
package io.obnotor.calls

import kotlin.jvm.internal.Reflection

import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

object StringListType : () -> KType {
  override fun invoke(): KType =
    Reflection.typeOf(MutableList::class.java, KTypeProjection.invariant(Reflection.typeOf(String::class.java)))
}
