/*
 * Yields the reflected Boolean type each time it is invoked.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeProvider40 : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
