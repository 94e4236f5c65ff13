/*
 * Provides the Boolean KType on every invocation, with no state kept.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeProvider39 : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
