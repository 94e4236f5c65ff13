/*
 * Returns the KType for a non-null Boolean whenever it is called.
 */
package io.obnotor.calls

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeProvider35 : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
