/*
 * Supplies the reflected KType of Boolean each time it is invoked.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeProvider32 : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
