/*
 * Supplies the reflected KType of the Expo Promise on each invocation.
 */
package io.obnotor.calls

import expo.modules.kotlin.Promise

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
